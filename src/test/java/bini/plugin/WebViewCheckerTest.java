/*
 * Checks the WebView version check by having Robolectric's ShadowWebView report a chosen provider
 * package and version. The first test follows an outdated provider from start-up to the delayed
 * dialog, its texts, the analytics events, the store intent and the finishing activity. The second
 * calls the check directly for a table of providers to show which package and version pairs get
 * the dialog.
 */
package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mimelio.acad.drawing.App;
import com.mimelio.acad.drawing.MainActivity;
import com.mimelio.acad.drawing.R;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewCheckerTest {

  /**
   * A null packageName makes the shadow report no current WebView package at all; otherwise
   * versionName simply mirrors versionCode.
   */
  private static void provider(String packageName, int versionCode) {
    PackageInfo info = null;
    if (packageName != null) {
      info = new PackageInfo();
      info.packageName = packageName;
      info.versionCode = versionCode;
      info.versionName = String.valueOf(versionCode);
    }
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  @Test
  public void outdatedWebViewGetsTheUpdateDialogThatOpensTheStore() throws Exception {
    provider("com.google.android.webview", 349710064);
    MainActivity activity = App.start().get();
    BlockingQueue<String> events = App.events(activity);
    // With no dialog after 1.9 seconds and a dialog after 2 seconds, the test pins the delay at
    // start-up to that 100 ms window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertNull(ShadowDialog.getLatestDialog());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.webview_checker_title),
        ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    assertEquals(activity.getString(R.string.webview_checker_text),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertEquals(activity.getString(R.string.webview_checker_button),
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // The dialog must not be cancelable, so the store button is the only way out.
    assertFalse(shadowOf(dialog).isCancelable());
    // Parameters appear in alphabetical key order because App.events sorts them, which is why
    // action comes before package and version.
    String event = "app_sk_requestWebViewUpdate action=%s package=com.google.android.webview version=349710064";
    assertEquals(String.format(event, "show"), events.poll(10, TimeUnit.SECONDS));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted to the main looper before the click event and the started
    // activity are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(String.format(event, "click"), events.poll(10, TimeUnit.SECONDS));
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.google.android.webview", store.getDataString());
    assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // After opening the store the app finishes its activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void onlyOutdatedKnownProvidersGetTheDialog() {
    WebViewChecker checker = (WebViewChecker) App.plugin(App.start().get(), "WebViewChecker");
    // Each row holds a provider package, its versionCode and whether a dialog is expected.
    // Together with the first test, this gives the boundaries: the webview package gets the dialog
    // at 349710064 but not at 349710065, Chrome at 349710016 but not at 349710017, and an unknown
    // package or no provider never gets one.
    Object[][] cases = {
        {"com.google.android.webview", 349710065, false},
        {"com.android.chrome", 349710016, true},
        {"com.android.chrome", 349710017, false},
        {"com.example.webview", 1, false},
        {null, 0, false},
    };
    for (Object[] c : cases) {
      provider((String) c[0], (Integer) c[1]);
      // ShadowDialog keeps the last dialog across rows, so the test compares identity with the
      // dialog seen before the call; the message names the row that fails. No looper idling is
      // done, so the dialog must be shown within getCurrentWebViewPackageInfo itself.
      Dialog before = ShadowDialog.getLatestDialog();
      checker.getCurrentWebViewPackageInfo();
      assertEquals(c[0] + " " + c[1], c[2], ShadowDialog.getLatestDialog() != before);
    }
  }
}
