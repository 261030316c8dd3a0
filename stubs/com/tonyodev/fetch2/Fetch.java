// Stand-in for the Fetch 2 download library (com.tonyodev.fetch2, not served): written for this app.
package com.tonyodev.fetch2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small download manager: each enqueued request is fetched over HTTP on a thread of its own,
 * into a file path or through the ContentResolver into a content Uri. Every added listener hears
 * every download, on the main thread.
 */
public class Fetch {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only the ids of running downloads are kept, in memory, unlike Fetch 2, which keeps its
     * downloads in a database across app restarts.
     */
    private final Set<Integer> running = ConcurrentHashMap.newKeySet();
    private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();

    public Fetch(Context context) {
        this.context = context.getApplicationContext();
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    /** Answers on the main thread: the request when it is queued, an error when its url is not one. */
    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onFailed) {
        try {
            new URL(request.url);
        } catch (MalformedURLException e) {
            mainHandler.post(() -> onFailed.call(new Error(-1)));
            return;
        }
        Download download = new Download(request);
        running.add(request.getId());
        mainHandler.post(() -> onEnqueued.call(request));
        tell(listener -> listener.onAdded(download));
        tell(listener -> listener.onQueued(download, false));
        // Each download starts at once on a thread of its own, unlike Fetch 2, which queues
        // requests and runs only as many at a time as its concurrent limit allows.
        new Thread(() -> run(download), "Fetch").start();
    }

    /** Stops the running download with this id; its partial file is removed. */
    public void cancel(int id) {
        if (running.contains(id)) cancelled.add(id);
    }

    private void run(Download download) {
        Request request = download.request;
        int id = request.getId();
        HttpURLConnection connection = null;
        try {
            tell(listener -> listener.onStarted(download, Collections.emptyList(), 1));
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                tell(listener -> listener.onError(download, new Error(code), null));
                return;
            }
            download.total = connection.getContentLengthLong();
            boolean stopped = false;
            long start = System.nanoTime();
            try (InputStream in = connection.getInputStream(); OutputStream out = open(request)) {
                byte[] buffer = new byte[8192];
                int read;
                int lastProgress = Integer.MIN_VALUE;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled.contains(id)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                    // Progress is reported each time the whole percent changes, not on Fetch 2's
                    // timed reporting interval; with an unknown size getProgress stays -1, so only
                    // the first chunk reports.
                    if (download.getProgress() != lastProgress) {
                        lastProgress = download.getProgress();
                        long millis = Math.max(1, (System.nanoTime() - start) / 1_000_000);
                        long bytesPerSecond = download.downloaded * 1000 / millis;
                        long eta = download.total > 0 && bytesPerSecond > 0
                                ? (download.total - download.downloaded) * 1000 / bytesPerSecond : -1;
                        tell(listener -> listener.onProgress(download, eta, bytesPerSecond));
                    }
                }
            }
            if (stopped) {
                delete(request);
                tell(listener -> listener.onCancelled(download));
            } else {
                tell(listener -> listener.onCompleted(download));
            }
        } catch (IOException e) {
            tell(listener -> listener.onError(download, new Error(-1), e));
        } finally {
            running.remove(id);
            cancelled.remove(id);
            if (connection != null) connection.disconnect();
        }
    }

    private OutputStream open(Request request) throws IOException {
        if (request.filePath != null) return new FileOutputStream(request.filePath);
        OutputStream out = context.getContentResolver().openOutputStream(request.fileUri);
        if (out == null) throw new IOException("Cannot write " + request.fileUri);
        return out;
    }

    private void delete(Request request) {
        if (request.filePath != null) {
            new File(request.filePath).delete();
            return;
        }
        try {
            DocumentsContract.deleteDocument(context.getContentResolver(), request.fileUri);
        } catch (Exception e) {
            // the partial document could not be removed
        }
    }

    /** Hands the event to every listener on the main thread. */
    private void tell(Func<FetchListener> event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) event.call(listener);
        });
    }
}
