// Stand-in for the Play Billing Library (stubs/, see README).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    /** The catalogue holds subscriptions alone, so every purchase held is of this type. */
    public Builder setProductType(String productType) {
      return this;
    }

    public QueryPurchasesParams build() {
      return new QueryPurchasesParams();
    }
  }
}
