/*
 * Adds the timetable catalogue store on top of GlobalContextBaseCommon, registering its file name
 * for backup and holding the store only weakly so it can be rebuilt after garbage collection. Also
 * creates the version-check and catalogue request parameters and reports the non-Ezride variant.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.db.TtCatalogueDb;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersions;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtCatalogueData;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;

public abstract class GlobalContextBase extends GlobalContextBaseCommon {
	private static final String TAG = GlobalContextBase.class.getSimpleName();
	
	public static final String FILE_NAME_TT_CATALOGUE_DB = "TtCatalogueDb.obj";

	protected GlobalContextBase(Context androidContext) {
		super(androidContext);

		addDbFileNameToList(FILE_NAME_TT_CATALOGUE_DB);
	}

	// Databases
	private WeakReference<TtCatalogueDb> ttCatalogueDb;

	/**
	 * The weak reference lets the catalogue be reclaimed once no caller holds it; the next call
	 * then builds a fresh TtCatalogueDb, so callers should keep the returned reference while using
	 * it. Synchronized so concurrent calls do not build two copies.
	 */
	public synchronized TtCatalogueDb loadTtCatalogueDb() {
		TtCatalogueDb db = ttCatalogueDb == null ? null : ttCatalogueDb.get();
		if (db == null) {
			LogUtils.d(TAG, "Before creating TtCatalogueDb");
			db = new TtCatalogueDb(this.getAndroidContext());
			ttCatalogueDb = new WeakReference<TtCatalogueDb>(db);
			LogUtils.d(TAG, "After creating TtCatalogueDb");
		}
		return db;
	}

	static void init(GlobalContextBase context) {
		GlobalContextBaseCommon.init(context);
	}

	public static GlobalContextBase get() {
		// Throws ClassCastException if the registered instance is not a GlobalContextBase.
		return (GlobalContextBase) GlobalContextBaseCommon.get();
	}

	@Override
	public CgwsCheckVersionsBase.ICgwsCvParam createCvParam(ImmutableList<String> tiIdentsToLoad, String allVehIdent) {
		return new CgwsCheckVersions.CgwsCvParam(tiIdentsToLoad, allVehIdent);
	}

	@Override
	public CgwsTtBase.ICgwsTiParam createTiParam() {
		return new CgwsTtCatalogueData.CgwsTiParam();
	}

	@Override
	public boolean isEzride() {
		return false;
	}
}
