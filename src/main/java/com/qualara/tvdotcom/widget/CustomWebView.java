/*
 * WebView subclass that passes each of its three constructors straight to WebView and adds no
 * behavior of its own.
 */
package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

  public CustomWebView(Context ctx) {
    super(ctx);
  }

  public CustomWebView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
  }

  public CustomWebView(Context ctx, AttributeSet attrs, int defStyle) {
    super(ctx, attrs, defStyle);
  }

}
