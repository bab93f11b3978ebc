// Part of a small replacement for the Kahlua library that hands the Lua work to LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Lua 5.1's os.time and os.date, in seconds since the epoch, on java.util's Calendar and Formatter (LuaJ 2.0.3's
 * count milliseconds and ignore their table and format).
 */
final class OsTime extends VarArgFunction {
    private final boolean date;

    /** os.date when date is true, else os.time. */
    OsTime(boolean date) {
        this.date = date;
    }

    @Override
    public Varargs invoke(Varargs args) {
        if (!date) {
            return args.isnoneornil(1) ? valueOf(now()) : valueOf(time(args.checktable(1)));
        }
        String format = args.optjstring(1, "%c");
        boolean utc = format.startsWith("!");
        Calendar calendar = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault(), Locale.US);
        calendar.setTimeInMillis((long) (args.isnoneornil(2) ? now() : args.checkdouble(2)) * 1000);
        return utc ? date(format.substring(1), calendar) : date(format, calendar);
    }

    private static double now() {
        return Math.floor(System.currentTimeMillis() / 1000.0);
    }

    /** The local time given by the table's fields; hour defaults to 12, min and sec to 0; values out of range carry over. */
    private static double time(LuaValue table) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(field(table, "year", -1), field(table, "month", -1) - 1, field(table, "day", -1),
                field(table, "hour", 12), field(table, "min", 0), field(table, "sec", 0));
        return calendar.getTimeInMillis() / 1000;
    }

    private static int field(LuaValue table, String key, int missing) {
        LuaValue value = table.get(key);
        if (value.isnumber()) {
            return value.toint();
        } else if (missing < 0) {
            throw new LuaError("field '" + key + "' missing in date table");
        }
        return missing;
    }

    /** "*t" gives a table of the fields; any other format is strftime's, with C's conversions in the C locale. */
    private static LuaValue date(String format, Calendar calendar) {
        if (format.equals("*t")) {
            org.luaj.vm2.LuaTable table = new org.luaj.vm2.LuaTable();
            table.set("year", calendar.get(Calendar.YEAR));
            table.set("month", calendar.get(Calendar.MONTH) + 1);
            table.set("day", calendar.get(Calendar.DAY_OF_MONTH));
            table.set("hour", calendar.get(Calendar.HOUR_OF_DAY));
            table.set("min", calendar.get(Calendar.MINUTE));
            table.set("sec", calendar.get(Calendar.SECOND));
            table.set("wday", calendar.get(Calendar.DAY_OF_WEEK));
            table.set("yday", calendar.get(Calendar.DAY_OF_YEAR));
            table.set("isdst", valueOf(calendar.get(Calendar.DST_OFFSET) != 0));
            return table;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 == format.length()) {
                text.append(c);
            } else {
                text.append(conversion(format.charAt(++i), calendar));
            }
        }
        return valueOf(text.toString());
    }

    private static String conversion(char c, Calendar calendar) {
        int yday = calendar.get(Calendar.DAY_OF_YEAR) - 1;
        int wday = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 0 is Sunday
        switch (c) {
            case 'a': case 'A': case 'b': case 'B': case 'd': case 'H': case 'I': case 'j': case 'm': case 'M':
            case 'S': case 'y': case 'Y': case 'Z':
                return String.format(Locale.US, "%t" + c, calendar);
            case 'c':
                return String.format(Locale.US, "%1$ta %1$tb %2$2d %1$tT %1$tY", calendar, calendar.get(Calendar.DAY_OF_MONTH));
            case 'p':
                return String.format(Locale.US, "%Tp", calendar);
            case 'x':
                return String.format(Locale.US, "%tD", calendar);
            case 'X':
                return String.format(Locale.US, "%tT", calendar);
            case 'w':
                return String.valueOf(wday);
            case 'U':
                return String.format("%02d", (yday + 7 - wday) / 7);
            case 'W':
                return String.format("%02d", (yday + 7 - (wday + 6) % 7) / 7);
            default:
                return c == '%' ? "%" : "%" + c;
        }
    }
}
