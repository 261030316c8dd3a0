// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader.model;

/** A highlight in a book. */
public interface HighLight {

    /** What happened to a highlight; the stand-in reader only deletes one, on a tap. */
    enum HighLightAction {
        /**
         * FolioReader's own enum also has NEW and MODIFY.
         */
        DELETE
    }

    String getUUID();
}
