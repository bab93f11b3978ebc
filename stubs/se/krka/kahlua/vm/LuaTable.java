// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;

/** A Lua table as Java sees it. Any Java class implementing this is a table to Lua. Numeric keys are Doubles. */
public interface LuaTable {
    void rawset(Object key, Object value);
    Object rawget(Object key);
    int len();
    Object next(Object key);
    LuaTable getMetatable();
    void setMetatable(LuaTable metatable);

    default void rawset(int key, Object value) { rawset(Double.valueOf(key), value); }
    default Object rawget(int key) { return rawget(Double.valueOf(key)); }

    /** A snapshot of all keys. */
    default Object[] keys() {
        List<Object> keys = new ArrayList<>();
        for (Object k = next(null); k != null; k = next(k)) {
            keys.add(k);
        }
        return keys.toArray();
    }
}
