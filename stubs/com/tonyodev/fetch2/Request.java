// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2;

import android.net.Uri;

/** What to download and where to: a file path or a content Uri. */
public class Request {

    final String url;
    final String filePath;
    final Uri fileUri;

    public Request(String url, String filePath) {
        this(url, filePath, null);
    }

    public Request(String url, Uri fileUri) {
        this(url, null, fileUri);
    }

    private Request(String url, String filePath, Uri fileUri) {
        this.url = url;
        this.filePath = filePath;
        this.fileUri = fileUri;
    }

    /** The target as a string: the file path, or the content Uri. */
    String getFile() {
        return filePath != null ? filePath : String.valueOf(fileUri);
    }

    /** The same url and target always give the same id. */
    public int getId() {
        return (url + "|" + getFile()).hashCode();
    }

    /** Each download runs at once on a thread of its own, so there is nothing to rank. */
    public void setPriority(Priority priority) {
    }

    /** Downloads go over whatever network the device has. */
    public void setNetworkType(NetworkType networkType) {
    }
}
