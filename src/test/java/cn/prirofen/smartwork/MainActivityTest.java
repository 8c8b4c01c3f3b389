/*
 * Robolectric tests that launch the app's launcher activity, take the WebView and WebViewClient
 * from its bridge, then call the client's error callbacks with hand-built requests, errors and
 * responses. Each check reads what the shadow WebView recorded. A fresh activity is built before
 * every test, so each starts with START_URL already loaded and no data page shown.
 */
package cn.prirofen.smartwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START_URL = "https://app.example/m/";

    private WebView webView;
    private WebViewClient client;

    @Before
    public void startFromLauncher() throws Exception {
        // A current WebView package is given to the shadow before the activity is built, because
        // setup() below creates the bridge and its WebView.
        PackageInfo deviceWebView = new PackageInfo();
        deviceWebView.packageName = "com.google.android.webview";
        deviceWebView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(deviceWebView);

        // The activity class comes from the manifest's launcher intent, so the cast to
        // MainActivity below fails if the launcher points at another class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.prirofen.smartwork");
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        webView = ((MainActivity) activity).getBridge().getWebView();
        client = webView.getWebViewClient();
    }

    @Test
    public void launcherOpensStartUrlWithMainActivityClient() {
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        // The client must directly extend BridgeWebViewClient and be declared inside MainActivity.
        assertSame(BridgeWebViewClient.class, client.getClass().getSuperclass());
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
    }

    @Test
    public void mainFrameFailureShowsRetryPage() {
        client.onReceivedError(webView, request(true), ERROR);

        // The retry page is read from the most recent loadDataWithBaseURL call.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>网络好像断了</h1>"));
        // The countdown element with id sec must start at 5.
        assertTrue(page.contains("id=\"sec\">5</div>"));
        assertTrue(page.contains(">立即重试</button>"));
        // Retry appends a timestamp query, so each retry requests a distinct URL rather than the
        // one that failed.
        assertTrue(page.contains("location.href='" + START_URL + "?r='+Date.now()"));
    }

    @Test
    public void mainFrameServerErrorShowsRetryPageWithStatus() {
        client.onReceivedHttpError(webView, request(true), response(503));

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h1>服务正在重启（HTTP 503）</h1>"));
    }

    @Test
    public void retryPageThatCannotLoadFallsBackToStartUrl() {
        // This WebView throws from loadDataWithBaseURL, so the retry page can never be shown; the
        // shadow still records loadUrl calls.
        WebView failing = new WebView(webView.getContext()) {
            @Override
            public void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
                throw new IllegalStateException("renderer gone");
            }
        };
        client.onReceivedError(failing, request(true), ERROR);

        // The client is expected to catch the failure and load START_URL instead.
        assertEquals(START_URL, shadowOf(failing).getLastLoadedUrl());
    }

    @Test
    public void otherFailuresLeaveThePage() {
        // A failed subresource, a main-frame 404 and a subresource 502 must all be ignored.
        client.onReceivedError(webView, request(false), ERROR);
        client.onReceivedHttpError(webView, request(true), response(404));
        client.onReceivedHttpError(webView, request(false), response(502));

        // Null means loadDataWithBaseURL was never called, and the last loaded URL is still the
        // one from startup.
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    private static final WebResourceError ERROR = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(mainFrame ? START_URL : START_URL + "app.js"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceResponse response(int status) {
        // The body stream is null, and the reason phrase is built from the status, e.g. 503 gives
        // "HTTP 503".
        return new WebResourceResponse("text/html", "UTF-8", status, "HTTP " + status, Map.of(), null);
    }
}
