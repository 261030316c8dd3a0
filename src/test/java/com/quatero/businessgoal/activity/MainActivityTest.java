/*
 * Drives MainActivity under Robolectric against the local server rule and checks the launcher's
 * book list, the bookmark list, search filtering, opening bookmarks in ReaderActivity, and the
 * actions in each row's menu. Bookmarks are saved as Gson JSON through SharedPrefsManager before
 * the activity is set up, and server.chapter builds chapters whose file URLs point at the server.
 * Because downloads finish in the background, the tests poll with await and then read the outcome
 * from the latest toast, the next started intent, or the files written under the temporary folder.
 */
package com.quatero.businessgoal.activity;

import static com.quatero.businessgoal.TestSupport.await;
import static com.quatero.businessgoal.TestSupport.menu;
import static com.quatero.businessgoal.TestSupport.pick;
import static com.quatero.businessgoal.TestSupport.row;
import static com.quatero.businessgoal.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.ReaderActivity;
import com.google.gson.Gson;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.TestSupport;
import com.quatero.businessgoal.TestSupport.Server;
import com.quatero.businessgoal.models.ChaptersModel;
import com.quatero.businessgoal.utils.SharedPrefsManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh directory for each test; documentsFolder turns it into the tree Uri that is picked
     * as the save folder, and saved files end up in its "Books" subfolder.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    @Rule
    public Server server = new Server();
    private ArrayList<ChaptersModel> bookmarks;

    /**
     * Runs after the rules, so server URLs can be built; the list is mutable so a test can append
     * rows before calling start().
     */
    @Before
    public void serve() {
        bookmarks = new ArrayList<>(Arrays.asList(server.chapter("Setting Goals"), server.chapter("Measuring Progress")));
    }

    /**
     * Bookmarks are written before setup() runs the lifecycle, because the list is filled from
     * preferences while the activity starts; bookmarks added after start() would not appear.
     */
    private ActivityController<MainActivity> start() {
        SharedPrefsManager.setBookmark(RuntimeEnvironment.getApplication(), new Gson().toJson(bookmarks));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.booksRecyclerView);
    }

    /**
     * Counts the adapter's items rather than the child views, so the count stays right even when
     * rows are not laid out.
     */
    private static int rows(MainActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    /**
     * No bookmarks are saved in this test, so the empty-list text must be visible next to the
     * single bundled book.
     */
    @Test
    public void launcherShowsBooksAndBookmarksAndOpensABook() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quatero.businessgoal");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView books = activity.findViewById(R.id.booksList);
        assertEquals("Business Goals", books.getAdapter().getItem(0).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noChapterTxt).getVisibility());

        // A click at position 0 with a null view is enough to reach the item click listener, which
        // starts ChaptersActivity with the title and the chapter list as a serializable extra.
        books.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Business Goals", opened.getStringExtra("title"));
        ArrayList<ChaptersModel> chapters = (ArrayList<ChaptersModel>) opened.getSerializableExtra("chapters");
        assertNotNull(chapters.get(0).getePub());
    }

    /**
     * The bookmarks are saved only after setup, so they can show up only if the list is reloaded
     * in onResume as well as at creation.
     */
    @Test
    public void savedBookmarksAreListedOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SharedPrefsManager.setBookmark(activity, new Gson().toJson(bookmarks));
        controller.pause().resume();
        TextView first = row(list(activity), 0).findViewById(R.id.chapterTitle);
        assertEquals("Setting Goals", first.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.noChapterTxt).getVisibility());
    }

    /**
     * The first activity has no bookmarks, so typing and clearing must end at zero rows. The match
     * ignores case: "progRESS" keeps only "Measuring Progress". Clearing is checked without await,
     * so the full list comes back at once.
     */
    @Test
    public void theSearchFieldFiltersBookmarksAndClearingRestoresThem() throws Exception {
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = none.findViewById(R.id.searchET);
        field.setText("goal");
        field.setText("");
        await(() -> rows(none) == 0);

        MainActivity activity = start().get();
        EditText search = activity.findViewById(R.id.searchET);
        View empty = activity.findViewById(R.id.noChapterTxt);
        search.setText("progRESS");
        await(() -> rows(activity) == 1);
        search.setText("nothing like it");
        await(() -> rows(activity) == 0 && empty.getVisibility() == View.VISIBLE);
        search.setText("");
        assertEquals(2, rows(activity));
        assertEquals(View.GONE, empty.getVisibility());
    }

    /**
     * Row 2 has an empty ePub URL and is refused straight away. Row 3 points at a file the server
     * lacks, so its toast appears only after the download fails. Row 0 downloads into the external
     * cache as book.epub before the reader opens, and the reader screen shows the bundled
     * highlight and the config set for it.
     */
    @Test
    public void tappingABookmarkOpensItInTheReaderWithTheBundledHighlights() throws Exception {
        bookmarks.add(new ChaptersModel("No ePub", server.url("/none.pdf"), ""));
        bookmarks.add(new ChaptersModel("Missing", server.url("/none.pdf"), server.url("/missing.epub")));
        MainActivity activity = start().get();
        row(list(activity), 2).performClick();
        assertEquals("ePub File Not Found On Server For This Chapter.", ShadowToast.getTextOfLatestToast());
        row(list(activity), 3).performClick();
        await(() -> "Error Occurred While Opening ".equals(ShadowToast.getTextOfLatestToast()));

        row(list(activity), 0).performClick();
        Intent[] reader = new Intent[1];
        await(() -> (reader[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(new File(activity.getExternalCacheDir(), "book.epub").getAbsolutePath(),
                reader[0].getStringExtra(ReaderActivity.BOOK_PATH));
        ReaderActivity opened = Robolectric.buildActivity(ReaderActivity.class, reader[0]).setup().get();
        assertEquals(1, shown(opened, "Highlight: 6b7e9a52-0c1d-4f2e-9a43-5d1c2b7e8f10").size());
        assertEquals(1, shown(opened, "Direction: VERTICAL_AND_HORIZONTAL\nText to speech: false").size());

        // A bookmark read while another is shared: each download reaches its own listener alone.
        row(list(activity), 0).performClick();
        menu(list(activity), 1, R.id.sharePDF);
        // The comparison uses sets because either download may finish first; it checks that each
        // listener got its own result once, not which one came first.
        assertEquals(new HashSet<>(Arrays.asList(reader[0].getStringExtra(ReaderActivity.BOOK_PATH),
                "content://com.quatero.businessgoal.provider/cache/book.pdf")), new HashSet<>(TestSupport.openedAndShared(activity)));
    }

    /**
     * The folder flow runs first: the root tree is refused, a real folder is accepted, and the
     * first save raises the "DOWNLOAD TIMES" counter to 1 and names the file with digits only.
     */
    @Test
    public void theMenuSavesSharesOpensAndRemovesABookmark() throws Exception {
        Uri folder = TestSupport.documentsFolder(storage.getRoot());
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        menu(list(activity), 1, R.id.downloadPdf);
        pick(activity, TestSupport.ROOT_TREE);
        assertEquals("Cannot use root folder! Please Select Another Folder", ShadowToast.getTextOfLatestToast());
        pick(activity, folder);
        menu(list(activity), 1, R.id.downloadPdf);
        await(() -> SharedPrefsManager.getTime(activity, "DOWNLOAD TIMES") == 1);
        assertEquals("File Saved Successfully.", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(storage.getRoot(), "Books").listFiles();
        assertTrue(saved[0].getName().matches("\\d+\\.pdf"));
        assertEquals("pdf of Measuring Progress", new String(Files.readAllBytes(saved[0].toPath())));
        // A count of 3 is treated as the limit, so the next ePub download is refused with the
        // premium message until the allowDownload flag is set.
        SharedPrefsManager.setTime(activity, "DOWNLOAD TIMES", 3);
        menu(list(activity), 1, R.id.downloadEpub);
        assertEquals(activity.getString(R.string.become_a_premium_user_to_download), ShadowToast.getTextOfLatestToast());
        TestSupport.setFlag("allowDownload", true);
        // Removing the saved file and then the Books directory leaves the chosen folder gone, so
        // the activity asks for a new folder with request code 10 instead of writing.
        saved[0].delete();
        saved[0].getParentFile().delete();
        menu(list(activity), 1, R.id.downloadEpub);
        assertEquals("This Folder Is Deleted, please choose another!", ShadowToast.getTextOfLatestToast());
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The ePub is downloaded into the cache and shared as a content Uri from the app's file
        // provider, not as a file path.
        menu(list(activity), 0, R.id.shareEpub);
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("content://com.quatero.businessgoal.provider/cache/book.epub",
                sent[0].getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu(list(activity), 0, R.id.openPDF);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Setting Goals", pdf.getStringExtra("chapter"));

        // Removal updates the list at once and also the stored bookmarks, which is why the
        // recreated activity still shows only the remaining one.
        menu(list(activity), 0, R.id.removeBookmark);
        assertEquals(1, rows(activity));
        MainActivity recreated = controller.recreate().get();
        TextView left = row(list(recreated), 0).findViewById(R.id.chapterTitle);
        assertEquals("Measuring Progress", left.getText().toString());
        assertEquals(1, rows(recreated));
        assertFalse(SharedPrefsManager.getBookmark(recreated).contains("Setting Goals"));
    }
}
