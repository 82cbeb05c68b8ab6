/*
 * Declares the contracts for the version-check request and reply, plus the two value types the
 * reply carries. CgwsCvTtInfo holds four integers for one timetable, and CgwsCvNotification holds
 * a server message with text fields, display integers, two colors and an action string. Each value
 * type can be built directly, from a JSON object, or from an ApiDataIO stream, and save writes the
 * fields in the same order the stream constructor reads them. Notifications compare and hash on
 * all eleven fields, while CgwsCvTtInfo keeps the default identity equality.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsCheckVersionsBase {
    public interface ICgwsCvParam extends CgwsBase.ICgwsParam {
        ImmutableList<String> getTtIdents();
        String getLastNotificationId();
    }

    public interface ICgwsCvResult extends CgwsBase.ICgwsResult {
        /**
         * Narrows the inherited getParam return type so callers get the check-versions parameter
         * without casting.
         */
        ICgwsCvParam getParam();
        ImmutableList<CgwsCvTtInfo> getTvInfos();
        int getTtToLoadVersion();
        int getCombinationsVersion();
        String getGoogleAPIKey();
        ImmutableList<CgwsCheckVersionsBase.CgwsCvNotification> getNotifications();
    }

    /**
     * Immutable per-timetable entry of the reply; all four values are plain ints, so a missing
     * JSON key fails rather than defaulting.
     */
    static public class CgwsCvTtInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CgwsCvTtInfo> CREATOR = new ApiBase.ApiCreator<CgwsCvTtInfo>() {
            public CgwsCvTtInfo create(ApiDataIO.ApiDataInput in) { return new CgwsCvTtInfo(in); }
            public CgwsCvTtInfo[] newArray(int size) { return new CgwsCvTtInfo[size]; }
        };

        private final int licenseTo;
        private final int version;
        private final int fileSize;
        private final int dwnIfOlderThan;

        public CgwsCvTtInfo(int licenseTo, int version, int fileSize, int dwnIfOlderThan) {
            this.licenseTo = licenseTo;
            this.version = version;
            this.fileSize = fileSize;
            this.dwnIfOlderThan = dwnIfOlderThan;
        }
        /**
         * All four keys are required; getInt throws JSONException when a key is missing or its
         * value cannot be converted to an int.
         */
        public CgwsCvTtInfo(JSONObject json) throws JSONException {
            licenseTo = json.getInt("LicenseTo");
            version = json.getInt("Version");
            fileSize = json.getInt("FileSize");
            dwnIfOlderThan = json.getInt("DwnIfOlderThan");
        }
        /**
         * Reads licenseTo, version, fileSize and dwnIfOlderThan in that order, which save must
         * keep.
         */
        public CgwsCvTtInfo(ApiDataIO.ApiDataInput in) {
            licenseTo = in.readInt();
            version = in.readInt();
            fileSize = in.readInt();
            dwnIfOlderThan = in.readInt();
        }
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(licenseTo);
            out.write(version);
            out.write(fileSize);
            out.write(dwnIfOlderThan);
        }
        public int getLicenseTo() { return licenseTo; }
        public int getVersion() { return version; }
        public int getFileSize() { return fileSize; }
        public int getDwnIfOlderThan() { return dwnIfOlderThan; }
    }

    static public class CgwsCvNotification extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CgwsCvNotification> CREATOR = new ApiBase.ApiCreator<CgwsCvNotification>() {
            public CgwsCvNotification create(ApiDataIO.ApiDataInput in) { return new CgwsCvNotification(in); }
            public CgwsCvNotification[] newArray(int size) { return new CgwsCvNotification[size]; }
        };

        public static final int UI_TYPE_NOTIF_CARD = 1;

        /**
         * The action string is stored exactly as received; this class does not compare it against
         * these constants.
         */
        public static final String ACTION_URL_PREFIX = "url|";
        public static final String ACTION_PRODUCTS = "products";
        public static final String ACTION_TT_MANAGER = "tt_manager";

        private final String id;
        private final int uiType;
        private final int msgType;
        private final String title;
        private final String message;
        private final String tag;
        private final int flags;
        private final int priority;
        private final int bgColor;
        private final int fgColor;
        private final String action;

        public CgwsCvNotification(String id, int uiType, int msgType, String title, String message, String tag,
                int flags, int priority, int bgColor, int fgColor, String action) {
            this.id = id;
            this.uiType = uiType;
            this.msgType = msgType;
            this.title = title;
            this.message = message;
            this.tag = tag;
            this.flags = flags;
            this.priority = priority;
            this.bgColor = bgColor;
            this.fgColor = fgColor;
            this.action = action;
        }
        /**
         * Every key is required: strings through getString and ints through getInt, each throwing
         * JSONException on a missing key or an unconvertible value.
         */
        public CgwsCvNotification(JSONObject json) throws JSONException {
            id = json.getString("Id");
            uiType = json.getInt("UiType");
            msgType = json.getInt("MsgType");
            title = json.getString("Title");
            message = json.getString("Message");
            tag = json.getString("Tag");
            flags = json.getInt("Flags");
            priority = json.getInt("Priority");
            bgColor = json.getInt("BgColor");
            fgColor = json.getInt("FgColor");
            action = json.getString("Action");
        }
        /**
         * Field order here is the contract with save: id, uiType, msgType, title, message, tag,
         * flags, priority, bgColor, fgColor, action.
         */
        public CgwsCvNotification(ApiDataIO.ApiDataInput in) {
            id = in.readString();
            uiType = in.readInt();
            msgType = in.readInt();
            title = in.readString();
            message = in.readString();
            tag = in.readString();
            flags = in.readInt();
            priority = in.readInt();
            bgColor = in.readInt();
            fgColor = in.readInt();
            action = in.readString();
        }
        /**
         * The flags parameter shadows the field and is not used here, so this.flags is needed to
         * write the notification's own flags.
         */
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(id);
            out.write(uiType);
            out.write(msgType);
            out.write(title);
            out.write(message);
            out.write(tag);
            out.write(this.flags);
            out.write(priority);
            out.write(bgColor);
            out.write(fgColor);
            out.write(action);
        }
        public String getId() { return id; }
        public int getUiType() { return uiType; }
        public int getMsgType() { return msgType; }
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public String getTag() { return tag; }
        public int getFlags() { return flags; }
        public int getPriority() { return priority; }
        public int getBgColor() { return bgColor; }
        public int getFgColor() { return fgColor; }
        public String getAction() { return action; }

        /**
         * Not cached, so it is recomputed on each call: starting at 17, each of the eleven fields
         * is folded in as 29 times the running value plus the field's hash, with int overflow
         * simply wrapping around and null strings handled by hashCodeCheckNull.
         */
        public int hashCode() {
            int res = 17;
            res = 29 * res + EqualsUtils.hashCodeCheckNull(id);
            res = 29 * res + uiType;
            res = 29 * res + msgType;
            res = 29 * res + EqualsUtils.hashCodeCheckNull(title);
            res = 29 * res + EqualsUtils.hashCodeCheckNull(message);
            res = 29 * res + EqualsUtils.hashCodeCheckNull(tag);
            res = 29 * res + flags;
            res = 29 * res + priority;
            res = 29 * res + bgColor;
            res = 29 * res + fgColor;
            res = 29 * res + EqualsUtils.hashCodeCheckNull(action);
            return res;
        }
        /**
         * Compares the same eleven fields that hashCode uses, keeping equal notifications in the
         * same hash bucket.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CgwsCvNotification)) return false;
            CgwsCvNotification other = (CgwsCvNotification)o;
            return other != null && EqualsUtils.equalsCheckNull(id, other.id)
                    && uiType == other.uiType
                    && msgType == other.msgType
                    && EqualsUtils.equalsCheckNull(title, other.title)
                    && EqualsUtils.equalsCheckNull(message, other.message)
                    && EqualsUtils.equalsCheckNull(tag, other.tag)
                    && flags == other.flags
                    && priority == other.priority
                    && bgColor == other.bgColor
                    && fgColor == other.fgColor
                    && EqualsUtils.equalsCheckNull(action, other.action);
        }
    }
}
