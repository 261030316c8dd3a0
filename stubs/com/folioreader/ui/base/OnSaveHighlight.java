// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader.ui.base;

public interface OnSaveHighlight {
    void onFinished();
}
