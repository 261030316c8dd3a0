/*
 * Robolectric tests of ChaptersActivity, each opening it on a two-chapter book whose files the
 * local server holds. They cover the title and list, search, reading an ePub and the ad counted on
 * reader closes, refused and failed downloads, the PDF screen, bookmarks, saving to a picked
 * folder up to the free limit, a deleted folder, sharing through the file provider, and banner and
 * interstitial ads. A temporary folder serves as the device's storage for saves.
 */
package com.quatero.businessgoal.activity;

import static com.quatero.businessgoal.TestSupport.await;
import static com.quatero.businessgoal.TestSupport.menu;
import static com.quatero.businessgoal.TestSupport.pick;
import static com.quatero.businessgoal.TestSupport.row;
import static com.quatero.businessgoal.TestSupport.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.folioreader.ReaderActivity;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.TestSupport;
import com.quatero.businessgoal.TestSupport.Server;
import com.quatero.businessgoal.models.ChaptersModel;
import com.quatero.businessgoal.utils.SharedPrefsManager;
import com.quatero.businessgoal.utils.Variables;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ChaptersActivityTest {

    /**
     * Rules run for each test, so every test gets a fresh folder and a fresh server on a new port.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    @Rule
    public Server server = new Server();
    private ArrayList<ChaptersModel> chapters;

    @Before
    public void serve() {
        // A mutable list so that single tests can append extra chapters before open.
        chapters = new ArrayList<>(Arrays.asList(server.chapter("Setting Goals"), server.chapter("Measuring Progress")));
    }

    private ChaptersActivity open() {
        // Sends the same extras that MainActivity sends; setup takes the activity through create,
        // start, resume and becoming visible.
        return Robolectric.buildActivity(ChaptersActivity.class, new Intent()
                .putExtra("title", "Business Goals").putExtra("chapters", chapters)).setup().get();
    }

    private static int rows(ChaptersActivity activity) {
        // Counts the adapter's items, which is five while placeholders show, so a count of 2 also
        // means the real chapters replaced them.
        return activity.binding.booksRecyclerView.getAdapter().getItemCount();
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void listsTheBookTitleAndChaptersAndBackCloses() {
        ChaptersActivity activity = open();
        assertEquals("Business Goals", activity.binding.titleText.getText().toString());
        TextView first = row(activity.binding.booksRecyclerView, 0).findViewById(R.id.chapterTitle);
        assertEquals("Setting Goals", first.getText().toString());
        assertEquals(2, rows(activity));

        activity.binding.backBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersTitlesInAnyCaseKeepsTheFilterOnBlankAndCloseRestores() throws Exception {
        ChaptersActivity activity = open();
        // The search bar starts hidden, and the search icon reveals it.
        assertEquals(View.GONE, activity.binding.searchBar.getVisibility());
        activity.binding.searchIcon.performClick();
        assertEquals(View.VISIBLE, activity.binding.searchBar.getVisibility());

        activity.binding.searchET.setText("PROGRESS");
        // await idles the main looper until the list narrows to the one title containing
        // "progress" in any case.
        await(() -> rows(activity) == 1);
        TextView found = row(activity.binding.booksRecyclerView, 0).findViewById(R.id.chapterTitle);
        assertEquals("Measuring Progress", found.getText().toString());
        // Blank text leaves the last filter in place, so one row remains.
        activity.binding.searchET.setText("   ");
        assertEquals(1, rows(activity));

        activity.binding.closeSearchIcon.performClick();
        assertEquals(View.GONE, activity.binding.searchBar.getVisibility());
        assertEquals(2, rows(activity));
    }

    @Test
    public void tappingAChapterDownloadsItsEpubAndOpensTheReaderAndClosesCountTowardAnAd() throws Exception {
        open(); // each screen hands the bundled highlights to the shared reader
        ChaptersActivity activity = open();
        row(activity.binding.booksRecyclerView, 0).performClick();
        Intent[] reader = new Intent[1];
        // Read from the application's shadow, where the reader's start is recorded.
        await(() -> (reader[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);

        // The downloaded ePub is saved under the fixed name book.epub in the external cache dir.
        File book = new File(activity.getExternalCacheDir(), "book.epub");
        assertEquals(ReaderActivity.class.getName(), reader[0].getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), reader[0].getStringExtra(ReaderActivity.BOOK_PATH));
        assertArrayEquals(server.files.get("/Setting_Goals.epub"), read(book));

        // Two reader sessions: the first close leaves the stored count at 1 with no ad, and the
        // second brings it back to 0, after which a showing dialog is checked below the loop.
        for (int close = 1; close <= 2; close++) {
            ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, reader[0]).setup();
            // Each part of the reader's screen must appear exactly once: the chapter file, the
            // scroll direction, and text to speech, which is false while speakEnabled is unset.
            for (String part : new String[]{"chapter.xhtml", "Direction: VERTICAL_AND_HORIZONTAL", "Text to speech: false"}) {
                assertEquals(part, 1, shown(controller.get(), part).size());
            }
            // A tapped highlight is deleted from the reader and reaches the screen's handler.
            ArrayList<View> highlight = shown(controller.get(), "Highlight: 6b7e9a52-0c1d-4f2e-9a43-5d1c2b7e8f10");
            // A count of 0 in the second session shows that the deletion lasted past the reader's
            // restart.
            assertEquals(close == 1 ? 1 : 0, highlight.size());
            if (close == 1) {
                highlight.get(0).performClick();
                assertEquals("highlight id = 6b7e9a52-0c1d-4f2e-9a43-5d1c2b7e8f10 type = DELETE", ShadowToast.getTextOfLatestToast());
            }
            controller.get().finish();
            // After finish, the controller drives pause, stop and destroy, and idling runs
            // whatever they post before the counter is read.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(close == 1 ? 1 : 0, SharedPrefsManager.getTime(activity, "FOLIO CLOSED TIMES"));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBlankEpubLinkIsRefusedAndAFailedDownloadIsReported() throws Exception {
        // The blank link tests refusal without any request; the missing one draws a 404 from the
        // server.
        chapters.add(new ChaptersModel("No ePub", server.url("/none.pdf"), " "));
        chapters.add(new ChaptersModel("Missing", server.url("/none.pdf"), server.url("/missing.epub")));
        ChaptersActivity activity = open();
        row(activity.binding.booksRecyclerView, 2).performClick();
        assertEquals("ePub File Not Found On Server For This Chapter.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requested.isEmpty());

        row(activity.binding.booksRecyclerView, 3).performClick();
        await(() -> "Error Occurred While Opening ".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one request, for the missing file, so the blank link never reached the server
        // and no retry was made.
        assertEquals(Arrays.asList("/missing.epub"), server.requested);
    }

    @Test
    public void thePdfButtonAndTheMenuOpenThePdfScreen() {
        ChaptersActivity activity = open();
        row(activity.binding.booksRecyclerView, 1).findViewById(R.id.pdfBtn).performClick();
        // The button and the menu item on row 1 must each start PDFActivity with that chapter's
        // title and PDF link, read back in the order they started.
        menu(activity.binding.booksRecyclerView, 1, R.id.openPDF);
        for (int i = 0; i < 2; i++) {
            Intent pdf = shadowOf(activity).getNextStartedActivity();
            assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
            assertEquals("Measuring Progress", pdf.getStringExtra("chapter"));
            assertEquals(chapters.get(1).getPdf(), pdf.getStringExtra("pdf"));
        }
    }

    @Test
    public void aChapterIsBookmarkedOnce() {
        // A chapter with a null ePub link can still be bookmarked.
        chapters.add(new ChaptersModel("No ePub", server.url("/none.pdf"), null));
        ChaptersActivity activity = open();
        menu(activity.binding.booksRecyclerView, 0, R.id.bookmark);
        assertEquals("Bookmark Added Successfully", ShadowToast.getTextOfLatestToast());
        menu(activity.binding.booksRecyclerView, 0, R.id.bookmark);
        assertEquals("Bookmark Already Added.", ShadowToast.getTextOfLatestToast());
        for (String toast : new String[]{"Bookmark Added Successfully", "Bookmark Already Added."}) {
            menu(activity.binding.booksRecyclerView, 2, R.id.bookmark);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        String json = SharedPrefsManager.getBookmark(activity);
        // Counts occurrences of the chapterTitle key: a text holding two of them splits into three
        // parts, so two bookmarks are stored.
        assertEquals(2, json.split("chapterTitle").length - 1);
        assertTrue(json.contains("Setting Goals"));
    }

    @Test
    public void savingAsksForAFolderRefusesARootAndSavesThreeFreeFiles() throws Exception {
        // The test documents provider is in place before the screen opens; the returned tree
        // points at Books under the temporary folder.
        Uri folder = TestSupport.documentsFolder(storage.getRoot());
        ChaptersActivity activity = open();
        menu(activity.binding.booksRecyclerView, 0, R.id.downloadEpub);
        // The first save opens the picker. A storage root is refused with a toast, and the screen
        // must open the picker again, since the next pick expects a second picker request.
        pick(activity, TestSupport.ROOT_TREE);
        assertEquals("Cannot use root folder! Please Select Another Folder", ShadowToast.getTextOfLatestToast());
        pick(activity, folder);
        assertEquals(folder.toString(), Variables.getFolderUri(activity));
        // The folder's URI is stored and a persistable grant is held on it.
        assertEquals(folder, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        File books = new File(storage.getRoot(), "Books");
        // Three saves, each raising DOWNLOAD TIMES by one; waiting on the count shows each save
        // finished before the next starts.
        int[] saves = {R.id.downloadEpub, R.id.downloadPdf, R.id.downloadEpub};
        for (int i = 0; i < saves.length; i++) {
            int count = i + 1;
            menu(activity.binding.booksRecyclerView, 0, saves[i]);
            await(() -> SharedPrefsManager.getTime(activity, "DOWNLOAD TIMES") == count);
            assertEquals("File Saved Successfully.", ShadowToast.getTextOfLatestToast());
            // Keeps saves at least two milliseconds apart; the two ePub saves must end up as
            // separate numbered files.
            Thread.sleep(2);
        }
        File[] saved = books.listFiles((dir, name) -> name.endsWith(".pdf"));
        assertArrayEquals(server.files.get("/Setting_Goals.pdf"), read(saved[0]));
        // Two ePub saves of the same chapter give two files named only by digits.
        assertEquals(2, books.listFiles((dir, name) -> name.matches("\\d+\\.epub")).length);

        menu(activity.binding.booksRecyclerView, 0, R.id.downloadPdf);
        // A fourth save is refused with the premium message while allowDownload is unset, leaving
        // three files.
        assertEquals(activity.getString(R.string.become_a_premium_user_to_download), ShadowToast.getTextOfLatestToast());
        assertEquals(3, books.list().length);
    }

    @Test
    public void aDeletedFolderIsReleasedAndThePickerOpensAgain() {
        Uri folder = TestSupport.documentsFolder(storage.getRoot());
        ChaptersActivity activity = open();
        menu(activity.binding.booksRecyclerView, 0, R.id.downloadPdf);
        pick(activity, folder);
        // Deletes the folder behind the stored tree; the next save must notice, drop the grant and
        // the stored URI, and open the picker again.
        new File(storage.getRoot(), "Books").delete();

        menu(activity.binding.booksRecyclerView, 0, R.id.downloadPdf);
        assertEquals("This Folder Is Deleted, please choose another!", ShadowToast.getTextOfLatestToast());
        assertEquals("", Variables.getFolderUri(activity));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        // 10 is the request code that the picker is opened with and that MainActivity passes on to
        // the bookmarks fragment.
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void sharingSendsTheDownloadedFileThroughTheFileProvider() throws Exception {
        ChaptersActivity activity = open();
        menu(activity.binding.booksRecyclerView, 1, R.id.sharePDF);
        Intent[] sent = new Intent[1];
        await(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is book.pdf in the external cache, exposed under the app's provider
        // authority and its cache path; the read grant lets the receiver open it.
        assertEquals("content://com.quatero.businessgoal.provider/cache/book.pdf", stream.toString());
        assertTrue((sent[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(server.files.get("/Measuring_Progress.pdf"), read(new File(activity.getExternalCacheDir(), "book.pdf")));

        // A chapter read while another is shared: each download reaches its own listener alone.
        row(activity.binding.booksRecyclerView, 0).performClick();
        // Started while the row tap's ePub download may still be running, so the two downloads
        // overlap.
        menu(activity.binding.booksRecyclerView, 1, R.id.sharePDF);
        // Compared as sets because the two downloads may finish in either order.
        assertEquals(new HashSet<>(Arrays.asList(new File(activity.getExternalCacheDir(), "book.epub").getAbsolutePath(), stream.toString())),
                new HashSet<>(TestSupport.openedAndShared(activity)));

        // With the server emptied, every request gets a 404, so preparing the ePub to share fails
        // with a toast.
        server.files.clear();
        menu(activity.binding.booksRecyclerView, 1, R.id.shareEpub);
        await(() -> "Failed To Prepare File To Share.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void adsShowABannerAndAnInterstitialOnEveryThirdOpening() {
        // Each opening raises the stored times counter modulo 3: openings 1 and 2 leave 1 and 2,
        // and the third wraps it to 0 and is the only one that shows the interstitial's dialog.
        for (int opening = 1; opening <= 3; opening++) {
            ChaptersActivity activity = open();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Advertisement", activity.binding.chaptersAdView.getText().toString());
            Dialog ad = ShadowDialog.getLatestDialog();
            assertEquals(opening == 3, ad != null && ad.isShowing());
            assertEquals(opening % 3, SharedPrefsManager.getTime(activity, "times"));
        }

        // With showAds off, the banner is hidden and the counter, 0 after the third opening, does
        // not advance.
        TestSupport.setFlag("showAds", false);
        ChaptersActivity activity = open();
        assertEquals(View.GONE, activity.binding.chaptersAdView.getVisibility());
        assertEquals(0, SharedPrefsManager.getTime(activity, "times"));
    }
}
