// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader;

/** The reader's settings. */
public class Config {

    /**
     * The library's enum also has two other values.
     */
    public enum AllowedDirection {
        VERTICAL_AND_HORIZONTAL
    }

    private AllowedDirection allowedDirection;
    private boolean showTts = true;

    public Config setAllowedDirection(AllowedDirection allowedDirection) {
        this.allowedDirection = allowedDirection;
        return this;
    }

    public AllowedDirection getAllowedDirection() {
        return allowedDirection;
    }

    public Config setShowTts(boolean showTts) {
        this.showTts = showTts;
        return this;
    }

    public boolean isShowTts() {
        return showTts;
    }
}
