/*
 * Obtains a Google ID token on Android through Credential Manager and returns it to the web layer
 * as the signIn result. signIn checks for an activity and a caller-supplied nonce, builds a Google
 * ID option bound to the server client id and that nonce, and starts an asynchronous credential
 * request whose callbacks run on the plugin's single background executor. On success the
 * credential data is converted to a GoogleIdTokenCredential, a few token claims are decoded only
 * for logging, and the token is resolved. Failures become rejections with a code string, and every
 * resolve and reject is posted back to the UI thread.
 */
package com.daldabex.app;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native Google Sign-In through AndroidX Credential Manager.
 */
@CapacitorPlugin(name = "GoogleCredential")
public class GoogleCredentialPlugin extends Plugin {

  private static final String TAG = "GoogleCredentialPlugin";
  private static final String WEB_CLIENT_ID =
      "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

  /**
   * One worker thread shared by every signIn call; Credential Manager delivers onResult and
   * onError on it, which is why those callbacks hop back to the UI thread before resolving or
   * rejecting.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void signIn(PluginCall call) {
    final Activity activity = getActivity();
    if (activity == null) {
      call.reject("No activity available");
      return;
    }

    // The nonce is passed unchanged into the ID option, so the issued token carries it for the
    // server to compare; an absent or empty value rejects with NONCE_REQUIRED before any sheet is
    // shown.
    final String nonce = call.getString("nonce");
    if (nonce == null || nonce.isEmpty()) {
      call.reject("NONCE_REQUIRED");
      return;
    }

    // Filtering by authorized accounts is off, so accounts that never signed in to the app are
    // offered too, and auto-select is off, so the sheet waits for the user to choose an account.
    GetGoogleIdOption option = new GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(WEB_CLIENT_ID)
      .setNonce(nonce)
      .setAutoSelectEnabled(false)
      .build();

    GetCredentialRequest request = new GetCredentialRequest.Builder()
      .addCredentialOption(option)
      .build();

    CredentialManager manager = CredentialManager.create(activity);
    // The CancellationSignal is created inline and not kept, so nothing here can cancel the
    // request; the call stays pending until one of the two callbacks runs.
    manager.getCredentialAsync(
      activity,
      request,
      new CancellationSignal(),
      executor,
      new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        @Override
        public void onResult(GetCredentialResponse result) {
          try {
            Credential credential = result.getCredential();
            boolean isCustomCredential = credential instanceof CustomCredential;
            String credentialType = credential.getType();
            boolean isGoogleIdTokenType =
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credentialType);

            Log.i(
              TAG,
              "credential_manager_resolved isCustomCredential="
                + isCustomCredential
                + " type="
                + credentialType
                + " isGoogleIdTokenType="
                + isGoogleIdTokenType
            );

            // createFrom runs regardless of the type and subclass flags logged above; if the data
            // bundle does not hold a Google ID token it throws, and the catch below turns that
            // into the 'Failed to parse Google ID token' rejection.
            GoogleIdTokenCredential googleCredential =
                GoogleIdTokenCredential.createFrom(credential.getData());
            Log.i(TAG, "createFrom_ok");

            String idToken = googleCredential.getIdToken();
            Log.i(
              TAG,
              "idToken_present=" + (idToken != null && !idToken.isEmpty())
            );
            // Claims are only logged; the resolved value is the raw token string, and any decoding
            // error inside logTokenClaims is caught there and does not block the resolve.
            logTokenClaims(idToken);

            JSObject resolved = new JSObject();
            resolved.put("idToken", idToken);
            activity.runOnUiThread(() -> call.resolve(resolved));
          } catch (Exception e) {
            Log.e(TAG, "createFrom_failed: " + e.getClass().getSimpleName(), e);
            activity.runOnUiThread(() ->
              call.reject("Failed to parse Google ID token", e));
          }
        }

        @Override
        public void onError(GetCredentialException e) {
          // Cancellation and no-credential get fixed code strings the web layer can match on; any
          // other exception rejects with its simple class name as the message.
          if (e instanceof GetCredentialCancellationException) {
            Log.i(TAG, "credential_manager_cancelled");
            activity.runOnUiThread(() ->
              call.reject("CREDENTIAL_MANAGER_CANCELLED", e));
          } else if (e instanceof NoCredentialException) {
            Log.w(TAG, "credential_manager_no_credential");
            activity.runOnUiThread(() ->
              call.reject("CREDENTIAL_MANAGER_NO_CREDENTIAL", e));
          } else {
            Log.e(TAG, "credential_manager_error type=" + e.getClass().getSimpleName(), e);
            activity.runOnUiThread(() ->
              call.reject(e.getClass().getSimpleName(), e));
          }
        }
      }
    );
  }

  /**
   * Returns without logging claims on an empty token, a token that does not split into exactly
   * three dot-separated parts, or any base64 or JSON error.
   */
  private void logTokenClaims(String idToken) {
    if (idToken == null || idToken.isEmpty()) {
      Log.w(TAG, "token_claims skipped: idToken is empty");
      return;
    }

    String[] parts = idToken.split("\\.");
    if (parts.length != 3) {
      Log.w(TAG, "token_claims skipped: token is not a 3-part JWT");
      return;
    }

    try {
      // The JWT payload is base64url without padding, so URL_SAFE and NO_PADDING are needed; the
      // standard alphabet would misread the '-' and '_' characters.
      byte[] payloadBytes = Base64.decode(
        parts[1],
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      JSONObject payload = new JSONObject(
        new String(payloadBytes, StandardCharsets.UTF_8));

      String aud = payload.optString("aud", null);
      String iss = payload.optString("iss", null);
      String azp = payload.optString("azp", null);
      boolean hasSub = payload.has("sub") && !payload.isNull("sub");
      boolean hasEmail = payload.has("email") && !payload.isNull("email");
      boolean emailVerified = payload.optBoolean("email_verified", false);
      long exp = payload.optLong("exp", 0L);
      // exp is in seconds since the epoch, so it is scaled to milliseconds before comparing with
      // the clock; e.g. exp 1000 gives 1,000,000 ms, long past, so expired is true, while a
      // missing exp stays 0 and reports not expired.
      boolean expired = exp > 0L
        && exp * 1000L < System.currentTimeMillis();

      // Only iss, aud, azp, exp and presence flags are logged; the sub and email values themselves
      // are not written out, and aud is also compared with WEB_CLIENT_ID.
      Log.i(
        TAG,
        "token_claims iss="
          + iss
          + " aud="
          + aud
          + " audMatchesWebClientId="
          + WEB_CLIENT_ID.equals(aud)
          + " azp="
          + azp
          + " hasSub="
          + hasSub
          + " hasEmail="
          + hasEmail
          + " emailVerified="
          + emailVerified
          + " exp="
          + exp
          + " expired="
          + expired
      );
    } catch (Exception e) {
      Log.w(TAG, "token_claims decode_failed: " + e.getClass().getSimpleName());
    }
  }
}
