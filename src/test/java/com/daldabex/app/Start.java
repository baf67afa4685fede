package com.daldabex.app;

import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.android.billingclient.api.PlayBillingService;
import com.daldabex.device.Phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity on Robolectric, which plays the phone, then reads the web
 * layer's part from standard input (a JSON message for the bridge, or a URL the page navigates
 * to) and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private Phone phone;
  private boolean overlay;
  private long launchedAt;

  /**
   * Arguments: the device's Google accounts; --restored to recreate the activity from its saved
   * state; --no-page-load for a page that never loads.
   */
  public static void main(String[] arguments) {
    System.setProperty("start.args", String.join(" ", arguments));
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    List<String> accounts = new ArrayList<>();
    List<String> flags = new ArrayList<>();
    for (String arg : System.getProperty("start.args", "").split(" ")) {
      if (!arg.isEmpty()) {
        (arg.startsWith("--") ? flags : accounts).add(arg);
      }
    }
    phone = new Phone(accounts.toArray(new String[0]));
    launchedAt = SystemClock.uptimeMillis();
    phone.launch(null);
    report();
    if (flags.contains("--restored")) {
      System.out.println("activity recreated from its saved state");
      phone.restore();
      overlay = false;
      report();
    }
    System.out.println("WebView: background #" + Integer.toHexString(
        shadowOf(phone.webView()).getBackgroundColor()) + ", third-party cookies accepted: "
        + CookieManager.getInstance().acceptThirdPartyCookies(phone.webView()));
    if (!flags.contains("--no-page-load")) {
      String url = shadowOf(phone.webView()).getLastLoadedUrl();
      System.out.println("page loaded: " + url);
      phone.loadPage(url);
    }
    settle(500);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.startsWith("{")) {
        phone.post(line);
      } else if (!line.isEmpty()) {
        boolean overridden = phone.navigate(line);
        System.out.println(line + (overridden ? " -> handed to the bridge's routing"
            : " -> kept in the WebView, page loaded"));
      }
      settle(3000);
    }
    // At end of input, the app's timers run out.
    settle(MainActivity.MAX_SPLASH_MS + 1000);
    String connections = "billing connections open: ";
    System.out.println(connections + PlayBillingService.connectedClients());
    phone.controller.pause().stop().destroy();
    System.out.println("activity destroyed; " + connections + PlayBillingService.connectedClients());
  }

  /** Time passes until the app has answered, at most ms. */
  private void settle(long ms) {
    for (long t = 0; t < ms; t += 10) {
      phone.step();
      if (report()) {
        ms = Math.min(ms, t + 300);
      }
    }
  }

  /** Prints what the app did since the last report; true when it answered the page. */
  private boolean report() {
    boolean shown = phone.overlayShown();
    if (shown != overlay) {
      overlay = shown;
      System.out.println("[" + (SystemClock.uptimeMillis() - launchedAt) + " ms] splash overlay "
          + (shown ? "covers the window" : "left the window"));
    }
    for (Intent intent; (intent = shadowOf(phone.application).getNextStartedActivity()) != null; ) {
      System.out.println("startActivity: action=" + intent.getAction() + " data=" + intent.getData()
          + " extras=" + intent.getExtras());
    }
    List<String> answers = phone.answers();
    answers.forEach(script -> System.out.println("evaluateJavascript: " + script));
    return !answers.isEmpty();
  }
}
