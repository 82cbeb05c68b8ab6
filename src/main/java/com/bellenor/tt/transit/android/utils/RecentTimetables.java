/*
 * Stores the recent timetable identifiers as a count followed by strings in a private app file.
 * load and save use that same order; load returns null when there is nothing usable.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.util.Log;

import com.bellenor.tt.transit.android.cg.api.ApiDataIO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RecentTimetables {
	private static final String FILE_NAME = "RecentTimetables.obj";
	
	
	public static String[] load(Context context) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(context.openFileInput(FILE_NAME), 10000));
			ApiDataIO.ApiDataInputStreamWrp d = new ApiDataIO.ApiDataInputStreamWrp(in);
			
			// files written with a newer data version are discarded
			if (d.getDataVersion() <= 2) {
				String[] ttIdents = new String[d.readInt()];
				for (int i = 0; i < ttIdents.length; i++) ttIdents[i] = d.readString();
				d.close();
				return ttIdents;
			} else {
				d.close();
				// The unreadable file is deleted so later loads do not hit it again.
				context.deleteFile(FILE_NAME);
				return null;
			}
		}  catch (Exception e) {
			// A missing file or any read error ends here, is logged and falls through to return
			// null.
			Log.e("transit", "RecentTimetables|load", e);
			if (in != null) try { in.close(); } catch (Exception ignored) {}
		}
		return null;
	}
	
	public static void save(String[] ttIdents, Context context) {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			ApiDataIO.ApiDataOutputStreamWrp d = new ApiDataIO.ApiDataOutputStreamWrp(out);
			d.write(ttIdents.length);
			for (String ttIdent : ttIdents) d.write(ttIdent);
			out.close();
		} catch (Exception e) {
			if (out != null) try { out.close(); } catch (Exception ignored) {}
			// A null array or any write failure is rethrown as a RuntimeException without the
			// original cause.
			throw new RuntimeException();
		}
	}
}
