/*
 * Shows one tab of a timetable catalogue as a card-styled list, where each row can start or cancel
 * a download or show a check mark. When the available-timetable data or the catalogue changes
 * while the fragment is started, regenerateNodes runs a background task. That task builds an
 * immutable list of Node objects, either from the catalogue tab or, for the "MY_TTS_TAB_ID" tab,
 * from the installed timetables. onTaskCompleted stores the list and passes the current download
 * state to downloadCgStateObserver, which prepares each node's progress helper and refreshes the
 * adapter. The adapter reads the shared nodes field directly, and its button listeners hand work
 * to DownloadCgManager.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bellenor.liban.base.EventObservable.EventObserver;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseListFragment;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.TtDetailActivity;
import com.bellenor.tt.transit.android.common.CgtContext;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.db.CommonDb.OnAvailTtInfosChangedReceiver;
import com.bellenor.tt.transit.android.db.TtCatalogueDb;
import com.bellenor.tt.transit.android.db.TtCatalogueDb.OnTtCatalogueChangedReceiver;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.bellenor.tt.transit.android.download.DownloadCgManager;
import com.bellenor.tt.transit.android.download.DownloadCgProgressHelper;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsBaseNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsNodeBtn;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsNodeTab;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtCatalogue;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData.CgwsTtNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class TtManagerFragment extends BaseListFragment implements ITaskResultListener {

	/**
	 * Analytics category passed to every sendEvent call in this fragment.
	 */
	private static final String GA_CATEGORY = "TtManager";
	/**
	 * Argument key written by newInstance and read back in onActivityCreated.
	 */
	private static final String BUNDLE_TAB_ID = TtManagerFragment.class.getName() + ".BUNDLE_TAB_ID";

	/**
	 * Tag given to executeTask and matched in onTaskCompleted, where any other tag throws.
	 */
	private static final String TASK_GENERATE_NODES = "TASK_GENERATE_NODES";
	
	private LoadingView loadingView;
	private Adapter adapter;
	private final HashSet<String> pendingImages = new HashSet<String>();
	private CgtContext gct;
	private TaskHandler taskHandler;
	private SimpleDialogs simpleDialogs;
	private Handler handler;
	private DownloadCgManager downloadCgManager;
	private TtCatalogueDb ttCatalogueDb;
	private String tabId;
	/**
	 * Stays null until the first successful generation, and the adapter reports zero rows until
	 * then. Each regeneration replaces the whole list, and the observer relies on that by
	 * comparing list identity to detect a new generation.
	 */
	private ImmutableList<Node> nodes;

	/**
	 * Both change receivers only rebuild the node list, and they are active only between onStart
	 * and onStop.
	 */
	private final OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new OnAvailTtInfosChangedReceiver() {
		@Override
		public void onAvailTtInfosChanged() {
			regenerateNodes();
		}		
	};
	
	private final OnTtCatalogueChangedReceiver onTtCatalogueChangedReceiver = new OnTtCatalogueChangedReceiver() {
		@Override
		public void onTtCatalogueChanged() {
			regenerateNodes();
		}		
	};
	
	/**
	 * Keeps the tab id in the fragment arguments, so the framework can restore it when it
	 * recreates the fragment.
	 */
	public static TtManagerFragment newInstance(String tabId) {
		final Bundle args = new Bundle();
		args.putString(BUNDLE_TAB_ID, tabId);
		TtManagerFragment f = new TtManagerFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tt_manager_fragment, container, false);
		// The empty view's progress bar and text switch between the loading state
		// (regenerateNodes) and the no-timetables message (onTaskCompleted).
		loadingView = v.findViewById(android.R.id.empty);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() is non-null only when the fragment was built through newInstance.
		tabId = getArguments().getString(BUNDLE_TAB_ID);

		gct = CgtContext.get(getActivity());

		final BaseViewModel viewModel = BaseViewModel.loadFor(this);
		taskHandler = viewModel.getTaskHandler();
		simpleDialogs = viewModel.getSimpleDialogs();
		
		// This catalogue database is read inside the generation task through the inner param
		// class.
		ttCatalogueDb = gct.loadTtCatalogueDb();
		
		adapter = new Adapter(getActivity());

		handler = new Handler();
		downloadCgManager = gct.getDownloadCgManager();

		setListAdapter(adapter);
		
		// Each download-state event reaches downloadCgStateObserver, which updates the progress
		// helpers of the nodes and redraws the rows.
		downloadCgManager.observeDownloadCgState(this, downloadCgStateObserver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration happens in onStart, after onActivityCreated has set every field that
		// regenerateNodes uses.
		onAvailTtInfosChangedReceiver.register(getActivity(), true);
		onTtCatalogueChangedReceiver.register(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		onAvailTtInfosChangedReceiver.unregister(getActivity());
		onTtCatalogueChangedReceiver.unregister(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Taps are ignored while no available-timetable data is loaded. ListView positions count
		// header views, so they are subtracted before indexing the adapter.
		if (gct.getCommonDb().getAvailTtInfos() != null) {
			final Node node = adapter.getItem(position - l.getHeaderViewsCount());
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ListItem", node.getIdent(), 0L);
			startActivity(TtDetailActivity.createIntent(v.getContext(), node.getIdent()));
		}
	}

	@Override
	public void onTaskCompleted(String tag, ITaskResult result_, Bundle b) {
		// Tags are compared without regard to case.
		if (tag.equalsIgnoreCase(TASK_GENERATE_NODES)) {

			GenerateTtNodesResult result = (GenerateTtNodesResult)result_;

			// On success, the new list replaces the old one and the empty view switches to the
			// no-timetables message, which is visible only if the list is empty. The observer then
			// receives the current state. Because the list identity has changed, it takes its full
			// setup path, which ends in notifyDataSetChanged. That call is what first shows the
			// new rows.
			if (result.isValidResult()) {
				this.nodes = result.getNodes();

				loadingView.setProgresBarVisible(false);
				loadingView.setText(R.string.tt_manager_no_tts);

				downloadCgStateObserver.onEventObserved(downloadCgManager.getDownloadCgState());
			}
			else {
				// On failure the previous node list is left in place and only an error dialog is
				// shown.
				simpleDialogs.showErrorMsg(gct, result, true);
			}
		}
		else {
			throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Shows the loading state first. Without available-timetable data, it asks the hosting
	 * activity to refresh that data instead of starting the task. The avail-infos receiver calls
	 * this method again when the data changes.
	 */
	private void regenerateNodes() {
		loadingView.setProgresBarVisible(true);
		loadingView.setText(R.string.loading);

		final AvailTtInfos availTtInfos = gct.getCommonDb().getAvailTtInfos();
		if (availTtInfos != null) {
			// The param captures the current list of timetable infos. Node building then happens
			// inside the task, not on this call.
			taskHandler.executeTask(TASK_GENERATE_NODES, new GenerateTtNodesParam(availTtInfos.getTtInfosList()), null, false);
		}
		else {
			((ITtManagerFragmentActivity)getActivity()).refreshTtInfos();
		}
	}


	/**
	 * Has two paths. A full setup runs when no helpers are cached yet, when the node list object
	 * differs from the one last seen, or when parentState changes. It resets each node's cached
	 * button action, keeps only the helpers whose setupDownloadState returned true, and always
	 * redraws. Otherwise only the kept helpers get refreshDownloadProgress, and the list redraws
	 * only if one of them reports a change. For example, with 5 nodes of which 1 accepted setup,
	 * later progress events touch only that one helper.
	 */
	private final EventObserver<DownloadCgState> downloadCgStateObserver = new EventObserver<DownloadCgState>() {

		ImmutableList<Node> optLastNodes;
		ArrayList<DownloadCgProgressHelper> optSetUpProgressHelpers;
		DownloadCgState lastState = DownloadCgState.DEFAULT;
		
		@Override
		public void onEventObserved(DownloadCgState state) {
			
			// Clearing both caches while there are no nodes or a refresh is running forces the
			// next event to do a full setup. lastState is not updated on this path.
			if (nodes == null || ((ITtManagerFragmentActivity)getActivity()).isRefreshingAvailTtInfos()) {
				optLastNodes = null;
				optSetUpProgressHelpers = null;
			}
			else {
				// nodes != optLastNodes compares object identity, which holds because each
				// generation produces a new list.
				if (optSetUpProgressHelpers == null || nodes != optLastNodes || lastState.parentState != state.parentState) {
					optLastNodes = nodes;
					optSetUpProgressHelpers = new ArrayList<DownloadCgProgressHelper>();
					if (optLastNodes != null && optLastNodes.size() > 0) {
						for (Node node : optLastNodes) {
							// getBtnAction caches its result, so without this reset a row would
							// keep its old download, cancel or nothing button after the state
							// changes.
							node.resetBtnAction();
							if (node.getProgressHelper().setupDownloadState(state)) {
								optSetUpProgressHelpers.add(node.getProgressHelper());
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
				else {
					boolean hasSetAnyOptSetUp = false;
					for (DownloadCgProgressHelper progressHelper : optSetUpProgressHelpers) {
						if (progressHelper.refreshDownloadProgress(state)) {
							hasSetAnyOptSetUp = true;
						}
					}
					if (hasSetAnyOptSetUp) {
						adapter.notifyDataSetChanged();
					}
				}
				
				// Saved only when nodes are present, so the parentState comparison runs against
				// the last state that was actually applied.
				lastState = state;
			}
			
		}
		
	};


	/**
	 * The hosting activity must implement this interface, because regenerateNodes and the observer
	 * cast getActivity() to it and would throw a ClassCastException otherwise.
	 */
	public interface ITtManagerFragmentActivity {
		void refreshTtInfos();
		boolean isRefreshingAvailTtInfos();
	}

	/**
	 * Reads the fragment's nodes field on every call, so a notifyDataSetChanged is all it needs
	 * after that field or a node's state changes.
	 */
	private class Adapter extends BaseAdapter {

		private final Context context;
		private final LayoutInflater inflater;
		private final int icColorLight;
		private final int icColorXLight;
		/**
		 * Integer.MIN_VALUE marks that the row's padding has not been captured yet. The four
		 * paddings are read once, from the first inflated row.
		 */
		private int paddingTop = Integer.MIN_VALUE;
		private int paddingBottom;
		private int paddingLeft;
		private int paddingRight;
		
		public Adapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.icColorLight = context.getResources().getColor(R.color.ic_color);
			this.icColorXLight = context.getResources().getColor(R.color.ic_color2);
		}

		public int getCount() {
			return nodes != null ? nodes.size() : 0;
		}

		public Node getItem(int position) {
			return nodes.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;			
			// Inflates a new row only when there is no recycled view. The ViewHolder stored as the
			// tag avoids repeated findViewById calls on recycled rows.
			if (convertView == null) {
				int res;				
				res = R.layout.tt_manager_item;
				convertView = inflater.inflate(res, parent, false);

				holder = new ViewHolder(
						(ImageView)convertView.findViewById(R.id.icon),
						(TextView)convertView.findViewById(R.id.text),
						(TextView)convertView.findViewById(R.id.text2),
						convertView.findViewById(R.id.progress_bar_parent),
						(ProgressBar)convertView.findViewById(R.id.progress_bar),
						(TextView)convertView.findViewById(R.id.text3),
						(ImageView)convertView.findViewById(R.id.button)
					);
				convertView.setTag(holder);

				if (paddingTop == Integer.MIN_VALUE) {
					paddingTop = convertView.getPaddingTop();
					paddingBottom = convertView.getPaddingBottom();
					paddingLeft = convertView.getPaddingLeft();
					paddingRight = convertView.getPaddingRight();
				}
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			final Node node = getItem(position);

			ViewCompat.setBackgroundTintList(holder.icon, ColorStateList.valueOf(node.getStyledIcon().getDefaultColor(holder.icon.getContext())));
			holder.icon.setImageDrawable(BitmapUtils.getColoredStyledIcon(holder.icon.getContext(), node.getStyledIcon().iconType, -1, false));
			holder.text.setText(node.getNameSpanned(context));
			
			// The progress bar uses a maximum of 10000, so a helper progress of 2500 fills a
			// quarter of it. A progress of zero or less makes the bar indeterminate and hides the
			// megabytes text.
			if (node.isDownloading()) {
				final DownloadCgProgressHelper progressHelper = node.getProgressHelper();
				
				holder.text2.setVisibility(View.GONE);
				holder.progressBarParent.setVisibility(View.VISIBLE);
				holder.progressBar.setMax(10000);
				holder.progressBar.setIndeterminate(progressHelper.getDownloadProgress() <= 0);
				holder.progressBar.setProgress(progressHelper.getDownloadProgress());
				// While the download is finishing, the row shows the generating-data text instead
				// of the byte counts.
				if (progressHelper.isFinishingDownload()) {
					holder.text3.setVisibility(View.VISIBLE);
					holder.text3.setText(R.string.download_cg_generating_data);
				}
				else {
					if (progressHelper.getDownloadProgress() <= 0) {
						holder.text3.setVisibility(View.GONE);
					}
					else {
						holder.text3.setVisibility(View.VISIBLE);
						holder.text3.setText(TimeAndDistanceUtils.getMegabytesProgress(context, progressHelper.getBytesDownloadedSoFar(), progressHelper.getTotalSizeDownloading()));
					}
				}
			}
			else {
				holder.text2.setVisibility(View.VISIBLE);
				holder.progressBarParent.setVisibility(View.GONE);
	    		
	    		// The description text is cached inside the node. An empty result hides text2 even
	    		// though the line before made it visible.
	    		final Spanned spanned = node.getDescSpanned(context);
	    		if (spanned.length() == 0) {
	    			holder.text2.setVisibility(View.GONE);
	    		}
	    		else {
		    		holder.text2.setVisibility(View.VISIBLE);
		    		holder.text2.setText(spanned);
	    		}
			}
			
			// The button's tag holds the row position, so the two shared click listeners can find
			// the node. Both active actions use the same download content description.
			switch (node.getBtnAction()) {
			case Node.ACTION_DOWNLOAD:
			case Node.ACTION_CANCEL_DOWNLOAD:
				holder.button.setVisibility(View.VISIBLE);
				holder.button.setTag(position);
				holder.button.setClickable(true);
				// A focusable child inside a ListView row stops the row itself from receiving item
				// clicks, so the button is kept unfocusable.
				holder.button.setFocusable(false);
				holder.button.setContentDescription(getString(R.string.tt_detail_download));
				ViewUtils.setBackgroundResourceKeepPadding(holder.button, R.drawable.list_selector_holo); 
				switch (node.getBtnAction()) {
				case Node.ACTION_CANCEL_DOWNLOAD:
					holder.button.setImageDrawable(BitmapUtils.getColoredDrawable(context, R.drawable.ic_clear_black_24dp, icColorLight));
					holder.button.setOnClickListener(onBtnCancelDownloadClick);
					break;
				case Node.ACTION_DOWNLOAD:
					holder.button.setImageDrawable(BitmapUtils.getColoredDrawable(context, R.drawable.ic_file_download_black_24dp, icColorLight));
					holder.button.setOnClickListener(onBtnDownloadUpdateClick);
					break;
				default:
					throw new RuntimeException("Not implemented");					
				}
				break;
			case Node.ACTION_NOTHING:
				// When no action is available, a check mark is shown only for fully downloaded
				// nodes. In every other case the button is removed from the layout.
				if (node.isDownloadedAll()) {
					holder.button.setVisibility(View.VISIBLE);
					holder.button.setClickable(false);
					holder.button.setFocusable(false);
					holder.button.setContentDescription("");
					ViewUtils.setBackgroundResourceKeepPadding(holder.button, 0);
					holder.button.setImageDrawable(BitmapUtils.getColoredDrawable(context, R.drawable.ic_check_black_24dp, icColorXLight));
				}
				else {
					holder.button.setVisibility(View.GONE);
				}
				break;
			default:
				throw new RuntimeException("Not implemented");
			}
			
			// Chooses the card background by position. A single row gets the full card. With 3
			// rows, position 0 gets the top card, 1 the center card and 2 the bottom card.
			int bgResId;
			if (getCount() == 1) {
				bgResId = R.drawable.bg_card;
			} else {
				if (position == 0) {
					bgResId = R.drawable.bg_card_top;
				} else if (position + 1 == getCount()) {
					bgResId = R.drawable.bg_card_bottom;
				} else {
					bgResId = R.drawable.bg_card_center;
				}
			}
			convertView.setBackgroundDrawable(context.getResources().getDrawable(bgResId));			
			convertView.setPadding(paddingLeft, convertView.getPaddingTop() + paddingTop, paddingRight, convertView.getPaddingBottom() + paddingBottom);
			ViewUtils.setBackgroundResourceKeepPadding(convertView, bgResId);
			
			return convertView;
		}

		/**
		 * Only ACTION_DOWNLOAD is handled, and any other action is ignored. A package node only
		 * shows an explanatory message. Other nodes enqueue their getCgIdsDwn entries, and nothing
		 * happens when that list is empty.
		 */
		private final OnClickListener onBtnDownloadUpdateClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Node node = getItem((Integer)v.getTag());

				int btnAction = node.getBtnAction();
				final ImmutableList<DownloadCgInfo> cgIdsDwn = node.getCgIdsDwn();

				switch (btnAction) {
				case Node.ACTION_DOWNLOAD:
					gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:Download", node.getIdent(), 0L);
					if (node.getNodeType() == Node.TYPE_PACKG) {
						simpleDialogs.showMsgNoTitle(getString(R.string.tt_manager_node_packg_dwn_msg));
					}
					else if (cgIdsDwn.size() > 0) {
						downloadCgManager.addDownloads(cgIdsDwn, false);
					}
					break;
				}
			}
		};

		/**
		 * Cancels using the keys of all the node's entries, not just the pending ones. The HashSet
		 * merges duplicate keys before removeDownloadsByKeys.
		 */
		private final OnClickListener onBtnCancelDownloadClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Node node = getItem((Integer)v.getTag());

				int btnAction = node.getBtnAction();
				final ImmutableList<DownloadCgInfo> cgIdsAll = node.getCgIdsAll();

				switch (btnAction) {
				case Node.ACTION_CANCEL_DOWNLOAD:
					if (cgIdsAll.size() > 0) {
						gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:CancelDownload", node.getIdent(), 0L);
						final HashSet<DownloadCgKey> keys = new HashSet<DownloadCgKey>();
						for (DownloadCgInfo cgInfo : cgIdsAll) {
							keys.add(cgInfo.key);
						}
						downloadCgManager.removeDownloadsByKeys(keys);
					}
					break;
				}
			}
		};
		
		private class ViewHolder {
			final ImageView icon;
			final TextView text;
			final TextView text2;
			final View progressBarParent;
			final ProgressBar progressBar;
			final TextView text3;
			final ImageView button;
			
			public ViewHolder(ImageView icon, TextView text, TextView text2, View progressBarParent, ProgressBar progressBar, TextView text3, ImageView button) {
				this.icon = icon;
				this.text = text;
				this.text2 = text2;
				this.progressBarParent = progressBarParent;
				this.progressBar = progressBar;
				this.text3 = text3;
				this.button = button;
			}
		}

	}

	/**
	 * A list row's model. Subclasses decide the download status, and this base class turns it into
	 * description text and a button action. The name text, description text and button action are
	 * cached after first use.
	 */
	private abstract static class Node {

		
		public static final int TYPE_TT = 1;
		public static final int TYPE_COMB = 2;
		public static final int TYPE_PACKG = 3;

		public static final int ACTION_NOTHING = 0;
		public static final int ACTION_DOWNLOAD = 2;
		public static final int ACTION_CANCEL_DOWNLOAD = 4;		
		
		private final String ident;
		private final String name;
		private Spanned nameSpanned;
		private final String desc;
		private Spanned descSpanned;
		private final StyledIcon styledIcon;
		private final DownloadCgProgressHelper progressHelper;
		private final DateMidnight licenseTo;
		private final String textBuy;
		private final String textDownload;
		private final String textUpdate;
		private final boolean isLicenseValid;

		/**
		 * The value -1 means the action has not been computed yet. resetBtnAction restores that
		 * value.
		 */
		private int btnAction = -1;
		
		public Node(String ident, String name, String desc, StyledIcon styledIcon, DateMidnight licenseTo, String textBuy,
				String textDownload, String textUpdate, DownloadCgProgressHelper progressHelper) {
			this.ident = ident;
			this.name = name;
			this.desc = desc;
			this.styledIcon = styledIcon;
			this.licenseTo = licenseTo;
			this.textBuy = textBuy;
			this.textDownload = textDownload;
			this.textUpdate = textUpdate;
			this.progressHelper = progressHelper;
			// A license ending today still counts as valid, because only a date before today's
			// midnight fails. This flag is fixed at construction, while getBtnAction checks
			// licenseTo again against the current date each time it recomputes.
			this.isLicenseValid = !licenseTo.isBefore(new DateMidnight());
		}
		
		public String getIdent() {
			return ident;
		}

		public StyledIcon getStyledIcon() {
			return styledIcon;
		}
		
		public abstract int getNodeType();
		
		public abstract boolean isDownloaded();
		public abstract boolean isDownloadedAll();

		public DownloadCgProgressHelper getProgressHelper() {
			return progressHelper;
		}

		/**
		 * The name is parsed from its markup on the first call and cached. Later calls ignore
		 * their context.
		 */
		public Spanned getNameSpanned(Context context) {
			if (nameSpanned == null) {
				nameSpanned = CustomHtml.fromHtml(context, name);
			}
			return nameSpanned;
		}
		
		/**
		 * Adds at most one status text to the description. The update text is used when the node
		 * is licensed, downloaded, outdated and has update text. Otherwise the download text is
		 * used when the node is licensed, not fully downloaded and has download text. In all
		 * remaining cases an invalid-license warning is added (only if something is downloaded),
		 * followed by the buy text. For example, a licensed package node is never downloaded, so
		 * it gets the download text. Each addition goes on a new line after any existing text.
		 */
		public Spanned getDescSpanned(Context context) {
			if (descSpanned == null) {
				final StringBuilder sbDesc = new StringBuilder(desc);
	
				if (isLicenseValid() && isDownloaded() && !isUpToDate() && !TextUtils.isEmpty(textUpdate)) {
					if(sbDesc.length() > 0) {
						sbDesc.append("\n");
					}
					sbDesc.append(textUpdate);
				}
				else if (isLicenseValid() && (!isDownloaded() || !isDownloadedAll()) && !TextUtils.isEmpty(textDownload)) {
					if(sbDesc.length() > 0) {
						sbDesc.append("\n");
					}
					sbDesc.append(textDownload);
				}
				else {
					if (!isLicenseValid() && (isDownloaded() || isDownloadedAll())) {
						if(sbDesc.length() > 0) {
							sbDesc.append("\n");
						}
						sbDesc.append(CustomHtml.getFontColorTag(context.getString(R.string.tt_manager_license_invalid),
								context.getResources().getColor(R.color.text_problem)));
					}
					
					if (!TextUtils.isEmpty(textBuy)) {
						if(sbDesc.length() > 0) {
							sbDesc.append("\n");
						}
						sbDesc.append(textBuy);
					}
				}
	
				descSpanned = CustomHtml.fromHtml(context, sbDesc.toString());
			}
			return descSpanned;
		}

		/**
		 * Checks in this order: an expired license gives nothing, an active download gives cancel,
		 * content that is fully downloaded and up to date gives nothing, and anything else gives
		 * download. For example, a licensed package node is never downloading or downloaded, so it
		 * gets ACTION_DOWNLOAD, and its click shows the package message.
		 */
		public int getBtnAction() {
			if (btnAction < 0) {
				final DateMidnight now = new DateMidnight();
				if (licenseTo.isBefore(now)) {
					btnAction = ACTION_NOTHING;
				}
				else if (isDownloading()) {
					btnAction = ACTION_CANCEL_DOWNLOAD;
				}
				else if (isDownloaded() && isDownloadedAll() && isUpToDate()) {
					btnAction = ACTION_NOTHING;
				}
				else {
					btnAction = ACTION_DOWNLOAD;
				}
			}
			return btnAction;
		}
		
		protected void resetBtnAction() {
			btnAction = -1;
		}
		
		public boolean isLicenseValid() {
			return isLicenseValid;
		}

		/**
		 * A node counts as downloading only while its helper has a positive total size and a
		 * progress other than -1.
		 */
		public boolean isDownloading() {
			return (progressHelper.getTotalSizeDownloading() > 0 && progressHelper.getDownloadProgress() != -1);
		}

		public abstract boolean isUpToDate();
		
		public abstract ImmutableList<DownloadCgInfo> getCgIdsDwn();
		public abstract ImmutableList<DownloadCgInfo> getCgIdsAll();
	}

	/**
	 * Stands for a package with no downloadable entries. Its helper is built empty, it is never
	 * downloading or downloaded, and it counts as up to date, so its button is either nothing
	 * (expired license) or download.
	 */
	private static class NodePackg extends Node {

		public NodePackg(String ident, String name, String desc, StyledIcon styledIcon, DateMidnight licenseTo,
				String textBuy, String textDownload, String textUpdate) {
			super(ident, name, desc, styledIcon, licenseTo, textBuy, textDownload, textUpdate, DownloadCgProgressHelper.of());
		}

		@Override
		public int getNodeType() {
			return TYPE_PACKG;
		}

		@Override
		public boolean isDownloaded() {
			return false;
		}

		@Override
		public boolean isDownloadedAll() {
			return false;
		}

		@Override
		public boolean isDownloading() {
			return false;
		}

		@Override
		public boolean isUpToDate() {
			return true;
		}

		@Override
		public ImmutableList<DownloadCgInfo> getCgIdsDwn() {
			return ImmutableList.of();
		}

		@Override
		public ImmutableList<DownloadCgInfo> getCgIdsAll() {
			return ImmutableList.of();
		}
		
	}
	
	/**
	 * Stands for a combination of timetables. Its status flags and entry lists are computed in
	 * generateTabNodes, and its progress helper tracks only the entries that still need
	 * downloading.
	 */
	private static class NodeComb extends Node {

		private final ImmutableList<DownloadCgInfo> cgIdsDwn;
		private final ImmutableList<DownloadCgInfo> cgIdsAll;
		private final boolean allTtsUpToDate;
		private final boolean anyTtDownloaded;
		private final boolean allTtsDownloaded;

		public NodeComb(String ident, String name, String desc, StyledIcon styledIcon, DateMidnight licenseTo,
				String textBuy, String textDownload, String textUpdate, ImmutableList<DownloadCgInfo> cgIdsDwn,
				ImmutableList<DownloadCgInfo> cgIdsAll, boolean allTtsUpToDate, boolean anyTtDownloaded, boolean allTtsDownloaded) {
			super(ident, name, desc, styledIcon, licenseTo, textBuy, textDownload, textUpdate, DownloadCgProgressHelper.of(cgIdsDwn));
			this.cgIdsDwn = cgIdsDwn;
			this.cgIdsAll = cgIdsAll;
			this.allTtsUpToDate = allTtsUpToDate;
			this.anyTtDownloaded = anyTtDownloaded;
			this.allTtsDownloaded = allTtsDownloaded;
		}

		@Override
		public int getNodeType() {
			return TYPE_COMB;
		}

		@Override
		public ImmutableList<DownloadCgInfo> getCgIdsDwn() {
			return cgIdsDwn;
		}

		@Override
		public ImmutableList<DownloadCgInfo> getCgIdsAll() {
			return cgIdsAll;
		}

		@Override
		public boolean isUpToDate() {
			return allTtsUpToDate;
		}

		@Override
		public boolean isDownloaded() {
			return anyTtDownloaded;
		}

		@Override
		public boolean isDownloadedAll() {
			return allTtsDownloaded;
		}
		
	}
	
	/**
	 * Stands for one timetable. A progress helper for its download key is created only when the
	 * remote file size is positive. Otherwise, as for installed timetables missing from the
	 * catalogue, the helper is empty.
	 */
	private static class NodeTt extends Node {

		private final DateTime localVersion;
		private final DateTime remoteVersion;
		private final int remoteFileSize;

		public NodeTt(String ident, String name, String desc, StyledIcon styledIcon, DateMidnight licenseTo,
				String textBuy, String textDownload, String textUpdate, DateTime localVersion, DateTime remoteVersion, int remoteFileSize) {
			super(ident, name, desc, styledIcon, licenseTo, textBuy, textDownload, textUpdate, 
					remoteFileSize > 0 ? DownloadCgProgressHelper.of(new DownloadCgInfo(new DownloadCgKey(ident), name, remoteFileSize)) : DownloadCgProgressHelper.of());
			this.localVersion = localVersion;
			this.remoteVersion = remoteVersion;
			this.remoteFileSize = remoteFileSize;
		}

		@Override
		public int getNodeType() {
			return TYPE_TT;
		}

		@Override
		public ImmutableList<DownloadCgInfo> getCgIdsDwn() {
			// Returns the single entry when the timetable is not downloading and is either missing
			// or outdated. Otherwise it returns an empty list, so the download click does nothing.
			return !isDownloading() && (!isDownloaded() || !isUpToDate()) ? getCgIdsAll() : ImmutableList.<DownloadCgInfo>of();
		}

		@Override
		public ImmutableList<DownloadCgInfo> getCgIdsAll() {
			// Builds a new one-entry list on each call. The display name is the plain text of the
			// parsed name, taken through the global Android context.
			return ImmutableList.of(new DownloadCgInfo(new DownloadCgKey(getIdent()), getNameSpanned(GlobalContext.get().getAndroidContext()).toString(), remoteFileSize));
		}
		
		@Override
		public boolean isDownloaded() {
			// The minimum date-time constant means not installed, and generateTabNodes passes it
			// when no TtInfo matches the ident.
			return localVersion.isAfter(CmnConstants.MIN_VALUE_DATE_TIME_UTC);
		}

		@Override
		public boolean isDownloadedAll() {
			return isDownloaded();
		}

		@Override
		public boolean isUpToDate() {
			// Equal local and remote versions count as up to date.
			return !localVersion.isBefore(remoteVersion);
		}
	}
	
	/**
	 * An inner class, so the task reads the fragment's tabId and ttCatalogueDb while it builds the
	 * nodes.
	 */
	private class GenerateTtNodesParam extends TaskParam {
		private final ImmutableList<TtInfo> ttInfos;

		public GenerateTtNodesParam(ImmutableList<TtInfo> ttInfos) {
			this.ttInfos = ttInfos;
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext cntx) {
			return Param.EXECUTION_SETTINGS_CG_CPP;
		}

		@Override
		public GenerateTtNodesResult createResultUncached(ITaskContext ctx, ITask task) throws TaskException {
			// The "MY_TTS_TAB_ID" tab lists the installed timetables. Every other tab id is looked
			// up among the catalogue's tabs.
			return new GenerateTtNodesResult(this, BaseError.createOk(this, task), tabId.equals("MY_TTS_TAB_ID") ? generateMyTtsTab(ttInfos) : generateTabNodes(ctx, tabId, ttInfos));
		}

		@Override
		public GenerateTtNodesResult createErrorResult(ITaskContext cntx, ITask task, ITaskError error) {
			// An error result carries no nodes, and onTaskCompleted does not read them in that
			// case.
			return new GenerateTtNodesResult(this, error, null);
		}

		/**
		 * Returns an empty list when the catalogue or the requested tab is missing. Otherwise it
		 * builds one node per tab ident that resolves to a catalogue node, in the tab's order, and
		 * skips unknown idents. Node types 0, 1 and 2 map to timetable, combination and package.
		 * Any other type throws.
		 */
		private ImmutableList<Node> generateTabNodes(ITaskContext ctx, String tabId, ImmutableList<TtInfo> ttInfos) {
			final List<Node> res = new ArrayList<Node>();
			final CgwsTtCatalogue catalogue = ttCatalogueDb.getTtCatalogue();
			if (catalogue == null) {
				return ImmutableList.of();
			}
			
			CgwsNodeTab nodeTab = null;
			for (CgwsNodeTab data : ttCatalogueDb.getTtCatalogue().getNodeTabs()) {
				if (data.getId().equals(tabId)) {
					nodeTab = data;
					break;
				}
			}
			
			if (nodeTab == null) {
				return ImmutableList.of();
			}

			// Installed infos are indexed by ident. If two infos share an ident, the later one
			// wins.
			final Map<String, TtInfo> ttInfosMap = new HashMap<String, TtInfo>(); 
			for (TtInfo info : ttInfos) {
				ttInfosMap.put(info.ident, info);
			}
			
			for (String nodeIdent : nodeTab.getIdents()) {
				final CgwsBaseNode baseNode = catalogue.getNode(nodeIdent);
				if (baseNode != null) {
					
					// A license value of zero or less becomes the minimum date, which makes the
					// license invalid and the button action nothing.
					final DateMidnight licenseTo = baseNode.getLicenseTo() <= 0 ? CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC : 
						CppDateTimeUtils.getDateFromCpp(baseNode.getLicenseTo());
					final CgwsNodeBtn catalogueBtn = catalogue.getNodeBtns().get(baseNode.getBtnInd());
					
					switch (baseNode.getNodeType()) {
					case 0: // single timetable
						final CgwsTtNode ttNode = (CgwsTtNode)baseNode;
						final TtInfo info = ttInfosMap.get(nodeIdent);
						
						// An installed timetable uses its own icon and local version. A timetable
						// that is not installed gets the catalogue icon and the minimum version,
						// so isDownloaded is false.
						final NodeTt nodeTt = new NodeTt(nodeIdent, baseNode.getName(), baseNode.getDescList(), info != null ? info.getStyledIcon() : baseNode.getStyledIcon(ctx.getAndroidContext()), 
								licenseTo, catalogueBtn.getTextBuy(), catalogueBtn.getTextDownload(), catalogueBtn.getTextUpdate(), info != null ? info.versionDateTime : CmnConstants.MIN_VALUE_DATE_TIME_UTC, 
								CppDateTimeUtils.getDateTimeFromCpp(ttNode.getVersion()), ttNode.getFileSize());
						res.add(nodeTt);
						break;
					case 1: // combination of timetables
						final ArrayList<CgwsTtNode> tmpTtNodes = new ArrayList<CgwsTtNode>();
						// Fills tmpTtNodes with the timetable nodes that make up this combination.
						catalogue.generateTtNodes(nodeIdent, tmpTtNodes);
						final ImmutableList.Builder<DownloadCgInfo> cgIdsDwn = ImmutableList.builder();
						final ImmutableList.Builder<DownloadCgInfo> cgIdsAll = ImmutableList.builder();
						boolean allTtsUpToDate = true;
						boolean anyTtDownloaded = false;
						boolean allTtsDownloaded = true;
						for (CgwsTtNode ttNodeLoop : tmpTtNodes) {
							final DownloadCgInfo cgInfo = new DownloadCgInfo(new DownloadCgKey(ttNodeLoop.getIdent()), ttNodeLoop.getName(), ttNodeLoop.getFileSize());
							cgIdsAll.add(cgInfo);
							final TtInfo ttInfoLoop = ttInfosMap.get(ttNodeLoop.getIdent());
							if (ttInfoLoop != null) {
								// A timetable is queued for download when it is missing or when
								// its local version, compared as a C++ date-time, is older than the
								// catalogue version. For example, with three parts where one is
								// missing and one is outdated, dwn holds 2 and all holds 3,
								// upToDate and allDownloaded are false, and anyDownloaded is true.
								// An empty combination stays up to date and fully downloaded.
								if (CppDateTimeUtils.getCppDateTime(ttInfoLoop.versionDateTime) < ttNodeLoop.getVersion()) {
									cgIdsDwn.add(cgInfo);
									allTtsUpToDate = false;
								}
								anyTtDownloaded = true;
							}
							else {
								cgIdsDwn.add(cgInfo);
								allTtsDownloaded = false;
							}
						}
						
						final NodeComb nodeComb = new NodeComb(nodeIdent, baseNode.getName(), baseNode.getDescList(), baseNode.getStyledIcon(ctx.getAndroidContext()),
								licenseTo, catalogueBtn.getTextBuy(), catalogueBtn.getTextDownload(), catalogueBtn.getTextUpdate(),
								cgIdsDwn.build(), cgIdsAll.build(), allTtsUpToDate, anyTtDownloaded, allTtsDownloaded);
						res.add(nodeComb);
						
						break;
					case 2: // package
						final NodePackg nodePackg = new NodePackg(nodeIdent, baseNode.getName(), baseNode.getDescList(), baseNode.getStyledIcon(ctx.getAndroidContext()),
								licenseTo, catalogueBtn.getTextBuy(), catalogueBtn.getTextDownload(), catalogueBtn.getTextUpdate());
						res.add(nodePackg);
						break;
					default:
						throw new RuntimeException("Not implemented");
					}
					
				}
			}
			
			return ImmutableList.copyOf(res);
		}

		
		
		/**
		 * Builds one timetable node per installed info, in the order the infos arrive. Catalogue
		 * timetables get their license, texts and remote version. Any other info gets the minimum
		 * license date, empty texts, the minimum remote version and size -1. That makes it up to
		 * date with no progress helper and no button. If it is installed, its description shows
		 * only the invalid-license warning.
		 */
		private ImmutableList<Node> generateMyTtsTab(ImmutableList<TtInfo> ttInfos) {
			final List<Node> res = new ArrayList<Node>();
			final CgwsTtCatalogue catalogue = ttCatalogueDb.getTtCatalogue();
			if (catalogue == null) {
				return ImmutableList.of();
			}

			for (TtInfo ttInfo : ttInfos) {

				final CgwsBaseNode baseNode = catalogue.getNode(ttInfo.ident);
				if (baseNode instanceof CgwsTtNode) {
					final CgwsTtNode ttNodeRemote = (CgwsTtNode)baseNode;

					final DateMidnight licenseTo = baseNode.getLicenseTo() <= 0 ? CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC : 
						CppDateTimeUtils.getDateFromCpp(baseNode.getLicenseTo());
					final CgwsNodeBtn catalogueBtn = catalogue.getNodeBtns().get(baseNode.getBtnInd());
					final NodeTt nodeTt = new NodeTt(baseNode.getIdent(), baseNode.getName(), baseNode.getDescList(), ttInfo.getStyledIcon(), 
							licenseTo, catalogueBtn.getTextBuy(), catalogueBtn.getTextDownload(), catalogueBtn.getTextUpdate(), ttInfo.versionDateTime, 
							CppDateTimeUtils.getDateTimeFromCpp(ttNodeRemote.getVersion()), ttNodeRemote.getFileSize());
					res.add(nodeTt);
				}
				else {
					final NodeTt nodeTt = new NodeTt(ttInfo.ident, ttInfo.name, "",
							ttInfo.getStyledIcon(), CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC, "", "", "", ttInfo.versionDateTime, CmnConstants.MIN_VALUE_DATE_TIME_UTC, -1);
					res.add(nodeTt);
				}


			}			
			
			return ImmutableList.copyOf(res);
		}
		
		
	}

	/**
	 * Holds the generated node list, which is null when the task failed.
	 */
	private class GenerateTtNodesResult extends TaskResult<GenerateTtNodesParam> {

		private final ImmutableList<Node> nodes;

		public GenerateTtNodesResult(GenerateTtNodesParam params, ITaskError taskError, ImmutableList<Node> nodes) {
			super(params, taskError);
			this.nodes = nodes;
		}

		public ImmutableList<Node> getNodes() {
			return nodes;
		}

	}
	
}
