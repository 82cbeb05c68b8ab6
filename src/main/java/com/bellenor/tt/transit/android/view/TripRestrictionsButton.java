/*
 * A raised button that summarises a list of trip restrictions and opens a dialog listing them on
 * click. Calling setup stores the owning activity and the list. It then counts exceptions and
 * exclusions into plural-formatted label text and tints a warning icon. An empty or null list
 * hides the button instead. The click listener uses whatever setup last stored, so clicks do
 * nothing before setup is called with an activity and a non-empty list.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.dialog.TripRestrictionsDialog;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.google.common.collect.ImmutableList;

public class TripRestrictionsButton extends AppCompatButton {
    private FragmentActivity ownerActivity;
    private ImmutableList<CrwsCommon.CrwsRestriction> restrictions;

    public TripRestrictionsButton(Context context) {
        this(context, null);
    }

    public TripRestrictionsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TripRestrictionsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // The theme wrapper applies the raised style to the button, while the dimensions and
        // colours below come from the caller's unwrapped context.
        super(new ContextThemeWrapper(context, R.style.ButtonAppTheme_Raised), attrs, defStyleAttr);

        Resources res = context.getResources();

        setMinimumWidth(res.getDimensionPixelSize(R.dimen.dp120));
        setTextColor(res.getColor(R.color.text_primary));
        setCompoundDrawablePadding(res.getDimensionPixelOffset(R.dimen.dp6));
        // Only the start padding changes; the other three sides keep their themed values.
        setPadding(res.getDimensionPixelOffset(R.dimen.dp10), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against a click arriving before setup, or after setup with no
                        // restrictions, which would open an empty dialog.
                        if (ownerActivity != null && restrictions != null && restrictions.size() > 0) {
                            TripRestrictionsDialog.newInstance(new TripRestrictionsDialog.TripRestrictionsDialogParam(restrictions))
                                    .show(ownerActivity.getSupportFragmentManager(), TripRestrictionsDialog.FRAGMENT_TAG);
                        }
                    }
                }
        );
    }

    public void setup(FragmentActivity ownerActivity, ImmutableList<CrwsCommon.CrwsRestriction> restrictions) {
        // Activity is compared by identity and the list by items, so a fresh but equal list skips
        // the rebuild.
        if (this.ownerActivity != ownerActivity || !EqualsUtils.itemsEqual(this.restrictions, restrictions)) {
            this.ownerActivity = ownerActivity;
            this.restrictions = restrictions;

            if (restrictions != null && restrictions.size() > 0) {
                setVisibility(View.VISIBLE);

                // Every restriction lands in exactly one bucket: exception if isException is true,
                // otherwise exclusion.
                int cntException = 0;
                int cntExclusion = 0;
                for (CrwsCommon.CrwsRestriction restriction : restrictions) {
                    if (restriction.isException) {
                        cntException++;
                    } else {
                        cntExclusion++;
                    }
                }

                // With two exceptions and one exclusion, the label is the exception plural for 2,
                // then ", ", then the exclusion plural for 1; the separator appears only when both
                // counts are non-zero.
                StringBuilder builder = new StringBuilder();
                Resources res = getResources();

                if (cntException > 0) {
                    builder.append(res.getQuantityString(R.plurals.crws_exception, cntException, cntException));
                }
                if (cntExclusion > 0) {
                    if (builder.length() > 0) builder.append(", ");

                    builder.append(res.getQuantityString(R.plurals.crws_exclusion, cntExclusion, cntExclusion));
                }

                setText(builder.toString());
                // The icon takes the problem colour if any exception exists, otherwise the warning
                // colour.
                setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getColoredDrawable(getContext(), R.drawable.ic_warning_white_24dp, res.getColor(cntException > 0 ? R.color.text_problem : R.color.text_warning)), null, null, null);
            } else {
                // The fields are still updated here, so the click guard keeps the hidden button
                // inert.
                setVisibility(View.GONE);
            }
        }
    }
}
