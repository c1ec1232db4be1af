package com.lorronor.app_info_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.util.Log;

import com.lorronor.AppDetails;
import com.lorronor.events.ListOfAppsLoadedEvent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The main class that communicate with Android Mechanisms and get needed information about apps.
 * It sends update of the list to the ui through the event bus.
 */

public class AppsInfoUtility {
  private static final String TAG = "AppsInfoUtility";

  /**
   * Provides the size of apk file.
   *
   * @param context used to access package's data and resources
   * @param appInfo provides detailed description of the app
   * @return the size of the app as a string.
   */
  public String getAppSize(Context context, ApplicationInfo appInfo) {

    // The size is the length of the APK file alone; File.length() gives 0 if the path does not
    // exist.
    File file = new File(appInfo.publicSourceDir);
    String size = Formatter.formatFileSize(context, file.length());
    Log.i(TAG, "SIZE : " + size);

    return size;
  }


  /**
   * This reads the same file as getAppSize but returns the raw byte count instead of formatted
   * text.
   */
  private long getAppRealSize(ApplicationInfo applicationInfo) {
    File file = new File(applicationInfo.publicSourceDir);
    return file.length();
  }

  /**
   * To get the list of installed apps.
   *
   * @param context used to access the package manager
   * @return list of apps.
   */
  public ArrayList<AppDetails> getAppList(Context context) {

    ArrayList<AppDetails> apps = new ArrayList<>();

    PackageManager pm = context.getPackageManager();
    List<ApplicationInfo> packages = pm.getInstalledApplications(
            PackageManager.GET_META_DATA);

    //The following is a just for logging reasons :)
    StringBuilder sb = new StringBuilder();

    for (ApplicationInfo packageInfo : packages) {
      //Check if the app is system's app.
      boolean isSystemApp = false;
      // An app counts as a system app if its APK lies under /system or if it carries FLAG_SYSTEM.
      if (packageInfo.sourceDir.startsWith("/system") || (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
        isSystemApp = true;
      }
      // If the package disappears between listing and the icon lookup, it is logged and left out
      // of the result.
      try {
        // Create an appDetails object that containing all the information that we need.
        AppDetails appDetails = new AppDetails(packageInfo.loadLabel(pm).toString(), packageInfo.packageName,
                packageInfo.publicSourceDir, getAppRealSize(packageInfo), getAppSize(context, packageInfo),
                pm.getApplicationIcon(packageInfo.packageName), isSystemApp);
        sb.append("Installed package :").append(appDetails.getPackageName()).append("\n").append("Source dir : ").append(appDetails.getDirectory()).append("\n").append("App name : ").append(appDetails.getAppName()).append("\nSize: ").append(appDetails.getAppSize()).append("\n---------------------\n");
        apps.add(appDetails);

      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    // The list is sorted before posting, so subscribers and the caller both get it in name order.
    sortAppsListAlphabetically(apps);

    Log.i(TAG, "App size: " + apps.size());

    ListOfAppsLoadedEvent listOfAppsLoadedEvent = new ListOfAppsLoadedEvent();
    listOfAppsLoadedEvent.setList(apps);
    // Subscribers receive the same list object that this method returns.
    EventBus.getDefault().post(listOfAppsLoadedEvent);

    return apps;
  }

  /**
   * String.compareTo is case-sensitive, so "Zip" sorts before "app". A null app name would throw.
   */
  public static void sortAppsListAlphabetically(List<AppDetails> list) {
    Collections.sort(list, new Comparator<AppDetails>() {
      public int compare(AppDetails object1, AppDetails object2) {
        return object1.getAppName().compareTo(object2.getAppName());
      }
    });
  }

  /**
   * Uses 1024-based units. 1536 bytes gives "1.50 Kb", and 512 gives "0.50 Kb". Sizes of 1024^4
   * bytes or more return "".
   */
  public static String getStringSizeLengthFile(long size) {
    DecimalFormat df = new DecimalFormat("0.00");

    float sizeKb = 1024.0f;
    float sizeMo = sizeKb * sizeKb;
    float sizeGo = sizeMo * sizeKb;
    float sizeTerra = sizeGo * sizeKb;


    if (size < sizeMo)
      return df.format(size / sizeKb) + " Kb";
    else if (size < sizeGo)
      return df.format(size / sizeMo) + " Mo";
    else if (size < sizeTerra)
      return df.format(size / sizeGo) + " Go";

    return "";
  }
}
