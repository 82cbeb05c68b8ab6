/*
 * Shows a list of actions for a place: set or add it as a via point or as an interchange, and
 * reports the choice to a listener. newInstance stores the place and the addOnly flag in the
 * arguments, onCreateDialog picks the item array and maps a tapped position to replace and
 * interchange flags, and onViaDialogResult delivers them.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ViaDialog extends BaseDialogFragmentExt {
    public static final String FRAGMENT_TAG = ViaDialog.class.getName();

    public static final int TYPE_SET_VIA = 0, TYPE_SET_INTERCHANGE = 1, TYPE_ADD_VIA = 2, TYPE_ADD_INTERCHANGE = 3;

    private static final String BUNDLE_PLACE = "BUNDLE_PLACE";
    private static final String BUNDLE_ADD_ONLY = "BUNDLE_ADD_ONLY";


    public static ViaDialog newInstance(CmnPlaces.IPlaceDesc place, boolean addOnly) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_PLACE, place);
        args.putBoolean(BUNDLE_ADD_ONLY, addOnly);
        ViaDialog f = new ViaDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        Bundle args = getArguments();
        CmnPlaces.IPlaceDesc place = args.getParcelable(BUNDLE_PLACE);
        boolean addOnly = args.getBoolean(BUNDLE_ADD_ONLY);

        ListAdapter adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                getResources().getTextArray(addOnly ? R.array.fj_param_on_map_dialog_add_via_items : R.array.fj_param_on_map_dialog_set_add_via_items));

        // Positions 0 and 1 are via and interchange, replacing unless addOnly is set; positions 2
        // and 3 add without replacing. For example, addOnly false with a tap on 1 gives
        // replace=true and interchange=true. Any other position gives no callback, but the dialog
        // still dismisses.
        builder.setAdapter(adapter, (dialog, which) -> {
            switch (which) {
                case 0:
                    onViaDialogResult(place, !addOnly, false);
                    break;
                case 1:
                    onViaDialogResult(place, !addOnly, true);
                    break;
                case 2:
                    onViaDialogResult(place, false, false);
                    break;
                case 3:
                    onViaDialogResult(place, false, true);
                    break;
            }
            this.dismiss();
        });

        return builder.create();
    }

    protected void onViaDialogResult(CmnPlaces.IPlaceDesc place, boolean replace, boolean interchange) {
        // The listener is the target fragment if set, else the parent fragment, else the activity;
        // whichever is found must implement OnViaDialogResultListener or the cast throws.
        OnViaDialogResultListener listener = (OnViaDialogResultListener) (
                getTargetFragment() != null ? getTargetFragment() :
                        getParentFragment() != null ? getParentFragment() :
                                getActivity());
        listener.onViaDialogResult(place, replace, interchange);
    }

    public interface OnViaDialogResultListener {
        void onViaDialogResult(CmnPlaces.IPlaceDesc place, boolean replace, boolean interchange);
    }
}
