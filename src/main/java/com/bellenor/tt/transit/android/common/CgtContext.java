/*
 * Supplies the app-specific side of GlobalContext. init registers one instance with GlobalContext,
 * and both get methods cast the shared instance back to this type. A ClassCastException results if
 * another subclass was registered instead. The welcome and timetable manager intents point to this
 * app's activities. License and premium hooks give fixed answers: nothing is ignored and every
 * feature is allowed. Only the catalogue database gets special handling when a portable file is
 * written.
 */
package com.bellenor.tt.transit.android.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.transit.android.activity.TtManagerActivity;
import com.bellenor.tt.transit.android.activity.TtManagerActivityWizzard;
import com.bellenor.tt.transit.android.activity.WelcomeActivity;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;

import org.joda.time.DateMidnight;

public class CgtContext extends GlobalContext {
    private static final String TAG = CgtContext.class.getSimpleName();


    /**
     * Package-private. CgtApplication calls it before its super.onCreate, so get() already works
     * during the rest of application startup.
     */
    static void init(Context context) {
        GlobalContext.init(new CgtContext(context));
    }

    public static CgtContext get() {
        return (CgtContext)GlobalContext.get();
    }

    public static CgtContext get(Context context) {
        return (CgtContext)GlobalContext.get(context);
    }

    private CgtContext(Context androidContext) {
        super(androidContext, "UA-00000000-1", "UA-00000000-2");
    }

    @Override
    public String getEzmGroupTtCombName(String ezmGroup) {
        // Always throws, so any call path reaching it fails at once instead of returning a name.
        throw new IllegalStateException("getEzmGroupTtCombName should not be called in CG Transit");
    }

    @Override
    public TtClasses.EzmWearCombsList generateEzmWearCombsList() {
        return TtClasses.EzmWearCombsList.DEFAULT;
    }

    @Override
    public Intent createIntentWelcomeActivity() {
        return WelcomeActivity.createIntent(getAndroidContext());
    }

    @Override
    public Intent createIntentTtManagerActivity(int start) {
        return TtManagerActivity.createIntent(getAndroidContext(), start);
    }

    @Override
    public Intent createIntentTtManagerActivityWizzard() {
        // The wizard always opens with start value 0.
        return TtManagerActivityWizzard.createIntent(getAndroidContext(), 0);
    }

    @Override
    public PendingIntent createPendingIntentTtManagerActivity(int start) {
        return TtManagerActivity.createPendingIntent(getAndroidContext(), start);
    }

    @Override
    public String getTtManagerGaScreenName() {
        return "TtManager";
    }

    @Override
    public void handleNotifCardProductsClick(FragmentActivity fromActivity) {
        // Opens the manager with start value 1, the same call path as
        // createIntentTtManagerActivity.
        fromActivity.startActivity(createIntentTtManagerActivity(1));
    }

    @Override
    public void setCvResult(CgwsCheckVersionsBase.ICgwsCvResult cvResult) {

    }

    @Override
    public boolean canIgnoreLicenseNow() {
        return false;
    }

    @Override
    public void handleLicenseLastNotifTypeOnCreate(FragmentActivity activity, int lastNotifType) {

    }

    @Override
    public void setLicenseToEzrideTest(DateMidnight dm) {

    }

    @Override
    public boolean handleInvalidLicenseFjFjOnMap(FragmentActivity activity, String location) {
        return false;
    }

    @Override
    public void setupNavDrawerBtnGetPremium(FragmentActivity activity, Button btnGetPremium) {

    }

    @Override
    public boolean checkCanUseAppFeature(FragmentActivity activity, long appFeature) {
        // Returns true for any flag combination, so no AppFeatureFlags value is ever refused here.
        return true;
    }

    @Override
    public synchronized String writePortableDbFileIfNeeded(String unportableDbFileName) {
        // The comparison is null-safe: a null name does not match and falls through to the base
        // class. Being synchronized, a catalogue flush never overlaps another synchronized call on
        // this instance. The file name returned by the flush is passed back unchanged.
        if (EqualsUtils.equalsCheckNull(unportableDbFileName, "TtCatalogueDb.obj")) {
            return loadTtCatalogueDb().flushPortableSynchronously();
        }

        return super.writePortableDbFileIfNeeded(unportableDbFileName);
    }
}
