// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2;

public enum Priority {
    /**
     * Fetch also has LOW and NORMAL.
     */
    HIGH
}
