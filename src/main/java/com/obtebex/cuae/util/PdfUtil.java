/*
 * Fetches or downloads a PDF with request headers such as a referer and cookies, and can render it
 * page by page into bitmaps shown in a scroll view. openPdfFromUrl fetches on a new thread, writes
 * the bytes to one cache file and then hops to the UI thread to build the view. downloadPdfFromUrl
 * hands the same URL and headers to the system DownloadManager instead. The view last built is
 * kept in a static field, so other code can find it, check whether it is visible or remove it.
 */
package com.obtebex.cuae.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Shows statement PDFs over a pop-up window, or hands them to the DownloadManager.
 */
public class PdfUtil {

    public static final String TAG = "PdfUtil";

    /**
     * Passed to guessFileName so that a URL without a file name still gets a name with a .pdf
     * extension.
     */
    private static final String PDF_MIME_TYPE = "application/pdf";

    // The PDF view last shown; onCloseWindow removes it before the pop-up
    private static View pdfView;

    /**
     * Fetches url with the extra headers off the UI thread into the activity's cache dir, then
     * shows its pages in a scrolling view that fills parent. A failed fetch is logged and shows
     * nothing.
     */
    public static void openPdfFromUrl(ViewGroup parent, String url, Activity activity, Map<String, String> extraHeaders, WebView webView) {
        // Every call writes to the same cache file name, so a later fetch replaces the earlier
        // statement.
        File file = new File(activity.getCacheDir(), "statement.pdf");
        // Network I/O must stay off the UI thread; only showPdf, which builds views, is posted
        // back with runOnUiThread.
        new Thread(() -> {
            try {
                fetch(url, extraHeaders, file);
                activity.runOnUiThread(() -> showPdf(parent, activity, file));
            } catch (IOException e) {
                // A failed fetch leaves the screen and pdfView as they were.
                Log.e(TAG, "could not fetch the statement " + url, e);
            }
        }).start();
    }

    private static void fetch(String url, Map<String, String> extraHeaders, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            forEachHeader(extraHeaders, connection::setRequestProperty);
            // Any status other than 200 is thrown as an IOException, so an error body never
            // reaches the cache file or the renderer.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING is needed because the cache file usually exists from an earlier
                // fetch; without it Files.copy throws.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Runs on success and on failure alike, so the connection is released either way.
            connection.disconnect();
        }
    }

    // Leaves out headers without a value: CookieManager gives null where there is no cookie
    private static void forEachHeader(Map<String, String> extraHeaders, BiConsumer<String, String> addHeader) {
        extraHeaders.forEach((name, value) -> {
            if (value != null) {
                addHeader.accept(name, value);
            }
        });
    }

    private static void showPdf(ViewGroup parent, Context context, File file) {
        LinearLayout pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        // try-with-resources closes the renderer and its file descriptor once every page is drawn.
        // Each page is closed before the next is opened, because PdfRenderer allows only one open
        // page at a time.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // One bitmap per page at the page's size in points. For example, a US Letter
                    // page gives a 612 by 792 bitmap, so memory grows with the page count.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // the renderer draws on a transparent bitmap
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(context);
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    // Full width with wrapped height, together with adjustViewBounds, keeps each
                    // page's aspect ratio when it is scaled to the parent's width.
                    pages.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        } catch (IOException e) {
            // An unreadable file is logged and the method returns before pdfView is set or
            // anything is added to parent.
            Log.e(TAG, "could not open the statement " + file, e);
            return;
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.DKGRAY);
        scrollView.addView(pages);
        // Set before the view is added, so that getPdfView and isPdfViewerVisible see the new view
        // from here on.
        pdfView = scrollView;
        parent.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Saves url with the extra headers in the public Downloads directory, with a notification when
     * it completes.
     */
    public static void downloadPdfFromUrl(Context context, String url, Map<String, String> extraHeaders) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        forEachHeader(extraHeaders, request::addRequestHeader);
        // The file name is taken from the URL, with a generated .pdf name as the fallback.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, PDF_MIME_TYPE));
        // The notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    public static View getPdfView() {
        return pdfView;
    }

    /**
     * False before any PDF has been shown, and false when the last one has been hidden.
     */
    public static boolean isPdfViewerVisible() {
        return pdfView != null && pdfView.getVisibility() == View.VISIBLE;
    }
}
