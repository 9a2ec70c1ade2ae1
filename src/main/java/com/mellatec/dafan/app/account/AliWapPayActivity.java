/*
 * Shows a mobile web payment page for a user id and amount taken from the launching intent, and
 * turns its outcome into this activity's result. The WebView client watches URLs for a success or
 * failure marker. On a match it shows a toast, sets RESULT_OK or RESULT_CANCELED and finishes. The
 * chrome client advances the progress bar, and both the chrome client and the page-finished
 * callback hide it.
 */
package com.mellatec.dafan.app.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.RechargeAPI;

public class AliWapPayActivity extends StickActionBarActivity {
    private WebView webView;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("支付入口");
        setActionIconVisible(false);
        setActionTextVisible(false);
        setContentView(R.layout.aliwap_pay_layout);
        webView = (WebView)findViewById(R.id.aliwap_pay_webview);
        progressBar = (ProgressBar)findViewById(R.id.aliwap_pay_load_progress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        webView.setWebChromeClient(new PayWebChromeClient());
        webView.setWebViewClient(new PayWebViewClient());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        // 设置WebView
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        // Routes the launching intent through onNewIntent, so the first load and any later intent
        // delivered to this instance share one code path.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            userId = intent.getStringExtra("user_id");
            // Without extras the amount is 0 and the user id is null.
            money = intent.getFloatExtra("_money", 0);
            String payUrl = RechargeAPI.aliWapPayUrl(userId, money);
            webView.loadUrl(payUrl);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private String userId;
    private float money;

    class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL containing the success marker ends the screen with RESULT_OK; one containing
            // the failure marker ends it with RESULT_CANCELED.
            if (url.contains("paydone.example")) {
                ToastUtils.showToast("充值成功！");
                setResult(Activity.RESULT_OK);
                finish();
            } else if (url.contains("mobile.example/payfail")) {
                ToastUtils.showToast("充值失败！");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            // The default result is returned, so every URL, the marker URLs included, still loads
            // in the WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The failure marker is checked here too, because not every page load passes through
            // shouldOverrideUrlLoading; a load started by loadUrl is one example.
            if (url.contains("mobile.example/payfail")) {
                ToastUtils.showToast("充值失败！");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
    }


    class PayWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100, matching the bar's maximum set in onCreate; at 100 the
            // bar is hidden.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
