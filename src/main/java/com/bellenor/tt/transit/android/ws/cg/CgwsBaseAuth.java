/*
 * Adds authentication data to web-service requests. CgwsAuthParam.getPostContent starts from the
 * subclass's getPostContentAuth fields and adds device and install identifiers, license and
 * signature arrays, promo codes, AuthFlags 0, four usage counters and a wearable-sync flag. The
 * context must implement ICgwsAuthContext, because getPostContent casts it. License and signature
 * values are appended in the same loop, so index i in both arrays belongs to the same license.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsBaseAuth
{
    public interface ICgwsAuthContext extends CgwsBase.ICgwsContext
    {
        String getInstallId();

        ImmutableMap<String, ? extends ICgwsLicense> getLicenses();
        ImmutableList<String> getPromoCodes();

        int getFjUseCount();
        int getFjOnMapUseCount();

        int getFdUseCount();

        int getVaUseCount();

        boolean getWearableDidSyncTts();
    }


    public interface ICgwsLicense
    {
        String getLicense();
        String getSignature();
    }

    // ===============================================================================================
    // ===============================================================================================
    // ===============================================================================================

    public interface ICgwsAuthParam extends CgwsBase.ICgwsParam
    {
    }
    public static abstract class CgwsAuthParam extends CgwsBase.CgwsParam implements ICgwsAuthParam
    {
        /**
         * Final, so every auth request carries the same extra fields; subclasses supply only their
         * own fields through getPostContentAuth.
         */
        @Override public final JSONObject getPostContent(CgwsBase.ICgwsContext context) throws JSONException
        {
            ICgwsAuthContext authContext = (ICgwsAuthContext)context;
            JSONObject post = getPostContentAuth(context);

            post.put("Uids", CgwsBaseAuth.createUids(authContext));

            JSONArray licArray = new JSONArray();
            JSONArray sigArray = new JSONArray();
            JSONArray promoArray = new JSONArray();
            // Iterates over the license map's values, so the map keys are not sent.
            for (ICgwsLicense lic : authContext.getLicenses().values()) {
                licArray.put(lic.getLicense());
                sigArray.put(lic.getSignature());
            }
            for (String promoCode : authContext.getPromoCodes()) {
                promoArray.put(promoCode);
            }

            post.put("Licenses", licArray);
            post.put("Signatures", sigArray);
            post.put("PromoCodes", promoArray);

            // AuthFlags is always sent as 0.
            int userFlags = 0;
            post.put("AuthFlags", userFlags);

            post.put("Fj", authContext.getFjUseCount());
            post.put("Fjm", authContext.getFjOnMapUseCount());

            post.put("Fd", authContext.getFdUseCount());

            post.put("Va", authContext.getVaUseCount());

            // The boolean is sent as 1 for true and 0 for false.
            post.put("Wr", authContext.getWearableDidSyncTts() ? 1 : 0);

            return post;
        }

        public abstract JSONObject getPostContentAuth(CgwsBase.ICgwsContext context) throws JSONException;
    }


    /**
     * Builds up to three identifier objects of the form {"Kind","Value"}. id0 is SDK_INT doubled
     * plus one, so SDK 33 gives "67". A failing ANDROID_ID lookup is skipped, and the other ids
     * are still returned.
     */
    private static JSONArray createUids(ICgwsAuthContext context) throws JSONException
    {
        final Context appContext = context.getAndroidContext();
        JSONArray uids = new JSONArray();

        // value derived from the SDK level
        addUid(uids, "id0", String.valueOf((Build.VERSION.SDK_INT << 1) + 1));

        //add uid from uuid
        addUid(uids, "id1", context.getInstallId());

        //add uid from ANDROID_ID
        try
        {
            addUid(uids, "id2", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        catch (Exception ignored) {
        }

        return uids;
    }

    /**
     * Null or empty values are skipped, so the array can hold fewer than three entries.
     */
    private static void addUid(JSONArray uids, String kind, String uid) throws JSONException
    {
        if (!TextUtils.isEmpty(uid))
        {
            JSONObject jo = new JSONObject();
            jo.put("Kind", kind);
            jo.put("Value", uid);
            uids.put(jo);
        }
    }

    private static long hashCode64(String str)
    {
        long h = 1125899906842597L;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            h = 31 * h + str.charAt(i);
        }
        return h;
    }
}
