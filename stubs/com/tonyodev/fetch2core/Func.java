// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2core;

/** A callback that gets one result. */
public interface Func<T> {
    void call(T result);
}
