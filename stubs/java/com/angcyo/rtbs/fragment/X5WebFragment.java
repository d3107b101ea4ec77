// Replacement for com.angcyo.rtbs.fragment.X5WebFragment (not served; no Tencent X5): a title-bar fragment showing one web page.
package com.angcyo.rtbs.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.angcyo.rtbs.R;
import com.angcyo.rtbs.X5WebView;
import com.angcyo.uiview.less.base.BaseTitleFragment;
import com.angcyo.uiview.less.recycler.RBaseViewHolder;

/**
 * Arguments: key_target_url (the page), key_padding_top (pad the page by the status bar), key_show_default_menu
 * (a "more" item that reloads the page); key_hide_title_bar, key_hide_title and key_float_title_bar are applied by
 * BaseTitleFragment. The page title becomes the bar's title. Back goes back in the page history first; the close
 * item (shown once the page can go back) leaves at once.
 */
public class X5WebFragment extends BaseTitleFragment {
    public static final String KEY_TARGET_URL = "key_target_url";
    public static final String KEY_PADDING_TOP = "key_padding_top";
    public static final String KEY_SHOW_DEFAULT_MENU = "key_show_default_menu";

    public X5WebView mWebView;
    /** The page to show (key_target_url); "" when none was given. */
    public String mTargetUrl = "";
    /** True once the current page has finished loading. */
    public boolean isPageLoadFinish;
    /** The current page's title ("" until the page reports one). */
    public String pageTitle = "";
    /** key_padding_top. */
    public boolean paddingTop;
    /** The root of the web content. */
    public View contentView;

    private ProgressBar progressBar;
    private View emptyView;
    private View closeView;

    private boolean arg(String key) {
        Bundle args = getArguments();
        return args != null && args.getBoolean(key, false);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.base_x5_web_layout;
    }

    @Override
    public void initRightControlLayout() {
        super.initRightControlLayout();
        if (arg(KEY_SHOW_DEFAULT_MENU)) {
            rightControl().addView(titleImage(R.drawable.base_more, View.NO_ID, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoadUrl();
                }
            }));
        }
    }

    private ImageView titleImage(int drawable, int id, View.OnClickListener listener) {
        ImageView view = new ImageView(mAttachContext);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageResource(drawable);
        view.setId(id);
        view.setOnClickListener(listener);
        return view;
    }

    @Override
    public void onInitBaseView(RBaseViewHolder viewHolder, Bundle arguments, Bundle savedInstanceState) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState);
        String url = arguments == null ? null : arguments.getString(KEY_TARGET_URL);
        mTargetUrl = url == null ? "" : url;
        paddingTop = arg(KEY_PADDING_TOP);

        mWebView = viewHolder.v(R.id.base_x5_web_view);
        progressBar = viewHolder.v(R.id.progress_bar_view);
        emptyView = viewHolder.v(R.id.base_empty_view);
        contentView = contentLayout;
        if (paddingTop) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int top = id > 0 ? getResources().getDimensionPixelSize(id) : (int) (25 * getResources().getDisplayMetrics().density);
            contentView.setPadding(contentView.getPaddingLeft(), top, contentView.getPaddingRight(), contentView.getPaddingBottom());
        }
        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoadUrl();
                }
            });
        }

        closeView = titleImage(R.drawable.base_close, R.id.base_title_close_view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFragment(false);
            }
        });
        closeView.setVisibility(View.GONE);
        leftControl().addView(closeView);

        mWebView.setWebViewClient(new X5WebView.BridgeWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isPageLoadFinish = false;
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isPageLoadFinish = true;
                closeView.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame() && emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                pageTitle = title == null ? "" : title;
                baseTitleView.setText(pageTitle);
            }
        });
        onLoadUrl();
    }

    /** (Re)loads {@link #mTargetUrl}. */
    public void onLoadUrl() {
        isPageLoadFinish = false;
        if (mWebView != null) {
            mWebView.loadUrl(mTargetUrl);
        }
    }

    /** Goes back in the page history first; the page closes only when there is no history left. */
    @Override
    public boolean onBackPressed(Activity activity) {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return false;
        }
        return super.onBackPressed(activity);
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.destroy();
        }
        super.onDestroyView();
    }
}
