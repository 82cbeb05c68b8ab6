/*
 * Provides the shared base for task-based functions: parameter and result types that plug into the
 * task library and can be written to Android parcels, a coded error type, and a factory interface
 * that builds algorithm ids and parameter objects. A Param casts the generic task context to the
 * module's IContext and hands result creation to its subclass, which also supplies error results.
 * A Result holds its param and error, writes them in a fixed order and reads them back in that
 * same order. Whether a result may be cached depends only on its error: success, or a CmnError
 * whose cacheable flag is set. CmnError resolves its message text from a string resource when it
 * is built, so it needs the global Android context at that point.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.Parcel;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CmnFuncBase
{
    public static interface IParam extends ITaskParam, IApiParcelable
    {
    	public abstract boolean dependsOnLocalCgFiles();
    }

    public static interface IResult extends ITaskResult, IApiParcelable
    {
        public abstract IParam getParam();
    }

    public static abstract class Param extends TaskParam implements IParam
    {
    	public static final String LOADING_TTS_PREFIX = "LOADING_TTS_PREFIX:";

    	/**
    	 * Two shared execution-setting instances, created once at class load, built with the same
    	 * boolean flag and differing only in their name.
    	 */
    	public static final TaskExecutionSettings EXECUTION_SETTINGS_CG_CPP = new TaskExecutionSettings("CG_CPP", true);
    	public static final TaskExecutionSettings EXECUTION_SETTINGS_CG_WS = new TaskExecutionSettings("CG_WS", true);

        public Param()
        {
        }

        /**
         * The cast means a Param can only run under a context that implements IContext; any other
         * context kind throws ClassCastException here before the subclass is reached.
         */
        @Override
		public IResult createResultUncached(ITaskContext context, ITask task) throws TaskException
		{
			return createResult((IContext)context, task);
		}

		/**
		 * The context and task are dropped, so a subclass's error result can depend only on the
		 * error itself.
		 */
		@Override
		public IResult createErrorResult(ITaskContext context, ITask task, ITaskError error)
		{
			return createErrorResult(error);
		}

        protected abstract IResult createResult(IContext context, ITask task) throws TaskException;
        protected abstract IResult createErrorResult(ITaskError error);

        /**
         * Parcel support is delegated to the library's shared helpers, with this object passed
         * along, so subclasses need no parcel code of their own.
         */
        @Override
		public int describeContents()
        {
            return ApiParcelable.baseDescribeContents();
        }

        @Override
		public void writeToParcel(Parcel in, int flags)
        {
            ApiParcelable.baseWriteToParcel(this, in, flags);
        }
    }

    public static abstract class Result<TParam extends IParam> extends TaskResult<TParam> implements IResult
    {
        public Result(TParam param, ITaskError error)
        {
            super(param, error);
        }

        /**
         * Reads the param first and then the error, the same order save writes them; changing
         * either side alone makes the other misread the stream. The TParam cast is unchecked under
         * erasure, so a stored param of another type is not caught here.
         */
        public Result(ApiDataInput in)
        {
            super((TParam)in.readParcelableWithName(), (ITaskError)in.readParcelableWithName());
        }

        @Override
		public void save(ApiDataOutput out, int flags)
        {
            out.writeWithName(getParam(), flags);
            out.writeWithName(getError(), flags);
        }
        
		/**
		 * A result is cacheable when its error is ok or is a CmnError flagged cacheable. For
		 * example, a NO_JOURNEYS_FOUND result is cached, while an ERROR_LOADING_TT result or any
		 * failure that is not a CmnError is not.
		 */
		@Override
		public boolean isCacheableResult()
		{
			return CmnError.isCacheable(getError());
		}

		@Override
		public int describeContents()
        {
            return ApiParcelable.baseDescribeContents();
        }

        @Override
		public void writeToParcel(Parcel in, int flags)
        {
            ApiParcelable.baseWriteToParcel(this, in, flags);
        }
    }

    public static class CmnError extends TaskError
    {
        /**
         * Rebuilds errors through the stream-reading constructor, so what it reads must match the
         * field order in save.
         */
        public static final ApiCreator<CmnError> CREATOR = new ApiCreator<CmnError>() {
            @Override public CmnError create(ApiDataInput in)
            {
                return new CmnError(in);
            }
			@Override public CmnError[] newArray(int size)
            {
				return new CmnError[size];
			}
        };

        /**
         * Error codes are negative, running from -1001 to -1024 with -1004 to -1006 not defined
         * here; each code also forms the analytics id, so changing a value changes what is
         * reported.
         */
        public static final int NO_JOURNEYS_FOUND = -1001;
        public static final int START_DATE_OUT_OF_RANGE = -1002;
        public static final int WRONG_PATH = -1003;
        public static final int NO_STOP_FOR_GIVEN_LOC_FOUND = -1007;
        public static final int TIMETABLE_NOT_FOUND = -1008;
        public static final int NO_TIMETABLES = -1009;
        public static final int ERROR_LOADING_TT = -1010;
        public static final int TRIP_NOT_FOUND = -1011;
        public static final int STOP_NOT_FOUND = -1012;
        public static final int NO_TRIPS_FOUND = -1013;
        public static final int VEHICLE_NOT_FOUND = -1014;
        public static final int NOT_SUPPORTTED_IN_CURR_DATA_VERSION = -1015;
        public static final int NO_STATIONS_FOUND = -1016;
        public static final int GROUP_POI_NOT_FOUND = -1017;
        public static final int MOVE_CG_TEMP_ERR_MOVE = -1018;
        public static final int MOVE_CG_TEMP_ERR_CRC = -1019;
        public static final int AUTO_TTS_CANT_SELECT_TTS = -1020;
        public static final int LICENSE_NOT_VALID = -1021;
        public static final int DELAY_NOT_FOUND = -1022;
        public static final int SPEECH_NOT_RECOGNIZED = -1023;
        public static final int VEHICLE_NOT_FOUND_FOR_DATE = -1024;

        /**
         * Each factory pairs a fixed code with a fixed string resource and a fixed cacheable flag.
         * Of the 21 factories, 6 produce non-cacheable errors: loading a timetable, both move
         * errors, license, delay and speech; the rest are cacheable.
         */
        public static CmnError createNoJourneysFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, NO_JOURNEYS_FOUND, R.string.err_no_journeys_found, true);
    	}

        public static CmnError createStartDateOutOfRange(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, START_DATE_OUT_OF_RANGE, R.string.err_start_date_out_of_range, true);
    	}

        public static CmnError createWrongPath(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, WRONG_PATH, R.string.err_wrong_path, true);
    	}

        public static CmnError createNoStopForGivenLocFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, NO_STOP_FOR_GIVEN_LOC_FOUND, R.string.err_no_stop_for_given_loc_found, true);
    	}

        /**
         * The only cacheable factory that takes embed text; that text is joined into the message
         * by getMsg.
         */
        public static CmnError createTimetableNotFound(TaskErrorDebugInfo debugInfo, String optEmbeddText)
    	{
    		return new CmnError(debugInfo, TIMETABLE_NOT_FOUND, R.string.err_timetable_not_found, true, optEmbeddText);
    	}

        public static CmnError createNoTimetables(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, NO_TIMETABLES, R.string.err_no_timetables, true);
    	}

        /**
         * The extra details travel as the embed text, and the error is not cacheable, so a result
         * carrying it is never cached.
         */
        public static CmnError createErrorLoadingTt(TaskErrorDebugInfo debugInfo, String additionalErrDetails)
    	{
    		return new CmnError(debugInfo, ERROR_LOADING_TT, R.string.err_loading_tt, false, additionalErrDetails);
    	}

        public static CmnError createTripNotFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, TRIP_NOT_FOUND, R.string.err_trip_not_found, true);
    	}

        public static CmnError createStopNotFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, STOP_NOT_FOUND, R.string.err_stop_not_found, true);
    	}

        public static CmnError createNoTripsFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, NO_TRIPS_FOUND, R.string.err_no_trips_found, true);
    	}

        public static CmnError createVehicleNotFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, VEHICLE_NOT_FOUND, R.string.err_vehicle_not_found, true);
    	}

        public static CmnError createNotSupportedInCurrDataVersion(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, NOT_SUPPORTTED_IN_CURR_DATA_VERSION, R.string.err_not_supported_in_curr_data_version, true);
    	}

        public static CmnError createNoStationsFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, NO_STATIONS_FOUND, R.string.err_no_stations_found, true);
    	}

        public static CmnError createGroupPoiNotFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, GROUP_POI_NOT_FOUND, R.string.err_group_poi_not_found, true);
    	}

        /**
         * Both move errors take embed text and are non-cacheable, like the other five-argument
         * factories except the timetable one.
         */
        public static CmnError createMoveCgTempErrMove(TaskErrorDebugInfo debugInfo, String optEmbeddText)
    	{
    		return new CmnError(debugInfo, MOVE_CG_TEMP_ERR_MOVE, R.string.err_move_cg_temp_move, false, optEmbeddText);
    	}

        public static CmnError createMoveCgTempErrCrc(TaskErrorDebugInfo debugInfo, String optEmbeddText)
    	{
    		return new CmnError(debugInfo, MOVE_CG_TEMP_ERR_CRC, R.string.err_move_cg_temp_crc, false, optEmbeddText);
    	}

        public static CmnError createAutoTtsCantSelectTts(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, AUTO_TTS_CANT_SELECT_TTS, R.string.err_auto_tts_cant_select_tts, true);
    	}

        public static CmnError createLicenseNotValid(TaskErrorDebugInfo debugInfo, String optEmbeddText)
    	{
    		return new CmnError(debugInfo, LICENSE_NOT_VALID, R.string.err_license_not_valid, false, optEmbeddText);
    	}

        /**
         * Not cacheable, so a later request for the same param creates its result again instead of
         * reusing this failure.
         */
        public static CmnError createDelayNotFound(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, DELAY_NOT_FOUND, R.string.err_delay_not_found, false);
    	}

        public static CmnError createSpeechNotRecognized(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, SPEECH_NOT_RECOGNIZED, R.string.err_speech_not_recognized, false);
    	}

        public static CmnError createVehicleNotFoundForDateSelected(TaskErrorDebugInfo debugInfo)
    	{
    		return new CmnError(debugInfo, VEHICLE_NOT_FOUND_FOR_DATE, R.string.err_vehicle_not_found_for_date, true);
    	}

        /**
         * All four fields are public and final, so an error never changes after construction; a
         * different embed text needs clone.
         */
        public final int id;
    	public final String msg;
    	public final boolean cacheable;
    	public final String optEmbeddText;

    	public CmnError(TaskErrorDebugInfo debugInfo, int id, int msgResId, boolean cacheable)
    	{
    		// Passes an empty embed text, so getMsg returns the message unchanged for errors built
    		// this way.
    		this(debugInfo, id, msgResId, cacheable, "");
    	}

    	public CmnError(TaskErrorDebugInfo debugInfo, int id, int msgResId, boolean cacheable, String optEmbeddText)
    	{
    		// The resource is looked up here, not when the message is shown, so the text is fixed
    		// in the language active at creation and the global context must already be set up.
    		this(debugInfo, id, GlobalContextLib.get().getAndroidContext().getString(msgResId), cacheable, optEmbeddText);
    	}

    	/**
    	 * Takes an already resolved message, so clone can copy an error without another resource
    	 * lookup.
    	 */
    	public CmnError(TaskErrorDebugInfo debugInfo, int id, String msg, boolean cacheable, String optEmbeddText)
    	{
    		super(debugInfo);
    		this.id = id;
    		this.msg = msg;
    		this.cacheable = cacheable;
    		this.optEmbeddText = optEmbeddText;
    	}

    	/**
    	 * Reads the base fields, then id, message, flag and embed text, matching save. Data whose
    	 * app version code is below 55 has no message string, so none is read and a generic
    	 * unknown-error text is used; for version 54 the boolean flag is read right after the id.
    	 */
    	public CmnError(ApiDataInput in)
    	{
    		super(in);
    		this.id = in.readInt();
    		this.msg = (in.getDataAppVersionCode() < 55)
    				? GlobalContextLib.get().getAndroidContext().getString(R.string.err_unknown_error)
    				: in.readString();
    		this.cacheable = in.readBoolean();
    		this.optEmbeddText = in.readString();
    	}

    	@Override
		public void save(ApiDataOutput out, int flags)
    	{
    		// The message is written unconditionally, so every stream written here carries it and
    		// reads back through the version 55 or later branch.
    		super.save(out, flags);
    		out.write(id);
    		out.write(msg);
    		out.write(cacheable);
    		out.write(optEmbeddText);
    	}

    	/**
    	 * With embed text, every "^d^" in the message is replaced by it; without a marker the text
    	 * is put on a new line. For example, "Timetable ^d^ missing" with "X" gives "Timetable X
    	 * missing", and "Not found" with "X" gives "Not found\nX". A null or empty embed text
    	 * returns the message as is; the context argument is not used.
    	 */
    	@Override
    	public String getMsg(ITaskContext context)
    	{
    		if (!TextUtils.isEmpty(optEmbeddText))
    		{
    			int ai = msg.indexOf("^d^");
    			return (ai >= 0) ? msg.replace("^d^", optEmbeddText) : msg + "\n" + optEmbeddText;
    		}
    		else
    		{
    			return msg;
    		}
    	}

    	/**
    	 * For NO_JOURNEYS_FOUND this yields "CmnError:-1001".
    	 */
    	@Override
		public String getGoogleAnalyticsId()
    	{
    		return "CmnError:" + id;
    	}

    	/**
    	 * Keeps id, resolved message and cacheable flag, replacing only the debug info and embed
    	 * text.
    	 */
    	public CmnError clone(TaskErrorDebugInfo debugInfo, String optEmbeddText)
    	{
    		return new CmnError(debugInfo, id, msg, cacheable, optEmbeddText);
    	}

        public static boolean isCmnError(ITaskError err)
        {
        	return (err instanceof CmnError);
        }

        /**
         * The argument must not be null, since isOk is called on it first; a failed error counts
         * as cacheable only when it is a CmnError with its flag set.
         */
        public static boolean isCacheable(ITaskError err)
    	{
    		return (err.isOk() || (isCmnError(err) && ((CmnError)err).cacheable));
    	}
    }

    /**
     * Builds the algorithm ids and parameter objects for the function families. Several param
     * creators take an id made by a matching id creator, so callers obtain that id first; the
     * sibling-trips param takes a departures id, not a journeys id.
     */
    public static interface IFuncClassesFactory
    {
    	public CmnVehAutocomplete.VaAlgId createVaAlgId(IGroupId groupId, LocPoint refPt);
    	public CmnVehAutocomplete.VaGetSuggestionsParam createVaGetSuggestionsParam(CmnVehAutocomplete.VaAlgId algId, String query, DateMidnight date, int maxRes);

    	public CmnAutocomplete.AcAlgId createAcAlgId(IGroupId groupId, ImmutableList<CmnPlaces.IPlaceId> internalStopIds, ImmutableList<CmnPlaces.IPlaceId> cityIdFilter, ImmutableList<CmnPlaces.IPlaceId> ignorePracticalPlaces, ImmutableList<CmnPlaces.IPlaceId> ignoreCustomPlaces, int radiusKm, int openTimetablesRadiusKm);
    	public CmnAutocomplete.AcGetSuggestionsParam createAcGetSuggestionsParam(CmnAutocomplete.AcAlgId algId, String query, LocPoint refPt, boolean suggestTrains, boolean bannedMeansOfTransport, ImmutableList<String> bannedCityGroupsPrefixes, int limit, int openTimetablesLimit);

    	public CmnFindDeparturesAlg.FdAlgId createFdAlgId(IGroupId groupId);
    	public CmnFindDeparturesAlg.FdGetStopPreviewsParam createFdGetStopPreviewsParam(CmnFindDeparturesAlg.FdAlgId algId, CmnPlaces.IPlaceId avoidFromPlaceId, CmnPlaces.IPlaceId avoidToPlaceId, LocPoint refPt, DateTime refTime, boolean departure, boolean train, int groupCount);
    	/**
    	 * Unlike the other departures params, this one takes a group id directly rather than an
    	 * algorithm id.
    	 */
    	public CmnFindDeparturesAlg.FdFindStationsAroundParam createFdFindStationsAroundParam(IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint refPt);
    	public CmnFindDeparturesAlg.FdFindDeparturesParam createFdFindDeparturesParam(CmnFindDeparturesAlg.FdAlgId algId, CmnPlaces.IPlaceId avoidFromPlaceId, CmnPlaces.IPlaceId avoidToPlaceId, LocPoint refPt, DateTime refTime, boolean departure, boolean train, CmnFindDeparturesAlg.FdVehStopDirId vehDirId);

    	public CmnFindJourneysAlg.FjAlgId createFjAlgId(IGroupId groupId);
    	public CmnFindJourneysAlg.FjFindJourneysParam createFjFindJourneysParam(CmnFindJourneysAlg.FjAlgId algId, CmnFindJourneysAlg.FjCommonParams commonParams);
    	public CmnFindJourneysAlg.FjFindSiblingTripsParam createFjFindSiblingTripsParam(CmnFindDeparturesAlg.FdAlgId popupAlgId, ITripSectionId optSectionId, boolean next, int maxCount, ImmutableList<Integer> fetchDataMask);

    	public CmnPlacesOnMapAlg.PmAlgId createPmAlgId(IGroupId groupId, ImmutableList<ICustomPlace> customPlaces);
    	public CmnPlacesOnMapAlg.PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(CmnPlacesOnMapAlg.PmAlgId algId, LocPoint swCorner, LocPoint neCorner, int returnedItemsLimit);

    	public CmnGroupFunc.CheckPoisExistParam createCheckPoisExistParam(IGroupId groupId, ImmutableList<IGroupPoiId> poiIds);
    	public CmnGroupFunc.GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(IGroupId groupId, ImmutableList<IJourneySectionId> sectionIds, LocPoint refPt, boolean includeEntitiesInfo, CmnPlaces.IPlaceId placeId);
    	public CmnGroupFunc.GetPlaceDescParam createGetPlaceDescParam(IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint refPt);
    	public CmnGroupFunc.GetVehicleCatsParam createGetVehicleCatsParam(IGroupId groupId);
    	public CmnGroupFunc.GetVehPathParam createGetVehPathParam(IGroupId groupId, CmnTrips.IVehicleId vehId, DateMidnight date);
    	/**
    	 * The only creator here that takes neither a group id nor an algorithm id.
    	 */
    	public CmnGroupFunc.GetTtInfosParam createGetTtInfosParam(LocPoint refPt, boolean addLocCords);
    	public CmnGroupFunc.GetTtCatsParam createGetTtCatsParam(IGroupId groupId);
    }
}
