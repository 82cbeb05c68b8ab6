/*
 * Persists two boolean flags as bits of one int in a small object file that is read during
 * construction: whether the first run finished, and whether restoring timetables was asked.
 * Setters change a bit under the instance lock and schedule an asynchronous write only when the
 * value actually changes.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class LocalDb
{
	private final static String TAG = "LocalDb";

	/**
	 * Bit masks within flags; each setter touches only its own bit.
	 */
	private static final int FLAG_FIRST_RUN_FINISHED = 1 << 0;
	private static final int FLAG_WAS_ASKED_TO_RESTORE_TTS = 1 << 1;
	
	// STATE ------------------------------------------------------------------------------------------------------------------
	private final Context context;
	private final FileObjsStaticInfo info;

	private int flags = 0;
	
	public LocalDb(GlobalContext gct)
	{
		context = gct.getAndroidContext();
		
		// setDefaults clears both bits; the file holds just the int.
		info = new FileObjsStaticInfo(getLock(), "LocalDb.obj")
		{
			@Override public void setDefaults()
			{
				flags = 0;
			}
			
			@Override public void readObjects(ApiDataInput stream)
			{
				flags = stream.readInt();
			}

			@Override public void writeObjects(ApiDataOutput stream)
			{
				stream.write(flags);
			}
		};
		
		FileUtils.readObjsFromFile(context, info);
	}

	//---------------------------------------------------------------------------------------------------------------------------
	
	private void flushAsync()
	{
		FileUtils.writeObjsToFileAsync(info);
	}


	//---------------------------------------------------------------------------------------------------------------------------

	public synchronized boolean getFirstRunFinished()
	{
		return (flags & FLAG_FIRST_RUN_FINISHED) != 0;
	}

	public synchronized boolean getWasAskedToRestoreTts()
	{
		return (flags & FLAG_WAS_ASKED_TO_RESTORE_TTS) != 0;
	}

	public synchronized void setFirstRunFinished(boolean value)
	{
		setFlags(value, FLAG_FIRST_RUN_FINISHED);
	}

	public synchronized void setWasAskedToRestoreTts(boolean value)
	{
		setFlags(value, FLAG_WAS_ASKED_TO_RESTORE_TTS);
	}


	//---------------------------------------------------------------------------------------------------------------------------
	private void setFlags(boolean value, int flagToSet)
	{
		// Only a real change is stored and written, so calling a setter with the current value
		// does nothing.
		int newFlags = getNewFlags(flags, value, flagToSet);
		if (flags != newFlags)
		{
			flags = newFlags;
			flushAsync();
		}
	}

	private static int getNewFlags(int oldFlags, boolean set, int flag)
	{
		// Sets or clears one bit. For example, old flags 3 with set false and flag 1 give 3 & ~1 =
		// 2, which leaves the other bit alone.
		return set ? (oldFlags | flag) : (oldFlags & ~flag);
	}
	
	// LOCK
	public Object getLock() { return this; }
}
