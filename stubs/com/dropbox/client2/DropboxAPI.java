/*
 * Stand-in for Dropbox's server, written for this app from its callers: the account's storage is a
 * folder on this machine (system property dropbox.dir, default dropbox under java.io.tmpdir) and
 * its total quota the system property dropbox.quota (default 2 GiB).
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public static class Account {
        public long quota;
        public long quotaNormal;
        public long quotaShared;
    }

    public static class Entry {
        public String path;
        public String rev;
        public boolean isDeleted;
        public List<Entry> contents;

        public String fileName() {
            return new File(path).getName();
        }
    }

    public Account accountInfo() throws DropboxException {
        Account account = new Account();
        account.quota = Long.getLong("dropbox.quota", 2L << 30);
        for (File file : folder().listFiles()) {
            account.quotaNormal += file.length();
        }
        return account;
    }

    /**
     * Copies the stream into the folder under path, reporting the bytes copied so far.
     */
    public Entry putFile(String path, InputStream input, long length, String parentRev, ProgressListener listener)
            throws DropboxException {
        File file = new File(folder(), path);
        byte[] buffer = new byte[8192];
        long copied = 0;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                copied += read;
                if (listener != null) {
                    listener.onProgress(copied, length);
                }
            }
        } catch (IOException e) {
            throw new DropboxException(e.getMessage());
        }
        Entry entry = new Entry();
        entry.path = "/" + path;
        entry.rev = UUID.randomUUID().toString();
        return entry;
    }

    /**
     * Lists the folder, at most fileLimit entries; hash, list and rev are not used.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File dir = new File(folder(), path);
        Entry entry = new Entry();
        entry.path = path;
        entry.contents = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (entry.contents.size() == fileLimit) {
                break;
            }
            Entry child = new Entry();
            child.path = path + file.getName();
            entry.contents.add(child);
        }
        return entry;
    }

    private File folder() throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("The session is not linked");
        }
        File folder = new File(System.getProperty("dropbox.dir", System.getProperty("java.io.tmpdir") + "/dropbox"));
        folder.mkdirs();
        return folder;
    }
}
