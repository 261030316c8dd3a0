package com.quatero.businessgoal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The folder that the user picked for saved chapters: its stored tree URI and the system picker.
 */
public class Variables {

    private static final String PREFS = "Variables";
    private static final String FOLDER_URI = "folderUri";

    public static String getFolderUri(Context context) {
        // Returns an empty string, not null, when no folder is stored or after releasePermissions.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FOLDER_URI, "");
    }

    public static void setFolderUri(Context context, String uri) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(FOLDER_URI, uri).apply();
    }

    /**
     * The result comes back through onActivityResult with this request code. MainActivity forwards
     * only 10 to the bookmarks.
     */
    public static void openDocumentTree(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
    }

    /** Drops the persisted grant on the folder, when one is held, and forgets the folder. */
    public static void releasePermissions(Context context, Uri uri) {
        try {
            context.getContentResolver().releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // no grant was held on it
        }
        // The stored folder is cleared even when no grant was released, so the next save asks for
        // a folder again.
        setFolderUri(context, "");
    }
}
