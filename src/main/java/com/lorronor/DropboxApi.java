/*
 * Wraps the Dropbox client for the app: a single process-wide DropboxAPI session, token storage in
 * private SharedPreferences, account linking and free-space lookup. The session and the quota are
 * static, so all instances and AppsUploader share them, while isLinked and the last needed-space
 * sum belong to each instance. getDropBoxApiInstance must run before authenticate,
 * checkAuthentication or getQuotaSize, since those read the static field directly. The free space
 * arrives on a background thread and is announced with a QuotaRetreivedEvent, after which getQuota
 * holds the value.
 */
package com.lorronor;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorronor.app_info_utils.AppsInfoUtility;
import com.lorronor.events.QuotaRetreivedEvent;
import com.lorronor.events.UserLinkedEvent;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DropboxApi {

    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private final String TOKEN_KEY_NAME = "tokenSharedKey";

    /**
     * Created lazily by getDropBoxApiInstance and then reused for every call in the process.
     */
    private static DropboxAPI<AndroidAuthSession> dropBoxApi = null;
    /**
     * -1 means the free space has not been retrieved yet.
     */
    private static long quota = -1;
    private boolean isLinked;
    /**
     * Sum stored by the most recent getNeededSpace call; 0 until it is first called.
     */
    private long lastCalculateSpaceFreeNeeded;

    private Context context;

    public DropboxApi(Context context) {
        this.context = context;
    }

    /**
     * The first call builds the session from the app key pair, and later calls return the same
     * object.
     */
    public static DropboxAPI<AndroidAuthSession> getDropBoxApiInstance() {
        if (dropBoxApi == null) {
            AppKeyPair appKey = new AppKeyPair(APP_KEY, APP_SECRET);
            AndroidAuthSession session = new AndroidAuthSession(appKey);
            dropBoxApi = new DropboxAPI<>(session);
        }
        return dropBoxApi;
    }

    //Retrieves the free space of the user's Dropbox in the background
    public long getQuotaSize() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each accountInfo call is a separate request to the account endpoint.
                    long used = dropBoxApi.accountInfo().quotaNormal;
                    long shared = dropBoxApi.accountInfo().quotaShared;
                    long sum = dropBoxApi.accountInfo().quota;
                    // Free space is the total minus normal and shared usage; for example, a total
                    // of 2000, 500 used and 300 shared gives 1200.
                    long freeSpace = sum - used - shared;
                    quota = freeSpace;
                    // The event is posted only after quota is written, so subscribers can read
                    // getQuota in their handler.
                    EventBus.getDefault().post(new QuotaRetreivedEvent());
                } catch (DropboxException e) {
                    // On failure no event is posted and quota keeps its old value.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        // Returns before the thread finishes, so the value may still be -1
        return quota;
    }

    public boolean canUploadFile(long fileSize) {
        // The check is strict, so a quota of 100 and a size of 100 gives 0 > 0, which is false.
        // While quota is still -1, any non-negative size is refused.
        return (quota - fileSize) > 0;
    }

    //Total size in bytes of the given apps
    public long getNeededSpace(ArrayList<AppDetails> apps) {
        long sum = 0;

        for (AppDetails app :
                apps) {
            // An empty list leaves the sum at 0.
            sum += app.getAppRealSize();
        }
        lastCalculateSpaceFreeNeeded = sum;
        return sum;
    }

    /**
     * A saved token that links the session sets isLinked and posts UserLinkedEvent. Otherwise the
     * OAuth flow is started with the stored context, and its outcome is not read here.
     */
    public void authenticate() {
        //Reading the saved token
        if (!loadToken().isEmpty()) {
            //If the token is saved then link the account
            dropBoxApi.getSession().setOAuth2AccessToken(loadToken());
            if (dropBoxApi.getSession().isLinked()) {
                isLinked = true;
                EventBus.getDefault().post(new UserLinkedEvent());

            }
        }

        //If the account isn't linked then start the OAuth
        if (!dropBoxApi.getSession().isLinked()) {
            dropBoxApi.getSession().startOAuth2Authentication(context);
        }

    }


    /**
     * Same token check as authenticate, but it posts no event and never starts OAuth. isLinked is
     * only ever set to true, never back to false.
     */
    public void checkAuthentication() {
        if (!loadToken().isEmpty()) {
            dropBoxApi.getSession().setOAuth2AccessToken(loadToken());
            if (dropBoxApi.getSession().isLinked()) {
                isLinked = true;
            }
        }
    }


    public void saveToken(String token) {
        // The file name and the resource key here must match loadToken.
        SharedPreferences sharedPref = context.getSharedPreferences(TOKEN_KEY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.token), token);
        // apply writes to disk in the background and returns at once.
        editor.apply();
    }

    private String loadToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(TOKEN_KEY_NAME, Context.MODE_PRIVATE);
        // Returns "" when no token was saved, which is what the isEmpty checks test for.
        return sharedPref.getString(context.getString(R.string.token), "");
    }

    public boolean isLinked() {
        return isLinked;
    }


    public String getLastCalculateSpaceFreeNeeded() {
        // Formats the last getNeededSpace sum into a readable size string.
        return AppsInfoUtility.getStringSizeLengthFile(lastCalculateSpaceFreeNeeded);
    }

    public long getQuota() {
        return quota;
    }

    public void setQuota(long quota) {
        // Writes the static field, so the value is seen by every instance.
        DropboxApi.quota = quota;
    }
}
