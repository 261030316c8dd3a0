/*
 * At app start, creates the downloader shared through the static fetch field and initializes the
 * ePub reader.
 */
package com.quatero.businessgoal;

import android.app.Application;

import com.folioreader.FolioReader;
import com.tonyodev.fetch2.Fetch;

public class ApplicationClass extends Application {

    public static Fetch fetch;

    @Override
    public void onCreate() {
        super.onCreate();
        fetch = new Fetch(this);
        FolioReader.initialize(this);
    }
}
