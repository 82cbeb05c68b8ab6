package com.bellenor.tt.transit.android.style;

import android.content.Context;

/**
 * Preset CustomTypefaceSpan with family "sans-serif" and CustomHtml's Tt typeface.
 */
class TtFontSpan extends CustomTypefaceSpan {
    public TtFontSpan(Context context) {
        super("sans-serif", CustomHtml.getTtFontTypeface(context));
    }
}
