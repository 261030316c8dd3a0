/*
 * A chapter's title and its PDF and ePub links, fixed at construction; Serializable so chapter
 * lists can travel as Intent extras.
 */
package com.quatero.businessgoal.models;

import java.io.Serializable;

public class ChaptersModel implements Serializable {

    private String chapterTitle;
    private String pdf;
    private String ePub;

    public ChaptersModel(String chapterTitle, String pdf, String ePub) {
        this.chapterTitle = chapterTitle;
        this.pdf = pdf;
        this.ePub = ePub;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public String getPdf() {
        return pdf;
    }

    public String getePub() {
        return ePub;
    }
}
