// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/**
 * The Lua-side face of a Java object implementing the Kahlua {@link LuaTable} interface (other than a plain
 * {@link LuaTableImpl}): every table operation from Lua goes to the owner's own methods.
 */
final class PeerTable extends org.luaj.vm2.LuaTable {
    final LuaTable owner;

    PeerTable(LuaTable owner) {
        this.owner = owner;
    }

    @Override
    public LuaValue rawget(LuaValue key) {
        return Converter.toLua(owner.rawget(Converter.toJava(key)));
    }

    @Override
    public LuaValue rawget(int key) {
        return rawget(LuaValue.valueOf(key));
    }

    @Override
    public void rawset(LuaValue key, LuaValue value) {
        owner.rawset(Converter.toJava(key), Converter.toJava(value));
    }

    @Override
    public void rawset(int key, LuaValue value) {
        rawset(LuaValue.valueOf(key), value);
    }

    // LuaJ's get/set read the metatable field directly; these ask the owner instead.
    @Override
    public LuaValue get(LuaValue key) {
        LuaValue value = rawget(key);
        return value.isnil() && getmetatable() != null ? gettable(this, key) : value;
    }

    @Override
    public LuaValue get(int key) {
        return get(LuaValue.valueOf(key));
    }

    @Override
    public void set(LuaValue key, LuaValue value) {
        if (getmetatable() == null || !rawget(key).isnil() || !settable(this, key, value)) {
            rawset(key, value);
        }
    }

    @Override
    public void set(int key, LuaValue value) {
        set(LuaValue.valueOf(key), value);
    }

    @Override
    public Varargs next(LuaValue key) {
        Object next = owner.next(Converter.toJava(key));
        return next == null ? NIL : varargsOf(Converter.toLua(next), Converter.toLua(owner.rawget(next)));
    }

    @Override
    public int length() {
        return owner.len();
    }

    @Override
    public LuaValue getmetatable() {
        LuaTable metatable = owner.getMetatable();
        return metatable == null ? null : Converter.toLua(metatable);
    }

    @Override
    public LuaValue setmetatable(LuaValue metatable) {
        owner.setMetatable((LuaTable) Converter.toJava(metatable == null ? NIL : metatable));
        return this;
    }
}
