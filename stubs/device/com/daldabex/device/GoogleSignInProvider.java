// Stand-in for Google's sign-in service (stubs/, see README): the credential provider that Play
// services gives a phone. It answers from the Google accounts on the device with an unsigned ID
// token; only a test's own call makes it answer otherwise.
package com.daldabex.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

public class GoogleSignInProvider implements CredentialProvider {
  private static boolean cancelNext;
  private static Credential nextCredential;

  public GoogleSignInProvider(Context context) {}

  /** Makes androidx.credentials find this provider, as it finds Play services' on a phone. */
  static void install(Context context) {
    cancelNext = false;
    nextCredential = null;
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    ServiceInfo service = new ServiceInfo();
    service.name = GoogleSignInProvider.class.getName();
    service.packageName = context.getPackageName();
    service.enabled = true;
    service.metaData = new Bundle();
    service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", service.name);
    shadowOf(context.getPackageManager()).addOrUpdateService(service);
  }

  /** Test call: the user dismisses the next account chooser. */
  public static void cancelNext() {
    cancelNext = true;
  }

  /** Test call: the next answer is this credential. */
  public static void answerNextWith(Credential credential) {
    nextCredential = credential;
  }

  @Override
  public boolean isAvailableOnDevice() {
    // Always true here, while the Play services provider bases its answer on whether Play services
    // is usable on the device.
    return true;
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    GetGoogleIdOption option =
        GetGoogleIdOption.createFrom(request.getCredentialOptions().get(0).getRequestData());
    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    Credential credential = nextCredential;
    GetCredentialException error = cancelNext
        ? new GetCredentialCancellationException("The user cancelled.")
        : accounts.length == 0 ? new NoCredentialException("No Google account on the device.") : null;
    cancelNext = false;
    nextCredential = null;
    executor.execute(() -> {
      if (error != null) {
        callback.onError(error);
      } else {
        // The user picks the first account in the chooser.
        callback.onResult(new GetCredentialResponse(credential != null ? credential
            : new GoogleIdTokenCredential.Builder().setId(accounts[0].name)
                .setIdToken(idToken(option, accounts[0].name)).build()));
      }
    });
  }

  /** A JWT with Google's claims for the account and a placeholder signature: no key signs it. */
  private static String idToken(GetGoogleIdOption option, String email) {
    long now = System.currentTimeMillis() / 1000;
    JSONObject payload = new JSONObject(Map.of("iss", "https://accounts.google.com",
        "aud", option.getServerClientId(), "azp", option.getServerClientId(),
        "sub", Integer.toUnsignedString(email.hashCode()), "email", email, "email_verified", true,
        "nonce", option.getNonce(), "iat", now, "exp", now + 3600));
    // The header names alg none and the signature part is fixed text, so a check against Google's
    // keys fails for this token, whereas Google signs its real ID tokens with RS256.
    return base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(payload.toString())
        + "." + base64("unsigned");
  }

  private static String base64(String text) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The empty body never calls the callback, so a create request is never answered, unlike the
   * Play services provider, which ends each request with a result or an error.
   */
  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {}

  @Override
  public void onClearCredential(ClearCredentialStateRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      CredentialManagerCallback<Void, ClearCredentialException> callback) {}
}
