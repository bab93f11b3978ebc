/*
 * No-argument Lua test function. It tries to load a properties asset, and on any failure it logs
 * its fixed message with a new Exception, so the sink appends the current Java stack trace.
 */
package com.jallador.m2active.logging;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import com.jallador.m2active.client.bridge.AssetLoader;

import java.util.Properties;

final class LuaStackTraceFunction implements JavaFunction {
  final int level;
  final String message;
  
  LuaStackTraceFunction(int level, String message) {
    this.level = level;
    this.message = message;
    }

  @Override
  public int call(LuaCallFrame args, int numArgs) {

    if(numArgs != 0)
      throw new RuntimeException("Incorrect number of arguments, expecting 0 arguments");
    try {
      Properties p = new Properties();
      p.load(AssetLoader.openAsset("/this_m2afile_does_not_exist.properties"));
    } catch (Exception e) {
      // log() filters by the runtime level, not the Lua level.
      LogDispatcher.getInstance().log(this.level, LoggerLibrary.tag, message, new Exception());
    }
    return 1;
  }
}
