/*
 * Holds one installed app's name, package, directory, two sizes, icon and system flag, and
 * flattens all of it but the icon into a Parcel so that lists of apps can travel in Intents; the
 * Parcel constructor reads the fields back in the same order that writeToParcel writes them.
 */
package com.lorronor;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One installed app. It travels in Bundles and Intents; the icon is not parcelled.
 */
public class AppDetails implements Parcelable {

    private String appName;
    private String packageName;
    private String directory;
    private long appRealSize;
    private String appSize;
    private Drawable appIcon;
    private boolean systemApp;

    public AppDetails(String appName, String packageName, String directory, long appRealSize, String appSize,
                      Drawable appIcon, boolean systemApp) {
        this.appName = appName;
        this.packageName = packageName;
        this.directory = directory;
        this.appRealSize = appRealSize;
        this.appSize = appSize;
        this.appIcon = appIcon;
        this.systemApp = systemApp;
    }

    protected AppDetails(Parcel in) {
        // The reads must match writeToParcel's order: three strings, the long, a string, then the
        // flag byte. Moving any one field on either side shifts every field after it. The icon is
        // never written, so a copy rebuilt from a parcel always has a null icon.
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readString(), null,
                in.readByte() != 0);
    }

    public static final Creator<AppDetails> CREATOR = new Creator<AppDetails>() {
        @Override
        public AppDetails createFromParcel(Parcel in) {
            return new AppDetails(in);
        }

        @Override
        public AppDetails[] newArray(int size) {
            return new AppDetails[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeString(directory);
        dest.writeLong(appRealSize);
        dest.writeString(appSize);
        // The boolean is stored as a byte, 1 or 0, and the constructor reads any nonzero byte back
        // as true.
        dest.writeByte((byte) (systemApp ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDirectory() {
        return directory;
    }

    public long getAppRealSize() {
        return appRealSize;
    }

    public String getAppSize() {
        return appSize;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public boolean isSystemApp() {
        return systemApp;
    }
}
