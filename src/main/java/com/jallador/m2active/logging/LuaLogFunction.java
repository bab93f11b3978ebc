/*
 * Lua logging function fixed to one level. It formats its arguments through
 * LoggerLibrary.instance, which install() must set first, and passes the text to logInternal for
 * the Lua-level filter.
 */
package com.jallador.m2active.logging;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import com.jallador.m2active.client.b.errors.ArgumentCountException;

final class LuaLogFunction implements JavaFunction {
  final int level;
  
  LuaLogFunction(int level) {
    this.level = level;
    }

  @Override
  public int call(LuaCallFrame args, int numArgs) {
    // First argument is the format string, plus optional placeholder
    // replacements
    if (numArgs <= 0)
      throw new ArgumentCountException(1, numArgs, "format, [LuaObject...]");
    LogDispatcher.getInstance().logInternal(
        level, LoggerLibrary.instance.formatMessage(args, numArgs));
    // Zero results go back to Lua.
    return 0;
  }

}
