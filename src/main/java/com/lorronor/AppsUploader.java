/*
 * Uploads a batch of APK files to Dropbox as an IntentService, handling one start intent at a time
 * on its own worker thread. onHandleIntent reads the app list from the intent and calls uploadApk
 * for each app. uploadApk streams the file through the shared DropboxAPI instance and drives a
 * single progress notification through setBuilder. Successful uploads return a revision string,
 * and these are collected and posted as an UploadEndedEvent when the batch ends.
 */
package com.lorronor;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.lorronor.events.UploadEndedEvent;
import com.lorronor.notifications.NotificationPublisher;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AppsUploader extends IntentService {

    /**
     * Log tag used by both the upload and the progress logging.
     */
    private String TAG = "AppsUploader";
    /**
     * Intent extra key under which callers must put a parcelable ArrayList of AppDetails, read in
     * onHandleIntent.
     */
    public static final String APP_LIST = "appList";
    public DropboxAPI<AndroidAuthSession> dropBoxApi;


    public AppsUploader() {
        // The string passed to IntentService names the worker thread that runs onHandleIntent.
        super("appsUploaderWorker");
    }

    /**
     * Uploads the file at the path given by directory under the name appName plus ".apk". It
     * returns the revision of the stored entry, or null if reading the file or the Dropbox call
     * throws. It uses the static instance from DropboxApi, so that session must already hold an
     * access token.
     */
    public String uploadApk(String appName, String directory, final NotificationPublisher notificationPublisher) {
        DropboxAPI<AndroidAuthSession> dropBoxApi = DropboxApi.getDropBoxApiInstance();
        File file = new File(directory);
        String result = null;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            DropboxAPI.Entry response = dropBoxApi.putFile(appName + ".apk", fileInputStream,
                    file.length(), null, new ProgressListener() {
                        @Override
                        public void onProgress(long progress, long remainingProgress) {
                            Log.d(TAG, "@@@ First value: " + progress + " \tSecond value: " + remainingProgress);
                            // The second callback value becomes the bar's maximum and the first
                            // its position, so a callback of 50 and 200 shows the bar a quarter
                            // full.
                            setBuilder(notificationPublisher, (int) remainingProgress, (int) progress, false, null, false);
                        }
                    });

            // putFile has returned, so the bar is forced to full even if the last callback stopped
            // short of the end.
            setBuilder(notificationPublisher, 100, 100, false, null, false);
            // The revision string is the success signal; it stays null on any caught exception.
            result = response.rev;
        } catch (IOException | DropboxException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<AppDetails> apps = intent.getParcelableArrayListExtra(APP_LIST);
        ArrayList<String> revResults = new ArrayList<>(apps.size());
        NotificationPublisher notificationPublisher = new NotificationPublisher(this);
        // A 0/0 determinate setProgress hides the bar, so this first post shows only the start
        // title and plays the default notification sound.
        setBuilder(notificationPublisher, 0, 0, false, getString(R.string.notificationTitleStart), true);

        // For each app, the text is formatted with i + 1 and the list size, so the third of five
        // apps gives the arguments 3 and 5, and the title gets the app's name.
        for (int i = 0; i < apps.size(); i++) {

            //Showing progress out of
            notificationPublisher.getBuilderWithText(String.format(getString(R.string.uploadApkProgress), i + 1, apps.size()), false).
                    setContentTitle(String.format(getString(R.string.notificationTitleWithAppName), apps.get(i).getAppName()));

            //Uploading the file

            String response = uploadApk(apps.get(i).getAppName(), apps.get(i).getDirectory(), notificationPublisher);
            // Failed uploads add nothing, so revResults can be shorter than apps and its indexes
            // do not line up with the app list.
            if (response != null) {
                revResults.add(response);
            }
        }

        // The done title and success text are shown only when at least one upload returned a
        // revision. If every upload failed, the last progress state stays visible.
        if (!revResults.isEmpty()) {
            notificationPublisher.setNotifCustomTitle(getString(R.string.notificationTitleDone));
            setBuilder(notificationPublisher, 0, 0, false, getResources().getString(R.string.uploadSuccessfully), false, true);
        }

        // The event is posted in every case, with an empty list when nothing succeeded.
        UploadEndedEvent uploadEvent = new UploadEndedEvent();
        uploadEvent.setResults(revResults);
        EventBus.getDefault().post(uploadEvent);


    }

    /**
     * Convenience overload that passes false for setCustomTitle.
     */
    private void setBuilder(NotificationPublisher notificationPublisher, int length, int progress, boolean indeterminate, String text, boolean sound) {
        setBuilder(notificationPublisher, length, progress, indeterminate, text, sound, false);
    }


    /**
     * Every call posts under the same NOTIFICATION_ID, so each update replaces the one before
     * instead of stacking.
     */
    private void setBuilder(NotificationPublisher notificationPublisher, int length, int progress, boolean indeterminate, String text, boolean sound, boolean setCustomTitle) {
        // length is the bar's maximum and progress its current value; 0 and 0 with indeterminate
        // false removes the bar.
        notificationPublisher.getBuilder().setProgress(length, progress, indeterminate);

        if (text != null) {
            notificationPublisher.getBuilderWithText(text, setCustomTitle);
        }

        if (sound) {
            notificationPublisher.getBuilder().setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // Auto-cancel lets a tap on the notification dismiss it.
        notificationPublisher.getBuilder().setAutoCancel(true);
        NotificationManager notificationManager = notificationPublisher.getNotificationManager();
        notificationManager.notify(notificationPublisher.NOTIFICATION_ID, notificationPublisher.getBuilder().build());
    }
}
