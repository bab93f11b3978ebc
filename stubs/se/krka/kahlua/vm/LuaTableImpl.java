// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.util.IdentityHashMap;
import java.util.Map;
import org.luaj.vm2.LuaValue;
import se.krka.kahlua.stdlib.BaseLib;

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

    /** The table as Lua constructor text, e.g. {@code {1, "two", name = "x", [true] = {}}}; a table within itself as "table". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        append(text, this, new IdentityHashMap<>());
        return text.toString();
    }

    private static void append(StringBuilder text, Object value, Map<Object, Object> open) {
        if (value instanceof String) {
            text.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        } else if (value == null || value instanceof Boolean || value instanceof Double) {
            text.append(value instanceof Double ? BaseLib.numberToString((Double) value) : String.valueOf(value));
        } else if (!(value instanceof LuaTableImpl)) {
            text.append(BaseLib.type(value)).append(": 0x").append(Integer.toHexString(System.identityHashCode(value)));
        } else if (open.put(value, value) != null) {
            text.append("table");
        } else {
            LuaTableImpl table = (LuaTableImpl) value;
            text.append('{');
            int index = 1;
            for (Object key = table.next(null); key != null; key = table.next(key)) {
                text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ");
                if (key.equals((double) index)) {
                    index++;
                } else if (key instanceof String && ((String) key).matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    text.append(key).append(" = ");
                } else {
                    text.append('[');
                    append(text, key, open);
                    text.append("] = ");
                }
                append(text, table.rawget(key), open);
            }
            text.append('}');
            open.remove(value);
        }
    }
}
