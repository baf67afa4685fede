package com.daldabex.app;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web layer check whether notifications are enabled and open the app's notification
 * settings.
 */
@CapacitorPlugin(name = "NotificationSettings")
public class NotificationSettingsPlugin extends Plugin {

  @PluginMethod
  public void areEnabled(PluginCall call) {
    JSObject data = new JSObject();
    data.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    call.resolve(data);
  }

  /** Opens this app's notification settings screen. */
  @PluginMethod
  public void open(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    call.resolve();
  }
}
