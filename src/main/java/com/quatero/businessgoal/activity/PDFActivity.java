/*
 * Shows a remote PDF, saves it to a folder the user picks, and reads its text aloud. onCreate
 * streams the "pdf" URL through RetrievePdfStream into the PDFView. The download button goes
 * through saveFile to downloadFile, which writes into a storage-access-framework folder using the
 * app-wide Fetch instance. The speak button goes through saveFile to downloadTextToSpeechFile,
 * which stores the file in the external cache, extracts its text with iText and creates a
 * TextToSpeech engine whose onInit calls speech. Engine creation, speaking and stopping are posted
 * to one HandlerThread. Shared preferences hold alternating counters that decide when an
 * interstitial ad appears, and a per-day count of saved files.
 */
package com.quatero.businessgoal.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.quatero.businessgoal.ApplicationClass;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.utils.Loading;
import com.quatero.businessgoal.utils.SharedPrefsManager;
import com.quatero.businessgoal.utils.Utils;
import com.quatero.businessgoal.utils.Variables;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.clans.fab.FloatingActionButton;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Registers itself as the TextToSpeech.OnInitListener, so each engine it creates reports back to
 * onInit, which starts reading the extracted text.
 */
public class PDFActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private static final String TAG = "MyTag";
    PDFView pdf;
    TextView pdfPage;
    /**
     * Private preferences file named "PDFActivity". It holds the "pdfTimes" counter shared by the
     * download and speak buttons, and the "times" counter used by the back button.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    FloatingActionButton downloadFab;
    FloatingActionButton speakFab;
    /**
     * URL from the "pdf" intent extra. It feeds the on-screen stream and both kinds of download.
     */
    String pdfLink;
    /**
     * Taken from the "chapter" extra and used as the saved file's base name, so a missing extra
     * yields a file named "null.pdf".
     */
    String chapter;
    /**
     * One progress dialog reused by the initial load and by both downloads. Each download restyles
     * it as a horizontal bar.
     */
    ProgressDialog dialog;
    Loading alert;
    private static final int PERMISSION_STORAGE_CODE = 1000;
    /**
     * Listener of the latest save download. It is kept as a field so onDestroy can detach it from
     * the application-wide Fetch instance.
     */
    FetchListener fetchListener;
    /**
     * Id of the most recently enqueued request of either kind. The dialog's cancel listener
     * cancels whatever id is stored here when the user cancels.
     */
    int downloadId;
    /**
     * Text of every page of the cached copy, built on a worker thread in downloadTextToSpeechFile.
     * When this and pdfPath are both non-null, a speak tap skips the download.
     */
    StringBuilder text;
    String pdfPath;
    /**
     * Created on ttsHandler's thread after each speech download, and set back to null in onPause.
     */
    TextToSpeech textToSpeech;
    /**
     * Bound to handlerThread's looper and created on the first speak tap. Every engine post goes
     * through this one queue, so a stop request runs after any speak call queued before it.
     */
    Handler ttsHandler;
    HandlerThread handlerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        // Missing extras just leave the fields null. The catch only shows a toast, and onCreate
        // carries on.
        try {
            pdfLink=null;
            chapter = getIntent().getStringExtra("chapter");
            pdfLink = getIntent().getStringExtra("pdf");
        } catch (Exception e) {
            Toast.makeText(this, "Some Error Occured, Please Try Again.", Toast.LENGTH_SHORT).show();
        }

        dialog = new ProgressDialog(this);
        dialog.setTitle("Loading...");
        dialog.setMessage("Opening Please Wait...");
        dialog.setCanceledOnTouchOutside(false);

        sharedPreferences = getApplicationContext().getSharedPreferences("PDFActivity", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        pdfPage = findViewById(R.id.pdfPageTxt);

        Utils.loadBannerAd(this,findViewById(R.id.PDFAdView));

        alert = new Loading();

        downloadFab = findViewById(R.id.downloadBtn);
        speakFab=findViewById(R.id.textToSpeechBtn);

        // The date key uses the same "dd-MMM-yyyy" pattern and default locale as downloadFile's
        // onCompleted. The free-download count only matches if both keep the same format.
        final Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String date = df.format(currentTime);

        Log.d(TAG, "onCreate: " + date);


        // Users allowed to download can save without limit. Everyone else is limited by how many
        // saves were counted today.
        downloadFab.setOnClickListener(view -> {
            if (SharedPrefsManager.getAllowDownload(this)) {

                // The counter alternates. Starting from 0, the first tap stores 1 with no ad; the
                // next tap finds 1, shows an interstitial and stores 0. So an ad comes on every
                // second counted tap, and the speak button advances the same counter.
                if (SharedPrefsManager.getShowAds(this)) {
                    if (sharedPreferences.getInt("pdfTimes", 0) == 1) {
                        Utils.showInterstitialAdWithLoading(this, new Utils.InterstitialAdsCallback() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdFailedToLoad() {
                                alert.dismiss();
                            }

                            @Override
                            public void onAdDismissed() {
                                alert.dismiss();
                            }
                        });
                        editor.putInt("pdfTimes", 0);
                    } else {
                        editor.putInt("pdfTimes", sharedPreferences.getInt("pdfTimes", 0) + 1);
                    }
                    editor.apply();
                }

                // An empty stored folder URI means no folder has been picked yet. The picker opens
                // with request code 10 and nothing is saved on this tap; onActivityResult stores
                // the choice, and the user taps again.
                if (Variables.getFolderUri(this).trim().isEmpty()) {
                    Variables.openDocumentTree(PDFActivity.this, 10);

                } else {
                    saveFile(Uri.parse(Variables.getFolderUri(this)), pdfLink, false);
                }
            } else {
                // Number of saves stored under today's key. It only rises when a save download
                // completes.
                int noOfPDF = SharedPrefsManager.getTime(this,date);
                // Counts 0, 1 and 2 pass, so three saves per day are allowed before the premium
                // toast appears.
                if(noOfPDF<=2){
                    if (SharedPrefsManager.getShowAds(this)) {
                        if (sharedPreferences.getInt("pdfTimes", 0) == 1) {
                            Utils.showInterstitialAdWithLoading(this, new Utils.InterstitialAdsCallback() {
                                @Override
                                public void onAdLoaded() {
                                }

                                @Override
                                public void onAdFailedToLoad() {
                                    alert.dismiss();
                                }

                                @Override
                                public void onAdDismissed() {
                                    alert.dismiss();
                                }
                            });
                            editor.putInt("pdfTimes", 0);
                        } else {
                            editor.putInt("pdfTimes", sharedPreferences.getInt("pdfTimes", 0) + 1);
                        }
                        editor.apply();
                    }

                    if (Variables.getFolderUri(this).trim().isEmpty()) {
                        Variables.openDocumentTree(PDFActivity.this, 10);

                    } else {
                        saveFile(Uri.parse(Variables.getFolderUri(this)), pdfLink, false);
                    }
                }
                else{
                    Toast.makeText(this, "For downloading more than 3 PDF in 1 day become a PREMIUM USER.", Toast.LENGTH_SHORT).show();

                }





            }


        });
        speakFab.setOnClickListener(view -> {

            // The thread is created on the first tap, or again after onDestroy has cleared both
            // fields.
            if(handlerThread==null || ttsHandler==null) {
                handlerThread = new HandlerThread("HandlerThread");
                handlerThread.start();
                ttsHandler = new Handler(handlerThread.getLooper());
            }

            if(SharedPrefsManager.getSpeakEnabled(PDFActivity.this)){
                if(textToSpeech != null) {
                    Log.d(TAG, "onClick: " + textToSpeech.isSpeaking());
                    // A tap while the engine is speaking acts as a stop. The stop is posted behind
                    // any speak call already queued on the engine's thread.
                    if (textToSpeech.isSpeaking()) {
                        ttsHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Thread: " + Thread.currentThread().getName());
                                textToSpeech.stop();
                            }
                        });
                    } else {

                        // With no extracted text yet, the file is fetched and extraction follows.
                        // Otherwise the existing text is read again from the start.
                        if (text == null || pdfPath == null) {
                            if (Variables.getFolderUri(PDFActivity.this).trim().isEmpty()) {
                                Variables.openDocumentTree(PDFActivity.this, 10);
                            } else {
                                // The folder check still applies here, although saveFile ignores
                                // the folder URI when forTextToSpeech is true.
                                saveFile(Uri.parse(Variables.getFolderUri(PDFActivity.this)), pdfLink, true);
                            }
                        }
                        else {
                            Log.d(TAG, "onClick: Speaking");
                            speech(String.valueOf(text));

                        }
                    }
                }
                    else {
                    // With no engine, the file is downloaded again, which also rebuilds the text
                    // and creates a fresh engine.
                    if(Variables.getFolderUri(PDFActivity.this).trim().isEmpty()){
                        Variables.openDocumentTree(PDFActivity.this,10);
                    } else {
                        saveFile(Uri.parse(Variables.getFolderUri(PDFActivity.this)),pdfLink,true);
                    }
                }

            } else {
                Toast.makeText(this, "Become a PREMIUM USER to avail this feature.", Toast.LENGTH_SHORT).show();
            }


            // This counter update runs after every speak tap, including taps refused by the
            // premium check.
            if (SharedPrefsManager.getShowAds(this)) {
                if (sharedPreferences.getInt("pdfTimes", 0) == 1) {
                    Utils.showInterstitialAdWithLoading(this, new Utils.InterstitialAdsCallback() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad() {
                            alert.dismiss();
                        }

                        @Override
                        public void onAdDismissed() {
                            alert.dismiss();
                        }
                    });
                    editor.putInt("pdfTimes", 0);
                } else {
                    editor.putInt("pdfTimes", sharedPreferences.getInt("pdfTimes", 0) + 1);
                }
                editor.apply();
            }
        });


        pdf = findViewById(R.id.pdfViewer);



        /* Loading */
        dialog.show();

        // Streaming starts at once. The dialog shown just above is dismissed in onPostExecute, or
        // in doInBackground on an I/O error.
        new RetrievePdfStream().execute(pdfLink);
    }

    /**
     * Downloads the PDF as "book.pdf" into the external cache with Fetch, then extracts its text
     * and starts a new engine; the picked folder plays no part. The dialog stays indeterminate
     * until Fetch confirms the enqueue.
     */
    public void downloadTextToSpeechFile(String url) {
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Preparing Please Wait...");
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.setIndeterminate(true);
        dialog.show();

        //create File
        File bookFile = new File(getExternalCacheDir(), "book.pdf");
        // An old copy is deleted so the new request writes a fresh file under the same name.
        if (bookFile.exists()) {
            bookFile.delete();
        }

        //Create Request
        Request request = new Request(url, bookFile.getPath());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);

        // Kept local rather than in fetchListener, so it is removed from Fetch only by its own
        // completed, error or cancelled callbacks, or by the enqueue error callback.
        FetchListener textToSpeechListener = new FetchListener() {

            @Override
            public void onWaitingNetwork(@NonNull Download download) {

            }

            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {

            }

            @Override
            public void onResumed(@NonNull Download download) {
            }

            @Override
            public void onRemoved(@NonNull Download download) {
            }

            @Override
            public void onQueued(@NonNull Download download, boolean b) {

            }

            @Override
            public void onProgress(@NonNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {

                dialog.setProgress(download.getProgress());
                // Progress is a percentage, so the bar's max is 100.
                dialog.setMax(100);
            }

            @Override
            public void onPaused(@NonNull Download download) {
                // Pausing switches the bar back to an indeterminate spinner.
                dialog.setIndeterminate(true);
            }

            @Override
            public void onError(@NonNull Download download, @NonNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                // The Fetch instance is application-wide and reports every download, so events for
                // any other request are ignored by id.
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: " + error.getHttpResponse() + " " + throwable);
                dialog.dismiss();
                Toast.makeText(PDFActivity.this, "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);

            }

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {

            }

            @Override
            public void onDeleted(@NonNull Download download) {

            }

            @Override
            public void onCompleted(@NonNull Download download) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onCompleted: " + download.getFile());
                ApplicationClass.fetch.removeListener(this);
                // Recording the path here, with text filled below, is what lets a later speak tap
                // skip the download.
                pdfPath = download.getFile();

                // Parsing runs on a plain worker thread so the Fetch callback returns at once. UI
                // work goes back through runOnUiThread, and engine work through ttsHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            text = new StringBuilder();

                            PdfReader reader = new PdfReader(pdfPath);

                            int npages = reader.getNumberOfPages();

                            // iText numbers pages from 1, so index i reads page i + 1. A
                            // three-page file reads pages 1, 2 and 3, each followed by a newline.
                            for (int i = 0; i < npages; i++) {
                                text.append(PdfTextExtractor.getTextFromPage(reader, i + 1)).append("\n");

                            }
                            Log.d(TAG, "Final Text " + text);

                            reader.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });

                            // The engine is built on ttsHandler's thread. Its onInit callback then
                            // calls speech, which reads text.
                            ttsHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Thread: " + Thread.currentThread().getName());
                                    // A new engine is created on every completed download; the
                                    // earlier one is shut down first.
                                    if (textToSpeech != null) textToSpeech.shutdown();
                                    textToSpeech = new TextToSpeech(getApplicationContext(), PDFActivity.this);
                                }
                            });

                        } catch (Exception e) {
                            // Any parse failure just closes the dialog. text may then hold an
                            // empty or partly filled builder, and no engine is created.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                            Log.d(TAG, "onCreate: Error : " + e.getMessage());
                        }
                    }
                }).start();

            }

            @Override
            public void onCancelled(@NonNull Download download) {
                if (download.getId() != request.getId()) return;

                // cancel() also fires the dialog's cancel listener if the enqueue callback set
                // one, so Fetch is asked to cancel downloadId again.
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onAdded(@NonNull Download download) {

            }
        };
        // This listener acts on this speech download only, and removes itself when it ends.
        ApplicationClass.fetch.addListener(textToSpeechListener);
        // The success callback makes the bar determinate and wires dialog cancellation to Fetch.
        // The error callback closes the dialog and removes the listener, since no download events
        // will follow.
        ApplicationClass.fetch
                .enqueue(request,
                        enqueuedRequest -> {
                            // downloadId is read when the user cancels, so the cancel targets the
                            // most recently enqueued request.
                            dialog.setOnCancelListener(dialog -> ApplicationClass.fetch.cancel(downloadId));
                            dialog.setIndeterminate(false);

                        }, error -> {
                            dialog.dismiss();
                            Toast.makeText(this, "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
                            ApplicationClass.fetch.removeListener(textToSpeechListener);
                        });
        // This is the same id that the listener callbacks compare against.
        downloadId = request.getId();
    }

    /**
     * Splits the text into 20-character pieces and queues each with QUEUE_ADD on ttsHandler's
     * thread. They play back to back after whatever is already queued.
     */
    private void speech(String speechText){
        ttsHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Thread: " + Thread.currentThread().getName());
                int startCutIndex = 0;
                int endCutIndex = 20;
                // Queue 20-character chunks until substring runs past the end, then queue the rest
                try {
                    // For a 45-character text, pieces 0–20 and 20–40 are queued; then
                    // substring(40, 60) throws, and the catch queues the last 5 characters from
                    // index 40. For exactly 40 characters, the catch queues an empty string.
                    while (true) {

                        String snippet = speechText.substring(startCutIndex, endCutIndex);
                        HashMap<String, String> utteranceParams = new HashMap<>();
                        // Each piece's own text serves as its utterance id, so repeated pieces
                        // share an id.
                        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, snippet);
                        textToSpeech.speak(snippet, TextToSpeech.QUEUE_ADD, utteranceParams);

                        startCutIndex += 20;
                        endCutIndex += 20;
                    }
                } catch (Exception e) {
                    String snippet = speechText.substring(startCutIndex);
                    textToSpeech.speak(snippet, TextToSpeech.QUEUE_ADD, null, null);
                }
            }
        });
    }

    /**
     * Only reports the outcome for request code 1000 with a toast. No other step here waits on the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_STORAGE_CODE: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    //permission from popup granted
                    Toast.makeText(this, "Permission Granted.", Toast.LENGTH_SHORT).show();

                } else {
                    //permission from popup denied
                    Toast.makeText(this, "Permission Denied.", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (textToSpeech != null) {
            // Shutdown is posted to the handler thread. The thread then quits safely, so the posted
            // shutdown still runs before its looper ends.
            ttsHandler.post(new Runnable() {
                @Override
                public void run() {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                }
            });

        }
        // Clearing the handler makes the next speak tap, if any, build a new thread and handler.
        if(ttsHandler!=null){
            ttsHandler=null;
        }
        if(handlerThread!=null){
            handlerThread.quitSafely();
            handlerThread=null;
        }
        // Detaches the save listener from the shared Fetch instance so later events cannot reach
        // this finished activity. The speech listener is only removed by its own callbacks.
        if (fetchListener != null) ApplicationClass.fetch.removeListener(fetchListener);

        super.onDestroy();
    }

    /**
     * Streams the PDF for on-screen viewing only; nothing is written to storage on this path.
     */
    class RetrievePdfStream extends AsyncTask<String, Void, InputStream> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog only if onCreate has not already shown it.
            if(!dialog.isShowing())
                dialog.show();
        }

        @Override
        protected InputStream doInBackground(String... strings) {

            InputStream inputStream=null;
            try {
                // Only the first URL argument is used.
                URL url = new URL(strings[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Any status other than HTTP_OK leaves the stream null, and the viewer then gets null
                // to load.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                    Log.d(TAG, "\n\n Success\n");
                }
            } catch (IOException e) {

                // On an I/O failure the activity closes instead of showing an empty viewer.
                dialog.dismiss();

                Log.d(TAG, "\n\ndoInBackground: " + e.getMessage());
                finish();
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {

            Log.d(TAG, "\n\nSuccess Again\n " + inputStream);
            // Configures the viewer to start at page zero, with swiping and double-tap zoom
            // enabled.
            pdf.fromStream(inputStream)
                    .enableSwipe(true)
                    .defaultPage(0)
                    .enableDoubletap(true)
                    .onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            // page is zero-based, so the first of ten pages shows as "1 / 10".
                            pdfPage.setText((page + 1) + " / " + pageCount);
                        }
                    })
                    .load();
            // Fits the current page to the view width right after the load is started.
            pdf.fitToWidth(pdf.getCurrentPage());
            dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Uses its own "times" counter. With 0 stored, a back press stores 1 and leaves at once.
        // The next press shows an ad, resets to 0, and leaves only when the ad is dismissed or
        // fails, since onAdLoaded does nothing.
        if (SharedPrefsManager.getShowAds(this)) {
            if (sharedPreferences.getInt("times", 0) == 1) {
                Utils.showInterstitialAdWithLoading(this, new Utils.InterstitialAdsCallback() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad() {
                        alert.dismiss();
                        finish();

                    }

                    @Override
                    public void onAdDismissed() {
                        alert.dismiss();
                        finish();

                    }
                });
                editor.putInt("times",0);
                editor.apply();

            } else {
                editor.putInt("times",sharedPreferences.getInt("times",0)+1);
                editor.apply();
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onInit(int status) {
        // Runs once per new engine. On success it sets a fixed US male voice, a rate and pitch of
        // 0.9 and the US locale, then reads the whole text.
        if (status == TextToSpeech.SUCCESS) {
            Set<String> voiceFeatures=new HashSet<>();
            voiceFeatures.add("male");
            Voice voice=new Voice("en-us-x-sfg#male_2-local", new Locale("en", "US"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, voiceFeatures);
            textToSpeech.setVoice(voice);
            textToSpeech.setSpeechRate(0.9f);
            textToSpeech.setPitch(0.9f);

            textToSpeech.setLanguage(Locale.US);
            // setVoice runs a second time here only to log its result code.
            Log.d(TAG, "onInit: "+textToSpeech.setVoice(voice));
            speech(String.valueOf(text));
        } else {
            Log.d(TAG, "Initialization Failed!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the one every openDocumentTree call in this activity uses.
        if (RESULT_OK == resultCode && requestCode == 10) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.d(TAG, "got uri: " + uri.toString());
                    // A decoded tree URI ending in ':' points at the top level of a storage
                    // volume. That choice is refused and the picker is reopened.
                    if (Uri.decode(uri.toString()).endsWith(":")) {
                        Toast.makeText(this, "Cannot use root folder! Please Select Another Folder", Toast.LENGTH_SHORT).show();
                        Variables.openDocumentTree(PDFActivity.this, 10);
                    } else {

                        // Persisting the read and write grants keeps the stored URI usable after
                        // the app restarts, which the folder checks in the button handlers rely
                        // on.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Variables.setFolderUri(this, uri.toString());
                    }
                }
            }
        }
    }

    /**
     * With forTextToSpeech set, the file goes to the cache download and uri is ignored. Otherwise
     * the folder must still exist; if it does not, its grant is released and the picker reopens.
     */
    private void saveFile(Uri uri, String pdfUrl, boolean forTextToSpeech) {


        if (forTextToSpeech) {
            downloadTextToSpeechFile(pdfUrl);
        } else {

            DocumentFile dir = DocumentFile.fromTreeUri(this, uri);

            if (dir != null && dir.exists()) {
                DocumentFile file = dir.createFile("*/*", chapter + ".pdf");
                // A null file or one without write access ends the save with a toast, and nothing
                // is counted toward today's limit.
                if (file != null && file.canWrite()) {
                    Log.d(TAG, "file.uri = " + file.getUri().toString());
                    downloadFile(pdfUrl, file.getUri());
                } else {
                    Log.d(TAG, "no file or cannot write");
                    Toast.makeText(this, "No file or cannot write!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d(TAG, "No Dir");
                Variables.releasePermissions(this, uri);
                Toast.makeText(this, "This Folder Is Deleted, please choose another!", Toast.LENGTH_SHORT).show();
                Variables.openDocumentTree(PDFActivity.this, 10);
            }
        }


    }

    /**
     * Saves the PDF to a document URI in the picked folder through Fetch. It shows percent
     * progress and counts each completed save toward today's limit.
     */
    public void downloadFile(String pdfLink, Uri saveUrl) {
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Downloading Please Wait...");
        dialog.show();
        dialog.setIndeterminate(true);

        //Create Request
        Request request = new Request(pdfLink, saveUrl);
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);

        // Stored in the field, replacing any previous save listener, so onDestroy removes only the
        // newest one.
        fetchListener = new FetchListener() {
            @Override
            public void onWaitingNetwork(@NonNull Download download) {

            }

            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {

            }

            @Override
            public void onResumed(@NonNull Download download) {
            }

            @Override
            public void onRemoved(@NonNull Download download) {
            }

            @Override
            public void onQueued(@NonNull Download download, boolean b) {

            }

            @Override
            public void onProgress(@NonNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {

                dialog.setProgress(download.getProgress());
                dialog.setMax(100);

            }

            @Override
            public void onPaused(@NonNull Download download) {
                dialog.setIndeterminate(true);

            }

            @Override
            public void onError(@NonNull Download download, @NonNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: " + error.getHttpResponse() + " " + throwable);
                dialog.dismiss();
                Toast.makeText(PDFActivity.this, "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);

            }

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {

            }

            @Override
            public void onDeleted(@NonNull Download download) {

            }

            @Override
            public void onCompleted(@NonNull Download download) {
                // Events for other downloads on the shared Fetch instance are skipped by id.
                if (download.getId() != request.getId()) return;

                Log.d(TAG, "onCompleted: " + download.getFile());
                dialog.dismiss();
                // Each completed save counts toward today's free downloads, read under today's date.
                String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
                // Adds one per completed save. With 2 stored this makes 3, and the next tap by a
                // user without download permission gets the limit toast.
                SharedPrefsManager.setTime(PDFActivity.this, today, SharedPrefsManager.getTime(PDFActivity.this, today) + 1);
                Toast.makeText(PDFActivity.this, "PDF Saved Successfully.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCancelled(@NonNull Download download) {
                if (download.getId() != request.getId()) return;

                // cancel() also fires the dialog's cancel listener, which asks Fetch to cancel
                // downloadId.
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onAdded(@NonNull Download download) {

            }
        };
        ApplicationClass.fetch.addListener(fetchListener);
        ApplicationClass.fetch
                .enqueue(request,
                        enqueuedRequest -> {
                            // Cancelling the dialog cancels whichever request id downloadId holds
                            // at that moment.
                            dialog.setOnCancelListener(dialog -> ApplicationClass.fetch.cancel(downloadId));
                            dialog.setIndeterminate(false);

                        }, error -> {
                            dialog.dismiss();
                            Toast.makeText(this, "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
                            ApplicationClass.fetch.removeListener(fetchListener);
                        });

        // This is the id the listener callbacks compare against to ignore other downloads.
        downloadId = request.getId();
    }

    @Override
    public void onPause() {
        // The engine is shut down whenever the screen pauses and its reference dropped, so a later
        // speak tap downloads the file again and creates a new one.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.onPause();
    }
}
