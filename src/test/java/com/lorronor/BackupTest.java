/*
 * Robolectric tests that drive MainActivity through the Phone helpers across Dropbox linking, the
 * free-space and already-uploaded checks, the upload service and the daily alarm. Before each test
 * the session is unlinked, a fresh temporary folder holds the account's files through the
 * dropbox.dir property, the quota is 1,000,000 bytes, and Maps, Zip and Ghost are installed. Tests
 * that read an upload's result register this class on EventBus and receive UploadEndedEvent in
 * onEvent; close unregisters it and tears down whichever activity is still running.
 */
package com.lorronor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.lorronor.events.UploadEndedEvent;
import com.lorronor.notifications.NotificationScheduler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Linking Dropbox, the space and duplicate checks, the upload and the daily backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidAuthSession session = DropboxApi.getDropBoxApiInstance().getSession();
    private File dropbox;
    private File maps;
    private ActivityController<MainActivity> controller;
    private UploadEndedEvent uploadEnded;

    @Before
    public void setUp() throws Exception {
        // Each test is a new process: no linked client and no free space known yet.
        session.setOAuth2AccessToken(null);
        new DropboxApi(app).setQuota(-1);
        dropbox = folder.newFolder("dropbox");
        System.setProperty("dropbox.dir", dropbox.getPath());
        System.setProperty("dropbox.quota", "1000000");
        maps = Phone.apk(folder, "Maps", 2000);
        // Writing with only WRITE and no TRUNCATE_EXISTING replaces the first three bytes and
        // keeps the 2000-byte length, so the upload test's byte comparison checks real content
        // rather than a file of zeros.
        Files.write(maps.toPath(), new byte[]{1, 2, 3}, java.nio.file.StandardOpenOption.WRITE);
        Phone.install("com.example.maps", "Maps", maps, false);
        Phone.install("com.example.zip", "Zip", Phone.apk(folder, "Zip", 3000), false);
        // Ghost.apk is never created, so Ghost is installed with no file behind it; the upload
        // test shows that such an app gets no file and no revision.
        Phone.install("com.example.ghost", "Ghost", new File(folder.getRoot(), "Ghost.apk"), false);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(this);
        // setDefault(null) makes the JVM fall back to its own zone, undoing the change that the
        // alarm test makes. Without it, that change would carry into later tests in the same JVM.
        TimeZone.setDefault(null);
    }

    @Subscribe
    public void onEvent(UploadEndedEvent event) {
        uploadEnded = event;
    }

    /** Starts the app with the account linked from a saved token and lets it fetch the account's state. */
    private MainActivity launchLinked() throws Exception {
        new DropboxApi(app).saveToken("saved-token");
        controller = Phone.launch();
        // settle waits until no thread except this one has a com.lorronor frame on its stack, so
        // work started at launch has finished before the test taps anything.
        Phone.settle();
        return controller.get();
    }

    private void tapBackup(MainActivity activity) {
        activity.findViewById(R.id.buttonBackupApps).performClick();
        Phone.idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static ArrayList<AppDetails> startedUpload() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric's getNextStartedService removes the intent it returns, so each call sees the
        // next start. Null means no upload was started, and the tests use that to show that
        // nothing was sent.
        return intent == null ? null : intent.<AppDetails>getParcelableArrayListExtra(AppsUploader.APP_LIST);
    }

    @Test
    public void linkingSignsInSavesTheTokenGoesOnAndLaterStartsLinkFromIt() throws Exception {
        controller = Phone.launch();
        MainActivity activity = controller.get();
        Phone.tick(activity, "Maps");
        tapBackup(activity);
        // In this session, starting sign-in leaves a finished sign-in pending, so true here means
        // the tap started sign-in and nothing has taken it in yet.
        assertTrue(session.authenticationSuccessful());
        controller.pause().resume();
        Phone.idle();
        // The resume took in the pending sign-in: finishAuthentication made it the access token
        // and cleared it, and the next line checks that this token was saved.
        assertFalse(session.authenticationSuccessful());
        assertEquals(session.getOAuth2AccessToken(), app.getSharedPreferences("tokenSharedKey", Context.MODE_PRIVATE)
                .getString(app.getString(R.string.token), ""));
        // The pending backup went on to its space check, which refuses while the free space is unknown.
        assertEquals(app.getString(R.string.storage_full_dialog_title), dialogText(R.id.alertTitle));
        // The first activity is torn down here, and the assignment in launchLinked replaces
        // controller, so close tears down only the second one.
        controller.pause().stop().destroy();

        // With the session's token cleared, the second launch can link only from the saved token.
        // The false result after the tap shows that no new sign-in was started.
        session.setOAuth2AccessToken(null);
        MainActivity next = launchLinked();
        Phone.tick(next, "Maps");
        tapBackup(next);
        assertFalse(session.authenticationSuccessful());
        assertEquals("Maps", startedUpload().get(0).getAppName());
    }

    @Test
    public void backupLargerThanTheFreeSpaceShowsTheNeededSizeAndUploadsNothing() throws Exception {
        // Maps and Zip need 2000 + 3000 = 5000 bytes. With the folder empty, a 4999-byte quota is
        // one byte short. 5000 / 1024 = 4.88, which is what the dialog shows.
        System.setProperty("dropbox.quota", "4999");
        MainActivity activity = launchLinked();
        Phone.tick(activity, "Maps");
        Phone.tick(activity, "Zip");
        tapBackup(activity);
        assertEquals("The backup needs 4.88 Kb of free space.", dialogText(android.R.id.message));
        assertNull(startedUpload());
    }

    @Test
    public void appsAlreadyInDropboxAreNamedAndYesUploadsNoDoesNot() throws Exception {
        new File(dropbox, "Maps.apk").createNewFile();
        new File(dropbox, "Zip.apk").createNewFile();
        MainActivity activity = launchLinked();
        Phone.tick(activity, "Maps");
        tapBackup(activity);
        // Zip.apk exists too but is not named, because only ticked apps are checked. With one
        // match the message uses the singular wording.
        assertEquals("This app is already in your Dropbox:\nMaps\n", dialogText(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertNull(startedUpload());

        // Maps stays ticked after No, so this makes two matches; the plural message joins the
        // names with a comma and a newline.
        Phone.tick(activity, "Zip");
        tapBackup(activity);
        assertEquals("These apps are already in your Dropbox:\nMaps,\nZip\n", dialogText(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Yes sends both apps even though both files already exist.
        assertEquals(2, startedUpload().size());
    }

    @Test
    public void uploadPutsEachApkIntoDropboxAndPostsTheRevisions() throws Exception {
        MainActivity activity = launchLinked();
        Phone.tick(activity, "Ghost");
        Phone.tick(activity, "Maps");
        tapBackup(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBackupApps).getVisibility());
        // The intent reaches the service through a parcel, as on a phone.
        Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The extras need the app's class loader before the list is read back; without it, the
        // AppDetails entries in the rebuilt Bundle cannot be resolved.
        intent.setExtrasClassLoader(AppDetails.class.getClassLoader());
        // Ghost is handed to the service along with Maps, even though it has no file.
        assertEquals(2, intent.getParcelableArrayListExtra(AppsUploader.APP_LIST).size());

        EventBus.getDefault().register(this);
        // onHandleIntent runs on the test thread, and a plain @Subscribe is delivered on the
        // posting thread, so uploadEnded is set before this call returns.
        Robolectric.buildService(AppsUploader.class, intent).create().get().onHandleIntent(intent);
        // One revision: only Maps uploads, since Ghost has no file.
        assertEquals(1, uploadEnded.getResults().size());
        assertArrayEquals(Files.readAllBytes(maps.toPath()), Files.readAllBytes(new File(dropbox, "Maps.apk").toPath()));
        assertFalse(new File(dropbox, "Ghost.apk").exists());
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456);
        assertEquals(app.getString(R.string.notificationTitleDone), shadowOf(done).getContentTitle());
        assertEquals(app.getString(R.string.uploadSuccessfully), shadowOf(done).getContentText());
    }

    @Test
    public void linkingSchedulesTheDailyBackupAt5() throws Exception {
        // An afternoon clock, where 5 o'clock of the current half would be 17:00.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a GMT offset from -12 to +11 that makes the local hour 14, and the +36 keeps the %
        // operand positive. For example, at 09 UTC, (14 - 9 + 36) % 24 - 12 = 41 % 24 - 12 = 5, so
        // GMT+5 reads 14:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (14 - utcHour + 36) % 24 - 12)));
        controller = Phone.launch();
        tapBackup(controller.get());
        // The tap on the unlinked app starts sign-in, and this resume completes it before the
        // alarm is read.
        controller.pause().resume();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // 86,400,000 ms is 24 hours, so the alarm repeats daily.
        assertEquals(86400000L, alarm.getIntervalMs());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        // HOUR_OF_DAY tells 05 apart from 17, so this also rules out an alarm at 17:00.
        assertEquals(5, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
        assertEquals(NotificationScheduler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void schedulingWhileUnlinkedShowsAnErrorAndSetsNoAlarm() {
        new NotificationScheduler().scheduleNotification(app);
        assertEquals(app.getString(R.string.error_scheduling), ShadowToast.getTextOfLatestToast());
        // Null means no alarm of any kind was set.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void theAlarmLinksFromTheSavedTokenAndUploadsEveryInstalledApp() {
        new DropboxApi(app).saveToken("saved-token");
        new NotificationScheduler().onReceive(app, new Intent());
        assertTrue(session.isLinked());
        ArrayList<AppDetails> apps = startedUpload();
        // The three apps installed in setUp plus the app's own package, which the list also shows
        // as Apps Backup.
        assertEquals(4, apps.size());
        // The list is sorted by name as Apps Backup, Ghost, Maps, Zip, which puts Maps at index 2.
        assertEquals("Maps", apps.get(2).getAppName());
    }
}
