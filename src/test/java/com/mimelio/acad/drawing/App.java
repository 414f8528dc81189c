/*
 * Test helpers shared by the plugin tests. They launch MainActivity under Robolectric, reach the
 * Cordova web view and its plugin manager, capture analytics events as flat strings and provide a
 * callback that blocks until a plugin replies.
 */
package com.mimelio.acad.drawing;

import android.content.Context;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the app as Android does and reaches its plugins as the JavaScript bridge does. */
public final class App {
  private App() {}

  public static ActivityController<MainActivity> start() {
    // setup() moves the activity through creation to the resumed state; the controller is returned
    // so tests can pause and resume it.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static CordovaWebView webView(MainActivity activity) {
    return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
  }

  public static CordovaPlugin plugin(MainActivity activity, String service) {
    return webView(activity).getPluginManager().getPlugin(service);
  }

  /** The analytics events the app logs from now on, each as "name key=value ...". */
  public static BlockingQueue<String> events(Context context) {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Events can be logged on any thread, and the queue lets tests wait for them with a time
    // limit.
    AppMeasurementSdk.getInstance(context).setEventInterceptor((origin, name, params, time) -> {
      StringBuilder event = new StringBuilder(name);
      // Keys are sorted so the string is predictable, for example "name action=show package=p
      // version=1"; keys starting with an underscore are left out.
      for (String key : new TreeSet<>(params.keySet())) {
        if (!key.startsWith("_")) event.append(' ').append(key).append('=').append(params.get(key));
      }
      events.add(event.toString());
    });
    return events;
  }

  /** A CallbackContext that keeps the first reply. */
  public static class Reply extends CallbackContext {
    public PluginResult result;
    private final CountDownLatch sent = new CountDownLatch(1);

    public Reply() {
      // There is no web view behind this callback, so the overridden sendPluginResult must not
      // call the base method.
      super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
      // Only the first result is kept, and the latch of one opens on the first send.
      if (result == null) result = pluginResult;
      sent.countDown();
    }

    public String await() throws InterruptedException {
      // Waits at most 10 seconds and does not fail on timeout, so a missing reply comes back as
      // null.
      sent.await(10, TimeUnit.SECONDS);
      return result == null ? null : result.getMessage();
    }
  }
}
