package com.mimelio.acad.drawing;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app as Android does and reaches its plugins as the JavaScript bridge does. */
public final class App {
  private App() {}

  public static ActivityController<MainActivity> start() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static CordovaWebView webView(MainActivity activity) {
    return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
  }

  public static CordovaPlugin plugin(MainActivity activity, String service) {
    return webView(activity).getPluginManager().getPlugin(service);
  }

  /** A CallbackContext that keeps the first reply. */
  public static class Reply extends CallbackContext {
    public PluginResult result;
    private final CountDownLatch sent = new CountDownLatch(1);

    public Reply() {
      super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
      if (result == null) result = pluginResult;
      sent.countDown();
    }

    public String await() throws InterruptedException {
      sent.await(10, TimeUnit.SECONDS);
      return result == null ? null : result.getMessage();
    }
  }
}
