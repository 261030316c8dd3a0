// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.folioreader.model.HighLight;

/**
 * The reader screen: shows the book file it was given, where it opens and with what config and
 * highlights. On close it hands back the locator and tells the close listener.
 */
public class ReaderActivity extends Activity {

    public static final String BOOK_PATH = "book_path";

    private FolioReader reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader = FolioReader.reading;
        StringBuilder text = new StringBuilder("Book: ").append(getIntent().getStringExtra(BOOK_PATH));
        if (reader.readLocator != null) text.append("\nAt: ").append(reader.readLocator.toJson());
        Config config = FolioReader.savedConfig;
        if (config != null) {
            text.append("\nDirection: ").append(config.getAllowedDirection())
                    .append("\nText to speech: ").append(config.isShowTts());
        }
        synchronized (reader.highlights) {
            for (HighLight highlight : reader.highlights) text.append("\nHighlight: ").append(highlight.getUUID());
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) return;
        if (reader.readLocatorListener != null && reader.readLocator != null) {
            reader.readLocatorListener.saveReadLocator(reader.readLocator);
        }
        if (reader.onClosedListener != null) reader.onClosedListener.onFolioReaderClosed();
    }
}
