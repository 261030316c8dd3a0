// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader.util;

import com.folioreader.model.locators.ReadLocator;

public interface ReadLocatorListener {
    void saveReadLocator(ReadLocator readLocator);
}
