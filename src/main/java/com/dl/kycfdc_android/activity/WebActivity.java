package com.dl.kycfdc_android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

/**
 * 网页界面：extras activity_url (String 或 CharSequence)、activity_title
 */
public class WebActivity extends BaseActivity {
    private ImageView imageBack;
    private TextView textTitle;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
    }

    private void initView() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        textTitle = (TextView) findViewById(R.id.text_title);
        webView = (WebView) findViewById(R.id.webview);
        imageBack.setOnClickListener(this);

        final String title = getPageTitle();
        textTitle.setText(title);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this WebView, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // Without an activity_title extra the page's own title is shown.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (title == null) {
                    textTitle.setText(pageTitle);
                }
            }
        });
        String url = getPageUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** The page to load; subclasses with a fixed page override it. */
    protected String getPageUrl() {
        CharSequence url = getIntent().getCharSequenceExtra("activity_url");
        return url == null ? null : url.toString();
    }

    /** The title bar text, or null to show the page's own title. */
    protected String getPageTitle() {
        return getIntent().getStringExtra("activity_title");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
        }
    }
}
