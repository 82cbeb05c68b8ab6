/*
 * Wraps a base autocomplete index for one Group. The constructor converts the favourite, history,
 * user and special place lists against the group's GroupBase and builds the index with the
 * language indexes and POI category flags. getSuggestions queries the index and turns each hit
 * into an ApiAcSuggestion, and dispose releases it.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcPlace;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcSuggestion;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiLocPoint;
import com.bellenor.tt.transit.android.cg.api.Utility.ILangIndexGetter;
import com.bellenor.tt.transit.android.cg.base.BaseAutoComplete;
import com.bellenor.tt.transit.android.cg.base.BaseAutoComplete.AcSuggetsionsResult;
import com.bellenor.tt.transit.android.cg.base.BaseGroups;
import com.google.common.collect.ImmutableList;

class AutoCompleteGroup
{
	private final Group group;
	/**
	 * Not final because dispose clears it; getSuggestions must not be called after dispose, since
	 * this is then null.
	 */
	private BaseAutoComplete.AutoCompleteGroup acGroup;
	
	public AutoCompleteGroup(Group group, int[] langInds, ImmutableList<ApiAcPlace> favPlaces, ImmutableList<ApiAcPlace> histPlaces,
			ImmutableList<ApiAcPlace> userPlaces, ImmutableList<ApiAcPlace> specPlaces,
			int poiCatFlagsAny, int poiCatFlagsNone)
	{
		this.group = group;
		
		final BaseGroups.GroupBase g = group.getGroupBase();
		this.acGroup = BaseAutoComplete.AutoCompleteGroup.create(g, langInds,
				ApiAcPlace.createGroup(g, favPlaces), ApiAcPlace.createGroup(g, histPlaces), ApiAcPlace.createGroup(g, userPlaces), ApiAcPlace.createGroup(g, specPlaces),
				poiCatFlagsAny, poiCatFlagsNone);
	}
	
	/**
	 * Fallback release when the wrapper is collected without dispose; exceptions are swallowed so
	 * finalization still reaches the superclass.
	 */
	@Override
	protected void finalize() throws Throwable
    {
		try { dispose(); }
        catch (Exception e) { }
        finally { super.finalize(); }
    }
	
	public void dispose()
    {
        // The null check makes a second dispose, such as the one from finalize, do nothing.
        if (acGroup != null)
        {
        	acGroup.dispose();
        	acGroup = null;
        }
    }
	
	public Group getGroup() { return group; }
	
	public ApiAcSuggetsionsResult getSuggestions(String text, ApiLocPoint currLocPoint, int limit, String lang, ILangIndexGetter langIndexGetter, int screenDensity)
	{
		// A null current location is passed through as null rather than converted.
		final AcSuggetsionsResult acSuggs = acGroup.getSuggestions(text, currLocPoint == null ? null : currLocPoint.createBase(), limit);
        final ApiAcSuggestion[] ret = new ApiAcSuggestion[acSuggs.getSuggestions().size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = new ApiAcSuggestion(acSuggs.getSuggestions().get(i), lang, langIndexGetter, screenDensity);
        // The base result's isMoreResults flag is passed along unchanged with the converted list.
        return new ApiAcSuggetsionsResult(ImmutableList.copyOf(ret), acSuggs.getIsMoreResults());
	}
	
	public static class ApiAcSuggetsionsResult
    {
        private final ImmutableList<ApiAcSuggestion> suggestions;
        private final boolean isMoreResults;

        public ApiAcSuggetsionsResult(ImmutableList<ApiAcSuggestion> suggestions, boolean isMoreResults)
        {
            this.suggestions = suggestions;
            this.isMoreResults = isMoreResults;
        }

        public ImmutableList<ApiAcSuggestion> getSuggestions() { return suggestions; }
        public boolean getIsMoreResults() { return isMoreResults; }
    }
}
