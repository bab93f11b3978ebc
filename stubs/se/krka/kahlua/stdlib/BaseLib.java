// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaValue;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

/** Kahlua's value helpers for Java code, with Kahlua's number formatting. */
public final class BaseLib {
    private BaseLib() { }

    /** A String as itself, a number as {@link #numberToString}, anything else null. */
    public static String rawTostring(Object o) {
        if (o instanceof String) {
            return (String) o;
        }
        return o instanceof Double ? numberToString((Double) o) : null;
    }

    /** Whole numbers below 1e14 without a fraction ("1"), others as Double.toString ("1.5", "1.0E20", "NaN"). */
    public static String numberToString(Double d) {
        double v = d.doubleValue();
        if (v == Math.rint(v) && Math.abs(v) < 1e14) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    public static String type(Object o) {
        if (o == null) {
            return "nil";
        } else if (o instanceof Boolean) {
            return "boolean";
        } else if (o instanceof Double) {
            return "number";
        } else if (o instanceof String) {
            return "string";
        } else if (o instanceof LuaTable) {
            return "table";
        } else if (o instanceof JavaFunction || o instanceof LuaClosure) {
            return "function";
        } else if (o instanceof LuaValue) {
            return ((LuaValue) o).typename(); // a coroutine
        }
        return "userdata";
    }
}
