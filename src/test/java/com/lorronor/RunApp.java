package com.lorronor;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in Robolectric as a phone would and prints what its screen shows. The APK files
 * named by the system property apks (comma-separated) are installed first as apps.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        for (String path : System.getProperty("apks", "").split(",")) {
            if (!path.isEmpty()) {
                String name = new File(path).getName().replaceFirst("\\.apk$", "");
                Phone.install("app." + name.toLowerCase().replaceAll("[^a-z0-9]", ""), name, new File(path), false);
            }
        }
        MainActivity activity = Phone.launch().get();
        for (String row : Phone.rows(activity)) {
            System.out.println(row);
        }
        boolean shown = activity.findViewById(R.id.buttonBackupApps).getVisibility() == View.VISIBLE;
        System.out.println("Backup button " + (shown ? "shown" : "hidden"));
    }
}
