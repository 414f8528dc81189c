/*
 * Runs ANRWatchDog inside a Cordova plugin and, when the main thread stalls, uploads a report and
 * relaunches the app. initialize builds and configures the watchdog, and starts it only if the
 * AnrWatchdogEnabled preference is true. After that, the JavaScript actions start, stop and
 * simulate drive it. A detected stall calls onAppNotResponding, which runs report before restart,
 * so the upload finishes or fails before the process exits.
 */
package bini.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class WatchdogPlugin extends CordovaPlugin implements ANRWatchDog.ANRListener, ANRWatchDog.ANRInterceptor {

  private static final String TAG = "Watchdog";
  private static final String BACKEND_ENDPOINT = "https://anr.sketchlab.example/api/v1/anr";
  private ANRWatchDog watchdog;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.i(TAG, "Initialize plugin");
    // set ANR timeout in milliseconds
    watchdog = new ANRWatchDog(4500);
    // ANRs are not reported while a debugger is attached
    watchdog.setIgnoreDebugger(false);
    // report only the main thread's stack trace
    watchdog.setReportMainThreadOnly();
    watchdog.setANRListener(this);
    // The watchdog stays idle unless this preference is set, but the start action can still launch
    // it later.
    if (preferences.getBoolean("AnrWatchdogEnabled", false)) {
      watchdog.start();
    }
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext ctx) {
    boolean result = true;
    // Unknown actions return false, which Cordova reports back to JavaScript as an invalid action.
    switch (action) {
      case "start":
        start(ctx);
        break;
      case "stop":
        stop(ctx);
        break;
      case "simulate":
        simulate(ctx);
        break;
      default:
        result = false;
        break;
    }

    return result;
  }

  private void start(final CallbackContext ctx) {
    // Thread.start on a thread that is already running throws IllegalThreadStateException, so this
    // guard lets a repeated start call still reply success.
    if (!watchdog.isAlive()) {
      watchdog.start();
    }
    ctx.success(new JSONObject(new HashMap<String, Object>() {{
      put("success", true);
    }}));
  }

  private void stop(final CallbackContext ctx) {
    watchdog.interrupt();
    ctx.success(new JSONObject(new HashMap<String, Object>() {{
      put("success", true);
    }}));
  }

  private void simulate(final CallbackContext ctx) {
    // Posts an endless loop to the main looper, freezing the UI thread for good so the watchdog
    // detects a stall after its 4500 ms timeout and the ANR path can be exercised.
    new Handler(Looper.getMainLooper()).post(() -> {
      while (true) {}
    });
  }

  @Override
  public void onAppNotResponding(ANRError error) {
    Log.e(TAG, "ANR detection");

    // Reporting must come first, because restart ends the process and nothing after it would run.
    report(error);

    restart();
  }

  @Override
  public long intercept(long duration) {
    Log.e(TAG, "ANR interception: " + duration);

    // Restarts at once, so the return statement is reached only if restart throws, since
    // Runtime.exit does not return normally.
    restart();

    return 0;
  }

  public void restart() {
    // makeRestartActivityTask builds an intent for the app's launch activity that clears the
    // existing task, and exit(0) then kills this process so the relaunched activity starts in a
    // fresh one.
    Intent restartIntent = Intent.makeRestartActivityTask(cordova.getContext().getPackageManager().getLaunchIntentForPackage(cordova.getContext().getPackageName()).getComponent());
    cordova.getContext().startActivity(restartIntent);
    Runtime.getRuntime().exit(0);
  }

  private void report(ANRError e) {
    try {
      PackageInfo pInfo = cordova.getContext().getPackageManager().getPackageInfo(
        cordova.getContext().getPackageName(), 0
      );
      String appVersion = pInfo.versionName;
      String packageName = cordova.getContext().getPackageName();
      String apiVersion = String.valueOf(Build.VERSION.SDK_INT);
      String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getContext());
      Bundle params = new Bundle();
      params.putString("device", deviceName);
      firebaseAnalytics.logEvent("app_dbg_anr", params);

      // get app logs
      Process process = Runtime.getRuntime().exec("logcat -d");
      BufferedReader bufferedReader = new BufferedReader(
        new InputStreamReader(process.getInputStream())
      );

      StringBuilder log = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        log.append(line);
        log.append('\n');
      }
      bufferedReader.close();

      // get ANR stacktrace
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(os);
      e.printStackTrace(ps);
      String stacktrace = os.toString("UTF8");

      OkHttpClient client = new OkHttpClient();
      RequestBody requestBody = new FormBody.Builder()
        .add("app", packageName)
        .add("version", appVersion)
        .add("api", apiVersion)
        .add("device", deviceName)
        .add("log", log.toString())
        .add("stacktrace", stacktrace)
        .build();

      Request request = new Request.Builder()
        .url(preferences.getString("AnrBackendEndpoint", BACKEND_ENDPOINT))
        .post(requestBody)
        .build();

      // This is a synchronous call, so onAppNotResponding does not reach restart until the server
      // answers or the call fails, and the response is not inspected.
      client.newCall(request).execute();
    } catch (PackageManager.NameNotFoundException exception) {
      exception.printStackTrace();
    } catch (IOException exception) {
      exception.printStackTrace();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
