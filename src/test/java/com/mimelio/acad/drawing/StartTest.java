/*
 * Checks that a normal start-up registers each service name with the exact plugin class expected.
 */
package com.mimelio.acad.drawing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Android launches MainActivity, which loads config.xml's plugins at start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsWithItsThreePlugins() {
    MainActivity activity = App.start().get();
    // getClass equality is exact, so a subclass or a different implementation registered under the
    // name fails the test.
    assertEquals(bini.plugin.WatchdogPlugin.class, App.plugin(activity, "WatchdogPlugin").getClass());
    assertEquals(bini.plugin.WebViewChecker.class, App.plugin(activity, "WebViewChecker").getClass());
    assertEquals(garvirio.plugin.SkAdPlugin.class, App.plugin(activity, "SkAdPlugin").getClass());
  }
}
