/*
 * Holds the data types exchanged with the service API. ApiUid and ApiUserInfo are built locally
 * and turned into JSONObjects, while ApiTtCat, ApiDlInfo and ApiTtInfoBase are built from JSON.
 * Every type also round-trips through ApiDataIO: its save method and its stream constructor must
 * read and write the same fields in the same order. Optional values are written as a boolean
 * presence flag, followed by the value only when the flag is true. The JSON constructors turn a
 * JSONException into a RuntimeException that names only the type.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.tt.transit.android.cg.base.BaseUtility;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiAndroidService
{
	/**
	 * Holds a kind/value pair; ServiceUtility.getUserInfo uses kinds id0 to id5.
	 */
	public static class ApiUid extends ApiBase.ApiObject
	{
		private final String kind, value;
		
		public ApiUid(String kind, String value)
		{
			this.kind = kind;
			this.value = value;
		}
		
		/**
		 * Reads kind then value, in the same order that save writes them.
		 */
		public ApiUid(ApiDataIO.ApiDataInput d)
		{
			this.kind = d.readString();
			this.value = d.readString();
		}
		
		public String getKind()
		{
			return kind;
		}
		
		public String getValue()
		{
			return value;
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags)
		{
			d.write(kind);
			d.write(value);
		}
		
		/**
		 * Uses the JSON keys Kind and Value.
		 */
		public JSONObject createJson() throws JSONException
		{
			JSONObject ret = new JSONObject();
			ret.put("Kind", kind);
			ret.put("Value", value);
			return ret;
		}
	}
	
	
	/**
	 * Holds the uid list plus parallel license and signature lists. Entry i of signatures belongs
	 * to entry i of licenses.
	 */
	public static class ApiUserInfo extends ApiBase.ApiObject
	{
		private final ImmutableList<ApiUid> uids;
		private final ImmutableList<String> licenses;
		private final ImmutableList<String> signatures;
		private final ImmutableList<String> promoCodes;
		
		public ApiUserInfo(ImmutableList<ApiUid> uids, ImmutableList<String> licenses, ImmutableList<String> signatures, ImmutableList<String> promoCodes)
		{
			this.uids = uids;
			this.licenses = licenses;
			this.signatures = signatures;
			this.promoCodes = promoCodes;
		}
		
		/**
		 * Reads this stream layout: a uid count then each uid, a license count then
		 * license/signature pairs, and a promo count then the codes. The single license count
		 * sizes both the license and signature arrays.
		 */
		public ApiUserInfo(ApiDataIO.ApiDataInput d)
		{
			// uids
			ApiUid[] uids = new ApiUid[d.readInt()];
			for (int i = 0; i < uids.length; i++)
			{
				uids[i] = new ApiUid(d);
			}
			this.uids = ImmutableList.copyOf(uids);
			
			// licenses + signatures
			String[] licenses = new String[d.readInt()];
			String[] signatures = new String[licenses.length];
			for (int i = 0; i < licenses.length; i++)
			{
				licenses[i] = d.readString();
				signatures[i] = d.readString();
			}
			this.licenses = ImmutableList.copyOf(licenses);
			this.signatures = ImmutableList.copyOf(signatures);
			
			// promo codes
			String[] promoCodes = new String[d.readInt()];
			for (int i = 0; i < promoCodes.length; i++)
			{
				promoCodes[i] = d.readString();
			}
			this.promoCodes = ImmutableList.copyOf(promoCodes);
		}
		
		public ImmutableList<ApiUid> getUids() { return uids; }
		public ImmutableList<String> getLicenses() { return licenses; }
		public ImmutableList<String> getSignatures() { return signatures; }
		public ImmutableList<String> getPromoCodes() { return promoCodes; }
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags)
		{
			d.write(uids.size());
			for (ApiUid u : uids)
			{
				u.save(d, flags);
			}
			
			// Writes one count followed by interleaved license/signature pairs, so signatures must
			// have at least as many entries as licenses or get(i) throws.
			d.write(licenses.size());
			for (int i = 0; i < licenses.size(); i++)
			{
				d.write(licenses.get(i));
				d.write(signatures.get(i));
			}
			
			d.write(promoCodes.size());
			for (String p : promoCodes)
			{
				d.write(p);
			}
		}
		
		/**
		 * Unlike the interleaved stream form, the JSON keeps licenses and signatures as two
		 * separate arrays under Uids, Licenses, Signatures and PromoCodes.
		 */
		public JSONObject createJson() throws JSONException
		{
			JSONArray uids = new JSONArray();
			for (ApiUid uid : this.uids)
			{
				uids.put(uid.createJson());
			}
			
			JSONArray licenses = new JSONArray();
			for (String l : this.licenses)
			{
				licenses.put(l);
			}
			
			JSONArray signatures = new JSONArray();
			for (String l : this.signatures)
			{
				signatures.put(l);
			}
			
			JSONArray promoCodes = new JSONArray();
			for (String l : this.promoCodes)
			{
				promoCodes.put(l);
			}
			
			JSONObject ret = new JSONObject();
			ret.put("Uids", uids);
			ret.put("Licenses", licenses);
			ret.put("Signatures", signatures);
			ret.put("PromoCodes", promoCodes);
			return ret;
		}
	}
	
	
	public static class ApiTtCat extends ApiBase.ApiParcelable
	{
		/**
		 * Wraps the Parcel in ApiParcelWrp and reuses the stream constructor, so the parcel and
		 * stream layouts are the same: ident then name.
		 */
		public static final Parcelable.Creator<ApiTtCat> CREATOR = new Parcelable.Creator<ApiTtCat>()
		{
	        @Override
	        public ApiTtCat createFromParcel(Parcel source)
	        {
	            ApiDataIO.ApiParcelWrp wrp = new ApiDataIO.ApiParcelWrp(source, false);
	            return new ApiTtCat(wrp);
	        }

	        @Override
	        public ApiTtCat[] newArray(int size)
	        {
	            return new ApiTtCat[size];
	        }
	    };
	    
	    
		private final String ident;
		private final String name;
		
		public ApiTtCat(String ident, String name)
		{
			this.ident = ident;
			this.name = name;
		}
		
		public ApiTtCat(ApiDataIO.ApiDataInput d)
		{
			this.ident = d.readString();
			this.name = d.readString();
		}
		
		/**
		 * Requires both Ident and Name; a missing key throws a RuntimeException that does not
		 * carry the JSONException.
		 */
		public ApiTtCat(JSONObject j)
		{
			try
			{
				this.ident = j.getString("Ident");
				this.name = j.getString("Name");
			}
			catch (JSONException ex) { throw new RuntimeException("ApiTtCat|JSONObject"); }
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags)
		{
			d.write(ident);
			d.write(name);
		}
		
		public String getIdent() { return ident; }
		public String getName() { return name; }
	}
	
	
	public static class ApiDlInfo extends ApiBase.ApiObject
	{
		private final String station;
		private final int delay;
		private final DateTime regularArr, regularDep, realArr, realDep;

		public ApiDlInfo(String station, int delay, DateTime regularArr, DateTime regularDep, DateTime realArr, DateTime realDep)
		{
			this.station = station;
			this.delay = delay;
			this.regularArr = regularArr;
			this.regularDep = regularDep;
			this.realArr = realArr;
			this.realDep = realDep;
		}
		
		/**
		 * Each of the four time fields is a presence boolean, followed by epoch millis only when
		 * the boolean is true.
		 */
		public ApiDlInfo(ApiDataIO.ApiDataInput d)
		{
			this.station = d.readString();
			this.delay = d.readInt();
			this.regularArr = d.readBoolean() ? new DateTime(d.readLong()) : null;
			this.regularDep = d.readBoolean() ? new DateTime(d.readLong()) : null;
			this.realArr = d.readBoolean() ? new DateTime(d.readLong()) : null;
			this.realDep = d.readBoolean() ? new DateTime(d.readLong()) : null;
		}
		
		public ApiDlInfo(JSONObject j)
		{
			try
			{
				this.station = j.getString("Station");
				this.delay = j.getInt("Delay");
				this.regularArr = readDateTimeFromJSON(j, "RegularArr");
				this.regularDep = readDateTimeFromJSON(j, "RegularDep");
				this.realArr = readDateTimeFromJSON(j, "RealArr");
				this.realDep = readDateTimeFromJSON(j, "RealDep");
			}
			catch (JSONException ex) { throw new RuntimeException("ApiDlInfo|JSONObject"); }
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags)
		{
			d.write(station);
			d.write(delay);
			// The boolean returned by writing the presence flag decides whether the millis follow.
			// This matches the readBoolean checks in the stream constructor.
			if (d.write(regularArr != null)) d.write(regularArr.getMillis());
			if (d.write(regularDep != null)) d.write(regularDep.getMillis());
			if (d.write(realArr != null)) d.write(realArr.getMillis());
			if (d.write(realDep != null)) d.write(realDep.getMillis());
		}
		
		public String getStation() { return station; }
		public int getDelay() { return delay; }
		
		/**
		 * Times arrive as JSON integers. Zero or a negative value gives null, and other values are
		 * converted by BaseUtility.Utility.getJodaDateTime.
		 */
		private static DateTime readDateTimeFromJSON(JSONObject j, String name) throws JSONException
		{
			int ret = j.getInt(name);
			return ret > 0 ? BaseUtility.Utility.getJodaDateTime(ret) : null;
		}
		
		public DateTime getRegularArr() { return regularArr; }
		public DateTime getRegularDep() { return regularDep; }
		public DateTime getRealArr() { return realArr; }
		public DateTime getRealDep() { return realDep; }
	}
	
	
	public static class ApiTtInfoBase extends ApiBase.ApiObject
	{
		private final String ident, name, desc;
		private final Bitmap icon;
		private final DateTime version;
		private final DateMidnight licenceTo;
		private final int fileSize;
		private final boolean isPackage;
		private final String productId, btnText1, btnText2, btnTextMore;
		private final boolean showAdds;
		private final String payload;
		
		
		public ApiTtInfoBase(String ident, String name, String desc, Bitmap icon, DateTime version,
				DateMidnight licenceTo, int fileSize, boolean isPackage, String productId, String btnText1, String btnText2, String btnTextMore, boolean showAdds, String payload)
		{
			this.ident = ident;
			this.name = name;
			this.desc = desc;
			this.icon = icon;
			this.version = version;
			this.licenceTo = licenceTo;
			this.fileSize = fileSize;
			this.isPackage = isPackage;
			this.productId = productId;
			this.btnText1 = btnText1;
			this.btnText2 = btnText2;
			this.btnTextMore = btnTextMore;
			this.showAdds = showAdds;
			this.payload = payload;
		}
		
		/**
		 * Icon and version are optional and preceded by a flag. licenceTo has no flag and is
		 * always read as epoch millis into a DateMidnight.
		 */
		public ApiTtInfoBase(ApiDataIO.ApiDataInput d)
		{
			this.ident = d.readString();
			this.name = d.readString();
			this.desc = d.readString();
			this.icon = d.readBoolean() ? d.readBitmap() : null;
			this.version = d.readBoolean() ? new DateTime(d.readLong()) : null;
			this.licenceTo = new DateMidnight(d.readLong());
			this.fileSize = d.readInt();
			this.isPackage = d.readBoolean();
			this.productId = d.readString();
			this.btnText1 = d.readString();
			this.btnText2 = d.readString();
			this.btnTextMore = d.readString();
			this.showAdds = d.readBoolean();
			this.payload = d.readString();
		}
		
		/**
		 * icons is a bitmap array indexed by IconIndex. A negative index means no icon, and an
		 * index past the end throws ArrayIndexOutOfBoundsException, which the JSONException catch
		 * does not handle.
		 */
		public ApiTtInfoBase(JSONObject j, Bitmap[] icons)
		{
			try
			{
				this.ident = j.getString("Ident");
				this.name = j.getString("Name");
				this.desc = j.getString("Desc");
				int iconIndex = j.getInt("IconIndex");
				this.icon = iconIndex >= 0 ? icons[iconIndex] : null;
				
				// A missing IsPackage reads as false, which makes Version required. Packages get a
				// null version, so callers of getVersion must handle null.
				this.isPackage = j.optBoolean("IsPackage");
				this.version = !this.isPackage ? BaseUtility.Utility.getJodaDateTimePrague(j.getInt("Version")) : null;
				
				this.licenceTo = BaseUtility.Utility.getJodaDate(j.getInt("LicenceTo"));
				this.fileSize = j.getInt("FileSize");
				
				// optString and optBoolean fall back to defaults for missing keys. Only Ident,
				// Name, Desc, IconIndex, LicenceTo, FileSize and, for non-packages, Version are
				// required.
				this.productId = j.optString("ProductId");
				this.btnText1 = j.optString("BtnText1");
				this.btnText2 = j.optString("BtnText2");
				this.btnTextMore = j.optString("BtnTextMore");
				
				this.showAdds = j.optBoolean("ShowAdds");
				
				this.payload = j.optString("Payload");
			}
			catch (JSONException ex) { throw new RuntimeException("ApiTtInfoBase|JSONObject"); }
		}
		
		/**
		 * Writes the fields in the same order the stream constructor reads them. licenceTo is
		 * written without a flag, so it must be non-null when save is called.
		 */
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags)
		{
			d.write(ident);
			d.write(name);
			d.write(desc);
			if (d.write(icon != null)) d.write(icon, flags);
			if (d.write(version != null)) d.write(version.getMillis());
			d.write(licenceTo.getMillis());
			d.write(fileSize);
			d.write(isPackage);
			d.write(productId);
			d.write(btnText1);
			d.write(btnText2);
			d.write(btnTextMore);
			d.write(showAdds);
			d.write(payload);
		}
		

		public String getIdent() { return ident; }
		public String getName() { return name; }
		public String getDesc() { return desc; }
		public Bitmap getIcon() { return icon; }
		public DateTime getVersion() { return version; }
		public DateMidnight getLicenceTo() { return licenceTo; }
		public int getFileSize() { return fileSize; }
		public boolean getIsPackage() { return isPackage; }
		public String getProductId() { return productId; }
		public String getBtnText1() { return btnText1; }
		public String getBtnText2() { return btnText2; }
		public String getBtnTextMore() { return btnTextMore; }
		public boolean getShowAdds() { return showAdds; }
		public String getPayload() { return payload; }
	}
}
