/*
 * Backs up the user's selected apps to Dropbox. The bottom button sets pendingUpload and then
 * either checks the selection at once or starts authentication. After login, onResume finishes
 * authentication, saves the token and posts UserLinkedEvent, which resumes that same check.
 * continueWithAppsCheck stops first on too little free space, then warns about names already in
 * the remote root folder, and finally hands a copy of the selection to the AppsUploader service.
 * Remote names are fetched on a background thread at each resume, and an interstitial ad is
 * preloaded and shown after an upload ends.
 */
package com.lorronor.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorronor.AppDetails;
import com.lorronor.AppsUploader;
import com.lorronor.DropboxApi;
import com.lorronor.R;
import com.lorronor.adapters.AppsAdapter;
import com.lorronor.events.QuotaRetreivedEvent;
import com.lorronor.events.UploadEndedEvent;
import com.lorronor.events.UserLinkedEvent;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppsManagerFragment extends AbstractAppListFragment implements AppsAdapter.IAppListAdapterListener {
	/**
	 * Passed to metadata as the file limit for the root folder listing.
	 */
	private static final int FILE_LIMIT = 100;
	private static final String APK_FILE_EXTENSION = ".apk";
	public String TAG = "AppsManagerFragment";
	InterstitialAd mInterstitialAd;
	public DropboxApi dropBoxApi;
	/**
	 * Volatile because the background thread in getListOfBackedUpAppsAndQuota replaces it while
	 * the UI thread reads it in checkBackedUpApps. It holds remote file names with ".apk" removed,
	 * which are compared against app labels.
	 */
	private volatile ArrayList<String> backedUpAppsList;
	private boolean showingSystemAppsExcludedList = false;
	/**
	 * Set by the button press and kept across authentication so UserLinkedEvent can resume the
	 * check. It is cleared once the service starts or when space runs out.
	 */
	private boolean pendingUpload = false;

	public static AppsManagerFragment newInstance(ArrayList<AppDetails> allAppsList) {
		AppsManagerFragment appsManagerFragment = new AppsManagerFragment();
		appsManagerFragment.setArguments(getArgs(allAppsList));
		return appsManagerFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The listener loads a fresh ad after each close, so the next UploadEndedEvent has one
		// ready.
		mInterstitialAd = new InterstitialAd(getContext());
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial_app_uploaded_interstitial_ad_unit));
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super.onCreateView must run first, since it assigns bottomActionButton, whose label is
		// set next.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		dropBoxApi = new DropboxApi(getActivity());
		bottomActionButton.setText(R.string.buttonBackupApps);
		return view;
	}

	@Override
	protected int getLayout() {
		return R.layout.apps_manager_fragment_layout;
	}

	@Override
	protected void handleActionButton() {
		// The flag is set before authenticate so that, back from the Dropbox login, the
		// UserLinkedEvent posted in onResume continues this upload.
		pendingUpload = true;
		requestNewInterstitial();
		if (dropBoxApi.isLinked()) {
			continueWithAppsCheck();
		} else {
			dropBoxApi.authenticate();
		}
	}

	private void continueWithAppsCheck() {
		// Compares against whatever list the background thread has finished. While the fetch still
		// runs, the list is empty and no duplicates are reported.
		ArrayList<String> backedUpApps = this.checkBackedUpApps();
		// Space is checked first, so an upload that cannot fit is dropped without asking about
		// duplicates. The duplicate dialog comes next, and startUpload runs at once when there are
		// none.
		if (!dropBoxApi.canUploadFile(dropBoxApi.getNeededSpace(appsSelected))) {
			showOutOfSpaceDialog(dropBoxApi.getLastCalculateSpaceFreeNeeded());
			pendingUpload = false;
		} else if (!backedUpApps.isEmpty()) {
			showPreventDialog(backedUpApps);
		} else {
			startUpload();
		}
	}

	private void startUpload() {
		// If the session was lost, the flag stays set and only a toast is shown.
		if (pendingUpload) {
			if (dropBoxApi.isLinked()) {
				startUploadService();
				pendingUpload = false;
			} else {
				this.showToast(getString(R.string.authenticationNeeded));
			}
		}
	}

	/**
	 * To create a dialog that prevent the user that there is duplicated apps files.
	 *
	 * @param duplicatedAppsList apps that exists in the user's dropbox.
	 */
    private void showPreventDialog(ArrayList<String> duplicatedAppsList) {
        // Yes proceeds through startUpload. No closes the dialog without clearing pendingUpload.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.duplication_dialog_title)
                .setMessage(getDialogMessage(duplicatedAppsList))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startUpload();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.duplicate_icon)
                .show();
    }

    /**
     * To create a dialog that prevent the user that there is not enough space.
     *
     * @param spaceNeeded The space needed to upload.
     */
    private void showOutOfSpaceDialog(final String spaceNeeded) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.storage_full_dialog_title)
                .setMessage(String.format(getString(R.string.space_needed), spaceNeeded))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.box_full)
                .show();
    }

    /**
     * Get duplicated apps names as a string.
     *
     * @param duplicatedAppsList apps that exists in the user's dropbox.
     * @return The app names, one per line, separated by commas.
     */
    private String getDuplicateAppsNames(ArrayList<String> duplicatedAppsList) {
        // Example: ["Maps","Notes"] builds "Maps,\nNotes,\n", and removing the last comma gives
        // "Maps,\nNotes\n". The list must be non-empty, because lastIndexOf would return -1 and
        // deleteCharAt(-1) throws; the only caller passes a non-empty list.
        StringBuilder stringBuilder = new StringBuilder();
        for (String currentAppName : duplicatedAppsList) {
            stringBuilder.append(currentAppName).append(",").append("\n");
        }
        stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));
        return stringBuilder.toString();
    }

    /**
     * A message that depend on number of apps.
     *
     * @param duplicatedAppsList apps that exists in the user's dropbox.
     * @return A general string message that depends on number of apps.
     */
    private String getDialogMessage(ArrayList<String> duplicatedAppsList) {
        int quantity = duplicatedAppsList.size();
        // The count picks the plural form of apps_duplicate, and the joined names fill its format
        // argument.
        return getContext().getResources().getQuantityString(R.plurals.apps_duplicate, quantity, getDuplicateAppsNames(duplicatedAppsList));
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(UploadEndedEvent event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The ad is shown only if one has finished loading; otherwise the upload ends
				// without one.
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
			}
		});
	}

	@Subscribe
	public void onEvent(UserLinkedEvent event) {
		// Acts only while a button press is waiting; otherwise the event is ignored.
		if (pendingUpload) {
			continueWithAppsCheck();
		}
	}

	@Subscribe
	public void onEvent(QuotaRetreivedEvent event) {
		Log.d(TAG, "quota=" + dropBoxApi.getQuota());
	}

	/**
	 * To start the service.
	 */
	private void startUploadService() {
		Intent serviceIntent = new Intent(getActivity(), AppsUploader.class);
		// AppsUploader receives the selection under the key "appList", as a copy, since the
		// selection is cleared below.
		serviceIntent.putParcelableArrayListExtra("appList", new ArrayList<>(appsSelected));
		// After the service starts, the checkboxes are reset and selectionChanged updates the
		// bottom button from the current selection.
		getActivity().startService(serviceIntent);
		adapter.resetCheckBoxes();
		adapter.notifyDataSetChanged();
		selectionChanged();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Guarded because EventBus rejects registering the same subscriber twice. Registering
		// before the post below lets this fragment receive its own UserLinkedEvent.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		DropboxAPI<AndroidAuthSession> dropboxApi = DropboxApi.getDropBoxApiInstance();

		// Get the access token.
		if (dropboxApi.getSession().authenticationSuccessful()) {
			try {
				dropboxApi.getSession().finishAuthentication();
				String accessToken = dropboxApi.getSession().getOAuth2AccessToken();
				dropBoxApi.saveToken(accessToken);
				EventBus.getDefault().post(new UserLinkedEvent());
			} catch (IllegalStateException e) {
				Log.i(TAG, getString(R.string.authenticationError), e);
			}
		}
		dropBoxApi.checkAuthentication();
		// Refreshed on every resume, so the duplicate check sees files uploaded since the last
		// fetch.
		getListOfBackedUpAppsAndQuota();
	}

	/**
	 * Responsible for building the menu in the actionBar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handle actionBar actions.
	 * In this handler we will handle showing and hiding system apps.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//If user wants to hide system apps
		if (!showingSystemAppsExcludedList) {
			// The flag flips on each selection, alternating between the list without system apps
			// and the full list. The item title names what the next tap will do.
			showingSystemAppsExcludedList = !showingSystemAppsExcludedList;
			adapter.showSystemAppsExcludedList();
			//change title from bar
			item.setTitle(R.string.include_sys_apps);
		} else {
			//If user wants to show system apps
			showingSystemAppsExcludedList = !showingSystemAppsExcludedList;
			adapter.showSystemAppsIncludedList();
			//change title from bar
			item.setTitle(R.string.exclude_sys_apps);
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so events arrive only while the fragment is resumed; an
		// UploadEndedEvent during a pause shows no ad.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void selectionChanged() {
		setBackupButtonVisibility();
	}

	private void setBackupButtonVisibility() {
		// Example: no selection hides the button, one app uses buttonBackupSingleApp, and three
		// apps format buttonBackupMultipleApps with 3.
		if (appsSelected.isEmpty()) {
			bottomActionButton.setVisibility(View.GONE);
		} else {
			String buttonString;
			if (appsSelected.size() == 1) {
				buttonString = getString(R.string.buttonBackupSingleApp);
			} else {
				buttonString = String.format(getString(R.string.buttonBackupMultipleApps), appsSelected.size());
			}
			bottomActionButton.setText(buttonString);
			bottomActionButton.setVisibility(View.VISIBLE);
		}
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	private void getListOfBackedUpAppsAndQuota() {
		// Without a link nothing is fetched and the previous list stays.
		if (dropBoxApi.isLinked()) {
			// An empty list stands until the background thread hands over the one it filled.
			backedUpAppsList = new ArrayList<>();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> names = new ArrayList<>();
					try {
						dropBoxApi.getQuotaSize();
						DropboxAPI<AndroidAuthSession> api = DropboxApi.getDropBoxApiInstance();
						DropboxAPI.Entry rootFolder = api.metadata("/", FILE_LIMIT, null, true, null);
						for (DropboxAPI.Entry entry : rootFolder.contents) {
							if (!entry.isDeleted) {
								// Example: "Maps.apk" becomes "Maps". replace removes every ".apk"
								// in the name, not only the suffix. Deleted entries are skipped.
								names.add(entry.fileName().replace(APK_FILE_EXTENSION, ""));
							}
						}
						// Assigned only after the whole listing succeeds; on a DropboxException
						// the empty list set above remains.
						backedUpAppsList = names;
					} catch (DropboxException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * To check if the user backup the selected apps before or not.
	 *
	 * @return An ArrayList that hold the duplicated apps.
	 */
	private ArrayList<String> checkBackedUpApps() {
		ArrayList<String> compareList = new ArrayList<>();
		// The list is null before the first fetch and empty while one runs. Either way an empty
		// result comes back, and the upload goes ahead without the duplicate dialog.
		if (backedUpAppsList != null && !backedUpAppsList.isEmpty()) {
			for (AppDetails currentApp : appsSelected) {
				if (backedUpAppsList.contains(currentApp.getAppName())) {
					compareList.add(currentApp.getAppName());
				}
			}
		}
		return compareList;
	}
}
