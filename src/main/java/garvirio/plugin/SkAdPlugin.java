/*
 * Answers device queries from JavaScript and, at start-up, holds a full wake lock and passes the
 * Play install referrer to Tag Manager. initialize acquires the wake lock, which onPause releases
 * and onResume takes again, and then reads the install referrer. A flag in the activity's private
 * preferences is set only after a successful read, so failed attempts are retried on the next
 * launch. execute dispatches the actions, and each one answers its callback with success, sending
 * placeholder values when a lookup fails. getGAID answers later, from a background thread.
 */
package garvirio.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkAdPlugin extends CordovaPlugin {
  private static final String TAG = "GarviRio";
  private final ArrayList<PluginResult> eventQueue = new ArrayList<>();
  private CallbackContext readyCallbackContext = null;
  /**
   * Non-null only while this plugin holds a lock from acquire, because acquire refuses a second
   * one and release clears it.
   */
  private PowerManager.WakeLock wakeLock = null;
  private PowerManager powerManager = null;

  private final String prefKey;
  /**
   * Single-threaded, so referrer lookups queued by checkInstallReferrer run one at a time off the
   * main thread.
   */
  private final Executor backgroundExecutor;

  public SkAdPlugin() {
    this.prefKey = "checkedInstallReferrer";
    this.backgroundExecutor = Executors.newSingleThreadExecutor();
  }
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.i(TAG, "Initialize plugin");
    powerManager = (PowerManager)cordova.getActivity().getSystemService(Context.POWER_SERVICE);
    acquire(PowerManager.FULL_WAKE_LOCK);

    // CHECK REFERRER
    checkInstallReferrer();
  }

  private void checkInstallReferrer() {
    SharedPreferences pref = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
    // Once the flag is set, the referrer client is not built again until the app's data is
    // cleared.
    if (pref.getBoolean(this.prefKey, false)) return;

    // the client is built from the cordova context
    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(cordova.getContext()).build();
    this.backgroundExecutor.execute(() -> {
      getInstallReferrerFromClient(referrerClient);
    });
  }

  private void getInstallReferrerFromClient(final InstallReferrerClient referrerClient) {
    // startConnection returns at once and the result arrives in the listener. Only the OK case
    // reads the referrer and sets the flag, so FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE and any
    // other code leave the flag unset for a retry on the next launch.
    referrerClient.startConnection(new InstallReferrerStateListener() {
      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
          case InstallReferrerClient.InstallReferrerResponse.OK:
            // Connection established.
            try {
              ReferrerDetails response = referrerClient.getInstallReferrer();
              String referrerUrl = response.getInstallReferrer();
              Log.d(TAG, "REFERRER: " + referrerUrl);
              trackInstallReferrerforGTM(referrerUrl);

              SharedPreferences pref = cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
              pref.edit().putBoolean(prefKey, true).apply();
            } catch (RemoteException e) {
              Log.e(TAG, "REFERRER: ERROR");
              e.printStackTrace();
              referrerClient.endConnection();
              return;
            }
            referrerClient.endConnection();
            break;
          case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            Log.e(TAG, "REFERRER: FEATURE_NOT_SUPPORTED");
            break;
          case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
            Log.e(TAG, "REFERRER: SERVICE_UNAVAILABLE");
            break;

        }
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
      }
    });
  }

  /**
   * Passes the install referrer to the Tag Manager install referrer receiver.
   */
  private void trackInstallReferrerforGTM(final String referrerUrl) {
    // Posting to the main looper makes the receiver run on the main thread, as it would for a real
    // broadcast. The intent imitates the Play Store referrer broadcast and is handed straight to
    // onReceive instead of being sent.
    new Handler(Looper.getMainLooper()).post(() -> {
      InstallReferrerReceiver receiver = new InstallReferrerReceiver();
      Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
      intent.putExtra("referrer", referrerUrl);
      receiver.onReceive(cordova.getActivity().getApplicationContext(), intent);
    });
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext ctx) {
    Log.d(TAG, String.format("Execute %s", action));
    boolean result = true;
    switch (action) {
      case "getIsDebug":
        getIsDebug(ctx);
        break;
      case "isPackageInstalled":
        // The switch shares one scope, so this variable is reused by the startPackage case, and
        // optString yields an empty string when args has no first element.
        String packageName = args.optString(0);
        result = isPackageInstalled(ctx, packageName);
        break;
      case "startPackage":
        packageName = args.optString(0);
        result = startPackage(ctx, packageName);
        break;
      case "getGAID":
        result = getGAID(ctx);
        break;
      case "getVolume":
        result = getVolume(ctx);
        break;
      case "getCountry":
        result = getCountry(ctx);
        break;
      // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
      default:
        result = false;
        break;
    }

    return result;
  }

  private boolean isPackageInstalled(final CallbackContext ctx, String packageName) {
    // A package counts as installed only if it has a launch intent, so an installed package
    // without a launcher activity reports false.
    Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
    ctx.success(new JSONObject(new HashMap<String, Object>() {{
        put("installed", intent != null);
    }}));

    return true;
  }

  private boolean startPackage(final CallbackContext ctx, String packageName) {
    Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
    // The reply's success flag tells whether the app was launched, and the callback is answered
    // either way.
    if (intent != null) {
      cordova.getActivity().startActivity(intent);
    }
    ctx.success(new JSONObject(new HashMap<String, Object>() {{
      put("success", intent != null);
    }}));

    return true;
  }

  private boolean getGAID(final CallbackContext ctx) {
    // getAdvertisingIdInfo blocks, so it runs on an AsyncTask thread, while execute returns true
    // at once and the callback is answered later from that thread.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity().getApplicationContext());
          // With limit ad tracking on, or after any exception below, the reply is an empty id with
          // available false.
          if (!adIdInfo.isLimitAdTrackingEnabled()) {
            String adId = adIdInfo.getId();
            ctx.success(new JSONObject(new HashMap<String, Object>() {{
              put("gaid", adId);
              put("available", true);
            }}));
          } else {
            ctx.success(new JSONObject(new HashMap<String, Object>() {{
              put("gaid", "");
              put("available", false);
            }}));
          }
        } catch (Exception e) {
          ctx.success(new JSONObject(new HashMap<String, Object>() {{
            put("gaid", "");
            put("available", false);
          }}));
        }
      }
    });
    return true;
  }

  private boolean getIsDebug(final CallbackContext ctx) {
    int result = 0;

    try {
      ApplicationInfo applicationInfo = cordova.getActivity().getApplicationContext().getPackageManager().getPackageInfo(cordova.getActivity().getApplicationContext().getPackageName(), 0).applicationInfo;
      // The reply is 1 for debuggable builds and 0 otherwise, including when the package lookup
      // fails.
      if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        result = 1;
      }
    } catch (PackageManager.NameNotFoundException ignored) { }

    if (result == 1) {
      ctx.success(result);
      return true;
    } else {
      ctx.success(result);
      return false;
    }
  }

  private boolean getCountry(final CallbackContext ctx) {
    try {
      AppCompatActivity activity = cordova.getActivity();
      TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      ctx.success(new JSONObject(new HashMap<String, Object>() {{
        // Country codes come from the mobile network, the SIM and the current locale, and if any
        // lookup throws, all three are sent as --.
        put("networkCountry", tm.getNetworkCountryIso());
        put("simCountry", tm.getSimCountryIso());
        put("localeCountry", cordova.getActivity().getResources().getConfiguration().locale.getCountry());
      }}));
    } catch (Exception e) {
      ctx.success(new JSONObject(new HashMap<String, Object>() {{
        put("networkCountry", "--");
        put("simCountry", "--");
        put("localeCountry", "--");
      }}));
    }

    return true;
  }

  private boolean getVolume(final CallbackContext ctx) {
    try {
      AppCompatActivity activity = cordova.getActivity();
      AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Integer arithmetic gives a percentage truncated toward zero, so a stream volume of 7 out
      // of a maximum of 15 gives 700 / 15 = 46. A maximum of 0 throws ArithmeticException, which
      // the catch turns into volume 0.
      final int currentVolume = Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume);
      ctx.success(new JSONObject(new HashMap<String, Object>() {{
        put("volume", currentVolume);
      }}));
    } catch (Exception e) {
      ctx.success(new JSONObject(new HashMap<String, Object>() {{
        put("volume", 0);
      }}));
    }

    return true;
  }

  private PluginResult acquire(int level) {
    PluginResult result = null;
    // Only one lock is held at a time, so a second call while one exists returns an error result
    // and leaves the existing lock in place.
    if(wakeLock==null) {
      wakeLock = powerManager.newWakeLock(
        level,
        "PowerManagementPlugin"); //NON-NLS
      try {
        wakeLock.acquire();
        result = new PluginResult(PluginResult.Status.OK);
      }
      catch(Exception e) {
        // Clearing the field on failure lets a later acquire try again.
        wakeLock = null;
        result = new PluginResult(PluginResult.Status.ERROR,
          "Can't acquire wake-lock - check your permissions!");
      }
    }
    else {
      result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
        "WakeLock already active - release first");
    }
    return result;
  }

  private PluginResult release() {
    PluginResult result = null;
    if(wakeLock!=null) {
      try {
        wakeLock.release();
        result = new PluginResult(PluginResult.Status.OK, "OK"); //NON-NLS
      } catch(Exception e) {
        result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
          "WakeLock already released");
      }
      // The field is cleared even when release threw, so acquire can create a new lock.
      wakeLock = null;
    }
    else {
      result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION,
        "No WakeLock active - acquire first");
    }
    return result;
  }

  @Override
  public void onPause(boolean multitasking) {
    if(wakeLock!=null) {
      // The field is kept, so onResume can take the same lock again.
      wakeLock.release();
    }
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking) {
    // The lock counts references, and the first resume comes after initialize has acquired it.
    if(wakeLock!=null && !wakeLock.isHeld()) {
      wakeLock.acquire();
    }
    super.onResume(multitasking);
  }
}
