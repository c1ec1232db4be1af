package com.lorronor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in tests and in RunApp: installs apps, launches MainActivity and reads its screen.
 */
public class Phone {

    /** The phone's package manager, with the app's own icon set. */
    private static ShadowPackageManager packageManager() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setApplicationIcon("com.lorronor", RuntimeEnvironment.getApplication().getDrawable(R.drawable.app_icon_material));
        return packageManager;
    }

    /** An APK file of the given size. */
    public static File apk(TemporaryFolder folder, String name, int size) throws IOException {
        File file = folder.newFile(name + ".apk");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** Installs an app with an icon. */
    public static void install(String packageName, String label, File apk, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packageManager().installPackage(info);
        packageManager().setApplicationIcon(packageName, new ColorDrawable(system ? Color.GRAY : Color.BLUE));
    }

    /** Launches MainActivity and waits until its own thread has loaded the list and the rows show. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        packageManager();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> {
            RecyclerView recycler = controller.get().findViewById(R.id.apps_recycler_view);
            return recycler != null && recycler.getChildCount() > 0;
        });
        return controller;
    }

    /** Lets the app's threads and the main looper run until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Lets the app's own background threads end, then the main looper run. */
    public static void settle() throws InterruptedException {
        waitFor(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.lorronor")) {
                        return false;
                    }
                }
            }
            return true;
        });
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the checkbox of the row with this label. */
    public static void tick(MainActivity activity, String label) {
        RecyclerView recycler = activity.findViewById(R.id.apps_recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewAppName)).getText().toString().equals(label)) {
                row.findViewById(R.id.checkboxAppSelection).performClick();
            }
        }
        idle();
    }

    /** Each row shown, as "label size". */
    public static List<String> rows(MainActivity activity) {
        idle();
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.apps_recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textViewAppName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewAppSize)).getText());
        }
        return rows;
    }
}
