/*
 * Holds the outcome of a CgwsImParam call: the list of icons in the same order as the parameter's
 * ids, plus an id-to-icon map built from that list. Serialization writes the base result first and
 * then the icons, but only when the result is valid; the ApiDataInput constructor reads them back
 * in that order.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Result;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class CgwsImages$CgwsImResult extends CmnFuncBase$Result<CgwsImages$CgwsImParam> {
	
	@SuppressWarnings("NullableProblems")
	private final ImmutableList<CmnClasses$CmnIcon> icons;
	private ImmutableMap<String, CmnClasses$CmnIcon> mapIcons;

    public CgwsImages$CgwsImResult(CgwsImages$CgwsImParam param, TaskErrors$ITaskError error, ImmutableList<CmnClasses$CmnIcon> icons) {
        super(param, error);
        this.icons = icons;
        // Builds the map right away for valid results; error results keep it null, and the
        // deserializing constructor leaves it to be built on the first getMapIcons call.
        getMapIcons();
    }
	
	// ApiCreator
	public static final ApiBase$ApiCreator<CgwsImages$CgwsImResult> CREATOR = new ApiBase$ApiCreator<CgwsImages$CgwsImResult>() {
		@Override public CgwsImages$CgwsImResult create(ApiDataIO$ApiDataInput in) { return new CgwsImages$CgwsImResult(in); }
		@Override public CgwsImages$CgwsImResult[] newArray(int size) { return new CgwsImages$CgwsImResult[size]; }
	};
	public CgwsImages$CgwsImResult(ApiDataIO$ApiDataInput in) {
		super(in);
		
		// Icons exist only for valid results, which mirrors the condition in save.
		icons = isValidResult() ? in.readImmutableList(CmnClasses$CmnIcon.CREATOR) : null;
	}

	// ApiBase.ISerializable
	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
		super.save(out, flags);
		if (isValidResult())
			out.write(icons, flags);
	}

	// Properties
	
	public ImmutableList<CmnClasses$CmnIcon> getIcons() { return icons; }
    public ImmutableMap<String, CmnClasses$CmnIcon> getMapIcons() {
        // Pairs ids and icons by index; ids [a, b] with icons [ia, ib] give {a: ia, b: ib}. A
        // duplicate id ends up as a single map entry, and the last one wins.
        if (mapIcons == null && isValidResult()) {
            HashMap<String, CmnClasses$CmnIcon> map = new HashMap<>();
            for (int i = 0; i < icons.size(); i++) {
                map.put(getParam().getImageIds().get(i), icons.get(i));
            }
            // The map is copied into an immutable map so callers cannot change it.
            mapIcons = ImmutableMap.copyOf(map);
        }
        return mapIcons;
    }

	// Other
	
	@Override
	public boolean isCacheableResult() {
		return false;
	}

   
}
