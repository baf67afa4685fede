// Stand-in for the phone's WebView engine (stubs/, see README): what a real engine does that
// Robolectric's WebView doesn't. Registered in robolectric.properties.
package com.daldabex.device;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
  /** Every script the app evaluated in the page, in order. */
  final List<String> evaluated = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    evaluated.add(script);
  }

  /** The committed content is drawn at once, so the callback comes on the next main-looper turn. */
  @Implementation
  protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
  }
}
