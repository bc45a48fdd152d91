/*
 * Shows a web page for buying tickets inside a WebView, logged in by passing the current user and
 * session from HTTPClient in the query of the first URL it loads. A WebViewClient shows the
 * progress bar while a page loads and hides it when the page finishes or fails. It also diverts
 * one link to WebViewActivity instead of loading it here. The back key steps back through the
 * WebView's history before the activity itself handles it. Balance autorefresh is started when the
 * page opens.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.databinding.BuyTicketsActivityBinding;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.support.WebViewActivity;
import com.sebbia.utils.Log;

public class BuyTicketsActivity extends BaseActivity {
    private BuyTicketsActivityBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BuyTicketsActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Hidden until the first onPageStarted, so nothing spins before loadUrl is called.
        binding.progressBar.setVisibility(View.INVISIBLE);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The tickets info page is opened from the local help instead of the site
                if(url.equalsIgnoreCase("https://www.playhall.example/ontickets.html") ) {
                    Intent intent = new Intent(BuyTicketsActivity.this, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.INTENT_PARAM_USE_TICKETS_URL, true);
                    startActivity(intent);
                    // Returning true tells the WebView not to load this URL itself, so it opens
                    // only in WebViewActivity and this page stays where it was.
                    return true;
                }
                // Every other link goes to the default handling and loads inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("Loading url: " + url);
                binding.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                binding.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hidden on errors as well as on onPageFinished, so a failed load does not leave
                // the bar showing.
                binding.progressBar.setVisibility(View.INVISIBLE);
            }
        };

        WebChromeClient webChromeClient = new WebChromeClient();

        binding.webView.setWebViewClient(webViewClient);
        binding.webView.setWebChromeClient(webChromeClient);

        HTTPClient httpClient = HTTPClient.Companion.getInstance();
        httpClient.startBalanceAutorefresh();

        // Set before loadUrl, so scripts on the very first page already run.
        binding.webView.getSettings().setJavaScriptEnabled(true);

        // The two %s slots take, in order, the user and then the session from the same HTTPClient
        // instance, read at the moment the page is opened.
        binding.webView.loadUrl(String.format("https://secure2.playhall.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s", httpClient.getUser(), httpClient.getSession()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        binding = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, back goes to the previous page. Only on the first page
        // does the key reach the base handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && binding.webView.canGoBack()) {
            binding.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    public void onCloseClicked(View view) {
        finish();
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }
}
