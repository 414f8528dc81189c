/*
 * Tests InfoShare, the static API that shares one app's category/value pairs and messages with
 * other apps that have the same receiver. Another app with that receiver is faked in the package
 * manager, incoming broadcasts are delivered to this app's receiver, and outgoing ones are read
 * from the shadow application. restartProcess clears the static caches so that each check against
 * persisted data really reads the files.
 */
package com.mimelio.services.infoshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoShareTest {
  /**
   * The other app is given a receiver with the same class name, which is what makes it a
   * recipient.
   */
  private static final String OTHER = "com.example.other";
  private static final String RECEIVER = InfoShareReceiver.class.getName();
  private final Application app = RuntimeEnvironment.getApplication();

  /** A new process: InfoShare's in-memory caches are gone, its files stay. */
  private static void restartProcess() throws Exception {
    // Relies on InfoShare keeping its caches in static fields named infos and messages; nulling
    // them forces a reload from the files.
    for (String name : new String[] {"infos", "messages"}) {
      Field field = InfoShare.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
  }

  @Before
  public void installOtherAppWithTheReceiver() throws Exception {
    // Also clears any cache left over from an earlier test in the same class loader.
    restartProcess();
    ComponentName receiver = new ComponentName(OTHER, RECEIVER);
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.mimelio.services.infoshare"));
  }

  /** Delivers a broadcast from another app to this app's receiver, as Android does. */
  private void receive(String sender, String type, String... data) {
    Intent intent = new Intent("com.mimelio.services.infoshare")
        .setComponent(new ComponentName(app, InfoShareReceiver.class))
        .putExtra("com.mimelio.services.infoshare.SENDER_PACKAGE", sender)
        .putExtra("com.mimelio.services.infoshare.SENDER_ACTIVITY", RECEIVER)
        .putExtra("com.mimelio.services.infoshare.MESSAGE_TYPE", type)
        .putExtra("com.mimelio.services.infoshare.MESSAGE_DATA", data);
    app.sendBroadcast(intent);
    // Idling runs onReceive before the caller checks anything.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The broadcasts this app sent to the other app's receiver. */
  private List<Intent> sent() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Only broadcasts aimed at the other app's receiver are kept; each call queries again, so the
    // counts are cumulative within a test.
    sent.removeIf(intent -> !new ComponentName(OTHER, RECEIVER).equals(intent.getComponent()));
    return sent;
  }

  private static void write(File file, String text) throws Exception {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void setInfoStoresTheValueAndSendsItWhenItChanges() throws Exception {
    InfoShare.SetInfo(app, "level", "12");
    // After the restart the value must come back from the file, not from memory.
    restartProcess();
    assertEquals("12", InfoShare.GetInfo(app, null, "level"));
    assertEquals(1, sent().size());
    Intent infoSet = sent().get(0);
    assertEquals(app.getPackageName(), infoSet.getStringExtra("com.mimelio.services.infoshare.SENDER_PACKAGE"));
    assertEquals("INFOSET", infoSet.getStringExtra("com.mimelio.services.infoshare.MESSAGE_TYPE"));
    // The broadcast carries the changed pair as a two-element array.
    assertArrayEquals(new String[] {"level", "12"}, infoSet.getStringArrayExtra("com.mimelio.services.infoshare.MESSAGE_DATA"));

    InfoShare.SetInfo(app, "level", "12");
    assertEquals("an unchanged value sends nothing", 1, sent().size());

    // Removing a value is a change too, so it sends the second broadcast.
    InfoShare.SetInfo(app, "level", null);
    assertNull(InfoShare.GetInfo(app, null, "level"));
    assertArrayEquals(new String[0], InfoShare.GetInfoCategories(app, null));
    assertEquals(2, sent().size());
  }

  @Test
  public void infoSetFromAnotherAppIsCachedButNeverForThisApp() throws Exception {
    // One message carries several pairs as alternating strings, and a value with a newline
    // survives intact.
    receive(OTHER, "INFOSET", "level", "12", "note", "two\nlines");
    // An INFOSET that claims this app's own package is ignored, so the own "level" stays unset.
    receive(app.getPackageName(), "INFOSET", "level", "99");
    restartProcess();
    assertEquals("12", InfoShare.GetInfo(app, OTHER, "level"));
    assertEquals("two\nlines", InfoShare.GetInfo(app, OTHER, "note"));
    assertArrayEquals(new String[] {"level", "note"}, InfoShare.GetInfoCategories(app, OTHER));
    assertNull(InfoShare.GetInfo(app, null, "level"));
    // The other app is the only cached name; this app's own data is not listed here.
    assertArrayEquals(new String[] {OTHER}, InfoShare.GetCachedInfoNames(app, false));

    // A null package removes every cached package.
    InfoShare.RemoveCachedInfos(app, null);
    assertArrayEquals(new String[0], InfoShare.GetCachedInfoNames(app, true));
    assertNull(InfoShare.GetInfo(app, OTHER, "level"));
  }

  @Test
  public void infoGetIsAnsweredWithAllOwnPairs() {
    InfoShare.SetInfo(app, "level", "12");
    InfoShare.SetInfo(app, "coins", "7");
    receive(OTHER, "INFOGET");
    // The answer is the last broadcast sent, and its pairs come in the order they were set.
    Intent answer = sent().get(sent().size() - 1);
    assertEquals("INFOSET", answer.getStringExtra("com.mimelio.services.infoshare.MESSAGE_TYPE"));
    assertArrayEquals(new String[] {"level", "12", "coins", "7"},
        answer.getStringArrayExtra("com.mimelio.services.infoshare.MESSAGE_DATA"));
  }

  @Test
  public void messagesAreReceivedListedAndRemoved() throws Exception {
    assertArrayEquals(new String[0], InfoShare.GetMessages(app));
    // The first string holds two lines, so this one message becomes three entries: hello, world
    // and bye.
    receive(OTHER, "MESSAGE", "hello\nworld", "bye");
    restartProcess();
    String[] messages = InfoShare.GetMessages(app);
    assertEquals(3, messages.length);
    // Each entry is "yyyy-MM-dd HH:mm:ss", a tab, the sender package, a tab and one line of text.
    assertTrue(messages[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\tcom.example.other\thello"));
    assertTrue(messages[2].endsWith("\tcom.example.other\tbye"));

    // A range that reaches past the last entry is accepted and leaves only messages[0].
    InfoShare.RemoveMessages(app, 1, 10);
    assertArrayEquals(new String[] {messages[0]}, InfoShare.GetMessages(app));
    InfoShare.RemoveMessages(app, 0, 1);
    restartProcess();
    assertArrayEquals(new String[0], InfoShare.GetMessages(app));

    InfoShare.Broadcast(app, new String[] {OTHER}, "MESSAGE", new String[] {"hi"});
    // receive() sends nothing to the other app, so the first broadcast to it in this test is this
    // MESSAGE.
    assertEquals("MESSAGE", sent().get(0).getStringExtra("com.mimelio.services.infoshare.MESSAGE_TYPE"));
  }

  @Test
  public void recipientsAreTheOtherAppsWithTheReceiver() {
    // This app also has the receiver but is not listed; only other apps are recipients.
    assertArrayEquals(new String[] {OTHER}, InfoShare.FindRecipients(app));
    assertEquals("com.mimelio.acad.drawing", InfoShare.GetApplicationId(app));
  }

  @Test
  public void oldDataIsImportedOnce() throws Exception {
    File files = app.getFilesDir();
    // Legacy files: IAPSHARE holds space-separated words, INFOSHARE<category> holds values
    // separated by "=d=", and DEFAULTMESSAGES holds messages separated by ";;;".
    write(new File(files, "IAPSHARE"), "gold silver");
    write(new File(files, "INFOSHAREcoins"), "5=d=7");
    write(new File(files, "DEFAULTMESSAGES"), "old one;;;old two");
    // The second pass, after the legacy files are gone, proves the imported data was stored in the
    // new format and is not imported twice.
    for (int start = 0; start < 2; start++) {
      restartProcess();
      // Words and values become lines, each ending with a newline, for example "5=d=7" becomes
      // "5\n7\n".
      assertEquals("gold\nsilver\n", InfoShare.GetInfo(app, null, "IAPSHARE"));
      assertEquals("5\n7\n", InfoShare.GetInfo(app, null, "coins"));
      // Imported messages have empty date and sender fields, hence the two leading tabs.
      assertArrayEquals(new String[] {"\t\told one", "\t\told two"}, InfoShare.GetMessages(app));
    }
    assertFalse(new File(files, "IAPSHARE").exists());
    assertFalse(new File(files, "INFOSHAREcoins").exists());
    assertFalse(new File(files, "DEFAULTMESSAGES").exists());
  }
}
