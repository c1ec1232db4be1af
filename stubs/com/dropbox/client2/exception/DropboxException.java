/* Stand-in for the Dropbox SDK's checked exception, written from this app's callers. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
