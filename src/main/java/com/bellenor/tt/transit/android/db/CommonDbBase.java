/*
 * Abstract contract for a database that shared code reads timetable load requests, the selected
 * group, a combinations version and available timetable infos from, and pushes a ti result into.
 * Its PortableState carries the selected group with a timestamp. createPortableState produces one,
 * and mergeStateWith folds another in, taking an output list of Runnables as FjParamsDb's version
 * does.
 */
package com.bellenor.tt.transit.android.db;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.transit.android.common.TtClasses.AvailTtInfos;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtToLoad;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;

import java.util.ArrayList;

public abstract class CommonDbBase
{
	public abstract CgwsTtToLoad getTtsToLoad();
	
	public abstract IGroupId getSelectedGroupId();
	public abstract int getCombinationsVersion();
	
	public abstract AvailTtInfos getAvailTtInfos();
	
	//-------------------------------------------------------------
	// Portable state
	//-------------------------------------------------------------
	
	public abstract PortableState mergeStateWith(PortableState portableState, ArrayList<Runnable> outNewChanges);
	public abstract PortableState createPortableState();

	public abstract void setTiResult(ICgwsTiResult tiResult);
	
	//-------------------------------------------------------------
	// Classes
	//-------------------------------------------------------------
	
	public static class PortableState extends ApiParcelable
	{
		/**
		 * CREATOR rebuilds instances through the stream constructor, so that constructor and save
		 * must agree on field order.
		 */
		public static final ApiCreator<PortableState> CREATOR = new ApiCreator<PortableState>() {
			public PortableState create(ApiDataInput stream) { return new PortableState(stream); }
			public PortableState[] newArray(int size) { return new PortableState[size]; }
		};

		public final IGroupId selectedGroupId;
		public final long selectedGroupTimeStamp;
		
		public PortableState(IGroupId selectedGroupId, long selectedGroupTimeStamp)
		{
			this.selectedGroupId = selectedGroupId;
			this.selectedGroupTimeStamp = selectedGroupTimeStamp;
		}
		
		/**
		 * Reads the fields in the order save writes them: the group id tagged with its name, then
		 * the timestamp.
		 */
		public PortableState(ApiDataInput stream)
		{
			selectedGroupId = stream.readParcelableWithName();
			selectedGroupTimeStamp = stream.readLong();
		}

		@Override
		public void save(ApiDataOutput stream, int flags)
		{
			stream.writeWithName(selectedGroupId, flags);
			stream.write(selectedGroupTimeStamp);
		}
	}
}
