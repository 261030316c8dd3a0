// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2core;

/** A part of a download; this stand-in downloads in one piece and reports no blocks. */
public interface DownloadBlock {
}
