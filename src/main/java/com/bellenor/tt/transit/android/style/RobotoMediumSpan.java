/*
 * Preset CustomTypefaceSpan with family "sans-serif" and CustomHtml's Roboto medium typeface.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;

class RobotoMediumSpan extends CustomTypefaceSpan {
    public RobotoMediumSpan(final Context context) {
        super("sans-serif", CustomHtml.getRobotoMediumTypeface(context));
    }
}
