/*
 * Shows a dialog that lists predefined timetable groups followed by individual timetables, and
 * stores the chosen group as the selected group in the common database. Tapping a row selects that
 * group or single timetable at once, while ticking checkboxes builds a multi-timetable group that
 * the OK button commits. The tick state lives in checkedTts and checkedTtsCount, which are shared
 * by the adapter rows, the OK button's enabled state and the saved instance state. Picking the
 * automatic group first opens a one-time warning prompt, whose answer comes back through
 * onPromptDialogDone.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.dialog.BaseDialogFragmentExt;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class TtSelectorDialog extends BaseDialogFragmentExt implements PromptDialog.OnPromptDialogDone, DialogInterface.OnClickListener {


    public static final String FRAGMENT_TAG = TtSelectorDialog.class.getName();
    private static final String GA_CATEGORY = "TtSelector";

    /**
     * Passed to PromptDialog as the prompt id and matched in onPromptDialogDone to recognise the
     * answer to the automatic-group warning.
     */
    private static final String DIALOG_ID_AUTO_TTS_WARN = "DIALOG_ID_AUTO_TTS_WARN";


    private GlobalContext gct;
    private CommonDb commonDb;
    private Adapter adapter;
    private Button btnOk;
    /**
     * One flag per entry of the adapter's ttInfos, in the same order; checkedTtsCount has to stay
     * equal to the number of true flags, because the OK button's enabled state and the positive
     * handler rely on it.
     */
    private boolean[] checkedTts;
    private int checkedTtsCount;


    public static TtSelectorDialog newInstance() {
        return new TtSelectorDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        builder.setTitle(R.string.tt_selector_dialog_title);

        // These handlers use gct and commonDb, which are assigned further down; that works because
        // the handlers only run on a tap, after the dialog has been created.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The OK button is disabled while nothing is ticked; this guard also keeps an empty
            // group from being stored.
            if (checkedTtsCount <= 0) return;

            final ArrayList<String> ttChecked = new ArrayList<>();
            for (int i = 0; i < checkedTts.length; i++)
                if (checkedTts[i]) ttChecked.add(adapter.getTtInfos().get(i).ident);
            // Sorting makes the same set of ticked timetables give the same group id whatever the
            // list order; for example, ticking C and A gives [A, C].
            Collections.sort(ttChecked);
            CmnClasses.GroupIdNormal gid = new CmnClasses.GroupIdNormal(ImmutableList.copyOf(ttChecked));
            commonDb.setSelectedGroupId(gid);
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Positive", gid.getGoogleAnalyticsId(), ttChecked.size());

            this.dismiss();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Negative", "", 0);
            this.dismiss();
        });

        gct = GlobalContext.get(getActivity());
        commonDb = gct.getCommonDb();

        ImmutableList<CmnGroupFunc.TtInfo> ttInfos;
        ImmutableList<CmnClasses.IGroupId> groups;

        // Restoring from SavedState keeps the list and ticks the user had, and skips the OnShow
        // event so a recreated dialog is not counted as a new show.
        if (savedInstanceState != null) {
            SavedState savedState = savedInstanceState.getParcelable(FRAGMENT_TAG);

            ttInfos = savedState.getTtInfos();
            groups = savedState.getGroupIds();
            checkedTts = new boolean[savedState.getCheckedIds().size()];
            for (int i = 0; i < checkedTts.length; i++)
                checkedTts[i] = savedState.getCheckedIds().get(i);
            checkedTtsCount = savedState.getCheckedTtsCount();
        } else {
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0);

            // When no available timetable info exists, the timetable list is empty and only group
            // rows are shown.
            ttInfos = gct.getCommonDb().getAvailTtInfos() != null ? gct.getCommonDb().getAvailTtInfos().getTtInfosList() : ImmutableList.of();
            groups = commonDb.generatePredefinedGroupIds();

            CmnClasses.IGroupId selGroup = commonDb.getSelectedGroupId();

            checkedTts = new boolean[ttInfos.size()];
            checkedTtsCount = 0;

            //nastaveni checked
            boolean groupHandled = false;
            // If the selected group equals one of the predefined groups, that group's row stands
            // for it and no checkbox is ticked.
            for (CmnClasses.IGroupId g : groups)
                if (EqualsUtils.equalsCheckNull(selGroup, g)) {
                    groupHandled = true;
                    break;
                }

            if (!groupHandled) {
                // zvoleni skupiny zatim nenastaveno
                // zjisteni jake skupiny odpovidaji vybranym jizdnim rapdum
                ImmutableList.Builder<String> ttIds = ImmutableList.builder();
                for (CmnGroupFunc.TtInfo ti : ttInfos) ttIds.add(ti.ident);
                // Otherwise the selected group is resolved to idents among the available
                // timetables. Checkboxes are ticked only when it covers more than one: idents [A,
                // B, C] resolving to {A, C} give checkedTts [true, false, true] and a count of 2,
                // while a single ident leaves everything unticked.
                CmnClasses.GroupIdNormal dyn = selGroup.getGroupIdNormal(ttIds.build());
                if (dyn.getTtIdents().size() > 1) {
                    HashSet<String> dynIds = new HashSet<>(dyn.getTtIdents());
                    for (int i = 0; i < ttInfos.size(); i++) {
                        if (dynIds.contains(ttInfos.get(i).ident)) {
                            checkedTts[i] = true;
                            checkedTtsCount++;
                        }
                    }
                }
            }
        }


        adapter = new Adapter(getActivity(), ttInfos, groups);
        // Row taps go to onClick, where which is the adapter position.
        builder.setAdapter(adapter, this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // button1 is the positive button; it only exists once the dialog is shown, so its initial
        // enabled state is set here rather than in onCreateDialog.
        btnOk = (Button) getDialog().findViewById(android.R.id.button1);
        if (btnOk != null) {
            btnOk.setEnabled(checkedTtsCount > 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flags are boxed into a list, and the adapter's own lists are saved with them so that
        // the restored flag indices still match the restored timetable order.
        ImmutableList.Builder<Boolean> chk = ImmutableList.builder();
        for (boolean b : checkedTts) chk.add(b);
        SavedState savedInstanceState = new SavedState(
                adapter.getTtInfos(),
                adapter.getGroups(),
                chk.build(),
                checkedTtsCount);

        outState.putParcelable(FRAGMENT_TAG, savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0);
    }

    /**
     * Receives a timetable index, not a list position. The button only changes at the transitions:
     * a count going 0 to 1 enables it, 1 to 2 leaves it alone, and 1 to 0 disables it. If the
     * value is unchanged, nothing happens, so resetting a recycled row's checkbox is not counted
     * twice.
     */
    protected void onTtCheckedChange(int ttIndex, boolean checked) {
        if (checkedTts[ttIndex] != checked) {
            checkedTts[ttIndex] = checked;
            checkedTtsCount = checkedTtsCount + (checked ? 1 : -1);
            if (btnOk != null && ((checked && checkedTtsCount == 1) || (!checked && checkedTtsCount == 0))) {
                btnOk.setEnabled(checked);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Group rows return an IGroupId; a timetable row returns its TtInfo, which is wrapped into
        // a one-ident group.
        Object o = adapter.getItem(which);
        final CmnClasses.IGroupId id;
        if (o instanceof CmnClasses.IGroupId)
            id = (CmnClasses.IGroupId) o;
        else
            id = new CmnClasses.GroupIdNormal(ImmutableList.of(((CmnGroupFunc.TtInfo) o).ident));

        // The automatic group needs confirmation until the warning has been confirmed once. The
        // dialog stays open as the prompt's target fragment and finishes in onPromptDialogDone.
        if (id instanceof CmnClasses.GroupIdAuto && !gct.getUsageDb().getAutoTtsWarnShown())
            PromptDialog.show(getFragmentManager(), null, null, DIALOG_ID_AUTO_TTS_WARN,
                    getString(R.string.warning),
                    getString(R.string.tt_selector_auto_tts_warning),
                    true, true, true, null).setTargetFragment(this, 0);
        else {
            commonDb.setSelectedGroupId(id);
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ListItem", id.getGoogleAnalyticsId(), 0);
            this.dismiss();
        }
    }

    @Override
    public void onPromptDialogDone(String dialogId, boolean canceled, Bundle extras) {
        switch (dialogId) {
            case DIALOG_ID_AUTO_TTS_WARN:
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnConfirm:AutoTtsWarn", "", canceled ? 0 : 1);
                // Only a confirmation records the warning as shown and selects the automatic
                // group; if the prompt is cancelled, this dialog stays open for another choice.
                if (!canceled) {
                    gct.getUsageDb().setAutoTtsWarnShown(true);
                    commonDb.setSelectedGroupId(CmnClasses.GroupIdAuto.singleton());
                    this.dismiss();
                }
                break;
            default:
                // Any other id is unexpected, because this dialog only opens the one prompt.
                throw new RuntimeException("Not implemented");
        }
    }

    /**
     * Group rows come first, at positions 0 to groups.size()-1, and timetable rows follow; with 2
     * groups and 3 timetables there are 5 rows, and position 3 is timetable index 1.
     */
    private class Adapter extends BaseAdapter {
        private static final int VIEW_TYPE_GROUP = 0;
        private static final int VIEW_TYPE_TT = 1;

        private final LayoutInflater inflater;
        private final ImmutableList<CmnGroupFunc.TtInfo> ttInfos;
        private final ImmutableList<CmnClasses.IGroupId> groups;
        /**
         * Lets group titles and subtitles look up timetables by ident; if idents are duplicated,
         * the TtInfo put last wins.
         */
        private final ImmutableMap<String, CmnGroupFunc.TtInfo> mapTtInfos;
        private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the timetable index that getView set, so a recycled checkbox
                // reports the row it currently shows.
                onTtCheckedChange((int) buttonView.getTag(), isChecked);
            }
        };


        public Adapter(Context context, ImmutableList<CmnGroupFunc.TtInfo> ttInfos, ImmutableList<CmnClasses.IGroupId> groups) {
            this.inflater = LayoutInflater.from(context);
            this.ttInfos = ttInfos;
            this.groups = groups;

            HashMap<String, CmnGroupFunc.TtInfo> mapTtInfos = new HashMap<>();
            for (CmnGroupFunc.TtInfo ti : ttInfos)
                mapTtInfos.put(ti.ident, ti);
            this.mapTtInfos = ImmutableMap.copyOf(mapTtInfos);
        }

        public ImmutableList<CmnGroupFunc.TtInfo> getTtInfos() {
            return ttInfos;
        }

        public ImmutableList<CmnClasses.IGroupId> getGroups() {
            return groups;
        }


        @Override
        public int getCount() {
            return (groups.size() > 0 ? groups.size() : 0) + ttInfos.size();
        }

        @Override
        public Object getItem(int position) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_GROUP:
                    return groups.get(getGroupInd(position));
                case VIEW_TYPE_TT:
                    return ttInfos.get(getTtInd(position));
                default:
                    throw new RuntimeException("Not implemented");
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // When groups exist, getGroupInd returns the position unchanged, so any position below
            // groups.size() is a group row.
            return groups.size() == 0 ? VIEW_TYPE_TT :
                    getGroupInd(position) < groups.size() ? VIEW_TYPE_GROUP : VIEW_TYPE_TT;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            switch (getItemViewType(position)) {
                case VIEW_TYPE_GROUP:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.tt_selector_dialog_item_group, parent, false);
                        holder = new ViewHolder(
                                (ImageView) convertView.findViewById(R.id.icon),
                                (TextView) convertView.findViewById(R.id.text),
                                (TextView) convertView.findViewById(R.id.text2),
                                null);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    CmnClasses.IGroupId gid = groups.get(getGroupInd(position));
                    CmnClasses.StyledIcon styledIcon = gid.getStyledIcon(gct);
                    // The icon's background is tinted with the style's colour and the glyph is
                    // drawn in white on top of it.
                    ColorStateList bgTint = ColorStateList.valueOf(styledIcon.getDefaultColor(holder.getIcon().getContext()));
                    ViewCompat.setBackgroundTintList(holder.getIcon(), bgTint);
                    holder.getIcon().setImageDrawable(
                            BitmapUtils.getColoredStyledIcon(holder.getIcon().getContext(), styledIcon.iconType, Color.WHITE, false));

                    // The automatic group shows a fixed localized title instead of its own title.
                    holder.getText().setText(gid instanceof CmnClasses.GroupIdAuto
                            ? getString(R.string.tt_selector_auto_tts)
                            : gid.getTitle(gct, mapTtInfos, false));
                    holder.getText2().setText(gid.getSubtitle(gct, mapTtInfos));
                    break;

                case VIEW_TYPE_TT:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.tt_selector_dialog_item_tt, parent, false);
                        holder = new ViewHolder(
                                (ImageView) convertView.findViewById(R.id.icon),
                                (TextView) convertView.findViewById(R.id.text),
                                null,
                                (CheckBox) convertView.findViewById(R.id.checkbox));
                        convertView.setTag(holder);

                        // The listener is attached once per inflated view; recycled views keep it.
                        holder.getCheckbox().setOnCheckedChangeListener(onCheckedChangeListener);

                        final ViewHolder newHolder = holder;
                        // zvetseni touch delegate checkboxu
                        convertView.post(new Runnable() {
                            public void run() {
                                Rect delegateArea = new Rect();
                                CheckBox delegate = newHolder.getCheckbox();
                                delegate.getHitRect(delegateArea);
                                delegateArea.left -= delegate.getResources().getDimensionPixelOffset(R.dimen.dp18);
                                if (delegate.getParent() instanceof View) {
                                    ((View) delegate.getParent()).setTouchDelegate(new TouchDelegate(delegateArea, delegate));
                                }
                            }
                        });
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    CmnGroupFunc.TtInfo ti = ttInfos.get(getTtInd(position));
                    styledIcon = ti.getStyledIcon();
                    bgTint = ColorStateList.valueOf(styledIcon.getDefaultColor(holder.getIcon().getContext()));
                    ViewCompat.setBackgroundTintList(holder.getIcon(), bgTint);
                    holder.getIcon().setImageDrawable(
                            BitmapUtils.getColoredStyledIcon(holder.getIcon().getContext(), styledIcon.iconType, Color.WHITE, false));
                    holder.getText().setText(ti.name);
                    // The tag is set before setChecked so that a listener fired on a recycled view
                    // reports the new row's index; the value equals the stored flag, so
                    // onTtCheckedChange ignores the call.
                    holder.getCheckbox().setTag(getTtInd(position));
                    holder.getCheckbox().setChecked(checkedTts[getTtInd(position)]);
                    break;
                default:
                    throw new RuntimeException("Not implemented");
            }

            return convertView;
        }

        private int getGroupInd(int position) {
            // Returns -1 when there are no groups; getItemViewType checks for empty groups first,
            // so -1 is never used as an index.
            return groups.size() <= 0 ? -1 : position;
        }

        private int getTtInd(int position) {
            // Shifts past the group rows; with 2 groups, position 2 maps to timetable 0.
            return groups.size() > 0 ? position - groups.size() : position;
        }

        private class ViewHolder {
            private final ImageView icon;
            private final TextView text;
            private final TextView text2;
            private final CheckBox checkbox;


            public ViewHolder(ImageView icon, TextView text, TextView text2, CheckBox checkbox) {
                this.icon = icon;
                this.text = text;
                this.text2 = text2;
                this.checkbox = checkbox;
            }

            public ImageView getIcon() {
                return icon;
            }

            public TextView getText() {
                return text;
            }

            public TextView getText2() {
                return text2;
            }

            public CheckBox getCheckbox() {
                return checkbox;
            }

        }
    }


    /**
     * Carries the dialog's lists and tick state across recreation; save has to write the fields in
     * the order the reading constructor reads them.
     */
    public static class SavedState extends ApiBase.ApiParcelable {
        private final ImmutableList<CmnGroupFunc.TtInfo> ttInfos;
        private final ImmutableList<CmnClasses.IGroupId> groupIds;
        private final ImmutableList<Boolean> checkedIds;
        private final int checkedTtsCount;


        public static final ApiBase.ApiCreator<TtSelectorDialog.SavedState> CREATOR = new ApiBase.ApiCreator<TtSelectorDialog.SavedState>() {
            @Override
            public TtSelectorDialog.SavedState create(ApiDataIO.ApiDataInput input) {
                return new TtSelectorDialog.SavedState(input);
            }

            @Override
            public TtSelectorDialog.SavedState[] newArray(int size) {
                return new TtSelectorDialog.SavedState[size];
            }
        };


        public SavedState(ImmutableList<CmnGroupFunc.TtInfo> ttInfos,
                          ImmutableList<CmnClasses.IGroupId> groupIds,
                          ImmutableList<Boolean> checkedIds,
                          int checkedTtsCount) {
            this.ttInfos = ttInfos;
            this.groupIds = groupIds;
            this.checkedIds = checkedIds;
            this.checkedTtsCount = checkedTtsCount;
        }

        public SavedState(ApiDataIO.ApiDataInput in) {
            this.ttInfos = in.readImmutableList(CmnGroupFunc.TtInfo.CREATOR);
            this.groupIds = in.readImmutableListWithNames();
            this.checkedIds = in.readBooleans();
            this.checkedTtsCount = in.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(ttInfos, flags);
            out.writeWithNames(groupIds, flags);
            out.writeBooleans(checkedIds);
            out.write(checkedTtsCount);
        }

        public ImmutableList<CmnGroupFunc.TtInfo> getTtInfos() {
            return ttInfos;
        }

        public ImmutableList<CmnClasses.IGroupId> getGroupIds() {
            return groupIds;
        }

        public ImmutableList<Boolean> getCheckedIds() {
            return checkedIds;
        }

        public int getCheckedTtsCount() {
            return checkedTtsCount;
        }
    }
}
