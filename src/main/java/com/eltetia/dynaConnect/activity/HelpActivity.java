/*
 * Help screen that loads a fixed online help document into a WebView with JavaScript and zoom
 * turned on. Downloads are handed to an external app through ACTION_VIEW, and the back key steps
 * back through WebView history before leaving the screen.
 */
package com.eltetia.dynaConnect.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltetia.dynaConnect.R;

public class HelpActivity  extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initView();
    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.titlebar_iv_title);
        tvTitle.setText("帮助");
        webView = findViewById(R.id.help_wv_content);

        //support javascript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        //支持缩放
        settings.setSupportZoom(true);
        webView.loadUrl("https://docs.example/support/downloads/OnlineHelp-v1.1.pdf");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false tells the WebView to load the clicked URL itself.
                loadUrlLocalMethod(view, url);
                return false;
            }
        });


        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download URL is passed to whatever browsable app handles it; nothing is
                // saved here.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                //这里设置想要加载的URL
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

    }

    //创建加载url的线程（线程未启动）
    public void loadUrlLocalMethod(WebView mWebView, final String url) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                mWebView.loadUrl(url);

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回到上一页面
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        //退出
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar back view is handled here.
        switch (v.getId()) {
            case R.id.titlebar_iv_back:
                finish();
                break;
        }
    }
}
