/*
 * Rebuilds a vertical list of place names, each followed by a row of from and to buttons, whenever
 * FjParamsDb reports a change while the fragment is started and has a view. Places come from the
 * first place of the start group and of the end group of every saved search, favourites before
 * history, and a place id already seen is skipped, so each place appears at the position of its
 * first use. The buttons hand the place to the parent fragment through IFjParamFromToTarget, and
 * after each layout the list's unbounded height goes to the parent when it differs from the last
 * one sent.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The "from - to" tab of the journey search form: the start and end places of the saved searches
 * (favourites first, then history), each once, with buttons that put the place into the form as
 * its start or its end. The height of the list goes to the form, which sizes its pager by it.
 */
public class FjParamFromToFragment extends BaseFragment {
    private static final String ARG_PAGE_IND = "pageInd";

    /**
     * Implemented by the parent fragment; getTarget casts to it without a check.
     */
    public interface IFjParamFromToTarget {
        void setPlaceFrom(CmnPlaces.IPlaceDesc place);
        void setPlaceTo(CmnPlaces.IPlaceDesc place);
        void onPagerChildHeightChanged(int pageInd, int height);
        void scrollToStart();
    }

    public static FjParamFromToFragment newInstance(int pageInd) {
        FjParamFromToFragment ret = new FjParamFromToFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_IND, pageInd);
        ret.setArguments(args);
        return ret;
    }

    private GlobalContext gct;
    private int pageInd;
    private LinearLayout root;
    /**
     * -1 means nothing has been reported for the current view, so the first measured height is
     * always sent.
     */
    private int reportedHeight = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gct = GlobalContext.get(getActivity());
        pageInd = getArguments().getInt(ARG_PAGE_IND);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Before the first layout the width is 0, and measuring at an exact width of 0
                // would give a wrong height, so nothing is reported.
                if (root.getWidth() > 0) {
                    // An unspecified height measures every row, giving the height the pager has to
                    // give this page.
                    root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Reporting only changes avoids a loop if the parent's resizing causes another
                    // layout with the same height.
                    if (root.getMeasuredHeight() != reportedHeight) {
                        reportedHeight = root.getMeasuredHeight();
                        getTarget().onPagerChildHeightChanged(pageInd, reportedHeight);
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only while started; the matching unregister is in onStop.
        onFjParamsDbChangedReceiver.register(getActivity(), true);
    }

    @Override
    public void onStop() {
        onFjParamsDbChangedReceiver.unregister(getActivity());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // root is cleared with the view, so a change arriving without a view is skipped by the
        // receiver, and reportedHeight is reset for the next view.
        root = null;
        reportedHeight = -1;
        super.onDestroyView();
    }

    private IFjParamFromToTarget getTarget() {
        return (IFjParamFromToTarget)getParentFragment();
    }

    private void refreshPlaces() {
        // Favourites come first, so a place used in both lists takes its position from the
        // favourites.
        ArrayList<FjParamsDb.SavedFjParam> saved = new ArrayList<>(gct.getFjParamsDb().getFavItems());
        saved.addAll(gct.getFjParamsDb().getHistItems());
        ArrayList<CmnPlaces.IPlaceDesc> places = new ArrayList<>();
        HashSet<CmnPlaces.IPlaceId> placeIds = new HashSet<>();
        for (FjParamsDb.SavedFjParam sfp : saved) {
            // Only the first place of each group is used, and get(0) requires every start and end
            // group to hold at least one place. Example: saved searches A to B and B to C give A,
            // B, C, with B shown once.
            for (CmnPlaces.IPlaceDesc place : new CmnPlaces.IPlaceDesc[] {
                    sfp.getParam().getPathInfo().getPlaceGroupFrom().getPlaces().get(0),
                    sfp.getParam().getPathInfo().getPlaceGroupTo().getPlaces().get(0) }) {
                // HashSet.add returns false for an id already present, so duplicates are dropped
                // by place id, not by name.
                if (placeIds.add(place.getPlaceId())) {
                    places.add(place);
                }
            }
        }

        // All rows are rebuilt from scratch; the layout pass that follows reports the new height.
        root.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        // Padding on top and at the sides but none below keeps each name close to its own buttons.
        int padding = getResources().getDimensionPixelOffset(R.dimen.dp16);
        for (final CmnPlaces.IPlaceDesc place : places) {
            TextView name = new TextView(root.getContext());
            name.setPadding(padding, padding, padding, 0);
            name.setText(place.getName(gct));
            root.addView(name);

            // Inflated against root without attaching, so the layout parameters from the XML take
            // effect when it is added below.
            View buttons = inflater.inflate(R.layout.fj_param_from_to_place, root, false);
            buttons.findViewById(R.id.btn_from).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getTarget().setPlaceFrom(place);
                    getTarget().scrollToStart();
                }
            });
            buttons.findViewById(R.id.btn_to).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getTarget().setPlaceTo(place);
                    getTarget().scrollToStart();
                }
            });
            root.addView(buttons);
        }
    }

    private final FjParamsDb.OnFjParamsDbChangedReceiver onFjParamsDbChangedReceiver = new FjParamsDb.OnFjParamsDbChangedReceiver() {
        @Override public void onFavHistChanged() {
            // Skips the rebuild when there is no view, since refreshPlaces writes into root.
            if (root != null) {
                refreshPlaces();
            }
        }
    };
}
