package se.krka.kahlua.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import se.krka.kahlua.stdlib.BaseLib;

public class LuaStateTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private LuaState state;

    @Before
    public void setUp() {
        state = new LuaState(new PrintStream(out, true));
    }

    private Object[] run(String source, Object... args) throws Exception {
        InputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
        return state.pcall(LuaPrototype.loadByteCode(in, state.getEnvironment()), args);
    }

    private void define(String name, JavaFunction f) {
        state.getEnvironment().rawset(name, f);
    }

    @Test
    public void luac51ChunkCallsJavaFunction() throws Exception {
        File dir = Files.createTempDirectory("lua").toFile();
        File source = new File(dir, "sample.lua");
        File chunk = new File(dir, "sample.lbc");
        Files.write(source.toPath(), String.join("\n",
                "local function add(a, b)",
                "  local sum, tag = javaAdd(a, b, 'x')",
                "  return sum, tag",
                "end",
                "local function tail(a, b) return javaAdd(a, b, 'y') end",
                "print('hello', 1, 2.5)",
                "local sum, tag = add(2, 3.5)",
                "local tailSum = tail(1, 1)",
                "return sum, tag, add, type(token), token, tailSum").getBytes(StandardCharsets.UTF_8));
        Process luac = new ProcessBuilder("luac5.1", "-o", chunk.getPath(), source.getName())
                .directory(dir).redirectErrorStream(true).start();
        assertEquals(0, luac.waitFor());

        List<Object> seen = new ArrayList<>();
        define("javaAdd", (frame, n) -> {
            for (int i = 0; i < n; i++) {
                seen.add(frame.get(i));
            }
            LuaCallFrame caller = frame.thread.getParent(1);
            seen.add(caller.closure.prototype.name + ":" + caller.closure.prototype.lines[caller.pc - 1]);
            frame.push((Double) frame.get(0) + (Double) frame.get(1));
            return frame.push(frame.get(2) + "!") + 1;
        });
        Integer token = 12345;
        state.getEnvironment().rawset("token", token);
        Object[] result;
        try (InputStream in = new FileInputStream(chunk)) {
            result = state.pcall(LuaPrototype.loadByteCode(in, state.getEnvironment()));
        }

        assertEquals(Boolean.TRUE, result[0]);
        assertEquals(Double.valueOf(5.5), result[1]);
        assertEquals("x!", result[2]);
        assertTrue(result[3] instanceof LuaClosure);
        assertEquals("sample.lua", ((LuaClosure) result[3]).prototype.name);
        assertEquals("userdata", result[4]);
        assertSame(token, result[5]);
        assertEquals(Double.valueOf(2), result[6]);
        // the Lua caller's line; a tail-calling function has left the stack, as in Lua
        assertEquals(List.of(2.0, 3.5, "x", "sample.lua:2", 1.0, 1.0, "y", "sample.lua:8"), seen);
        assertEquals("hello\t1\t2.5\n", out.toString());

        // A Lua function called again from Java; a whole number comes back as a Double.
        Object[] again = state.call(result[3], new Object[] {1.0, 1.0});
        assertArrayEquals(new Object[] {2.0, "x!"}, again);
        assertSame(Double.class, again[0].getClass());
    }

    /** A Java-implemented table with one computed key, like the project's script modules. */
    static final class MapTable implements LuaTable {
        final Map<Object, Object> map = new LinkedHashMap<>();
        LuaTable metatable;

        @Override public void rawset(Object key, Object value) { map.put(key, value); }
        @Override public Object rawget(Object key) { return "computed".equals(key) ? "yes" : map.get(key); }
        @Override public int len() { return map.containsKey(1.0) ? 1 : 0; }
        @Override public LuaTable getMetatable() { return metatable; }
        @Override public void setMetatable(LuaTable metatable) { this.metatable = metatable; }
        @Override public Object next(Object key) {
            List<Object> keys = new ArrayList<>(map.keySet());
            keys.add(0, "computed");
            int i = keys.indexOf(key) + 1;
            return i < keys.size() ? keys.get(i) : null;
        }
    }

    @Test
    public void tablesKeepIdentityAndJavaTablesAreTablesToLua() throws Exception {
        LuaTableImpl javaTable = new LuaTableImpl();
        javaTable.rawset(1, "one");
        MapTable mapTable = new MapTable();
        mapTable.rawset(1.0, "first");
        mapTable.rawset("base", 10.0);
        LuaTable fallback = new LuaTableImpl();
        fallback.rawset("inherited", "from __index");
        LuaTable meta = new LuaTableImpl();
        meta.rawset("__index", fallback);
        mapTable.setMetatable(meta);

        Object[] r = run(String.join("\n",
                "local jt, mt = ...",
                "luaTable = {10, 20, name = 'lua'}",
                "local keys = 0",
                "for k, v in pairs(mt) do keys = keys + 1 end",
                "local items = 0",
                "for i, v in ipairs(mt) do items = items + 1 end",
                "mt.sum = mt.base + 1",
                "return jt, mt, luaTable, luaTable, type(mt), keys, items, #mt, mt.computed, mt.inherited, jt[1]"),
                javaTable, mapTable);

        assertEquals(Boolean.TRUE, r[0]);
        assertSame(javaTable, r[1]);
        assertSame(mapTable, r[2]);
        LuaTable luaTable = (LuaTable) r[3];
        assertSame(luaTable, r[4]);
        assertSame(luaTable, state.getEnvironment().rawget("luaTable"));
        assertSame(state.getEnvironment(), state.tableGet(state.getEnvironment(), "_G"));
        assertArrayEquals(new Object[] {"table", 3.0, 1.0, 1.0, "yes", "from __index", "one"},
                java.util.Arrays.copyOfRange(r, 5, 12));
        assertEquals(11.0, mapTable.map.get("sum"));

        assertEquals(2, luaTable.len());
        assertEquals(20.0, luaTable.rawget(2));
        assertEquals(3, luaTable.keys().length);
        luaTable.rawset("name", null);
        assertNull(state.tableGet(luaTable, "name"));
        assertEquals("from __index", state.tableGet(mapTable, "inherited"));
    }

    @Test
    public void failuresReportMessageTraceAndThrowable() throws Exception {
        Object[] r = run("local x = 1\nerror('bad thing')");
        assertEquals(4, r.length);
        assertEquals(Boolean.FALSE, r[0]);
        assertTrue(r[1].toString(), r[1].toString().endsWith(":2: bad thing"));
        assertTrue(r[2] instanceof String);
        assertTrue(r[3] instanceof Throwable);

        IllegalStateException boom = new IllegalStateException("java boom");
        define("thrower", (frame, n) -> {
            throw boom;
        });
        define("luaThrower", (frame, n) -> {
            throw new LuaException("lua boom");
        });
        r = run("local ok, msg = pcall(luaThrower)\nassert(not ok and msg == 'lua boom', msg)\nthrower()");
        assertArrayEquals(new Object[] {Boolean.FALSE, "java boom"}, java.util.Arrays.copyOf(r, 2));
        assertSame(boom, r[3]);

        // LuaJ 2.0.3 caps the call depth at 256; overflowing it repeatedly must not lower the cap
        for (int i = 0; i < 3; i++) {
            assertEquals(Boolean.FALSE, run("local function f() return 1 + f() end\nreturn f()")[0]);
        }
        assertEquals(250.0, run("local function f(n) return n == 0 and 0 or 1 + f(n - 1) end\nreturn f(250)")[1]);

        // A second VM replaces the first; print goes to the new stream.
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        state = new LuaState(new PrintStream(second, true));
        assertEquals(Boolean.TRUE, run("print(math.max(1, 2), os.execute, io)")[0]);
        assertEquals("2\tnil\tnil\n", second.toString());
    }

    @Test
    public void numbersFormatLikeKahlua() {
        assertEquals("1", BaseLib.rawTostring(1.0));
        assertEquals("-42", BaseLib.rawTostring(-42.0));
        assertEquals("1.5", BaseLib.rawTostring(1.5));
        assertEquals("1.0E20", BaseLib.rawTostring(1e20));
        assertEquals("text", BaseLib.rawTostring("text"));
        assertNull(BaseLib.rawTostring(Boolean.TRUE));
        assertEquals(Double.valueOf(16), BaseLib.rawTonumber("0x10"));
        assertNull(BaseLib.rawTonumber("abc"));
    }
}
