/*
 * WebView that passes every scroll change on to one optional listener, in addition to the normal
 * WebView scroll handling. The listener can be replaced or cleared at any time through the setter
 * or the public field.
 */
package com.norrerel.app.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {
	
	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr,
			boolean privateBrowsing) {
		super(context, attrs, defStyleAttr, privateBrowsing);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 滚动变化监听
	 */
	public interface OnScrollChangedListener {
		/**
		 * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt are the
		 * previous ones.
		 */
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public OnScrollChangedListener onScrollChangedListener;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first, so the WebView has finished its own scroll handling before
		// the listener sees the change.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public OnScrollChangedListener getOnScrollChangedListener() {
		return onScrollChangedListener;
	}

	public void setOnScrollChangedListener(
			OnScrollChangedListener onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}
}
