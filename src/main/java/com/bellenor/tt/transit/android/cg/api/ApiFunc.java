/*
 * Serves a timetable API as an Android Binder. It scans storage for ".cg" timetable files, keeps
 * one loaded timetable per ident, and hands out integer handles for timetable groups and for the
 * autocomplete, journey-search and departure-search objects built on those groups. Groups and
 * timetables are reference counted: every group handle and every dependent handle holds a load
 * count, and releasing the last one unloads them. removeTimetable tears down everything that
 * depends on a timetable whose file vanished or changed. Synchronized calls share the handle maps
 * under the object lock. Web-service queries run outside that lock and retry on failure. Downloads
 * stream into a temp directory, pass a CRC check and are renamed into place, where the next scan
 * finds them.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.util.Log;

import com.bellenor.tt.transit.android.TtLicenses;
import com.bellenor.tt.transit.android.cg.api.ApiAndroidService.ApiUserInfo;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiFuncErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiHandleErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiWcfGetParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireAcHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireAcHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireFdHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireFdHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireFjHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireFjHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireGroupHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiAcquireGroupHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDeleteFileParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDeleteFileResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDownloadFileParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiDownloadFileResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindDeparturesParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindDeparturesResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindJourneysParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiFindJourneysResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAcSuggestionsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAcSuggestionsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAvailTtsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetAvailTtsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetDelayInfoParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetDelayInfoResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetPoiParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetPoiResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTripDetailsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTripDetailsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtCatsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtCatsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosByIdentsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtInfosResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtVersionsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetTtVersionsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetVehicleCatsParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiGetVehicleCatsResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseAcHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseAcHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseFdHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseFdHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseFjHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseFjHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseGroupHandleParam;
import com.bellenor.tt.transit.android.cg.api.ApiClasses.ApiReleaseGroupHandleResult;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiLocPoint;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiPoi;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTripDetail;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiVehicleCat;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg.ApiFdResult;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg.ApiFdResult.ApiFdResultErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjResult;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjResult.ApiFjResultErrorCode;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjResult.ApiFjResultWarningCode;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo.ApiDataCompatibilityType;
import com.bellenor.tt.transit.android.cg.api.AutoCompleteGroup.ApiAcSuggetsionsResult;
import com.bellenor.tt.transit.android.cg.api.Timetable.TimetableLoadException;
import com.bellenor.tt.transit.android.cg.api.Timetable.TimetablePart;
import com.bellenor.tt.transit.android.cg.api.Utility.HandleGenerator;
import com.bellenor.tt.transit.android.cg.base.BaseCommon.GroupPoi;
import com.bellenor.tt.transit.android.cg.base.BaseCommon.GroupPoiGroup;
import com.bellenor.tt.transit.android.cg.base.BaseCommon.Poi;
import com.bellenor.tt.transit.android.cg.base.BaseTtDef.TtDef;
import com.bellenor.tt.transit.android.cg.base.BaseTtDef.TtDef.eDataCompatibilityType;
import com.bellenor.tt.transit.android.cg.base.BaseUtility;
import com.bellenor.tt.transit.android.ws.WsHosts;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiFunc extends Binder
{
	/**
	 * Thrown by getGroup when a group handle is unknown or its timetables fail to load; each
	 * caller turns it into HANDLE_NOT_VALID in its result.
	 */
	private static class HandleNotValidException extends Exception { private static final long serialVersionUID = -2508699608363431455L; }
	/**
	 * Thrown from the download loop when the ident was flagged by cancelFileDownload; downloadFile
	 * turns it into OPERATION_CANCELED.
	 */
	private static class OperationCancelException extends Exception { private static final long serialVersionUID = -4830755990097584732L; }
	/**
	 * Accepts only names ending in ".cg", so the ".cgt" temp files written during downloads are
	 * never picked up by a scan.
	 */
	private static final FilenameFilter FILE_NAME_FILTER_CG = new FilenameFilter ()
	{
		@Override
		public boolean accept (File dir, String name)
		{
			return name.endsWith(".cg");
		}
	};
	/**
	 * Passed to Context.getDir, which creates the app-private directory on first use; this
	 * directory is scanned and can also be a download target.
	 */
	private static final String DATA_DIR_INTERNAL = "cg";
	/**
	 * Appended to the external storage root; the same directory is scanned by updateIdentTtMap and
	 * written by attemptDownloadFile.
	 */
	private static final String DATA_DIR_EXTERNAL = "/Android/data/com.bellenor.tt.transit.android/files/cg";
	/**
	 * Temp directories hold only in-progress downloads. Each sits on the same storage as its final
	 * directory so renameTo can move the finished file without copying it.
	 */
	private static final String DATA_DIR_INTERNAL_TEMP = "cgtemp";
	private static final String DATA_DIR_EXTERNAL_TEMP = "/Android/data/com.bellenor.tt.transit.android/files/cgtemp";
	
	/**
	 * Broadcast action sent during downloads; the extras below carry the ident, the bytes written
	 * so far as an int, and the content length, which is -1 when the server sends none.
	 */
	public static final String DOWNLOADING_FILE_PROGRESS_UPDATE = "com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE";
	public static final String DOWNLOADING_FILE_PROGRESS_UPDATE_IDENT = "com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE_IDENT";
	public static final String DOWNLOADING_FILE_PROGRESS_UPDATE_PROGRESS = "com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE_PROGRESS";
	public static final String DOWNLOADING_FILE_PROGRESS_UPDATE_MAX = "com.bellenor.tt.transit.android.cg.api.DOWNLOADING_FILE_PROGRESS_UPDATE_MAX";
	
	
	/**
	 * Used for getDir, the license lookups and sending progress broadcasts.
	 */
	private final Context appContext;
	
	/**
	 * One generator issues the handles for every map below; each kind of handle is looked up only
	 * in its own map.
	 */
	private final HandleGenerator handleGenerator = new HandleGenerator();
	/**
	 * Holds at most one timetable per ident: the newest version seen by the last scan.
	 */
	private final Map<String, Timetable> identTtMap = new HashMap<String, Timetable>();
	/**
	 * Timetable handles whose values are idents in identTtMap; removeTimetable drops them together
	 * with the timetable.
	 */
	private final Map<Integer, String> ttHandleIdentMap = new HashMap<Integer, String>();
	/**
	 * Group key is the idents joined with "|" in the requested order, so ["A","B"] gives "A|B",
	 * which is a different group from "B|A". Each group holds one load count on each of its
	 * timetables.
	 */
	private final Map<String, Group> identsGroupMap = new HashMap<String, Group>();
	/**
	 * Many handles can map to one key, and each handle holds one load count on its group. Every
	 * value stays a key of identsGroupMap, because groups are removed only at zero count or
	 * together with their handles in removeTimetable.
	 */
	private final Map<Integer, String> groupHandleIdentsMap = new HashMap<Integer, String>();
	/**
	 * The ac, fj and fd handles each own their object and each hold one load count on that
	 * object's group.
	 */
	private final Map<Integer, AutoCompleteGroup> acGroupHandleMap = new HashMap<Integer, AutoCompleteGroup>();
	private final Map<Integer, FindJourneysAlg> fjHandleMap = new HashMap<Integer, FindJourneysAlg>();
	private final Map<Integer, FindDeparturesAlg> fdHandleMap = new HashMap<Integer, FindDeparturesAlg>();
	
	/**
	 * Idents whose running download should stop. The set is guarded by its own monitor, not the
	 * object lock, so cancelFileDownload can run while downloadFile holds that lock for the whole
	 * transfer.
	 */
	private final Set<String> cancelIdentsDownloading = new HashSet<String>();
	
	public ApiFunc(Context appContext)
	{
		this.appContext = appContext;
	}
	
	/**
	 * Disposes in dependency order (search and autocomplete objects, then groups, then timetables)
	 * and skips the load counts, since everything is dropped. Every handle issued earlier becomes
	 * invalid.
	 */
	public synchronized void closeAllHandles()
	{
		for (Entry<Integer, FindDeparturesAlg> p : fdHandleMap.entrySet())
			p.getValue().dispose();
		fdHandleMap.clear();
		for (Entry<Integer, FindJourneysAlg> p : fjHandleMap.entrySet())
			p.getValue().dispose();
		fjHandleMap.clear();
		for (Entry<Integer, AutoCompleteGroup> p : acGroupHandleMap.entrySet())
			p.getValue().dispose();
		acGroupHandleMap.clear();
		groupHandleIdentsMap.clear(); // contains only handles to identsGroupMap
		for (Entry<String, Group> p : identsGroupMap.entrySet())
			p.getValue().dispose();
		identsGroupMap.clear();
		ttHandleIdentMap.clear(); // contains only handles to identTtMap
		for (Entry<String, Timetable> p : identTtMap.entrySet())
			p.getValue().dispose();
		identTtMap.clear();
	}
	
	/**
	 * Rescans storage first so the list matches the files on disk, then describes each loaded
	 * timetable sorted by its name in the requested language.
	 */
	public synchronized ApiGetAvailTtsResult getAvailTts(final ApiGetAvailTtsParam param)
	{
		try
		{
			updateIdentTtMap();
			
			List<ApiTtInfo> ttInfos = new ArrayList<ApiTtInfo>();
			// ttDef's compatibility enum is mapped to ApiDataCompatibilityType by ordinal, so both
			// enums must declare their constants in the same order.
			ApiDataCompatibilityType[] dataCompatibilityTypes = ApiDataCompatibilityType.values();
			
			List<Timetable> tts = new ArrayList<Timetable>(identTtMap.values());
			final String langAbbrev = param.getLangAbbrev(); 
			// PRIMARY strength makes the default-locale collator ignore case and accent
			// differences when ordering names.
			final Collator c = Collator.getInstance();
			c.setStrength(Collator.PRIMARY);
			Collections.sort(tts, new Comparator<Timetable>()
			{
				@Override
				public int compare (Timetable object1, Timetable object2)
				{
					String name1 = (object1.getTtDef().getName(object1.getLangIndex(langAbbrev)));
					String name2 = (object2.getTtDef().getName(object2.getLangIndex(langAbbrev)));
					return c.compare(name1, name2);
				}
			});
			
			// The language index is looked up per timetable, because each timetable resolves the
			// language abbreviation against its own language list.
			for (Timetable tt : tts)
			{
				TtDef ttDef = tt.getTtDef();
				int langIndex = tt.getLangIndex(param.getLangAbbrev());
				ttInfos.add(new ApiTtInfo(ttDef.getIdent(), ttDef.getAbbrev(langIndex), ttDef.getName(langIndex), ttDef.getVersionDateTime(), ttDef.getFirstDay(),
						ttDef.getLastDay(), ttDef.getLastDayBeforeChange(), ttDef.getProductId(),
						new ApiLocPoint(ttDef.getTtLocPoint()), ttDef.getTtZoomLevel(),
						Utility.loadImageFromTtDef(ttDef.getTtIconIndex(), ttDef, param.getScreenDensity()),
						ttDef.getMemBytesCount(), dataCompatibilityTypes[ttDef.getDataCompatibilityType().ordinal()], ttDef.getDataCompatibilityMessage(langIndex), tt.getFileSize(),
						ttDef.getProviderName(langIndex)));
			}
			
			return new ApiGetAvailTtsResult(ImmutableList.copyOf(ttInfos));
		}
		catch (Exception ex)
		{
			return new ApiGetAvailTtsResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Works in two passes. The first validates every ident, and the second registers handles and
	 * builds the group key. Any ITEM_NOT_FOUND or INCOMPATIBLE result returns before the handle
	 * maps are touched.
	 */
	public synchronized ApiAcquireGroupHandleResult acquireGroupHandle(ApiAcquireGroupHandleParam param)
	{
		try
		{
			Timetable[] tts = new Timetable[param.getTtIdents().size()];

			String idents = ""; String warningMessage = null;
			for (int i = 0; i < tts.length; i++)
			{
				final String ident = param.getTtIdents().get(i);
				// An ident missing from the map triggers a rescan before the method gives up, so a
				// file downloaded since the last scan is still found.
				if (!identTtMap.containsKey(ident))
					updateIdentTtMap();
				if (!identTtMap.containsKey(ident))
					return new ApiAcquireGroupHandleResult(ApiFuncErrorCode.ITEM_NOT_FOUND);
				
				Timetable tt = identTtMap.get(ident);
				TtDef ttDef = tt.getTtDef();
				if (ttDef.getDataCompatibilityType() == eDataCompatibilityType.INCOMPATIBLE)
					return new ApiAcquireGroupHandleResult(ApiFuncErrorCode.FATAL_ERROR, ttDef.getDataCompatibilityMessage(tt.getLangIndex(param.getLangAbbrev())));
				// A timetable marked as compatible with warnings still gets a handle; if several
				// carry warnings, the last one's message is returned.
				if (ttDef.getDataCompatibilityType() == eDataCompatibilityType.COMPATIBLE_WITH_WARNS)
					warningMessage = ttDef.getDataCompatibilityMessage(tt.getLangIndex(param.getLangAbbrev()));
			}
			
			
			for (int i = 0; i < tts.length; i++)
			{
				final String ident = param.getTtIdents().get(i);
				
				Timetable tt = identTtMap.get(ident);
				
				// Registers one handle per timetable ident. removeTimetable and
				// closeAllHandles are what drop these entries.
				if (!ttHandleIdentMap.containsValue(ident))
					ttHandleIdentMap.put(handleGenerator.generateHandleId(), ident);
				tts[i] = tt;
				
				// Builds the key in request order, e.g. idents A, B, C give "A|B|C"; the last
				// ident gets no trailing separator.
				idents += ident;
				if (i < tts.length - 1) idents += "|";
			}
			
			// Timetable load counts are taken only when the group is created, so a group adds
			// exactly one count per timetable however many handles share it.
			if (!identsGroupMap.containsKey(idents))
			{
				for (int i = 0; i < tts.length; i++)
				{
					tts[i].incLoadCount(); // loaded only when the group is allocated
				}
				Group group = new Group(ImmutableList.copyOf(tts));
				identsGroupMap.put(idents, group);
			}
			
			// Example: acquiring "A|B" twice and then an fj handle on it leaves the group count at
			// 3 and the counts of A and B at 1 each. Releasing all three handles brings the group
			// to 0, which frees it and drops A and B to 0.
			Group group = identsGroupMap.get(idents);
			group.incLoadCount();  // loaded only when the group is allocated
			int newHandle = handleGenerator.generateHandleId();
			groupHandleIdentsMap.put(newHandle, idents);
			
			// A warning still comes with a valid handle; the caller must release it like any
			// other.
			return warningMessage != null ? new ApiAcquireGroupHandleResult(newHandle, warningMessage) : new ApiAcquireGroupHandleResult(newHandle);
		}
		catch (Exception ex)
		{
			return new ApiAcquireGroupHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * An unknown or already released handle still returns success, so releasing twice is harmless.
	 */
	public synchronized ApiReleaseGroupHandleResult releaseGroupHandle(ApiReleaseGroupHandleParam param)
	{
		try
		{
			if (groupHandleIdentsMap.containsKey(param.getHandle()))
			{
				Group group = identsGroupMap.get(groupHandleIdentsMap.get(param.getHandle()));
				
				// The handle is dropped before the decrement, because decGroupLoadCount may remove
				// and dispose the group once its count reaches zero.
				groupHandleIdentsMap.remove(param.getHandle());
				
				decGroupLoadCount(group);
			}
			
			return new ApiReleaseGroupHandleResult();
		}
		catch (Exception ex)
		{
			return new ApiReleaseGroupHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Returns one list per timetable, in group order, with each category in that timetable's own
	 * language; the group's base part must be loaded first.
	 */
	public synchronized ApiGetVehicleCatsResult getVehicleCats(ApiGetVehicleCatsParam param)
	{
		try
		{
			// getGroup loads the requested part. If loading fails it releases this handle, rescans
			// storage and throws HandleNotValidException.
			Group group = getGroup(param.getHandle(), param.getLangAbbrev(), param.getScreenDensity(), TimetablePart.TT_BASE);
			
			ImmutableList.Builder<ImmutableList<ApiVehicleCat>> b = new ImmutableList.Builder<ImmutableList<ApiVehicleCat>>();
			for (Timetable tt : group.getTts() )
			{
				int langIndex = tt.getLangIndex(param.getLangAbbrev());
				ImmutableList.Builder<ApiVehicleCat> b2 = new ImmutableList.Builder<ApiVehicleCat>();
				for (int i = 0; i < tt.getTtBase().getVehicleCats().getLength(); i++)
					b2.add(new ApiVehicleCat(tt.getTtBase(), i, langIndex, param.getScreenDensity()));
				b.add(b2.build());
			}
			
			return new ApiGetVehicleCatsResult(b.build());
		}
		catch (HandleNotValidException ex)
		{
			return new ApiGetVehicleCatsResult(ApiHandleErrorCode.HANDLE_NOT_VALID);
		}
		catch (Exception ex)
		{
			return new ApiGetVehicleCatsResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Only the first matching POI is returned; an id that matches nothing gives ITEM_NOT_FOUND.
	 */
	public synchronized ApiGetPoiResult getPoiGroup(ApiGetPoiParam param)
	{
		try
		{
			Group group = getGroup(param.getHandle(), param.getLangAbbrev(), param.getScreenDensity(), TimetablePart.TT_BASE);
			
			GroupPoi groupPoi = new GroupPoiGroup(group.getGroupBase(), param.getPoiId());
			if (groupPoi.getPois().size() > 0)
			{
				Poi p = groupPoi.getPois().get(0);
				return new ApiGetPoiResult(new ApiPoi(p.getTtBase(), p.getPoiCatIndex(), p.getPoiIndex(), group.getLangIndex(p.getTtBase(), param.getLangAbbrev()), param.getScreenDensity()));
			}
			else
				return new ApiGetPoiResult(ApiFuncErrorCode.ITEM_NOT_FOUND);
		}
		catch (HandleNotValidException ex)
		{
			return new ApiGetPoiResult(ApiHandleErrorCode.HANDLE_NOT_VALID);
		}
		catch (Exception ex)
		{
			return new ApiGetPoiResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * The autocomplete object gets one language index per timetable, in the same order as
	 * group.getTts(), plus the caller's place lists and POI category filters.
	 */
	public synchronized ApiAcquireAcHandleResult acquireAcGroupHandle(ApiAcquireAcHandleParam param)
	{
		try
		{
			Group group = getGroup(param.getHandle(), param.getLangAbbrev(), param.getScreenDensity(), TimetablePart.TT_BASE);
			
			int[] langInds = new int[group.getTts().size()]; 
			for (int i = 0; i < langInds.length; i++)
				langInds[i] = group.getTts().get(i).getLangIndex(param.getLangAbbrev()); 
			AutoCompleteGroup acGroup = new AutoCompleteGroup(group, langInds, param.getFavPlaces(), param.getHistPlaces(), param.getUserPlaces(), param.getSpecPlaces(), param.getPoiCatFlagsAny(), param.getPoiCatFlagsNone());
			
			int newHandle = handleGenerator.generateHandleId();
			acGroupHandleMap.put(newHandle, acGroup);
			
			// The count is taken only after the object and its handle exist, so a failure while
			// building it leaves the group count unchanged. releaseAcGroupHandle or
			// removeTimetable gives the count back.
			group.incLoadCount();  // loaded only when the ac group is allocated
			
			return new ApiAcquireAcHandleResult(newHandle);
		}
		catch (HandleNotValidException ex)
		{
			return new ApiAcquireAcHandleResult(ApiHandleErrorCode.HANDLE_NOT_VALID);
		}
		catch (Exception ex)
		{
			return new ApiAcquireAcHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public synchronized ApiReleaseAcHandleResult releaseAcGroupHandle(ApiReleaseAcHandleParam param)
	{
		try
		{
			if (acGroupHandleMap.containsKey(param.getHandle()))
			{
				// The handle is removed and the object disposed before the group count drops,
				// since that drop may dispose the group the object still points to.
				AutoCompleteGroup acGroup = acGroupHandleMap.get(param.getHandle());
				acGroupHandleMap.remove(param.getHandle());
				
				Group g = acGroup.getGroup();
				acGroup.dispose();
				decGroupLoadCount(g);
			}
			
			return new ApiReleaseAcHandleResult();
		}
		catch (Exception ex)
		{
			return new ApiReleaseAcHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public synchronized ApiGetAcSuggestionsResult getSuggestionsAcGroup(ApiGetAcSuggestionsParam param)
	{
		try
		{
			// Only the autocomplete map is checked here; the group is not reloaded, because the
			// handle's load count keeps it allocated.
			if (!acGroupHandleMap.containsKey(param.getHandle()))
				return new ApiGetAcSuggestionsResult(ApiHandleErrorCode.HANDLE_NOT_VALID);

			
			AutoCompleteGroup acGroup = acGroupHandleMap.get(param.getHandle());
			
			ApiAcSuggetsionsResult res = acGroup.getSuggestions(param.getText(), param.getCurrLocPoint(), param.getMaxResults(), param.getLangAbbrev(), acGroup.getGroup(), param.getScreenDensity());
			return new ApiGetAcSuggestionsResult(res.getSuggestions(), res.getIsMoreResults());
		}
		catch (Exception ex)
		{
			return new ApiGetAcSuggestionsResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Loads the TT_COMP part rather than TT_BASE, because the journey search works on that part.
	 */
	public synchronized ApiAcquireFjHandleResult acquireFjHandle(ApiAcquireFjHandleParam param)
	{
		try
		{
			Group group = getGroup(param.getHandle(), param.getLangAbbrev(), param.getScreenDensity(), TimetablePart.TT_COMP);
			
			FindJourneysAlg fjAlg = new FindJourneysAlg(group);
			int newHandle = handleGenerator.generateHandleId();
			fjHandleMap.put(newHandle, fjAlg);
			group.incLoadCount();  // loaded only when the findjourneys alg is allocated
			
			return new ApiAcquireFjHandleResult(newHandle);
		}
		catch (HandleNotValidException ex)
		{
			return new ApiAcquireFjHandleResult(ApiHandleErrorCode.HANDLE_NOT_VALID);
		}
		catch (Exception ex)
		{
			return new ApiAcquireFjHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public synchronized ApiReleaseFjHandleResult releaseFjHandle(ApiReleaseFjHandleParam param)
	{
		try
		{
			if (fjHandleMap.containsKey(param.getHandle()))
			{
				FindJourneysAlg fjAlg = fjHandleMap.get(param.getHandle());
				fjHandleMap.remove(param.getHandle());
				
				// The group is read before dispose so the count can still be given back after the
				// search object is gone.
				Group g = fjAlg.getGroup();
				fjAlg.dispose();
				decGroupLoadCount(g);
			}
			
			return new ApiReleaseFjHandleResult();
		}
		catch (Exception ex)
		{
			return new ApiReleaseFjHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public synchronized ApiFindJourneysResult findJourneys(ApiFindJourneysParam param)
	{
		try
		{
			if (!fjHandleMap.containsKey(param.getHandle()))
				return new ApiFindJourneysResult(ApiHandleErrorCode.HANDLE_NOT_VALID);

			FindJourneysAlg fjAlg = fjHandleMap.get(param.getHandle());
			// Licenses are checked on every search, not at acquire time. A failure comes back as a
			// normal result carrying LICENSE_NOT_VALID and an empty list, not as FATAL_ERROR.
			if (!checkLicenses(fjAlg.getGroup().getTts()))
				return new ApiFindJourneysResult(new ApiFjResult(ApiFjResultErrorCode.LICENSE_NOT_VALID, ApiFjResultWarningCode.NO_WARNING_CODE, ImmutableList.of()));
			
			ApiFjResult fjResult = fjAlg.findJourneys(param.getFjParams(), param.getLangAbbrev(), param.getScreenDensity());
			return new ApiFindJourneysResult(fjResult);
		}
		catch (Exception ex)
		{
			return new ApiFindJourneysResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Either every trip id resolves or nothing is returned: the first bad id ends the call with
	 * ITEM_NOT_FOUND, and no partial list is returned.
	 */
	public synchronized ApiGetTripDetailsResult getTripDetails(ApiGetTripDetailsParam param)
	{
		try
		{
			Group group = getGroup(param.getHandle(), param.getLangAbbrev(), param.getScreenDensity(), TimetablePart.TT_COMP);
			
			List<ApiTripDetail> tripDetails = new ArrayList<ApiTripDetail>();
			for (String encId : param.getTripIds())
			{
				Utility.TripId tripId = Utility.TripId.decodeTripId(encId);
				if (tripId == null) return new ApiGetTripDetailsResult(ApiFuncErrorCode.ITEM_NOT_FOUND);
				
				int ttIndex = group.getTtIndex(tripId.getTtIdent());
				// ttIndex is negative when the id's timetable is not in this group. The version
				// check rejects ids made against another version of the timetable: an id built
				// before a timetable's file was replaced by a newer download gives ITEM_NOT_FOUND.
				if (ttIndex < 0 || !group.getTts().get(ttIndex).getTtDef().getVersionDateTime().isEqual(tripId.getTtVersionDateTime()))
					return new ApiGetTripDetailsResult(ApiFuncErrorCode.ITEM_NOT_FOUND);
				
				tripDetails.add(new ApiTripDetail(group.getTts().get(ttIndex).getTtComp(),
						tripId.getTripIndex(), group.getLangIndex(tripId.getTtIdent(), param.getLangAbbrev()), param.getScreenDensity()));
			}
			
			return new ApiGetTripDetailsResult(ImmutableList.copyOf(tripDetails));
		}
		catch (HandleNotValidException ex)
		{
			return new ApiGetTripDetailsResult(ApiHandleErrorCode.HANDLE_NOT_VALID);
		}
		catch (Exception ex)
		{
			return new ApiGetTripDetailsResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public synchronized ApiAcquireFdHandleResult acquireFdHandle(ApiAcquireFdHandleParam param)
	{
		try
		{
			// Like acquireFjHandle, this loads TT_COMP and holds one group count until
			// releaseFdHandle or removeTimetable.
			Group group = getGroup(param.getHandle(), param.getLangAbbrev(), param.getScreenDensity(), TimetablePart.TT_COMP);
			
			FindDeparturesAlg fdAlg = new FindDeparturesAlg(group);
			int newHandle = handleGenerator.generateHandleId();
			fdHandleMap.put(newHandle, fdAlg);
			group.incLoadCount(); // loaded only when the finddepartures alg is allocated
			
			return new ApiAcquireFdHandleResult(newHandle);
		}
		catch (HandleNotValidException ex)
		{
			return new ApiAcquireFdHandleResult(ApiHandleErrorCode.HANDLE_NOT_VALID);
		}
		catch (Exception ex)
		{
			return new ApiAcquireFdHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public synchronized ApiReleaseFdHandleResult releaseFdHandle(ApiReleaseFdHandleParam param)
	{
		try
		{
			if (fdHandleMap.containsKey(param.getHandle()))
			{
				FindDeparturesAlg fdAlg = fdHandleMap.get(param.getHandle());
				fdHandleMap.remove(param.getHandle());
				
				// Read before dispose, as in releaseFjHandle, so the count can be returned to the
				// right group.
				Group g = fdAlg.getGroup();
				fdAlg.dispose();
				decGroupLoadCount(g);
			}
			
			return new ApiReleaseFdHandleResult();
		}
		catch (Exception ex)
		{
			return new ApiReleaseFdHandleResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}

	public synchronized ApiFindDeparturesResult findDepartures(ApiFindDeparturesParam param)
	{
		try
		{
			if (!fdHandleMap.containsKey(param.getHandle()))
				return new ApiFindDeparturesResult(ApiHandleErrorCode.HANDLE_NOT_VALID);

			FindDeparturesAlg fdAlg = fdHandleMap.get(param.getHandle());
			// Checked on every call, as in findJourneys; an invalid license gives an
			// LICENSE_NOT_VALID result with an empty list.
			if (!checkLicenses(fdAlg.getGroup().getTts()))
				return new ApiFindDeparturesResult(new ApiFdResult(ApiFdResultErrorCode.LICENSE_NOT_VALID, ImmutableList.of()));
			
			ApiFdResult fdResult = fdAlg.findDepartures(param.getFdParams(), param.getLangAbbrev(), param.getScreenDensity());
			return new ApiFindDeparturesResult(fdResult);
		}
		catch (Exception ex)
		{
			return new ApiFindDeparturesResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Not synchronized: it only queries the web service and touches none of the handle maps, so
	 * slow network calls do not block the timetable calls. A null user info makes
	 * queryAndroidService send a GET.
	 */
	public ApiGetTtCatsResult getTtCats(ApiGetTtCatsParam param)
	{
		try
		{
			return new ApiGetTtCatsResult(queryAndroidService(param, null, 0));
		}
		catch (Exception ex)
		{
			Log.e("transit", "getTtVersions", ex);
			return new ApiGetTtCatsResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public ApiGetTtInfosResult getTtInfos(ApiGetTtInfosParam param)
	{
		try
		{
			// Passing user info makes queryAndroidService send a POST whose body carries that
			// info.
			return new ApiGetTtInfosResult(queryAndroidService(param, param.getUserInfo(), 0));
		}
		catch (Exception ex)
		{
			Log.e("transit", "getTtVersions", ex);
			return new ApiGetTtInfosResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public ApiGetTtInfosResult getTtInfosByIdents(ApiGetTtInfosByIdentsParam param)
	{
		try
		{
			return new ApiGetTtInfosResult(queryAndroidService(param, param.getUserInfo(), 0));
		}
		catch (Exception ex)
		{
			Log.e("transit", "getTtVersions", ex);
			return new ApiGetTtInfosResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public ApiGetTtVersionsResult getTtVersions(ApiGetTtVersionsParam param)
	{
		try
		{
			return new ApiGetTtVersionsResult(queryAndroidService(param, param.getUserInfo(), 0));
		}
		catch (Exception ex)
		{
			Log.e("transit", "getTtVersions", ex);
			return new ApiGetTtVersionsResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Holds the object lock for the whole transfer, so other synchronized calls wait until it
	 * returns. CRC, move and network failures all surface as RuntimeException or IOException and
	 * become FATAL_ERROR.
	 */
	public synchronized ApiDownloadFileResult downloadFile(ApiDownloadFileParam param)
	{
		try
		{
			attemptDownloadFile(param);
			return new ApiDownloadFileResult(ApiFuncErrorCode.NO_ERROR_CODE);
		}
		catch (OperationCancelException ex)
		{
			return new ApiDownloadFileResult(ApiFuncErrorCode.OPERATION_CANCELED);
		}
		catch (Exception ex)
		{
			Log.e("transit", "downloadFile", ex);
			return new ApiDownloadFileResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	/**
	 * Only sets a flag, which the running download checks at its next progress step; flagging the
	 * same ident twice leaves a single entry.
	 */
	public void cancelFileDownload(String ttIdent)
	{
		synchronized (cancelIdentsDownloading)
		{
			if (!cancelIdentsDownloading.contains(ttIdent))
				cancelIdentsDownloading.add(ttIdent);
		}
	}
	
	/**
	 * Rescans first so the map matches the disk. An ident with no loaded timetable still returns
	 * NO_ERROR_CODE.
	 */
	public synchronized ApiDeleteFileResult deleteFile(ApiDeleteFileParam param)
	{
		try
		{
			updateIdentTtMap();
			
			String ident = param.getTtIdent();
			if (identTtMap.containsKey(ident))
			{
				Timetable tt = identTtMap.get(ident);
				// The path is read before removeTimetable disposes the timetable; every handle
				// depending on it is torn down before the file goes.
				File file = new File(tt.getFileName());
				removeTimetable(tt);
				file.delete();
			}
			
			return new ApiDeleteFileResult(ApiFuncErrorCode.NO_ERROR_CODE);
		}
		catch (Exception ex)
		{
			Log.e("transit", "deleteFile", ex);
			return new ApiDeleteFileResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	public ApiGetDelayInfoResult getDelayInfo(ApiGetDelayInfoParam param)
	{
		try
		{
			// Sent without user info, so the query goes out as a GET.
			return new ApiGetDelayInfoResult(queryAndroidService(param, null, 0));
		}
		catch (Exception ex)
		{
			Log.e("transit", "getDelayInfo", ex);
			return new ApiGetDelayInfoResult(ApiFuncErrorCode.FATAL_ERROR);
		}
	}
	
	
	
	/**
	 * Callers must hold the object lock, since it reads and may change the handle maps. The group
	 * it returns has the requested part loaded.
	 */
	private Group getGroup(int groupHandle, String langAbbrev, int screenDensity, TimetablePart loadPart) throws HandleNotValidException
	{
		if (!groupHandleIdentsMap.containsKey(groupHandle))
			throw new HandleNotValidException();

		// Cannot be null while the groupHandleIdentsMap invariant holds.
		Group group = identsGroupMap.get(groupHandleIdentsMap.get(groupHandle));
		try
		{
			switch (loadPart)
			{
			case TT_BASE: group.loadGroupBase(); break;
			case TT_COMP: group.loadGroupComp(); break;
			}
		}
		catch (TimetableLoadException e)
		{
			// the underlying timetable(s) could not be loaded -> release the handle and remove all affected handles
			releaseGroupHandle(new ApiReleaseGroupHandleParam(langAbbrev, screenDensity, groupHandle));
			// The rescan drops timetables whose files are missing or changed, which also tears
			// down other handles built on them. releaseGroupHandle re-enters the object lock,
			// which Java monitors allow. The caller then reports HANDLE_NOT_VALID.
			updateIdentTtMap();
			throw new HandleNotValidException();
		}
		
		return group;
	}
	
	/**
	 * Copies the whole file with a channel transfer; FileOutputStream creates or truncates dst.
	 * Both channels are closed in finally, including when opening dst fails.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	        outChannel = new FileOutputStream(dst).getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * Runs in three phases. First it drops loaded timetables whose file is gone, no longer matches
	 * its stored hash, or cannot be checked. Then it scans the external and internal directories.
	 * Finally it drops loaded entries that the scan did not see. Each drop goes through
	 * removeTimetable, so dependent handles die with it.
	 */
	private void updateIdentTtMap()
	{
		// memory integrity check/cleanup
		List<Timetable> ttsToDispose = new ArrayList<Timetable>();
		for (Timetable origTt : identTtMap.values())
		{
			File file = new File(origTt.getFileName());
			if (!file.exists())
			{
				ttsToDispose.add(origTt);
				continue;
			}
			
			try
			{
				// A file replaced on disk, for example by a finished download of the same ident,
				// fails this check. Its loaded timetable is torn down and the scan below loads the
				// new file.
				byte[] hash = origTt.getTtDef().getHash();
				if (!BaseUtility.Utility.checkSameHash(origTt.getFileName(), hash))
					ttsToDispose.add(origTt);
			}
			catch (Exception e)
			{
				ttsToDispose.add(origTt);
			}
		}
		for (Timetable tt : ttsToDispose)
			removeTimetable(tt);
		
		// fill map with new timetables (if any)
		Map<String, Boolean> ttsFound = new HashMap<String, Boolean>();
		
		String state = Environment.getExternalStorageState();
		// Read-only media is still scanned here, although downloads need writable external
		// storage.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File dataDirExt = new File(Environment.getExternalStorageDirectory() + DATA_DIR_EXTERNAL);
			dataDirExt.mkdirs(); // create directory
			fillTimetablesMap(dataDirExt, ttsFound);
		}
		
		File dataDirInt = appContext.getDir(DATA_DIR_INTERNAL, 0);
		// Internal is scanned after external. When both hold the same version, the external copy
		// stays, since only a strictly newer version replaces an entry.
		fillTimetablesMap(dataDirInt, ttsFound);

		
		// memory cleanup
		ttsToDispose.clear();
		// Catches entries that still have a file on disk that could not be parsed in this scan;
		// such idents are missing from ttsFound.
		for (Entry<String, Timetable> e : identTtMap.entrySet())
		{
			if (!ttsFound.containsKey(e.getKey()))
				ttsToDispose.add(e.getValue());
		}
		for (Timetable tt : ttsToDispose)
			removeTimetable(tt);
	}
	
	/**
	 * Parses every ".cg" file in dir on each call and silently skips files that fail to load. Each
	 * parsed ident is recorded in refTtsFound, whether or not the new object is kept.
	 */
	private void fillTimetablesMap(File dir, Map<String, Boolean> refTtsFound)
	{
		for (File file : dir.listFiles(FILE_NAME_FILTER_CG))
		{
			Timetable tt;
			try
			{
				tt = new Timetable(file.getPath());
			}
			catch (Exception e)
			{
				continue;
			}
			
			String ident = tt.getTtDef().getIdent();
			if (!identTtMap.containsKey(ident))
			{
				identTtMap.put(ident, tt);
				refTtsFound.put(ident, true);
			}
			else
			{
				DateTime versionDateTime = tt.getTtDef().getVersionDateTime();
				Timetable oldTt = identTtMap.get(ident);
				// Only a strictly newer version replaces the loaded one, tearing down its handles.
				// Otherwise the fresh duplicate is disposed and the loaded timetable keeps its
				// handles.
				if (versionDateTime.isAfter(oldTt.getTtDef().getVersionDateTime()))
				{
					// replace old version
					removeTimetable(oldTt);
					identTtMap.put(ident, tt);
					refTtsFound.put(ident, true);
				}
				else
				{
					tt.dispose();
					refTtsFound.put(ident, true);
				}
			}
		}
	}
	
	/**
	 * Tears down everything that depends on this timetable in dependency order: fd, fj and ac
	 * handles first, then group handles, then the groups, then timetable handles and the timetable
	 * itself. Groups are disposed directly here, without going through group load counts; the
	 * other timetables of each such group give up the count that group held.
	 */
	private void removeTimetable(Timetable tt)
	{
		String ident = tt.getTtDef().getIdent();

		// dispose all involved groups and handles
		Map<String, Boolean> groupIdentsToDispose = new HashMap<String, Boolean>();
		for (Entry<String, Group> e : identsGroupMap.entrySet())
		{
			for (Timetable groupTt : e.getValue().getTts())
			{
				if (groupTt.getTtDef().getIdent().equals(ident))
				{
					groupIdentsToDispose.put(e.getValue().getIdents(), true);
					break;
				}
			}
		}
		{
			// Removing through the iterator avoids ConcurrentModificationException. Dependents are
			// disposed before the groups they point to.
			Iterator<Entry<Integer, FindDeparturesAlg>> i = fdHandleMap.entrySet().iterator();
			while (i.hasNext()) { Entry<Integer, FindDeparturesAlg> e = i.next(); if (groupIdentsToDispose.containsKey(e.getValue().getGroup().getIdents())) { e.getValue().dispose(); i.remove(); } }
		}
		{
			Iterator<Entry<Integer, FindJourneysAlg>> i = fjHandleMap.entrySet().iterator();
			while (i.hasNext()) { Entry<Integer, FindJourneysAlg> e = i.next(); if (groupIdentsToDispose.containsKey(e.getValue().getGroup().getIdents())) { e.getValue().dispose(); i.remove(); } }
		}
		{
			Iterator<Entry<Integer, AutoCompleteGroup>> i = acGroupHandleMap.entrySet().iterator();
			while (i.hasNext()) { Entry<Integer, AutoCompleteGroup> e = i.next(); if (groupIdentsToDispose.containsKey(e.getValue().getGroup().getIdents())) { e.getValue().dispose(); i.remove(); } }
		}
		{
			// Group handles are dropped without decrementing counts, because the groups are
			// disposed directly below.
			Iterator<Entry<Integer, String>> i = groupHandleIdentsMap.entrySet().iterator();
			while (i.hasNext()) { Entry<Integer, String> e = i.next(); if (groupIdentsToDispose.containsKey(e.getValue())) i.remove(); }
		}
		for (Entry<String, Boolean> e : groupIdentsToDispose.entrySet())
		{
			Group group = identsGroupMap.get(e.getKey());
			identsGroupMap.remove(e.getKey());
			// The removed timetable is skipped because it is disposed below anyway. Other members
			// may unload their base part if this was their last count.
			for (Timetable groupTt : group.getTts())
				if (groupTt != tt) decTtLoadCount(groupTt);
			group.dispose();
		}
		
		// remove handles and dispose timetable
		{
			Iterator<Entry<Integer, String>> i = ttHandleIdentMap.entrySet().iterator();
			while (i.hasNext()) { Entry<Integer, String> e = i.next(); if (e.getValue().equals(ident)) i.remove(); }
		}
		identTtMap.remove(ident);
		tt.dispose();
	}
	
	/**
	 * At zero only the base part is unloaded; the timetable stays in identTtMap and can be grouped
	 * again.
	 */
	private void decTtLoadCount(Timetable tt)
	{
		tt.decLoadCount();
		if (tt.getLoadCount() <= 0)
			tt.unloadTtBase();
	}
	
	/**
	 * Example: a group at count 1 being released drops to 0, leaves identsGroupMap, gives one
	 * count back to each member timetable, and is disposed.
	 */
	private void decGroupLoadCount(Group group)
	{
		group.decLoadCount();
		if (group.getLoadCount() <= 0)
		{
			identsGroupMap.remove(group.getIdents());
			
			for (Timetable tt : group.getTts())
				decTtLoadCount(tt);
			
			group.dispose();
		}
	}
	
	/**
	 * Fails at the first timetable without a valid license; an empty list passes.
	 */
	private boolean checkLicenses(ImmutableList<Timetable> tts)
	{
		TtLicenses ttLicenses = new TtLicenses(appContext);
		for (Timetable tt : tts)
		{
			if (!ttLicenses.getIsValidLicense(tt.getTtDef().getIdent()))
				return false;
		}
		return true;
	}
	
	
	
	/**
	 * Lets EntityUtils read a gzip-compressed response body as plain text.
	 */
	private final class GzipEntityWrapper extends HttpEntityWrapper
	{
        public GzipEntityWrapper(HttpEntity entity)
        {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException
        {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength()
        {
            // The wrapped entity's length is the compressed size, so the decompressed length is
            // reported as unknown.
            return -1;
        }
    }
	
	/**
	 * Sends a GET when userInfo is null and a POST carrying the user info otherwise, then parses
	 * the body as a JSON object. Any failure is logged and the whole request is retried.
	 */
	private JSONObject queryAndroidService(ApiWcfGetParam param, ApiUserInfo userInfo, int attemptNumber)
	{
        JSONObject responseJson = null;
        DefaultHttpClient httpClient = null;

        try
        {
            HttpRequestBase request = null;
        	if (userInfo == null)
        	{
        		request = new HttpGet(WsHosts.url(param.getWcfUri()));
        		request.setHeader("Accept", "application/json");
                request.setHeader("Accept-encoding", "gzip, deflate");
        	}
        	else
        	{
        		request = new HttpPost(WsHosts.url(param.getWcfUri()));
        		request.setHeader("Content-Type", "application/json");
                request.setHeader("Accept-encoding", "gzip, deflate");
                
                JSONObject jUserInfo = userInfo.createJson();
                JSONObject jTmp = new JSONObject();
                // The POST body has the form {"userInfo": {...}}.
                jTmp.put("userInfo", jUserInfo);
                StringEntity se = new StringEntity(jTmp.toString());
                se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                ((HttpPost)request).setEntity(se);
        	}
    		httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            if (response == null)
            {
            	Log.e("transit", "queryAndroidService: response == null");
            	throw new IOException("Invalid response from server: response == null");
            }

            StatusLine status = response.getStatusLine();
            // Any status other than 200 counts as a failure and goes to the retry path below.
            if (status.getStatusCode() != HttpStatus.SC_OK)
                throw new IOException("Invalid response from server: " + status.toString());

            HttpEntity entity = response.getEntity();
            HttpEntity responseEntity = entity;
            if (responseEntity == null)
            	throw new IOException("Invalid response from server: responseEntity == null" + status.toString());
            
            // Inflate any responses compressed with gzip
            final Header contentEncoding = entity.getContentEncoding();
            // Only a Content-Encoding containing "gzip" is inflated; any other encoding is read as
            // is.
            if (contentEncoding != null && contentEncoding.getValue().contains("gzip"))
            	responseEntity = new GzipEntityWrapper(entity);

            responseJson = new JSONObject(new String(EntityUtils.toString(responseEntity, HTTP.UTF_8)));
        }
        catch (Exception ex)
        { 
            Log.e("transit", "queryAndroidService", ex);
            // Attempts are numbered from 0, so at most five requests are made: the fifth failure,
            // at attemptNumber 4, throws a RuntimeException, which the public callers turn into
            // FATAL_ERROR.
            if (attemptNumber >= 4)
            {
            	Log.e("transit", "queryAndroidService - too many attempts failes (" + attemptNumber + ")");
            	throw new RuntimeException();
            }
            else
            {
            	return queryAndroidService(param, userInfo, attemptNumber + 1);
            }
        }
        finally
        {
            // For a retried call, this runs only after the nested retry returns, so each earlier
            // attempt's client stays open until the later attempts finish.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }

        return responseJson;
    } 
	
	
	
	
	/**
	 * Compares canonical paths, with a separator added so that "/x/cg" does not count as
	 * containing "/x/cgtemp/f". A name such as "../f" resolves outside dir and gives false.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * POSTs the user info, streams the response into a ".cgt" temp file, checks its CRC, then
	 * replaces "<ident>.cg". Nothing is loaded here; the next updateIdentTtMap picks up the new
	 * file.
	 */
	private void attemptDownloadFile(ApiDownloadFileParam param) throws IOException, OperationCancelException
	{
		Log.i("cgtransit", "attemptDownloadFile|1");
		URL url = new URL(WsHosts.url(param.getWcfUri()));
		Log.i("cgtransit", "attemptDownloadFile|2");
		URLConnection connection = url.openConnection();
		// With doOutput set, an HTTP connection sends a POST instead of a GET.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		OutputStream postStream = null;
		try
		{
			postStream = connection.getOutputStream();
	        // The body is the bare user-info JSON, not wrapped under "userInfo" as in
	        // queryAndroidService.
	        JSONObject jUserInfo = param.getUserInfo().createJson();
	        postStream.write(jUserInfo.toString().getBytes());
		}
		catch (JSONException ex)
		{
			
		}
		finally
		{
			if (postStream != null) try { postStream.close(); } catch (IOException ex) { }
		}
		
		
		Log.i("cgtransit", "attemptDownloadFile|3");
		Log.i("cgtransit", "attemptDownloadFile|4");
		// -1 when the server sends no Content-Length.
		int lengthOfFile = connection.getContentLength();
		Log.i("cgtransit", "attemptDownloadFile|5");
		InputStream input = new BufferedInputStream(connection.getInputStream(), 1024);
		Log.i("cgtransit", "attemptDownloadFile|6");
		OutputStream output = null;
		File outputDir;
		File outputDirTemp;
		File outputFile;
		File outputFileTemp = null;

		try
		{
			String state = Environment.getExternalStorageState();
			
			Log.i("cgtransit", "attemptDownloadFile|7");
			
			// External storage is used only when it is mounted writable and the caller allows it;
			// otherwise both directories are app-private internal ones.
			if (!param.getUseOnlyInternalMemory() && Environment.MEDIA_MOUNTED.equals(state)) // try external storage
			{
				Log.i("cgtransit", "attemptDownloadFile|8");
				outputDir = new File(Environment.getExternalStorageDirectory() + DATA_DIR_EXTERNAL);
				Log.i("cgtransit", "attemptDownloadFile|9");
				outputDirTemp = new File(Environment.getExternalStorageDirectory() + DATA_DIR_EXTERNAL_TEMP);
				Log.i("cgtransit", "attemptDownloadFile|10");

				outputDir.mkdirs();
				outputDirTemp.mkdirs(); // create directories
				
				Log.i("cgtransit", "attemptDownloadFile|11");
			}
			else // try internal storage
			{
				Log.i("cgtransit", "attemptDownloadFile|12");
				outputDir = appContext.getDir(DATA_DIR_INTERNAL, 0);
				Log.i("cgtransit", "attemptDownloadFile|13");
				outputDirTemp = appContext.getDir(DATA_DIR_INTERNAL_TEMP, 0);
				Log.i("cgtransit", "attemptDownloadFile|14");
			}
			
			Log.i("cgtransit", "attemptDownloadFile|15");
			File fileTemp = new File(outputDirTemp + "/" + param.getTtIdent() + ".cgt");
			File file = new File(outputDir + "/" + param.getTtIdent() + ".cg");
			// Rejects idents whose file names would resolve outside the target directories, for
			// example one containing "../".
			if (!isInsideDir(outputDirTemp, fileTemp) || !isInsideDir(outputDir, file))
				throw new IOException("Invalid timetable ident");
			outputFileTemp = fileTemp;
			outputFile = file;
			output = new FileOutputStream(outputFileTemp);
			Log.i("cgtransit", "attemptDownloadFile|16");
	
			byte data[] = new byte[1024];
	        long total = 0;
	        long totalLast = 0;
	        int count;
	        int updateParts = 15;
	        int updateMinimumSize = 50000;
	        // Example: a 3,000,000-byte file gives 3000000 / 15 = 200,000 bytes between updates,
	        // while 300,000 bytes gives 20,000, raised to the 50,000 floor. An unknown length
	        // gives -1 / 15 = 0, so 50,000.
	        long updatePartsSize = Math.max(lengthOfFile / updateParts, updateMinimumSize);
	        Log.i("cgtransit", "attemptDownloadFile|17");
	        while ((count = input.read(data)) != -1)
	        {
	        	total += count;
	        	
	            output.write(data, 0, count);
	            
	            // When the content length is unknown (-1), total >= lengthOfFile holds after every
	            // read, so cancellation is checked and progress is broadcast for every chunk.
	            // Otherwise this fires once per step and again on the final chunk.
	            if (total >= lengthOfFile || totalLast + updatePartsSize < total)
	            {
	            	Log.i("cgtransit", "attemptDownloadFile|18");
	            	
	            	
	            	// The flag is read and cleared under the set's lock, so a later download of
	            	// the same ident is not stopped by an old request.
	            	boolean cancel = false;
	            	synchronized (cancelIdentsDownloading)
	            	{
	            		if (cancelIdentsDownloading.contains(param.getTtIdent()))
	            		{
	            			cancelIdentsDownloading.remove(param.getTtIdent());
	            			cancel = true;
	            		}
	            	}
	            	if (cancel)
	            		throw new OperationCancelException();

	            	// totalLast moves only when an update is sent, so the next one comes after at
	            	// least another updatePartsSize bytes.
	            	totalLast = total;
	            	Intent intent = new Intent(DOWNLOADING_FILE_PROGRESS_UPDATE);
	        		intent.putExtra(DOWNLOADING_FILE_PROGRESS_UPDATE_IDENT, param.getTtIdent());
	        		// Bytes written are cast to int to match the int MAX extra.
	        		intent.putExtra(DOWNLOADING_FILE_PROGRESS_UPDATE_PROGRESS, (int)total);
	        		intent.putExtra(DOWNLOADING_FILE_PROGRESS_UPDATE_MAX, lengthOfFile);
	        		appContext.sendBroadcast(intent);
	            }
	        }
	        Log.i("cgtransit", "attemptDownloadFile|19");
	        // The temp file is flushed and closed here so the CRC check below reads all of it.
	        output.flush();
	        output.close();
	        output = null;
	        
	        input.close();
	        input = null;
	        Log.i("cgtransit", "attemptDownloadFile|20");
		}
		catch (Exception e)
		{
            // Any failure closes both streams and deletes the partial temp file. A cancel is
            // passed on as is; every other failure becomes a RuntimeException.
            Log.e("transit", "downloadFile", e);
            if (output != null) output.close();
            if (input != null) input.close();
            if (outputFileTemp != null) outputFileTemp.delete();
            
            if (e instanceof OperationCancelException)
            	throw (OperationCancelException)e;
            else
            	throw new RuntimeException("downloadFile|download");
        }

		// The temp file is checked before it replaces anything; on failure it is deleted and any
		// existing ".cg" stays untouched.
		if (!BaseUtility.Utility.checkTimetableCRC(outputFileTemp.getPath()))
		{
			outputFileTemp.delete();
			throw new RuntimeException("downloadFile|crc");
		}

		// Once renamed, the loaded timetable for this ident fails its hash check at the next scan
		// and is replaced by the new file.
		try
		{
			// prepsat stary tt (pokud existuje)
	        if (outputFile.exists() && !outputFile.delete())
				throw new RuntimeException("if (!outputFile.delete())");
	        // rename temp file to correct name
	        if (!outputFileTemp.renameTo(outputFile))
				throw new RuntimeException("if (!outputFileTemp.renameTo(outputFile))");
		}
		catch (Exception e)
        {
            Log.e("transit", "downloadFile|move", e);
            if (outputFileTemp.exists()) outputFileTemp.delete();
    		throw new RuntimeException("downloadfile|move");
        }
	}
}
