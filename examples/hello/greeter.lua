-- A second module, loaded by bootstrap through ModuleManager.
Greeter = {}

function Greeter.greet(name)
  return "Hello, " .. name .. "!"
end
