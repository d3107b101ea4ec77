/*
 * Shows a page in an X5 web view under a title bar, both taken from the starting intent's
 * "loadUrl" and "titleStr" extras; the back button and the back key both close the screen.
 */
package com.renvoro.moxibustion.privacy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.angcyo.rtbs.X5WebView;
import com.angcyo.uiview.less.base.BaseAppCompatActivity;
import com.renvoro.moxibustion.R;

/**
 * 隐私协议
 */
public class PrivacyProtocolActivity extends BaseAppCompatActivity {
    private X5WebView mWebView;
    private ImageView backView;

    private String loadUrl;
    private String titleStr;
    private TextView tvTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_privacy_protocol);
        // Without an intent both values stay null and are passed on as null to the web view and
        // the title view.
        if(getIntent() != null){
            loadUrl = getIntent().getStringExtra("loadUrl");
            titleStr = getIntent().getStringExtra("titleStr");
        }
        initView();
    }

    private void initView(){
        mWebView = findViewById(R.id.web_view);
        // The page starts loading as soon as the view is found, before the title and back handler
        // are set.
        mWebView.loadUrl(loadUrl);
        backView = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(titleStr);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the web view that initView looked up, after the base class has run its own
        // teardown.
        mWebView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
