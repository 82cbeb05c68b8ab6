/*
 * Parses the image-data web-service reply into icons. The "ImageData" array holds base64 strings,
 * each decoded to a bitmap and wrapped in an icon keyed by that bitmap's hash, in array order.
 * Other constructors build error results or read a serialized result, and save writes the icons
 * only for valid results.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.graphics.Bitmap;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.utils.BitmapUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsImages$CgwsImResultUncached extends CgwsBase$CgwsResult<CgwsImages$CgwsImParamUncached> {
	
	@SuppressWarnings("NullableProblems")
	private final ImmutableList<CmnClasses$CmnIcon> icons;

    public CgwsImages$CgwsImResultUncached(CgwsImages$CgwsImParamUncached param, TaskErrors$ITaskError error, ImmutableList<CmnClasses$CmnIcon> icons) {
        super(param, error);
        this.icons = icons;
    }
	
	// ApiCreator
	public static final ApiBase$ApiCreator<CgwsImages$CgwsImResultUncached> CREATOR = new ApiBase$ApiCreator<CgwsImages$CgwsImResultUncached>() {
		public CgwsImages$CgwsImResultUncached create(ApiDataIO$ApiDataInput in) { return new CgwsImages$CgwsImResultUncached(in); }
		public CgwsImages$CgwsImResultUncached[] newArray(int size) { return new CgwsImages$CgwsImResultUncached[size]; }
	};
	public CgwsImages$CgwsImResultUncached(ApiDataIO$ApiDataInput in) {
		// Passes the parameter's creator so the base class can read the embedded request back.
		super(in, CgwsImages$CgwsImParamUncached.CREATOR);
		
		// This read must match save: the icons are present only when the result is valid.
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


    public CgwsImages$CgwsImResultUncached(CgwsImages$CgwsImParamUncached param, TaskInterfaces$ITask task, CgwsBase$ICgwsContext wsContext, JSONObject json) throws JSONException {
        super(param, task, wsContext, json);
        // Icons are decoded only when the base result is valid; otherwise the list stays null.
        if (isValidResult()) {
            ImmutableList.Builder<CmnClasses$CmnIcon> icons = new ImmutableList.Builder<>();
            // getJSONArray throws a JSONException if "ImageData" is missing, so the result is not
            // built.
            JSONArray imgData = json.getJSONArray("ImageData");
            for (int i = 0; i < imgData.length(); i++) {
                // Each entry's position matches the position of its id in the request, which
                // CgwsImParam relies on when pairing them.
                Bitmap bitmap = BitmapUtils.decodeBitmapFromBase64(imgData.getString(i));
                // The icon's key is the hash of the decoded bitmap, not the requested image id.
                icons.add(CmnClasses$CmnIcon.create(BitmapUtils.createBitmapHash(bitmap), bitmap));
            }
            this.icons = icons.build();
        } else this.icons = null;
    }

}
