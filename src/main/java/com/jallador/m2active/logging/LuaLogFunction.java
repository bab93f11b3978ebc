package com.jallador.m2active.logging;

import a.a.a.b.a_2;
import a.a.a.b.b;

import com.jallador.m2active.client.b.errors.ArgumentCountException;

final class LuaLogFunction implements a_2 {
  final int level;
  
  LuaLogFunction(int level) {
    this.level = level;
    }

  @Override
  public int a(b args, int numArgs) {
    // First argument is the format string, plus optional placeholder
    // replacements
    if (numArgs <= 0)
      throw new ArgumentCountException(1, numArgs, "format, [LuaObject...]");
    // Goes through logInternal, so output is filtered by the Lua log level and not the runtime
    // one.
    LogDispatcher.getInstance().logInternal(
        level, LoggerLibrary.instance.formatMessage(args, numArgs));
    return 0;
  }

}
