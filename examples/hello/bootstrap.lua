-- The app's main module: the runtime runs it once the screen exists.
Logger.luaLogLevel = Logger.INFO
Logger.info("hello: bootstrap started")

-- ModuleManager runs greeter.lbc on the main thread, then calls listener:moduleLoaded.
local listener = {}
function listener:moduleLoaded(name)
  Logger.info("hello: module %1 loaded", name)
  print("hello: " .. Greeter.greet("world"))
end

ModuleManager.loadModule("greeter", listener)
print("hello: greeter requested, loaded yet: " .. tostring(ModuleManager.moduleLoaded("greeter")))
