/*
 * Robolectric tests that drive the Kahlua-based script bridge through ScriptApp: each test calls
 * ScriptApp.start with a bootstrap script, and in one case with named module scripts, then checks
 * globals, evaluated expressions and captured output. They cover round trips of ModuleManager
 * properties, argument-count errors, module loading with listener callbacks and retry after
 * failure, and class registration through ScriptModule's static builder. The builder needs
 * registerClass, then define and event calls, then commitClass, and a parent must be committed
 * before a child inherits it.
 */
package com.jallador.m2active.client.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallador.m2active.ScriptApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

    @Test
    public void bootstrapReadsAndWritesModuleProperties() {
        // The bootstrap stores one value of each Lua type, so each read below checks one type's
        // round trip.
        ScriptApp.start(String.join("\n",
                "ModuleManager.flag = true",
                "ModuleManager.size = 2.5",
                "ModuleManager.label = 'x'",
                "ModuleManager.handler = function() return 'called' end",
                "ModuleManager.data = { 1, 2, 3 }",
                "Logger.luaLogLevel = Logger.DEBUG",
                "print('bootstrap done')"));

        assertEquals(Boolean.TRUE, ScriptApp.eval("return ModuleManager.flag"));
        assertEquals(2.5, ScriptApp.eval("return ModuleManager.size"));
        assertEquals("x", ScriptApp.eval("return ModuleManager.label"));
        assertEquals("called", ScriptApp.eval("return ModuleManager.handler()"));
        // The length operator yields 3.0 because script numbers come back as Double, like 2.5
        // above.
        assertEquals(3.0, ScriptApp.eval("return #ModuleManager.data"));
        // A property with hooks: a release build keeps its level, and reads show the live value.
        assertEquals(1.0, ScriptApp.eval("return Logger.luaLogLevel"));
        assertTrue(ScriptApp.output().contains("bootstrap done"));
        // The bootstrap script itself counts as a module named "bootstrap" and is marked loaded
        // once it finishes.
        assertTrue(ModuleRegistry.isModuleLoaded("bootstrap"));
    }

    @Test
    public void wrongArgumentCountIsReportedAndTheProgramGoesOn() {
        // The pcall captures loadModule's error in message, but the unprotected moduleLoaded()
        // error ends the bootstrap before print runs.
        ScriptApp.start(String.join("\n",
                "ok, message = pcall(ModuleManager.loadModule)",
                "ModuleManager.moduleLoaded()",
                "print('not reached')"));

        assertEquals(Boolean.FALSE, ScriptApp.global("ok"));
        assertTrue(String.valueOf(ScriptApp.global("message")).contains("expecting at most 2, got 0"));
        String output = ScriptApp.output();
        // The uncaught error is written to output with the failing script's name, here bootstrap.
        assertTrue(output, output.contains("Error executing script!bootstrap"));
        assertTrue(output, output.contains("expecting at most 1, got 0. Expected arguments: moduleName"));
        assertFalse(output.contains("not reached"));
        // A module that fails is not marked loaded; the VM goes on running scripts.
        assertEquals(Boolean.FALSE, ScriptApp.eval("return ModuleManager.moduleLoaded('bootstrap')"));
    }

    @Test
    public void loadModuleRunsTheModuleThenCallsBack() {
        // After the bootstrap text come name and script pairs, so Counter and Flaky can be loaded
        // by name; Counter runs only after the bootstrap finishes, which is why the bootstrap's
        // own check below reads false.
        ScriptApp.start(String.join("\n",
                "calls = ''",
                "ModuleManager.moduleLoaded = function(name) calls = calls .. ' any:' .. name end",
                "listener = {}",
                "function listener:moduleLoaded(name)",
                "  calls = calls .. ' listener:' .. name",
                "  model = ModelController.newModel('Counter')",
                "end",
                "ModuleManager.loadModule('Counter', listener)",
                "calls = calls .. ' requested:' .. tostring(ModuleManager.moduleLoaded('Counter'))"),
                "Counter", String.join("\n",
                "Counter = { count = 0 }",
                "function Counter:add(n) self.count = self.count + n return self.count end",
                "calls = calls .. ' ran'"),
                "Flaky", "if not ready then error('not ready') end");

        // bootstrap is marked loaded (and the global callback told) before Counter runs.
        assertEquals(" requested:false any:bootstrap ran listener:Counter any:Counter", ScriptApp.global("calls"));
        // The model's class is the Lua module Counter, whose own __index is ModelController.
        assertEquals(5.0, ScriptApp.eval("return model:add(5)"));
        // The Counter script never defines isLoaded or callListeners, so both resolve through
        // Counter's __index to ModelController.
        assertEquals(Boolean.TRUE, ScriptApp.eval("return model.isLoaded"));
        assertEquals("function", ScriptApp.eval("return type(model.callListeners)"));

        // Asking for a loaded module again does not run it again, and calls back at once.
        ScriptApp.eval("calls = '' ModuleManager.loadModule('Counter', listener)");
        // On the repeat request the listener is still told before the global moduleLoaded
        // callback, as on the first load.
        assertEquals(" listener:Counter any:Counter", ScriptApp.global("calls"));

        // A module whose script failed is not left pending: asked for again, it runs again.
        ScriptApp.eval("ModuleManager.loadModule('Flaky')");
        // idle lets the pending load run; Flaky raises 'not ready' because the global ready is
        // still nil.
        ScriptApp.idle();
        // With ready now true, the second request runs Flaky's script again and it succeeds.
        ScriptApp.eval("ready = true ModuleManager.loadModule('Flaky')");
        ScriptApp.idle();
        assertEquals(Boolean.TRUE, ScriptApp.eval("return ModuleManager.moduleLoaded('Flaky')"));
    }

    @Test
    public void scriptClassInheritsFunctionsValuesAndEvents() {
        // An empty bootstrap gives a running VM into which the classes are registered from Java.
        ScriptApp.start("");
        Animal.register();

        // Dog's default new builds Dog() with the name Rex, speak comes from Animal, and Dog's own
        // kind overrides Animal's.
        assertEquals("Rex says woof, 4 legs, kind dog",
                ScriptApp.eval("local d = Dog.new() return d:speak() .. ', ' .. d.legs .. ' legs, kind ' .. d.kind"));
        assertEquals("Tom says woof, kind generic", ScriptApp.eval("local a = Animal.new('Tom') return a:speak() .. ', kind ' .. a.kind"));
        // Without its own "new" a class gets one only from a constructor without arguments.
        assertEquals(Boolean.TRUE, ScriptApp.eval("return Puppy.new == nil and Puppy.legs == 4"));
        // Event names gather down the chain with the parent's first: onSound from Animal, onFetch
        // from Dog.
        assertEquals("[onSound, onFetch]", ScriptModule.getEventNames("Puppy").toString());
        try {
            // Cat's registration is left open while inheritClass names Lion, which was never
            // committed, so an IllegalStateException is expected.
            ScriptModule.registerClass("Cat", Animal.class);
            ScriptModule.inheritClass("Lion");
            fail();
        } catch (IllegalStateException expected) {
            // a parent must be committed first
        }
    }

    /** Animal with its own "new"; Dog inherits it and gets the default "new"; Puppy inherits Dog. */
    static class Animal extends ScriptModule {
        /**
         * Read by speak to build its reply.
         */
        final String name;

        Animal(String name) {
            this.name = name;
        }

        @Override
        protected String getModuleName() {
            return "Animal";
        }

        static void register() {
            registerClass("Animal", Animal.class);
            // Called as Animal.new('Tom') without self, so slot 0 holds the name.
            defineFunction("new", new JavaFunction() {
                @Override
                public int call(LuaCallFrame frame, int n) {
                    frame.push(new Animal((String) frame.get(0)));
                    return 1;
                }
            });
            defineFunction("speak", new JavaFunction() {
                @Override
                public int call(LuaCallFrame frame, int n) {
                    // Called with colon syntax, so slot 0 is the instance.
                    frame.push(((Animal) frame.get(0)).name + " says woof");
                    return 1;
                }
            });
            defineValue("kind", "generic");
            registerEventName("onSound");
            // Committed before Dog's inheritClass, which needs a committed parent.
            commitClass();

            registerClass("Dog", Dog.class);
            inheritClass("Animal");
            defineValue("legs", 4);
            // Replaces the inherited "generic" for Dog and the classes that inherit from it.
            defineValue("kind", "dog");
            registerEventName("onFetch");
            commitClass();

            registerClass("Puppy", Puppy.class);
            inheritClass("Dog");
            // Puppy defines nothing; since its only constructor takes a name, it gets no default
            // new.
            commitClass();
        }
    }

    static class Dog extends Animal {
        Dog() {
            // A fixed name, because the default new calls this constructor with no arguments.
            super("Rex");
        }

        @Override
        protected String getModuleName() {
            return "Dog";
        }
    }

    /**
     * In Java Puppy extends Animal, although its script parent is Dog.
     */
    static class Puppy extends Animal {
        Puppy(String name) {
            super(name);
        }

        @Override
        protected String getModuleName() {
            return "Puppy";
        }
    }
}
