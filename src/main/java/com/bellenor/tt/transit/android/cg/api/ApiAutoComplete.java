/*
 * Carries autocomplete suggestions across the API boundary as serializable value objects. Each
 * ApiAcSuggestion holds display strings, four index values, an optional icon and POI, and an
 * ApiAcPlace, which is either a named place or a group POI id. Objects are built from
 * BaseAutoComplete types, written with save, and rebuilt from an ApiDataInput by reading fields in
 * the order save wrote them. ApiAcPlace values put an int discriminator first so the static create
 * can pick the subclass, and createGroup turns them back into BaseAutoComplete places bound to a
 * given group base.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;

import com.bellenor.tt.transit.android.cg.base.BaseAutoComplete;
import com.bellenor.tt.transit.android.cg.base.BaseCommon;
import com.bellenor.tt.transit.android.cg.base.BaseGroups;
import com.google.common.collect.ImmutableList;

public class ApiAutoComplete {

	public static class ApiAcSuggestion extends ApiBase.ApiObject {
		private final String formattedName, formattedDesc;
		private final Bitmap icon;
		private final int indexInFav, indexInHist, indexInUser, indexInSpec;
		private final ApiAcPlace acPlace;
		private final ApiCommon.ApiPoi poi;

		public ApiAcSuggestion(String formattedName, String formattedDesc, Bitmap icon,
				int indexInFav, int indexInHist, int indexInUser, int indexInSpec,
				ApiAcPlace acPlace, ApiCommon.ApiPoi poi) {
			this.formattedName = formattedName;
			this.formattedDesc = formattedDesc;
			this.icon = icon;
			this.indexInFav = indexInFav;
			this.indexInHist = indexInHist;
			this.indexInUser = indexInUser;
			this.indexInSpec = indexInSpec;
			this.acPlace = acPlace;
			this.poi = poi;
		}
		/**
		 * Java evaluates constructor arguments left to right, so these reads consume the stream in
		 * the order save writes it; reordering either side shifts every later field. A boolean
		 * presence flag comes before the icon and before the POI, and null is used when that flag
		 * is false.
		 */
		public ApiAcSuggestion(ApiDataIO.ApiDataInput d) {
			this(d.readString(), d.readString(),
				!d.readBoolean() ? null : d.readBitmap(),
				d.readInt(), d.readInt(), d.readInt(), d.readInt(),
				ApiAcPlace.create(d),
				!d.readBoolean() ? null : new ApiCommon.ApiPoi(d)
			);
		}
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(formattedName); d.write(formattedDesc);
			// The presence flag is written first and gates the icon data, matching the boolean the
			// reading constructor checks before readBitmap.
			if (d.write(icon != null)) d.write(icon, flags);
			d.write(indexInFav); d.write(indexInHist);
			d.write(indexInUser); d.write(indexInSpec);
			// acPlace is written with no presence flag, so it must be non-null here; its own save
			// starts with the discriminator that ApiAcPlace.create reads back.
			acPlace.save(d, flags);
			if (d.write(poi != null)) poi.save(d, flags);
		}
		
		/**
		 * For a group POI place, the icon and POI come from the first POI in the group, looked up
		 * in that POI's timetable base with the language index resolved for langAbbrev and the
		 * given screen density. Any other place kind gets no icon and no POI.
		 */
		ApiAcSuggestion(BaseAutoComplete.AcSuggestion sugg, String langAbbrev, Utility.ILangIndexGetter langIndexGetter, int screenDensity) {
			formattedName = sugg.getFormattedName();
			formattedDesc = sugg.getFormattedDesc();
			indexInFav = sugg.getIndexInFav();
			indexInHist = sugg.getIndexInHist();
			indexInUser = sugg.getIndexInUser();
			indexInSpec = sugg.getIndexInSpec();
			acPlace = ApiAcPlace.create(sugg.getAcPlace());
			
			if (sugg.getAcPlace() instanceof BaseAutoComplete.AcGroupPoi) {
				BaseCommon.Poi p = ((BaseAutoComplete.AcGroupPoi)sugg.getAcPlace()).getGroupPoi().getPois().get(0);
				this.icon = Utility.loadImageFromTtBase(p.getTtBase().getPoiCats().getIconIndex(p.getPoiCatIndex()), p.getTtBase(), screenDensity);
				this.poi = new ApiCommon.ApiPoi(p.getTtBase(), p.getPoiCatIndex(), p.getPoiIndex(), langIndexGetter.getLangIndex(p.getTtBase(), langAbbrev), screenDensity);
			} else {
				this.icon = null;
				this.poi = null;
			}
		}

		public String getFormattedName() {
			return formattedName;
		}
		public String getFormattedDesc() {
			return formattedDesc;
		}
		public Bitmap getIcon() {
			return icon;
		}
		public int getIndexInFav() {
			return indexInFav;
		}
		public int getIndexInHist() {
			return indexInHist;
		}
		public int getIndexInUser() {
			return indexInUser;
		}
		public int getIndexInSpec() {
			return indexInSpec;
		}
		public ApiAcPlace getAcPlace() {
			return acPlace;
		}
		public ApiCommon.ApiPoi getPoi() {
			return poi;
		}
	}
	
	public static abstract class ApiAcPlace extends ApiBase.ApiObject {
		/**
		 * Reads the discriminator written by a subclass save, then hands the rest of the stream to
		 * that subclass with readDiscriminator false because the int is already consumed; an
		 * unknown value throws.
		 */
		public static ApiAcPlace create(ApiDataIO.ApiDataInput d) {
			switch (d.readInt()) {
			case ApiAcNamedPlace.DISCRIMINATOR: return new ApiAcNamedPlace(d, false);
			case ApiAcGroupPoi.DISCRIMINATOR: return new ApiAcGroupPoi(d, false);
			default: throw new RuntimeException();
			}
		}
		/**
		 * Chooses the API form by runtime type; only named places and group POIs are handled, and
		 * any other kind throws.
		 */
		static ApiAcPlace create(BaseAutoComplete.AcPlace acPlace) {
			if (acPlace instanceof BaseAutoComplete.AcNamedPlace) return new ApiAcNamedPlace((BaseAutoComplete.AcNamedPlace)acPlace);
			else if (acPlace instanceof BaseAutoComplete.AcGroupPoi) return new ApiAcGroupPoi((BaseAutoComplete.AcGroupPoi)acPlace);
			else throw new RuntimeException();
		}
		/**
		 * Converts element by element, keeping input order; an empty list gives an empty list.
		 */
		static ImmutableList<ApiAcPlace> create(ImmutableList<BaseAutoComplete.AcPlace> acPlaces) {
			ApiAcPlace[] ret = new ApiAcPlace[acPlaces.size()];
			for (int i=0; i<ret.length; i++) ret[i] = create(acPlaces.get(i));
			return ImmutableList.copyOf(ret);
		}
		/**
		 * Reverse mapping: each API place rebuilds its base counterpart, and group POIs are
		 * attached to groupBase.
		 */
		static ImmutableList<BaseAutoComplete.AcPlace> createGroup(final BaseGroups.GroupBase groupBase, ImmutableList<ApiAcPlace> acPlaces) {
			BaseAutoComplete.AcPlace[] ret = new BaseAutoComplete.AcPlace[acPlaces.size()];
			for (int i=0; i<ret.length; i++) ret[i] = acPlaces.get(i).createBaseGroup(groupBase);
			return ImmutableList.copyOf(ret);
		}
		
		abstract BaseAutoComplete.AcPlace createBaseGroup(final BaseGroups.GroupBase groupBase);
	}
	
	public static class ApiAcNamedPlace extends ApiAcPlace {
		static final int DISCRIMINATOR = 0;

		private final String name;

		public ApiAcNamedPlace(String name) {
			this.name = name;
		}
		public ApiAcNamedPlace(ApiDataIO.ApiDataInput d) {
			this(d, true);
			
		}
		ApiAcNamedPlace(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
			// Public callers check the discriminator here and a mismatch throws; create passes
			// false because it has already read it.
			if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
			this.name = d.readString();
		}
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(DISCRIMINATOR);
			d.write(name);
		}
						
		ApiAcNamedPlace(BaseAutoComplete.AcNamedPlace acNamedPlace) {
			this.name = acNamedPlace.getName();
		}
		
		@Override
		BaseAutoComplete.AcNamedPlace createBaseGroup(final BaseGroups.GroupBase groupBase) {
			return new BaseAutoComplete.AcNamedPlace(name);
		}
		
		public String getName() {
			return name;
		}
	}

	public static class ApiAcGroupPoi extends ApiAcPlace {
		static final int DISCRIMINATOR = 1;
		
		private final int poiId;
		
		public ApiAcGroupPoi(int poiId) {
			this.poiId = poiId;
		}
		public ApiAcGroupPoi(ApiDataIO.ApiDataInput d) {
			this(d, true);
		}
		ApiAcGroupPoi(ApiDataIO.ApiDataInput d, boolean readDiscriminator) {
			if (readDiscriminator && d.readInt() != DISCRIMINATOR) throw new RuntimeException();
			this.poiId = d.readInt();
		}
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(DISCRIMINATOR);
			d.write(poiId);
		}
		
		ApiAcGroupPoi(BaseAutoComplete.AcGroupPoi groupPoi) {
			// Only the group POI id is kept, so createBaseGroup needs a GroupBase to resolve it
			// again.
			this.poiId = groupPoi.getGroupPoi().getId();
		}

		@Override
		BaseAutoComplete.AcGroupPoi createBaseGroup(final BaseGroups.GroupBase groupBase)  {
			return new BaseAutoComplete.AcGroupPoi(new BaseCommon.GroupPoiGroup(groupBase, poiId));
		}

			
		public int getPoiId() {
			return poiId;
		}
	}
}
