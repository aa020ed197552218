/*
 * SwipeRefreshLayout that decides whether pull-to-refresh may start by checking the scroll
 * position of the view inside a WebView child. When the first child is not a WebView, or the
 * WebView has no child, it falls back to the default check.
 */
package com.norrerel.app.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 根据 WebView 内部第一个子 View 的滚动位置判断是否允许下拉刷新。
 */
public class X5WebViewSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Only the layout-inflation constructor exists, so this view is created from XML.
     */
    public X5WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        View mChildView = getChildAt(0);
        if (mChildView != null && mChildView instanceof WebView) {
            WebView mWebView = (WebView) mChildView;
            View x5Child = mWebView.getChildAt(0);
            if(x5Child != null){
                // Returns false only at scroll position 0, so refresh can start only when the
                // inner view is at its top.
                return x5Child.getScrollY() != 0;
            }
        }
        return super.canChildScrollUp();
    }
}
