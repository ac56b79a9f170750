package com.lanvovex.bwa.extra;

import android.graphics.Typeface;

public class Extra {

    /**
     * The typeface of every row on the settings screen. The app ships no font of its own, so it
     * is the system's sans serif.
     */
    public static Typeface getTypeFace() {
        return Typeface.SANS_SERIF;
    }
}
