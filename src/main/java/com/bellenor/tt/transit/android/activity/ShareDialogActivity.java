/*
 * Shows a grid of apps that can share a piece of text, and optionally add an event to a calendar,
 * then launches the chosen app and closes. onCreate starts one background task whose GetItemsParam
 * queries the package manager and builds one Item per target activity in a fixed group order:
 * calendar, SMS, mail, then the other plain-text share targets. It also removes duplicates across
 * those groups. The task hands an immutable list back through onTaskCompleted, which swaps the
 * loading view for the grid or shows an empty or failure message. The grid's Adapter reads the
 * activity's items field directly, so items must be replaced before notifyDataSetChanged is
 * called.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.StringUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class ShareDialogActivity extends BaseActivity implements TaskInterfaces.ITaskResultListener {
	
	/**
	 * Analytics category used by every event this screen sends: show, back and item tap.
	 */
	public static final String GA_CATEGORY = "Share";
	
	/**
	 * Name under which the item-loading task is registered with the task handler; onCreate checks
	 * it to avoid a second load after recreation, and onTaskCompleted matches on it.
	 */
	private static final String TASK_GET_ITEMS = "TASK_GET_ITEMS";
	
	private LoadingView loadingView;
	private GridView gridView;
	
	private GlobalContext gct;
	
	private ShareDialogActivityParam activityParam;
	
	/**
	 * Starts empty so the adapter reports zero rows until the task delivers a non-empty list.
	 */
	private ImmutableList<Item> items = ImmutableList.of();
	
	private Adapter adapter;
	
	/**
	 * Share request passed in through the launching intent; when calendar data is present,
	 * calendar-app targets are listed first.
	 */
	public static class ShareDialogActivityParam extends ApiBase.ApiParcelable {
		
		public static final ApiBase.ApiCreator<ShareDialogActivityParam> CREATOR = new ApiBase.ApiCreator<ShareDialogActivityParam>() {
			@Override
			public ShareDialogActivityParam create(ApiDataIO.ApiDataInput in) { return new ShareDialogActivityParam(in); }
			@Override
			public ShareDialogActivityParam[] newArray(int size) { return new ShareDialogActivityParam[size]; }
		};

		public final String mailSubject;
		public final String defaultText;
		public final CalendarData optCaledarData;
		
		public ShareDialogActivityParam(String mailSubject, String defaultText, CalendarData optCaledarData) {
			super();
			this.mailSubject = mailSubject;
			this.defaultText = defaultText;
			this.optCaledarData = optCaledarData;
		}

		/**
		 * Reads fields in the order save writes them (subject, text, optional calendar data);
		 * changing one side without the other corrupts the restored object.
		 */
		public ShareDialogActivityParam(ApiDataIO.ApiDataInput in) {
			mailSubject = in.readString();
			defaultText = in.readString();
			optCaledarData = in.readOptObject(CalendarData.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(mailSubject);
			out.write(defaultText);
			out.writeOpt(optCaledarData, flags);
		}
	}
	
	/**
	 * The extra key must match the one onCreate reads back with getParcelableExtra.
	 */
	public static Intent createIntent(Context context, ShareDialogActivityParam activityParam) {
		return new Intent(context, ShareDialogActivity.class)
			.putExtra("ShareDialogActivity", activityParam);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_dialog_activity);
		
		loadingView = (LoadingView)findViewById(R.id.loading_view);
		gridView = (GridView)findViewById(R.id.grid_view);
		
		gct = GlobalContext.get();
		
		activityParam = getIntent().getParcelableExtra("ShareDialogActivity");
		
		adapter = new Adapter();
		
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The result becomes OK only when an app is picked; onCreate sets CANCELED as the
				// default, so leaving without a pick reports a cancel.
				setResult(RESULT_OK);
				
				final Item item = adapter.getItem(position);
				
				// The chosen intent's string form is logged as the event label, so the picked
				// target shows up in analytics.
				gct.getAnalytics().sendEvent(GA_CATEGORY, "OnTap:ListItem", item.getIntent().toString(), 0L);
				
				startActivity(item.getIntent());
				
				finish();
			}
		});
		
		// savedInstanceState is non-null after any recreation because onSaveInstanceState always
		// stores a value, so the show event is sent only on first creation.
		if (savedInstanceState == null)
			gct.getAnalytics().sendEvent(GA_CATEGORY, "OnShow", "", 0L);
		
		// After recreation the task may already be registered, and starting it again would load
		// twice. The loading state is therefore set up only when no task of this name exists.
		if (!getTaskHandler().containsTask(TASK_GET_ITEMS)) {
			loadingView.setVisibility(View.VISIBLE);
			loadingView.setProgresBarVisible(true);
			loadingView.setText(R.string.loading);
			gridView.setVisibility(View.GONE);
			
			getTaskHandler().executeTask(TASK_GET_ITEMS, new GetItemsParam(activityParam), null, false);
		}
		
		// Default result until an item click replaces it with OK.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("tmp", true); // nemuzu tu nic dat, takze davame randomni hodnotu, aby byl zachovan jeden cyklus onCreate
	}
	
	@Override
	public void onBackPressed() {
		gct.getAnalytics().sendEvent(GA_CATEGORY, "OnBack", "", 0L);
		
		super.onBackPressed();
	}
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle routerParam) {
		// Three outcomes. A valid non-empty list fills the grid, and a valid empty list shows the
		// no-apps text. An invalid result shows the failure text. In the last two cases the
		// progress bar is hidden so the text reads as final.
		if (taskName.equals(TASK_GET_ITEMS)) {
			GetItemsResult taskResult = (GetItemsResult)result;
			
			if (taskResult.isValidResult()) {
				if (taskResult.getItems().size() > 0) {
					loadingView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					
					items = taskResult.getItems();
					adapter.notifyDataSetChanged();
				} else {
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setProgresBarVisible(false);
					loadingView.setText(getString(R.string.share_no_apps));
					gridView.setVisibility(View.GONE);
				}
			} else {
				loadingView.setVisibility(View.VISIBLE);
				loadingView.setProgresBarVisible(false);
				loadingView.setText(getString(R.string.share_failed));
				gridView.setVisibility(View.GONE);
			}
		} else {
			// Any other task name is unexpected on this screen and fails loudly.
			throw new Exceptions.NotImplementedException();
		}
	}
	
	@Override
	public String getOptTrackScreenName() {
		return null;
	}
	
	/**
	 * Backs the grid directly with the activity's items field, so getCount and getItem reflect
	 * whichever list was last assigned.
	 */
	private class Adapter extends BaseAdapter {
		private PackageManager pm;
		
		public Adapter() {
			pm = getPackageManager();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Item getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used: every row reports 0 and clicks are resolved by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is passed in, and its
			// ViewHolder is kept in the tag so reuse skips the findViewById lookups.
			ViewHolder holder;
	        if (convertView == null) {
	        	convertView = getLayoutInflater().inflate(R.layout.share_dialog_item, parent, false);
	        	holder = new ViewHolder(convertView);
	        	convertView.setTag(holder);
	        } else {
	                holder = (ViewHolder) convertView.getTag();
	        }
	        
	        final Item item = getItem(position);
	        
	        holder.text.setText(item.getName());
	        holder.icon.setImageDrawable(item.getIcon());
	        
			return convertView;
		}
		
		private class ViewHolder {
	        public final TextView text;
	        public final ImageView icon;
	        
	        public ViewHolder(View view) {
	            text = (TextView)view.findViewById(R.id.text);
	            icon = (ImageView)view.findViewById(R.id.icon);
	        }
	    }
	}
	
	/**
	 * One launch target: the ready-to-start intent plus the label and icon loaded once from the
	 * package manager at construction, so binding a row does not query it again.
	 */
	private static class Item implements Comparable<Item> {
		private final Intent intent;
		private final CharSequence name;
		private final Drawable icon;

		public Item(PackageManager pm, ResolveInfo resolveInfo, Intent intent) {
			this.intent = intent;
			this.name = resolveInfo.loadLabel(pm);
			this.icon = resolveInfo.loadIcon(pm);
		}
		
		public Intent getIntent() {
			return intent;
		}
		
		public CharSequence getName() {
			return name;
		}
		
		public Drawable getIcon() {
			return icon;
		}
		
		@Override
		public int compareTo(Item another) {
			// Orders by label text with String.compareTo, which is case-sensitive; for example
			// "Zebra" sorts before "apple".
			return name.toString().compareTo(another.name.toString());
		}
	}
	
	/**
	 * Event details forwarded to IntentUtils.createIntentAddToCalendar; they are written in the
	 * order title, description, begin, end, location, and the reading constructor must follow it.
	 */
	public static class CalendarData extends ApiBase.ApiParcelable  {
		
		public static final ApiBase.ApiCreator<CalendarData> CREATOR = new ApiBase.ApiCreator<CalendarData>() {
			@Override
			public CalendarData create(ApiDataIO.ApiDataInput in) { return new CalendarData(in); }
			@Override
			public CalendarData[] newArray(int size) { return new CalendarData[size]; }
		};
		
		public final String title;
		public final String description;
		public final DateTime beginTime;
		public final DateTime endTime;
		public final String eventLocation;
		
		public CalendarData(String title, String description, DateTime beginTime, DateTime endTime, String eventLocation) {
			this.title = title;
			this.description = description;
			this.beginTime = beginTime;
			this.endTime = endTime;
			this.eventLocation = eventLocation;
		}

		public CalendarData(ApiDataIO.ApiDataInput in) {
			title = in.readString();
			description = in.readString();
			beginTime = in.readDateTime();
			endTime = in.readDateTime();
			eventLocation = in.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(title);
			out.write(description);
			out.write(beginTime);
			out.write(endTime);
			out.write(eventLocation);
		}
	}

	
	/**
	 * Task input that carries the share request; createResultUncached builds the whole item list
	 * from it and from the task context's Android context.
	 */
	private static class GetItemsParam extends TaskCommon.TaskParam {
		private final ShareDialogActivityParam activityParam;
		
		public GetItemsParam(ShareDialogActivityParam activityParam) {
			this.activityParam = activityParam;
		}
		
		@Override
		public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext taskContext) {
			return DEFAULT_EXECUTION_SETTINGS;
		}

		@Override
		public GetItemsResult createResultUncached(TaskInterfaces.ITaskContext taskContext, TaskInterfaces.ITask task) throws TaskErrors.TaskException {
			try {
				final Context ctx = taskContext.getAndroidContext();

				String defaultText = activityParam.defaultText;
				
				// Accents are stripped before the footer is appended, so SMS targets get the bare
				// text without the footer, while mail and general share targets get the footer.
				String defaultTextWithoutAccents = StringUtils.removeAccents(defaultText);
				
				// The footer template's ^app_name^ and ^app_url^ placeholders are replaced with
				// the app name and web address string resources.
				defaultText = defaultText + "\n\n" + ctx.getString(R.string.share_def_text_footer)
						.replace("^app_name^", ctx.getString(R.string.app_name))
						.replace("^app_url^", ctx.getString(R.string.app_www));
				
				final String subject = activityParam.mailSubject;

				// These two sets are shared by all addItems calls: componentNames keeps any
				// activity from appearing twice, and packageNames records packages claimed by
				// earlier groups.
				final List<Item> itemsNew1 = new ArrayList<Item>();
				final HashSet<String> componentNames = new HashSet<String>();
				final HashSet<String> packageNames = new HashSet<String>();

				// A single plain-text send query; its results are reused and filtered by the SMS,
				// mail and share loaders instead of querying again.
				Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
				targetShareIntent.setType("text/plain");
				targetShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, defaultText);
				
				final List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(targetShareIntent, 0);
				
				// The order of these calls fixes the on-screen order: calendar, SMS, mail, then
				// remaining share targets, each group sorted by label on its own.
				if (activityParam.optCaledarData != null) {
					final List<Item> itemsCalendar = loadItemsCalendar(ctx, activityParam.optCaledarData);
					addItems(itemsCalendar, itemsNew1, componentNames, packageNames, true);
				}
				
				final List<Item> itemsSms = loadItemsSms(ctx, defaultTextWithoutAccents, resInfoList);
				addItems(itemsSms, itemsNew1, componentNames, packageNames, true);

				final List<Item> itemsMail = loadItemsMail(ctx, subject, defaultText, resInfoList);
				addItems(itemsMail, itemsNew1, componentNames, packageNames, true);
				
				final List<Item> itemsShare = loadItemsShare(ctx, targetShareIntent, resInfoList);
				// With checkPackages false, any app already listed in an earlier group is left out
				// here entirely, not only the same activity.
				addItems(itemsShare, itemsNew1, componentNames, packageNames, false);
				
				// ImmutableList.copyOf freezes the list before it reaches the UI.
				return new GetItemsResult(this, TaskErrors.BaseError.createOk(this, task), ImmutableList.copyOf(itemsNew1));
			} catch (Exception e) {
				// Any failure while querying or building items becomes an unknown-error result
				// with null items instead of propagating.
				return new GetItemsResult(this, TaskErrors.BaseError.createUnknown(TaskErrors.TaskErrorDebugInfo.createErr(this, task, e, "")), null);
			}
		}

		@Override
		public GetItemsResult createErrorResult(TaskInterfaces.ITaskContext taskContext, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
			return new GetItemsResult(this, error, null);
		}
		
		// With checkPackages set, the items' packages are recorded; otherwise items from already recorded packages are skipped.
		private static void addItems(List<Item> addingItems, List<Item> toItems, HashSet<String> componentNames, HashSet<String> packageNames,
				boolean checkPackages) {
			for (Item item : addingItems) {
				// Items without an explicit component are dropped, since both deduplication keys
				// come from the component.
				if (item.getIntent().getComponent() == null)
					continue;
				
				final String componentFlatten = item.getIntent().getComponent().flattenToShortString();
				
				// Example: the SMS pass adds p/.Send and records package p. In the share pass,
				// p/.Send fails the component check and p/.Other fails the package check, while
				// q/.Share is added.
				if (!componentNames.contains(componentFlatten) &&
						(checkPackages || !packageNames.contains(item.getIntent().getComponent().getPackageName()))) {
					toItems.add(item);
					componentNames.add(componentFlatten);
					
					if (checkPackages)
						packageNames.add(item.getIntent().getComponent().getPackageName());
				}
			}
		}
		
		/**
		 * Mail targets are chosen by package. Packages that resolve a mailto SENDTO query are
		 * collected first. Each ACTION_SEND activity in resInfoList from one of those packages
		 * then gets an intent with the subject and the text converted from HTML through
		 * CustomHtml.
		 */
		private static List<Item> loadItemsMail(Context ctx, String mailSubject, String mailText, List<ResolveInfo> resInfoList) {
			final Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", "example@example.com", null));

			final List<ResolveInfo> mailApps = ctx.getPackageManager().queryIntentActivities(mailIntent, 0);

			final HashSet<String> okApps = new HashSet<String>();
			for (ResolveInfo mailApp : mailApps) {
				if (mailApp.activityInfo != null && mailApp.activityInfo.packageName != null && mailApp.activityInfo.name != null) {
					okApps.add(mailApp.activityInfo.packageName);
				}
			}
			
			final PackageManager pm = ctx.getPackageManager();
	        final List<Item> items = new ArrayList<Item>();
	        
	        final Intent sendIntentGeneric = new Intent(android.content.Intent.ACTION_SEND);
	        sendIntentGeneric.setType("text/plain");
	        sendIntentGeneric.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
	        sendIntentGeneric.putExtra(android.content.Intent.EXTRA_TEXT, CustomHtml.fromHtml(ctx, mailText));

			for (ResolveInfo resInfo : resInfoList) {
				if (resInfo.activityInfo != null && resInfo.activityInfo.packageName != null && resInfo.activityInfo.name != null && okApps.contains(resInfo.activityInfo.packageName)) {
					final ComponentName cmp = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
					// Each item gets its own copy of the template, so setting the component does
					// not touch the other items.
					final Intent sendIntentNew = new Intent(sendIntentGeneric);
					sendIntentNew.setComponent(cmp);
					items.add(new Item(pm, resInfo, sendIntentNew));
				}
			}
			Collections.sort(items);
	        return items;
		}
		
		/**
		 * Same package-filtering scheme as the mail loader, with packages found by a VIEW query on
		 * an sms: URI; the chosen send intents carry only the accent-free text.
		 */
		private static List<Item> loadItemsSms(Context ctx, String smsText, List<ResolveInfo> resInfoList) {
			final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:"));
			smsIntent.putExtra("sms_body", smsText);

			final List<ResolveInfo> smsApps = ctx.getPackageManager().queryIntentActivities(smsIntent, 0);

			final HashSet<String> okApps = new HashSet<String>();
			for (ResolveInfo smsApp : smsApps) {
				if (smsApp.activityInfo != null && smsApp.activityInfo.packageName != null && smsApp.activityInfo.name != null) {
					// The ComponentName is built and its package read back, which gives the same
					// packageName as the resolved activity.
					okApps.add((new ComponentName(smsApp.activityInfo.packageName, smsApp.activityInfo.name)).getPackageName());
				}
			}
			
			final List<Item> items = new ArrayList<Item>();
			final PackageManager pm = ctx.getPackageManager();
			
			
	        final Intent sendIntentGeneric = new Intent(android.content.Intent.ACTION_SEND);
	        sendIntentGeneric.setType("text/plain");
	        sendIntentGeneric.putExtra(android.content.Intent.EXTRA_TEXT, smsText);

	        for (ResolveInfo resInfo : resInfoList) {
	        	if (resInfo.activityInfo != null && resInfo.activityInfo.packageName != null && resInfo.activityInfo.name != null && okApps.contains(resInfo.activityInfo.packageName)) {
					final ComponentName cmp = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
					final Intent sendIntentNew = new Intent(sendIntentGeneric);
					sendIntentNew.setComponent(cmp);
					items.add(new Item(pm, resInfo, sendIntentNew));
				}
			}
			
			Collections.sort(items);
			return items;
		}
		
		/**
		 * Calendar targets come straight from resolving the add-to-calendar intent; unlike the
		 * other loaders they do not use the share query results.
		 */
		private static List<Item> loadItemsCalendar(Context ctx, CalendarData calendarData) {
			final Intent calendarIntentGeneric = IntentUtils.createIntentAddToCalendar(ctx.getResources(), calendarData.title, calendarData.description,
					calendarData.beginTime, calendarData.endTime, calendarData.eventLocation);

			final PackageManager pm = ctx.getPackageManager();
			final List<ResolveInfo> chatApps = pm.queryIntentActivities(calendarIntentGeneric, 0);
			final List<Item> items = new ArrayList<Item>();
	        for (ResolveInfo resInfo : chatApps) {
	        	if (resInfo.activityInfo == null || resInfo.activityInfo.packageName == null)
	        		continue;

	        	final ActivityInfo activity = resInfo.activityInfo;

	        	final Intent calendarIntentNew = new Intent(calendarIntentGeneric);
				// Package and class are both set on each copy so it opens exactly the resolved
				// activity; setClassName also sets the component that addItems keys on.
				calendarIntentNew.setPackage(activity.packageName);
				calendarIntentNew.setClassName(activity.packageName, activity.name);
				
				items.add(new Item(pm, resInfo, calendarIntentNew));
			}
	        Collections.sort(items);
	        return items;
		}
		
		/**
		 * Keeps, from the share query results, only activities whose package is in the fixed list
		 * below, in query order and without sorting.
		 */
		private static List<Item> loadItemsSocialNetworks(Context ctx, String smsText, List<ResolveInfo> resInfoList) {
			final Intent sendIntentGeneric = new Intent(android.content.Intent.ACTION_SEND);
	        sendIntentGeneric.setType("text/plain");
	        sendIntentGeneric.putExtra(android.content.Intent.EXTRA_TEXT, smsText);
	        
			final PackageManager pm = ctx.getPackageManager();
	        final List<Item> items = new ArrayList<Item>();

	        for (ResolveInfo resInfo : resInfoList) {
	        	if (resInfo.activityInfo == null || resInfo.activityInfo.packageName == null)
	        		continue;
	        	
	        	final ActivityInfo activity = resInfo.activityInfo;
	        	
	        	switch (activity.packageName) {
	        	case "com.seesmic":
	        	case "com.twitter.android":
	        	case "com.google.android.apps.plus":
	        	case "com.handmark.tweetcaster":
	        	case "com.facebook.katana":
					final Intent sendIntentNew = new Intent(sendIntentGeneric);
					sendIntentNew.setPackage(activity.packageName);
					sendIntentNew.setClassName(activity.packageName, activity.name);
					items.add(new Item(pm, resInfo, sendIntentNew));
					break;
	        	}
			}

			return items;
		}
		
		/**
		 * Every plain-text share target becomes an item; overlap with earlier groups is removed
		 * afterwards by addItems, not here.
		 */
		private static List<Item> loadItemsShare(Context ctx, Intent targetShareIntent, List<ResolveInfo> resInfoList) {
	        final PackageManager pm = ctx.getPackageManager();
	        final List<Item> items = new ArrayList<Item>();

	        for (ResolveInfo resInfo : resInfoList) {
	        	if (resInfo.activityInfo == null || resInfo.activityInfo.packageName == null)
	        		continue;
	        	
	        	final ActivityInfo activity = resInfo.activityInfo;
	        	
				final Intent sendIntentNew = new Intent(targetShareIntent);
				sendIntentNew.setPackage(activity.packageName);
				sendIntentNew.setClassName(activity.packageName, activity.name);
				items.add(new Item(pm, resInfo, sendIntentNew));
			}
	        Collections.sort(items);
	        return items;
		}
	}
	
	/**
	 * Items are null when the load failed; onTaskCompleted checks isValidResult before reading the
	 * list.
	 */
	private static class GetItemsResult extends TaskCommon.TaskResult<GetItemsParam> {
		private final ImmutableList<Item> items;
		
		public GetItemsResult(GetItemsParam param, TaskErrors.ITaskError error, ImmutableList<Item> items) {
			super(param, error);
			this.items = items;
		}
		
		public ImmutableList<Item> getItems() {
			return items;
		}
	}
}
