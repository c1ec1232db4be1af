/* Stand-in for the Dropbox SDK's upload progress callback, written from this app's callers. */
package com.dropbox.client2;

public interface ProgressListener {
    void onProgress(long bytes, long total);
}
