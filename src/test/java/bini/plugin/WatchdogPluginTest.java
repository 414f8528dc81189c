/*
 * Drives WatchdogPlugin through execute(), as the JavaScript bridge would, and reads its private
 * watchdog thread by reflection to see whether it runs. The tests cover start and stop, start at
 * launch when a preference enables it, a simulated main-thread block, unknown actions and the full
 * stall path. In the stall path, the plugin logs an analytics event, posts a form report to a mock
 * backend, exits the process and relaunches MainActivity.
 */
package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.github.anrwatchdog.ANRError;
import com.mimelio.acad.drawing.App;
import com.mimelio.acad.drawing.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchdogPluginTest {
  private MainActivity activity;
  private CordovaPlugin plugin;

  /**
   * Each test gets a freshly started activity and the plugin instance held by its plugin manager.
   */
  @Before
  public void startApp() {
    activity = App.start().get();
    plugin = App.plugin(activity, "WatchdogPlugin");
  }

  /**
   * The field is read again on each call, so the result is whatever thread object the plugin holds
   * at that moment.
   */
  private static Thread watchdog(CordovaPlugin plugin) throws Exception {
    Field field = WatchdogPlugin.class.getDeclaredField("watchdog");
    field.setAccessible(true);
    return (Thread) field.get(plugin);
  }

  /**
   * Asserts that the action is recognised, then waits up to 10 seconds for the reply message,
   * which is null if none was sent.
   */
  private static String call(CordovaPlugin plugin, String action) throws Exception {
    App.Reply reply = new App.Reply();
    assertTrue(plugin.execute(action, new JSONArray(), reply));
    return reply.await();
  }

  @Test
  public void startThenStopRunsAndEndsTheWatchdog() throws Exception {
    assertFalse("off at start-up by default", watchdog(plugin).isAlive());
    assertEquals("{\"success\":true}", call(plugin, "start"));
    assertTrue(watchdog(plugin).isAlive());
    assertEquals("{\"success\":true}", call(plugin, "stop"));
    // stop may answer before the thread has ended, so this waits up to 2 seconds before the
    // isAlive check to avoid a race.
    watchdog(plugin).join(2000);
    assertFalse(watchdog(plugin).isAlive());
  }

  @Test
  public void startsAtStartUpWhenEnabled() throws Exception {
    // init() re-creates the plugins, so the new instance reads AnrWatchdogEnabled at start-up; it
    // must be fetched from the manager again, because the plugin field still refers to the old
    // instance.
    App.webView(activity).getPreferences().set("AnrWatchdogEnabled", true);
    PluginManager pluginManager = App.webView(activity).getPluginManager();
    pluginManager.init();
    CordovaPlugin started = pluginManager.getPlugin("WatchdogPlugin");
    assertTrue(watchdog(started).isAlive());
    // Stops the thread so that it does not outlive the test.
    call(started, "stop");
  }

  @Test
  public void simulatePostsABlockToTheMainLooper() throws Exception {
    // Robolectric's paused main looper keeps the posted work queued instead of running it, so the
    // test checks only that something was posted and never runs the block.
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    assertTrue(plugin.execute("simulate", new JSONArray(), new App.Reply()));
    assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
  }

  @Test
  public void unknownActionAnswersFalse() throws Exception {
    assertFalse(plugin.execute("nothing", new JSONArray(), new App.Reply()));
  }

  @Test
  public void stallIsReportedThenTheAppRestarts() throws Exception {
    MockWebServer backend = new MockWebServer();
    // One default response is queued, which is enough for the single report the test expects.
    backend.enqueue(new MockResponse());
    backend.start();
    App.webView(activity).getPreferences().set("AnrBackendEndpoint", backend.url("/anr").toString());
    // Seeds the file named by LOGCAT_BUFFER; the report's log field must echo these two lines
    // exactly.
    Files.write(Paths.get(System.getenv("LOGCAT_BUFFER")), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
    BlockingQueue<String> events = App.events(activity);
    Method newError = ANRError.class.getDeclaredMethod("NewMainOnly", long.class);
    newError.setAccessible(true);
    // Builds an ANRError through its non-public factory so the handler receives a realistic error.
    ANRError error = (ANRError) newError.invoke(null, 4500L);

    int[] exitStatus = {-1};
    // Turns System.exit into a SecurityException and records its status, so the test survives the
    // exit. The no-op checkPermission lets every other operation through, and the finally block
    // removes the manager so later tests run normally.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkExit(int status) {
        exitStatus[0] = status;
        throw new SecurityException("exit");
      }
      @Override public void checkPermission(Permission permission) {}
    });
    try {
      ((WatchdogPlugin) plugin).onAppNotResponding(error);
      fail("the process should exit");
    } catch (SecurityException exit) {
      assertEquals(0, exitStatus[0]);
    } finally {
      System.setSecurityManager(null);
    }

    String device = Build.MANUFACTURER + " " + Build.MODEL;
    // The event may be logged off the test thread, so the test polls with a 10-second limit.
    assertEquals("app_dbg_anr device=" + device, events.poll(10, TimeUnit.SECONDS));
    // takeRequest returns null after 1 second with no request, and the next line then fails the
    // test.
    RecordedRequest request = backend.takeRequest(1, TimeUnit.SECONDS);
    assertEquals("POST", request.getMethod());
    Map<String, String> form = new HashMap<>();
    // Parses the form-encoded body; the limit of 2 keeps any '=' inside a value, and URLDecoder
    // restores the newlines in the log field.
    for (String field : request.getBody().readUtf8().split("&")) {
      String[] pair = field.split("=", 2);
      form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
    }
    assertEquals("com.mimelio.acad.drawing", form.get("app"));
    assertEquals("1.0.0", form.get("version"));
    assertEquals(String.valueOf(Build.VERSION.SDK_INT), form.get("api"));
    assertEquals(device, form.get("device"));
    assertEquals("first line\nsecond line\n", form.get("log"));
    assertTrue(form.get("stacktrace").startsWith(ANRError.class.getName()));
    // Exactly one request shows that the report was sent once, with no retry.
    assertEquals(1, backend.getRequestCount());
    backend.shutdown();

    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    // Masks the flags so that only the NEW_TASK and CLEAR_TASK bits are checked; other flags on
    // the restart intent are allowed.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
        restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
  }
}
