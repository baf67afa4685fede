/*
 * Drives the app as its web layer would: a Phone launches MainActivity under Robolectric, send
 * writes a bridge message with a fresh callbackId, and await steps the phone until an
 * evaluateJavascript answer with that id appears. call joins the two for a single request and
 * reply; data and error take the result or the rejection message from an answer. The billing and
 * sign-in tests first set the outcome of the next call through the PlayBillingService and
 * GoogleSignInProvider hooks, then make that call. JUnit builds a new instance for each test, so
 * each test gets its own phone and activity, and its callback ids start at 1.
 */
package com.daldabex.app;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.webkit.CookieManager;

import androidx.credentials.PasswordCredential;

import com.android.billingclient.api.PlayBillingService;
import com.android.billingclient.api.Purchase;
import com.daldabex.device.GoogleSignInProvider;
import com.daldabex.device.Phone;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs, through MainActivity and the bridge as the web layer reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static final String BILLING = "GooglePlayBilling";
  private static final String BUY =
      "{\"productId\":\"premium\",\"basePlanId\":\"monthly\",\"obfuscatedAccountId\":\"acct-1\"}";
  /**
   * A single Google account; the sign-in test expects this address back in the token's email
   * claim.
   */
  private final Phone phone = new Phone("alice@gmail.com");
  /**
   * Runs as the instance is built, so the activity already exists when a test body starts.
   */
  private MainActivity activity = phone.launch(null);
  /**
   * Counts the messages sent, so the first callbackId is "1" and no two calls share one.
   */
  private int calls;

  /**
   * Options are pasted in unquoted, so they must already be JSON text. The id is returned instead
   * of awaited, so a caller can await it later, as for a listener whose event arrives after other
   * calls.
   */
  private String send(String plugin, String method, String options) {
    phone.post("{\"type\":\"message\",\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return String.valueOf(calls);
  }

  /** The answer to callbackId; answers to other calls are dropped. */
  private JSONObject await(String callbackId) throws Exception {
    // Gives up after 300 steps and returns null, and data or error on that null then throws a
    // NullPointerException.
    for (int i = 0; i < 300; i++) {
      phone.step();
      for (String script : phone.answers()) {
        // Keeps what lies between the first '(' and the last character, so a script of the form
        // f({...}) gives the object {...}.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
        if (answer.getString("callbackId").equals(callbackId)) {
          return answer;
        }
      }
    }
    return null;
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    return await(send(plugin, method, options));
  }

  /**
   * Resolved calls carry their result under "data".
   */
  private static JSONObject data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data");
  }

  /**
   * Rejected calls carry the message under error.message, such as "unavailable".
   */
  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /**
   * Moves the main looper's clock ahead by ms and runs every task that falls due in that time.
   */
  private void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void launchInstallsSplashRegistersPluginsAndCoversFreshWindow() {
    TypedValue noTitle = new TypedValue();
    // The splash screen hands over to postSplashScreenTheme.
    activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.windowNoTitle, noTitle, true);
    // A nonzero value means the boolean attribute resolved to true.
    assertTrue(noTitle.data != 0);
    for (String plugin : new String[] {"GoogleCredential", BILLING, "NotificationSettings"}) {
      // Each plugin is registered under the same name the web layer uses as pluginId.
      assertEquals(plugin, activity.getBridge().getPlugin(plugin).getId());
    }
    // The WebView accepts third-party cookies and starts out with the splash colour, with the
    // overlay over the window.
    assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(phone.webView()));
    assertEquals(activity.getColor(R.color.splash_background),
        shadowOf(phone.webView()).getBackgroundColor());
    assertTrue(phone.overlayShown());

    // When the activity is recreated from saved state, no overlay is shown.
    phone.restore();
    assertFalse(phone.overlayShown());
  }

  @Test
  public void overlayLiftsOnceWhenPageIsDrawnOrAfterSixSeconds() {
    // A drawn page lifts the overlay within 300 ms.
    phone.loadPage("https://localhost");
    idle(300);
    assertFalse(phone.overlayShown());
    // The timer still fires later, and finds nothing to fade.
    idle(MainActivity.MAX_SPLASH_MS);

    // Second launch, with no page load: the overlay is still there 100 ms before MAX_SPLASH_MS,
    // and gone after 400 ms more, which is 300 ms past that limit.
    phone.launch(null);
    idle(MainActivity.MAX_SPLASH_MS - 100);
    assertTrue(phone.overlayShown());
    idle(400);
    assertFalse(phone.overlayShown());
  }

  @Test
  public void onlyTheClerkHandshakeStaysInTheWebView() {
    // false means the WebView loads the URL itself, so no activity is started.
    assertFalse(phone.navigate("https://clerk.sampleapp.example/v1/client/handshake?x=1"));
    assertNull(shadowOf(phone.application).getNextStartedActivity());
    // Plain http on the same path, or another host, returns true and starts an activity whose data
    // is that URL.
    for (String url : new String[] {
        "http://clerk.sampleapp.example/v1/client/handshake", "https://example.org/"}) {
      assertTrue(phone.navigate(url));
      assertEquals(url, shadowOf(phone.application).getNextStartedActivity().getDataString());
    }
  }

  @Test
  public void notificationSettingsReportAndOpen() throws Exception {
    assertTrue(data(call("NotificationSettings", "areEnabled", "{}")).getBoolean("enabled"));
    // Notifications read as enabled by default; turning them off in the shadow flips the answer.
    shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    assertFalse(data(call("NotificationSettings", "areEnabled", "{}")).getBoolean("enabled"));

    // open resolves with no data, and the answer still reports success.
    assertTrue(call("NotificationSettings", "open", "{}").getBoolean("success"));
    Intent intent = shadowOf(phone.application).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals("com.daldabex.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void signInAnswersAnIdTokenForTheNonce() throws Exception {
    String token = data(call("GoogleCredential", "signIn", "{\"nonce\":\"n-1\"}")).getString("idToken");
    // Splits the token on dots; the middle part, base64url-decoded, is the claims JSON.
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
    assertEquals("n-1", claims.getString("nonce"));
    assertEquals("alice@gmail.com", claims.getString("email"));
  }

  @Test
  public void signInRejections() throws Exception {
    // A call with no nonce is rejected before any credential is requested.
    assertEquals("NONCE_REQUIRED", error(call("GoogleCredential", "signIn", "{}")));
    String nonce = "{\"nonce\":\"n\"}";
    // Each hook affects only the next sign-in. A cancel becomes CREDENTIAL_MANAGER_CANCELLED, a
    // password credential fails to parse as a Google ID token, and with no accounts the error is
    // CREDENTIAL_MANAGER_NO_CREDENTIAL.
    GoogleSignInProvider.cancelNext();
    assertEquals("CREDENTIAL_MANAGER_CANCELLED", error(call("GoogleCredential", "signIn", nonce)));
    GoogleSignInProvider.answerNextWith(new PasswordCredential("alice", "secret"));
    assertEquals("Failed to parse Google ID token", error(call("GoogleCredential", "signIn", nonce)));
    shadowOf(AccountManager.get(activity)).removeAllAccounts();
    assertEquals("CREDENTIAL_MANAGER_NO_CREDENTIAL", error(call("GoogleCredential", "signIn", nonce)));
  }

  @Test
  public void billingIsReadyAndListsBasePlansAtTheirRecurringPrice() throws Exception {
    assertTrue(data(call(BILLING, "isReady", "{}")).getBoolean("ready"));
    JSONArray plans =
        data(call(BILLING, "queryProducts", "{\"productId\":\"premium\"}")).getJSONArray("plans");
    // Two entries for "premium", one for each base plan.
    assertEquals(2, plans.length());
    // The monthly plan's trial and its developer offer are not listed.
    assertEquals(4990000, plans.getJSONObject(0).getLong("priceAmountMicros"));
  }

  @Test
  public void paidPurchaseIsDescribedAndListed() throws Exception {
    // Without this call the flow would end as user-cancelled; here the user pays and the purchase
    // is held.
    PlayBillingService.payNextFlow(Purchase.PurchaseState.PURCHASED);
    JSONObject outcome = data(call(BILLING, "purchase", BUY));
    assertEquals("purchased", outcome.getString("status"));
    JSONObject purchase = outcome.getJSONObject("purchase");
    assertEquals("acct-1", purchase.getString("obfuscatedAccountId"));
    assertEquals("premium", purchase.getJSONArray("products").getString(0));

    // The purchase just made is listed under the same token.
    JSONArray held = data(call(BILLING, "queryPurchases", "{}")).getJSONArray("purchases");
    assertEquals(1, held.length());
    assertEquals(purchase.getString("purchaseToken"), held.getJSONObject(0).getString("purchaseToken"));
    // Buying a product already held resolves with the status "already-owned"; it is not a
    // rejection.
    assertEquals("already-owned", data(call(BILLING, "purchase", BUY)).getString("status"));
  }

  @Test
  public void pendingPurchaseCompletesAsAnEventAndDestroyEndsTheConnection() throws Exception {
    // Sent without waiting, because the answer to this listener comes only when the event fires;
    // the same callbackId is awaited once the pending purchase completes.
    String listener = send(BILLING, "addListener", "{\"eventName\":\"purchaseUpdated\"}");
    PlayBillingService.payNextFlow(Purchase.PurchaseState.PENDING);
    assertEquals("pending", data(call(BILLING, "purchase", BUY)).getString("status"));
    // Posts the change to every connected client, so the listener hears "purchased" with no flow
    // open.
    PlayBillingService.completePending();
    assertEquals("purchased", data(await(listener)).getString("status"));

    assertEquals(1, PlayBillingService.connectedClients());
    phone.controller.pause().stop().destroy();
    // Destroying the activity ends its billing connection, which brings the count from 1 to 0.
    assertEquals(0, PlayBillingService.connectedClients());
  }

  @Test
  public void billingRejections() throws Exception {
    // The unavailable flag is a static shared by the tests, so it is turned off again before the
    // next calls connect.
    PlayBillingService.setUnavailable(true);
    assertEquals("unavailable", error(call(BILLING, "isReady", "{}")));
    PlayBillingService.setUnavailable(false);
    // An empty account id gives invalid-arguments.
    assertEquals("invalid-arguments", error(call(BILLING, "purchase", BUY.replace("acct-1", ""))));
    // No "weekly" base plan exists, so base-plan-not-found.
    assertEquals("base-plan-not-found", error(call(BILLING, "purchase", BUY.replace("monthly", "weekly"))));

    // No payNextFlow call was made, so this flow ends unpaid. Fifty steps leave it open, so a
    // second purchase is rejected with purchase-in-progress, and the first later resolves as
    // "canceled".
    String first = send(BILLING, "purchase", BUY);
    for (int i = 0; i < 50; i++) {
      phone.step();
    }
    assertEquals("purchase-in-progress", error(call(BILLING, "purchase", BUY)));
    assertEquals("canceled", data(await(first)).getString("status"));
  }
}
