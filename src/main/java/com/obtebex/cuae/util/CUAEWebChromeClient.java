/*
 * Chrome client for a fragment-hosted WebView that handles pop-up windows, file uploads,
 * geolocation prompts and console logging. onCreateWindow builds a child WebView, adds it to the
 * opener's parent and hands it back through the WebViewTransport message. That child's WebClient
 * sends statement URLs to PdfUtil with a Referer and the site's cookies, and loads every other URL
 * in place. File choosing stores the callback and starts an activity for result from the fragment,
 * whose result handling must pass the outcome back through onReceiveValueCallbackResult for the
 * old path, or read getFilePathCallback and getCameraPhotoPath for the newer one.
 */
package com.obtebex.cuae.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CUAEWebChromeClient extends WebChromeClient {

    public static final String TAG = "CUAEWebChromeClient";

    //Used when device is Lollipop or Higher
    public static final int FILECHOOSER_RESULTCODE_LOLLIPOP = 43;

    public static final int FILECHOOSER_RESULTCODE = 42;

    //Used to fetch/capture Image from Camera
    public static final int CAMERA_RESULTCODE = 5432;

    /**
     * Each *_URL constant is "host/path". matchesHostAndPath splits it at the first slash, so
     * a.net/p/q becomes host a.net with path prefix /p/q.
     */
    private static final String COMPASS_URL = "mobicint.net/api/v1/aef";
    private static final String COMPASS_REFERER_URL = "https://www.mobicint.net/aef/statements";
    private static final String COMPASS_BASE_URL = "https://www.mobicint.net";
    private static final String MEMBER_FIRST_URL = "mobicint.net/api/v1/mbc";
    private static final String MEMBER_FIRST_REFERER_URL = "https://www.mobicint.net/mbc/statements";
    private static final String MEMBER_FIRST_BASE_URL = "https://mobicint.net";

    /**
     * The NH host is taken from NH_BASE_URL with Uri.parse on every check, and NH_STATEMENT_PATH
     * is matched as a path prefix.
     */
    private final String NH_STATEMENT_PATH = "/examplecu/Account/Handlers/StatementView.ashx";
    private final String NH_REFERER_LINK = "https://www.branch.example/examplecu/Account/Handlers/";
    private final String NH_BASE_URL = "https://www.branch.example/";


    //Use this only for receiving "old" file from WebView choosing
    private ValueCallback<Uri> valueCallback;

    //Use this only for storing uri 'callback' for "new" file from WebView choosing
    private ValueCallback<Uri[]> filePathCallback;

    private String mCameraPhotoPath;

    private Fragment fragment;

    /**
     * Set in onCreateWindow to the opener's parent and used by WebClient as the container for the
     * PDF viewer. WebClient is only attached to child windows created there, so this field is set
     * before it is read.
     */
    private ViewGroup parent;

    /**
     * Static, so it holds the last window opened by any instance; isWebViewVisible reads it, and
     * onCloseWindow clears it when that window closes.
     */
    private static WebView childView;

    public CUAEWebChromeClient(Fragment fragment) {
        setFragment(fragment);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d(TAG, "onCreateWindow.  Dialog:" + isDialog);
        parent = (ViewGroup) view.getParent();
        childView = new WebView(view.getContext());
        childView.getSettings().setSupportMultipleWindows(false);
        childView.getSettings().setPluginState(WebSettings.PluginState.ON);
        childView.getSettings().setAllowFileAccess(true);
        WebViewUtil.setupWebViewSettings(childView, null, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        childView.setLayoutParams(params);

        //Apply the WebClientClass to the view so statement requests get the Referer and cookie headers
        childView.setWebViewClient(new WebClient());
        CookieManager.getInstance().setAcceptCookie(true);
        // For onCreateWindow, resultMsg.obj is the WebViewTransport that the new WebView has to be
        // placed in.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        // The child is added to the same container as the opener, so it appears alongside the
        // opener rather than replacing it.
        parent.addView(childView);
        resultMsg.sendToTarget();
        return true;
    }

    public class WebClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SSLErrorUtil.logError(getFragment().getActivity(), error);
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Statement URLs are passed to PdfUtil with the site's Referer and cookies. Any other URL
         * is loaded into the same view. Always returns true, as the URL is handled here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The first matching rule wins. The first two open the PDF inside parent, while the NH
            // statement is downloaded through the view's context. Each request sends the cookies
            // stored for that site's base URL.
            Map<String, String> extraRequestHeaders = new HashMap<String, String>();
            if (matchesHostAndPath(url, COMPASS_URL)) {
                extraRequestHeaders.put("Referer", COMPASS_REFERER_URL);
                extraRequestHeaders.put("cookie", CookieManager.getInstance().getCookie(COMPASS_BASE_URL));
                PdfUtil.openPdfFromUrl(parent, url, getFragment().getActivity(), extraRequestHeaders, view);
            } else if (matchesHostAndPath(url, MEMBER_FIRST_URL)) {
                extraRequestHeaders.put("Referer", MEMBER_FIRST_REFERER_URL);
                extraRequestHeaders.put("cookie", CookieManager.getInstance().getCookie(MEMBER_FIRST_BASE_URL));
                PdfUtil.openPdfFromUrl(parent, url, getFragment().getActivity(), extraRequestHeaders, view);
            } else if (isStatementUrl(url, Uri.parse(NH_BASE_URL).getHost(), NH_STATEMENT_PATH)) {
                extraRequestHeaders.put("Referer", NH_REFERER_LINK);
                extraRequestHeaders.put("cookie", CookieManager.getInstance().getCookie(NH_BASE_URL));
                PdfUtil.downloadPdfFromUrl(view.getContext(), url, extraRequestHeaders);
            } else {
                view.loadUrl(url);
            }

            return true;
        }
    }

    /**
     * hostAndPath must contain a slash, because indexOf returns -1 without one and substring would
     * then throw.
     */
    private static boolean matchesHostAndPath(String url, String hostAndPath) {
        int slash = hostAndPath.indexOf('/');
        return isStatementUrl(url, hostAndPath.substring(0, slash), hostAndPath.substring(slash));
    }

    private static boolean isStatementUrl(String url, String expectedHost, String expectedPath) {
        if (url == null || expectedHost == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || path == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String hostToMatch = expectedHost.toLowerCase(Locale.ROOT);
        return (host.equals(hostToMatch) || host.endsWith("." + hostToMatch)) && path.startsWith(expectedPath);
    }

    /**
     * Reads the static child window, so the answer reflects the last window opened by any
     * instance.
     */
    public static boolean isWebViewVisible() {
        return childView != null && childView.getVisibility() == View.VISIBLE;
    }

    /**
     * If the PDF viewer is showing, only it is removed and the child window stays. Otherwise the
     * closed window is hidden, removed and destroyed.
     */
    @Override
    public void onCloseWindow(WebView view) {
        Log.d(TAG, "onCloseWindow");
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            // While the PDF viewer is showing, a close request removes only the viewer from the
            // closing view's parent. A later close then removes the window itself.
            if (PdfUtil.getPdfView() != null && PdfUtil.isPdfViewerVisible()) {
                PdfUtil.getPdfView().setVisibility(View.GONE);
                ((ViewGroup) parent).removeView(PdfUtil.getPdfView());
            } else {
                view.setVisibility(View.GONE);
                ((ViewGroup) parent).removeView(view);
                view.destroy();
                // The static field is cleared only when the closed view is the latest child, so
                // closing an older window keeps the newer one.
                if (childView == view) {
                    childView = null;
                }
            }
        }
    }

    //Return the result of the activity to the stored onReceiveValue callback
    public void onReceiveValueCallbackResult(int resultCode, Intent intent) {
        // The callback is invoked even on cancel or with no data, with a null Uri, and is then
        // cleared so a second result cannot reach it.
        if (getValueCallback() != null) {
            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            getValueCallback().onReceiveValue(result);
            setValueCallback(null);
        } else {
            Log.e(TAG, "stored ValueCallback is null -- that should not have happened");
        }
    }

    //Called by WebViews before Lollipop; the result comes back through onReceiveValueCallbackResult
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        setValueCallback(uploadMsg);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty or null accept type falls back to every MIME type.
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        getFragment().startActivityForResult(Intent.createChooser(intent, null), FILECHOOSER_RESULTCODE);
    }

    /**
     * Offers a camera capture beside the picker. The photo's Uri is kept in mCameraPhotoPath, for a
     * result that comes back without data.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        setFilePathCallback(filePathCallback);
        // insert creates an empty MediaStore image row whose Uri becomes the camera's output
        // target. If insert returns null, mCameraPhotoPath holds the text "null".
        Uri photoUri = webView.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        mCameraPhotoPath = String.valueOf(photoUri);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), null);
        // The camera intent is offered as an initial option next to the picker built from
        // fileChooserParams.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        // Returning true tells WebView that this client now owns filePathCallback and will answer
        // it once the fragment receives the result.
        getFragment().startActivityForResult(chooser, FILECHOOSER_RESULTCODE_LOLLIPOP);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // When the fragment is detached no dialog is shown and the callback is left unanswered.
        if (getFragment().getActivity() != null) {
            DialogUtil.showLocationPermissionDialog(getFragment().getActivity(), origin, callback);
        }
    }

    public void setFilePathCallback(ValueCallback<Uri[]> callback) {
        this.filePathCallback = callback;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public String getCameraPhotoPath() {
        return mCameraPhotoPath;
    }

    private ValueCallback<Uri> getValueCallback() {
        return this.valueCallback;
    }

    private void setValueCallback(ValueCallback<Uri> valueCallback) {
        this.valueCallback = valueCallback;
    }

    private Fragment getFragment() {
        return this.fragment;
    }

    private void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(TAG, "console message: " + consoleMessage.message());
        // The message is forwarded to the older overload so that both log it. Returning true marks
        // the message as handled.
        onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
        return true;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.d(TAG, "console message2: " + message);
    }
}
