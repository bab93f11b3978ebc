/*
 * Manages fonts for scripts. It maps style numbers 1 to 4 to font names and font names to TTF
 * asset files, and it exposes font size, color and size correction as settable Lua values.
 * register loads the name-to-file table from the fonts.map resource and creates the singleton.
 * setDefaultFont fills the style table, and getTypeface resolves a font name or a style to a
 * Typeface, falling back to platform defaults and caching typefaces built from assets by file
 * name. The static size and color getters read through the instance, so register must run before
 * them.
 */
package com.jallador.m2active.client.bridge;

import android.graphics.Typeface;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.client.util.ResourceUtil;
import com.jallador.m2active.logging.LogDispatcher;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.WeakHashMap;

public class FontManager extends ScriptModule {
    private static final String TAG = FontManager.class.getSimpleName();

    /* static members */
    private static Hashtable fontNameByStyle;
    /**
     * Maps a font name to its TTF asset path, read from fonts.map by loadFontMap; the names chosen
     * for styles are looked up here.
     */
    private static Hashtable ttfFileByFontName;

    /**
     * Values behind the fontCorrection, fontSize and fontColor Lua names, written by
     * handleDoubleSet and read by lookupSpecial; fontColor is a packed ARGB int that defaults to
     * opaque black.
     */
    private static double fontCorrection = 0;
    private static double fontSize = 6;
    private static int fontColor = 0xFF000000;

    /* private members */
    private static volatile FontManager instance;
    /**
     * Italic and bold-italic variants of the default typeface, built lazily and reused when no
     * font is set for that style.
     */
    private static Typeface italicTypeface = null, boldItalicTypeface = null;

    /* cache */
    private static WeakHashMap typefaceCache = new WeakHashMap();

    public final static void register() {
        registerClass("FontManager", FontManager.class);

        // Style values match the Integer keys that setDefaultFont and getTypeface use for
        // fontNameByStyle.
        defineValue("STYLE_NORMAL", new Double(1.0));
        defineValue("STYLE_BOLD", new Double(2.0));
        defineValue("STYLE_ITALIC", new Double(3.0));
        defineValue("STYLE_BOLDITALIC", new Double(4.0));
        // Registered names that handleDoubleSet and lookupSpecial below answer for.
        registerName("fontCorrection");
        registerName("fontSize");
        registerName("fontColor");
        defineFunction("setDefaultFont", new SetDefaultFontFunction());

        // The font map must be loaded before the instance is published; a missing fonts.map throws
        // from here and aborts registration.
        loadFontMap();
        instance = new FontManager();
        finishClassValue(instance);
    }

    private FontManager() { /* Singleton. Cannot be instanced */}

    @Override
    protected String getModuleName() {
        return "FontManager";
    }

    @Override
    protected boolean handleDoubleSet(String name, double value) {
        // Returns true when the name is one of the three handled here; any other name goes to the
        // superclass.
        if ("fontCorrection" == name) {
            fontCorrection = value;
        } else if ("fontSize" == name) {
            fontSize = value;
        } else if ("fontColor" == name) {
            // Colors arrive as doubles, and converting through long keeps ARGB values above the
            // int range, e.g. 4278190080 (0xFF000000) becomes the int -16777216.
            fontColor = (int) Double.valueOf(value).longValue();
        } else {
            return super.handleDoubleSet(name, value);
        }

        return true;
    }

    @Override
    protected Object lookupSpecial(String name) {
        if ("fontCorrection" == name)
            return new Double(fontCorrection);

        if ("fontSize" == name)
            return new Double(fontSize);

        if ("fontColor" == name)
            return new Double(fontColor & 0xFFFFFFFFL);

        return super.lookupSpecial(name);
    }

    private final static void loadFontMap() {
        String fontMapping = null;

        fontNameByStyle = new Hashtable();
        ttfFileByFontName = new Hashtable();

        byte[] buf = ResourceUtil.loadBytes("fonts.map");
        if (buf == null) {
            throw new RuntimeException("no font mapping available");
        }

        try {
            fontMapping = new String(buf, "UTF-8");
            // Splits on either CR or LF, so CRLF files yield empty lines; those are skipped below,
            // along with lines starting with <!--.
            String[] fontmap = fontMapping.split("(\r|\n)");
            for (int i = 0; i < fontmap.length; i++) {
                if (fontmap[i].startsWith("<!--"))
                    continue;
                if (fontmap[i].length() == 0)
                    continue;
                // Each entry must be exactly name,file, e.g. Serif,fonts/serif.ttf maps Serif to
                // that asset. Lines with any other field count are logged and skipped, so later
                // lines still load.
                String[] map = fontmap[i].split(",");
                if (map.length == 2) {
                    ttfFileByFontName.put(map[0], map[1]);
                } else {
                    LogDispatcher.logError(TAG, "Incorrectly authored fonts.map");
                }
            }
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
    }

    /**
     * Sets or clears the font name for each of the four styles. A null argument removes that
     * style's entry, so getTypeface falls back to the platform default for it. loadFontMap must
     * already have created the table.
     */
    public static void setDefaultFont(String normalFont, String boldFont, String italicFont, String boldItalicFont) {
        if (normalFont != null) {
            fontNameByStyle.put(new Integer(1), normalFont);
        } else {
            fontNameByStyle.remove(new Integer(1));
        }

        if (boldFont != null) {
            fontNameByStyle.put(new Integer(2), boldFont);
        } else {
            fontNameByStyle.remove(new Integer(2));
        }

        if (italicFont != null) {
            fontNameByStyle.put(new Integer(3), italicFont);
        } else {
            fontNameByStyle.remove(new Integer(3));
        }

        if (boldItalicFont != null) {
            fontNameByStyle.put(new Integer(4), boldItalicFont);
        } else {
            fontNameByStyle.remove(new Integer(4));
        }
    }

    /**
     * Get a typeface for the specified font and style
     * 
     * @param type
     *            integer value of the style (1 = normal, 2 = bold, 3 = italic, 4 = bold italic)
     */
    public static Typeface getTypeface(String font, int type) {

        // With no font name, the style picks one: 0 is treated as normal (1), then fontNameByStyle
        // is consulted.
        if (font == null) {
            if (type == 0)
                type = 1;

            String fontName = (String) fontNameByStyle.get(new Integer(type));

            // When no font is set for the style, bold maps to DEFAULT_BOLD, italic and bold italic
            // map to cached derived typefaces, and normal or any other number maps to DEFAULT.
            if (fontName == null) {
                switch (type) {
                case 2:
                    return Typeface.DEFAULT_BOLD;
                case 3:
                    if (italicTypeface == null) {
                        italicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    }
                    return italicTypeface;
                case 4:
                    if (boldItalicTypeface == null) {
                        boldItalicTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
                    }
                    return boldItalicTypeface;
                }
                return Typeface.DEFAULT;
            }

            font = fontName;
        }

        // A named font, whether passed in or taken from the style table, must appear in fonts.map,
        // or a RuntimeException names the missing font.
        String ttf = (String) ttfFileByFontName.get(font);

        if (ttf == null) {
            throw new RuntimeException("Unable to find ttf filename of fontname: " + font);
        }

        // A typeface is created from the asset once per file name and then served from the
        // WeakHashMap.
        if (!typefaceCache.containsKey(ttf)) {
            Typeface typeface = Typeface.createFromAsset(M2ActiveClient.initializedClient.getResources().getAssets(), ttf);

            typefaceCache.put(ttf, typeface);
        }

        return (Typeface) typefaceCache.get(ttf);
    }

    /**
     * static accessor for fontColor
     */
    public static int getFontColor() {
        // A stored color of 0 is replaced with opaque black, so fully transparent black is never
        // returned.
        int returnColor = instance.readInt("fontColor");
        return returnColor == 0 ? 0xFF000000 : returnColor;
    }

    /**
     * static accessor for fontSize (including fontCorrection!)
     */
    public static double getFontSize() {
        double returnSize = instance.readDouble("fontSize");
        // The correction is added in both cases, and 6 is used when the size reads as 0; e.g. size
        // 10 with correction 2 gives 12, and size 0 with correction 2 gives 8.
        return returnSize == 0 ? (6 + getFontCorrection()) : returnSize + getFontCorrection();
    }

    /**
     * static accessor for fontSize in pixels
     */
    public static double getFontSizePixels() {
        // Scales the size by displayDensity / 72; e.g. a density of 144 and a size of 12 give 24.
        return (M2ActiveClient.displayDensity / 72.0) * getFontSize();
    }

    /**
     * static accessor for fontCorrection
     */
    public static double getFontCorrection() {
        return fontCorrection;
    }

    private static final class SetDefaultFontFunction implements JavaFunction {

        @Override
        public int call(LuaCallFrame args, int nargs) {
            // Requires exactly four arguments; each is cast to String, and a nil argument clears
            // that style.
            if (nargs != 4) {
                throw new ArgumentCountException(4, nargs, "normal, bold, italic, bolditalic");
            }

            FontManager.setDefaultFont((String) args.get(0), (String) args.get(1), (String) args.get(2), (String) args.get(3));

            // Pushes no results.
            return 0;
        }
    }

}
