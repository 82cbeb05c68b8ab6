/*
 * Defines the data passed into and out of an autocomplete lookup: a request parameter with search
 * text, location, paging and an algorithm id, the algorithm id itself with place lists and
 * category flags, and a result holding the suggestions. Each type is rebuilt from an ApiDataInput
 * by a constructor and written by save in the same field order, so each pair must change together.
 * The parameter and algorithm id define equals and a cached hashCode over every field, so two
 * requests built from the same values compare equal.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.google.common.collect.ImmutableList;

/**
 * Holder for the nested autocomplete types; it has no state of its own.
 */
public class CmnAutocomplete
{
	/**
	 * One suggestion: the place descriptor plus the name and description strings stored with it.
	 */
	public static class AcSuggestion extends ApiParcelable
	{
        /**
         * Used by readers such as readImmutableList in AcGetSuggestionsResult to rebuild
         * suggestions from a stream.
         */
        public static final ApiCreator<AcSuggestion> CREATOR = new ApiCreator<AcSuggestion>() {
            @Override public AcSuggestion create(ApiDataIO.ApiDataInput inp) { return new AcSuggestion(inp); }
            @Override public AcSuggestion[] newArray(int size) { return new AcSuggestion[size]; }
        };


		public final IPlaceDesc placeDesc;
		public final String formattedName;
		public final String formattedDesc;

		public AcSuggestion(IPlaceDesc placeDesc, String formattedName, String formattedDesc) {
			this.placeDesc = placeDesc;
			this.formattedName = formattedName;
			this.formattedDesc = formattedDesc;
		}
        /**
         * Reads in exactly the order save writes: descriptor, then name, then description.
         */
        public AcSuggestion(ApiDataInput inp) {
            placeDesc = inp.readParcelableWithName();
            formattedName = inp.readString();
            formattedDesc = inp.readString();
        }
        @Override public void save(ApiDataOutput out, int flags) {
            out.writeWithName(placeDesc, flags);
            out.write(formattedName);
            out.write(formattedDesc);
        }
	}



	/**
	 * Answer to an AcGetSuggestionsParam, carrying the suggestion list only when the base result
	 * is valid.
	 */
	public static class AcGetSuggestionsResult extends CmnFuncBase.Result<AcGetSuggestionsParam>
	{
        public static final ApiCreator<AcGetSuggestionsResult> CREATOR = new ApiCreator<AcGetSuggestionsResult>() {
            @Override public AcGetSuggestionsResult create(ApiDataIO.ApiDataInput inp) { return new AcGetSuggestionsResult(inp); }
            @Override public AcGetSuggestionsResult[] newArray(int size) { return new AcGetSuggestionsResult[size]; }
        };


        /**
         * Stored as given by the producer and serialized after the list; it is false on every
         * error result.
         */
        public final boolean moreResults;
		public final ImmutableList<AcSuggestion> suggestions;

		public AcGetSuggestionsResult(final AcGetSuggestionsParam param, ITaskError error, ImmutableList<AcSuggestion> suggestions, boolean moreResults )
		{
			super(param, error);
			this.suggestions = suggestions;
			this.moreResults = moreResults;
		}
        /**
         * An error result's stream holds only the base fields, so nothing more is read and
         * suggestions stay null. save tests isValidResult the same way, which keeps reading and
         * writing aligned.
         */
        public AcGetSuggestionsResult(ApiDataInput inp) {
            super(inp);
            if (isValidResult()) {
                suggestions = inp.readImmutableList(AcSuggestion.CREATOR);
                moreResults = inp.readBoolean();
            } else {
                suggestions = null;
                moreResults = false;
            }
        }
        @Override public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                out.write(suggestions, flags);
                out.write(moreResults);
            }
        }

		/**
		 * Linear scan returning the first index whose place id matches, compared null-aware, or -1
		 * if none does; for ids [A, B, A] a query for A gives 0. suggestions must be non-null, so
		 * this cannot be called on an error result built by createErrorResult or read from a
		 * stream.
		 */
		public int getSuggestionInd(final IPlaceId placeId)
		{
			for (int ai = 0; ai < suggestions.size(); ai++)
				if (EqualsUtils.equalsCheckNull(suggestions.get(ai).placeDesc.getPlaceId(), placeId))
					return ai;
			return -1;
		}
	}



    /**
     * Abstract request for suggestions; the settings fields all feed equals and hashCode, and the
     * request can produce its own error result.
     */
    public static abstract class AcGetSuggestionsParam extends CmnFuncBase.Param
    {
        public final AcAlgId acAlgId;
        public final String text;
        public final LocPoint locPoint;
        public final boolean priorityForNearbyPois;
        public final boolean onlyPrivilPoisIfNoText;
        public final ImmutableList<String> ttIdentsWithPriority;
        /**
         * Page size and page index are part of equality, so the same text on another page is a
         * different request.
         */
        public final int pageSize;
        public final int pageInd;

        public AcGetSuggestionsParam(AcAlgId acAlgId, String text, LocPoint locPoint, boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority, int pageSize, int pageInd) {
            this.acAlgId = acAlgId;
            this.text = text;
            this.locPoint = locPoint;
            this.priorityForNearbyPois = priorityForNearbyPois;
            this.onlyPrivilPoisIfNoText = onlyPrivilPoisIfNoText;
            this.ttIdentsWithPriority = ttIdentsWithPriority;
            this.pageSize = pageSize;
            this.pageInd = pageInd;
        }
        /**
         * Field order here must match save.
         */
        public AcGetSuggestionsParam(ApiDataInput inp) {
            acAlgId = inp.readParcelableWithName();
            text = inp.readString();
            locPoint = inp.readObject(LocPoint.CREATOR);
            priorityForNearbyPois = inp.readBoolean();
            onlyPrivilPoisIfNoText = inp.readBoolean();
            ttIdentsWithPriority = inp.readStrings();
            pageSize = inp.readInt();
            pageInd = inp.readInt();
        }
        @Override public void save(ApiDataOutput out, int flags) {
            out.writeWithName(acAlgId, flags);
            out.write(text);
            out.write(locPoint, flags);
            out.write(priorityForNearbyPois);
            out.write(onlyPrivilPoisIfNoText);
            out.writeStrings(ttIdentsWithPriority);
            out.write(pageSize);
            out.write(pageInd);
        }

        /**
         * HASHCODE_INVALID marks a hash not yet computed. Caching is sound because every field is
         * final.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        @Override public int hashCode() {
            if (_hash != EqualsUtils.HASHCODE_INVALID)
                return _hash;
            // Classic 17/29 combination; booleans add 1 or 0. Order matters: the last two steps
            // add 29 * pageSize + pageInd, so pageSize 10 with pageInd 2 adds 292 while pageSize 2
            // with pageInd 10 adds 68.
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(acAlgId);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(text);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(locPoint);
            result = 29 * result + (priorityForNearbyPois ? 1 : 0);
            result = 29 * result + (onlyPrivilPoisIfNoText ? 1 : 0);
            // List items are hashed here and compared with itemsEqual in equals, so the two stay
            // consistent for lists with equal contents.
            result = 29 * result + EqualsUtils.itemsHashCode(ttIdentsWithPriority);
            result = 29 * result + pageSize;
            result = 29 * result + pageInd;
            // A computed hash equal to the marker is swapped for HASHCODE_INVALID_REPLACEMENT,
            // otherwise the cache would look empty and recompute on every call.
            if (result == EqualsUtils.HASHCODE_INVALID)
                result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            _hash = result;
            return result;
        }
        @Override public boolean equals(Object o) {
            if (this == o)
                return true;
            // instanceof also rejects null, and it accepts any subclass with the same field
            // values.
            if( !(o instanceof AcGetSuggestionsParam))
                return false;
            final AcGetSuggestionsParam oo = (AcGetSuggestionsParam) o;
            if (oo == null
                    || !EqualsUtils.equalsCheckNull(acAlgId, oo.acAlgId)
                    || !EqualsUtils.equalsCheckNull(text, oo.text)
                    || !EqualsUtils.equalsCheckNull(locPoint, oo.locPoint)
                    || priorityForNearbyPois != oo.priorityForNearbyPois
                    || onlyPrivilPoisIfNoText != oo.onlyPrivilPoisIfNoText
                    || !EqualsUtils.itemsEqual(ttIdentsWithPriority, oo.ttIdentsWithPriority)
                    || pageSize != oo.pageSize
                    || pageInd != oo.pageInd)
            {
                return false;
            }
            return true;
        }

        /**
         * Mirrors what the stream constructor builds for an invalid result: null suggestions and
         * moreResults false.
         */
        @Override protected AcGetSuggestionsResult createErrorResult(ITaskError error) {
            return new AcGetSuggestionsResult(this, error, null, false);
        }
    }

    /**
     * Algorithm settings for a request: a group id, four place id lists and two category flag
     * ints, all serialized and all part of equality.
     */
    public static abstract class AcAlgId extends ApiParcelable
    {
        /**
         * Plain ints, written, hashed and compared as whole values.
         */
        public final int poiCatFlagsAny;
        public final int poiCatFlagsNone;

        public final IGroupId groupId;
        public final ImmutableList<IPlaceId> favPlaces;
        public final ImmutableList<IPlaceId> histPlaces;
        public final ImmutableList<IPlaceId> userPlaces;
        public final ImmutableList<IPlaceId> specPlaces;

        public AcAlgId(IGroupId groupId, ImmutableList<IPlaceId> favPlaces, ImmutableList<IPlaceId> histPlaces, ImmutableList<IPlaceId> userPlaces, ImmutableList<IPlaceId> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
            this.groupId = groupId;
            this.favPlaces = favPlaces;
            this.histPlaces = histPlaces;
            this.userPlaces = userPlaces;
            this.specPlaces = specPlaces;
            this.poiCatFlagsAny = poiCatFlagsAny;
            this.poiCatFlagsNone = poiCatFlagsNone;
        }

        /**
         * Reads each list with names in the order save writes them: fav, hist, user, spec, then
         * the two flag ints.
         */
        public AcAlgId(ApiDataInput inp) {
            groupId = inp.readParcelableWithName();
            favPlaces = inp.readImmutableListWithNames();
            histPlaces = inp.readImmutableListWithNames();
            userPlaces = inp.readImmutableListWithNames();
            specPlaces = inp.readImmutableListWithNames();
            poiCatFlagsAny = inp.readInt();
            poiCatFlagsNone = inp.readInt();
        }

        /**
         * The place lists are written with names, matching readImmutableListWithNames in the
         * stream constructor.
         */
        @Override public void save(ApiDataOutput out, int flags) {
            out.writeWithName(groupId, flags);
            out.writeWithNames(favPlaces, flags);
            out.writeWithNames(histPlaces, flags);
            out.writeWithNames(userPlaces, flags);
            out.writeWithNames(specPlaces, flags);
            out.write(poiCatFlagsAny);
            out.write(poiCatFlagsNone);
        }

        public IGroupId getGroupId() { return groupId; }

        /**
         * Same cached hash scheme as in AcGetSuggestionsParam: the marker means not yet computed
         * and a colliding result is replaced.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        @Override public int hashCode() {
            if (_hash != EqualsUtils.HASHCODE_INVALID)
                return _hash;
            int result = 17;
            // The four lists are hashed in a fixed order, so the same ids placed in favPlaces
            // rather than histPlaces give a different hash.
            result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
            result = 29 * result + EqualsUtils.itemsHashCode(favPlaces);
            result = 29 * result + EqualsUtils.itemsHashCode(histPlaces);
            result = 29 * result + EqualsUtils.itemsHashCode(userPlaces);
            result = 29 * result + EqualsUtils.itemsHashCode(specPlaces);
            result = 29 * result + poiCatFlagsAny;
            result = 29 * result + poiCatFlagsNone;
            if (result == EqualsUtils.HASHCODE_INVALID)
                result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            _hash = result;
            return result;
        }
        /**
         * Two ids are equal only if the group id, all four lists item by item, and both flag ints
         * match.
         */
        @Override public boolean equals(Object o) {
            if (this == o)
                return true;
            if( !(o instanceof AcAlgId))
                return false;
            final AcAlgId oo = (AcAlgId) o;
            if (oo == null
                    || !EqualsUtils.equalsCheckNull(groupId, oo.groupId)
                    || !EqualsUtils.itemsEqual(favPlaces, oo.favPlaces)
                    || !EqualsUtils.itemsEqual(histPlaces, oo.histPlaces)
                    || !EqualsUtils.itemsEqual(userPlaces, oo.userPlaces)
                    || !EqualsUtils.itemsEqual(specPlaces, oo.specPlaces)
                    || poiCatFlagsAny != oo.poiCatFlagsAny
                    || poiCatFlagsNone != oo.poiCatFlagsNone)
            {
                return false;
            }
            return true;
        }
    }
}
