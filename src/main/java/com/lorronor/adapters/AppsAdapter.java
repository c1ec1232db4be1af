/*
 * RecyclerView adapter that shows installed apps with a checkbox each and tracks which ones are
 * selected. It keeps the full list, a non-system subset built once in the constructor, and a
 * display list. The show methods switch the display list between the full list and the subset, and
 * FilterClass replaces it with search results. The selected list belongs to the caller and is
 * changed in place on each checkbox click, after which the listener is told.
 */
package com.lorronor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorronor.AppDetails;
import com.lorronor.FilterClass;
import com.lorronor.R;

import java.util.ArrayList;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.CustomViewHolder> {

    private ArrayList<AppDetails> appsList;
    private ArrayList<AppDetails> appsSelected;
    private IAppListAdapterListener selectionListener;
    /**
     * Built once from appsList, so apps added to appsList later never appear in it.
     */
    private ArrayList<AppDetails> appsListExcludeSystemApps;
    /**
     * The list that positions and item counts refer to; it is swapped wholesale and never edited
     * in place.
     */
    private ArrayList<AppDetails> appListToDisplay;
    FilterClass filterClass;

    public AppsAdapter(ArrayList<AppDetails> appsList, ArrayList<AppDetails> selectedApps, IAppListAdapterListener appListener) {
        this.appsList = appsList;
        this.appListToDisplay = appsList;
        this.appsSelected = selectedApps;
        this.selectionListener = appListener;
        setSystemAppExcludedList();
        // The filter starts from the full list and is repointed by the show methods.
        filterClass = new FilterClass(appListToDisplay, this);
        // Called once here, before any click, so the listener sees the selection as it was passed
        // in.
        selectionListener.selectionChanged();
    }

    public void setAppList(ArrayList<AppDetails> appList) {
        // Does not notify by itself; FilterClass and the show methods call notifyDataSetChanged
        // after it.
        this.appListToDisplay = appList;
    }

    public void showSystemAppsExcludedList() {
        // Switching lists shows the whole subset and drops any search result that was on screen,
        // and later searches run over the subset.
        setAppList(appsListExcludeSystemApps);
        filterClass.setAppList(appsListExcludeSystemApps);
        notifyDataSetChanged();
    }

    public void showSystemAppsIncludedList() {
        setAppList(appsList);
        filterClass.setAppList(appsList);
        notifyDataSetChanged();
    }

    private void setSystemAppExcludedList() {
        appsListExcludeSystemApps = new ArrayList<>();
        for (AppDetails a : appsList) {
            if (!a.isSystemApp()) {
                appsListExcludeSystemApps.add(a);
            }
        }
    }

    public void filterList(String appName) {
        // Filtering is asynchronous; the display list changes later, when FilterClass publishes
        // its results.
        filterClass.filter(appName);

    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.row_item_layout, null);
        final CustomViewHolder item = new CustomViewHolder(view);
        // The listener is attached once per holder and reads getAdapterPosition at click time, so
        // a recycled holder acts on the row it shows now.
        item.appSelection.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            appsSelected.add(appListToDisplay.get(item.getAdapterPosition()));
                        } else {
                            // remove goes by AppDetails equality and removes the first match.
                            appsSelected.remove(appListToDisplay.get(item.getAdapterPosition()));
                        }
                        selectionListener.selectionChanged();
                    }
                }
        );

        return item;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i) {
        AppDetails app = appListToDisplay.get(i);
        customViewHolder.appSizeTextView.setText(app.getAppSize());
        customViewHolder.appNameTextView.setText(app.getAppName());
        customViewHolder.iconImageView.setImageDrawable(app.getAppIcon());
        boolean selection = isAppShouldBeSelected(customViewHolder, app);
        // Both states are set on every bind because holders are recycled and would otherwise keep
        // the previous row's check.
        customViewHolder.appSelection.setSelected(selection);
        customViewHolder.appSelection.setChecked(selection);
    }

    @Override
    public int getItemCount() {
        // A null display list counts as empty.
        return (null != appListToDisplay ? appListToDisplay.size() : 0);
    }

    private boolean isAppShouldBeSelected(CustomViewHolder holder, AppDetails a) {
        // Membership uses AppDetails equality, not identity.
        return appsSelected.contains(a);
    }

    public void resetCheckBoxes() {
        // Clears the shared selection but neither notifies the view nor calls the listener, so
        // visible checkboxes change only at the next bind.
        appsSelected.clear();
    }

    public interface IAppListAdapterListener {
        void selectionChanged();
    }

    /**
     * Caches the four row views found once at creation, so binding does not look them up again.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {

        protected ImageView iconImageView;
        protected TextView appNameTextView;
        protected TextView appSizeTextView;
        protected CheckBox appSelection;

        public CustomViewHolder(View view) {
            super(view);
            this.iconImageView = (ImageView) view.findViewById(R.id.imageViewAppIcon);
            this.appNameTextView = (TextView) view.findViewById(R.id.textViewAppName);
            this.appSizeTextView = (TextView) view.findViewById(R.id.textViewAppSize);
            this.appSelection = (CheckBox) view.findViewById(R.id.checkboxAppSelection);
        }

    }

}
