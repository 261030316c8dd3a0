/*
 * Shows the chapters of one book, passed in through the intent, as a list that can be filtered by
 * title, and offers each chapter's ePub and PDF for reading, bookmarking, sharing or saving.
 * Reading, sharing and saving all follow one pattern: show the shared ProgressDialog, build a
 * Fetch Request, store a FetchListener in fetchListener that ignores other request ids and removes
 * itself when the request ends, enqueue it, then keep the id in downloadId so cancelling the
 * dialog cancels that download. Saving needs a folder URI, which onActivityResult stores after the
 * picker returns with request code 10. Preference counters decide when interstitial ads appear and
 * how many saves a user without download rights gets. Files opened in the reader are deleted in
 * onDestroy.
 */
package com.quatero.businessgoal.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quatero.businessgoal.ApplicationClass;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.adapters.ChaptersAdapter;
import com.quatero.businessgoal.databinding.ActivityChaptersBinding;
import com.quatero.businessgoal.models.ChaptersModel;
import com.quatero.businessgoal.utils.HighlightData;
import com.quatero.businessgoal.utils.Loading;
import com.quatero.businessgoal.utils.SharedPrefsManager;
import com.quatero.businessgoal.utils.Utils;
import com.quatero.businessgoal.utils.Variables;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.HighLight;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.ui.base.OnSaveHighlight;
import com.folioreader.util.AppUtil;
import com.folioreader.util.OnHighlightListener;
import com.folioreader.util.ReadLocatorListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChaptersActivity extends AppCompatActivity implements ChaptersAdapter.OnItemClickListener, OnHighlightListener, ReadLocatorListener, FolioReader.OnClosedListener {

    private static final String TAG = "MyTag";
    ActivityChaptersBinding binding;
    /**
     * Full, unfiltered chapter list from the intent; searches build new filtered lists from it and
     * never modify it, so resetSearch can hand it straight back to the adapter.
     */
    ArrayList<ChaptersModel> chaptersList;
    ChaptersAdapter chaptersAdapter;
    String title;
    private FolioReader folioReader;
    /**
     * Holds only the listener of the most recently started download; each of the three download
     * flows overwrites it, and onDestroy removes whatever it holds at that moment.
     */
    FetchListener fetchListener;
    /**
     * Absolute paths of ePub files downloaded for reading, collected in onCompleted and deleted in
     * onDestroy.
     */
    List<String> filesToDelete;
    /**
     * One dialog shared by every download flow; it is cancellable with back but not by touching
     * outside, and each successful enqueue sets its cancel listener to cancel the download whose
     * id is in downloadId.
     */
    ProgressDialog dialog;
    /**
     * Id of the request most recently enqueued from this screen; the dialog's cancel listener
     * reads it when the dialog is cancelled, not when the listener is created.
     */
    int downloadId;
    /**
     * Request code that onRequestPermissionsResult matches; results for any other code are
     * ignored.
     */
    final private int PermissionsCode = 1;
    /**
     * Loading dialog shown around the synchronous bookmark read and write.
     */
    Loading alert;
    /**
     * Last search thread started, kept so a newer search or resetSearch can interrupt it.
     */
    Thread searchThread;

    /**
     * Builds the screen, reads the intent extras, may show an interstitial, wires search and back,
     * prepares the progress dialog, registers this activity with the reader and starts loading
     * bundled highlights.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChaptersBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // If reading or casting the extras throws, a toast is shown and an empty list is used, so
        // the adapter is still built with a list.
        try {
            title = getIntent().getStringExtra("title");
            binding.titleText.setText(title);
            chaptersList = (ArrayList<ChaptersModel>) getIntent().getSerializableExtra("chapters");
        }catch (Exception e){
            Toast.makeText(this, "Some Error Occurred, Please Try Again.", Toast.LENGTH_SHORT).show();
            chaptersList= new ArrayList<>();
        }

        filesToDelete=new ArrayList<>();

        alert= new Loading();

        Utils.loadBannerAd(this,binding.chaptersAdView);

        // With ads on, the "times" counter cycles through 0, 1 and 2: at 0 it becomes 1, at 1 it
        // becomes 2, and at 2 an interstitial is shown and the counter goes back to 0. That is one
        // ad for every third time this screen is created.
        if (SharedPrefsManager.getShowAds(this)){
            if (SharedPrefsManager.getTime(this,"times")==2){
                Utils.showInterstitialAdWithLoading(this,null);
                SharedPrefsManager.setTime(this,"times",0);
            }else {
                SharedPrefsManager.setTime(this,"times",SharedPrefsManager.getTime(this,"times")+1);
            }
        }

        chaptersAdapter = new ChaptersAdapter(this,chaptersList,this);

        binding.booksRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.booksRecyclerView.setAdapter(chaptersAdapter);

        // Hidden at start; the search icon shows it, and the close icon hides it again and
        // restores the full list through resetSearch.
        binding.searchBar.setVisibility(View.GONE);

        binding.searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.searchBar.setVisibility(View.VISIBLE);
            }
        });

        binding.closeSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.searchBar.setVisibility(View.GONE);
                resetSearch();
            }
        });

        binding.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        binding.searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs a search on every text change. Blank text returns early in searchChapter,
                // so clearing the field keeps the last filtered list; only the close icon restores
                // all chapters.
                searchChapter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        dialog=new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Preparing File");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // Registers this activity as highlight, read-locator and close listener on the reader
        // instance; onDestroy calls FolioReader.clear() for it.
        folioReader = FolioReader.get()
                .setOnHighlightListener(this)
                .setReadLocatorListener(this)
                .setOnClosedListener(this);

        // Loads the bundled highlights on a background thread, so parsing the JSON does not block
        // onCreate.
        getHighlightsAndSave();

        // Turning off the shimmer flag and notifying the adapter makes it draw the real chapter
        // rows instead of placeholders.
        chaptersAdapter.SHOW_SHIMMER=false;
        chaptersAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the starting position for the reader from a JSON file bundled in assets. The position
     * therefore comes from that file each time, not from saveReadLocator, which only logs what the
     * reader reports.
     */
    private ReadLocator getLastReadLocator() {

        String jsonString = loadAssetTextAsString("Locators/LastReadLocators/last_read_locator_1.json");
        return ReadLocator.fromJson(jsonString);
    }

    @Override
    public void saveReadLocator(ReadLocator readLocator) {
        Log.i(TAG, "-> saveReadLocator -> " + readLocator.toJson());
    }

    /**
     * Parses the bundled highlights asset with Jackson into a list of HighlightData and passes it
     * to the reader. If parsing throws IOException the stack trace is printed, the list stays null
     * and the method returns without touching the reader.
     */
    private void getHighlightsAndSave() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String jsonString = loadAssetTextAsString("highlights/highlights_data.json");

                ObjectMapper objectMapper = new ObjectMapper();
                List<HighlightData> highlights = null;
                try {
                    highlights = objectMapper.readValue(
                            jsonString, new TypeReference<List<HighlightData>>() {
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (highlights == null) return;

                folioReader.saveReceivedHighLights(highlights, new OnSaveHighlight() {
                    @Override
                    public void onFinished() {
                    }
                });
            }
        }).start();
    }

    /**
     * Reads a text asset line by line and joins the lines with '\n' between them, never after the
     * last. For lines "a" and "b" the result is "a\nb", even if the file ends with a newline.
     * Returns null when opening or reading throws IOException.
     */
    private String loadAssetTextAsString(String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            // Skips the separator before the first line, so the result does not start with a
            // newline.
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("HomeActivity", "Error opening asset " + name);
        } finally {
            // The reader is closed in finally, so it is closed on the success path and on the
            // error path; a failure to close is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("HomeActivity", "Error closing asset " + name);
                }
            }
        }

        return null;
    }

    @Override
    public void onHighlight(HighLight highlight, HighLight.HighLightAction type) {

        Toast.makeText(
                this, "highlight id = " + highlight.getUUID() + " type = " + type, Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onFolioReaderClosed() {
        Log.v(TAG, "-> onFolioReaderClosed");
        // The close counter rises on every close, even when ads are off; it is reset to 0 only
        // when an ad actually loads, so after a failed load each later close tries again.
        SharedPrefsManager.setTime(this,"FOLIO CLOSED TIMES",SharedPrefsManager.getTime(this,"FOLIO CLOSED TIMES")+1);
        // With ads on, the first close raises the counter to 1 and shows nothing; the second
        // raises it to 2 and tries an ad. Because the test is ">= 2", every later close tries
        // again until one load succeeds and resets the counter.
        if (SharedPrefsManager.getShowAds(this) && SharedPrefsManager.getTime(this,"FOLIO CLOSED TIMES")>=2){
            Utils.showInterstitialAdWithLoading(this, new Utils.InterstitialAdsCallback() {
                @Override
                public void onAdLoaded() {
                    SharedPrefsManager.setTime(ChaptersActivity.this,"FOLIO CLOSED TIMES",0);
                }

                @Override
                public void onAdDismissed() {

                }

                @Override
                public void onAdFailedToLoad() {

                }
            });
        }
    }

    /**
     * Filters chapters by title on a background thread and posts the result to the adapter. Text
     * that is empty or only whitespace returns at once and leaves the list as it is.
     */
    public void searchChapter(String text){

        if (text.trim().isEmpty())return;

        // Each keystroke starts a new thread that filters a snapshot of the full list, and
        // interrupts the one before; matching ignores case and looks for the text anywhere in the
        // chapter title.
        if (searchThread!=null) searchThread.interrupt();
        searchThread=new Thread(new Runnable() {
            @Override
            public void run() {

                // A new list is built on each search, so chaptersList itself is never changed by
                // filtering.
                List<ChaptersModel> dataList=new ArrayList<>();

                for (ChaptersModel model: chaptersList)
                {
                    // Plain substring matching after lowercasing both sides: the query "ch 1"
                    // matches "Ch 1", "Ch 10" and "Ch 12".
                    if (model.getChapterTitle().toLowerCase().contains(text.toLowerCase()))
                    {
                        dataList.add(model);
                    }
                }

                // The adapter may only be touched on the UI thread, so the filtered list is handed
                // back through runOnUiThread, unless a newer search or a reset interrupted this one.
                if (Thread.currentThread().isInterrupted()) return;
                ChaptersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chaptersAdapter.filterList(dataList);
                    }
                });
            }
        });
        searchThread.start();
    }

    /**
     * Interrupts a search that is still running, then gives the adapter the full list directly on
     * the calling thread.
     */
    private void resetSearch(){
        if (searchThread!=null && searchThread.isAlive()){
            searchThread.interrupt();
        }
        chaptersAdapter.filterList(chaptersList);
    }

    /**
     * Files downloaded for reading are deleted only here, when the activity is destroyed; the list
     * of paths lives only in memory. The listener of a download still running is removed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reader instance that onCreate set up with this activity as its listener.
        FolioReader.clear();
        if (fetchListener != null) ApplicationClass.fetch.removeListener(fetchListener);
        for (String path : filesToDelete){
            File file=new File(path);
            if (file.exists()){
                file.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permissions Granted Now Try Again.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Permissions Are Required.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClicked(ChaptersModel chaptersModel) {

        Log.d(TAG, "onItemClicked: ");

        if (chaptersModel.getePub()==null || chaptersModel.getePub().trim().isEmpty()){
            Toast.makeText(this, "ePub File Not Found On Server For This Chapter.", Toast.LENGTH_SHORT).show();
            return;
        }

        dialog.show();
        dialog.setIndeterminate(true);

        // The same fixed name is used by shareFile for ePubs, so each open or share deletes the
        // previous copy and downloads again.
        File file=new File(getExternalCacheDir(),"book.epub");

        if (file.exists()){
            file.delete();
        }

        Request request=new Request(chaptersModel.getePub(),file.getPath());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);

        // This listener is stored in the shared field; it acts on this request only and removes
        // itself when the request ends.
        fetchListener=new FetchListener() {
            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {}

            @Override
            public void onWaitingNetwork(@NonNull Download download) {}

            @Override
            public void onAdded(@NonNull Download download) {}

            @Override
            public void onQueued(@NonNull Download download, boolean b) {}

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {}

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
            public void onResumed(@NonNull Download download) {}

            @Override
            public void onCancelled(@NonNull Download download) {
                // The Fetch instance is shared by the whole application and reports every
                // download's events to each listener, so events for other requests are ignored.
                if (download.getId() != request.getId()) return;
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCompleted(@NonNull Download download) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onCompleted: "+download.getFile());
                // The starting position must be set on the reader before openBook so the book
                // opens there.
                ReadLocator locator=getLastReadLocator();

                // The path is recorded so onDestroy can delete the downloaded book.
                filesToDelete.add(download.getFile());

                // Reuses the reader's saved config when there is one and otherwise a new default,
                // then allows both scroll directions and hides text-to-speech.
                Config config = AppUtil.getSavedConfig(getApplicationContext());

                if (config == null)
                    config = new Config();

                config
                        .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
                        .setShowTts(false);

                folioReader.setReadLocator(locator);

                File epubFile = new File(download.getFile());

                dialog.cancel();
                dialog.dismiss();

                folioReader.setConfig(config, true)
                        .openBook(epubFile.getAbsolutePath());

                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onError(@NonNull Download download, @NonNull Error error, @Nullable Throwable throwable) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: "+error.getHttpResponse()+" "+throwable);
                dialog.cancel();
                dialog.dismiss();
                Toast.makeText(ChaptersActivity.this, "Error Occurred While Opening ", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onDeleted(@NonNull Download download) {}

            @Override
            public void onRemoved(@NonNull Download download) {}
        };

        ApplicationClass.fetch.addListener(fetchListener);

        // The success callback swaps the spinner for a determinate bar and wires dialog
        // cancellation to cancelling the download; the error callback covers a request that was
        // never accepted, and removes the listener added just above.
        ApplicationClass.fetch.enqueue(request, updatedRequest -> {
            dialog.setOnCancelListener(dialog -> {
                ApplicationClass.fetch.cancel(downloadId);
            });
            dialog.setIndeterminate(false);
        }, error -> {
            dialog.cancel();
            dialog.dismiss();
            Toast.makeText(this, "Error Occurred While Opening ", Toast.LENGTH_SHORT).show();
            ApplicationClass.fetch.removeListener(fetchListener);
        });

        // Stored after enqueue; the cancel listener reads it only when the dialog is cancelled,
        // which happens later.
        downloadId = request.getId();
    }

    @Override
    public void onPdfClicked(ChaptersModel chaptersModel) {
        Log.d(TAG, "onPdfClicked: "+chaptersModel.getPdf());
        Intent intent=new Intent(this, PDFActivity.class);
        intent.putExtra("chapter",chaptersModel.getChapterTitle());
        intent.putExtra("pdf",chaptersModel.getPdf());
        startActivity(intent);
    }

    @Override
    public void menuBtnClicked(ChaptersModel chaptersModel, View view) {
        PopupMenu popupMenu=new PopupMenu(this,view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.bookmark:
                        addToBookmarks(chaptersModel);
                        return true;
                    case R.id.downloadEpub:
                        // Users with the download flag can save without limit. Others may save
                        // while "DOWNLOAD TIMES" is below 3, and it rises only on completed saves
                        // in downloadFile. That allows saves at counts 0, 1 and 2; at 3 a toast
                        // asks them to become premium.
                        if (SharedPrefsManager.getAllowDownload(ChaptersActivity.this)){
                            if (Variables.getFolderUri(ChaptersActivity.this).trim().isEmpty()){
                                Variables.openDocumentTree(ChaptersActivity.this,10);
                            }
                            else {
                                saveFile(Uri.parse(Variables.getFolderUri(ChaptersActivity.this)),chaptersModel.getePub(),false);
                            }
                        }else {
                            if (SharedPrefsManager.getTime(ChaptersActivity.this,"DOWNLOAD TIMES")<3){
                                if (Variables.getFolderUri(ChaptersActivity.this).trim().isEmpty()){
                                    Variables.openDocumentTree(ChaptersActivity.this,10);
                                }
                                else {
                                    saveFile(Uri.parse(Variables.getFolderUri(ChaptersActivity.this)),chaptersModel.getePub(),false);
                                }
                            }
                            else {
                                Toast.makeText(ChaptersActivity.this, getString(R.string.become_a_premium_user_to_download), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    case R.id.downloadPdf:
                        // Same rules as the ePub case, applied to the chapter's PDF URL.
                        if (SharedPrefsManager.getAllowDownload(ChaptersActivity.this)){
                            if (Variables.getFolderUri(ChaptersActivity.this).trim().isEmpty()){
                                Variables.openDocumentTree(ChaptersActivity.this,10);
                            }
                            else {
                                saveFile(Uri.parse(Variables.getFolderUri(ChaptersActivity.this)),chaptersModel.getPdf(),true);
                            }
                        }else {
                            if (SharedPrefsManager.getTime(ChaptersActivity.this,"DOWNLOAD TIMES")<3){
                                if (Variables.getFolderUri(ChaptersActivity.this).trim().isEmpty()){
                                    Variables.openDocumentTree(ChaptersActivity.this,10);
                                }
                                else {
                                    saveFile(Uri.parse(Variables.getFolderUri(ChaptersActivity.this)),chaptersModel.getPdf(),true);
                                }
                            }
                            else {
                                Toast.makeText(ChaptersActivity.this, getString(R.string.become_a_premium_user_to_download), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    case R.id.openPDF:
                        Intent intent=new Intent(ChaptersActivity.this, PDFActivity.class);
                        intent.putExtra("chapter",chaptersModel.getChapterTitle());
                        intent.putExtra("pdf",chaptersModel.getPdf());
                        startActivity(intent);
                        return true;
                    case R.id.shareEpub:
                        shareFile(chaptersModel.getePub(),false);
                        return true;
                    case R.id.sharePDF:
                        shareFile(chaptersModel.getPdf(),true);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.show();
    }

    /**
     * Adds the chapter to the bookmark list kept as Gson JSON in preferences. The stored list is
     * read, an empty list is used when nothing is stored or parsing gives null, and the chapter is
     * appended only if it is not a duplicate. The whole list is then written back.
     */
    private void addToBookmarks(ChaptersModel chaptersModel){

        alert.showDialog(this);

        Gson gson=new Gson();
        String json= SharedPrefsManager.getBookmark(this);
        Log.d(TAG, "BOOKMARKS JSON "+json);
        Type type=new TypeToken<List<ChaptersModel>>(){}.getType();
        ArrayList<ChaptersModel> bookmarksList= null;
        if (json!=null){
            bookmarksList=gson.fromJson(json,type);
        }

        if (bookmarksList==null){
            bookmarksList=new ArrayList<>();
        }

        boolean alreadyAdded=false;

        // A bookmark counts as a duplicate only when title, PDF link and ePub link all match; a
        // missing (null) value matches only another missing one.
        for (ChaptersModel model:bookmarksList){
            if (Objects.equals(model.getChapterTitle(), chaptersModel.getChapterTitle()) && Objects.equals(model.getPdf(), chaptersModel.getPdf()) && Objects.equals(model.getePub(), chaptersModel.getePub()))
            {
                alreadyAdded=true;
                break;
            }
        }

        if (!alreadyAdded){
            bookmarksList.add(chaptersModel);
            SharedPrefsManager.setBookmark(this, gson.toJson(bookmarksList));
            Toast.makeText(this, "Bookmark Added Successfully", Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, "Bookmark Already Added.", Toast.LENGTH_SHORT).show();
        }

        alert.dismiss();
    }

    /**
     * Downloads the ePub or PDF into a fixed cache file and, on completion, offers it to other
     * apps through a share sheet. The file is not added to filesToDelete; the next share of the
     * same type deletes and replaces it.
     */
    public void shareFile(String url, boolean isPdf) {
        dialog.show();
        dialog.setIndeterminate(true);

        File file;

        if (isPdf){
            file=new File(getExternalCacheDir(),"book.pdf");
        }
        else {
            file=new File(getExternalCacheDir(),"book.epub");
        }

        // The old copy is deleted first, so Fetch writes a fresh file at the same path.
        if (file.exists()){
            file.delete();
        }

        Request request=new Request(url,file.getPath());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);

        fetchListener=new FetchListener() {
            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {}

            @Override
            public void onWaitingNetwork(@NonNull Download download) {}

            @Override
            public void onAdded(@NonNull Download download) {}

            @Override
            public void onQueued(@NonNull Download download, boolean b) {}

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {}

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
            public void onResumed(@NonNull Download download) {}

            @Override
            public void onCancelled(@NonNull Download download) {
                if (download.getId() != request.getId()) return;
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCompleted(@NonNull Download download) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onCompleted: "+download.getFile());
                File file1 = new File(download.getFile());
                // The authority must match a FileProvider declared as the package name plus
                // ".provider"; the content URI lets the receiving app read a file in this app's
                // cache.
                Uri uri = FileProvider.getUriForFile(ChaptersActivity.this, getApplicationContext().getPackageName() + ".provider",file1);
                // The MIME type follows isPdf, and the read-grant flag gives the receiving app
                // access to the content URI.
                Intent shareIntent = ShareCompat.IntentBuilder.from(ChaptersActivity.this)
                        .setStream(uri).getIntent().setAction(Intent.ACTION_SEND)
                        .setData(uri)
                        .setType(isPdf ? "application/pdf" : "application/epub+zip")
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, "Shared Via " + getString(R.string.app_name) + " App, Link : https://play.google.com/store/apps/details?id=" + getPackageName())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onError(@NonNull Download download, @NonNull Error error, @Nullable Throwable throwable) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: "+error.getHttpResponse()+" "+throwable);
                dialog.dismiss();
                Toast.makeText(ChaptersActivity.this, "Failed To Prepare File To Share.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onDeleted(@NonNull Download download) {}

            @Override
            public void onRemoved(@NonNull Download download) {}
        };

        ApplicationClass.fetch.addListener(fetchListener);

        ApplicationClass.fetch.enqueue(request, updatedRequest -> {
            dialog.setOnCancelListener(dialog -> {
                ApplicationClass.fetch.cancel(downloadId);
            });
            dialog.setIndeterminate(false);
        }, error -> {
            dialog.dismiss();
            Toast.makeText(this, "Failed To Prepare File To Share.", Toast.LENGTH_SHORT).show();
            ApplicationClass.fetch.removeListener(fetchListener);
        });

        downloadId = request.getId();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode==10) {
            if(data == null)return;
            Uri treeUri = data.getData();
            if(treeUri == null) return;
            Log.d(TAG, "got uri: " + treeUri.toString());
            // A decoded tree URI that ends with ':' has no folder path after the volume id, which
            // the code treats as the storage root. The user is told and the picker opens again.
            if(Uri.decode(treeUri.toString()).endsWith(":")){
                Toast.makeText(this, "Cannot use root folder! Please Select Another Folder", Toast.LENGTH_SHORT).show();
                Variables.openDocumentTree(this, 10);
                return;
            }
            // Takes persistable read and write access, so the stored URI string still works after
            // the app restarts.
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Variables.setFolderUri(this, treeUri.toString());
        }
    }

    /**
     * Creates a new file in the chosen folder, named by System.currentTimeMillis() with a .pdf or
     * .epub extension so each save gets a new name, then downloads into it. If the folder no
     * longer exists, its permission is released and the picker opens again.
     */
    private void saveFile(Uri dirUri, String url, boolean isPdf) {
        DocumentFile file = null;
        DocumentFile dir = DocumentFile.fromTreeUri(this, dirUri);
        //here we test if the Uri is still valid
        if (dir != null && dir.exists()) {
            if (isPdf){
                file = dir.createFile("*/*", System.currentTimeMillis() + ".pdf");
            }
            else {
                file = dir.createFile("*/*", System.currentTimeMillis() + ".epub");
            }

            // Downloading starts only when the created file exists and is writable; otherwise a
            // toast is shown and nothing is enqueued.
            if (file != null && file.canWrite()) {
                Log.d(TAG, "file.uri = " + file.getUri().toString());
                downloadFile(url,file.getUri(),isPdf);
            }
            else {
                Log.d(TAG, "no file or cannot write");
                Toast.makeText(this, "No file or cannot write!", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Log.d(TAG, "No Dir");
            Variables.releasePermissions(this, dirUri);
            Toast.makeText(this, "This Folder Is Deleted, please choose another!", Toast.LENGTH_SHORT).show();
            Variables.openDocumentTree(this, 10);
        }
    }

    /**
     * Downloads straight into a content URI from the storage access framework, not a cache path. A
     * completed download raises the "DOWNLOAD TIMES" counter that menuBtnClicked checks for users
     * without download rights.
     */
    public void downloadFile(String url, Uri fileUri, boolean isPdf) {
        dialog.show();
        dialog.setIndeterminate(true);

        Request request=new Request(url,fileUri);
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);

        fetchListener=new FetchListener() {
            @Override
            public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> list, int i) {}

            @Override
            public void onWaitingNetwork(@NonNull Download download) {}

            @Override
            public void onAdded(@NonNull Download download) {}

            @Override
            public void onQueued(@NonNull Download download, boolean b) {}

            @Override
            public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {}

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
            public void onResumed(@NonNull Download download) {}

            @Override
            public void onCancelled(@NonNull Download download) {
                if (download.getId() != request.getId()) return;
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCompleted(@NonNull Download download) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onCompleted: "+download.getFile());
                dialog.dismiss();

                // Only completed saves count; cancelled or failed downloads leave the counter as
                // it is.
                SharedPrefsManager.setTime(ChaptersActivity.this,"DOWNLOAD TIMES",SharedPrefsManager.getTime(ChaptersActivity.this,"DOWNLOAD TIMES")+1);

                Toast.makeText(ChaptersActivity.this, "File Saved Successfully.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onError(@NonNull Download download, @NonNull Error error, @Nullable Throwable throwable) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: "+error.getHttpResponse()+" "+throwable);
                dialog.dismiss();
                Toast.makeText(ChaptersActivity.this, "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onDeleted(@NonNull Download download) {}

            @Override
            public void onRemoved(@NonNull Download download) {}
        };

        ApplicationClass.fetch.addListener(fetchListener);

        ApplicationClass.fetch.enqueue(request, updatedRequest -> {
            dialog.setOnCancelListener(dialog -> {
                ApplicationClass.fetch.cancel(downloadId);
            });
            dialog.setIndeterminate(false);
        }, error -> {
            dialog.dismiss();
            Toast.makeText(this, "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
            ApplicationClass.fetch.removeListener(fetchListener);
        });

        downloadId = request.getId();

    }

    @Override
    public void onDownloadClicked(ChaptersModel chaptersModel) {}

    @Override
    public void onShareClicked(ChaptersModel chaptersModel) {}
}
