/*
 * Base for script views backed by a TextView, handling font color, size, family and style as
 * script properties. Each setter stores the value and reapplies it only when it changes; lookups
 * return the stored values. Locally set color and size win over the class values read by name,
 * which win over FontManager defaults. Subclasses supply the TextView, and registerFontProperties
 * declares the four property names.
 */
package com.jallador.m2active.client.android.ui;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.bridge.FontManager;

public abstract class TextStyleHandler extends BaseView
{
    public abstract TextView getTextView();
    
    @Override
    public View getView()
    {
        return getTextView();
    }
    
    protected static void registerFontProperties()
    {
        registerName("fontColor");
        registerName("fontSize");
        registerName("font");
        registerName("fontStyle");
        // Registered with 0; a zero read back makes getFontColor and getFontSize use FontManager.
        setIntProperty("fontColor", 0, false);
        setIntProperty("fontSize", 0, false);
    }

    @Override
    protected Object lookupSpecial(String key)
    {
        // A local color of 0 reads back as null, any other as a Double; size and style give their
        // local values.
        return key.equals("fontColor")
                ? (fontColor == 0 ? null : new Double(fontColor)) // do not use C ints
                : key.equals("fontSize")
                  ? new Double(fontSize)
                  : (key.equals("font")
                      ? fontFamily
                      : (key.equals("fontStyle")
                          ? new Double(fontStyle)
                          : super.lookupSpecial(key)));
    }

    /**
     * 0 for color and size and null for family mean not set locally.
     */
    private int fontColor;
    private double fontSize;
    private String fontFamily;
    private int fontStyle;

    @Override
    protected boolean handleObjectSet(String key, Object value)
    {
        if (key.equals("fontColor"))
        {
            // null clears the local color; going through long keeps the low 32 bits, so 4294901760
            // (0xFFFF0000) becomes -65536.
            int newColor = (int)(value == null ? 0 : ((Double)value).longValue());
            if (newColor != fontColor)
            {
                fontColor = newColor;
                applyFontColor();
            }
            return true;
        }
        else
            return super.handleObjectSet(key, value);
    }

    @Override
    protected boolean handleDoubleSet(String key, double value)
    {
        if (key.equals("fontStyle"))
        {
            // Truncated before comparing, so 2.9 is stored as style 2.
            if ((int)value != fontStyle)
            {
                fontStyle = (int)value;
                applyFontStyle();
            }
        }
        else if (key.equals("fontSize"))
        {
            // Exact comparison; any different size reapplies, 0 included, which reverts to the
            // class or default size.
            if (fontSize != value)
            {
                fontSize = value;
                applyFontSize();
            }
        }
        else
            return super.handleDoubleSet(key, value);
        return true;
    }

    @Override
    protected boolean handleStringSet(String key, String value)
    {
        if (key.equals("font"))
        {
            // Compared by reference, so an equal but separate string still reapplies the typeface.
            if (fontFamily != value)
            {
                fontFamily = value;
                applyFontStyle(); // triggered by font and fontStyle
            }
            return true;
        }
        else
            return super.handleStringSet(key, value);
    }

    protected Typeface getTypeface()
    {
        return FontManager.getTypeface(fontFamily, fontStyle);
    }

    protected int getFontColor()
    {
        // A color overwritten locally takes precedence
        final int color = (fontColor != 0 ? fontColor : readInt("fontColor"));
        // Example: local 0 and class value 0 give FontManager's color; local 0 and class 5 give 5.
        return color == 0 ? FontManager.getFontColor() : color;
    }

    private double getFontSize()
    {
        // likewise a size overwritten has precedence
        final double size = (fontSize != 0 ? fontSize : readDouble("fontSize"));
        // Only a set size gets FontManager's correction added; the default size is used as is.
        return size == 0
                ? FontManager.getFontSize()
                : size + FontManager.getFontCorrection();
    }

    protected double getFontSizePixels()
    {
        // Example: displayDensity 160 and size 12 give 160 / 72 * 12, about 26.67 px.
        return M2ActiveClient.displayDensity / 72.0 * getFontSize();
    }

    /**
     * Applies the typeface; the style from fontStyle is only used when no font is set.
     */
    protected void applyFontStyle()
    {
        if (fontFamily == null) // we apply local style, first we calculate it right
        {
            int androidStyle;
            // 2, 3 and 4 map to bold, italic and bold italic; any other value, 0 and 1 included,
            // gives normal.
            switch (fontStyle)
            {
                case 2:
                    androidStyle = Typeface.BOLD;
                    break;
                case 3:
                    androidStyle = Typeface.ITALIC;
                    break;
                case 4:
                    androidStyle = Typeface.BOLD_ITALIC;
                    break;
                default:
                    androidStyle = Typeface.NORMAL;
            }
            getTextView().setTypeface(getTypeface(), androidStyle);
        }
        else // font name was prevalent
        {
            // a font is set, use it with the normal style
            getTextView().setTypeface(getTypeface(), Typeface.NORMAL);
        }
    }

    protected void applyFontSize()
    {
        // Pixel unit because getFontSizePixels already applied the density scaling.
        getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getFontSizePixels());
    }

    protected void applyFontColor()
    {
        getTextView().setTextColor(getFontColor());
    }
}
