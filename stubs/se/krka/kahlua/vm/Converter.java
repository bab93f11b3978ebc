// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/**
 * Converts values between Java (Kahlua conventions) and LuaJ. Numbers cross as Double, nil as null;
 * tables, functions and other objects keep their identity in both directions.
 */
final class Converter {
    /** The live VM (LuaJ itself keeps process-wide state, so there is one at a time). */
    static LuaState state;

    /** LuaJ value -> Java wrapper, and Java object -> LuaJ face; weak on both sides. */
    private static final WeakIdentityCache CACHE = new WeakIdentityCache();

    private Converter() { }

    static LuaValue toLua(Object o) {
        if (o == null) {
            return LuaValue.NIL;
        } else if (o instanceof LuaValue) {
            return (LuaValue) o;
        } else if (o instanceof Boolean) {
            return LuaValue.valueOf(((Boolean) o).booleanValue());
        } else if (o instanceof Double) {
            return LuaValue.valueOf(((Double) o).doubleValue());
        } else if (o instanceof String) {
            return LuaValue.valueOf((String) o);
        } else if (o.getClass() == LuaTableImpl.class) {
            LuaTableImpl table = (LuaTableImpl) o;
            if (CACHE.get(table.t) != table) {
                CACHE.put(table.t, table);
            }
            return table.t;
        } else if (o instanceof LuaClosure) {
            return ((LuaClosure) o).fn;
        }
        Object face = CACHE.get(o);
        if (face == null) {
            if (o instanceof LuaTable) {
                face = new PeerTable((LuaTable) o);
            } else if (o instanceof JavaFunction) {
                face = new JavaFunctionAdapter((JavaFunction) o);
            } else {
                return new LuaUserdata(o);
            }
            CACHE.put(o, face);
        }
        return (LuaValue) face;
    }

    static Object toJava(LuaValue v) {
        switch (v.type()) {
            case LuaValue.TNIL:
            case LuaValue.TNONE:
                return null;
            case LuaValue.TBOOLEAN:
                return v.toboolean() ? Boolean.TRUE : Boolean.FALSE;
            case LuaValue.TNUMBER:
                return Double.valueOf(v.todouble());
            case LuaValue.TSTRING:
                return v.tojstring().intern(); // as Kahlua's, which the code compares by reference
            case LuaValue.TUSERDATA:
                return v.touserdata();
            case LuaValue.TTABLE:
                if (v instanceof PeerTable) {
                    return ((PeerTable) v).owner;
                }
                break;
            case LuaValue.TFUNCTION:
                if (v instanceof JavaFunctionAdapter) {
                    return ((JavaFunctionAdapter) v).function;
                }
                break;
            default:
                return v; // coroutines and other LuaJ values pass through unchanged
        }
        Object wrapper = CACHE.get(v);
        if (wrapper == null) {
            wrapper = v.istable() ? new LuaTableImpl((org.luaj.vm2.LuaTable) v) : new LuaClosure((LuaFunction) v);
            CACHE.put(v, wrapper);
        }
        return wrapper;
    }

    static Varargs toVarargs(Object[] values) {
        LuaValue[] lua = new LuaValue[values == null ? 0 : values.length];
        for (int i = 0; i < lua.length; i++) {
            lua[i] = toLua(values[i]);
        }
        return LuaValue.varargsOf(lua);
    }

    static Object[] toArray(Varargs values) {
        Object[] java = new Object[values.narg()];
        for (int i = 0; i < java.length; i++) {
            java[i] = toJava(values.arg(i + 1));
        }
        return java;
    }

    /** Maps keys by identity to values; holds keys and values weakly. */
    private static final class WeakIdentityCache {
        private final Map<Key, WeakReference<Object>> map = new HashMap<>();
        private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

        Object get(Object key) {
            expunge();
            WeakReference<Object> value = map.get(new Key(key, null));
            return value == null ? null : value.get();
        }

        void put(Object key, Object value) {
            expunge();
            map.put(new Key(key, queue), new WeakReference<>(value));
        }

        private void expunge() {
            for (Reference<?> ref; (ref = queue.poll()) != null; ) {
                map.remove(ref);
            }
        }

        private static final class Key extends WeakReference<Object> {
            private final int hash;

            Key(Object referent, ReferenceQueue<Object> queue) {
                super(referent, queue);
                hash = System.identityHashCode(referent);
            }

            @Override
            public int hashCode() {
                return hash;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                Object referent = get();
                return referent != null && o instanceof Key && ((Key) o).get() == referent;
            }
        }
    }
}
