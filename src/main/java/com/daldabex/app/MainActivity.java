/*
 * Hosts the Capacitor web app and covers the gap between the system splash screen and the first
 * drawn web page. onCreate registers the three native plugins before super.onCreate builds the
 * bridge, shows a full-screen overlay with the launcher icon on a fresh start, enables third-party
 * cookies and installs a WebViewClient. That client keeps the URL matched by isClerkHandshake in
 * the WebView and, on page commit or finish, waits for a drawn frame before fading the overlay
 * out. A timer hides the overlay if no page ever draws.
 */
package com.daldabex.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

  /**
   * Upper bound in milliseconds on how long the overlay stays up if the WebView never reports a
   * drawn page.
   */
  static final long MAX_SPLASH_MS = 6000;

  /**
   * Non-null only while the overlay is showing; hideSplashOverlay clears it first, so later hide
   * requests from page events and the timer do nothing.
   */
  private View splashOverlay;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    // Plugins are registered before super.onCreate, which builds the bridge from the registered
    // list.
    registerPlugin(GoogleCredentialPlugin.class);
    registerPlugin(GooglePlayBillingPlugin.class);
    registerPlugin(NotificationSettingsPlugin.class);
    super.onCreate(savedInstanceState);
    // The overlay is added only on a fresh start, not when the activity is recreated with saved
    // state.
    if (savedInstanceState == null) {
      showSplashOverlay();
    }

    // Accept third-party cookies for the Clerk authentication flow.
    CookieManager.getInstance().setAcceptThirdPartyCookies(getBridge().getWebView(), true);
    getBridge().getWebView().setBackgroundColor(
      ContextCompat.getColor(this, R.color.splash_background)
    );

    getBridge()
      .setWebViewClient(
        new BridgeWebViewClient(getBridge()) {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false loads the handshake URL inside the WebView instead of passing it to
            // the bridge's default handling.
            if (isClerkHandshake(request.getUrl())) {
              return false;
            }

            return super.shouldOverrideUrlLoading(view, request);
          }

          @Override
          public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            hideSplashOverlayWhenDrawn(view);
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideSplashOverlayWhenDrawn(view);
          }
        }
      );
  }

  private void showSplashOverlay() {
    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(ContextCompat.getColor(this, R.color.splash_background));
    // Clickable, so touches are consumed by the overlay and do not reach the WebView underneath.
    overlay.setClickable(true);

    ImageView brand = new ImageView(this);
    brand.setImageResource(R.mipmap.ic_launcher_foreground);
    // 288 dp converted to pixels for this screen, e.g. 864 px at a density of 3.0.
    int brandSize = Math.round(
      TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        288,
        getResources().getDisplayMetrics()
      )
    );
    FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
      brandSize,
      brandSize,
      Gravity.CENTER
    );
    overlay.addView(brand, brandParams);

    ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
    decorView.addView(
      overlay,
      new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );
    splashOverlay = overlay;

    new Handler(Looper.getMainLooper()).postDelayed(this::hideSplashOverlay, MAX_SPLASH_MS);
  }

  private void hideSplashOverlayWhenDrawn(WebView webView) {
    if (splashOverlay == null) {
      return;
    }

    // The callback fires once the WebView has drawn the current content, so hiding waits for real
    // pixels rather than just the load event.
    webView.postVisualStateCallback(
      0,
      new WebView.VisualStateCallback() {
        @Override
        public void onComplete(long requestId) {
          hideSplashOverlay();
        }
      }
    );
  }

  private void hideSplashOverlay() {
    View overlay = splashOverlay;
    if (overlay == null) {
      return;
    }

    splashOverlay = null;
    // The overlay fades over 180 ms and is removed from its parent only when the animation ends.
    overlay.animate()
      .alpha(0f)
      .setDuration(180)
      .withEndAction(() -> {
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
          parent.removeView(overlay);
        }
      });
  }

  /**
   * Matches only an https URL whose host and path equal the handshake endpoint exactly; the query
   * string does not affect the match.
   */
  static boolean isClerkHandshake(Uri uri) {
    return uri != null
      && "https".equals(uri.getScheme())
      && "clerk.sampleapp.example".equals(uri.getHost())
      && "/v1/client/handshake".equals(uri.getPath());
  }
}
