/*
 * Resolves a list of image ids to icons, taking each one from the catalogue database when it is
 * there and downloading only the missing ones through a CgwsImParamUncached request. The
 * downloaded icons are paired with their ids by position, and the whole id-to-icon map is then
 * written back to the catalogue on the main thread. The result lists icons in the same order as
 * the requested ids. The ids are serialized by save and read back by the ApiDataInput constructor
 * in the same order, and the hash is computed once and kept in _hash.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.os.Handler;
import android.os.Looper;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.task.TaskCommon$TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors$BaseError;
import com.bellenor.liban.task.TaskErrors$ITaskError;
import com.bellenor.liban.task.TaskErrors$TaskException;
import com.bellenor.liban.task.TaskInterfaces$ITask;
import com.bellenor.liban.task.TaskInterfaces$ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.app.cmn.R$drawable;
import com.bellenor.tt.cg.an.cmn.CmnClasses$CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses$IContext;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase$Param;
import com.bellenor.tt.cg.an.cmn.CmnUtils$CmnBitmapUtils;
import com.bellenor.tt.transit.android.common.GlobalContextBase;
import com.bellenor.tt.transit.android.db.TtCatalogueDb;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class CgwsImages$CgwsImParam extends CmnFuncBase$Param {
	
	/**
	 * Cached hash code, where HASHCODE_INVALID means "not computed yet"; this is sound because
	 * imageIds is final and never changes after construction.
	 */
	@SuppressWarnings({"MismatchedReadAndWriteOfArray", "ConstantConditions"})
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	@SuppressWarnings("NullableProblems")
	private final ImmutableList<String> imageIds;

	public CgwsImages$CgwsImParam(ImmutableList<String> imageIds) {
		super();
		this.imageIds = imageIds;
	}
	
	// ApiCreator
	public static final ApiBase$ApiCreator<CgwsImages$CgwsImParam> CREATOR = new ApiBase$ApiCreator<CgwsImages$CgwsImParam>() {
		public CgwsImages$CgwsImParam create(ApiDataIO$ApiDataInput in) { return new CgwsImages$CgwsImParam(in); }
		public CgwsImages$CgwsImParam[] newArray(int size) { return new CgwsImages$CgwsImParam[size]; }
	};
	public CgwsImages$CgwsImParam(ApiDataIO$ApiDataInput in) {
		super();
		
        // Must read exactly what save writes, so the two methods have to change together.
        imageIds = in.readStrings();
	}


	// ApiBase.ISerializable

	
	@Override
	public void save(ApiDataIO$ApiDataOutput out, int flags) {
        out.writeStrings(imageIds);
	}

	
	// Properties
	
	
	public ImmutableList<String> getImageIds() {
		return imageIds;
	}

		

	// Equals&hash
	
	@Override public int hashCode() {
		if (_hash == EqualsUtils.HASHCODE_INVALID) {
			int newHash = 17;
			newHash = 29*newHash + EqualsUtils.itemsHashCode(imageIds);
			// A real hash that happens to equal the sentinel is swapped for the replacement value,
			// so that it still counts as cached and is not recomputed on every call.
			_hash = newHash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : newHash;
		}
		return _hash;
	}
	
	@Override public boolean equals (Object other) {
		if (this == other) return true;
		// instanceof is false for null, so the null check below can never be reached with a null
		// other.
		if(!(other instanceof CgwsImages$CgwsImParam)) return false;
		CgwsImages$CgwsImParam obj = (CgwsImages$CgwsImParam)other;
		if (obj == null) return false;
		else if(!EqualsUtils.itemsEqual(imageIds, obj.imageIds)) return false;
		return true;
	}
	
	// Ws func
	
	@Override
	public TaskCommon$TaskExecutionSettings getExecutionSettings(TaskInterfaces$ITaskContext taskContext) {
		return EXECUTION_SETTINGS_CG_WS;
	}

    @Override
    protected CgwsImages$CgwsImResult createResult(CmnClasses$IContext context, final TaskInterfaces$ITask task) throws TaskErrors$TaskException {
        final ImmutableList.Builder<String> toLoad = ImmutableList.builder();
        final HashMap<String, CmnClasses$CmnIcon> icons = new HashMap<String, CmnClasses$CmnIcon>();
        // The context must be a GlobalContextBase, or this cast throws a ClassCastException.
        final TtCatalogueDb ttCatalogueDb = ((GlobalContextBase)context).loadTtCatalogueDb();
        // Each id falls into one of three cases: it has a cached icon, it is the literal string
        // "null" and gets the bundled accept icon, or it is queued for download; an id that
        // appears twice and is missing is queued twice.
        for (String imageId : imageIds) {
            CmnClasses$CmnIcon icon = ttCatalogueDb.getIcon(imageId);
            if (icon != null) {
                icons.put(imageId, icon);
            } else if ("null".equals(imageId)) {
                icons.put(imageId, CmnUtils$CmnBitmapUtils.getIconFromResource(context.getAndroidContext(), R$drawable.ic_accept_white));
            }
            else toLoad.add(imageId);
        }
        ImmutableList<String> imageToLoad = toLoad.build();
        // No web request is made when every id was resolved locally.
        if (imageToLoad.size() != 0) {
            // Runs the uncached request synchronously inside this task; a null result is passed on
            // as null, and an invalid result is turned into this function's error result.
            CgwsImages$CgwsImResultUncached res = (CgwsImages$CgwsImResultUncached) new CgwsImages$CgwsImParamUncached(imageToLoad).createResult(context, task);
            if (res == null)
                return null;
            if (!res.isValidResult())
                return createErrorResult(res.getError());

            // The i-th downloaded icon is matched with the i-th queued id, so the response must
            // keep the request order; for example, toLoad [a, b] with response [ia, ib] gives a→ia
            // and b→ib.
            for (int i = 0; i < imageToLoad.size(); i++) {
                icons.put(imageToLoad.get(i), res.getIcons().get(i));
            }

            // store the newly downloaded icons in the catalogue db on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The map passed here also holds the icons that were already cached, and the
                    // write runs later on the main looper, after this method has returned.
                    ttCatalogueDb.setIcons(icons);
                }
            });
        }

        ImmutableList.Builder<CmnClasses$CmnIcon> resultIcon = ImmutableList.builder();
        // Rebuilds the list in the caller's order; for ids [x, "null", y] with only x cached, the
        // result is [cached x, accept icon, downloaded y].
        for (String s : imageIds) {
            resultIcon.add(icons.get(s));
        }

        return new CgwsImages$CgwsImResult(this, TaskErrors$BaseError.createOk(this, task), resultIcon.build());
    }

    @Override
    protected CgwsImages$CgwsImResult createErrorResult(TaskErrors$ITaskError error) {
        // Error results carry no icon list.
        return new CgwsImages$CgwsImResult(this, error, null);
    }
    @Override
    public boolean dependsOnLocalCgFiles() {
        return false;
    }
}
