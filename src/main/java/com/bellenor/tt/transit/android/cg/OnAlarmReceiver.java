/*
 * Starts the background service from a repeating wakeup alarm. scheduleAlarm registers a daily
 * inexact alarm that broadcasts back to this receiver. When an update or licence-expiry check is
 * due and background data is allowed, onReceive takes the shared wake lock and starts
 * RoutingService, which releases that lock when its work ends.
 */
package com.bellenor.tt.transit.android.cg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class OnAlarmReceiver extends BroadcastReceiver
{	
	public static final long PERIOD = AlarmManager.INTERVAL_DAY;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(ServiceUtility.canNotifyAboutTtsUpdateNow(context) ||
				ServiceUtility.canCheckLicensesAboutToExpireNow(context, RoutingService.WARN_DAYS_BETWEEN_LIC_EXPIRY_CHECKS))
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm.getBackgroundDataSetting())
			{
				// The lock is reference counted, so this hold stays until RoutingService calls
				// release in onWorkFinished.
				RoutingService.getLock(context).acquire();
				context.startService(new Intent(context, RoutingService.class));
			}
		}
	}
	
	public static void scheduleAlarm(Context context, long firstTriggerTime)
	{
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent i = new Intent(context, OnAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
		
		try
		{
			// Cancelling the matching PendingIntent first means repeated calls, such as after each
			// boot, replace the alarm instead of adding another.
			mgr.cancel(pi);
		}
		catch(Exception ex){}
		
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTriggerTime, PERIOD, pi);
	}
}
