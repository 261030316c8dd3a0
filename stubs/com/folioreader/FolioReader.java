// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader;

import android.content.Context;
import android.content.Intent;

import com.folioreader.model.HighLight;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.ui.base.OnSaveHighlight;
import com.folioreader.util.OnHighlightListener;
import com.folioreader.util.ReadLocatorListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One shared reader until clear(); openBook shows the book in ReaderActivity. */
public class FolioReader {

    private static Context context;
    private static FolioReader singleton;
    static Config savedConfig;
    /** The reader whose book ReaderActivity shows. */
    static FolioReader reading;

    OnHighlightListener onHighlightListener;
    ReadLocatorListener readLocatorListener;
    OnClosedListener onClosedListener;
    ReadLocator readLocator;
    /** Received highlights by UUID, in the order first received. */
    final Map<String, HighLight> highlights = new LinkedHashMap<>();

    public interface OnClosedListener {
        void onFolioReaderClosed();
    }

    /** Gives the reader the application context that it opens books with. */
    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Config getSavedConfig() {
        return savedConfig;
    }

    public static synchronized FolioReader get() {
        if (singleton == null) singleton = new FolioReader();
        return singleton;
    }

    /** Drops the shared reader with the listeners registered on it. */
    public static synchronized void clear() {
        if (singleton != null) {
            singleton.setOnHighlightListener(null).setReadLocatorListener(null).setOnClosedListener(null);
        }
        singleton = null;
    }

    public FolioReader setOnHighlightListener(OnHighlightListener listener) {
        onHighlightListener = listener;
        return this;
    }

    public FolioReader setReadLocatorListener(ReadLocatorListener listener) {
        readLocatorListener = listener;
        return this;
    }

    public FolioReader setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
        return this;
    }

    public FolioReader setReadLocator(ReadLocator locator) {
        readLocator = locator;
        return this;
    }

    /** Keeps the config for the books opened next; a saved one stays unless overrideSaved. */
    public FolioReader setConfig(Config config, boolean overrideSaved) {
        if (overrideSaved || savedConfig == null) savedConfig = config;
        return this;
    }

    /**
     * Here onFinished runs at once on the calling thread. The library first saves the highlights
     * in a background task.
     */
    public void saveReceivedHighLights(List<? extends HighLight> received, OnSaveHighlight onSaveHighlight) {
        synchronized (highlights) {
            for (HighLight highlight : received) highlights.put(highlight.getUUID(), highlight);
        }
        onSaveHighlight.onFinished();
    }

    public void openBook(String path) {
        reading = this;
        context.startActivity(new Intent(context, ReaderActivity.class)
                .putExtra(ReaderActivity.BOOK_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
