// Stand-in for the Play Billing Library (stubs/, see README): the app's client of Google Play's
// billing service, which PlayBillingService plays here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
  public @interface BillingResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_ALREADY_OWNED = 7;
  }

  public @interface ProductType {
    String SUBS = "subs";
  }

  final PurchasesUpdatedListener listener;
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /**
   * The context is ignored in this stub, unlike the library, whose builder keeps it for the
   * client.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * In this stub, this option and enableAutoServiceReconnection do nothing.
     */
    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener listener) {
    BillingResult result = PlayBillingService.connect(this);
    ready = result.getResponseCode() == BillingResponseCode.OK;
    PlayBillingService.post(() -> listener.onBillingSetupFinished(result));
  }

  public void endConnection() {
    ready = false;
    PlayBillingService.disconnect(this);
  }

  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : params.products) {
      ProductDetails details = PlayBillingService.product(product.productId, product.productType);
      if (details != null) {
        found.add(details);
      }
    }
    PlayBillingService.post(() ->
      listener.onProductDetailsResponse(PlayBillingService.OK, new QueryProductDetailsResult(found)));
  }

  /** Opens the purchase flow; its outcome reaches the PurchasesUpdatedListener later. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // This stub always returns OK; the library's result can carry an error code.
    PlayBillingService.launch(this, params);
    return PlayBillingService.OK;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    List<Purchase> held = PlayBillingService.purchases();
    PlayBillingService.post(() -> listener.onQueryPurchasesResponse(PlayBillingService.OK, held));
  }
}
