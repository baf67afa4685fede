// Stand-in for the phone (stubs/, see README): sets up the device's parts that Robolectric lacks,
// launches the app as the launcher does and plays its WebView's part. The start and the tests
// share it.
package com.daldabex.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.PlayBillingService;
import com.daldabex.app.MainActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
  public final Application application = RuntimeEnvironment.getApplication();
  public ActivityController<MainActivity> controller;
  private int answered;

  /** A phone with a WebView package, Google's sign-in and billing services, and these accounts. */
  public Phone(String... googleAccounts) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    GoogleSignInProvider.install(application);
    for (String name : googleAccounts) {
      shadowOf(AccountManager.get(application)).addAccount(new Account(name, "com.google"));
    }
    PlayBillingService.reset();
  }

  /** Creates MainActivity fresh, or restored from savedState, and brings it to the front. */
  public MainActivity launch(Bundle savedState) {
    controller = Robolectric.buildActivity(MainActivity.class);
    controller = savedState == null ? controller.setup() : controller.setup(savedState);
    answered = 0;
    return controller.get();
  }

  /** The system recreates the activity from its saved state, as after a configuration change. */
  public MainActivity restore() {
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved).pause().stop().destroy();
    return launch(saved);
  }

  public WebView webView() {
    return controller.get().getBridge().getWebView();
  }

  /** The page at url loads in the WebView: the engine calls the client's page hooks. */
  public void loadPage(String url) {
    WebViewClient client = shadowOf(webView()).getWebViewClient();
    client.onPageCommitVisible(webView(), url);
    client.onPageFinished(webView(), url);
  }

  /** The page navigates to url; the page loads unless the client overrides. Returns the override. */
  public boolean navigate(String url) {
    Uri uri = Uri.parse(url);
    boolean overridden = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(),
        new WebResourceRequest() {
          public Uri getUrl() {
            return uri;
          }

          public boolean isForMainFrame() {
            return true;
          }

          public boolean isRedirect() {
            return false;
          }

          public boolean hasGesture() {
            return true;
          }

          public String getMethod() {
            return "GET";
          }

          public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
          }
        });
    if (!overridden) {
      loadPage(url);
    }
    return overridden;
  }

  /** The web layer posts a message through Capacitor's androidBridge interface. */
  public void post(String message) {
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
  }

  /** 10 ms pass on the main looper, while the app's other threads run. */
  public void step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    try {
      Thread.sleep(2);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The scripts that the app evaluated in the page since the last call. */
  public List<String> answers() {
    List<String> evaluated = ((WebViewEngine) Shadow.extract(webView())).evaluated;
    List<String> fresh = new ArrayList<>(evaluated.subList(answered, evaluated.size()));
    answered = evaluated.size();
    return fresh;
  }

  /** Whether a view, the splash overlay, covers the decor view's content. */
  public boolean overlayShown() {
    return ((ViewGroup) controller.get().getWindow().getDecorView()).getChildCount() > 1;
  }
}
