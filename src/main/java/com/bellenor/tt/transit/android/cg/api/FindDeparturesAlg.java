/*
 * Wraps a base departure search built on the group's GroupComp. findDepartures converts the API
 * parameters against the GroupBase, runs the search and converts the result. dispose, also called
 * from finalize, releases the search only once.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg;

class FindDeparturesAlg
{
    private final Group group;
    private BaseFindDeparturesAlg.FindDeparturesAlg fdAlg;

    public FindDeparturesAlg(Group group)
    {
        this.group = group;
        this.fdAlg = new BaseFindDeparturesAlg.FindDeparturesAlg(group.getGroupComp());
    }

    @Override
    protected void finalize() throws Throwable
    {
        try { dispose(); }
        catch (Exception e) { }
        finally { super.finalize(); }
    }

    public void dispose()
    {
        if (fdAlg != null)
        {
            fdAlg.dispose();
            fdAlg = null;
        }
    }

    public Group getGroup() { return group; }

    public ApiFindDeparturesAlg.ApiFdResult findDepartures(ApiFindDeparturesAlg.ApiFdParams fdParams, String lang, int screenDensity)
    {
        // The group itself serves as the language index getter for each trip's texts.
        return new ApiFindDeparturesAlg.ApiFdResult(fdAlg.findDepartures(fdParams.createBase(group.getGroupBase())), lang, screenDensity, group);
    }
}
