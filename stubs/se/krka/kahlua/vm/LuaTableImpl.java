// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;

/** A plain table, stored in a LuaJ table. Lua-made tables reach Java wrapped in one of these. */
public class LuaTableImpl implements LuaTable {
    final org.luaj.vm2.LuaTable t;

    public LuaTableImpl() {
        this(new org.luaj.vm2.LuaTable());
    }

    public LuaTableImpl(int capacity) {
        this(new org.luaj.vm2.LuaTable(0, capacity));
    }

    LuaTableImpl(org.luaj.vm2.LuaTable t) {
        this.t = t;
    }

    @Override
    public void rawset(Object key, Object value) {
        if (key == null) {
            throw new LuaException("table index is nil");
        }
        t.rawset(Converter.toLua(key), Converter.toLua(value));
    }

    @Override
    public Object rawget(Object key) {
        return key == null ? null : Converter.toJava(t.rawget(Converter.toLua(key)));
    }

    @Override
    public int len() {
        return t.length();
    }

    @Override
    public Object next(Object key) {
        return Converter.toJava(t.next(Converter.toLua(key)).arg1());
    }

    @Override
    public LuaTable getMetatable() {
        return (LuaTable) Converter.toJava(t.getmetatable() == null ? LuaValue.NIL : t.getmetatable());
    }

    @Override
    public void setMetatable(LuaTable metatable) {
        t.setmetatable(metatable == null ? null : Converter.toLua(metatable));
    }

    @Override
    public Object[] keys() {
        LuaValue[] keys = t.keys();
        Object[] result = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = Converter.toJava(keys[i]);
        }
        return result;
    }
}
