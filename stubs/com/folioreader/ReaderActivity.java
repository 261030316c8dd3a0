// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.folioreader.model.HighLight;

/**
 * The reader screen: shows the book file it was given, where it opens and with what config and
 * highlights, each highlight a line of its own: a tap deletes it and tells the highlight listener.
 * On close it hands back the locator and tells the close listener.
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
        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.addView(line(text));
        synchronized (reader.highlights) {
            for (HighLight highlight : reader.highlights.values()) {
                TextView line = line("Highlight: " + highlight.getUUID());
                line.setOnClickListener(view -> {
                    synchronized (reader.highlights) {
                        reader.highlights.remove(highlight.getUUID());
                    }
                    lines.removeView(line);
                    if (reader.onHighlightListener != null) {
                        reader.onHighlightListener.onHighlight(highlight, HighLight.HighLightAction.DELETE);
                    }
                });
                lines.addView(line);
            }
        }
        setContentView(lines);
    }

    private TextView line(CharSequence text) {
        TextView line = new TextView(this);
        line.setText(text);
        return line;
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
