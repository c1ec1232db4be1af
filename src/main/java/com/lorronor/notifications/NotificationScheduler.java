package com.lorronor.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorronor.AppsUploader;
import com.lorronor.DropboxApi;
import com.lorronor.R;
import com.lorronor.app_info_utils.AppsInfoUtility;

import java.util.Calendar;

/**
 * Schedules a daily repeating alarm via the alarm manager
 *
 */

public class NotificationScheduler extends BroadcastReceiver {
	
	public final String APP_LIST = "appList";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms.
	 */
	private final int ONE_DAY_RECURRENCE = 86400000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AppsInfoUtility appUtility = new AppsInfoUtility();
		Intent appUploader = new Intent(context, AppsUploader.class);
		// The process may be new, so the shared Dropbox client is linked from the saved token first.
		DropboxApi.getDropBoxApiInstance();
		new DropboxApi(context).checkAuthentication();
		appUploader.putParcelableArrayListExtra(APP_LIST, appUtility.getAppList(context));
		context.startService(appUploader);
	}
	
	public void scheduleNotification(Context context) {
		Intent alarmIntent = new Intent(context, NotificationScheduler.class);
		// Cancelling any earlier pending intent keeps a single daily alarm when scheduling runs
		// again.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
		if (DropboxApi.getDropBoxApiInstance().getSession().isLinked()) {
			AlarmManager alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        Calendar calendar = Calendar.getInstance();
	        // 05:00 today. A time that has already passed fires at once.
	        calendar.set(Calendar.HOUR_OF_DAY, 5);
	        calendar.set(Calendar.MINUTE, 0);
	        calendar.set(Calendar.SECOND, 0);
	        // RTC alarms do not wake the device.
	        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), ONE_DAY_RECURRENCE, pendingIntent);
	    } else {
	    	Toast.makeText(context, R.string.error_scheduling, Toast.LENGTH_LONG).show();
	    }
	}

}
