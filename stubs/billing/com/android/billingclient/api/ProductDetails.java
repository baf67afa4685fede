// Stand-in for the Play Billing Library (stubs/, see README): a subscription from catalogue.json.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {
  private final String productId;
  private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

  ProductDetails(String productId, JSONArray catalogueOffers) {
    this.productId = productId;
    for (int i = 0; i < catalogueOffers.length(); i++) {
      offers.add(new SubscriptionOfferDetails(productId, catalogueOffers.optJSONObject(i)));
    }
  }

  public String getProductId() {
    return productId;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return offers;
  }

  public static final class SubscriptionOfferDetails {
    private final String productId;
    private final String basePlanId;
    private final String offerId;
    private final PricingPhases pricingPhases = new PricingPhases();

    SubscriptionOfferDetails(String productId, JSONObject offer) {
      this.productId = productId;
      basePlanId = offer.optString("basePlanId");
      offerId = offer.optString("offerId", null);
      JSONArray phases = offer.optJSONArray("phases");
      for (int i = 0; i < phases.length(); i++) {
        pricingPhases.list.add(new PricingPhase(phases.optJSONArray(i)));
      }
    }

    public String getBasePlanId() {
      return basePlanId;
    }

    public String getOfferId() {
      return offerId;
    }

    /** Says which base plan and offer it stands for, e.g. "premium/monthly/winback". */
    public String getOfferToken() {
      // Unlike the library's opaque token, this one is readable, and PlayBillingService.launch
      // reads the product id back from its first part.
      return productId + "/" + basePlanId + (offerId == null ? "" : "/" + offerId);
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> list = new ArrayList<>();

    public List<PricingPhase> getPricingPhaseList() {
      return list;
    }
  }

  /** A catalogue phase is [billing period, price in micros, currency code]. */
  public static final class PricingPhase {
    private final String billingPeriod;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    PricingPhase(JSONArray phase) {
      billingPeriod = phase.optString(0);
      priceAmountMicros = phase.optLong(1);
      priceCurrencyCode = phase.optString(2);
    }

    public String getBillingPeriod() {
      return billingPeriod;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }

    public String getFormattedPrice() {
      // Gives the code, then the amount to two places, so 4990000 micros prints as "<code> 4.99";
      // the library formats the price for display in the user's locale.
      return String.format(Locale.US, "%s %.2f", priceCurrencyCode, priceAmountMicros / 1e6);
    }
  }
}
