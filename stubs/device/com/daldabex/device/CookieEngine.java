// Stand-in for the phone's WebView engine (stubs/, see README): its cookie manager keeps which
// WebViews accept third-party cookies, which Robolectric's doesn't. Registered in
// robolectric.properties.
package com.daldabex.device;

import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.webkit.RoboCookieManager", isInAndroidSdk = false)
public class CookieEngine {
  private final Set<WebView> thirdParty = Collections.newSetFromMap(new WeakHashMap<>());

  @Implementation
  protected void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
    if (accept) {
      thirdParty.add(webView);
    } else {
      thirdParty.remove(webView);
    }
  }

  @Implementation
  protected boolean acceptThirdPartyCookies(WebView webView) {
    return thirdParty.contains(webView);
  }
}
