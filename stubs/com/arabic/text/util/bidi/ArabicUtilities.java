// Stand-in for the Arabic text utility (com.arabic.text.util.bidi): a small working replacement
// that only reverses a right-to-left run into display order.
package com.arabic.text.util.bidi;

public final class ArabicUtilities {
    private ArabicUtilities() {
    }

    /** The characters of the run in reverse order; surrogate pairs stay whole. Null stays null. */
    public static String reverse(String text) {
        if (text == null)
            return null;
        return new StringBuilder(text).reverse().toString();
    }
}
