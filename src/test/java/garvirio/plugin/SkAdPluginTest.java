/*
 * Tests SkAdPlugin under Robolectric: its wake lock, the one-time install-referrer query, and the
 * answers to its bridge actions. Fake packages, launcher activities and a bound referrer service
 * are set up through the shadow package manager before MainActivity starts. The referrer query
 * runs off the main thread, so the helpers sleep and idle the main looper until its result shows
 * up in preferences or logs.
 */
package garvirio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.mimelio.acad.drawing.App;
import com.mimelio.acad.drawing.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SkAdPluginTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowPackageManager packages = shadowOf(context.getPackageManager());

  /**
   * The arguments become the JSONArray the action reads; execute must return true before the test
   * waits for the reply.
   */
  private static String call(MainActivity activity, String action, Object... args) throws Exception {
    App.Reply reply = new App.Reply();
    assertTrue(App.plugin(activity, "SkAdPlugin").execute(action, new JSONArray(args), reply));
    return reply.await();
  }

  private static boolean referrerChecked(MainActivity activity) {
    // getPreferences is keyed by the activity class, so a second MainActivity sees the flag set by
    // the first.
    return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false);
  }

  private static void awaitReferrerCheck(MainActivity activity) throws InterruptedException {
    // Polls for up to about 2 seconds (100 × 20 ms) and idles the main looper each time so that
    // callbacks posted from the background thread run. It returns early once the flag is set and
    // never fails by itself.
    for (int i = 0; i < 100 && !referrerChecked(activity); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void install(String packageName, boolean withLauncher) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = 80837300;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    packages.installPackage(info);
    // A package counts as launchable only when it has an activity whose filter has MAIN and
    // LAUNCHER.
    if (withLauncher) {
      ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
      packages.addActivityIfNotPresent(launcher);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      packages.addIntentFilterForActivity(launcher, filter);
    }
  }

  @Test
  public void wakeLockHeldWhileResumed() {
    ActivityController<MainActivity> app = App.start();
    // The latest wake lock is the one acquired during start-up; pausing releases it and resuming
    // acquires it again.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    app.pause();
    assertFalse(wakeLock.isHeld());
    app.resume();
    assertTrue(wakeLock.isHeld());
  }

  @Test
  public void installReferrerIsHandedToTagManagerOnce() throws Exception {
    // The store package is installed without a launcher; only its referrer service, bound through
    // the BIND action, matters here.
    install("com.android.vending", false);
    ComponentName service = new ComponentName("com.android.vending",
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    packages.addServiceIfNotPresent(service);
    packages.addIntentFilterForService(service,
        new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
    AtomicInteger asked = new AtomicInteger();
    shadowOf((Application) context).setComponentNameAndServiceForBindService(service,
        new IGetInstallReferrerService.Stub() {
          // c is the service method that returns the referrer bundle; every call is counted, so
          // repeated queries would show.
          @Override public Bundle c(Bundle request) {
            asked.incrementAndGet();
            Bundle answer = new Bundle();
            answer.putString("install_referrer", "utm_source=store");
            answer.putLong("referrer_click_timestamp_seconds", 1L);
            answer.putLong("install_begin_timestamp_seconds", 2L);
            return answer;
          }
        });

    MainActivity activity = App.start().get();
    awaitReferrerCheck(activity);
    assertTrue(referrerChecked(activity));
    assertTrue(ShadowLog.getLogsForTag("InstallReferrerReceiver").stream().anyMatch(
        log -> log.msg.equals("com.android.vending.INSTALL_REFERRER referrer=utm_source=store")));

    // The flag is already set, so this wait returns at once; the sleep and idle then give any
    // unwanted second query time to arrive before the count is checked.
    awaitReferrerCheck(App.start().get());
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, asked.get());
  }

  @Test
  public void withoutTheStoreNothingIsMarked() throws Exception {
    MainActivity activity = App.start().get();
    // Without the store package the query fails, and the test waits up to about 2 seconds for the
    // failure to be logged.
    for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GarviRio").stream()
        .noneMatch(log -> log.msg.startsWith("REFERRER: ")); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(ShadowLog.getLogsForTag("GarviRio").stream()
        .anyMatch(log -> log.msg.equals("REFERRER: FEATURE_NOT_SUPPORTED")));
    // A failed query leaves the checked flag unset.
    assertFalse(referrerChecked(activity));
  }

  @Test
  public void isDebugFollowsTheDebuggableFlag() throws Exception {
    MainActivity activity = App.start().get();
    assertEquals("0", call(activity, "getIsDebug"));
    // Setting the flag after start-up and getting "1" shows that the flag is read on each call and
    // not once at launch.
    packages.getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |=
        ApplicationInfo.FLAG_DEBUGGABLE;
    assertEquals("1", call(activity, "getIsDebug"));
  }

  @Test
  public void installedMeansLaunchable() throws Exception {
    install("com.example.game", true);
    // An installed package without a launcher activity reports installed false.
    install("com.example.service", false);
    MainActivity activity = App.start().get();
    assertEquals("{\"installed\":true}", call(activity, "isPackageInstalled", "com.example.game"));
    assertEquals("{\"installed\":false}", call(activity, "isPackageInstalled", "com.example.service"));
  }

  @Test
  public void startPackageStartsItsLauncher() throws Exception {
    install("com.example.game", true);
    MainActivity activity = App.start().get();
    assertEquals("{\"success\":true}", call(activity, "startPackage", "com.example.game"));
    assertEquals(new ComponentName("com.example.game", "com.example.game.Main"),
        shadowOf(activity).getNextStartedActivity().getComponent());
    // An unknown package answers false and starts no activity.
    assertEquals("{\"success\":false}", call(activity, "startPackage", "com.example.missing"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void gaidIsUnavailableWithoutPlayServices() throws Exception {
    // In this test environment the ID is unavailable, and the plugin answers with an empty string
    // and available false.
    JSONObject gaid = new JSONObject(call(App.start().get(), "getGAID"));
    assertEquals("", gaid.getString("gaid"));
    assertFalse(gaid.getBoolean("available"));
  }

  @Test
  public void volumeIsATruncatedPercentOfTheMusicStream() throws Exception {
    MainActivity activity = App.start().get();
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    shadowOf(audio).setStreamMaxVolume(15);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    // 7 of 15 is 46.67 percent, truncated to 46.
    assertEquals("{\"volume\":46}", call(activity, "getVolume"));
    shadowOf(audio).setStreamMaxVolume(0);
    // A maximum of 0 gives 0 instead of a division failure.
    assertEquals("{\"volume\":0}", call(activity, "getVolume"));
  }

  @Test
  @Config(qualifiers = "it-rIT")
  public void countryFromNetworkSimAndLocale() throws Exception {
    MainActivity activity = App.start().get();
    TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setNetworkCountryIso("fr");
    shadowOf(telephony).setSimCountryIso("de");
    JSONObject country = new JSONObject(call(activity, "getCountry"));
    assertEquals("fr", country.getString("networkCountry"));
    assertEquals("de", country.getString("simCountry"));
    assertEquals("IT", country.getString("localeCountry"));
  }

  @Test
  public void unknownActionAnswersFalse() throws Exception {
    CordovaPlugin plugin = App.plugin(App.start().get(), "SkAdPlugin");
    assertFalse(plugin.execute("nothing", new JSONArray(), new App.Reply()));
  }

  @Test
  public void revenueBroadcastsAreAcceptedAndIgnored() {
    Intent revenue = new Intent("revenue").setComponent(new ComponentName(context, SubmitRevenueReceiver.class));
    // Exactly one receiver resolves the explicit intent; the test checks only that the broadcast
    // is delivered without error.
    assertEquals(1, context.getPackageManager().queryBroadcastReceivers(revenue, 0).size());
    context.sendBroadcast(revenue);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf((Application) context).getBroadcastIntents().contains(revenue));
  }
}
