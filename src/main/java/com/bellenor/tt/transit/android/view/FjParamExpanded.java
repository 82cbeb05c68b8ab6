/*
 * An expanded panel of journey-search options, inflated from a layout into this vertical padded
 * LinearLayout with a secondary card background. It holds the state of the "no interchanges"
 * checkbox and forwards click listeners for the add-via button and the advanced-settings row to
 * their child views.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellenor.liban.view.PaddedLinearLayout;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.ViewUtils;

public class FjParamExpanded extends PaddedLinearLayout {
    public static final int PADDING_TOP_DP = 5;

    private final ViewGroup rootNoInterchanges;
    private final CheckBox checkboxNoInterchanges;
    private final View btnAddVia;
    private final ImageView iconSettings;
    private final View rootAdvSettings;

    public FjParamExpanded(final Context ctx) {
        this(ctx, null);
    }

    public FjParamExpanded(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);

        // Passing this as the root attaches the inflated children directly to this layout.
        LayoutInflater.from(ctx).inflate(R.layout.fj_param_expanded, /*root*/ this);

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.bg_card_secondary_normal));
        // Limits the content width to the card maximum width.
        setPaddedWidth(getResources().getDimensionPixelSize(R.dimen.card_max_width));
        // Only the top padding is replaced, with 5dp converted to pixels; the other three padding
        // values are kept.
        setPadding(getPaddingLeft(), ViewUtils.getPixelsFromDp(ctx, PADDING_TOP_DP), getPaddingRight(), getPaddingBottom());

        this.rootNoInterchanges = (ViewGroup) findViewById(R.id.root_no_interchanges);
        this.checkboxNoInterchanges = (CheckBox) findViewById(R.id.checkbox_no_interchanges);
        this.btnAddVia = (View) findViewById(R.id.btn_add_via);
        this.iconSettings = (ImageView) findViewById(R.id.icon_settings);
        this.rootAdvSettings = (View) findViewById(R.id.root_adv_settings);

        // A tap anywhere in the row toggles the checkbox, which also fires any listener set
        // through setOnChbNoInterchangesCheckChangedListener.
        rootNoInterchanges.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                checkboxNoInterchanges.toggle();
            }
        });
    }

    public ImageView getIconSettings() {
        return iconSettings;
    }

    public boolean isNoInterchanges() {
        return checkboxNoInterchanges.isChecked();
    }

    public void setNoInterchanges(boolean val) {
        checkboxNoInterchanges.setChecked(val);
    }

    /**
     * Resets to unchecked; if the box was checked, the check-change listener fires as well.
     */
    public void clearState() {
        setNoInterchanges(false);
    }

    public void setOnChbNoInterchangesCheckChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        checkboxNoInterchanges.setOnCheckedChangeListener(listener);
    }

    public void setOnBtnAddViaClickListener(final OnClickListener listener) {
        btnAddVia.setOnClickListener(listener);
    }

    public void setOnBtnAdvSettingsClickListener(final OnClickListener listener) {
        rootAdvSettings.setOnClickListener(listener);
    }
}
