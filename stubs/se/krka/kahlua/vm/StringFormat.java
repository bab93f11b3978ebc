// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.util.Locale;
import org.luaj.vm2.Buffer;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Lua 5.1's string.format: %e %E %f %g %G and %s with C's flags, width and precision on java.util's Formatter
 * (LuaJ 2.0.3's ignore them); every other conversion, and the checks of each one, are LuaJ's own format.
 */
final class StringFormat extends VarArgFunction {
    private static final String SPEC = "-+ #0123456789.";

    private final LuaValue luajFormat;

    StringFormat(LuaValue luajFormat) {
        this.luajFormat = luajFormat;
    }

    @Override
    public Varargs invoke(Varargs args) {
        LuaString format = args.checkstring(1);
        Buffer text = new Buffer(format.length());
        int arg = 2;
        for (int i = 0; i < format.length(); i++) {
            if (format.luaByte(i) != '%') {
                text.append((byte) format.luaByte(i));
                continue;
            }
            int start = i++;
            while (i < format.length() && SPEC.indexOf(format.luaByte(i)) >= 0) {
                i++;
            }
            LuaString spec = format.substring(start, Math.min(i + 1, format.length()));
            char c = (char) spec.luaByte(spec.length() - 1);
            LuaValue value = c == '%' ? NIL : args.arg(arg++);
            LuaValue done = luajFormat.call(spec, value); // LuaJ's output, after its checks of spec and value
            if ("eEfgG".indexOf(c) >= 0 && Double.isFinite(value.checkdouble())) {
                text.append(format(spec.tojstring(), value.checkdouble()));
            } else if (c == 's' && spec.length() > 2) {
                text.append(format(spec.tojstring(), done.tojstring()));
            } else {
                text.append(done.checkstring());
            }
        }
        return text.tostring();
    }

    /** value (a double, or a string for %s) in spec: '%', C's flags, width and precision, and the conversion. */
    private static String format(String spec, Object value) {
        char c = spec.charAt(spec.length() - 1);
        spec = spec.substring(1, spec.length() - 1);
        String flags = spec.replaceFirst("[1-9.].*", "");
        String width = spec.substring(flags.length()).replaceFirst("\\..*", "");
        int dot = spec.indexOf('.');
        int precision = dot < 0 ? -1 : dot + 1 == spec.length() ? 0 : Integer.parseInt(spec.substring(dot + 1));
        String java = "%" + (width.isEmpty() ? "" : flags.contains("-") ? "-" : flags.contains("0") && c != 's' ? "0" : "");
        if (c != 's') {
            java += (flags.contains("+") ? "+" : flags.contains(" ") ? " " : "") + (flags.contains("#") ? "#" : "");
        }
        if (c == 'g' || c == 'G') { // %e or %f by the exponent, with precision significant digits
            int digits = precision < 0 ? 6 : Math.max(precision, 1);
            String e = String.format(Locale.US, "%." + (digits - 1) + "e", value);
            int exponent = Integer.parseInt(e.substring(e.indexOf('e') + 1));
            c = exponent < -4 || exponent >= digits ? (c == 'g' ? 'e' : 'E') : 'f';
            precision = c == 'f' ? digits - 1 - exponent : digits - 1;
            if (!flags.contains("#")) { // C's %g drops trailing zeros, Java's keeps them
                String mantissa = String.format(Locale.US, "%." + precision + c, value).replaceFirst("[eE].*", "");
                int point = mantissa.indexOf('.');
                precision = point < 0 ? 0 : mantissa.replaceFirst("0+$", "").length() - point - 1;
            }
        }
        return String.format(Locale.US, java + width + (precision < 0 ? "" : "." + precision) + c, value);
    }
}
