/*
 * Drives CUAEWebChromeClient inside a Robolectric activity. It covers pop-up windows opened and
 * closed over a page layout, console logging, statement links in pop-ups, a statement PDF fetched
 * from a local HTTP server and shown over the pop-up, SSL errors, the location prompt and both
 * file chooser paths. setUp builds a FragmentActivity with a fragment that owns the client and a
 * LinearLayout page that holds the main WebView, and it configures that WebView through
 * WebViewUtil. File chooser results return through the fragment's onActivityResult to the client.
 */
package com.obtebex.cuae.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CUAEWebChromeClientTest {

    /** Hands file-chooser results back as the README's example does. */
    public static class PageFragment extends Fragment {
        CUAEWebChromeClient chromeClient;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The legacy chooser result goes straight to the client, which answers the callback it
            // stored.
            if (requestCode == CUAEWebChromeClient.FILECHOOSER_RESULTCODE) {
                chromeClient.onReceiveValueCallbackResult(resultCode, data);
            } else if (requestCode == CUAEWebChromeClient.FILECHOOSER_RESULTCODE_LOLLIPOP && chromeClient.getFilePathCallback() != null) {
                // With no returned data, the result falls back to the camera photo path the client
                // recorded when the chooser opened.
                Uri result = data != null && data.getData() != null ? data.getData() : Uri.parse(chromeClient.getCameraPhotoPath());
                // A result other than RESULT_OK answers null instead of a one-element array.
                chromeClient.getFilePathCallback().onReceiveValue(resultCode == Activity.RESULT_OK ? new Uri[]{result} : null);
                // Clearing the callback keeps a later result from answering the same request
                // twice.
                chromeClient.setFilePathCallback(null);
            }
        }
    }

    private FragmentActivity activity;
    private CUAEWebChromeClient client;
    private LinearLayout page;
    private WebView webView;
    /**
     * Collects the message.obj of every message the pop-up handler receives, so tests can count
     * deliveries.
     */
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PageFragment fragment = new PageFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        page = new LinearLayout(activity);
        webView = new WebView(activity);
        page.addView(webView);
        // The fragment and the test share one client instance, so results routed through
        // onActivityResult reach the client under test.
        client = fragment.chromeClient = new CUAEWebChromeClient(fragment);
        WebViewUtil.setupWebViewSettings(webView, new WebViewClient(), client);
    }

    private WebView openPopUp() {
        // The transport is the message payload through which the client hands back the new
        // WebView.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Handler handler = new Handler(Looper.getMainLooper(), message -> delivered.add(message.obj));
        // isDialog is false and isUserGesture is true; the client must accept the window.
        assertTrue(client.onCreateWindow(webView, false, true, Message.obtain(handler, 1, transport)));
        // Idling the main looper delivers any message sent to the handler, so the transport
        // carries its WebView before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return transport.getWebView();
    }

    @Test
    public void popUpWindowOpensAndCloses() {
        WebView child = openPopUp();

        // The pop-up is expected as the page's second child, right after the main WebView.
        assertSame(child, page.getChildAt(1));
        assertEquals(1, delivered.size());
        assertTrue(child.getSettings().getJavaScriptEnabled());
        // The pop-up itself must not allow further windows.
        assertFalse(child.getSettings().supportMultipleWindows());
        assertSame(client, child.getWebChromeClient());
        assertTrue(child.getWebViewClient() instanceof CUAEWebChromeClient.WebClient);
        assertTrue(CUAEWebChromeClient.isWebViewVisible());

        // A second pop-up checks that closing one window leaves the other attached and still
        // counted as visible.
        WebView second = openPopUp();
        client.onCloseWindow(child);
        assertEquals(View.GONE, child.getVisibility());
        assertNull(child.getParent());
        // Closing hides, detaches and destroys only the window passed in.
        assertTrue(shadowOf(child).wasDestroyCalled());
        assertSame(page, second.getParent());
        assertTrue(CUAEWebChromeClient.isWebViewVisible());
        client.onCloseWindow(second);
        // Visibility reads false only after the last pop-up closes.
        assertFalse(CUAEWebChromeClient.isWebViewVisible());
    }

    @Test
    public void consoleMessageIsLoggedAndHandled() {
        // Returning true tells WebView that the message was handled.
        assertTrue(client.onConsoleMessage(new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(ShadowLog.getLogsForTag(CUAEWebChromeClient.TAG).stream().anyMatch(log -> log.msg.contains("hello")));
    }

    @Test
    public void statementLinkIsDownloadedWithItsRefererAndOtherLinksLoad() {
        WebView child = openPopUp();
        WebViewClient popUpClient = child.getWebViewClient();
        // A statement handler URL on the expected host over HTTPS; the http and evilwww variants
        // below must not match it.
        String statement = "https://www.branch.example/examplecu/Account/Handlers/StatementView.ashx?id=7";

        assertTrue(popUpClient.shouldOverrideUrlLoading(child, statement));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(statement), shadowOf(request).getUri());
        // The Referer is the statement URL cut after its last slash, which drops
        // StatementView.ashx?id=7.
        assertTrue(shadowOf(request).getRequestHeaders().stream().anyMatch(header -> header.first.equals("Referer")
                && header.second.equals("https://www.branch.example/examplecu/Account/Handlers/")));
        // The statement is downloaded, not loaded into the pop-up.
        assertNull(shadowOf(child).getLastLoadedUrl());

        // A change of scheme or of host makes the link load in the pop-up instead, and no further
        // download is queued.
        for (String other : new String[]{statement.replace("https:", "http:"), statement.replace("www.", "evilwww.")}) {
            assertTrue(popUpClient.shouldOverrideUrlLoading(child, other));
            assertEquals(other, shadowOf(child).getLastLoadedUrl());
        }
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void statementPdfIsShownOverThePopUpUntilClosed() throws Exception {
        // A minimal PDF with two page objects, so the viewer should build two page views.
        byte[] pdf = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
        // Port 0 picks a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/statement", exchange -> {
            // The PDF is returned only when both headers arrive. Anything else gets 403, which the
            // fetch treats as a failure, so the polling below would time out.
            boolean expected = "https://site.example/statements".equals(exchange.getRequestHeaders().getFirst("Referer"))
                    && "session=1".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(expected ? 200 : 403, expected ? pdf.length : -1);
            exchange.getResponseBody().write(expected ? pdf : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            WebView child = openPopUp();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/statement";
            // The header named cookie in lower case still matches getFirst("Cookie") on the
            // server, since those header names are compared without regard to case.
            PdfUtil.openPdfFromUrl(page, url, activity, Map.of("Referer", "https://site.example/statements", "cookie", "session=1"), child);

            // The fetch runs on its own thread and posts the view build to the main looper. The
            // test therefore polls for up to ten seconds, idling the looper between 20 ms sleeps.
            long deadline = System.currentTimeMillis() + 10_000;
            // Waits until the view has been created and also attached to page.
            while (PdfUtil.getPdfView() == null || PdfUtil.getPdfView().getParent() != page) {
                assertTrue("no PDF view shown", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The scroll view's only child is the column of pages, with one ImageView per PDF
            // page.
            assertEquals(2, ((ViewGroup) ((ViewGroup) PdfUtil.getPdfView()).getChildAt(0)).getChildCount());
            assertTrue(PdfUtil.isPdfViewerVisible());

            // Closing the pop-up while a PDF shows removes the PDF view first; the pop-up itself
            // is expected to stay attached to page here.
            client.onCloseWindow(child);
            assertNull(PdfUtil.getPdfView().getParent());
            assertSame(page, child.getParent());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sslErrorIsLoggedAndTheLoadCancelled() {
        WebView child = openPopUp();
        // A one-element array lets the anonymous handler record the cancel call.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };

        // Only cancellation and the logged URL are checked.
        child.getWebViewClient().onReceivedSslError(child, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("to", "by", "", ""), "https://bad.example/"));

        // The load must be cancelled, not proceeded.
        assertTrue(cancelled[0]);
        assertTrue(ShadowLog.getLogsForTag(SSLErrorUtil.TAG).get(0).msg.contains("https://bad.example/"));
    }

    @Test
    public void locationPromptAsksAndAnswers() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        // Each prompt opens a dialog. The positive button allows and the negative button denies,
        // and neither retains the choice.
        client.onGeolocationPermissionsShowPrompt("https://a.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        client.onGeolocationPermissionsShowPrompt("https://b.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idled so that any posted work from the clicks completes before the answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://a.example true false", "https://b.example false false"), answers);

        // A client on a fragment attached to no activity is expected to show no dialog, which
        // leaves the count at two.
        new CUAEWebChromeClient(new Fragment()).onGeolocationPermissionsShowPrompt("https://c.example", callback);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void openFileChooserAnswersTheStoredCallbackOnce() {
        List<Uri> results = new ArrayList<>();
        Uri picked = Uri.parse("content://files/1");

        // On the legacy path the client starts an activity for result that wraps an
        // ACTION_GET_CONTENT intent of the requested type.
        client.openFileChooser(results::add, "image/*", "");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // This result goes through the fragment's onActivityResult, which answers the callback
        // with picked.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A second direct delivery must add nothing, because the callback is answered only once.
        client.onReceiveValueCallbackResult(Activity.RESULT_OK, new Intent().setData(picked));

        // Null type and capture arguments are accepted; the cancelled result below answers null.
        client.openFileChooser(results::add, null, null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The first entry is picked, from the first chooser, and the second is null, from the
        // cancelled one.
        assertEquals(Arrays.asList(picked, null), results);
    }

    @Test
    public void showFileChooserOffersTheCameraBesideThePicker() {
        List<Uri[]> results = new ArrayList<>();
        Uri picked = Uri.parse("content://files/2");
        // Minimal chooser parameters whose createIntent asks for any file type.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };

        assertTrue(client.onShowFileChooser(webView, results::add, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent is offered as the first initial intent beside the picker, and it
        // writes to the path the client reports.
        Intent camera = ((Intent[]) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(client.getCameraPhotoPath(), String.valueOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // Picked data takes priority over the camera path, which gives a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, results.size());
        assertEquals(picked, results.get(0)[0]);
    }
}
