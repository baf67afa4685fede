// Stand-in for Google Play's billing service (stubs/, see README). It answers from the Play
// Console's catalogue (catalogue.json) and the purchases held, and nobody pays: only a test's own
// call makes a flow end in a purchase.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayBillingService {
  static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, "");
  /** The time the user spends in Play's purchase screen. */
  static final long FLOW_MS = 1000;

  private static final JSONObject catalogue = loadCatalogue();
  private static final List<BillingClient> connected = new ArrayList<>();
  private static final List<Purchase> held = new ArrayList<>();
  private static Integer nextFlowState;
  private static boolean unavailable;

  private PlayBillingService() {}

  /** A new device: nothing connected or held, and nobody pays. */
  public static void reset() {
    connected.clear();
    held.clear();
    nextFlowState = null;
    unavailable = false;
  }

  /** Test call: the user pays in the next flow, which ends in this Purchase.PurchaseState. */
  public static void payNextFlow(int purchaseState) {
    nextFlowState = purchaseState;
  }

  /** Test call: connecting fails with BILLING_UNAVAILABLE. */
  public static void setUnavailable(boolean value) {
    unavailable = value;
  }

  /** Test call: the pending purchases complete, an update that no flow started. */
  public static void completePending() {
    for (Purchase purchase : held) {
      if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
        purchase.purchaseState = Purchase.PurchaseState.PURCHASED;
        for (BillingClient client : connected) {
          post(() -> client.listener.onPurchasesUpdated(OK, Collections.singletonList(purchase)));
        }
      }
    }
  }

  public static int connectedClients() {
    return connected.size();
  }

  static BillingResult connect(BillingClient client) {
    if (unavailable) {
      return new BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "unavailable");
    }
    connected.add(client);
    return OK;
  }

  static void disconnect(BillingClient client) {
    connected.remove(client);
  }

  /** Read once: product id to its base plans and offers. */
  private static JSONObject loadCatalogue() {
    try (InputStream in = PlayBillingService.class.getResourceAsStream("/catalogue.json")) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("catalogue.json", e);
    }
  }

  static ProductDetails product(String productId, String productType) {
    return BillingClient.ProductType.SUBS.equals(productType) && catalogue.has(productId)
      ? new ProductDetails(productId, catalogue.optJSONArray(productId)) : null;
  }

  static List<Purchase> purchases() {
    return new ArrayList<>(held);
  }

  static void launch(BillingClient client, BillingFlowParams params) {
    String productId = params.productDetailsParamsList.get(0).offerToken.split("/")[0];
    BillingResult result;
    List<Purchase> purchases = null;
    if (held.stream().anyMatch(purchase -> purchase.productId.equals(productId))) {
      result = new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "owned");
    } else if (nextFlowState == null) {
      result = new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "unpaid");
    } else {
      Purchase purchase = new Purchase(productId, nextFlowState, params.obfuscatedAccountId);
      nextFlowState = null;
      held.add(purchase);
      purchases = Collections.singletonList(purchase);
      result = OK;
    }
    List<Purchase> outcome = purchases;
    new Handler(Looper.getMainLooper())
      .postDelayed(() -> client.listener.onPurchasesUpdated(result, outcome), FLOW_MS);
  }

  /** The billing service answers on the main thread. */
  static void post(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }
}
