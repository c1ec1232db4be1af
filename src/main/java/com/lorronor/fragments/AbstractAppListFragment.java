/*
 * Supplies a list screen whose apps arrive as a parcelable argument. onCreateView inflates the
 * subclass layout and builds an AppsAdapter over the full list and the selection list, then routes
 * the bottom button to the subclass and SearchView text to the adapter. Subclasses supply the
 * layout, the button action and the reaction to selection changes. adapter and bottomActionButton
 * are set only in onCreateView, so subclasses may use them only after it has run.
 */
package com.lorronor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import com.lorronor.AppDetails;
import com.lorronor.R;
import com.lorronor.adapters.AppsAdapter;

import java.util.ArrayList;

public abstract class AbstractAppListFragment extends Fragment implements AppsAdapter.IAppListAdapterListener {
    private static final String TAG = AbstractAppListFragment.class
            .getSimpleName();
    private static final String ALL_APP_LIST = "allAppList";

    protected ArrayList<AppDetails> appList;
    protected ArrayList<AppDetails> appsSelected;
    protected AppsAdapter adapter;
    protected Button bottomActionButton;

    private SearchView searchView;

    /**
     * Both lists start empty, so a fragment created without arguments still gives the adapter
     * usable lists.
     */
    public AbstractAppListFragment() {
        appList = new ArrayList<>();
        appsSelected = new ArrayList<>();
    }

    /**
     * Pairs with onCreateView, which reads the list back under the same ALL_APP_LIST key; subclass
     * factories pass this bundle to setArguments.
     */
    public static Bundle getArgs(ArrayList<AppDetails> allAppsList) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ALL_APP_LIST, allAppsList);
        return args;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the empty list from the constructor stays in use and the user only
        // sees an error toast.
        if (getArguments() != null) {
            if (getArguments().getParcelableArrayList(ALL_APP_LIST) != null) {
                appList = getArguments().getParcelableArrayList(ALL_APP_LIST);
            }

            if (appList == null) {
                Log.d(TAG, "onCreateView: all apps list from parcelable array list is null");
                showToast(getString(R.string.list_null));
            } else {
                Log.d(TAG, "onCreateView: all apps list from parcelable array size: " + appList.size());
            }
        } else {
            showToast(getString(R.string.error_while_loading_list));
        }

        // The subclass layout must contain apps_recycler_view, buttonBackupApps and searchView,
        // since each lookup is used without a null check.
        View rootView = inflater.inflate(getLayout(), container, false);
        // Recycle view initialization
        RecyclerView appsRecyclerView = (RecyclerView) rootView.findViewById(R.id.apps_recycler_view);
        bottomActionButton = (Button) rootView.findViewById(R.id.buttonBackupApps);
        bottomActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleActionButton();
            }
        });

        // Adapter and layout manager setting.
        appsRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        appsRecyclerView.setLayoutManager(layoutManager);

        // The adapter gets these same list instances, not copies.
        adapter = new AppsAdapter(appList, appsSelected, this);
        appsRecyclerView.setAdapter(adapter);

        // SearchView initialization.
        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke, and returning true marks the change as
                // handled. Submit returns false, which leaves it to the SearchView default.
                adapter.filterList(newText);
                return true;
            }
        });

        return rootView;
    }

    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public abstract void selectionChanged();

    protected abstract void handleActionButton();

    protected abstract int getLayout();
}
