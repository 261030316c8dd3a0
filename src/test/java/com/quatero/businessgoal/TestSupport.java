/*
 * Robolectric test helpers for the app's screens. The Server rule serves chapter files from a
 * local HTTP server and records each requested path. await runs the main looper until a condition
 * holds while real downloads proceed on other threads. downloadsEnded and openedAndShared read the
 * downloader's private state by reflection to wait for downloads and collect the activities they
 * started. Other helpers lay out lists, open row menus and answer the folder picker, and a
 * documents provider over a temporary folder is built from two providers: Docs does the work and
 * Front adapts Robolectric's resolver calls to it.
 */
package com.quatero.businessgoal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.folioreader.ReaderActivity;
import com.quatero.businessgoal.models.ChaptersModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared test fixtures: a local HTTP server, waiting, the folder picker and a documents provider. */
public final class TestSupport {

    /**
     * Authority of the external storage documents provider; the test providers register under it
     * so that tree URIs built with it reach Docs.
     */
    public static final String DOCS = "com.android.externalstorage.documents";
    /** The picker's answer for a storage root, which the screens refuse. */
    public static final Uri ROOT_TREE = DocumentsContract.buildTreeDocumentUri(DOCS, "primary:");

    /** A test rule serving the files put in it by path, 404 for anything else; remembers what was asked. */
    public static class Server extends ExternalResource {
        /**
         * Concurrent collections because the server's handler thread adds to requested and reads
         * files while the test thread reads and changes both.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final List<String> requested = new CopyOnWriteArrayList<>();
        private HttpServer http;

        @Override
        protected void before() throws IOException {
            // FileProvider keeps the roots it first read, but every test has a cache dir of its own.
            ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
            // Port 0 lets the system pick a free port on the loopback address; url reads the
            // chosen port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requested.add(exchange.getRequestURI().getPath());
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpServer that no body follows, which fits the 404 case.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /** A chapter whose ePub and PDF this server holds. */
        public ChaptersModel chapter(String title) {
            // Spaces become underscores, so "Setting Goals" is served at /Setting_Goals.pdf and
            // /Setting_Goals.epub.
            String path = "/" + title.replace(' ', '_');
            files.put(path + ".epub", ("epub of " + title).getBytes());
            files.put(path + ".pdf", ("pdf of " + title).getBytes());
            // Arguments follow the constructor's order: title, then the PDF link, then the ePub
            // link.
            return new ChaptersModel(title, url(path + ".pdf"), url(path + ".epub"));
        }

        @Override
        protected void after() {
            close();
        }

        /**
         * Public so a test can stop the server before the rule ends; after calls it too.
         */
        public void close() {
            http.stop(0);
        }
    }

    /** Runs the main looper until the condition holds; background threads run for real meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A ten-second limit turns a condition that never holds into a failure rather than a hung
        // test.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs callbacks already posted to the main thread, such as download
            // events, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Waits until no download runs, without handing on their events; returns the downloader's listeners. */
    public static List<?> downloadsEnded() throws InterruptedException {
        // Reads the private running set of the shared Fetch instance by reflection, so this helper
        // depends on that field's name.
        Set<?> running = ReflectionHelpers.getField(ApplicationClass.fetch, "running");
        long end = System.currentTimeMillis() + 10_000;
        while (!running.isEmpty()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
        // Returns the field's own list, so a caller that idles the looper afterwards sees
        // listeners that have removed themselves.
        return ReflectionHelpers.getField(ApplicationClass.fetch, "listeners");
    }

    /** Lets the downloads end and reach their listeners, none of which stays; returns the books opened and files shared. */
    public static List<String> openedAndShared(Activity activity) throws InterruptedException {
        List<?> listeners = downloadsEnded();
        // Idling here delivers the queued download events, letting each listener act and remove
        // itself before the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, listeners.size());
        List<String> started = new ArrayList<>();
        // Drains every started activity: a share intent contributes its stream URI, any other
        // intent the reader's book path extra.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(Intent.ACTION_SEND.equals(intent.getAction())
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM).toString() : intent.getStringExtra(ReaderActivity.BOOK_PATH));
        }
        return started;
    }

    /** Sets a premium flag (showAds, allowDownload, speakEnabled) as a purchase would. */
    public static void setFlag(String key, boolean value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPrefsManager", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    /** Lays the list out so its rows exist, and returns the row at that position. */
    public static View row(RecyclerView list, int position) {
        // An exact 480 by 800 measure and layout pass binds the visible rows;
        // findViewHolderForAdapterPosition returns null for a row not laid out, which would throw
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The lines on the screen that hold the text. */
    public static ArrayList<View> shown(Activity activity, String text) {
        ArrayList<View> lines = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, so a line
        // can hold more than the text asked for.
        activity.getWindow().getDecorView().findViewsWithText(lines, text, View.FIND_VIEWS_WITH_TEXT);
        return lines;
    }

    /** Opens the row's menu and picks the item. */
    public static void menu(RecyclerView list, int position, int item) {
        row(list, position).findViewById(R.id.menuBtn).performClick();
        // The click leaves the row's popup as the latest one; performIdentifierAction then runs
        // that item's handler as a user's pick would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /** Checks that the folder picker was opened with request 10 and answers it with the folder. */
    public static void pick(Activity activity, Uri tree) {
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(10, picker.requestCode);
        // The reply carries the chosen tree as its data, as the system picker's result does.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** Serves the folder "Books" under root as the picker's documents provider; returns its tree. */
    public static Uri documentsFolder(File root) {
        // Docs reports only documents that exist, so the Books folder must be made first.
        new File(root, "Books").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCS;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and is
        // guarded by MANAGE_DOCUMENTS.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Static fields hand the root to Docs and the built Docs to Front, because Robolectric
        // constructs both providers itself.
        Docs.root = root;
        Front.docs = Robolectric.buildContentProvider(Docs.class).create(info).get();
        // Front is registered under the same authority after Docs and forwards every call to the
        // Docs instance kept above.
        Robolectric.buildContentProvider(Front.class).create(DOCS);
        // The document id "primary:Books" maps through Docs.file to the Books folder under root.
        return DocumentsContract.buildTreeDocumentUri(DOCS, "primary:Books");
    }

    /**
     * A documents provider over plain files under root, with ids such as "primary:Books/1.epub";
     * it reports no roots and an empty child list.
     */
    public static class Docs extends DocumentsProvider {
        static File root;

        private static File file(String id) {
            // Drops everything up to the first colon, so "primary:Books/a.pdf" becomes
            // root/Books/a.pdf; an id with no colon is used whole, since indexOf gives -1 and the
            // substring starts at 0.
            return new File(root, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            File file = file(id);
            // With no projection it falls back to id, MIME type and flags; a missing file gives an
            // empty cursor, so callers see no such document.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            if (file.exists()) {
                // RowBuilder.add by column name skips columns outside the projection, so one row
                // serves any projection; every document claims write and create support.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) {
            try {
                // Creates an empty file; if the name is already taken, the file is left as it is
                // and the same id is still returned.
                new File(file(parentId), displayName).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The new id appends the name to the parent's: "primary:Books" and "1.epub" give
            // "primary:Books/1.epub".
            return parentId + "/" + displayName;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // A prefix test, which holds because every id under a tree starts with the tree's own
            // id.
            return id.startsWith(parentId);
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
            // Opens the file directly in the requested mode, such as "w" or "rw", as parsed by
            // ParcelFileDescriptor.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Fronts Docs: Robolectric's resolver uses the query form that DocumentsProvider refuses. */
    public static class Front extends ContentProvider {
        static DocumentsProvider docs;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // createSqlQueryBundle packs the selection, its arguments and the sort order into the
            // Bundle form of query that Docs accepts.
            return docs.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Forwarding call keeps DocumentsContract helpers such as createDocument working,
            // since they reach the provider through call.
            return docs.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return docs.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return docs.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
