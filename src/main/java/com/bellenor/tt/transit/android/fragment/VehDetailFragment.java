/*
 * Shows one vehicle path, the ordered stops in one direction, as a list in a bottom sheet, with a
 * map beside it when the path can be drawn. onCreate takes the request and direction from the
 * arguments or from saved state. onCreateBottomSheetContent then either starts the path task or
 * redraws a result it already holds. Task results reach onTaskCompleted, which calls
 * showVehDetail; that method rebuilds listItems and listItemViewTypes, and the Adapter reads only
 * those two collections. Menu actions switch direction, save a snapshot or rerun the task for
 * another date, and stop taps from the list or the map open FdDetailStopFragment with a
 * shared-element transition.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.FragmentUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.SnapshotsDb.SnapshotBase;
import com.bellenor.tt.transit.android.dialog.DatePickerDialog;
import com.bellenor.tt.transit.android.fragment.VehDetailMapFragment2.OnVehStopOnMapClickedReceiver;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.transitions.SheetTransform;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.PathSegment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Receives both the vehicle-path task results and the date picker's result. param, result and fw
 * are the state that every later step reads.
 */
public class VehDetailFragment extends MainDetailFragmentRecyclerView implements ITaskResultListener, DatePickerDialog.OnDatePickerDialogDoneListener {
	/**
	 * One tag both starts the task and checks whether it is still running. onTaskCompleted rejects
	 * any other tag with an exception.
	 */
	private static final String TASK_GET_VEH_PATH = "TASK_GET_VEH_PATH";

	private static final String GA_SCREEN_NAME = "VehDetail";
	private static final String GA_CATEGORY = "VehDetail";
	private static final String DIALOG_DATE = "DIALOG_DATE";

	/**
	 * The launch argument: the path request, plus forward, which chooses between vehPathFw and
	 * vehPathBw. Snapshots also store it, so a saved snapshot can rebuild the same screen.
	 */
	public static class VehDetailFragmentParam extends ApiParcelable {
		public static final ApiCreator<VehDetailFragmentParam> CREATOR = new ApiCreator<VehDetailFragmentParam>() {
			@Override
			public VehDetailFragmentParam create(ApiDataInput in) { return new VehDetailFragmentParam(in); }
			@Override
			public VehDetailFragmentParam[] newArray(int size) { return new VehDetailFragmentParam[size]; }
		};

		public final CmnGroupFunc.GetVehPathParam origParam;
		public final boolean forward;

		public VehDetailFragmentParam(CmnGroupFunc.GetVehPathParam origParam, boolean forward) {
			this.origParam = origParam;
			this.forward = forward;
		}

		/**
		 * Fields are read in the order save writes them, the named parcelable first and then the
		 * boolean; the two methods must change together.
		 */
		public VehDetailFragmentParam(ApiDataInput in) {
			origParam = (CmnGroupFunc.GetVehPathParam)in.readParcelableWithName();
			forward = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeWithName(origParam, flags);
			out.write(forward);
		}
	}

	/**
	 * Holds the live state across recreation. The request can differ from the launch one after a
	 * date change or after the server returns its own parameters, and result stays null while the
	 * first load is running.
	 */
	private static class SavedState extends ApiParcelable {
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
			@Override
			public SavedState create(ApiDataInput in) { return new SavedState(in); }
			@Override
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};

		public final CmnGroupFunc.GetVehPathParam param;
		public final CmnGroupFunc.GetVehPathResult result;
		public final boolean fw;

		public SavedState(CmnGroupFunc.GetVehPathParam param, CmnGroupFunc.GetVehPathResult result, boolean fw) {
			this.param = param;
			this.result = result;
			this.fw = fw;
		}

		public SavedState(ApiDataInput in) {
			param = (CmnGroupFunc.GetVehPathParam)in.readParcelableWithName();
			// Result is optional because it is null until the task has completed once; save writes
			// it with writeOpt to match.
			result = in.readOptObject(CmnGroupFunc.GetVehPathResult.CREATOR);
			fw = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeWithName(param, flags);
			out.writeOpt(result, flags);
			out.write(fw);
		}
	}

	/**
	 * The parameter goes in under the key "fragmentParam", and onCreate reads it back under that
	 * same key.
	 */
	public static VehDetailFragment newInstance(final String successorTag, final VehDetailFragmentParam fragmentParam) {
		final Bundle args = createArguments(successorTag);
		args.putParcelable("fragmentParam", fragmentParam);
		return FragmentUtils.setArguments(new VehDetailFragment(), args);
	}

	/**
	 * Tied to the main looper so that the posted header rebinds run on the UI thread after the
	 * current callback has returned.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private VehDetailFragmentParam fragmentParam;
	/**
	 * The current request. A successful result replaces it, and the date change clones it.
	 */
	private CmnGroupFunc.GetVehPathParam param;
	private CmnGroupFunc.GetVehPathResult result;
	private GlobalContext gct;
	/**
	 * true shows the forward direction (vehPathFw), false the backward one (vehPathBw).
	 */
	private boolean fw;

	private Adapter adapter;
	/**
	 * Items in adapter position order: the header at 0, then one row per stop. The stop with index
	 * i sits at position i + 1.
	 */
	private final ArrayList<ItemBase> listItems = new ArrayList<>();
	/**
	 * Maps each view type, a layout id, to one item of that type. Only view-holder creation uses
	 * it, and that creation does not depend on the item's own data.
	 */
	private final SparseArray<ItemBase> listItemViewTypes = new SparseArray<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragmentParam = getArguments().getParcelable("fragmentParam");

		gct = GlobalContext.get();

		// On recreation the saved state wins, so a date the user picked or a switched direction
		// survives; otherwise the launch values are used.
		if(savedInstanceState != null) {
			final SavedState ss = savedInstanceState.getParcelable("ss");
			param = ss.param;
			result = ss.result;
			fw = ss.fw;
		} else {
			param = fragmentParam.origParam;
			fw = fragmentParam.forward;
		}

		setHasOptionsMenu(true);
	}

	@Override
	protected void onCreateBottomSheetContent(LayoutInflater layoutInflater, RecyclerView recyclerView) {
		// The title stays blank until showVehDetail fills it from the result.
		getActionToolbar().setTitle("");
		getActionToolbar().setSubtitle("");

		adapter = new Adapter();
		recyclerView.setTransitionName(getString(R.string.trans_name_veh_detail_recycler_view));
		recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), getResources().getDimensionPixelOffset(R.dimen.form_vert_padding));
		recyclerView.setClipToPadding(false);
		// Holders are reused and change animations are off, so notifyItemChanged(0) rebinds the
		// header in place without a cross-fade.
		DefaultItemAnimator animator = new DefaultItemAnimator() {
			@Override
			public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
				return true;
			}
		};
		animator.setSupportsChangeAnimations(false);
		recyclerView.setItemAnimator(animator);
		recyclerView.setAdapter(adapter);

		// The enter transition waits until showVehDetail has filled the list and calls
		// startPostponedEnterTransitionOnPreDraw.
		postponeEnterTransition();

		// When this screen is entered through a sheet transform, the recycler takes that
		// transition's name instead of the one set above. The top margin tag is the dummy header
		// height plus the shadow height in preview mode, and 0 otherwise.
		SheetTransform sheetTransform = SheetTransform.setupInFragmentTo(this, null);
		if(sheetTransform != null) {
			recyclerView.setTransitionName(sheetTransform.getParams().transitionName);
			recyclerView.setTag(R.id.sheet_transition_margin_top, isPreviewMode() ? (
					getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_dummy_header_height)
							+ getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_shadow_height)
			) : 0);
		}

		// Three cases: with no result and no running task, the task starts; with a result, it is
		// redrawn at once; with a task already running, as after recreation, nothing happens and
		// onTaskCompleted will draw.
		if(result == null && !getTaskHandler().containsTask(TASK_GET_VEH_PATH)) {
			getTaskHandler().executeTask(TASK_GET_VEH_PATH, param, null, true);
		} else if(result != null) {
			showVehDetail(result, fw);
		}
	}

	/**
	 * Each row type creates its own holder, binds it and reports its layout id as the view type,
	 * so the Adapter needs no switch over types.
	 */
	private abstract class ItemBase {
		abstract ViewHolderBase onCreateViewHolder(ViewGroup parent);
		abstract void onBindViewHolder(ViewHolderBase holder);
		abstract int getItemViewType();
	}

	private abstract class ViewHolderBase extends RecyclerView.ViewHolder {
		ViewHolderBase(View itemView) {
			super(itemView);
		}
	}

	private class ViewHolderHeader extends ViewHolderBase {
		final View rootHeader;
		final TextView vehName;
		final ImageView imgArrow;
		final TextView vehDirName;

		ViewHolderHeader(View itemView) {
			super(itemView);

			rootHeader = itemView.findViewById(R.id.root_header);
			vehName = itemView.findViewById(R.id.veh_name);
			imgArrow = itemView.findViewById(R.id.img_arrow);
			vehDirName = itemView.findViewById(R.id.veh_dir_name);
		}
	}

	/**
	 * Builds the styled texts once at construction, so binding only assigns them.
	 */
	private class ItemHeader extends ItemBase {
		final CharSequence vehNameText;
		final CharSequence vehDirNameText;

		final String transitionName;

		ItemHeader(CmnGroupFunc.VehPath vehPath, boolean fw, DateMidnight param) {
			final String baseLongName = vehPath.vehName.getBaseLongName();
			final String vehBaseName = CustomHtml.getVehBaseNameTag(baseLongName, 0, "", false, false);
			final String vehRestName = vehPath.vehName.getRestLongName();
			final String vehLongName = vehBaseName + (vehRestName.length() > 0 ? CustomHtml.getHardSpaces2(2) + vehRestName : "");
			// The date appears only when the request date is not the minimum-value sentinel. A
			// real date is appended after two hard spaces in the tertiary text colour; the
			// sentinel gives an empty string.
			final String date = CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC.equals(param) ?
					"" :
					CustomHtml.getFontColorTag(CustomHtml.getHardSpaces2(2) + TimeAndDistanceUtils.getDateToString(getContext(), param, false), ContextCompat.getColor(getContext(), R.color.text_tertiary));

			vehNameText = CustomHtml.fromHtml(getContext(), vehLongName + date, vehPath.styledIcon);

			final CmnGroupFunc.VehPathDir vehPathDir = fw ? vehPath.vehPathFw : vehPath.vehPathBw;
			// The direction label is the name of the last stop, the terminus; it is empty when the
			// direction has no stops.
			vehDirNameText = vehPathDir.vehStopDirs.size() > 0 ?
					vehPathDir.vehStopDirs.get(vehPathDir.vehStopDirs.size() - 1).groupPoi.name
					: "";

			transitionName = getString(R.string.trans_name_veh_detail_header);
		}

		@Override
		ViewHolderHeader onCreateViewHolder(ViewGroup parent) {
			ViewHolderHeader holder = new ViewHolderHeader(getLayoutInflater().inflate(R.layout.veh_detail_collapsible_header, parent, false));
			// The header expands the sheet only when a result exists, the layout is single-pane
			// and the sheet is fully collapsed.
			holder.rootHeader.setOnClickListener((v) -> {
				if(result != null && isSinglePaneMode() && getIsBottomSheetCollapsedCompletely())
					setBottomSheetExpanded(true);
			});
			return holder;
		}

		@Override
		void onBindViewHolder(ViewHolderBase holder_) {
			ViewHolderHeader holder = (ViewHolderHeader)holder_;

			holder.vehName.setText(vehNameText);

			// INVISIBLE keeps the arrow and label space in the layout, so the header height does
			// not change when there is no terminus.
			boolean vehDirNameEmpty = TextUtils.isEmpty(vehDirNameText);
			holder.imgArrow.setVisibility(vehDirNameEmpty ? View.INVISIBLE : View.VISIBLE);
			holder.vehDirName.setVisibility(vehDirNameEmpty ? View.INVISIBLE : View.VISIBLE);
			if(!vehDirNameEmpty)
				holder.vehDirName.setText(vehDirNameText);

			// The header takes clicks only when the sheet is collapsed.
			// onBottomSheetCollapsedChanged rebinds row 0 so this follows the sheet state.
			boolean isCollapsed = getIsBottomSheetCollapsedCompletely();
			holder.rootHeader.setClickable(isCollapsed);
			holder.rootHeader.setFocusable(isCollapsed);

			holder.rootHeader.setTransitionName(transitionName);
		}

		@Override
		int getItemViewType() {
			return R.layout.veh_detail_collapsible_header;
		}
	}

	private class ViewHolderVehStop extends ViewHolderBase {
		final PathSegment pathSegment;
		final TextView stopName;

		public ViewHolderVehStop(View itemView) {
			super(itemView);

			pathSegment = itemView.findViewById(R.id.path_segment);
			stopName = itemView.findViewById(R.id.stop_name);
		}
	}

	/**
	 * One row per stop of the current direction. vehStopDirInd is the index in vehStopDirs and
	 * serves as the transition-name suffix and as the navigation target.
	 */
	private class ItemVehStop extends ItemBase implements View.OnClickListener {
		final CmnGroupFunc.VehStopDir vehStopDir;
		final int vehStopDirInd;

		final PathSegment.PathSegmentState pathSegmentState;
		final float pathSegmentCenterX;
		final int pathSegmentColor;

		final String transitionName;

		ItemVehStop(CmnGroupFunc.VehStopDir vehStopDir, int vehStopDirInd, PathSegment.PathSegmentState pathSegmentState, float pathSegmentCenterX, int pathSegmentColor) {
			this.vehStopDir = vehStopDir;
			this.vehStopDirInd = vehStopDirInd;

			this.pathSegmentState = pathSegmentState;
			this.pathSegmentCenterX = pathSegmentCenterX;
			this.pathSegmentColor = pathSegmentColor;

			// Suffixing the index, for example prefix + "3" for the fourth stop, gives each row a
			// unique name, so the shared element matches the row that was clicked.
			this.transitionName = getString(R.string.trans_name_veh_detail_stop_prefix) + vehStopDirInd;
		}

		@Override
		ViewHolderBase onCreateViewHolder(ViewGroup parent) {
			return new ViewHolderVehStop(getLayoutInflater().inflate(R.layout.veh_detail_veh_stop, parent, false));
		}

		@Override
		void onBindViewHolder(ViewHolderBase holder_) {
			ViewHolderVehStop holder = (ViewHolderVehStop)holder_;

			holder.pathSegment.setState(pathSegmentState);
			holder.pathSegment.setColor(pathSegmentColor);

			holder.stopName.setText(vehStopDir.groupPoi.name);

			holder.itemView.setTransitionName(transitionName);
			// The item itself is the click listener, so a recycled holder always points at the
			// stop it currently shows.
			holder.itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			showVehStopDetailIfCan(vehStopDirInd, v);
		}

		@Override
		int getItemViewType() {
			return R.layout.veh_detail_veh_stop;
		}
	}

	/**
	 * Delegates every call to listItems, and creates holders through the representative item of
	 * the requested view type.
	 */
	private class Adapter extends RecyclerView.Adapter<ViewHolderBase> {
		@Override
		public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
			return listItemViewTypes.get(viewType).onCreateViewHolder(parent);
		}

		@Override
		public void onBindViewHolder(ViewHolderBase holder, int position) {
			listItems.get(position).onBindViewHolder(holder);
		}

		@Override
		public int getItemCount() {
			return listItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			return listItems.get(position).getItemViewType();
		}
	}

	@Override
	public void onShowGui() {
		super.onShowGui();
		// The map-click receiver is registered only while the GUI is shown, so map taps are
		// ignored while hidden.
		onVehStopOnMapClickedReceiver.register(getContext());
	}

	@Override
	public void onHideGui() {
		super.onHideGui();
		onVehStopOnMapClickedReceiver.unregister(getContext());
	}

	@Override
	protected void onDestroyBottomSheetContent() {
		// Drops the list state with the views. Rebuilding the content later goes through the
		// result != null branch and redraws from the kept result.
		adapter = null;
		listItems.clear();
		listItemViewTypes.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current request, result and direction, not the launch arguments.
		outState.putParcelable("ss", new SavedState(param, result, fw));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.veh_detail_fragment_menu, menu);

		// The direction switch is shown and enabled only when a result exists and its backward
		// direction has stops.
		boolean canSwitch = result != null && result.vehPath.vehPathBw != null
				&& result.vehPath.vehPathBw.vehStopDirs.size() > 0;
		MenuItem oppositeDir = menu.findItem(R.id.opposite_dir);
		oppositeDir.setEnabled(canSwitch);
		oppositeDir.setVisible(canSwitch);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.opposite_dir) {
			if(result != null) {
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:SwitchDir", "", 0);

				// Takes the opposite direction of the current one and switches only when that
				// direction has at least one stop.
				CmnGroupFunc.VehPathDir vehPathDir = fw ? result.vehPath.vehPathBw : result.vehPath.vehPathFw;
				if(vehPathDir != null && vehPathDir.vehStopDirs.size() > 0)
					showVehDetail(result, !fw);
			}
			return true;
		} else if(item.getItemId() == R.id.snapshot) {
			// The snapshot records the current request and direction, the full vehicle name, the
			// terminus name (empty with no stops) and the current time.
			if(isResumed() && result != null && result.vehPath != null) {
				ImmutableList<CmnGroupFunc.VehStopDir> vehStopDirs = fw ? result.vehPath.vehPathFw.vehStopDirs : result.vehPath.vehPathBw.vehStopDirs;
				getMainActivity().getNavDrawer().saveSnapshot(
						new Snapshot(new VehDetailFragmentParam(param, fw), result.vehPath.vehName.getFullLongName(), vehStopDirs.size() > 0 ? vehStopDirs.get(vehStopDirs.size() - 1).groupPoi.name : "", DateTime.now()),
						getView(),
						-getStatusBarHeight()
				);
			}
			return true;
		} else if(item.getItemId() == R.id.change_date) {
			// The picker opens on the current request date, and its outcome arrives in
			// onDatePickerDialogDone.
			DatePickerDialog.newInstance(DIALOG_DATE, getString(R.string.prompt_date), param.optDate).show(getChildFragmentManager(), DIALOG_DATE);
			return true;
		} else return super.onOptionsItemSelected(item);
	}

	@Override
	public String getOptTrackScreenName() {
		return GA_SCREEN_NAME;
	}

	@Override
	protected VehDetailMapFragment2 createMapFragment() {
		return VehDetailMapFragment2.newInstance();
	}

	@Override
	public void onTaskCompleted(final String tag, ITaskResult result_, Bundle data) { // Handles: ITaskResultListener
		if(tag.equals(TASK_GET_VEH_PATH)) {
			final CmnGroupFunc.GetVehPathResult result = (CmnGroupFunc.GetVehPathResult)result_;
			if(result.isValidResult()) {
				// Adopts the parameters the result reports, so later date changes and saved state
				// build on them.
				param = result.getParam();

				// change dir if current is empty
				CmnGroupFunc.VehPath vehPath = result.vehPath;
				// If the chosen direction has no stops but the other one does, fw is flipped.
				// Example: fw true, vehPathFw empty, vehPathBw with 12 stops gives fw false. If
				// both are empty, fw stays and only the header is listed.
				CmnGroupFunc.VehPathDir vehPathDir = fw ? vehPath.vehPathFw : vehPath.vehPathBw;
				if(vehPathDir.vehStopDirs.size() == 0) {
					vehPathDir = fw ? vehPath.vehPathBw : vehPath.vehPathFw;
					if(vehPathDir.vehStopDirs.size() > 0)
						fw = !fw;
				}

				showVehDetail(result, fw);
			} else {
				// hide is true when an earlier result is already on screen; showErrorMsg receives
				// its negation.
				final boolean hide = this.result != null;
				getMainActivity().getSimpleDialogs().showErrorMsg(gct, result, !hide);
			}
		} else throw new RuntimeException("Not implemented");
	}

	@Override
	protected void onBottomSheetCollapsedChanged(boolean collapsed) {
		super.onBottomSheetCollapsedChanged(collapsed);

		if(result != null) {
			// Posted so the header rebind runs after the sheet callback ends. It runs only when a
			// result exists, since without one row 0 does not exist.
			handler.post(() -> {
				adapter.notifyItemChanged(0);
			});
		}
	}

	/**
	 * The only place where result and fw are set together. It refreshes the toolbar, the list, the
	 * map and the menu, then releases the postponed enter transition.
	 */
	private void showVehDetail(CmnGroupFunc.GetVehPathResult result, boolean fw) {
		this.result = result;
		this.fw = fw;

		final CmnGroupFunc.VehPath vehPath = result.vehPath;
		final CmnGroupFunc.VehPathDir vehPathDir = fw ? vehPath.vehPathFw : vehPath.vehPathBw;

		/// actionbar header
		getActionToolbar().setTitle(vehPath.vehName.getFullLongName());
		getActionToolbar().setSubtitle(vehPathDir.vehStopDirs.size() > 0 ? "⇨ " + vehPathDir.vehStopDirs.get(vehPathDir.vehStopDirs.size() - 1).groupPoi.name : "");

		/// content
		listItems.clear();
		// The header is added first, so stop rows start at position 1.
		listItems.add(new ItemHeader(vehPath, fw, result.getParam().optDate));
		// Horizontal centre of the path line: 12dp plus half the train icon's intrinsic width.
		// Example: at density 2, 12dp is 24px and a 36px icon adds 18, giving 42px.
		float pathSegmentCenterX = ViewUtils.getPixelsFromDp(getContext(), 12) + Math.round(getContext().getResources().getDrawable(R.drawable.ic_train_white_18dp).getIntrinsicWidth() / 2f);
		// The states array is indexed like vehStopDirs, so states[i] belongs to stop i.
		PathSegment.PathSegmentState[] states = PathSegment.calculatePathSegmentStates(vehPathDir);
		final int pathSegmentColor = vehPath.styledIcon.getDefaultColor(getContext());
		for(int i = 0; i < vehPathDir.vehStopDirs.size(); i++) {
			listItems.add(new ItemVehStop(vehPathDir.vehStopDirs.get(i), i, states[i], pathSegmentCenterX, pathSegmentColor));
		}

		// Rebuilt after the list. A later item of the same type overwrites an earlier one, which
		// is enough for creating holders.
		listItemViewTypes.clear();
		for(ItemBase item : listItems) {
			listItemViewTypes.put(item.getItemViewType(), item);
		}

		adapter.notifyDataSetChanged();

		// Both the content layout and the map path depend on this check, and the map gets the path
		// only when a map fragment exists.
		boolean showDetailOnMap = canShowDetailOnMap(vehPath, fw);
		showContent(showDetailOnMap);
		if(showDetailOnMap && getMapFragment() != null)
			((VehDetailMapFragment2)getMapFragment()).setVehPath(result, fw);

		// Rebuilds the menu so the opposite_dir item reflects the new result.
		getMainActivity().supportInvalidateOptionsMenu();

		ViewUtils.startPostponedEnterTransitionOnPreDraw(getRecyclerView(), this);
	}

	/**
	 * The map needs a direction with at least two stops, a valid location for the first and last
	 * stop, and Google Play services available. Example: a single-stop direction gives false.
	 */
	private boolean canShowDetailOnMap(CmnGroupFunc.VehPath vehPath, boolean fw) {
		if(vehPath == null)
			return false;

		final CmnGroupFunc.VehPathDir vehPathDir = fw ? vehPath.vehPathFw : vehPath.vehPathBw;

		boolean mapFragmentValid = vehPathDir != null &&
				vehPathDir.vehStopDirs.size() >= 2 &&
				vehPathDir.vehStopDirs.get(0).groupPoi.locPoint.isValid() &&
				vehPathDir.vehStopDirs.get(vehPathDir.vehStopDirs.size() - 1).groupPoi.locPoint.isValid() &&
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
		return mapFragmentValid;
	}

	@Override
	public void onDatePickerDialogDone(String tag, DateMidnight selectedDate, boolean dialogCanceled) {
		// Ignored when the dialog was cancelled or any task is running. The new request is the
		// current one with the picked date, and its result replaces the current one through
		// onTaskCompleted.
		if(!dialogCanceled && !getTaskHandler().containsAnyTask()) {
			CmnGroupFunc.GetVehPathParam param_ = param.cloneWtDate(selectedDate);
			getTaskHandler().executeTask(TASK_GET_VEH_PATH, param_, null, true);
		}
	}

	/**
	 * Navigates only when resumed and holding a valid result, so taps during loading or after
	 * pausing do nothing.
	 */
	private void showVehStopDetailIfCan(int vehStopDirInd, View clickedView) {
		if(isResumed() && result != null && result.isValidResult()) {
			FdDetailStopFragment.VehInfo vehInfo = FdDetailStopFragment.createVehInfo(result, fw, vehStopDirInd);

			CmnGroupFunc.VehPath vehPath = result.vehPath;
			CmnGroupFunc.VehPathDir vehPathDir = fw ? vehPath.vehPathFw : vehPath.vehPathBw;
			final CmnGroupFunc.VehStopDir vehStopDir = vehPathDir.vehStopDirs.get(vehStopDirInd);

			final String dir = fw ? vehInfo.dirFw : vehInfo.dirBw;
			// Builds a departures request for the tapped stop at the current time. The
			// stop-direction id uses 0 for forward and 1 for backward.
			FdDetailStopFragment.FdDetailStopFragmentParam fragmentParam = new FdDetailStopFragment.FdDetailStopFragmentParam(
					gct.getFactory().createFdFindDeparturesParam(
							gct.getFactory().createFdAlgId(param.groupId),
							vehStopDir.groupPoi.groupPoiId,
							null,
							LocPoint.INVALID,
							new DateTime(),
                            false,
                            true,
							new CmnFindDeparturesAlg.FdVehStopDirId(vehPath.vehId, vehStopDir.groupPoi.groupPoiId.poiId, vehStopDir.vehStopInd, fw ? 0 : 1)
                    ),
					vehStopDir.groupPoi.name,
					dir,
					vehInfo
			);
			FdDetailStopFragment fragment = FdDetailStopFragment.newInstance(getMainActivity().getSuccessorFragmentTag(this, FdDetailStopFragment.class), fragmentParam);

			// The list fades out over 240 ms while the clicked row carries the shared-element
			// transition into the stop screen.
			Fade fade = new Fade();
			fade.addTarget(getRecyclerView().getTransitionName());
			fade.setDuration(240);
			setExitTransition(fade);

			SheetTransform.setupInFragmentFrom(fragment, clickedView, new SheetTransform.SheetTransitionParams(
					ContextCompat.getColor(getContext(), R.color.bg_card_activated),
					ContextCompat.getColor(getContext(), R.color.bg_card_normal),
					clickedView.getTransitionName()
			));
			// Reordering is allowed so the postponed shared-element transition can run, and the
			// back stack entry lets Back return to this path.
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_frame, fragment, fragment.getFragmentTag())
					.setReorderingAllowed(true)
					.addSharedElement(clickedView, clickedView.getTransitionName())
					.addToBackStack(null)
					.commit();
		}
	}

	/**
	 * Takes a stop index from a map tap and looks among the visible rows for a view to use as the
	 * shared element. A visible row for that stop wins and ends the search; otherwise the visible
	 * header is the fallback; with neither, nothing opens.
	 */
	private final OnVehStopOnMapClickedReceiver onVehStopOnMapClickedReceiver = new OnVehStopOnMapClickedReceiver() {
		@Override
		public void onVehStopOnMapClicked(int vehStopDirInd) {
			final int first = getLayoutManager().findFirstVisibleItemPosition();
			final int last = getLayoutManager().findLastVisibleItemPosition();
			if(first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
				View view = null;

				for(int i = first; i <= last; i++) {
					if(listItems.get(i) instanceof ItemVehStop && ((ItemVehStop)listItems.get(i)).vehStopDirInd == vehStopDirInd) {
						RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(i);
						if(holder != null) {
							view = holder.itemView;
							break;
						}
					} else if(listItems.get(i) instanceof ItemHeader) {
						RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(i);
						if(holder != null) {
							view = holder.itemView;
						}
					}
				}

				if(view != null)
					showVehStopDetailIfCan(vehStopDirInd, view);
			}
		}
	};

	/**
	 * Persisted record of this screen. createMainFragment reopens it from the stored parameter
	 * with a fixed successor tag, and the read order matches save: parameter, vehicle name,
	 * direction name, time.
	 */
	private static class Snapshot extends SnapshotBase {
		public static final ApiCreator<Snapshot> CREATOR = new ApiCreator<Snapshot>() {
			@Override
			public Snapshot create(ApiDataInput in) { return new Snapshot(in); }
			@Override
			public Snapshot[] newArray(int size) { return new Snapshot[size]; }
		};

		public final DateTime createdDateTime;
		public final VehDetailFragmentParam fragmentParam;
		public final String vehName;
		public final String dirName;

		public Snapshot(VehDetailFragmentParam fragmentParam, String vehName, String dirName, DateTime createdDateTime) {
			this.fragmentParam = fragmentParam;
			this.vehName = vehName;
			this.dirName = dirName;
			this.createdDateTime = createdDateTime;
		}

		public Snapshot(ApiDataInput in) {
			fragmentParam = in.readObject(VehDetailFragmentParam.CREATOR);
			vehName = in.readString();
			dirName = in.readString();
			createdDateTime = in.readDateTime();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(fragmentParam, flags);
			out.write(vehName);
			out.write(dirName);
			out.write(createdDateTime);
		}

		@Override
		public DateTime getDateTime() {
			return createdDateTime;
		}

		@Override
		public MainFragment createMainFragment() {
			return VehDetailFragment.newInstance("VehDetailFragment", fragmentParam);
		}

		/**
		 * The snapshot list row shows the line name and the terminus name.
		 */
		@Override
		public View createSnapshotView(Context context, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.veh_detail_snapshot, parent, false);
			final TextView txtLine = view.findViewById(R.id.txt_line);
			final TextView txtDir = view.findViewById(R.id.txt_dir);
			txtLine.setText(vehName);
			txtDir.setText(dirName);
			return view;
		}
	}
}
