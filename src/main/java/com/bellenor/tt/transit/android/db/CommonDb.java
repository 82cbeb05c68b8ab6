/*
 * Persists the app's shared timetable settings: the selected group and when it was chosen, default
 * search parameters, the data received from the timetable-info service, and the set of downloaded
 * timetables. All fields are guarded by this instance's monitor, which is also the lock handed to
 * the file helper. The fields are read from a file once in the constructor, and every setter that
 * changes something writes them back with flushAsync. Changes to the selected group or to the
 * available timetables are announced through the two nested local receivers. GroupComb and
 * GroupIdComb describe the combination groups defined by the service, which the user can select.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjExtParams;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.common.TtClasses;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.Expression;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtCombinationRule;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtToLoad;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsCombNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every accessor and setter synchronizes on this instance, which getLock also returns, so reads,
 * updates and file serialization cannot interleave.
 */
public class CommonDb extends CommonDbBase {

	private final GlobalContext gct;
	private final Context context;
	/**
	 * Paired with selectedGroupTimeStamp, which is reset to the current time whenever the group
	 * changes here, so mergeStateWith can tell which side chose more recently.
	 */
	private CmnClasses.IGroupId selectedGroupId;
	private long selectedGroupTimeStamp;
	private ImmutableList<String> ttIdentsWithPriority = ImmutableList.of();
	private FjExtParams defaultFjExtParams = FjExtParams.DEFAULT;
	private CgwsTtToLoad ttsToLoad = CgwsTtToLoad.DEFAULT;
	/**
	 * -1 stands for no combinations received yet, so the first version from setTiResult that
	 * differs triggers a rebuild of groupCombs.
	 */
	private int combinationsVersion = -1;
	private String googleApiKey = "";
	private String downloadUrlWithPlaceHolder = "";
	/**
	 * Keyed by each GroupComb's own id, so getGroupComb depends on GroupIdComb equality over ident
	 * plus rule list.
	 */
	private ImmutableMap<GroupIdComb, GroupComb> groupCombs = ImmutableMap.of();
	private String onlineInfoTitle = "";
	private String onlineInfoLink = "";
	private ImmutableList<String> downloadedTtsSortedIdents = ImmutableList.of(); // Identy stazenych jizdnich rad (serazene)
	private ImmutableSet<String> identsNoSyncWithWear = ImmutableSet.of(); // identy, ktere se nesynchronizuji s watch


	//mutable
	private TtClasses.AvailTtInfos availTtInfos;

	/**
	 * Defines the stored layout: readObjects must consume values in exactly the order writeObjects
	 * emits them, with version checks for older data that lacks some fields.
	 */
	private final FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "CommonDb.obj") {
		@Override
		public void setDefaults() {
			// Mirrors the field initializers; the start group depends on a boolean resource: the
			// empty normal group when the selector is shown, otherwise the all-timetables group.
			selectedGroupId = context.getResources().getBoolean(R.bool.show_tt_selector) ?
					CmnClasses.GroupIdNormal.EMPTY
					: CmnClasses.GroupIdAll.singleton();
			selectedGroupTimeStamp = System.currentTimeMillis();
			ttIdentsWithPriority = ImmutableList.of();
			defaultFjExtParams = FjExtParams.DEFAULT;
			ttsToLoad = CgwsTtToLoad.DEFAULT;
			combinationsVersion = -1;
			googleApiKey = "";
			downloadUrlWithPlaceHolder = "";
			groupCombs = ImmutableMap.of();
			onlineInfoTitle = "";
			onlineInfoLink = "";
			downloadedTtsSortedIdents = ImmutableList.of();
			identsNoSyncWithWear = ImmutableSet.of();
		}
		@Override
		public void readObjects(ApiDataInput oi) {
			selectedGroupId = (CmnClasses.IGroupId) oi.readParcelableWithName();
			// Data with a version code below 38 holds no timestamp, so nothing is read and the
			// current time is used.
			selectedGroupTimeStamp = oi.getDataAppVersionCode() < 38 ? System.currentTimeMillis() : oi.readLong();
			// For version code 24 or lower, the group is still read to advance the stream, but it
			// is then replaced by the empty group.
			if (oi.getDataAppVersionCode() <= 24) {
				selectedGroupId = CmnClasses.GroupIdNormal.EMPTY;
			}

			ttIdentsWithPriority = oi.readStrings();
			defaultFjExtParams = oi.readObject(FjExtParams.CREATOR);
			ttsToLoad = oi.readObject(CgwsTtToLoad.CREATOR);
			combinationsVersion = oi.readInt();
			googleApiKey = oi.readString();
			// At version code 93 or lower the stream has no URL field, so a fixed template is
			// assigned instead of reading one.
			if (oi.getDataAppVersionCode() <= 93) {
				downloadUrlWithPlaceHolder = "http://downloads.timetables.example/cgv11/{ident}.cg";
			}
			else {
				downloadUrlWithPlaceHolder = oi.readString();
			}

			ImmutableMap.Builder<GroupIdComb, GroupComb> groupCombsBuilder = ImmutableMap.builder();
			// Count-prefixed entries; ImmutableMap.builder throws at build if two entries share an
			// id.
			int groupCombsCount = oi.readInt();
			for (int i = 0; i < groupCombsCount; i++) {
				GroupComb gc = oi.readObject(GroupComb.CREATOR);
				groupCombsBuilder.put(gc.getId(), gc);
			}
			groupCombs = groupCombsBuilder.build();

			// Online info strings exist only from version code 32 on; older data gets empty
			// strings.
			if (oi.getDataAppVersionCode() < 32) {
				onlineInfoTitle = "";
				onlineInfoLink = "";
			}
			else {
				onlineInfoTitle = oi.readString();
				onlineInfoLink = oi.readString();
			}

			// The downloaded list and the wear exclusions exist only from version code 34 on.
			if (oi.getDataAppVersionCode() < 34) {
				downloadedTtsSortedIdents = ImmutableList.of();
				identsNoSyncWithWear = ImmutableSet.of();
			}
			else {
				downloadedTtsSortedIdents = oi.readStrings();
				identsNoSyncWithWear = ImmutableSet.copyOf(oi.readStrings());
			}
		}
		@Override
		public void writeObjects(ApiDataOutput oo) {
			// Always writes the full current layout; the version branches in readObjects only
			// matter for older stored data.
			oo.writeWithName(selectedGroupId, 0);
			oo.write(selectedGroupTimeStamp);
			oo.writeStrings(ttIdentsWithPriority);
			oo.write(defaultFjExtParams, 0);
			oo.write(ttsToLoad, 0);
			oo.write(combinationsVersion);
			oo.write(googleApiKey);
			oo.write(downloadUrlWithPlaceHolder);

			// The count must precede the entries, because readObjects loops on it.
			oo.write(groupCombs.size());
			for (GroupComb gc : groupCombs.values()) {
				oo.write(gc, 0);
			}

			oo.write(onlineInfoTitle);
			oo.write(onlineInfoLink);
			oo.writeStrings(downloadedTtsSortedIdents);
			oo.writeStrings(identsNoSyncWithWear);
		}
		@Override
		public int resolveAppVersionCodeLegacy(int dataVersion) {
			if (dataVersion < 1) {
				return 5;
			}
			else if (dataVersion < 3) {
				return 29;
			}
			else if (dataVersion < 4) {
				return 32;
			}
			else if (dataVersion < 8) {
				return 34;
			}
			else if (dataVersion < 9) {
				return 38;
			}
			else {
				return 44;
			}
		}
	};

	
	public CommonDb(GlobalContext gct) {
		this.gct = gct;
		// The context must be assigned before readObjsFromFile, because setDefaults reads
		// resources through it.
		this.context = gct.getAndroidContext();
		selectedGroupId = context.getResources().getBoolean(R.bool.show_tt_selector) ?
				CmnClasses.GroupIdNormal.EMPTY
				: CmnClasses.GroupIdAll.singleton();

		// Fills the fields from the stored file.
		FileUtils.readObjsFromFile(context, info);
	}
	private void flushAsync() {
		// Called from synchronized setters after the fields are updated, so the write sees the new
		// state.
		FileUtils.writeObjsToFileAsync(info);
	}


	//get
	public synchronized CmnClasses.IGroupId getSelectedGroupId() {
		return selectedGroupId;
	}
	public synchronized ImmutableList<String> getTtIdentsWithPriority() {
		return ttIdentsWithPriority;
	}
	public synchronized FjExtParams getDefaultFjExtParams() {
		return defaultFjExtParams;
	}
	@Override
	public synchronized CgwsTtToLoad getTtsToLoad() {
		return ttsToLoad;
	}
	@Override
	public synchronized int getCombinationsVersion() {
		return combinationsVersion;
	}
	public synchronized String getGoogleApiKey() {
		return googleApiKey;
	}
	public synchronized String getDownloadUrlWithPlaceHolder() {
		return downloadUrlWithPlaceHolder;
	}
	public synchronized GroupComb getGroupComb(GroupIdComb groupId) {
		return groupCombs.get(groupId);
	}
	public synchronized String getOnlineInfoTitle() {
		return onlineInfoTitle;
	}
	public synchronized String getOnlineInfoLink() {
		return onlineInfoLink;
	}
	public synchronized ImmutableList<String> getDownloadedTtsSortedIdents() {
		return downloadedTtsSortedIdents;
	}
	public synchronized ImmutableSet<String> getIdentsNoSyncWithWear() {
		return identsNoSyncWithWear;
	}

	@Override
	public synchronized AvailTtInfos getAvailTtInfos() {
		return availTtInfos;
	}
	/**
	 * Returns the auto group first, then every combination whose rules evaluate true against the
	 * current timetable idents, sorted by GroupComb order. While availTtInfos is null, only the
	 * auto group is returned.
	 */
	public synchronized ImmutableList<IGroupId> generatePredefinedGroupIds() {
		ImmutableList.Builder<IGroupId> b = ImmutableList.builder();
		b.add(CmnClasses.GroupIdAuto.singleton());

		AvailTtInfos i = availTtInfos;
		if (i != null) {
			ArrayList<GroupComb> groupCombsSorted = new ArrayList<GroupComb>();
			for (GroupComb gc : groupCombs.values()) {
				if (gc.getId().evalCanShowInTtSelector(i.getTtInfos().keySet())) {
					groupCombsSorted.add(gc);
				}
			}
			Collections.sort(groupCombsSorted);
			for (GroupComb gc : groupCombsSorted) {
				b.add(gc.getId());
			}
		}
		return b.build();
	}
	
	
	//serialize state
	@Override
	public synchronized PortableState createPortableState() {
		// Only the selected group and its timestamp travel in the portable state.
		return new PortableState(selectedGroupId, selectedGroupTimeStamp);
	}

	
	//set
	public synchronized boolean setSelectedGroupId(CmnClasses.IGroupId selectedGroupId) {
		// Null-aware comparison: it returns true only on a real change, which also refreshes the
		// timestamp, broadcasts the new group and persists it.
		if (!EqualsUtils.equalsCheckNull(this.selectedGroupId, selectedGroupId)) {
			this.selectedGroupId = selectedGroupId;
			this.selectedGroupTimeStamp = System.currentTimeMillis();
			OnSelectedGroupChangedReceiver.sendBroadcast(context, selectedGroupId);
			flushAsync();
			return true;
		}
		return false;
	}
	public synchronized void mergeDefaultFjExtParams(FjExtParams fjExtParams) {
		// Compares against the incoming params rather than the merge result; on a difference it
		// stores the merge, shows a confirmation toast and persists.
		if (!defaultFjExtParams.equals(fjExtParams)) {
			defaultFjExtParams = defaultFjExtParams.merge(fjExtParams);
			Toast.makeText(this.context, R.string.fj_ext_param_saved_msg, Toast.LENGTH_LONG).show();
			flushAsync();
		}
	}
	public synchronized void restoreDefaultfFjExtParams() {
		if (!defaultFjExtParams.equals(FjExtParams.DEFAULT)) {
			defaultFjExtParams = FjExtParams.DEFAULT;
			Toast.makeText(this.context, R.string.fj_ext_param_restored_msg, Toast.LENGTH_LONG).show();
			flushAsync();
		}
	}
	public synchronized void setTiResult(ICgwsTiResult tiRes) {
		boolean isChanged = false;
		// The list of timetables to load is compared by version number only, so a changed list
		// with the same version is ignored.
		if (ttsToLoad.getVersion() != tiRes.getTtToLoad().getVersion()) {
			ttsToLoad = tiRes.getTtToLoad();
			isChanged = true;
		}
		// Each service field is compared separately, and a single flush at the end covers all
		// changes.
		if (combinationsVersion != tiRes.getCombinationsVersion()) {
			combinationsVersion = tiRes.getCombinationsVersion();

			HashMap<GroupIdComb, GroupComb> groupCombsBuilder = new HashMap<GroupIdComb, GroupComb>();
			// orderKey is the node's position in the service list, so sorting follows the service
			// order. A later node with an equal id replaces the earlier one in the HashMap.
			for (int i = 0; i < tiRes.getCombNodes().size(); i++) {
				ICgwsCombNode c = tiRes.getCombNodes().get(i);
				GroupComb gc = new GroupComb(new GroupIdComb(c.getIdent(), c.getRules()), c.getName(), c.getDescList(), i);
				groupCombsBuilder.put(gc.getId(), gc);
			}
			ImmutableMap<GroupIdComb, GroupComb> newGroupCombs = ImmutableMap.copyOf(groupCombsBuilder);
			groupCombs = newGroupCombs;

			// If the selected combination is gone from the new map, the selection falls back to
			// the empty group with a new timestamp and a broadcast; the flush below persists it.
			if (selectedGroupId instanceof GroupIdComb) {
				if (!newGroupCombs.containsKey(selectedGroupId)) {
					selectedGroupId = CmnClasses.GroupIdNormal.EMPTY;
					selectedGroupTimeStamp = System.currentTimeMillis();
					OnSelectedGroupChangedReceiver.sendBroadcast(context, selectedGroupId);
				}
			}
			isChanged = true;
		}
		if (!googleApiKey.equals(tiRes.getGoogleAPIKey())) {
			googleApiKey = tiRes.getGoogleAPIKey();
			isChanged = true;
		}
		if (!downloadUrlWithPlaceHolder.equals(tiRes.getDownloadUrlWithPlaceHolder())) {
			downloadUrlWithPlaceHolder = tiRes.getDownloadUrlWithPlaceHolder();
			isChanged = true;
		}
		if (!onlineInfoTitle.equals(tiRes.getOnlineInfoTitle())) {
			onlineInfoTitle = tiRes.getOnlineInfoTitle();
			isChanged = true;
		}
		if (!onlineInfoLink.equals(tiRes.getOnlineInfoLink())) {
			onlineInfoLink = tiRes.getOnlineInfoLink();
			isChanged = true;
		}
		if (isChanged) {
			flushAsync();
		}
	}
	public synchronized void setTtIdentsWithPriority(ImmutableList<String> ttIdentsWithPriority) {
		if (!EqualsUtils.itemsEqual(this.ttIdentsWithPriority, ttIdentsWithPriority)) {
			// An empty list is ignored and the previous priority list is kept.
			if (ttIdentsWithPriority.size() > 0) {
				this.ttIdentsWithPriority = ttIdentsWithPriority;
				flushAsync();
			}
		}
	}
	/**
	 * ttInfoList and locWithinTts are parallel lists indexed alike. areSourceListsChanged tracks
	 * whether the set of timetables differs, while isAnyChange also counts differences in the
	 * location flags. On the first call availTtInfos is null, so the source lists count as
	 * changed.
	 */
	public synchronized void setTtInfos(ImmutableList<TtInfo> ttInfoList,
			ImmutableList<Boolean> locWithinTts, boolean forceSendBroadcast) {
		// Reload jen kdyz se zmenila velikost, nebo kdyz je nejakej rozdil v TtInfo ci v poloze v ramci JR

		boolean areSourceListsChanged = false;
		boolean isAnyChange;
		if (availTtInfos == null ||
				availTtInfos.getSortedTtIdents().size() != ttInfoList.size()) {
			areSourceListsChanged = true;
		}

		// Item-by-item comparison runs only when the size matches both the previous list and the
		// stored downloaded list. The first TtInfo that differs by ident marks a source change and
		// stops the loop; a differing location flag only marks isAnyChange.
		if (!areSourceListsChanged && availTtInfos.getSortedTtIdents().size() == downloadedTtsSortedIdents.size()) {
			isAnyChange = false;
			for (int i = 0; i < ttInfoList.size(); i++) {
				TtInfo newTi = ttInfoList.get(i);
				TtInfo oldTi = availTtInfos.getTtInfos().get(newTi.ident);
				if (!EqualsUtils.equalsCheckNull(oldTi, newTi)) {
					areSourceListsChanged = true;
					isAnyChange = true;
					break;
				}
				if (availTtInfos.getCurrLocWithinTts().get(newTi.ident) != locWithinTts.get(i)) {
					isAnyChange = true;
				}
			}
		}
		else if (!gct.getLocalDb().getFirstRunFinished()) {
			// Pred dokoncenim prvniho spusteni se rozdil proti downloadedTtsSortedIdents nebere v uvahu
			isAnyChange = areSourceListsChanged;
		}
		else {
			// Reached after the first run when the sizes differ, so everything is treated as
			// changed.
			areSourceListsChanged = true;
			isAnyChange = true;
		}

		if (!isAnyChange) {
			// With nothing changed, receivers are notified only when forced, and the state is not
			// replaced.
			if (forceSendBroadcast) {
				OnAvailTtInfosChangedReceiver.sendBroadcast(context);
			}
		}
		else {

			// Replaced on any change, including one in the location flags only.
			availTtInfos = new AvailTtInfos(ttInfoList, locWithinTts);

			boolean anyChangeForFlush = false;

			// Updating the persisted downloaded list and checking the selected group happen only
			// after the first run has finished. Before that, the change stays in memory and is
			// only broadcast.
			if (areSourceListsChanged && gct.getLocalDb().getFirstRunFinished()) {

				// Uloz kdyz se zmeni sada stazenych jizdnich rad
				if (!EqualsUtils.equalsCheckNull(downloadedTtsSortedIdents, availTtInfos.getSortedTtIdents())) {
					downloadedTtsSortedIdents = availTtInfos.getSortedTtIdents();
					anyChangeForFlush = true;
				}

				// Pokud se zmenila sada jizdnich rad, je potreba overit i vybranou skupinu
				if (selectedGroupId.affectedByAvailTtsChange(
						availTtInfos.getSortedTtIdents(), availTtInfos.getTtInfos())) {
					// The group supplies its own replacement. For example, a GroupIdComb returns
					// itself while its rules still evaluate true, and the empty normal group
					// otherwise.
					IGroupId newGroupId = selectedGroupId.cloneForNewAvailTts(
							availTtInfos.getSortedTtIdents(), availTtInfos.getTtInfos());

					if (!EqualsUtils.equalsCheckNull(newGroupId, selectedGroupId)) {
						selectedGroupId = newGroupId;
						selectedGroupTimeStamp = System.currentTimeMillis();
						OnSelectedGroupChangedReceiver.sendBroadcast(context, selectedGroupId);
						anyChangeForFlush = true;
					}
				}
			}
			
			// Sent on every accepted change, after availTtInfos has been replaced.
			OnAvailTtInfosChangedReceiver.sendBroadcast(context);

			if (anyChangeForFlush) {
				flushAsync();
			}
		}

	}
	public synchronized void addIdentNoSyncWithWear(String ident) {
		// Adding an ident already present is a no-op, and no write happens.
		if (identsNoSyncWithWear.contains(ident)) {
			return;
		}

		// The set is immutable, so a new one is built with the ident added.
		ImmutableSet.Builder<String> ib = ImmutableSet.builder();
		ib.addAll(identsNoSyncWithWear);
		ib.add(ident);
		identsNoSyncWithWear = ib.build();

		flushAsync();
	}
	public synchronized void removeIdentNoSyncWithWear(String ident) {
		// Removing an absent ident is a no-op; otherwise the set is rebuilt without it and
		// persisted.
		if (!identsNoSyncWithWear.contains(ident)) {
			return;
		}

		ImmutableSet.Builder<String> ib = ImmutableSet.builder();
		for (String i : identsNoSyncWithWear) {
			if (!i.equals(ident)) {
				ib.add(i);
			}
		}
		identsNoSyncWithWear = ib.build();

		flushAsync();
	}

	@Override
	public synchronized PortableState mergeStateWith(PortableState otherState, final ArrayList<Runnable> runAfterUnlock) {

		// The other side's group is adopted only if it is non-empty, strictly newer, different,
		// and, for a normal group, every listed timetable is among the engine's available ones.
		// For example, a local timestamp of 1000 against another of 2000 with a different loadable
		// group takes the other group and its timestamp.
		if (!otherState.selectedGroupId.isEmpty()
				&& otherState.selectedGroupTimeStamp > selectedGroupTimeStamp) {
			if (!EqualsUtils.equalsCheckNull(selectedGroupId, otherState.selectedGroupId)) {
				// Otestuj zda vybrane JR jsou nahrany
				boolean loadingPossible = true;
				if (otherState.selectedGroupId instanceof GroupIdNormal) {
					GroupIdNormal gin = (GroupIdNormal) otherState.selectedGroupId;
					HashSet<String> availSortedTtIdents = new HashSet<String>(gct.getEngine().getAvailSortedTtIdents());
					for (String jr : gin.getTtIdents()) {
						if (!availSortedTtIdents.contains(jr)) {
							loadingPossible = false;
							break;
						}
					}
				}

				if (loadingPossible) {
					selectedGroupId = otherState.selectedGroupId;
					selectedGroupTimeStamp = otherState.selectedGroupTimeStamp;
					flushAsync();
					// The broadcast is deferred to runAfterUnlock, so receivers are called after
					// this lock is released.
					runAfterUnlock.add(new Runnable() {
						@Override
						public void run() {
							OnSelectedGroupChangedReceiver.sendBroadcast(context, selectedGroupId);
						}
					});
				}
			}
		}

		// The return value is an empty group with timestamp 0 in every case, whatever was merged.
		return new PortableState(CmnClasses.GroupIdNormal.EMPTY, 0);
	}

	public Object getLock() {
		// Returning this makes the file helper lock the same monitor the synchronized methods use.
		return this;
	}



	/**
	 * A combination group defined by the service. Its title and subtitle are HTML strings rendered
	 * on demand, and it orders by orderKey, then title.
	 */
	public static class GroupComb extends ApiParcelable implements Comparable<GroupComb> {
		public static final ApiCreator<GroupComb> CREATOR = new ApiCreator<GroupComb>() {
			@Override
			public GroupComb create(ApiDataInput oi) { return new GroupComb(oi); }
			@Override
			public GroupComb[] newArray(int size) { return new GroupComb[size]; }
		};
		//immutable
		private final GroupIdComb id;
		private final String title;
		private final String subtitle;
		private final int orderKey;
		//mutable
		private Spanned titleSpanned;
		private Spanned subtitleSpanned;
		private BitmapDrawable iconDrawable;

		public GroupComb(GroupIdComb id, String title, String subtitle, int orderKey) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.orderKey = orderKey;
		}
		public GroupComb(ApiDataInput oi) {
			this.id = oi.readObject(GroupIdComb.CREATOR);
			this.title = oi.readString();
			this.subtitle = oi.readString();
			// Data with version code 111 or lower stores an icon between subtitle and orderKey; it
			// is read and discarded to keep the stream aligned, and save no longer writes it.
			if (oi.getDataAppVersionCode() <= 111) {
				oi.readObject(CmnClasses.CmnIcon.CREATOR);
			}
			this.orderKey = oi.readInt();
		}
		@Override
		public void save(ApiDataOutput oo, int flags) {
			oo.write(id, flags);
			oo.write(title);
			oo.write(subtitle);
			oo.write(orderKey);
		}


		public GroupIdComb getId() { return id; }
		public String getTitle() { return title; }
		public String getSubtitle() { return subtitle; }
		public int getOrderKey() { return orderKey; }

		public Spanned getTitleSpanned(Context context) {
			// Rendered once on first call and cached; later calls ignore the context they are
			// given.
			if (titleSpanned == null) {
				titleSpanned = CustomHtml.fromHtml(context, title);
			}
			return titleSpanned;
		}
		public Spanned getSubtitleSpanned(Context context) {
			if (subtitleSpanned == null) {
				subtitleSpanned = CustomHtml.fromHtml(context, subtitle);
			}
			return subtitleSpanned;
		}

		@Override
		public int compareTo(GroupComb o) {
			// Example: orderKey 2 against 5 gives -1, and equal keys fall back to comparing
			// titles.
			return orderKey != o.orderKey ? (orderKey < o.orderKey ? -1 : 1) : title.compareTo(o.title);
		}
	}

	/**
	 * Identifies a combination by ident and rule list. Both equality and the hash use them, and
	 * the referenced timetable idents are derived from the rules on first use.
	 */
	public static class GroupIdComb extends ApiParcelable implements IGroupId {
		private static final String TAG = "GroupIdComb";
		public static final ApiCreator<GroupIdComb> CREATOR = new ApiCreator<GroupIdComb>() {
			@Override
			public GroupIdComb create(ApiDataInput oi) { return new GroupIdComb(oi); }
			@Override
			public GroupIdComb[] newArray(int size) { return new GroupIdComb[size]; }
		};
		
		private final String ident;
		private final ImmutableList<CgwsTtCombinationRule> rules;
		
		/**
		 * The cached hash uses a sentinel; a computed value equal to it is swapped for a
		 * replacement constant, so the cache is never mistaken for empty.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		/**
		 * Sorted idents of the rules that name a timetable, built lazily by loadIdents.
		 */
		private ImmutableList<String> idents;
		
		public GroupIdComb(String ident, ImmutableList<CgwsTtCombinationRule> rules) {
			this.ident = ident;
			this.rules = rules;
		}
		public GroupIdComb(ApiDataInput oi) {
			ident = oi.readString();
			rules = oi.readImmutableList(CgwsTtCombinationRule.CREATOR);
		}
		@Override
		public void save(ApiDataOutput oo, int flags) {
			oo.write(ident);
			oo.write(rules, flags);
		}
		
		
		public String getIdent() { return ident; }
		public ImmutableList<CgwsTtCombinationRule> getRules() { return rules; }

		
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int hashCode = 17;
				// Combines 17 with the ident hash, then the item-wise rule hash, each step
				// multiplied by 29.
				hashCode = hashCode * 29 + EqualsUtils.hashCodeCheckNull(ident);
				hashCode = hashCode * 29 + EqualsUtils.itemsHashCode(rules);
				_hash = hashCode == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hashCode;
			}
			return _hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (!(obj instanceof GroupIdComb)) {
				return false;
			}
			GroupIdComb o = (GroupIdComb) obj;
			if (o == null
					|| !EqualsUtils.equalsCheckNull(ident, o.ident)
					|| !EqualsUtils.itemsEqual(rules, o.rules)) {
				return false;
			}
			return true;
		}
		
		

		public boolean evalCanShowInTtSelector(Set<String> availTtIdents) {
			// Concatenates each rule's string, followed by 1 or 0 for the availability of its
			// timetable when the rule names one. A nonzero result means the combination is shown;
			// an evaluation exception is logged and counts as false.
			StringBuilder expr = new StringBuilder();
			for (CgwsTtCombinationRule rule : rules) {
				expr.append(rule.getRuleString());
				if (!TextUtils.isEmpty(rule.getIdent())) {
					expr.append(availTtIdents.contains(rule.getIdent()) ? "1" : "0");
				}
			}
			try {
				Expression ex = new Expression(expr.toString());
				if (ex.eval().intValue() != 0) {
					return true;
				}
			}
			catch (Exception e) {
				LogUtils.e(TAG, "Exception while evaluating combination expression", e);
			}
			return false;
		}

		
		// interface IGroupId
		@Override
		public int getGroupClass() { return 1; }
		@Override
		public boolean isEmpty() {
			// True when no rule names a timetable.
			loadIdents();
			return idents.size() == 0;
		}
		@Override
		public GroupIdNormal getGroupIdNormal(ImmutableList<String> availTtIdents) {
			return new GroupIdNormal(generateTtIdents(availTtIdents));
		}
		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> availTtIdents) {
			// Keeps the sorted referenced idents that are available, in sorted order.
			loadIdents();
			ImmutableList.Builder<String> ib = ImmutableList.builder();
			for (String ident : idents) {
				if (availTtIdents.contains(ident)) {
					ib.add(ident);
				}
			}
			return ib.build();
		}

		@Override
		public String getGoogleAnalyticsId() {
			return ident;
		}

		@Override
		public boolean canLoadGroupComp() {
			return true;
		}

		@Override
		public boolean affectedByAvailTtsChange(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) {
			// True as soon as any referenced timetable is missing from the available infos.
			loadIdents();
			for (String ident : idents) {
				if (!availTtInfos.containsKey(ident)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public IGroupId cloneForNewAvailTts(List<String> sortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) {
			// Same rule evaluation as the selector uses: it keeps this group if shown, else the
			// empty normal group.
			if (evalCanShowInTtSelector(availTtInfos.keySet())) {
				return this;
			}
			else {
				return CmnClasses.GroupIdNormal.EMPTY;
			}
		}

		@Override
		public CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> availTtInfos, boolean isLarge) {
			// Requires the context to be a GlobalContext; if CommonDb no longer knows this
			// combination, a fixed unknown-combination string is returned.
			GroupComb gc = ((GlobalContext) context).getCommonDb().getGroupComb(this);
			Context androidContext = context.getAndroidContext();
			return gc != null ? gc.getTitleSpanned(androidContext) : androidContext.getString(R.string.tt_selector_unknown_comb);
		}

		@Override
		public CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> availTtInfos) {
			GroupComb gc = ((GlobalContext) context).getCommonDb().getGroupComb(this);
			return gc != null ? gc.getSubtitleSpanned(context.getAndroidContext()) : "";
		}

		@Override
		public StyledIcon getStyledIcon(IContext context) {
			// Every combination uses the same icon as the auto group.
			return GlobalContext.get().getStyledIcon_AutoTts();
		}
		


		
		private void loadIdents() {
			// Computed once; rules are immutable, so the cached list stays valid.
			if (idents == null) {
				ArrayList<String> identsLst = new ArrayList<String>();
				for (CgwsTtCombinationRule rule : rules) {
					if (!TextUtils.isEmpty(rule.getIdent())) {
						identsLst.add(rule.getIdent());
					}
				}
				Collections.sort(identsLst);
				idents = ImmutableList.copyOf(identsLst);
			}
		}
	}
	
	
	public static abstract class OnSelectedGroupChangedReceiver extends BaseLocalReceiverProt {
		private static final String ACTION = OnSelectedGroupChangedReceiver.class.getName() + ".ACTION";

		public OnSelectedGroupChangedReceiver() {
			super(ACTION);
		}

		@Override
		public boolean register(Context context) {
			// The default registration immediately reports the current selection.
			return register(context, true);
		}
		public boolean register(Context context, boolean sendBroadcastIfAlreadyDone) {
			// Only after a successful registration is the listener called synchronously with the
			// group currently stored in CommonDb.
			boolean ret = super.register(context);
			if (ret && sendBroadcastIfAlreadyDone) {
				IGroupId grId = GlobalContext.get(context).getCommonDb().getSelectedGroupId();
				onSelectedGroupChanged(grId);
			}
			return ret;
		}


		public static void sendBroadcast(Context context, IGroupId tts) {
			// The group travels as a Parcelable extra under IGroupId's simple name, the same key
			// onReceiveRegistered reads.
			sendBroadcast(context, new Intent(ACTION)
				.putExtra(IGroupId.class.getSimpleName(), tts));
		}
		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			IGroupId grId = intent.getParcelableExtra(IGroupId.class.getSimpleName());
			onSelectedGroupChanged(grId);
		}

		public abstract void onSelectedGroupChanged(IGroupId gr);
	}

	/**
	 * Carries no payload; listeners read the new infos from CommonDb themselves.
	 */
	public static abstract class OnAvailTtInfosChangedReceiver extends BaseLocalReceiverProt {
		private static final String ACTION = OnAvailTtInfosChangedReceiver.class.getName() + ".ACTION";

		public OnAvailTtInfosChangedReceiver() {
			super(ACTION);
		}

		public boolean register(Context context, boolean sendBroadcastIfAlreadyDone) {
			// On success, and if asked, the listener is called at once so it can catch up with the
			// current state.
			boolean ret = super.register(context);
			if (ret && sendBroadcastIfAlreadyDone) {
				onAvailTtInfosChanged();
			}
			return ret;
		}


		public static void sendBroadcast(Context context) {
			sendBroadcast(context, new Intent(ACTION));
		}
		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			onAvailTtInfosChanged();
		}

		public abstract void onAvailTtInfosChanged();
	}
}
