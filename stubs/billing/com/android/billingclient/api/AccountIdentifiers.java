// Stand-in for the Play Billing Library (stubs/, see README): a purchase's account identifiers.
package com.android.billingclient.api;

public final class AccountIdentifiers {
  private final String obfuscatedAccountId;

  AccountIdentifiers(String obfuscatedAccountId) {
    this.obfuscatedAccountId = obfuscatedAccountId;
  }

  public String getObfuscatedAccountId() {
    return obfuscatedAccountId;
  }
}
