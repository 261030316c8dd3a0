// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2;

/** The state of one download, as the listeners see it. */
public class Download {

    final Request request;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    /** The id of the request it downloads. */
    public int getId() {
        return request.getId();
    }

    public String getFile() {
        return request.getFile();
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (total <= 0) return -1;
        return (int) (downloaded * 100 / total);
    }
}
