// Stand-in for the FolioReader ePub reader (com.folioreader, not served): a plain reader screen, no ePub rendering.
package com.folioreader.model.locators;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a book is read: the book, the part of it (href) and the place in that part (cfi). */
public class ReadLocator {

    private final String bookId;
    private final String href;
    private final String cfi;

    private ReadLocator(String bookId, String href, String cfi) {
        this.bookId = bookId;
        this.href = href;
        this.cfi = cfi;
    }

    /** The locator of a JSON text, or null when there is none or it is not one. */
    public static ReadLocator fromJson(String json) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            return new ReadLocator(object.getString("bookId"), object.getString("href"), object.getString("cfi"));
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        try {
            return new JSONObject().put("bookId", bookId).put("href", href).put("cfi", cfi).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
