/*
 * Search filter for AppsAdapter: it matches app names against the query on the Filter's worker
 * thread and hands the matches back to the adapter for display. The source list is whichever list
 * the adapter currently shows, switched through setAppList, so a search covers either all apps or
 * only non-system apps.
 */
package com.lorronor;

import android.widget.Filter;

import com.lorronor.adapters.AppsAdapter;

import java.util.ArrayList;

public class FilterClass extends Filter {

    private AppsAdapter adapter;

    /**
     * Holds the most recently published result list.
     */
    private ArrayList<AppDetails> filteredAppList;
    private ArrayList<AppDetails> appListToDisplay;
    private ArrayList<AppDetails> originalAppList;


    public FilterClass(ArrayList<AppDetails> applist, AppsAdapter adapter) {
        this.adapter = adapter;
        originalAppList = applist;
        appListToDisplay = applist;
        this.filteredAppList = new ArrayList<>();
    }

    public void setAppList(ArrayList<AppDetails> appList) {
        // Changes only the source for the next filtering run; it does not re-filter by itself.
        appListToDisplay = appList;
    }


    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // Each run fills a new list, so the list the adapter currently shows is left as it is until
        // the results are published.
        ArrayList<AppDetails> filteredAppList = new ArrayList<>();
        FilterResults fr = new FilterResults();
        for (AppDetails a : appListToDisplay) {
            // The name is lowercased and trimmed, but the query is only lowercased, so "map"
            // matches "Google Maps " while "maps " does not match "Maps". An empty query matches
            // every app.
            if (a.getAppName().toLowerCase().trim().contains(charSequence.toString().toLowerCase())) {
                filteredAppList.add(a);
            }
        }

        fr.values = filteredAppList;
        fr.count = filteredAppList.size();
        return fr;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        filteredAppList = (ArrayList<AppDetails>) filterResults.values;
        // Runs on the UI thread; the adapter's display list becomes the new list and the view
        // redraws.
        adapter.setAppList(filteredAppList);
        adapter.notifyDataSetChanged();
    }

}
