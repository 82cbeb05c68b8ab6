/*
 * Keeps a short history of entered promo codes in a private app file. readPromoCodes loads the
 * whole file, and addPromoCode reads it, drops repeated values, appends the new code if its value
 * is unseen, trims to the newest twelve and rewrites the whole file. Both methods are synchronized
 * on the class, so a read-modify-write cannot interleave with another call in the same process.
 * Each PromoCode is stored as its value followed by its insertion time in milliseconds.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class PromoCodes {
	private static final String FILE_NAME = "PromoCodes.obj";
   
   /**
    * The list keeps insertion order, so trimming removes the oldest first: 12 stored codes plus 1
    * new one gives 13, and index 0 is dropped.
    */
   private static final int MAX_COUNT = 12;
   
   public static synchronized PromoCode[] readPromoCodes(Context context)
   {
   	PromoCode[] result;
   	try
   	{
   		ApiDataIO.ApiDataInputStreamWrp dis = new ApiDataIO.ApiDataInputStreamWrp(new DataInputStream(new BufferedInputStream(
				context.openFileInput(FILE_NAME), 10000)));
   		
   		// A file written in a format newer than version 2 cannot be read here, so it is deleted
   		// and the caller gets null as if no file existed.
   		if (dis.getDataVersion() <= 2)           		
   		{
   			// The record count comes first, then that many records in PromoCode(ApiDataInput)
   			// field order.
   			result = new PromoCode[dis.readInt()];
   			for (int i = 0; i < result.length; i++)
   				result[i] = new PromoCode(dis);
   			dis.close();
   		}
   		else
   		{
   			dis.close();
   			context.deleteFile(FILE_NAME);
   			result = null;
   		}
       		
   	} catch (FileNotFoundException e)
   	{
   		//ok
   		result = null;
   	} catch (Exception e)
   	{
   		Log.e("transit", "readPromoCodes(context)", e);
   		result = null;
   	}
   	
		return result;
   }
   
   public static synchronized void addPromoCode(Context context, PromoCode promoCode)
	{
		List<PromoCode> promoCodesToSave = new ArrayList<PromoCode>();
		
		PromoCode[] prCodes = readPromoCodes(context);
		// Null covers a missing file, a deleted newer-format file or a read error, so any of these
		// ends with a file holding just the new code.
		if (null == prCodes) prCodes = new PromoCode[0];
		
		Set<String> used = new HashSet<String>();
		
		for (PromoCode p : prCodes)
		{
			if (!used.contains(p.getValue()))
			{
				used.add(p.getValue());
				promoCodesToSave.add(p);
			}
		}
		
		// ridichnut
		if (!used.contains(promoCode.getValue()))
		{
			used.add(promoCode.getValue());
			promoCodesToSave.add(promoCode);
		}
		
		// oriznut
		while (promoCodesToSave.size() > MAX_COUNT)
			promoCodesToSave.remove(0);
						
		try
       {
       	ApiDataIO.ApiDataOutputStreamWrp dos = new ApiDataIO.ApiDataOutputStreamWrp(new DataOutputStream(
       			context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)));
       	
       	// The count written here is the one readPromoCodes reads back first.
       	dos.write(promoCodesToSave.size());
       	for (PromoCode p : promoCodesToSave) p.save(dos);
       	 
       	dos.close();          	
       } catch (Exception e)
       {
       	throw new RuntimeException();
       } 		
	}
	
	public static class PromoCode extends ApiBase.ApiObject
	{
		private final DateTime timeInserted;
		private final String value;
		
		public PromoCode(String value)
		{
			// Lowercasing and trimming let the duplicate check in addPromoCode match " ABC" and
			// "abc" as one code.
			this.value = value.toLowerCase().trim();
			timeInserted = new DateTime();
		}
		
		public PromoCode(ApiDataIO.ApiDataInput dataInput)
		{
			value = dataInput.readString();
			timeInserted = new DateTime(dataInput.readLong());
		}
		
		public String getValue() { return value; }
		public DateTime getTimeInserted() { return timeInserted; }
		
		@Override
		public void save(ApiDataIO.ApiDataOutput output, int order)
		{
			// The write order, value then millis, must match the read order in the stream
			// constructor.
			output.write(value);
			output.write(timeInserted.getMillis());
		}
	}
}
