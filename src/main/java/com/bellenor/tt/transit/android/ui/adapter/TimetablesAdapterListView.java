/*
 * Backs a list of timetables that is keyed by identifier strings and resolves each identifier
 * through TimetablesDb whenever a row is measured, drawn or clicked. Each row gets one of four
 * layouts, chosen by the timetable's state and description. A listener on the db and setIdents
 * both call notifyDataSetChanged, so the list redraws after either change. Row buttons,
 * quick-action selectors and context-menu items each turn their own event into a QUICK_ACTION_*
 * code, and all of them pass it through onItemQuickActionClick to a single optional listener. Rows
 * keep their position in view tags, so each handler looks the timetable up again at click time.
 */
package com.bellenor.tt.transit.android.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.bellenor.tt.transit.android.utils.TimetablesDb;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

public class TimetablesAdapterListView extends BaseAdapter {
	/**
	 * Codes handed to OnItemQuickActionClickListener; the button, selector and context-menu
	 * handlers below all translate into this one set.
	 */
	public static final int QUICK_ACTION_DOWNLOAD = 100;
	public static final int QUICK_ACTION_CANCEL_DOWNLOAD = 101;
	public static final int QUICK_ACTION_UPDATE = 102;
	public static final int QUICK_ACTION_DELETE = 103;
	public static final int QUICK_ACTION_EXTEND = 104;
	public static final int QUICK_ACTION_PROPERTIES = 105;

	private final Context context;
	private final LayoutInflater inflater;
	private final TimetablesDb db;
	/**
	 * Identifiers in display order, starting empty so getCount returns 0 until setIdents is
	 * called; positions are looked up in db on every access, never cached here.
	 */
	private ImmutableList<String> idents = ImmutableList.of();
	private OnItemQuickActionClickListener onItemQuickActionClickListener;

	/**
	 * View type ids must lie in 0 to getViewTypeCount() minus 1, as BaseAdapter requires, so these
	 * four run 0 to 3.
	 */
	private final static int ITEM_REMOTE_NO_DESC = 0;
	private final static int ITEM_REMOTE_DESC = 1;
	private final static int ITEM_PROGRESS = 2;
	private final static int ITEM_LOCAL = 3;

	/**
	 * The db listener is registered once here, so any timetable change in db redraws every visible
	 * row without the caller doing anything.
	 */
	public TimetablesAdapterListView(Context context, TimetablesDb db) {
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.db = db;
		this.db.addOnTtsChangedListener(new TimetablesDb.OnTtsChangedListener() {
			@Override
			public void onTtsChanged() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Swaps the whole list and redraws; Guava's ImmutableList cannot be changed in place, so the
	 * only way to alter the rows is another call here.
	 */
	public void setIdents(ImmutableList<String> idents) {
		this.idents = idents;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return idents.size();
	}

	@Override
	public String getItem(int position) {
		return idents.get(position);
	}

	/**
	 * Resolves a position to its timetable; a position outside 0 to size minus 1 makes
	 * ImmutableList.get throw IndexOutOfBoundsException.
	 */
	public TimetablesDb.Timetable getTt(int position) {
		return db.getTtByIdent(idents.get(position));
	}

	public ImmutableList<String> getIdents() {
		return idents;
	}

	/**
	 * Every row reports 0, and hasStableIds returns false, so the list does not rely on ids to
	 * track rows.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: a remote timetable whose description is null or "" gives ITEM_REMOTE_NO_DESC,
		// and "Express line" gives ITEM_REMOTE_DESC. Any state outside the five listed throws, and
		// getView and onCreateContextMenu inherit that throw.
		final TimetablesDb.Timetable tt = getTt(position);
		switch (tt.getTimetableState()) {
			case TimetablesDb.Timetable.TT_STATE_REMOTE: // remote
				return (tt.getDesc() != null && tt.getDesc().length() > 0) ? ITEM_REMOTE_DESC : ITEM_REMOTE_NO_DESC;
			case TimetablesDb.Timetable.TT_STATE_DOWNLOADING: // downloading
				return ITEM_PROGRESS;
			case TimetablesDb.Timetable.TT_STATE_LOCAL_AGE_NOT_DEFINED:
			case TimetablesDb.Timetable.TT_STATE_LOCAL_UP_TO_DATE:
			case TimetablesDb.Timetable.TT_STATE_LOCAL_OUT_OF_DATE: // local
				return ITEM_LOCAL;
			default:
				throw new RuntimeException("TimetablesAdapterListView|getItemViewType");
		}
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four ITEM_* types, so the list only hands back a convertView that was built
		// for the same type; that is what makes the holder casts in each getView_ method valid.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each branch inflates its own layout and builds a ViewHolder holding only the children
		// that layout has.
		switch (getItemViewType(position)) {
			case ITEM_REMOTE_NO_DESC: return getView_ItemRemoteNoDesc(position, convertView, parent);
			case ITEM_REMOTE_DESC: return getView_ItemRemoteDesc(position, convertView, parent);
			case ITEM_PROGRESS: return getView_ItemProgress(position, convertView, parent);
			case ITEM_LOCAL: return getView_ItemLocal(position, convertView, parent);
			default:
				throw new RuntimeException("TimetablesAdapterBase|getView");
		}
	}

	private View getView_ItemRemoteNoDesc(int position, View convertView, ViewGroup parent) {
		final TimetablesDb.Timetable tt = getTt(position);

		ViewHolder holder;
		// Child views are looked up once, when a view is first inflated, and kept in the tag; a
		// recycled view reuses its holder. Slots with no matching child stay null, here text2,
		// text3, progress bar, wheel and selector.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.timetables_list_view_item_remote_no_desc, parent, false);
			final View button = convertView.findViewById(R.id.button);
			holder = new ViewHolder(
				(ImageView)convertView.findViewById(R.id.icon),
				(TextView)convertView.findViewById(R.id.text1),
				null, null, null, null, null,
				button,
				(TextView)button.findViewById(R.id.button_text1),
				(TextView)button.findViewById(R.id.button_text2)
			);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.getIcon().setImageBitmap(tt.getIcon());
		// The name is rendered as HTML, so markup inside it shows as formatting and is not shown
		// as literal text.
		holder.getText1().setText(Html.fromHtml(tt.getName()));
		setupButton(holder, tt, position);

		return convertView;
	}

	private View getView_ItemRemoteDesc(int position, View convertView, ViewGroup parent) {
		final TimetablesDb.Timetable tt = getTt(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.timetables_list_view_item_remote_desc, parent, false);
			final View button = convertView.findViewById(R.id.button);
			holder = new ViewHolder(
				(ImageView)convertView.findViewById(R.id.icon),
				(TextView)convertView.findViewById(R.id.text1),
				(TextView)convertView.findViewById(R.id.text2),
				null, null, null, null,
				button,
				(TextView)button.findViewById(R.id.button_text1),
				(TextView)button.findViewById(R.id.button_text2)
			);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.getIcon().setImageBitmap(tt.getIcon());
		holder.getText1().setText(Html.fromHtml(tt.getName()));
		// Only this layout has text2 set, because getItemViewType sends a row here only when the
		// description is non-empty.
		holder.getText2().setText(Html.fromHtml(tt.getDesc()));
		setupButton(holder, tt, position);

		return convertView;
	}

	private View getView_ItemProgress(int position, View convertView, ViewGroup parent) {
		final TimetablesDb.Timetable tt = getTt(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.timetables_list_view_item_progress, parent, false);
			final View button = convertView.findViewById(R.id.button);
			holder = new ViewHolder(
				(ImageView)convertView.findViewById(R.id.icon),
				(TextView)convertView.findViewById(R.id.text1),
				(TextView)convertView.findViewById(R.id.text2),
				null,
				(ProgressBar)convertView.findViewById(R.id.progress_bar),
				null, null,
				button,
				(TextView)button.findViewById(R.id.button_text1),
				(TextView)button.findViewById(R.id.button_text2)
			);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.getIcon().setImageBitmap(tt.getIcon());
		holder.getText1().setText(Html.fromHtml(tt.getName()));
		// Example: a remote size of 2048 with 1024 downloaded shows the
		// Utility.getFileSizePartOfWhole result inside square brackets; a remote size of 1 leaves
		// the text empty.
		holder.getText2().setText(tt.getRemoteFileSize() == 1 /* 1 means UNKNOWN */ ?
			"" : "[" + Utility.getFileSizePartOfWhole(context, tt.getDownloadedFileSize(), tt.getRemoteFileSize(), true) + "]"
		);

		final boolean indeterminate = tt.getRemoteFileSize() == 1 /* 1 means UNKNOWN */;
		// The indeterminate flag is changed only when it differs, so a recycled bar that already
		// has the right mode is left alone.
		if (holder.getProgressBar().isIndeterminate() != indeterminate)
			holder.getProgressBar().setIndeterminate(indeterminate);
		// Zeroing first drops the value left by a recycled row. The maximum is set before the
		// downloaded size, because ProgressBar clamps progress to the current maximum.
		holder.getProgressBar().setProgress(0);
		holder.getProgressBar().setMax(tt.getRemoteFileSize());
		holder.getProgressBar().setProgress(tt.getDownloadedFileSize());
		setupButton(holder, tt, position);

		return convertView;
	}

	private View getView_ItemLocal(int position, View convertView, ViewGroup parent) {
		final TimetablesDb.Timetable tt = getTt(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.timetables_list_view_item_local, parent, false);
			holder = new ViewHolder(
				(ImageView)convertView.findViewById(R.id.icon),
				(TextView)convertView.findViewById(R.id.text1),
				(TextView)convertView.findViewById(R.id.text2),
				(TextView)convertView.findViewById(R.id.text3),
				null,
				(ProgressBar)convertView.findViewById(R.id.progress_wheel),
				(QuickActionSelector)convertView.findViewById(R.id.quick_action_selector),
				null, null, null
			);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.getIcon().setImageBitmap(tt.getIcon());
		holder.getText1().setText(Html.fromHtml(tt.getName()));
		// The licence line is grey while the licence is valid and red otherwise, with wording from
		// Utility.getLicenseState.
		holder.getText2().setText(Utility.getLicenseState(context, tt.getLicenceTo()));
		holder.getText2().setTextColor(context.getResources().getColor(tt.getLicenceIsValid() ? R.color.text_color_grey : R.color.text_color_red));

		// While the age is undefined, the wheel shows until getRemoteVersionTimeout turns true and
		// the status text is hidden. Otherwise the wheel is hidden and the text reads up to date
		// in green or out of date in red.
		if (tt.getTimetableState() == TimetablesDb.Timetable.TT_STATE_LOCAL_AGE_NOT_DEFINED) {
			holder.getProgressWheel().setVisibility(tt.getRemoteVersionTimeout() ? View.GONE : View.VISIBLE);
			holder.getText3().setVisibility(View.GONE);
		} else {
			holder.getProgressWheel().setVisibility(View.GONE);
			holder.getText3().setVisibility(View.VISIBLE);
			if (tt.getTimetableState() == TimetablesDb.Timetable.TT_STATE_LOCAL_UP_TO_DATE) {
				holder.getText3().setText(context.getString(R.string.up_to_date));
				holder.getText3().setTextColor(context.getResources().getColor(R.color.text_color_green));
			} else {
				holder.getText3().setText(context.getString(R.string.out_of_date));
				holder.getText3().setTextColor(context.getResources().getColor(R.color.text_color_red));
			}
		}


		final QuickActionSelector quickActionSelector = holder.getQuickActionSelector();
		// A recycled selector still holds the previous row's actions, so it is emptied before new
		// ones are added. The position goes in its tag for onQuickActionClickListener.
		quickActionSelector.clearAllQuickActions();
		quickActionSelector.setTag(position);
		quickActionSelector.setOnQuickActionClickListener(onQuickActionClickListener);

		// Example: an out-of-date timetable with a non-empty getBtnTextMore ends with UPDATE,
		// DELETE, EXTEND and PROPERTIES, while an up-to-date one without it gets DELETE and
		// PROPERTIES.
		switch (tt.getTimetableState()) {
			case TimetablesDb.Timetable.TT_STATE_LOCAL_AGE_NOT_DEFINED:
				quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.DELETE);
				break;
			case TimetablesDb.Timetable.TT_STATE_LOCAL_UP_TO_DATE:
				quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.DELETE);
				break;
			case TimetablesDb.Timetable.TT_STATE_LOCAL_OUT_OF_DATE:
				quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.UPDATE);
				quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.DELETE);
				break;
			default:
				throw new RuntimeException("TimetablesAdapterListView|getView_ItemLocal");
		}

		if (!TextUtils.isEmpty(tt.getBtnTextMore()))
			quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.EXTEND);
		quickActionSelector.addQuickAction(QuickActionSelector.QuickActionType.PROPERTIES);

		return convertView;
	}

	/**
	 * The tag is written in every branch, so a recycled button never keeps the position of the row
	 * it came from, even while hidden.
	 */
	private void setupButton(ViewHolder holder, TimetablesDb.Timetable tt, int position) {
		if (tt.getTimetableState() == TimetablesDb.Timetable.TT_STATE_DOWNLOADING) {
			holder.getButton().setVisibility(View.VISIBLE);
			// During a download the button shows only the platform cancel label, whatever button
			// texts the timetable carries.
			holder.getButtonText1().setText(android.R.string.cancel);
			holder.getButtonText1().setVisibility(View.VISIBLE);
			holder.getButtonText2().setVisibility(View.GONE);
			holder.getButton().setTag(new Integer(position));
			holder.getButton().setOnClickListener(onButtonClickListener);
		} else if (!TextUtils.isEmpty(tt.getBtnText1()) || !TextUtils.isEmpty(tt.getBtnText2())) {
			holder.getButton().setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(tt.getBtnText1())) {
				holder.getButtonText1().setText(tt.getBtnText1());
				holder.getButtonText1().setVisibility(View.VISIBLE);
			} else
				holder.getButtonText1().setVisibility(View.GONE);

			if (!TextUtils.isEmpty(tt.getBtnText2())) {
				holder.getButtonText2().setText(tt.getBtnText2());
				holder.getButtonText2().setVisibility(View.VISIBLE);
			} else
				holder.getButtonText2().setVisibility(View.GONE);

			holder.getButton().setTag(new Integer(position));
			holder.getButton().setOnClickListener(onButtonClickListener);
		} else {
			// With no texts and no download running, the button is hidden and its click listener
			// removed.
			holder.getButton().setVisibility(View.GONE);
			holder.getButton().setTag(new Integer(position));
			holder.getButton().setOnClickListener(null);
		}
	}

	/**
	 * The menu is left untouched unless the context implements BaseActivityInterface and the menu
	 * info comes from an AdapterView. Remote rows hide download for packages or invalid licences,
	 * and show extend only when getProductId is non-empty, titled from getBtnTextMore if that is
	 * set. Local rows show update only when out of date.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo && context instanceof BaseActivityInterface) {
			final BaseActivityInterface baseActivity = (BaseActivityInterface)context;
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			final TimetablesDb.Timetable tt = getTt(info.position);

			final MenuInflater inflater = baseActivity.getMenuInflater();
			boolean enabled;
			MenuItem item;
			switch (getItemViewType(info.position)) {
				case ITEM_REMOTE_DESC:
				case ITEM_REMOTE_NO_DESC:
					inflater.inflate(R.menu.timetables_ttremote_menu, menu);
					if (tt.getIsPackage() || !tt.getLicenceIsValid()) {
						item = menu.findItem(R.id.download);
						item.setVisible(false);
						item.setEnabled(false);
					}
					if (TextUtils.isEmpty(tt.getProductId())) {
						item = menu.findItem(R.id.extend);
						item.setVisible(false);
						item.setEnabled(false);
					} else {
						item = menu.findItem(R.id.extend);
						if (!TextUtils.isEmpty(tt.getBtnTextMore()))
							item.setTitle(tt.getBtnTextMore());
						item.setVisible(true);
						item.setEnabled(true);
					}
					break;
				case ITEM_PROGRESS:
					inflater.inflate(R.menu.timetables_ttprogress_menu, menu);
					break;
				case ITEM_LOCAL:
					inflater.inflate(R.menu.timetables_ttlocal_menu, menu);
					enabled = tt.getTimetableState() == TimetablesDb.Timetable.TT_STATE_LOCAL_OUT_OF_DATE;
					item = menu.findItem(R.id.update);
					item.setVisible(enabled);
					item.setEnabled(enabled);
					break;
			}
		}
	}

	/**
	 * Each of the six menu ids maps to one QUICK_ACTION_* code and returns true; any other id, or
	 * menu info from elsewhere, returns false so another handler can take it.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			final TimetablesDb.Timetable tt = getTt(info.position);

			switch (item.getItemId()) {
				case R.id.download: onItemQuickActionClick(tt, QUICK_ACTION_DOWNLOAD); return true;
				case R.id.cancel_download: onItemQuickActionClick(tt, QUICK_ACTION_CANCEL_DOWNLOAD); return true;
				case R.id.update: onItemQuickActionClick(tt, QUICK_ACTION_UPDATE); return true;
				case R.id.delete: onItemQuickActionClick(tt, QUICK_ACTION_DELETE); return true;
				case R.id.extend: onItemQuickActionClick(tt, QUICK_ACTION_EXTEND); return true;
				case R.id.properties: onItemQuickActionClick(tt, QUICK_ACTION_PROPERTIES); return true;
			}
		}
		return false;
	}

	/**
	 * With no listener set, the action is dropped silently; being protected, a subclass can
	 * override this single funnel.
	 */
	protected void onItemQuickActionClick(TimetablesDb.Timetable tt, int quickActionType) {
		if (onItemQuickActionClickListener != null)
			onItemQuickActionClickListener.onItemQuickActionClick(tt, quickActionType);
	}

	private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position comes from the tag set in setupButton. For a remote row, a valid
			// non-package licence means download and anything else means extend. Other states do
			// nothing.
			final int position = (Integer) v.getTag();
			final TimetablesDb.Timetable tt = getTt(position);
			switch (tt.getTimetableState()) {
				case 0: // remote
					if (tt.getLicenceIsValid() && !tt.getIsPackage())
						onItemQuickActionClick(tt, QUICK_ACTION_DOWNLOAD);
					else
						onItemQuickActionClick(tt, QUICK_ACTION_EXTEND);
					break;
				case 4: // downloading
					onItemQuickActionClick(tt, QUICK_ACTION_CANCEL_DOWNLOAD);
					break;
			}
		}
	};

	private final QuickActionSelector.OnQuickActionClickListener onQuickActionClickListener = new QuickActionSelector.OnQuickActionClickListener() {
		@Override
		public void onQuickActionClick(QuickActionSelector v, int idx, QuickActionSelector.QuickActionType qaType) {
			// The position was stored by getView_ItemLocal just before this listener was attached;
			// any selector type not listed throws.
			final int position = (Integer)v.getTag();
			final TimetablesDb.Timetable tt = getTt(position);
			switch (qaType) {
				case DOWNLOAD: onItemQuickActionClick(tt, QUICK_ACTION_DOWNLOAD); break;
				case UPDATE: onItemQuickActionClick(tt, QUICK_ACTION_UPDATE); break;
				case DELETE: onItemQuickActionClick(tt, QUICK_ACTION_DELETE); break;
				case CANCEL: onItemQuickActionClick(tt, QUICK_ACTION_CANCEL_DOWNLOAD); break;
				case EXTEND: onItemQuickActionClick(tt, QUICK_ACTION_EXTEND); break;
				case PROPERTIES: onItemQuickActionClick(tt, QUICK_ACTION_PROPERTIES); break;
				default:
					throw new RuntimeException("TimetablesAdapterListView|onQuickActionClickListener");
			}
		}
	};

	/**
	 * One holder class serves all four layouts, and fields absent from a layout are null, so each
	 * getView_ method may only touch the fields its own constructor call filled.
	 */
	private static class ViewHolder {
		private final ImageView icon;
		private final TextView text1;
		private final TextView text2;
		private final TextView text3;
		private final ProgressBar progressBar;
		private final ProgressBar progressWheel;
		private final QuickActionSelector quickActionSelector;
		private final View button;
		private final TextView buttonText1;
		private final TextView buttonText2;

		public ViewHolder(ImageView icon, TextView text1, TextView text2, TextView text3, ProgressBar progressBar, ProgressBar progressWheel, QuickActionSelector quickActionSelector, View button, TextView buttonText1, TextView buttonText2) {
			this.icon = icon;
			this.text1 = text1;
			this.text2 = text2;
			this.text3 = text3;
			this.progressBar = progressBar;
			this.progressWheel = progressWheel;
			this.quickActionSelector = quickActionSelector;
			this.button = button;
			this.buttonText1 = buttonText1;
			this.buttonText2 = buttonText2;
		}

		public ImageView getIcon() {
			return icon;
		}

		public TextView getText1() {
			return text1;
		}

		public TextView getText2() {
			return text2;
		}

		public TextView getText3() {
			return text3;
		}

		public ProgressBar getProgressBar() {
			return progressBar;
		}

		public ProgressBar getProgressWheel() {
			return progressWheel;
		}

		public QuickActionSelector getQuickActionSelector() {
			return quickActionSelector;
		}

		public View getButton() {
			return button;
		}

		public TextView getButtonText1() {
			return buttonText1;
		}

		public TextView getButtonText2() {
			return buttonText2;
		}
	}

	/**
	 * Replaces any earlier listener; null is accepted, since onItemQuickActionClick checks for it.
	 */
	public void setOnItemQuickActionClickListener(OnItemQuickActionClickListener listener) {
		this.onItemQuickActionClickListener = listener;
	}

	/**
	 * Receives the timetable resolved at click time together with one of the QUICK_ACTION_* codes
	 * defined above.
	 */
	public static interface OnItemQuickActionClickListener {
		void onItemQuickActionClick(TimetablesDb.Timetable tt, int quickActionType);
	}
}
