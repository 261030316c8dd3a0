// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2;

/** Why a download or an enqueue failed: the server's HTTP status, or -1 when none came. */
public class Error {

    private final int httpResponse;

    public Error(int httpResponse) {
        this.httpResponse = httpResponse;
    }

    public int getHttpResponse() {
        return httpResponse;
    }

    @Override
    public String toString() {
        return "Error(HTTP " + httpResponse + ")";
    }
}
