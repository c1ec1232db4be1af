package com.lorronor.events;

import com.lorronor.AppDetails;

import java.util.ArrayList;

/**
 * This event is fired when the list of apps fully loaded
 */

public class ListOfAppsLoadedEvent {
    /**
     * Holds the list reference it is given, so it is the sender's list.
     */
    public ArrayList<AppDetails> list;

    public ListOfAppsLoadedEvent() {
        super();
    }

    public ArrayList<AppDetails> getList() {
        return list;
    }

    public void setList(ArrayList<AppDetails> list) {
        this.list = list;
    }
}
