/*
 * Value types and request/response classes for the "ezcheckversions" web-service call.
 * CgwsEzCvParam carries the timetable idents and the last notification id, and getPostContentAuth
 * turns them into the JSON request body. createResult parses the reply into a CgwsEzCvResult,
 * which in turn builds the product, button, dialog and notification objects. Each ApiParcelable
 * here has three ways to be built: from field values, from the service's JSON, and from an
 * ApiDataInput stream through its CREATOR. Each save method writes fields in the exact order its
 * stream constructor reads them back. equals and hashCode compare every field, so instances behave
 * as values.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.liban.ws.WsBase.IWsResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase.CgwsResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase.ICgwsContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvNotification;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvResult;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsEzrBase {

	/**
	 * Title and text pair for one state of the products dialog. The JSON constructor reads both
	 * keys through JSONUtils.optStringNotNull instead of getString, so it does not use getString's
	 * throw on a missing key.
	 */
	public static class CgwsEzProductsDialogState extends ApiParcelable {
		/**
		 * Empty-string instance that CgwsEzProductsDialog.DEFAULT uses for all five of its states.
		 */
		public static final CgwsEzProductsDialogState DEFAULT = new CgwsEzProductsDialogState("", "");
		
		/**
		 * Used by readObject in CgwsEzProductsDialog's stream constructor to rebuild each nested
		 * state.
		 */
		public static final ApiCreator<CgwsEzProductsDialogState> CREATOR = new ApiCreator<CgwsEzProductsDialogState>() {
			@Override public CgwsEzProductsDialogState create(ApiDataInput data) { return new CgwsEzProductsDialogState(data); }
			@Override public CgwsEzProductsDialogState[] newArray(int size) { return new CgwsEzProductsDialogState[size]; }
		};
			
		private final String title;
		private final String text;
		
		public CgwsEzProductsDialogState(String title, String text) {
			this.title = title;
			this.text = text;
		}
		
		public CgwsEzProductsDialogState(JSONObject json) throws JSONException {
			title = JSONUtils.optStringNotNull(json, "Title");
			text = JSONUtils.optStringNotNull(json, "Text");
		}
		
		/**
		 * Reads title and then text, which is the order save writes them; changing one order
		 * without the other would swap the two strings on reload.
		 */
		public CgwsEzProductsDialogState(ApiDataInput data) {
			title = data.readString();
			text = data.readString();
		}

		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(title);
			data.write(text);
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

		/**
		 * Hash is (17*29 + h(title)) * 29 + h(text), where h is EqualsUtils.hashCodeCheckNull, and
		 * int overflow simply wraps. Example: h(title)=1 and h(text)=2 give (493+1)*29+2 = 14328.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17 * prime;
			result += EqualsUtils.hashCodeCheckNull(title);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(text);
			return result;
		}

		/**
		 * Both strings are compared through equalsCheckNull, the same fields that hashCode mixes,
		 * so equal objects produce equal hashes.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this ==obj) return true;
			if (!(obj instanceof CgwsEzProductsDialogState)) return false;
			CgwsEzProductsDialogState other = (CgwsEzProductsDialogState)obj;
			
			if (other == null) return false;
			
			return		EqualsUtils.equalsCheckNull(title, other.title)
					&&	EqualsUtils.equalsCheckNull(text, other.text);
		}
		
	}
	
	/**
	 * Groups the five dialog states that CgwsEzProductsInfo carries as productsDialog; DEFAULT
	 * uses the empty state for each one.
	 */
	public static class CgwsEzProductsDialog extends ApiParcelable {
		public static final CgwsEzProductsDialog DEFAULT = new CgwsEzProductsDialog(
				CgwsEzProductsDialogState.DEFAULT,
				CgwsEzProductsDialogState.DEFAULT,
				CgwsEzProductsDialogState.DEFAULT,
				CgwsEzProductsDialogState.DEFAULT,
				CgwsEzProductsDialogState.DEFAULT);
		
		public static final ApiCreator<CgwsEzProductsDialog> CREATOR = new ApiCreator<CgwsEzProductsDialog>() {
			@Override public CgwsEzProductsDialog create(ApiDataInput data) { return new CgwsEzProductsDialog(data); }
			@Override public CgwsEzProductsDialog[] newArray(int size) { return new CgwsEzProductsDialog[size]; }
		};

		private final CgwsEzProductsDialogState stateNormal;
		private final CgwsEzProductsDialogState stateAfterLicenseExpired;
		private final CgwsEzProductsDialogState stateLockedFeature;
		private final CgwsEzProductsDialogState stateSearchingJourneys;
		private final CgwsEzProductsDialogState stateNotifCard;
		
		public CgwsEzProductsDialog(CgwsEzProductsDialogState stateNormal,
				CgwsEzProductsDialogState stateAfterLicenseExpired,
				CgwsEzProductsDialogState stateLockedFeature,
				CgwsEzProductsDialogState stateSearchingJourneys,
				CgwsEzProductsDialogState stateNotifCard) {
			super();
			this.stateNormal = stateNormal;
			this.stateAfterLicenseExpired = stateAfterLicenseExpired;
			this.stateLockedFeature = stateLockedFeature;
			this.stateSearchingJourneys = stateSearchingJourneys;
			this.stateNotifCard = stateNotifCard;
		}
		
		/**
		 * StateNormal, StateAfterLicenseExpired and StateLockedFeature are required: getJSONObject
		 * throws JSONException when any of them is missing, and that aborts the whole parse.
		 */
		public CgwsEzProductsDialog(JSONObject json) throws JSONException {
			stateNormal = new CgwsEzProductsDialogState(json.getJSONObject("StateNormal"));
			stateAfterLicenseExpired = new CgwsEzProductsDialogState(json.getJSONObject("StateAfterLicenseExpired"));
			stateLockedFeature = new CgwsEzProductsDialogState(json.getJSONObject("StateLockedFeature"));
			// optional states fall back to the normal state
			stateSearchingJourneys = json.has("StateSearchingJourneys") ? new CgwsEzProductsDialogState(json.getJSONObject("StateSearchingJourneys")) : stateNormal;
			// When a key is absent, the field holds the same instance as stateNormal, so the two
			// getters return identical objects.
			stateNotifCard = json.has("StateNotifCard") ? new CgwsEzProductsDialogState(json.getJSONObject("StateNotifCard")) : stateNormal;
		}
		
		/**
		 * Reads the five states in the order save writes them; each state is a nested object
		 * written with data.write(state, flags).
		 */
		public CgwsEzProductsDialog(ApiDataInput data) {
			stateNormal = data.readObject(CgwsEzProductsDialogState.CREATOR);
			stateAfterLicenseExpired = data.readObject(CgwsEzProductsDialogState.CREATOR);
			stateLockedFeature = data.readObject(CgwsEzProductsDialogState.CREATOR);
			stateSearchingJourneys = data.readObject(CgwsEzProductsDialogState.CREATOR);
			stateNotifCard = data.readObject(CgwsEzProductsDialogState.CREATOR);
		}

		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(stateNormal, flags);
			data.write(stateAfterLicenseExpired, flags);
			data.write(stateLockedFeature, flags);
			data.write(stateSearchingJourneys, flags);
			data.write(stateNotifCard, flags);
		}

		public CgwsEzProductsDialogState getStateNormal() {
			return stateNormal;
		}

		public CgwsEzProductsDialogState getStateAfterLicenseExpired() {
			return stateAfterLicenseExpired;
		}

		public CgwsEzProductsDialogState getStateLockedFeature() {
			return stateLockedFeature;
		}

		public CgwsEzProductsDialogState getStateSearchingJourneys() {
			return stateSearchingJourneys;
		}

		public CgwsEzProductsDialogState getStateNotifCard() {
			return stateNotifCard;
		}

		/**
		 * Mixes the five state hashes in declaration order with the same 17/29 scheme, so
		 * reordering fields here changes hash values but not equality.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17 * prime;
			result += EqualsUtils.hashCodeCheckNull(stateNormal);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateAfterLicenseExpired);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateLockedFeature);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateSearchingJourneys);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateNotifCard);
			return result;
		}

		/**
		 * Compares all five states field by field, which matches the fields used in hashCode.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this ==obj) return true;
			if (!(obj instanceof CgwsEzProductsDialog)) return false;
			CgwsEzProductsDialog other = (CgwsEzProductsDialog)obj;
			
			if (other == null) return false;
			
			return		EqualsUtils.equalsCheckNull(stateNormal, other.stateNormal)
					&&	EqualsUtils.equalsCheckNull(stateAfterLicenseExpired, other.stateAfterLicenseExpired)
					&&	EqualsUtils.equalsCheckNull(stateLockedFeature, other.stateLockedFeature)
					&&	EqualsUtils.equalsCheckNull(stateSearchingJourneys, other.stateSearchingJourneys)
					&&	EqualsUtils.equalsCheckNull(stateNotifCard, other.stateNotifCard);
		}
	}
	
	/**
	 * Title, subtitle and a flag bitmask for the get-premium button in one license situation.
	 * FLAG_NONE (0) means no bit is set, and FLAG_BTN_IS_ENABLED is the bit with value 1.
	 */
	public static class CgwsEzGetPremiumBtnState extends ApiParcelable {
		public static final int FLAG_NONE = 0;
		public static final int FLAG_BTN_IS_ENABLED = 1;
		
		/**
		 * Empty texts with FLAG_NONE; CgwsEzGetPremiumBtn.DEFAULT uses it for all four states.
		 */
		public static final CgwsEzGetPremiumBtnState DEFAULT = new CgwsEzGetPremiumBtnState("", "", FLAG_NONE);
		
		public static final ApiCreator<CgwsEzGetPremiumBtnState> CREATOR = new ApiCreator<CgwsEzGetPremiumBtnState>() {
			@Override public CgwsEzGetPremiumBtnState create(ApiDataInput data) { return new CgwsEzGetPremiumBtnState(data); }
			@Override public CgwsEzGetPremiumBtnState[] newArray(int size) { return new CgwsEzGetPremiumBtnState[size]; }
		};
			
		private final String title;
		private final String subtitle;
		private final int flags;
		
		public CgwsEzGetPremiumBtnState(String title, String subtitle, int flags) {
			this.title = title;
			this.subtitle = subtitle;
			this.flags = flags;
		}
		
		/**
		 * org.json's optInt gives 0 (FLAG_NONE) when "Flags" is absent or not a number, so a reply
		 * without it yields a button with no flag bits set.
		 */
		public CgwsEzGetPremiumBtnState(JSONObject json) throws JSONException {
			title = JSONUtils.optStringNotNull(json, "Title");
			subtitle = JSONUtils.optStringNotNull(json, "Subtitle");
			flags = json.optInt("Flags");
		}
		
		/**
		 * Reads title, subtitle, then flags, mirroring save.
		 */
		public CgwsEzGetPremiumBtnState(ApiDataInput data) {
			title = data.readString();
			subtitle = data.readString();
			flags = data.readInt();
		}

		/**
		 * Writes the three fields in the order the stream constructor reads them back.
		 */
		@Override
		public void save(ApiDataOutput data, int falgs) {
			data.write(title);
			data.write(subtitle);
			data.write(flags);
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public int getFlags() {
			return flags;
		}

		/**
		 * flags is added as a raw int after the two string hashes. Example: h(title)=0,
		 * h(subtitle)=0 and flags=1 give (493*29)*29+1 = 414614.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17 * prime;
			result += EqualsUtils.hashCodeCheckNull(title);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(subtitle);
			result *= prime;
			result += flags;
			return result;
		}

		/**
		 * Compares both strings through equalsCheckNull and compares flags exactly.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this ==obj) return true;
			if (!(obj instanceof CgwsEzGetPremiumBtnState)) return false;
			CgwsEzGetPremiumBtnState other = (CgwsEzGetPremiumBtnState)obj;
			
			if (other == null) return false;
			
			return		EqualsUtils.equalsCheckNull(title, other.title)
					&&	EqualsUtils.equalsCheckNull(subtitle, other.subtitle)
					&&	flags == other.flags;
		}
	}
	
	/**
	 * Holds one button state for each of four license situations: trial, normal,
	 * normal-but-expiring and none.
	 */
	public static class CgwsEzGetPremiumBtn extends ApiParcelable {
		public static final CgwsEzGetPremiumBtn DEFAULT = new CgwsEzGetPremiumBtn(
				CgwsEzGetPremiumBtnState.DEFAULT,
				CgwsEzGetPremiumBtnState.DEFAULT,
				CgwsEzGetPremiumBtnState.DEFAULT,
				CgwsEzGetPremiumBtnState.DEFAULT);
		
		public static final ApiCreator<CgwsEzGetPremiumBtn> CREATOR = new ApiCreator<CgwsEzGetPremiumBtn>() {
			@Override public CgwsEzGetPremiumBtn create(ApiDataInput data) { return new CgwsEzGetPremiumBtn(data); }
			@Override public CgwsEzGetPremiumBtn[] newArray(int size) { return new CgwsEzGetPremiumBtn[size]; }
		};
		

		private final CgwsEzGetPremiumBtnState stateTrialLicense;
		private final CgwsEzGetPremiumBtnState stateNormalLicense;
		private final CgwsEzGetPremiumBtnState stateNormalLicenseExpiring;
		private final CgwsEzGetPremiumBtnState stateNoLicense;
		
		public CgwsEzGetPremiumBtn(CgwsEzGetPremiumBtnState stateTrialLicense,
				CgwsEzGetPremiumBtnState stateNormalLicense,
				CgwsEzGetPremiumBtnState stateNormalLicenseExpiring,
				CgwsEzGetPremiumBtnState stateNoLicense) {
			super();
			this.stateTrialLicense = stateTrialLicense;
			this.stateNormalLicense = stateNormalLicense;
			this.stateNormalLicenseExpiring = stateNormalLicenseExpiring;
			this.stateNoLicense = stateNoLicense;
		}
		
		/**
		 * Unlike CgwsEzProductsDialog, none of the four keys here goes through getJSONObject. Each
		 * one is fetched through JSONUtils.optJSONObjectNotNull and handed to the state's JSON
		 * constructor.
		 */
		public CgwsEzGetPremiumBtn(JSONObject json) throws JSONException {
			stateTrialLicense = new CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(json, "StateTrialLicense"));
			stateNormalLicense = new CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(json, "StateNormalLicense"));
			stateNormalLicenseExpiring = new CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(json, "StateNormalLicenseExpiring"));
			stateNoLicense = new CgwsEzGetPremiumBtnState(JSONUtils.optJSONObjectNotNull(json, "StateNoLicense"));
		}
		
		/**
		 * Reads the four states in the order save writes them.
		 */
		public CgwsEzGetPremiumBtn(ApiDataInput data) {
			stateTrialLicense = data.readObject(CgwsEzGetPremiumBtnState.CREATOR);
			stateNormalLicense = data.readObject(CgwsEzGetPremiumBtnState.CREATOR);
			stateNormalLicenseExpiring = data.readObject(CgwsEzGetPremiumBtnState.CREATOR);
			stateNoLicense = data.readObject(CgwsEzGetPremiumBtnState.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(stateTrialLicense, flags);
			data.write(stateNormalLicense, flags);
			data.write(stateNormalLicenseExpiring, flags);
			data.write(stateNoLicense, flags);
		}
		
		public CgwsEzGetPremiumBtnState getStateTrialLicense() {
			return stateTrialLicense;
		}

		public CgwsEzGetPremiumBtnState getStateNormalLicense() {
			return stateNormalLicense;
		}

		public CgwsEzGetPremiumBtnState getStateNormalLicenseExpiring() {
			return stateNormalLicenseExpiring;
		}

		public CgwsEzGetPremiumBtnState getStateNoLicense() {
			return stateNoLicense;
		}

		/**
		 * Mixes the four state hashes in declaration order using the 17/29 scheme.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17 * prime;
			result += EqualsUtils.hashCodeCheckNull(stateTrialLicense);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateNormalLicense);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateNormalLicenseExpiring);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(stateNoLicense);
			return result;
		}

		/**
		 * Compares all four states, matching the fields used in hashCode.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this ==obj) return true;
			if (!(obj instanceof CgwsEzGetPremiumBtn)) return false;
			CgwsEzGetPremiumBtn other = (CgwsEzGetPremiumBtn)obj;
			
			if (other == null) return false;
			
			return		EqualsUtils.equalsCheckNull(stateTrialLicense, other.stateTrialLicense)
					&&	EqualsUtils.equalsCheckNull(stateNormalLicense, other.stateNormalLicense)
					&&	EqualsUtils.equalsCheckNull(stateNormalLicenseExpiring, other.stateNormalLicenseExpiring)
					&&	EqualsUtils.equalsCheckNull(stateNoLicense, other.stateNoLicense);
		}
	}
	
	/**
	 * One purchasable product: id, display name, button text and an opaque payload string that is
	 * passed through unchanged.
	 */
	public static class CgwsEzProduct extends ApiParcelable {
		public static final ApiCreator<CgwsEzProduct> CREATOR = new ApiCreator<CgwsEzProduct>() {
			@Override public CgwsEzProduct create(ApiDataInput data) { return new CgwsEzProduct(data); }
			@Override public CgwsEzProduct[] newArray(int size) { return new CgwsEzProduct[size]; }
		};
		
		private final String id;
		private final String name;
		private final String btnText;
		private final String payload;
		
		public CgwsEzProduct(String id, String name, String btnText, String payload) {
			this.id = id;
			this.name = name;
			this.btnText = btnText;
			this.payload = payload;
		}
		
		/**
		 * All four keys are required: getString throws JSONException on a missing key, so one
		 * incomplete product makes the enclosing CgwsEzProductsInfo parse fail.
		 */
		public CgwsEzProduct(JSONObject json) throws JSONException {
			id = json.getString("Id");
			name = json.getString("Name");
			btnText = json.getString("BtnText");
			payload = json.getString("Payload");
		}
		
		/**
		 * Reads id, name, btnText and payload in the order save writes them.
		 */
		public CgwsEzProduct(ApiDataInput data) {
			id = data.readString();
			name = data.readString();
			btnText = data.readString();
			payload = data.readString();
		}

		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(id);
			data.write(name);
			data.write(btnText);
			data.write(payload);
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getBtnText() {
			return btnText;
		}

		public String getPayload() {
			return payload;
		}

		/**
		 * Mixes the four string hashes in declaration order using the 17/29 scheme.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17 * prime;
			result += EqualsUtils.hashCodeCheckNull(id);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(name);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(btnText);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(payload);
			return result;
		}

		/**
		 * Compares all four strings through equalsCheckNull, matching hashCode.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this ==obj) return true;
			if (!(obj instanceof CgwsEzProduct)) return false;
			CgwsEzProduct other = (CgwsEzProduct)obj;
			
			if (other == null) return false;
			
			return		EqualsUtils.equalsCheckNull(id, other.id)
					&&	EqualsUtils.equalsCheckNull(name, other.name)
					&&	EqualsUtils.equalsCheckNull(btnText, other.btnText)
					&&	EqualsUtils.equalsCheckNull(payload, other.payload);
		}
		
		
	}
	
	/**
	 * Bundles everything the service sends about products: the product list, min and max skip
	 * seconds, a chance value for showing products, license flags, premium feature flags, the
	 * license-expiring period, the button and dialog texts, and a license text.
	 */
	public static class CgwsEzProductsInfo extends ApiParcelable {
		public static final int FLAG_NONE = 0;
		/**
		 * FLAG_TRIAL_LICENSE is the bit with value 1 in flags; FLAG_NONE means no bit is set.
		 */
		public static final int FLAG_TRIAL_LICENSE = 1;
		
		/**
		 * Argument order is products, min skip, max skip, chance, flags, feature flags, expiring
		 * period, button, dialog, license text. It gives an empty list, -1/-1 skip seconds, chance
		 * 0, FLAG_NONE, feature flags 0, period 32, default button and dialog, and "".
		 */
		public static final CgwsEzProductsInfo DEFAULT = new CgwsEzProductsInfo(
					ImmutableList.<CgwsEzProduct>of(),
					-1,
					-1,
					0,
					FLAG_NONE,
					0,
					32,
					CgwsEzGetPremiumBtn.DEFAULT,
					CgwsEzProductsDialog.DEFAULT,
					"");
		
		public static final ApiCreator<CgwsEzProductsInfo> CREATOR = new ApiCreator<CgwsEzProductsInfo>() {
			@Override public CgwsEzProductsInfo create(ApiDataInput data) { return new CgwsEzProductsInfo(data); }
			@Override public CgwsEzProductsInfo[] newArray(int size) { return new CgwsEzProductsInfo[size]; }
		};
		
		private final ImmutableList<CgwsEzProduct> products;
		private final int minSkipSeconds;
		private final int maxSkipSeconds;
		private final int chanceShowingProducts;
		private final int flags;
		private final long premLicenseFeatureFlags;
		private final int licenseExpiringPeriod;
		private final CgwsEzGetPremiumBtn getPremiumBtn;
		private final CgwsEzProductsDialog productsDialog;
		private final String textLicense;
		
		/**
		 * Caches the hash once it is computed. HASHCODE_INVALID marks "not yet computed", and the
		 * cache is safe because every field is final.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
			
		public CgwsEzProductsInfo(ImmutableList<CgwsEzProduct> products, int minSkipSeconds, int maxSkipSeconds,
				int chanceShowingProducts, int flags, long premLicenseFeatureFlags, int licenseExpiringPeriod,
				CgwsEzGetPremiumBtn getPremiumBtn, CgwsEzProductsDialog productsDialog, String textLicense) {
			this.products = products;
			this.minSkipSeconds = minSkipSeconds;
			this.maxSkipSeconds = maxSkipSeconds;
			this.chanceShowingProducts = chanceShowingProducts;
			this.flags = flags;
			this.premLicenseFeatureFlags = premLicenseFeatureFlags;
			this.licenseExpiringPeriod = licenseExpiringPeriod;
			this.getPremiumBtn = getPremiumBtn;
			this.productsDialog = productsDialog;
			this.textLicense = textLicense;
		}
		
		/**
		 * Products, MinSkipSeconds, MaxSkipSeconds, Flags, PremLicenseFeatureFlags,
		 * LicenseExpiringPeriod, GetPremiumBtn and ProductsDialog are required and throw
		 * JSONException when missing. ChanceShowingProducts falls back to 0, and TextLicense is
		 * read through optStringNotNull.
		 */
		public CgwsEzProductsInfo(JSONObject json) throws JSONException {
			ImmutableList.Builder<CgwsEzProduct> builder = new ImmutableList.Builder<CgwsEzProduct>();
			JSONArray jsonArr = json.getJSONArray("Products");
			// Products are added in array order, so list order, and with it equals and hashCode,
			// follows the order in the JSON.
			for (int i = 0; i < jsonArr.length(); i++)
				builder.add(new CgwsEzProduct(jsonArr.getJSONObject(i)));
			products = builder.build();
			
			minSkipSeconds = json.getInt("MinSkipSeconds");
			maxSkipSeconds = json.getInt("MaxSkipSeconds");
			chanceShowingProducts = json.optInt("ChanceShowingProducts", 0);
			flags = json.getInt("Flags");
			premLicenseFeatureFlags = json.getLong("PremLicenseFeatureFlags");
			licenseExpiringPeriod = json.getInt("LicenseExpiringPeriod");
			getPremiumBtn = new CgwsEzGetPremiumBtn(json.getJSONObject("GetPremiumBtn"));
			productsDialog = new CgwsEzProductsDialog(json.getJSONObject("ProductsDialog"));
			textLicense = JSONUtils.optStringNotNull(json, "TextLicense");
		}
		
		/**
		 * The layout depends on the app version code recorded with the data. Example: code 50
		 * skips one string, reads products and both skip values, and fills the rest from defaults.
		 * Code 55 reads the full block with textLicense "". Code 60 reads the full block and then
		 * textLicense.
		 */
		public CgwsEzProductsInfo(ApiDataInput data) {
			// From app version code 53 on, the stream holds every field except textLicense, in
			// save's order.
			if (data.getDataAppVersionCode() >= 53) {
				products = data.readImmutableList(CgwsEzProduct.CREATOR);
				minSkipSeconds = data.readInt();
				maxSkipSeconds = data.readInt();
				chanceShowingProducts = data.readInt();
				flags = data.readInt();
				premLicenseFeatureFlags = data.readLong();
				licenseExpiringPeriod = data.readInt();
				getPremiumBtn = data.readObject(CgwsEzGetPremiumBtn.CREATOR);
				productsDialog = data.readObject(CgwsEzProductsDialog.CREATOR);
			}
			else {
				data.readString(); // legacy value, ignored
				products = data.readImmutableList(CgwsEzProduct.CREATOR);
				minSkipSeconds = data.readInt();
				maxSkipSeconds = data.readInt();
				// These fallbacks equal the values in DEFAULT, so an old stream produces the same
				// extras as a default instance.
				chanceShowingProducts = 0;
				flags = 0;
				premLicenseFeatureFlags = 0;
				licenseExpiringPeriod = 32;
				getPremiumBtn = CgwsEzGetPremiumBtn.DEFAULT;
				productsDialog = CgwsEzProductsDialog.DEFAULT;
			}
			// textLicense is present only in data written with an app version code above 58; at 58
			// or below nothing more is read and it becomes "".
			if (data.getDataAppVersionCode() <= 58) textLicense = "";
			else textLicense = data.readString();
		}
		
		/**
		 * Always writes the newest layout, including textLicense, so its order must match the
		 * version-53-and-later branch of the stream constructor followed by the textLicense read.
		 */
		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(products, flags);
			data.write(minSkipSeconds);
			data.write(maxSkipSeconds);
			data.write(chanceShowingProducts);
			// this.flags is the field; the bare name flags here is the save parameter, which is
			// passed on to the nested list and objects.
			data.write(this.flags);
			data.write(premLicenseFeatureFlags);
			data.write(licenseExpiringPeriod);
			data.write(getPremiumBtn, flags);
			data.write(productsDialog, flags);
			data.write(textLicense);
		}
		
		public ImmutableList<CgwsEzProduct> getProducts() {
			return products;
		}

		public int getMinSkipSeconds() {
			return minSkipSeconds;
		}

		public int getMaxSkipSeconds() {
			return maxSkipSeconds;
		}

		public int getChanceShowingProducts() {
			return chanceShowingProducts;
		}

		public int getFlags() {
			return flags;
		}

		public long getPremLicenseFeatureFlags() {
			return premLicenseFeatureFlags;
		}

		public int getLicenseExpiringPeriod() {
			return licenseExpiringPeriod;
		}

		public CgwsEzGetPremiumBtn getGetPremiumBtn() {
			return getPremiumBtn;
		}

		public CgwsEzProductsDialog getProductsDialog() {
			return productsDialog;
		}

		public String getTextLicense() {
			return textLicense;
		}

		/**
		 * Computed once and then served from _hash. The fields are mixed in declaration order with
		 * the 17/29 scheme, and products is hashed through EqualsUtils.itemsHashCode.
		 */
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				final int prime = 29;
				int result = 17 * prime;
				result += EqualsUtils.itemsHashCode(products);
				result *= prime;
				result += minSkipSeconds;
				result *= prime;
				result += maxSkipSeconds;
				result *= prime;
				result += chanceShowingProducts;
				result *= prime;
				result += flags;
				result *= prime;
				// Folds the long into an int by XOR-ing its high and low 32 bits. Example:
				// 0x100000003 gives 0x100000003 ^ 0x1 = 0x100000002, which casts to 2.
				result += (int)(premLicenseFeatureFlags ^ (premLicenseFeatureFlags >>> 32));
				result *= prime;
				result += licenseExpiringPeriod;
				result *= prime;
				result += EqualsUtils.hashCodeCheckNull(getPremiumBtn);
				result *= prime;
				result += EqualsUtils.hashCodeCheckNull(productsDialog);
				result *= prime;
				result += EqualsUtils.hashCodeCheckNull(textLicense);
				// A result that happens to equal HASHCODE_INVALID is swapped for
				// HASHCODE_INVALID_REPLACEMENT; otherwise the cache would look empty and the hash
				// would be recomputed on every call.
				_hash = result != EqualsUtils.HASHCODE_INVALID ? result : EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}
	
		@Override
		public boolean equals(Object obj) {
			if (this ==obj) return true;
			if (!(obj instanceof CgwsEzProductsInfo)) return false;
			CgwsEzProductsInfo other = (CgwsEzProductsInfo)obj;
			
			if (other == null) return false;
			
			// products is compared with EqualsUtils.itemsEqual, the counterpart of the
			// itemsHashCode call in hashCode; all other fields are compared one by one.
			return		EqualsUtils.itemsEqual(products, other.products)
					&&	minSkipSeconds == other.minSkipSeconds
					&&	maxSkipSeconds == other.maxSkipSeconds
					&&	chanceShowingProducts == other.chanceShowingProducts
					&&	flags == other.flags
					&&	premLicenseFeatureFlags == other.premLicenseFeatureFlags
					&&	licenseExpiringPeriod == other.licenseExpiringPeriod
					&&	EqualsUtils.equalsCheckNull(getPremiumBtn, other.getPremiumBtn)
					&&	EqualsUtils.equalsCheckNull(productsDialog, other.productsDialog)
					&&	EqualsUtils.equalsCheckNull(textLicense, other.textLicense);
		}
	}

	
	/**
	 * One timetable entry: an ident, a name, a file size and a version number.
	 */
	public static class CgwsEzTt extends ApiParcelable {
		public static final ApiCreator<CgwsEzTt> CREATOR = new ApiCreator<CgwsEzTt>() {
			@Override public CgwsEzTt create(ApiDataInput data) { return new CgwsEzTt(data); }
			@Override public CgwsEzTt[] newArray(int size) { return new CgwsEzTt[size]; }
		};
		
		private final String ident;
		private final String name;
		private final int fileSize;
		private final int version;
		
		public CgwsEzTt(String ident, String name, int fileSize, int version) {
			this.ident = ident;
			this.name = name;
			this.fileSize = fileSize;
			this.version = version;
		}
		
		/**
		 * All four keys are required; getString and getInt throw JSONException when a key is
		 * missing or has the wrong type.
		 */
		public CgwsEzTt(JSONObject json) throws JSONException {
			ident = json.getString("Ident");
			name = json.getString("Name");
			fileSize = json.getInt("FileSize");
			version = json.getInt("Version");
		}

		/**
		 * Reads ident, name, fileSize and version in the order save writes them.
		 */
		public CgwsEzTt(ApiDataInput data) {
			ident = data.readString();
			name = data.readString();
			fileSize = data.readInt();
			version = data.readInt();
		}

		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(ident);
			data.write(name);
			data.write(fileSize);
			data.write(version);
		}

		public String getIdent() {
			return ident;
		}

		public String getName() {
			return name;
		}

		public int getFileSize() {
			return fileSize;
		}

		public int getVersion() {
			return version;
		}

		/**
		 * Mixes ident, name, fileSize and version in that order using the 17/29 scheme.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17 * prime;
			result += EqualsUtils.hashCodeCheckNull(ident);
			result *= prime;
			result += EqualsUtils.hashCodeCheckNull(name);
			result *= prime;
			result += fileSize;
			result *= prime;
			result += version;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof CgwsEzTt)) return false;
			CgwsEzTt other = (CgwsEzTt)obj;
			
			if (other == null) return false;
			
			return 		EqualsUtils.equalsCheckNull(ident, other.ident)
					&&	EqualsUtils.equalsCheckNull(name, other.name)
					&&	fileSize == other.fileSize
					&&	version == other.version;
		}
	}
	
	/**
	 * Adds no members to CgwsTtBase.ICgwsTiParam and serves as the param type returned by
	 * ICgwsEzTiResult.getParam.
	 */
	public interface ICgwsEzTiParam extends CgwsTtBase.ICgwsTiParam {
		
	}

	/**
	 * getParam is narrowed to return ICgwsEzTiParam. That is why CgwsEzTiResultDefaults can return
	 * the same object as each of the wider parameter types.
	 */
	public interface ICgwsEzTiResult extends CgwsTtBase.ICgwsTiResult {
		public ICgwsEzTiParam getParam();
		
		public ImmutableList<CgwsEzTt> generateAllEzTts();
		
		public int getLicenseTo();
		
		public CgwsEzProductsInfo getProductsInfo(); 
	}
	
	
	/**
	 * Request parameter for the "ezcheckversions" call: the timetable idents to check and the id
	 * of the last notification.
	 */
	public static class CgwsEzCvParam extends CgwsBaseAuth.CgwsAuthParam implements ICgwsCvParam {
		public static final ApiCreator<CgwsEzCvParam> CREATOR = new ApiCreator<CgwsEzCvParam>() {
			@Override public CgwsEzCvParam create(ApiDataInput data) { return new CgwsEzCvParam(data); }
			@Override public CgwsEzCvParam[] newArray(int size) { return new CgwsEzCvParam[size]; }
		};
		
		private final ImmutableList<String> ttIdents;
		private final String lastNotificationId;
		
		
		public CgwsEzCvParam(ImmutableList<String> ttIdents, String lastNotificationId) {
			this.ttIdents = ttIdents;
			this.lastNotificationId = lastNotificationId;
		}
		
		/**
		 * Reads the ident list and then the notification id, matching save.
		 */
		public CgwsEzCvParam(ApiDataInput data) {
			ttIdents = data.readStrings();
			lastNotificationId = data.readString();
		}
		
		@Override
		public void save(ApiDataOutput data, int flags) {
			data.writeStrings(ttIdents);
			data.write(lastNotificationId);
		}

		@Override
		public ImmutableList<String> getTtIdents() {
			return ttIdents;
		}
		
		@Override
		public String getLastNotificationId() {
			return lastNotificationId;
		}
		

		@Override
		public String getSubPath() {
			return "ezcheckversions";
		}

		/**
		 * Builds the request body. Example: idents ["a","b"] and id "n1" give
		 * {"TtIdents":["a","b"],"LastNotificationId":"n1"}. With org.json, putting a null id
		 * leaves the LastNotificationId key out of the body.
		 */
		@Override
		public JSONObject getPostContentAuth(ICgwsContext context) throws JSONException {
			JSONObject json = new JSONObject();
			
			JSONArray jxTtIdents = new JSONArray();
			for (String ident : ttIdents) jxTtIdents.put(ident);
			json.put("TtIdents", jxTtIdents);
			
			json.put("LastNotificationId", lastNotificationId);
			
			return json;
		}

		/**
		 * Parses the reply into a CgwsEzCvResult that keeps this object as its param.
		 */
		@Override
		public CgwsEzCvResult createResult(ICgwsContext context, ITask task, JSONObject json) throws JSONException {
			return new CgwsEzCvResult(context, task, this, json);
		}

		/**
		 * Delegates to createErrorResult, so both error paths produce the same kind of result.
		 */
		@Override
		public IWsResult createErrorResult_2(ITaskContext context, ITask task, ITaskError taskError) {
			return createErrorResult(context, task, taskError);
		}
		
		@Override
		public CgwsEzCvResult createErrorResult(ITaskContext context, ITask task, ITaskError taskError) {
			// Passes a null payload. The result constructor stores nothing from it anyway when
			// taskError makes the result invalid.
			return new CgwsEzCvResult(this, taskError, null, null, null, null);
		}
	}
	
	
	/**
	 * Reply to the "ezcheckversions" call. The payload fields are filled only when isValidResult()
	 * is true and are null otherwise.
	 */
	public static class CgwsEzCvResult extends CgwsResult<CgwsEzCvParam> implements ICgwsCvResult {
		public static final ApiCreator<CgwsEzCvResult> CREATOR = new ApiCreator<CgwsEzCvResult>() {
			@Override public CgwsEzCvResult create(ApiDataInput data) { return new CgwsEzCvResult(data); }
			@Override public CgwsEzCvResult[] newArray(int size) { return new CgwsEzCvResult[size]; }
		};
		
		
		private final ImmutableList<CgwsCvTtInfo> tvInfos;
		private final String googleAPIKey;
		private final CgwsEzProductsInfo productsInfo;
		private final ImmutableList<CgwsCvNotification> notifications;
		
		/**
		 * The superclass constructor runs first so that isValidResult() reflects taskError; only a
		 * valid result keeps the payload arguments, and any other result stores nulls.
		 */
		public CgwsEzCvResult(CgwsEzCvParam param, ITaskError taskError, ImmutableList<CgwsCvTtInfo> tvInfos,
				String googleAPIKey, CgwsEzProductsInfo productsInfo, ImmutableList<CgwsCvNotification> notifications) {
			super(param, taskError);
			if (isValidResult()) {
				this.tvInfos = tvInfos;
				this.googleAPIKey = googleAPIKey;
				this.productsInfo = productsInfo;
				this.notifications = notifications;
			}
			else {
				this.tvInfos = null;
				this.googleAPIKey = null;
				this.productsInfo = null;
				this.notifications = null;
			}
		}
		
		/**
		 * The superclass parses the common reply part first. TvInfos, GoogleAPIKey and
		 * ProductsInfo are then required (a missing key throws JSONException), while Notifications
		 * is optional.
		 */
		public CgwsEzCvResult(ICgwsContext context, ITask task, CgwsEzCvParam param, JSONObject json) throws JSONException {
			super(param, task, context, json);
			if (isValidResult()) {
				{
					ImmutableList.Builder<CgwsCvTtInfo> builder = new ImmutableList.Builder<CgwsCvTtInfo>();
					JSONArray jsonArr = json.getJSONArray("TvInfos");
					for (int i = 0; i < jsonArr.length(); i++)
						builder.add(new CgwsCvTtInfo(jsonArr.getJSONObject(i)));
					tvInfos = builder.build();
				}
				googleAPIKey = json.getString("GoogleAPIKey");
				productsInfo = new CgwsEzProductsInfo(json.getJSONObject("ProductsInfo"));
				{
					ImmutableList.Builder<CgwsCvNotification> builder = new ImmutableList.Builder<CgwsCvNotification>();
					JSONArray jsonArr = json.optJSONArray("Notifications");
					// An absent or non-array Notifications value becomes an empty list rather than
					// null, so a valid result always has a non-null notifications list.
					if (jsonArr == null) jsonArr = new JSONArray();
					for (int i = 0; i < jsonArr.length(); i++)
						builder.add(new CgwsCvNotification(jsonArr.getJSONObject(i)));
					notifications = builder.build();
				}
			}
			else {
				tvInfos = null;
				googleAPIKey = null;
				productsInfo = null;
				notifications = null;
			}
		}

		/**
		 * Reads the common part, including the param through CgwsEzCvParam.CREATOR, then reads the
		 * payload only when the result is valid. This mirrors save exactly.
		 */
		public CgwsEzCvResult(ApiDataInput data) {
			super(data, CgwsEzCvParam.CREATOR);
			if (isValidResult()) {
				tvInfos = data.readImmutableList(CgwsCvTtInfo.CREATOR);
				googleAPIKey = data.readString();
				productsInfo = data.readObject(CgwsEzProductsInfo.CREATOR);
				notifications = data.readImmutableList(CgwsCvNotification.CREATOR);
			}
			else {
				tvInfos = null;
				googleAPIKey = null;
				productsInfo = null;
				notifications = null;
			}
		}
		
		/**
		 * Writes the payload only for a valid result, so the stream constructor must reach the
		 * same isValidResult() answer to stay aligned with the bytes.
		 */
		@Override
		public void save(ApiDataOutput data, int flags) {
			super.save(data, flags);
			if (isValidResult()) {
				data.write(tvInfos, flags);
				data.write(googleAPIKey);
				data.write(productsInfo, flags);
				data.write(notifications, flags);
			}
		}

		/**
		 * Always 0 for this result, whatever the reply contained.
		 */
		@Override
		public int getCombinationsVersion() {
			return 0;
		}

		/**
		 * Always 0 for this result, whatever the reply contained.
		 */
		@Override
		public int getTtToLoadVersion() {
			return 0;
		}

		@Override
		public ImmutableList<CgwsCvTtInfo> getTvInfos() {
			return tvInfos;
		}

		@Override
		public String getGoogleAPIKey() {
			return googleAPIKey;
		}

		/**
		 * Null when the result is not valid, like every payload getter here.
		 */
		public CgwsEzProductsInfo getProductsInfo() {
			return productsInfo;
		}

		@Override
		public ImmutableList<CgwsCvNotification> getNotifications() {
			return notifications;
		}
	}
}
