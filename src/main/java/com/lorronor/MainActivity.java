package com.lorronor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorronor.app_info_utils.AppsInfoUtility;
import com.lorronor.events.ListOfAppsLoadedEvent;
import com.lorronor.events.UserLinkedEvent;
import com.lorronor.fragments.AppsManagerFragment;
import com.lorronor.notifications.NotificationScheduler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start: loads the installed apps in the background and shows them in AppsManagerFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Registers before loading, so the loaded list is not missed. The list is loaded only while
     * none is shown, so coming back from the Dropbox sign-in keeps the selection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new AppsInfoUtility().getAppList(MainActivity.this);
                }
            }).start();
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ListOfAppsLoadedEvent event) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AppsManagerFragment.newInstance(event.getList()))
                .commit();
    }

    /**
     * The daily backup is scheduled once the Dropbox account is linked.
     */
    @Subscribe
    public void onEvent(UserLinkedEvent event) {
        new NotificationScheduler().scheduleNotification(this);
    }
}
