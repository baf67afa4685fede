/*
 * Bridges Google Play Billing subscriptions to the web layer: querying a subscription's base-plan
 * prices, launching a purchase, listing current subscription purchases and reporting readiness.
 * One BillingClient, built in load and closed in handleOnDestroy, is shared by every method;
 * whenReady connects it on demand and withProduct loads one subscription's ProductDetails before
 * the command runs. A purchase spans two entry points: purchase stores the call and product id in
 * fields and keeps the call alive, and onPurchasesUpdated later turns the Play result into a
 * status object for finishPurchase, which clears those fields and either resolves the stored call
 * or, when none is stored, emits a purchaseUpdated event.
 */
package com.daldabex.app;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Native Google Play Billing bridge exposed to the web layer as "GooglePlayBilling".
 *
 * This plugin owns the Android Billing Library client.
 */
@CapacitorPlugin(name = "GooglePlayBilling")
public class GooglePlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {

  private static final String TAG = "SampleAppBilling";

  /** A commercial operation run once the billing client is connected and ready. */
  private interface Ready {
    void run();
  }

  /** A commercial operation run once product details have been loaded. */
  private interface ProductCallback {
    void run(ProductDetails product);
  }

  /**
   * Assigned only in load; whenReady dereferences it without a null check, so every plugin method
   * relies on load having run first.
   */
  private BillingClient client;

  /** The single in-flight purchase call, kept alive until onPurchasesUpdated fires. */
  private PluginCall purchaseCall;
  /**
   * Product id of the in-flight purchase, used in onPurchasesUpdated to pick the matching
   * Purchase; set and cleared together with purchaseCall, so it is null whenever that is null.
   */
  private String purchaseProductId;

  @Override
  public void load() {
    // Registering this plugin as the listener routes every purchase update, including ones not
    // started through purchase, to onPurchasesUpdated.
    client =
      BillingClient.newBuilder(getContext())
        .setListener(this)
        .enablePendingPurchases(
          PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        // Reconnects the billing service automatically.
        .enableAutoServiceReconnection()
        .build();
  }

  @Override
  protected void handleOnDestroy() {
    if (client != null) {
      client.endConnection();
    }
  }

  /** Connects the client if needed, then runs the command — or rejects with an unavailable state. */
  private void whenReady(PluginCall call, Ready ready) {
    // When already connected the command runs synchronously on the caller's thread; otherwise it
    // runs from the setup callback once the result is OK, and any other setup code rejects with
    // 'unavailable' plus the response code and debug message.
    if (client.isReady()) {
      ready.run();
      return;
    }
    client.startConnection(
      new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
          if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ready.run();
          } else {
            rejectWith(call, "unavailable", result);
          }
        }

        @Override
        public void onBillingServiceDisconnected() {
          // Reconnection is attempted on demand via the next startConnection().
        }
      });
  }

  /**
   * The code string serves as both rejection code and message, and the data carries the raw
   * BillingResult so the web layer can tell, for example, a service-unavailable code from a
   * developer error.
   */
  private void rejectWith(PluginCall call, String code, BillingResult result) {
    JSObject data = new JSObject();
    data.put("responseCode", result.getResponseCode());
    data.put("debugMessage", result.getDebugMessage());
    call.reject(code, code, data);
  }

  /** Loads ProductDetails for a subscription product, then runs the callback with it. */
  private void withProduct(PluginCall call, String productId, ProductCallback run) {
    QueryProductDetailsParams params =
      QueryProductDetailsParams.newBuilder()
        .setProductList(
          Collections.singletonList(
            QueryProductDetailsParams.Product.newBuilder()
              .setProductId(productId)
              .setProductType(BillingClient.ProductType.SUBS)
              .build()))
        .build();
    // Only the first ProductDetails in the list is passed on; a non-OK result rejects with
    // 'query-failed' and an empty or null list with 'product-not-found', and in both cases the
    // callback never runs.
    client.queryProductDetailsAsync(
      params,
      (result, details) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          rejectWith(call, "query-failed", result);
          return;
        }
        List<ProductDetails> products = details.getProductDetailsList();
        if (products == null || products.isEmpty()) {
          call.reject("product-not-found", "product-not-found");
          return;
        }
        run.run(products.get(0));
      });
  }

  /** Picks the offer belonging to a base plan (ignoring any optional offers). */
  private static ProductDetails.SubscriptionOfferDetails basePlanOffer(ProductDetails product, String basePlanId) {
    List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
    if (offers == null) {
      return null;
    }
    for (ProductDetails.SubscriptionOfferDetails offer : offers) {
      // A base plan's own offer is the one with a null offer id; offers layered on that plan carry
      // an offer id and are skipped, so a plan with only such offers yields null.
      if (basePlanId.equals(offer.getBasePlanId()) && offer.getOfferId() == null) {
        return offer;
      }
    }
    return null;
  }

  // ---- queryProducts ----------------------------------------------------

  /** Queries a subscription product and resolves the prices of its base plans. */
  @PluginMethod
  public void queryProducts(PluginCall call) {
    // Rejects with 'missing-product' on a null or empty id before any connection is attempted.
    String productId = call.getString("productId");
    if (productId == null || productId.isEmpty()) {
      call.reject("missing-product");
      return;
    }
    whenReady(
      call,
      () ->
        withProduct(
          call,
          productId,
          product -> {
            JSArray plans = new JSArray();
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            if (offers != null) {
              for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (offer.getOfferId() != null) {
                  continue; // only base-plan offers
                }
                // An offer with an empty phase list is skipped, so plans can hold fewer entries
                // than the product has base plans.
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                if (phases.isEmpty()) {
                  continue;
                }
                // The final phase is the recurring price.
                ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
                JSObject plan = new JSObject();
                plan.put("basePlanId", offer.getBasePlanId());
                plan.put("formattedPrice", recurring.getFormattedPrice());
                // priceAmountMicros is the price times one million, e.g. 4.99 becomes 4990000;
                // billingPeriod is an ISO 8601 duration such as P1M.
                plan.put("priceAmountMicros", recurring.getPriceAmountMicros());
                plan.put("priceCurrencyCode", recurring.getPriceCurrencyCode());
                plan.put("billingPeriod", recurring.getBillingPeriod());
                plans.put(plan);
              }
            }
            JSObject data = new JSObject();
            data.put("productId", product.getProductId());
            data.put("plans", plans);
            call.resolve(data);
          }));
  }

  // ---- purchase ---------------------------------------------------------

  /** Launches the Play purchase flow. Resolves with {status, purchase, responseCode}. */
  @PluginMethod
  public void purchase(PluginCall call) {
    String productId = call.getString("productId");
    String basePlanId = call.getString("basePlanId");
    String accountId = call.getString("obfuscatedAccountId");
    if (productId == null || basePlanId == null || accountId == null
        || accountId.isEmpty() || accountId.length() > 64) {
      call.reject("invalid-arguments");
      return;
    }
    // Only one purchase may be pending because onPurchasesUpdated can only hand its result to the
    // single stored call.
    if (purchaseCall != null) {
      call.reject("purchase-in-progress");
      return;
    }
    whenReady(
      call,
      () ->
        withProduct(
          call,
          productId,
          product -> {
            // A missing base plan rejects directly; nothing has been stored yet, so purchaseCall
            // stays null and a later purchase is not blocked.
            ProductDetails.SubscriptionOfferDetails offer = basePlanOffer(product, basePlanId);
            if (offer == null) {
              call.reject("base-plan-not-found");
              return;
            }
            BillingFlowParams flowParams =
              BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                  Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                      .setProductDetails(product)
                      .setOfferToken(offer.getOfferToken())
                      .build()))
                .setObfuscatedAccountId(accountId)
                .build();

            // Keep the call alive until onPurchasesUpdated resolves it.
            purchaseCall = call;
            purchaseProductId = productId;
            // Keep-alive stops Capacitor from releasing the call when this method returns, since
            // it is resolved later through finishPurchase.
            call.setKeepAlive(true);

            // launchBillingFlow is called on the UI thread with the current activity; when it
            // returns OK the outcome arrives later in onPurchasesUpdated.
            getActivity()
              .runOnUiThread(
                () -> {
                  BillingResult launch = client.launchBillingFlow(getActivity(), flowParams);
                  if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Flow didn't open; Play will not call back, so resolve as an error now.
                    // Route through finishPurchase so the kept-alive call is released.
                    finishPurchase(outcome("error", null, launch));
                  }
                });
          }));
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    int code = result.getResponseCode();
    // Every branch ends in finishPurchase, so the stored call is resolved, not rejected, for
    // cancel, already-owned and errors alike; the web layer reads status and responseCode to tell
    // them apart.
    if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      finishPurchase(outcome("canceled", null, result));
      return;
    }
    if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      finishPurchase(outcome("already-owned", null, result));
      return;
    }
    if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
      // No purchase from this transaction. Resolve the pending purchase as an error
      // rather than leaving the call kept-alive forever.
      finishPurchase(outcome("error", null, result));
      return;
    }
    for (Purchase purchase : purchases) {
      // With a purchase in flight, only Purchases containing its product id count and the first
      // match decides; with no stored id the first Purchase is reported, and if none match the
      // result is 'error' even though the code was OK.
      if (purchaseProductId != null && !purchase.getProducts().contains(purchaseProductId)) {
        continue;
      }
      String status;
      // PURCHASED maps to 'purchased', PENDING to 'pending', and any other state to 'error'.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        status = "purchased";
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        status = "pending";
      } else {
        status = "error";
      }
      finishPurchase(outcome(status, purchase, result));
      return;
    }
    finishPurchase(outcome("error", null, result));
  }

  /**
   * Builds the object every purchase path resolves with: status, the numeric response code, and a
   * purchase description only when one was matched.
   */
  private JSObject outcome(String status, Purchase purchase, BillingResult result) {
    JSObject data = new JSObject();
    data.put("status", status);
    data.put("responseCode", result.getResponseCode());
    if (purchase != null) {
      data.put("purchase", describe(purchase));
    }
    return data;
  }

  private void finishPurchase(JSObject data) {
    // The stored call and product id are read and cleared together, so any later update with no
    // new purchase call goes to the purchaseUpdated event instead of a stale call.
    PluginCall call = purchaseCall;
    purchaseCall = null;
    purchaseProductId = null;
    if (call == null) {
      // An updated callback with no in-flight purchase call.
      notifyListeners("purchaseUpdated", data);
      return;
    }
    // Keep-alive is turned off before resolving so Capacitor can release the call after this
    // single result.
    call.setKeepAlive(false);
    call.resolve(data);
  }

  private static JSObject describe(Purchase purchase) {
    JSObject data = new JSObject();
    data.put("purchaseToken", purchase.getPurchaseToken());
    data.put("products", new JSArray(purchase.getProducts()));
    // Unlike onPurchasesUpdated, which maps other states to 'error', this reports them as
    // 'unspecified'.
    String state =
        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased"
            : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? "pending"
            : "unspecified";
    data.put("purchaseState", state);
    data.put("acknowledged", purchase.isAcknowledged());
    data.put("autoRenewing", purchase.isAutoRenewing());
    AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
    data.put(
        "obfuscatedAccountId",
        identifiers != null ? identifiers.getObfuscatedAccountId() : null);
    return data;
  }

  // ---- queryPurchases ---------------------------------------------------

  @PluginMethod
  public void queryPurchases(PluginCall call) {
    whenReady(
      call,
      () -> {
        QueryPurchasesParams params =
          QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        // Lists the subscription purchases Play reports, without filtering by product or state; a
        // non-OK result rejects with 'query-failed'.
        client.queryPurchasesAsync(
          params,
          (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              rejectWith(call, "query-failed", result);
              return;
            }
            JSArray list = new JSArray();
            for (Purchase purchase : purchases) {
              list.put(describe(purchase));
            }
            JSObject data = new JSObject();
            data.put("purchases", list);
            call.resolve(data);
          });
      });
  }

  // ---- isReady ----------------------------------------------------------

  @PluginMethod
  public void isReady(PluginCall call) {
    // Resolves ready true only after a successful connection; a failed setup rejects with
    // 'unavailable' instead of resolving false.
    whenReady(
      call,
      () -> {
        JSObject data = new JSObject();
        data.put("ready", true);
        call.resolve(data);
      });
  }
}
