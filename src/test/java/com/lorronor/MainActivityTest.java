/*
 * Robolectric tests of the app list screen. Before each test Zip, Clock (flagged system), Maps and
 * Settings are installed and MainActivity is launched. Settings has no system flag and points at a
 * /system/app path with no file. Rows are read back as "label size" strings, and the app's own
 * row, Apps Backup, comes first.
 */
package com.lorronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list, search, the system apps switch, selection and the notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        Phone.install("com.example.zip", "Zip", Phone.apk(folder, "Zip", 3000), false);
        Phone.install("com.example.clock", "Clock", Phone.apk(folder, "Clock", 1000), true);
        Phone.install("com.example.maps", "Maps", Phone.apk(folder, "Maps", 2000), false);
        // Settings carries no system flag, yet the switch hides it along with Clock, so its
        // /system/app path alone marks it as a system app. With no file, its size shows as 0 B.
        Phone.install("com.example.settings", "Settings", new File("/system/app/Settings.apk"), false);
        controller = Phone.launch();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (String row : Phone.rows(activity)) {
            // Cuts off the last two space-separated words so that labels with spaces survive. For
            // "Maps 2.00 kB", the last space is at 9, the one before it at 4, and substring(0, 4)
            // gives "Maps".
            labels.add(row.substring(0, row.lastIndexOf(' ', row.lastIndexOf(' ') - 1)));
        }
        return labels;
    }

    private void search(String text, final List<String> expected) throws Exception {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(text, false);
        // Filtering may finish after setQuery returns, so this polls for up to 10 s. The
        // assertEquals then reports the actual labels if they never matched.
        Phone.waitFor(() -> labels().equals(expected));
        assertEquals(expected, labels());
    }

    @Test
    public void startListsInstalledAppsSortedByNameWithSizes() {
        List<String> rows = Phone.rows(activity);
        // Sizes divide by 1000 here, so 1000 bytes gives 1.00 kB and 2000 gives 2.00 kB. Row 0,
        // the app's own, is skipped because its size is not fixed.
        assertEquals(Arrays.asList("Clock 1.00 kB", "Maps 2.00 kB", "Settings 0 B", "Zip 3.00 kB"),
                rows.subList(1, rows.size()));
        // Only the label part is checked, since this row's size depends on the app's own package.
        assertTrue(rows.get(0).startsWith("Apps Backup "));
    }

    @Test
    public void searchNarrowsByNameIgnoringCaseAndClearingShowsAll() throws Exception {
        // "cLO" matches Clock with case ignored and matches no other label, not even Apps Backup.
        search("cLO", Arrays.asList("Clock"));
        search("", Arrays.asList("Apps Backup", "Clock", "Maps", "Settings", "Zip"));
    }

    @Test
    public void menuItemHidesAndShowsSystemAppsAndSearchRunsOverTheListShown() throws Exception {
        // The menu item has no id to look it up by, so it is found by its view class name.
        TextView item = find(activity.getWindow().getDecorView(), "ActionMenuItemView");
        assertEquals(activity.getString(R.string.exclude_sys_apps), item.getText().toString());
        item.performClick();
        Phone.idle();
        // Clock goes by its flag and Settings by its path.
        assertEquals(Arrays.asList("Apps Backup", "Maps", "Zip"), labels());
        assertEquals(activity.getString(R.string.include_sys_apps), item.getText().toString());
        // "S" would match Settings, but it is hidden, so the search runs only over the apps shown.
        // Zip has no s.
        search("S", Arrays.asList("Apps Backup", "Maps"));
        item.performClick();
        Phone.idle();
        assertEquals(activity.getString(R.string.exclude_sys_apps), item.getText().toString());
        // Clock has no s yet is back, so switching system apps on again shows the full list
        // without reapplying the query.
        assertEquals(Arrays.asList("Apps Backup", "Clock", "Maps", "Settings", "Zip"), labels());
    }

    private static TextView find(View view, String className) {
        // A depth-first walk that returns the first view whose class name matches.
        if (view.getClass().getSimpleName().equals(className)) {
            return (TextView) view;
        }
        // The instanceof check sits in the loop condition, so views that are not groups end the
        // walk with no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), className);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void selectionSetsTheBackupButton() {
        Button button = activity.findViewById(R.id.buttonBackupApps);
        assertEquals(View.GONE, button.getVisibility());
        Phone.tick(activity, "Maps");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(activity.getString(R.string.buttonBackupSingleApp), button.getText().toString());
        Phone.tick(activity, "Zip");
        // With two apps ticked, the count appears in the button text.
        assertEquals("Backup 2 apps", button.getText().toString());
        Phone.tick(activity, "Maps");
        Phone.tick(activity, "Zip");
        // Unticking both apps empties the selection and hides the button again.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void tappingAnUploadNotificationOpensMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty list is enough for the service to post the notification that the test then
        // taps.
        Intent intent = new Intent(app, AppsUploader.class).putParcelableArrayListExtra(AppsUploader.APP_LIST, new ArrayList<AppDetails>());
        Robolectric.buildService(AppsUploader.class, intent).create().get().onHandleIntent(intent);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(123456).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masking ignores any other flags and requires both of these to be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
