/*
 * Holds per-ident licenses in a map that is loaded from a private file when the object is built
 * and written back only by flush. Every access locks on the class object, so separate instances
 * share one lock. addOrChangeLicense changes memory only; nothing is persisted until flush is
 * called. Version 2 files lack the ads flag, which is then set to false; versions newer than
 * DATA_VERSION are deleted and the map starts empty.
 */
package com.bellenor.tt.transit.android;

import android.content.Context;
import android.util.Log;

import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateMidnight;

public class TtLicenses
{
	public static final String FILE_NAME = "lic.obj";
	public static final int DATA_VERSION = 3;

   /**
    * Keyed by ident, so a later license with the same ident replaces the earlier one, both when
    * loading and in addOrChangeLicense.
    */
   private Map<String, TtLicense> ttLicenses;

	public TtLicenses(Context context)
	{
		ttLicenses = new HashMap<String, TtLicense>();

		synchronized (TtLicenses.class)
		{
			try
			{
				ApiDataIO.ApiDataInputStreamWrp dis = new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(
						context.openFileInput(FILE_NAME), 10000)));

				// Only version 2 gets the old layout; any other version up to 3 is read through
				// TtLicense(ApiDataInput).
				if (dis.getDataVersion() <= DATA_VERSION)
				{
					if (dis.getDataVersion() == 2)
					{
						int c = dis.readInt();
						for (int i = 0; i < c; i++)
						{
							final String ttIdent = dis.readString();
							DateMidnight licenseTo = new DateMidnight(dis.readLong());							
							// Version 2 stored only ident and end date, so the ads flag defaults
							// to false.
							ttLicenses.put(ttIdent, new TtLicense(ttIdent, licenseTo, false)); 
						}
						dis.close();
					}
					else
					{
						int c = dis.readInt();
						for (int i = 0; i < c; i++)
						{
							TtLicense t = new TtLicense(dis);
							ttLicenses.put(t.getTtIdent(), t);
						}
						dis.close();
					}
				}
				else
				{
					dis.close();
					context.deleteFile(FILE_NAME);
				}
			}
			catch (FileNotFoundException e)
			{
				// no saved licenses yet
			}
			catch (Exception e)
			{
				Log.e("transit", "TtLicenses(context)", e);
			}
		}
	}
	
	public void flush(Context context)
	{
		synchronized (TtLicenses.class)
		{
			try
			{
				ApiDataIO.ApiDataOutputStreamWrp dos = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(
						context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)), DATA_VERSION);
	
				dos.write(ttLicenses.size());
				// HashMap iteration order is arbitrary, which does not matter because loading keys
				// records by ident again.
				for (TtLicense t : ttLicenses.values())
					t.save(dos);
	
				dos.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException();
			}
		}
	}

	public TtLicense getLicenseByIdent(String ttIdent)
	{
		synchronized (TtLicenses.class)
		{
			return ttLicenses.get(ttIdent);
		}
	}

	public boolean getIsValidLicense(String ttIdent)
	{
		synchronized (TtLicenses.class)
		{
			final TtLicense t = ttLicenses.get(ttIdent);
			// An unknown ident counts as invalid rather than raising an error.
			return null != t && t.getIsValidLicense();
		}
	}
	
	public void addOrChangeLicense(TtLicense newLicense)
	{
		synchronized (TtLicenses.class)
		{
			ttLicenses.put(newLicense.getTtIdent(), newLicense);
		}
	}

	public static class TtLicense extends ApiBase.ApiObject
	{
		private final String ttIdent;
		private final DateMidnight licenseTo;
		private final boolean showWithAdds;

		public TtLicense(String ttIdent, DateMidnight licenseTo, boolean showWithAdds)
		{
			this.ttIdent = ttIdent;
			this.licenseTo = licenseTo;
			this.showWithAdds = showWithAdds;
		}

		public TtLicense(ApiDataIO.ApiDataInput dataInput)
		{
			ttIdent = dataInput.readString();
			licenseTo = new DateMidnight(dataInput.readLong());
			showWithAdds = dataInput.readBoolean();
		}

		public String getTtIdent()
		{
			return ttIdent;
		}

		public DateMidnight getLicenseTo()
		{
			return licenseTo;
		}

		public boolean getShowWithAdds()
		{
			return showWithAdds;
		}

		public boolean getIsValidLicense()
		{
			// Validity compares only against INVALID_DATE, not against today's date, and is
			// strict: an end date equal to INVALID_DATE is invalid.
			return licenseTo.isAfter(Common.INVALID_DATE);
		}

		public boolean getIsTimeLimitedLicense()
		{
			// An end date in 2030 is valid and time-limited, while INFINITE_DATE itself is valid
			// but not time-limited.
			return getIsValidLicense() && licenseTo.isBefore(Common.INFINITE_DATE);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int order)
		{
			output.write(ttIdent);
			output.write(licenseTo.getMillis());
			output.write(showWithAdds);
		}
	}
}
