/*
 * Schedules the daily check alarm to fire first one minute (60 * 1000 ms of elapsed realtime)
 * after this broadcast arrives.
 */
package com.bellenor.tt.transit.android.cg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class OnBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		OnAlarmReceiver.scheduleAlarm(context, SystemClock.elapsedRealtime() + 60 * 1000);
	}
}
