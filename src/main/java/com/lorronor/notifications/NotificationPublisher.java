package com.lorronor.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorronor.MainActivity;
import com.lorronor.R;

public class NotificationPublisher {

	private Context context;
	
	NotificationManager notificationManager;
	public final int NOTIFICATION_ID = 123456;
	private  NotificationCompat.Builder builder;
	private String notifCustomTitle;
	
	public NotificationPublisher(Context context){
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		builder = createNotificationBuilder();
	}
	
	/**
	 * Each call returns a new builder with the default title, tap action and icon, so nothing from
	 * an earlier builder carries over.
	 */
	private NotificationCompat.Builder createNotificationBuilder() {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Tapping reuses the running MainActivity instead of stacking another copy on top of it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(context.getString(R.string.notificationTitle));
		builder.setContentIntent(intent);
		builder.setSmallIcon(R.drawable.app_icon_material);
		// The notification accent colour exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(Color.RED);
		}
		
		return builder;
	}
	
	public  NotificationCompat.Builder getBuilder() {
		return builder;
	}
	
	public NotificationCompat.Builder getBuilderWithText(String text, boolean setTitle) {
		// This replaces the stored builder, so text or a title set earlier is dropped. The custom
		// title comes back only when setTitle is true.
		builder = createNotificationBuilder();
		builder.setContentText(text);
		if (setTitle) {
			builder.setContentTitle(getNotifCustomTitle());
		}
		return builder;
	}

	public void setBuilder(NotificationCompat.Builder builder) {
		this.builder = builder;
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}
	
	public void setNotificationTitle(String title) {
		setNotifCustomTitle(title);
		builder.setContentTitle(title);
	}

	public String getNotifCustomTitle() {
		return notifCustomTitle;
	}

	public void setNotifCustomTitle(String notifCustomTitle) {
		this.notifCustomTitle = notifCustomTitle;
	}
	
}
