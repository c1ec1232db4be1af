package com.lorronor.events;

import java.util.ArrayList;

/**
 * This event is fired when the upload service has gone through every app.
 */
public class UploadEndedEvent {
    /**
     * The Dropbox revisions of the uploads that succeeded.
     */
    public ArrayList<String> results;

    public UploadEndedEvent() {
        super();
    }

    public ArrayList<String> getResults() {
        return results;
    }

    public void setResults(ArrayList<String> results) {
        this.results = results;
    }
}
