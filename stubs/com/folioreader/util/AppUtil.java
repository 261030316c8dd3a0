// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader.util;

import android.content.Context;

import com.folioreader.Config;
import com.folioreader.FolioReader;

public class AppUtil {

    /** The config last kept by FolioReader.setConfig, or null before any. */
    public static Config getSavedConfig(Context context) {
        return FolioReader.getSavedConfig();
    }
}
