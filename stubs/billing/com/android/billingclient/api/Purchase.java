// Stand-in for the Play Billing Library (stubs/, see README): a subscription held on the device.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
  public @interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  final String productId;
  final String purchaseToken = UUID.randomUUID().toString();
  final AccountIdentifiers accountIdentifiers;
  int purchaseState;

  Purchase(String productId, int purchaseState, String obfuscatedAccountId) {
    this.productId = productId;
    this.purchaseState = purchaseState;
    this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
  }

  public List<String> getProducts() {
    return Collections.singletonList(productId);
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  // Nothing acknowledges a purchase here, and a subscription renews until cancelled.
  public boolean isAcknowledged() {
    return false;
  }

  public boolean isAutoRenewing() {
    return true;
  }

  public AccountIdentifiers getAccountIdentifiers() {
    return accountIdentifiers;
  }
}
