/*
 * Connects the places-on-map algorithm to native code. CppPmAlgId builds the native group
 * algorithm from the group's base pointer and the custom places. CppPmGetPlacesOnMapParam runs a
 * query through the context's engine, passing the bounds and zoom level to native code, and turns
 * each native result place into a place description. Both work inside CppDisposer.runThrows, so
 * temporary native objects (custom places, location points, the query result) are freed when the
 * block ends. The group algorithm returned by createAlg is not registered with that disposer and
 * carries its own dispose delegate.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg;
import com.google.common.collect.ImmutableList;

public class CppPlacesOnMapAlg
{
	public static class CppPmAlgId extends CmnPlacesOnMapAlg.PmAlgId implements CppFuncBase.ICppGroupAlgId
	{
		/**
		 * Rebuilds an id from serialized input through the stream constructor.
		 */
		public static final ApiBase.ApiCreator<CppPmAlgId> CREATOR = new ApiBase.ApiCreator<CppPmAlgId>()
		{
			@Override public CppPmAlgId create(ApiDataIO.ApiDataInput in) { return new CppPmAlgId(in); }
			@Override public CppPmAlgId[] newArray(int size) { return new CppPmAlgId[size]; }
		};
		
		
		public CppPmAlgId(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.ICustomPlace> customPlaces)
		{
			super(groupId, customPlaces);
		}
		
		public CppPmAlgId(ApiDataIO.ApiDataInput in)
		{
			super(in);
		}

		@Override 
		public boolean equals(Object obj)
		{
			// Only another CppPmAlgId can be equal, and the base class then compares the shared
			// fields.
			return (obj instanceof CppPmAlgId) && super.equals((CppPmAlgId) obj);
		}

		@Override
		public CppFuncBase.ICppGroupAlg createAlg(final CppCommon.CppContextWrp context, final CppGroups.CppGroup group) throws TaskErrors.TaskException
		{
			return CppNatObjects.CppDisposer.runThrows(new CppNatObjects.ICppDisposerBlockThrows<CppFuncBase.CppGroupAlg>()
			{
				@Override public CppFuncBase.CppGroupAlg using(CppNatObjects.CppDisposer disposer) throws TaskErrors.TaskException
				{
					// With two custom places, two native places are created and their pointers
					// stored in order at indices 0 and 1. Each is registered with the disposer, so
					// all are freed once the block ends, after the native create call has
					// returned.
					int customPlacesCount = customPlaces.size();
					long[] cCustomPlacesPointers = new long[customPlacesCount];		
					
					for (int i = 0; i < customPlacesCount; i++)
					{
						cCustomPlacesPointers[i] = disposer.addP(CppNatObjects.CppNatObjImpl.createMustDispose(
								CppUtils.CppPlaceUtils.CUSTOM_PLACE_UTILS.createCppPmCustomPlace(customPlaces.get(i), context.context), 
								new CppNatObjects.ICppExplDisposable() { @Override public void dispose(long pointer) { WrpPlacesOnMapAlg.WrpPmPlace.dispose(pointer); } }));
					}		
					
					// The count is passed alongside the pointer array, and the group base pointer
					// is fetched from the group for this context.
					long cPtr = WrpPlacesOnMapAlg.WrpPlacesOnMapAlgGroup.create(
							group.getGroupBase(context).getPointer(), cCustomPlacesPointers, customPlacesCount);
					
					// This algorithm object is not added to the disposer, so it outlives the block
					// and is freed later through its own delegate.
					return new CppFuncBase.CppGroupAlg(cPtr, group, CppPmAlgId.this, 
							new CppNatObjects.ICppExplDisposable() { @Override public void dispose(long pointer) { WrpPlacesOnMapAlg.dispose(pointer); } });
				}
			});
		}

		@Override
		public int getAlgClass()
		{
			return 0;
		}

		@Override
		public boolean needsComp()
		{
			return false;
		}
	}	
	
	public static class CppPmGetPlacesOnMapParam extends CmnPlacesOnMapAlg.PmGetPlacesOnMapParam
	{
		public static final ApiBase.ApiCreator<CppPmGetPlacesOnMapParam> CREATOR = new ApiBase.ApiCreator<CppPmGetPlacesOnMapParam>()
		{
			@Override public CppPmGetPlacesOnMapParam create(ApiDataIO.ApiDataInput in) { return new CppPmGetPlacesOnMapParam(in); }
			@Override public CppPmGetPlacesOnMapParam[] newArray(int size) { return new CppPmGetPlacesOnMapParam[size]; }
		};
		

		public CppPmGetPlacesOnMapParam(CmnPlacesOnMapAlg.PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel)
		{
			super(pmAlgId, southWestBound, northEastBound, zoomLevel);
		}
		
		public CppPmGetPlacesOnMapParam(ApiDataIO.ApiDataInput in)
		{
			super(in);
		}
		
		@Override 
		public boolean equals(Object obj)
		{
			return (obj instanceof CppPmGetPlacesOnMapParam) && super.equals((CppPmGetPlacesOnMapParam) obj);
		}
		
		@Override 
		public CmnPlacesOnMapAlg.PmGetPlacesOnMapResult createResult(CmnClasses.IContext context, TaskInterfaces.ITask task) throws TaskErrors.TaskException
		{
			final CppCommon.ICppContext cppContext = (CppCommon.ICppContext) context;
			// The engine resolves the group algorithm for this param's alg id and hands it to the
			// block.
			return cppContext.getEngine().processBlock(new CppCommon.CppContextWrp(cppContext, this, task), getGroupAlgId(), task, new CppFuncBase.ICppGroupAlgBlock<CmnPlacesOnMapAlg.PmGetPlacesOnMapResult>()
			{
				@Override
				public CmnPlacesOnMapAlg.PmGetPlacesOnMapResult process(final CppCommon.CppContextWrp context, final CppFuncBase.ICppGroupAlg groupAlg, TaskInterfaces.ITask task) throws TaskErrors.TaskException
				{
					return CppNatObjects.CppDisposer.runThrows(new CppNatObjects.ICppDisposerBlockThrows<CmnPlacesOnMapAlg.PmGetPlacesOnMapResult>()
					{
						@Override public CmnPlacesOnMapAlg.PmGetPlacesOnMapResult using(CppNatObjects.CppDisposer disposer) throws TaskErrors.TaskException
						{
							// Arguments are evaluated left to right, so the south-west point is
							// registered first, then the north-east point, then the result.
							// Disposal runs in reverse, freeing the result, then the north-east
							// point, then the south-west point.
							long pmResultPtr = disposer.addP(CppNatObjects.CppNatObjImpl.createMustDispose(
									WrpPlacesOnMapAlg.getPlacesOnMapPtr(groupAlg.getPointer(), 
											disposer.addP(CppUtils.CppLocationUtils.createCppLocPoint(southWestBound)),
											disposer.addP(CppUtils.CppLocationUtils.createCppLocPoint(northEastBound)),
											zoomLevel),
									new CppNatObjects.ICppExplDisposable() { @Override public void dispose(long pointer) { WrpPlacesOnMapAlg.WrpPmResult.dispose(pointer); } }));
							
							// The result is read here, while its native pointer is still alive,
							// before the disposer frees it.
							return createResult(CppPmGetPlacesOnMapParam.this, pmResultPtr, groupAlg.getGroup(), context);
						}
					});				
				}
			});
		}

		@Override 
		public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext context)
		{
			return EXECUTION_SETTINGS_CG_CPP;
		}   
		
		@Override
		public boolean dependsOnLocalCgFiles()
		{
			return true;
		}
		
		public CppFuncBase.ICppGroupAlgId getGroupAlgId()
		{
			// Assumes pmAlgId is a CppPmAlgId, and any other subclass throws ClassCastException.
			return (CppPmAlgId) pmAlgId;
		}
		
		private static CmnPlacesOnMapAlg.PmGetPlacesOnMapResult createResult(CmnPlacesOnMapAlg.PmGetPlacesOnMapParam param, long pmResultPtr, CppGroups.CppGroup group, CppCommon.CppContextWrp context) throws TaskErrors.TaskException
		{
			ImmutableList.Builder builder = ImmutableList.builder();
			
			// Places are converted in native index order, so the output list keeps that order.
			int placesCount = WrpPlacesOnMapAlg.WrpPmResult.getPlacesCount(pmResultPtr);
			for (int placeIdx = 0; placeIdx < placesCount; placeIdx++)
			{
				long pmPlacePtr = WrpPlacesOnMapAlg.WrpPmResult.getPlaceAtCPtr(pmResultPtr, placeIdx);

				// Non-negative index refers to a custom place from the alg id, otherwise it is a group POI
				int customPlaceIdx = WrpPlacesOnMapAlg.WrpPmResult.getPlaceIndexInParam(pmResultPtr, placeIdx);
				// An index of 1 selects the second custom place of the alg id, while -1 builds a
				// group POI from the native place's pointer and uses its id.
				CmnPlaces.IPlaceId placeId = customPlaceIdx >= 0 ? param.pmAlgId.customPlaces.get(customPlaceIdx) :
						CppPlaces.CppGroupPoi.createFromPtr(context, group, WrpPlacesOnMapAlg.WrpPmPlace.WrpGroupPoi.getGroupPoiCPtr(pmPlacePtr)).getGroupPoiId(context);

				// The utilities chosen for the place id's type build the description from the same
				// native place pointer.
				builder.add(CppUtils.CppPlaceUtils.getPlaceIdUtils(placeId).createPlaceDescFromPm(placeId, context, group, pmPlacePtr));
			}
			
			// The result is always marked OK, with debug info taken from the context.
			return new CmnPlacesOnMapAlg.PmGetPlacesOnMapResult(param, TaskErrors.BaseError.createOk(context.createDebugInfoOk()), builder.build());
		}		
	}
}
