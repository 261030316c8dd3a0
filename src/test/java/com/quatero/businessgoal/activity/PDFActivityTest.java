/*
 * Exercises PDFActivity under Robolectric with a two-page PDF that iText builds in memory and the
 * local server rule serves. It covers loading the PDF into the viewer and finishing on a refused
 * connection, saving to a picked folder with a daily count keyed by today's date, premium-only
 * text to speech that speaks the extracted text in 20-character chunks, and the banner and
 * interstitial ads. Premium features are switched on with TestSupport.setFlag, and results are
 * read from toasts, preferences, dialogs and the files written under the temporary folder.
 */
package com.quatero.businessgoal.activity;

import static com.quatero.businessgoal.TestSupport.await;
import static com.quatero.businessgoal.TestSupport.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.TestSupport;
import com.quatero.businessgoal.TestSupport.Server;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

    /** Speaks until stopped, as an engine would. */
    @Implements(TextToSpeech.class)
    public static class SpeakingShadow extends ShadowTextToSpeech {
        /**
         * Reports speaking once any text has been queued and until stop() is called, so a second
         * tap on the speak button sees ongoing speech and stops it.
         */
        @Implementation
        protected boolean isSpeaking() {
            return !getSpokenTextList().isEmpty() && !isStopped();
        }
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    @Rule
    public Server server = new Server();

    /**
     * Each paragraph is on its own page, so the extracted text is "Write your goal down and date
     * it.\nCheck it weekly.\n", and the byte array is the reference that saved copies are compared
     * with.
     */
    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph("Write your goal down and date it."));
        document.newPage();
        document.add(new Paragraph("Check it weekly."));
        document.close();
        server.files.put("/goals.pdf", pdf.toByteArray());
    }

    /**
     * The "chapter" extra is also the saved file's name, which is why saves land as Goals.pdf.
     */
    private ActivityController<PDFActivity> start(String url) {
        return Robolectric.buildActivity(PDFActivity.class, new Intent()
                .putExtra("chapter", "Goals").putExtra("pdf", url)).setup();
    }

    private PDFActivity open(String url) {
        return start(url).get();
    }

    /**
     * The URL is captured before the server closes, so the second activity connects to a port that
     * no longer accepts and must finish itself.
     */
    @Test
    public void thePdfIsStreamedToTheViewerAndARefusedConnectionClosesTheScreen() throws Exception {
        PDFActivity activity = open(server.url("/goals.pdf"));
        await(() -> !activity.dialog.isShowing());
        assertTrue(server.requested.contains("/goals.pdf"));
        assertFalse(activity.isFinishing());

        String refused = server.url("/goals.pdf");
        server.close();
        PDFActivity closed = open(refused);
        await(closed::isFinishing);
    }

    /**
     * The counter key is today's date in dd-MMM-yyyy form. The first tap has no folder yet, so it
     * asks for one, and the root tree is refused.
     */
    @Test
    public void downloadSavesTheChapterPdfThreeTimesADayWithoutPremium() throws Exception {
        Uri folder = TestSupport.documentsFolder(storage.getRoot());
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        PDFActivity activity = open(server.url("/goals.pdf"));
        activity.downloadFab.performClick();
        pick(activity, TestSupport.ROOT_TREE);
        assertEquals("Cannot use root folder! Please Select Another Folder", ShadowToast.getTextOfLatestToast());
        pick(activity, folder);
        assertEquals(folder.toString(), Variables.getFolderUri(activity));

        // The toast is reset before each tap so that await waits for this save's toast, not the
        // previous one; the count goes 1 and then 2.
        for (int save = 1; save <= 2; save++) {
            ShadowToast.reset();
            activity.downloadFab.performClick();
            await(() -> "PDF Saved Successfully.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(save, SharedPrefsManager.getTime(activity, today));
        }
        assertArrayEquals(server.files.get("/goals.pdf"), Files.readAllBytes(new File(storage.getRoot(), "Books/Goals.pdf").toPath()));

        // At 3 saves for the day the tap is refused with no download, until the allowDownload flag
        // lifts the limit.
        SharedPrefsManager.setTime(activity, today, 3);
        activity.downloadFab.performClick();
        assertEquals("For downloading more than 3 PDF in 1 day become a PREMIUM USER.", ShadowToast.getTextOfLatestToast());
        TestSupport.setFlag("allowDownload", true);
        ShadowToast.reset();
        activity.downloadFab.performClick();
        await(() -> "PDF Saved Successfully.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Without the flag the tap only shows the premium toast. With it, the PDF is downloaded into
     * the cache as book.pdf before an engine is made, and onInit is fired by hand with SUCCESS.
     */
    @Test
    @Config(shadows = SpeakingShadow.class)
    public void speechIsForPremiumUsersAndSpeaksThePdfTextInTwentyCharacterChunks() throws Exception {
        ActivityController<PDFActivity> controller = start(server.url("/goals.pdf"));
        PDFActivity activity = controller.get();
        activity.speakFab.performClick();
        assertEquals("Become a PREMIUM USER to avail this feature.", ShadowToast.getTextOfLatestToast());

        TestSupport.setFlag("speakEnabled", true);
        Variables.setFolderUri(activity, TestSupport.documentsFolder(storage.getRoot()).toString());
        activity.speakFab.performClick();
        await(() -> activity.textToSpeech != null);
        assertTrue(new File(activity.getExternalCacheDir(), "book.pdf").exists());
        ShadowTextToSpeech tts = shadowOf(activity.textToSpeech);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String text = "Write your goal down and date it.\nCheck it weekly.\n";
        await(() -> String.join("", tts.getSpokenTextList()).equals(text));
        // Chunks are cut at 20 characters: "Write your goal down" has exactly 20, and the next
        // chunk, " and date it.\nCheck ", also counts 20 with the newline.
        assertEquals("Write your goal down", tts.getSpokenTextList().get(0));
        assertEquals(" and date it.\nCheck ", tts.getSpokenTextList().get(1));

        // SpeakingShadow reports speech in progress here, so this tap stops the engine instead of
        // starting again.
        activity.speakFab.performClick();
        await(tts::isStopped);

        // After a pause a tap speaks with a new engine; a save ending as it starts is no speech download.
        TextToSpeech paused = activity.textToSpeech;
        controller.pause().resume();
        activity.downloadFab.performClick();
        // Called once before the speak tap, so the size check at the end concerns only what
        // follows that tap.
        TestSupport.downloadsEnded();
        activity.speakFab.performClick();
        await(() -> activity.textToSpeech != null && activity.textToSpeech != paused);
        // After the resume, the speak tap reuses the cached book.pdf as pdfPath with a new engine.
        assertEquals(new File(activity.getExternalCacheDir(), "book.pdf").getPath(), activity.pdfPath);
        assertEquals(0, TestSupport.downloadsEnded().size());
    }

    /**
     * The ads are checked in order: the banner text, no interstitial after the speak tap, one
     * after the download tap, a back press that finishes at once, and then on a new screen a back
     * press that waits until the dialog is dismissed.
     */
    @Test
    public void adsShowABannerAndAnInterstitialOnEverySecondTapAndBackPress() throws Exception {
        PDFActivity activity = open(server.url("/goals.pdf"));
        await(() -> !activity.dialog.isShowing());
        assertEquals("Advertisement", ((TextView) activity.findViewById(R.id.PDFAdView)).getText().toString());
        activity.speakFab.performClick();
        // The main looper is idled so that any dialog posted by the tap exists before the latest
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.downloadFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        PDFActivity second = open(server.url("/goals.pdf"));
        await(() -> !second.dialog.isShowing());
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isFinishing());
        // Dismissing the interstitial is what lets the back press finish the second screen; the
        // looper is idled so that step runs before the check.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
