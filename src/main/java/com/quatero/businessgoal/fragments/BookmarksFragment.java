/*
 * Shows the chapters bookmarked in shared preferences as JSON, lets the user filter them by title,
 * and turns a row tap or popup menu choice into opening, sharing or saving that chapter's file.
 * onResume rebuilds chaptersList and a new adapter from preferences on each return, and the search
 * methods filter that list on a background thread. Opening, sharing and saving each enqueue one
 * request on the application-wide Fetch instance, with a listener that drives the one shared
 * ProgressDialog. The fetchListener and downloadId fields are overwritten by each such request,
 * and the dialog's cancel handler and onDestroy read them. onActivityCreated creates the dialog,
 * the loading alert, filesToDelete and the reader setup that the later methods use, so it has to
 * run first.
 */
package com.quatero.businessgoal.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quatero.businessgoal.ApplicationClass;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.activity.MainActivity;
import com.quatero.businessgoal.activity.PDFActivity;
import com.quatero.businessgoal.adapters.ChaptersAdapter;
import com.quatero.businessgoal.databinding.FragmentBookmarksBinding;
import com.quatero.businessgoal.models.ChaptersModel;
import com.quatero.businessgoal.utils.HighlightData;
import com.quatero.businessgoal.utils.Loading;
import com.quatero.businessgoal.utils.SharedPrefsManager;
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

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for the activity's search box, for the chapter rows, and for the reader's
 * highlight, read position and close events.
 */
public class BookmarksFragment extends Fragment implements MainActivity.BookSearched, ChaptersAdapter.OnItemClickListener, OnHighlightListener, ReadLocatorListener, FolioReader.OnClosedListener {
    public static final String TAG = "MyTag";
    /**
     * Request code matched in onRequestPermissionsResult; results that carry any other code are
     * ignored there.
     */
    private int PermissionsCode = 1;
    FragmentBookmarksBinding binding;
    ArrayList<ChaptersModel> chaptersList;
    /**
     * Paths of epub files opened in the reader, collected in onItemClicked's onCompleted and
     * deleted in onDestroy.
     */
    List<String> filesToDelete;
    /**
     * Most recently started search thread, kept so that a newer search or resetSearch can
     * interrupt it.
     */
    Thread searchThread;
    /**
     * Listener of the latest enqueued request; each method that enqueues overwrites it, and
     * onDestroy removes whichever one is stored last.
     */
    FetchListener fetchListener;
    ChaptersAdapter chaptersAdapter;

    String title;
    /**
     * Loading dialog shown around the write in removeBookmarks.
     */
    Loading alert;
    private FolioReader folioReader;
    /**
     * Id of the latest enqueued request, read when the progress dialog is cancelled.
     */
    int downloadId;

    /**
     * One progress dialog shared by the open, share and save flows; a flow started while another
     * runs reuses and reconfigures the same dialog.
     */
    ProgressDialog dialog;

    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The binding is kept in a field because onResume, the search methods and resetSearch all
        // reach the list and the empty-state text through it.
        binding = FragmentBookmarksBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the fragment and again after removeBookmarks, so the shown list
        // always comes from what is currently stored.
        if (chaptersList != null) {
            if (!chaptersList.isEmpty())
                chaptersList.clear();
        }
        Gson gson = new Gson();

        String json = SharedPrefsManager.getBookmark(getActivity());
        Log.d(TAG, "BOOKMARKS JSON " + json);
        Type type = new TypeToken<List<ChaptersModel>>() {
        }.getType();
        // Gson returns null for a missing or empty JSON string. That case is an empty list, so the
        // empty text shows and the search still has an adapter to filter.
        chaptersList = gson.fromJson(json, type);
        if (chaptersList == null) chaptersList = new ArrayList<>();
        binding.noChapterTxt.setVisibility(View.GONE);
        // A new adapter is built on each pass, with this fragment as its click listener, so row
        // events reach onItemClicked, onPdfClicked and menuBtnClicked.
        chaptersAdapter = new ChaptersAdapter(getActivity(), chaptersList, BookmarksFragment.this);
        binding.booksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.booksRecyclerView.setAdapter(chaptersAdapter);
        chaptersAdapter.SHOW_SHIMMER = false;
        chaptersAdapter.notifyDataSetChanged();

        // The empty text is chosen from the freshly parsed list. For example, a stored "[]" gives
        // size 0 and shows the text.
        if (chaptersList.size() == 0) {
            binding.noChapterTxt.setVisibility(View.VISIBLE);
        } else {
            binding.noChapterTxt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // chaptersList is created here only so it is not null; onResume, which runs afterward,
        // replaces it with the stored bookmarks.
        filesToDelete = new ArrayList<>();
        chaptersList = new ArrayList<>();
        alert = new Loading();
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Preparing File");
        dialog.setCanceledOnTouchOutside(false);
        // The dialog can't be dismissed by a touch outside it, but the back key cancels it, which
        // fires the cancel listener set once a request is enqueued.
        dialog.setCancelable(true);

        binding.noChapterTxt.setVisibility(View.GONE);

        // Registers this fragment on the shared reader for highlight, read position and close
        // events; onDestroy clears the reader again with FolioReader.clear.
        folioReader = FolioReader.get()
                .setOnHighlightListener(this)
                .setReadLocatorListener(this)
                .setOnClosedListener(this);
        // Loads the bundled highlight data into the reader on a background thread.
        getHighlightsAndSave();
    }


    @Override
    public void onBookSearched(String text) {
        // Matching runs off the UI thread and compares case-insensitively. Adapter and view
        // changes are posted back with runOnUiThread. A search still running is interrupted.
        if (searchThread != null) searchThread.interrupt();
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChaptersModel> dataList = new ArrayList<>();
                for (ChaptersModel chaptersModel : chaptersList) {
                    // Both sides are lowercased, so "SAL" matches "Sales Plan". An empty query is
                    // contained in every title, so it returns the whole list.
                    if (chaptersModel.getChapterTitle().toLowerCase().contains(text.toLowerCase())) {
                        dataList.add(chaptersModel);
                    }
                }
                // The result is dropped if the search was interrupted by a newer one or a reset, or
                // if the fragment is no longer attached to an activity.
                if (!Thread.currentThread().isInterrupted() && getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The empty text shows only when no title matched the query.
                            if (dataList.size() == 0) {
                                binding.noChapterTxt.setVisibility(View.VISIBLE);
                            } else {
                                binding.noChapterTxt.setVisibility(View.GONE);
                            }
                            // Only the adapter gets the subset; chaptersList stays whole, so the
                            // next search still covers every bookmark.
                            chaptersAdapter.filterList(dataList);
                        }
                    });
            }
        });
        searchThread.start();
    }

    @Override
    public void resetSearch() {
        // The running search is interrupted, so its result, checked against the interrupt flag
        // before posting, can't overwrite the full list shown below.
        if (searchThread != null)
            if (searchThread.isAlive()) {
                searchThread.interrupt();
            }
        if (chaptersList.size() == 0) {
            binding.noChapterTxt.setVisibility(View.VISIBLE);
        } else {
            binding.noChapterTxt.setVisibility(View.GONE);
        }
        // Gives the adapter the whole list, undoing any earlier filter.
        chaptersAdapter.filterList(chaptersList);
    }

    /**
     * Every book opened in onItemClicked starts from this one locator read from a fixed asset,
     * whatever the chapter is.
     */
    private ReadLocator getLastReadLocator() {
        String jsonString = loadAssetTextAsString("Locators/LastReadLocators/last_read_locator_1.json");
        return ReadLocator.fromJson(jsonString);
    }


    @Override
    public void saveReadLocator(ReadLocator readLocator) {
        // The reported position is only logged and is not saved anywhere.
        Log.i(TAG, "-> saveReadLocator -> " + readLocator.toJson());
    }

    /**
     * The asset is read and parsed with Jackson on a new thread, off the UI thread. If the read or
     * parse throws, the trace is printed, highlights stays null and nothing is saved. The
     * onFinished callback is empty, so no later step waits for the save to finish.
     */
    private void getHighlightsAndSave() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ObjectMapper objectMapper = new ObjectMapper();
                List<HighlightData> highlights = null;
                try {
                    highlights = objectMapper.readValue(
                            loadAssetTextAsString("highlights/highlights_data.json"),
                            new TypeReference<List<HighlightData>>() {
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (highlights != null) {
                    folioReader.saveReceivedHighLights(highlights, new OnSaveHighlight() {
                        @Override
                        public void onFinished() {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads an asset as text line by line and joins the lines with '\n' but adds no trailing
     * newline, so lines "a" and "b" give "a\nb". An empty asset gives "". If opening or reading
     * fails, the error is logged and null is returned. The fragment must be attached, because the
     * assets come from getActivity().
     */
    private String loadAssetTextAsString(String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = getActivity().getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                // isFirst keeps the result from starting with a newline; each later line gets its
                // separator first.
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
            // The finally block closes the reader after both a normal return and a failure; a
            // failure while closing is only logged.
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
        // Shows the highlight's UUID and the action type in a short toast.
        Toast
                .makeText(getActivity(),
                        "highlight id = " + highlight.getUUID() + " type = " + type,
                        Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onFolioReaderClosed() {
        Log.v(TAG, "-> onFolioReaderClosed");
    }

    /**
     * Uses the same case-insensitive filter as onBookSearched, but text that is empty or only
     * spaces returns at once and leaves the current list in place. This path also leaves the
     * empty-state text unchanged.
     */
    public void searchChapter(String text) {
        if (text.trim().isEmpty())
            return;
        if (searchThread != null) searchThread.interrupt();
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChaptersModel> dataList = new ArrayList<>();
                for (ChaptersModel chaptersModel : chaptersList) {
                    if (chaptersModel.getChapterTitle().toLowerCase().contains(text.toLowerCase())) {
                        dataList.add(chaptersModel);
                    }
                }
                // As in onBookSearched, the result is dropped if the search was interrupted or the
                // fragment is no longer attached to an activity.
                if (!Thread.currentThread().isInterrupted() && getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chaptersAdapter.filterList(dataList);
                        }
                    });
            }
        });
        searchThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reader before deleting the cached books it may have opened, and removes
        // the listener of a download still running.
        FolioReader.clear();
        if (fetchListener != null) ApplicationClass.fetch.removeListener(fetchListener);
        //Delete all saved files
        for (String path : filesToDelete) {
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsCode) {
            // Only the first result is checked. The toast asks the user to try again because the
            // action that needed the permission is not run again here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getActivity(), "Permissions Granted Now Try Again.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Permissions Are Required.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDownloadClicked(ChaptersModel chaptersModel) {

    }

    @Override
    public void onShareClicked(ChaptersModel chaptersModel) {

    }

    /**
     * Opens a chapter in the reader by first downloading its epub into the external cache. A null
     * or blank epub URL only shows a toast. Otherwise the dialog shows a spinner until Fetch
     * queues the request, and the reader is opened from the listener's onCompleted.
     */
    @Override
    public void onItemClicked(ChaptersModel chaptersModel) {
        Log.d(TAG, "onItemClicked: ");
        if (chaptersModel.getePub() == null || chaptersModel.getePub().trim().isEmpty()) {
            Toast.makeText(getContext(), "ePub File Not Found On Server For This Chapter.", Toast.LENGTH_SHORT).show();
        } else {
            dialog.show();
            dialog.setIndeterminate(true);
            // A fixed file name is used, and any earlier copy is deleted first, so each open
            // replaces the previous book in the cache.
            File file = new File(getContext().getExternalCacheDir(), "book.epub");
            if (file.exists())
                file.delete();

            final Request request = new Request(chaptersModel.getePub(), file.getPath());
            request.setPriority(Priority.HIGH);

            request.setNetworkType(NetworkType.ALL);
            // Only the latest listener is held in this field. Each listener acts on its own request
            // only, and removes itself when that request ends.
            fetchListener = new FetchListener() {
                @Override
                public void onWaitingNetwork(@NotNull Download download) {

                }

                @Override
                public void onQueued(@NotNull Download download, boolean b) {

                }

                @Override
                public void onProgress(@NotNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
                    // Fetch reports progress as a percentage, so the maximum is set to 100.
                    dialog.setProgress(download.getProgress());
                    dialog.setMax(100);
                }

                @Override
                public void onPaused(@NotNull Download download) {
                    // A paused download returns the dialog to an indeterminate spinner, because no
                    // progress is being made.
                    dialog.setIndeterminate(true);
                }

                @Override
                public void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable) {
                    // The listener is registered on the app-wide Fetch instance and so hears other
                    // downloads too; comparing ids makes the end events act only on this request.
                    if (download.getId() != request.getId()) return;
                    Log.d(TAG, "onError: " + error.getHttpResponse() + " " + throwable);
                    dialog.cancel();
                    dialog.dismiss();
                    Toast.makeText(getContext(), "Error Occurred While Opening ", Toast.LENGTH_SHORT).show();
                    ApplicationClass.fetch.removeListener(this);
                }

                @Override
                public void onCompleted(@NotNull Download download) {
                    if (download.getId() != request.getId()) return;
                    Log.d(TAG, "onCompleted: " + download.getFile());
                    // Builds the reader config from the saved one, or a new one if none is saved,
                    // allowing both scroll directions and turning text-to-speech off, and sets the
                    // fixed starting locator.
                    ReadLocator lastReadLocator = getLastReadLocator();
                    // The downloaded path is recorded so that onDestroy deletes the cached book.
                    filesToDelete.add(download.getFile());
                    Config config = AppUtil.getSavedConfig(getActivity().getApplicationContext());
                    if (config == null)
                        config = new Config();

                    config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);

                    config.setShowTts(false);
                    folioReader.setReadLocator(lastReadLocator);

                    File epubfile = new File(download.getFile());

                    // The dialog is closed before the reader opens, so it is not left over the
                    // reader.
                    dialog.cancel();
                    dialog.dismiss();
                    folioReader.setConfig(config, true)
                            .openBook(epubfile.getAbsolutePath());
                    // The listener removes itself once its request ends, so later downloads no
                    // longer reach it.
                    ApplicationClass.fetch.removeListener(this);
                }

                @Override
                public void onCancelled(@NotNull Download download) {
                    if (download.getId() != request.getId()) return;
                    dialog.cancel();
                    dialog.dismiss();
                    ApplicationClass.fetch.removeListener(this);
                }

                @Override
                public void onAdded(@NotNull Download download) {

                }

                @Override
                public void onResumed(@NotNull Download download) {

                }

                @Override
                public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {

                }

                @Override
                public void onDeleted(@NotNull Download download) {

                }

                @Override
                public void onRemoved(@NotNull Download download) {

                }

                @Override
                public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

                }
            };
            ApplicationClass.fetch.addListener(fetchListener);
            // Once the request is queued, cancelling the dialog cancels the download by
            // downloadId. That field is read when the cancel happens, so it targets the latest
            // request, and the dialog switches to percentage progress.
            ApplicationClass.fetch.enqueue(request, updatedRequest -> {
                dialog.setOnCancelListener(dialog -> {
                    ApplicationClass.fetch.cancel(downloadId);
                });
                dialog.setIndeterminate(false);
            }, error -> {
                //An error occurred enqueuing the request.
                dialog.cancel();
                dialog.dismiss();
                Toast.makeText(getContext(), "Error Occurred While Opening ", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(fetchListener);
            });
            // The id comes from the Request itself, so it is set right after the enqueue call.
            downloadId = request.getId();
        }
    }

    @Override
    public void onPdfClicked(ChaptersModel chaptersModel) {
        Log.d(TAG, "onPdfClicked: " + chaptersModel.getPdf());
        // Passes the chapter title and PDF URL as the "chapter" and "pdf" extras.
        Intent intent = new Intent(getActivity(), PDFActivity.class);
        intent.putExtra("chapter", chaptersModel.getChapterTitle());
        intent.putExtra("pdf", chaptersModel.getPdf());
        startActivity(intent);
    }

    @Override
    public void menuBtnClicked(ChaptersModel chaptersModel, View view) {
        // The popup is anchored to the tapped row's view, and its actions all act on that row's
        // model.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.downloadEpub:
                        // Saving is allowed when getAllowDownload is true, or otherwise while the
                        // stored "DOWNLOAD TIMES" count is below 3. With the count at 3 after
                        // three completed saves, only the toast shows. With no stored folder, the
                        // folder picker opens with code 10 and nothing is downloaded, so the user
                        // picks the action again after choosing a folder.
                        if (SharedPrefsManager.getAllowDownload(getContext())) {
                            if (Variables.getFolderUri(getContext()).trim().isEmpty())
                                Variables.openDocumentTree(getActivity(), 10);
                            else {
                                saveFile(Uri.parse(Variables.getFolderUri(getContext())), chaptersModel.getePub(), false);
                            }
                        } else {
                            if (SharedPrefsManager.getTime(getContext(), "DOWNLOAD TIMES") < 3) {
                                if (Variables.getFolderUri(getContext()).trim().isEmpty())
                                    Variables.openDocumentTree(getActivity(), 10);
                                else {
                                    saveFile(Uri.parse(Variables.getFolderUri(getContext())), chaptersModel.getePub(), false);
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.become_a_premium_user_to_download), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Returning true marks the menu click as handled.
                        return true;

                    case R.id.shareEpub:
                        shareFile(chaptersModel.getePub(), false);
                        return true;

                    case R.id.downloadPdf:
                        // Same rule as the epub branch, but it saves the PDF URL with pdf set to
                        // true.
                        if (SharedPrefsManager.getAllowDownload(getContext())) {
                            if (Variables.getFolderUri(getContext()).trim().isEmpty())
                                Variables.openDocumentTree(getActivity(), 10);
                            else {
                                saveFile(Uri.parse(Variables.getFolderUri(getContext())), chaptersModel.getPdf(), true);
                            }
                        } else {
                            if (SharedPrefsManager.getTime(getContext(), "DOWNLOAD TIMES") < 3) {
                                if (Variables.getFolderUri(getContext()).trim().isEmpty())
                                    Variables.openDocumentTree(getActivity(), 10);
                                else {
                                    saveFile(Uri.parse(Variables.getFolderUri(getContext())), chaptersModel.getPdf(), true);
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.become_a_premium_user_to_download), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;

                    case R.id.sharePDF:
                        shareFile(chaptersModel.getPdf(), true);
                        return true;

                    case R.id.openPDF:
                        Intent intent = new Intent(getActivity(), PDFActivity.class);
                        intent.putExtra("chapter", chaptersModel.getChapterTitle());
                        intent.putExtra("pdf", chaptersModel.getPdf());
                        startActivity(intent);

                        return true;

                    case R.id.removeBookmark:
                        removeBookmarks(chaptersModel);
                        return true;

                    default:
                        // Ids not listed above are left unhandled.
                        return false;
                }
            }
        });
        popupMenu.inflate(R.menu.popup_menu_no_bookmark);

        popupMenu.show();
    }

    /**
     * Removes the model from chaptersList, writes the remaining list back as the bookmark JSON,
     * then calls onResume to parse that JSON again and rebuild the adapter. The loading dialog is
     * shown and dismissed around the write on the same thread.
     */
    private void removeBookmarks(ChaptersModel chaptersModel) {
        alert.showDialog(getActivity());
        Gson gson = new Gson();
        chaptersList.remove(chaptersModel);
        String json = gson.toJson(chaptersList);
        SharedPrefsManager.setBookmark(getActivity(), json);
        alert.dismiss();
        Toast.makeText(getActivity(), "Bookmark Removed Successfully", Toast.LENGTH_SHORT).show();
        onResume();
    }

    /**
     * Downloads the file into the external cache as "book.pdf" or "book.epub", then offers it
     * through a send intent. The epub case uses the same cache file as onItemClicked and deletes
     * any earlier copy first. Shared files are not added to filesToDelete.
     */
    public void shareFile(String url, boolean pdf) {
        dialog.show();
        dialog.setIndeterminate(true);
        File file;
        if (pdf) {
            file = new File(getContext().getExternalCacheDir(), "book.pdf");
        } else {
            file = new File(getContext().getExternalCacheDir(), "book.epub");
        }
        if (file.exists())
            file.delete();

        final Request request = new Request(url, file.getPath());
        request.setPriority(Priority.HIGH);

        request.setNetworkType(NetworkType.ALL);
        fetchListener = new FetchListener() {
            @Override
            public void onWaitingNetwork(@NotNull Download download) {

            }

            @Override
            public void onQueued(@NotNull Download download, boolean b) {

            }

            @Override
            public void onProgress(@NotNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
                dialog.setProgress(download.getProgress());
                dialog.setMax(100);
            }

            @Override
            public void onPaused(@NotNull Download download) {
                dialog.setIndeterminate(true);
            }

            @Override
            public void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: " + error.getHttpResponse() + " " + throwable);
                dialog.dismiss();
                Toast.makeText(getContext(), "Failed To Prepare File To Share.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCompleted(@NotNull Download download) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onCompleted: " + download.getFile());

                // The cache file is exposed through a FileProvider whose authority is the package
                // name plus ".provider", and the read-grant flag lets the receiving app open it.
                // The MIME type follows the pdf flag.
                Uri uri = FileProvider.getUriForFile(getContext(),
                        getActivity().getApplicationContext()
                                .getPackageName() + ".provider", new File(download.getFile()));
                Intent intent = ShareCompat.IntentBuilder.from(getActivity())
                        .setStream(uri) // uri from FileProvider
                        .getIntent()
                        .setAction(Intent.ACTION_SEND)
                        .setData(uri)
                        .setType(pdf ? "application/pdf" : "application/epub+zip")
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, "Shared Via " + getString(R.string.app_name) + " App, Link : " + "https://play.google.com/store/apps/details?id=" + getContext().getPackageName())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                // The dialog is dismissed only after the send intent is started.
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCancelled(@NotNull Download download) {
                if (download.getId() != request.getId()) return;
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onAdded(@NotNull Download download) {

            }

            @Override
            public void onResumed(@NotNull Download download) {

            }

            @Override
            public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {

            }

            @Override
            public void onDeleted(@NotNull Download download) {

            }

            @Override
            public void onRemoved(@NotNull Download download) {

            }

            @Override
            public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

            }
        };
        ApplicationClass.fetch.addListener(fetchListener);
        // The queued callback wires the dialog's cancel to the latest downloadId and switches the
        // dialog to percentage progress, the same as in onItemClicked.
        ApplicationClass.fetch.enqueue(request, updatedRequest -> {
            dialog.setOnCancelListener(dialog -> {
                ApplicationClass.fetch.cancel(downloadId);
            });
            dialog.setIndeterminate(false);
        }, error -> {
            //An error occurred enqueuing the request.
            dialog.dismiss();
            Toast.makeText(getContext(), "Failed To Prepare File To Share.", Toast.LENGTH_SHORT).show();
            ApplicationClass.fetch.removeListener(fetchListener);
        });
        downloadId = request.getId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 matches each openDocumentTree call in this fragment; results for other codes, or
        // that are not RESULT_OK, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Log.d(TAG, "got uri: " + uri.toString());
                    // A decoded tree URI ending in ':' has nothing after the volume id, so it
                    // names a storage root. It is refused and the picker opens again.
                    if (Uri.decode(uri.toString()).endsWith(":")) {
                        Toast.makeText(getContext(), "Cannot use root folder! Please Select Another Folder", Toast.LENGTH_SHORT).show();
                        Variables.openDocumentTree(getActivity(), 10);
                        return;
                    }
                    // keep read/write access to the picked folder and remember it
                    getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // The stored URI is what menuBtnClicked reads back through getFolderUri to
                    // choose between the picker and saveFile.
                    Variables.setFolderUri(getContext(), uri.toString());
                }
            }
        }
    }

    /**
     * Creates a new document in the picked folder, named by the current time in milliseconds plus
     * ".pdf" or ".epub", and downloads into it. If the folder is missing, its permission is
     * released and the picker opens again with code 10. If the document can't be created or
     * written, only a toast shows.
     */
    private void saveFile(Uri uri, String url, boolean pdf) {
        DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), uri);
        // check the directory still exists or we had lost permission
        if (pickedDir == null || !pickedDir.exists()) {
            Log.d(TAG, "No Dir");
            Variables.releasePermissions(getContext(), uri);
            Toast.makeText(getContext(), "This Folder Is Deleted, please choose another!", Toast.LENGTH_SHORT).show();
            Variables.openDocumentTree(getActivity(), 10);
            return;
        }
        DocumentFile file;
        if (pdf) {
            file = pickedDir.createFile("*/*", System.currentTimeMillis() + ".pdf");
        } else {
            file = pickedDir.createFile("*/*", System.currentTimeMillis() + ".epub");
        }

        if (file == null || !file.canWrite()) {
            Log.d(TAG, "no file or cannot write");
            Toast.makeText(getContext(), "No file or cannot write!", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "file.uri = " + file.getUri().toString());
            // The download writes straight to the document's content URI, not to a plain file
            // path.
            downloadFile(url, file.getUri(), pdf);
        }

    }

    /**
     * Downloads into the content URI that saveFile created, with the same dialog handling as the
     * open and share flows. Only a completed download raises the "DOWNLOAD TIMES" count; errors
     * and cancellations leave it unchanged.
     */
    public void downloadFile(String url, Uri uri, boolean pdf) {
        dialog.show();
        dialog.setIndeterminate(true);

        final Request request = new Request(url, uri);
        request.setPriority(Priority.HIGH);

        request.setNetworkType(NetworkType.ALL);
        fetchListener = new FetchListener() {
            @Override
            public void onWaitingNetwork(@NotNull Download download) {

            }

            @Override
            public void onQueued(@NotNull Download download, boolean b) {

            }

            @Override
            public void onProgress(@NotNull Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
                dialog.setProgress(download.getProgress());
                dialog.setMax(100);
            }

            @Override
            public void onPaused(@NotNull Download download) {
                dialog.setIndeterminate(true);
            }

            @Override
            public void onError(@NotNull Download download, @NotNull Error error, @Nullable Throwable throwable) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onError: " + error.getHttpResponse() + " " + throwable);
                dialog.dismiss();
                Toast.makeText(getContext(), "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCompleted(@NotNull Download download) {
                if (download.getId() != request.getId()) return;
                Log.d(TAG, "onCompleted: " + download.getFile());
                dialog.dismiss();
                // Adds one to the count that menuBtnClicked compares with 3. For example, a count
                // of 2 becomes 3, and the next save is refused while getAllowDownload is false.
                SharedPrefsManager.setTime(getContext(), "DOWNLOAD TIMES", SharedPrefsManager.getTime(getContext(), "DOWNLOAD TIMES") + 1);
                Toast.makeText(getContext(), "File Saved Successfully.", Toast.LENGTH_SHORT).show();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onCancelled(@NotNull Download download) {
                if (download.getId() != request.getId()) return;
                dialog.cancel();
                dialog.dismiss();
                ApplicationClass.fetch.removeListener(this);
            }

            @Override
            public void onAdded(@NotNull Download download) {

            }

            @Override
            public void onResumed(@NotNull Download download) {

            }

            @Override
            public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {

            }

            @Override
            public void onDeleted(@NotNull Download download) {

            }

            @Override
            public void onRemoved(@NotNull Download download) {

            }

            @Override
            public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

            }
        };
        ApplicationClass.fetch.addListener(fetchListener);
        ApplicationClass.fetch.enqueue(request, updatedRequest -> {
            dialog.setOnCancelListener(dialog -> {
                ApplicationClass.fetch.cancel(downloadId);
            });
            dialog.setIndeterminate(false);
        }, error -> {
            //An error occurred enqueuing the request.
            dialog.dismiss();
            Toast.makeText(getContext(), "Failed To Prepare File To Download.", Toast.LENGTH_SHORT).show();
            ApplicationClass.fetch.removeListener(fetchListener);
        });
        downloadId = request.getId();
    }

}
