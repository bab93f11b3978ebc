package com.jallador.m2active.logging;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaTableImpl;

import com.jallador.m2active.client.bridge.AppConfig;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.bridge.Bootstrap;

import java.util.regex.Matcher;

/**
 * Implements the Logger object in lua.
 * <p>
 *
 */
public class LoggerLibrary extends ScriptModule {
  volatile static LoggerLibrary instance;
  /**
   * Initialised from the build type when the class loads, before Lua can change it.
   */
  private static boolean logLineNumbers = AppConfig.getInstance().isDebugBuild();
  static final String tag = LoggerLibrary.class.getSimpleName();

  /**
   * Installs script module
   */
  public static final void install() {
    registerClass("Logger", LoggerLibrary.class);
    defineValue("ERROR", Double.valueOf(1.0));
    defineValue("WARNING", Double.valueOf(2.0));
    defineValue("INFO", Double.valueOf(3.0));
    defineValue("DEBUG", Double.valueOf(4.0));

    defineFunction("error", newLevelFunction(1));
    defineFunction("warning", newLevelFunction(2));
    defineFunction("info", newLevelFunction(3));
    defineFunction("debug", newLevelFunction(4));

    setDoubleProperty("runtimeLogLevel", Double.valueOf(LogDispatcher.getInstance().getRuntimeLevel()));
    setDoubleProperty("luaLogLevel", Double.valueOf(LogDispatcher.getInstance().getLuaLevel()));
    // The initial value set here is true, but reads go through lookupSpecial, which reports
    // logLineNumbers.
    setBooleanProperty("logLuaLineNumber", Boolean.TRUE);

    defineFunction("runtimeError", newTraceFunction(1, "this is a test runtime error"));
    defineFunction("runtimeWarning", newTraceFunction(2, "this is a test runtime warning"));
    defineFunction("runtimeInfo", newTraceFunction(3, "this is some runtime test info"));
    defineFunction("runtimeDebug", newTraceFunction(4, "this is a debug runtime test"));

    // The instance is published before finishClassValue, and LuaLogFunction reads it through the
    // static field.
    instance = new LoggerLibrary();
    finishClassValue((Object) instance);
  }

  /** Returns the module name */
  @Override
  protected String getModuleName() {
    return "Logger";
  }

  @Override
  protected boolean handleDoubleSet(String name, double value)
  {
    // Values outside 1 to 4 are not forwarded, and fractions are truncated, so 2.7 becomes level
    // 2; the superclass still sees every set.
    if (name.equals("runtimeLogLevel") && value <= 4.0 && value >= 1.0)
    {
      LogDispatcher.getInstance().setRuntimeLevel((int)value);
    }
    else if (name.equals("luaLogLevel") && value <= 4.0 && value >= 1.0)
    {
      LogDispatcher.getInstance().setLuaLevel((int)value);
    }
    return super.handleDoubleSet(name, value);
  }

  @Override
  protected boolean handleBooleanSet(String name, boolean value)
  {
    if (name.equals("logLuaLineNumber"))
    {
      // Only debug builds may change the flag; in release builds a request to enable it gets a
      // warning, and disabling does nothing.
      if (AppConfig.getInstance().isDebugBuild())
      {
        logLineNumbers = value;
      }
      else
      {
        if (value)
        {
          LogDispatcher.logWarning(getModuleName(),
              "Lua file and line number is only visible in debug builds. "+
              "You can build your app in debug mode by specifying it using the settings file.");
        }
      }
    }
    return super.handleBooleanSet(name, value);
  }

  @Override
  protected Object lookupSpecial(String name)
  {
    // These properties are read live from LogDispatcher, so a level rejected by a setter shows its
    // actual value here.
    if (name.equals("runtimeLogLevel"))
    {
      return Double.valueOf(LogDispatcher.getInstance().getRuntimeLevel());
    }
    else if (name.equals("luaLogLevel"))
    {
      return Double.valueOf(LogDispatcher.getInstance().getLuaLevel());
    }
    else if (name.equals("logLuaLineNumber"))
    {
      return Boolean.valueOf(logLineNumbers);
    }
    else
    {
      return super.lookupSpecial(name);
    }
  }

  String formatMessage(LuaCallFrame args, int numArgs) {
    String format = 
      args.get(0) instanceof LuaTableImpl ? ((LuaTableImpl) args.get(0)).toString() :
      String.valueOf(args.get(0));
    
    // Placeholders are replaced in order %1, %2 and so on, so "%1" also matches the start of
    // "%10"; with ten or more arguments, %1 is replaced inside %10 first.
    for (int ai = 1; ai < numArgs; ai++) {
      String value;
      // Lua nil arrives as Java null and is shown as "nil".
      if (args.get(ai) == null) {
        value = "nil";
      } else if (args.get(ai) instanceof LuaTableImpl) {
        value = ((LuaTableImpl) args.get(ai)).toString();
      } else {
        value = String.valueOf(args.get(ai));
      }

      // when replacing the %n markers i have to quote the strings
      // because they might be Strings from the platform (url for example),
      // and in that case they will contain "\" characters. Not being
      // quoted the match engine will try to handle them, and there will be
      // an exception thrown while executing the replaceAll call.
      format = format.replaceAll(
          String.format("%%%d", ai),
          Matcher.quoteReplacement(value));
    }
    
    if(logLineNumbers)
      format += currentLocation();
    
    return format;
  }
  
  // Finds the first calling frame with a program counter and describes its source and line
  private String currentLocation()
  {
    LuaCallFrame luaCaller = Bootstrap.console.currentThread.getParent(1);
    // Walks up the frames until one has a nonzero pc; if none is found, luaCaller ends as null and
    // no location is added.
    for(int i=1; luaCaller != null && luaCaller.pc==0; i++)
      luaCaller = Bootstrap.console.currentThread.getParent(i);
    
    String result = "";
    
    if (luaCaller != null) {
        LuaPrototype proto = luaCaller.closure.prototype;
        // pc is one past the index used here, so it is reduced by one before the lookup in lines.
        int line = proto.lines[luaCaller.pc-1];
        result = String.format(" in %s: line %d", proto.name, line);
    }
    return result;
  }

  private static JavaFunction newLevelFunction(final int level) {
    return new LuaLogFunction(level);
  }

  private static JavaFunction newTraceFunction(final int level, final String message) {
    return new LuaStackTraceFunction(level, message);
  }


}
