/*
 * Keeps the Capacitor bridge's WebView client behaviour and adds a retry screen when the main page
 * cannot load. Main-frame network errors and main-frame responses with status 500 or higher
 * replace the page with an inline HTML card. The card counts down 5 seconds and then reloads
 * START_URL. If building or loading that card throws, the code loads START_URL directly instead.
 */
package cn.prirofen.smartwork;

import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * 网络不稳不白屏：
 *   ① 主框架加载失败 → 本地重试页（非白屏）
 *   ② 服务返回 5xx → 同样显示重试页，5 秒后自动重连
 */
public class MainActivity extends BridgeActivity {

    /**
     * Absolute address that every retry, whether automatic, by button or by fallback, navigates
     * to.
     */
    private static final String START_URL = "https://app.example/m/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before getBridge() is used, because the superclass sets up the bridge and its
        // WebView here.
        super.onCreate(savedInstanceState);
        // If installing the custom client throws, the WebView keeps whatever client it already had
        // and the app runs without the retry page.
        try {
            // Subclasses the bridge's own client and calls super in each override, so the bridge's
            // normal handling still runs before the retry logic.
            getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Failed subresources such as images or scripts do not replace the whole page;
                    // only a failed top-level document does.
                    if (request != null && request.isForMainFrame()) {
                        showRetryPage(view, "网络好像断了");
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Client errors (4xx) pass through untouched. A 503, for example, shows the
                    // heading "服务正在重启（HTTP 503）".
                    if (request != null && request.isForMainFrame() && errorResponse != null
                            && errorResponse.getStatusCode() >= 500) {
                        showRetryPage(view, "服务正在重启（HTTP " + errorResponse.getStatusCode() + "）");
                    }
                }
            });
        } catch (Throwable ignored) {
            // 出问题也别影响正常使用
        }
    }

    private void showRetryPage(final WebView view, final String message) {
        try {
            // The script starts n at 5 and decrements it once per second, so the counter shows 4,
            // 3, 2, 1. When n reaches 0, it calls go(). go() clears the interval first so that a
            // button press cannot trigger a second navigation. It appends ?r= with the current
            // time, which gives each retry a distinct URL.
            String html = "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<title>示例应用</title><style>"
                + "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;"
                + "justify-content:center;background:#f5f7fa;font-family:-apple-system,BlinkMacSystemFont,"
                + "'PingFang SC','Microsoft YaHei',sans-serif;color:#1f2937}"
                + ".card{width:86%;max-width:420px;background:#fff;border-radius:20px;padding:36px 28px 28px;"
                + "text-align:center;box-shadow:0 8px 30px rgba(15,23,42,.08)}"
                + ".logo{font-size:52px;line-height:1}h1{margin:18px 0 8px;font-size:21px;color:#2563eb}"
                + "p{margin:6px 0;font-size:14px;color:#6b7280;line-height:1.7}"
                + ".big{margin:16px 0 2px;font-size:34px;font-weight:700;color:#2563eb}"
                + ".btn{display:inline-block;margin-top:18px;background:#2563eb;color:#fff;border:0;"
                + "border-radius:44px;padding:13px 40px;font-size:16px}"
                + ".foot{margin-top:18px;font-size:12px;color:#b0b6c0}</style></head><body>"
                + "<div class=\"card\"><div class=\"logo\">🛠️</div><h1>" + message + "</h1>"
                + "<p>正在自动重连，你的数据都很安全。</p><p>通常 <b>1 分钟内</b>就能恢复。</p>"
                + "<div class=\"big\" id=\"sec\">5</div><p>秒后自动重试</p>"
                + "<button class=\"btn\" onclick=\"go()\">立即重试</button>"
                + "<div class=\"foot\">一直打不开请稍后再试，或联系管理员</div></div>"
                + "<script>var n=5,t;function go(){clearInterval(t);location.href='" + START_URL + "?r='+Date.now();}"
                + "t=setInterval(function(){n--;if(n<=0){go();return;}document.getElementById('sec').textContent=n;},1000);"
                + "</script></body></html>";
            // With a null base URL, the card has no real origin, which is why the retry link uses
            // the absolute START_URL.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } catch (Throwable ignored) {
            try {
                // Last-resort fallback: if the card cannot be shown, the code simply tries the
                // start page again.
                view.loadUrl(START_URL);
            } catch (Throwable ignored2) {
            }
        }
    }
}
