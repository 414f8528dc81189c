/*
 * Exchanges key-value info and text messages between installed apps that each register a receiver
 * for the shared action. Outgoing data passes through FilterReceivers, which drops this app and
 * any package outside an optional allow list, and then Send, which addresses one explicit
 * broadcast to each receiver that remains. Incoming broadcasts enter through OnReceive, which
 * dispatches by message type to AddMessages, to the private SetInfo, or to a reply carrying this
 * app's values. Two lazily filled static caches, infos and messages, are shared by all methods and
 * guarded by the class lock; GetInfo fills infos and LoadMessages fills messages.
 */
package com.mimelio.services.infoshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoShare {

    private static final String EXTRA_MESSAGE_DATA =
        "com.mimelio.services.infoshare.MESSAGE_DATA";
    private static final String EXTRA_MESSAGE_TYPE =
        "com.mimelio.services.infoshare.MESSAGE_TYPE";
    private static final String EXTRA_SENDER_ACTIVITY =
        "com.mimelio.services.infoshare.SENDER_ACTIVITY";
    private static final String EXTRA_SENDER_PACKAGE =
        "com.mimelio.services.infoshare.SENDER_PACKAGE";
    private static final String MessagesPath =
        "mimelio.infoshare/messages";
    private static final String SharingAction =
        "com.mimelio.services.infoshare";
    private static final String SharingActivity =
        "com.mimelio.services.infoshare.InfoShareReceiver";
    private static final int SharingFlags =
        65572;
    private static final String TimestampFormat =
        "yyyy-MM-dd HH:mm:ss";

    /**
     * Per-package info keyed by package name. It stays null until the first GetInfo call, which
     * creates it and runs ImportOldInfos exactly once.
     */
    private static Map<String, PackageInfo> infos = null;
    /**
     * In-memory copy of the stored message lines. It stays null until LoadMessages reads the
     * store.
     */
    private static List<String> messages = null;

    /**
     * Each line is stored as timestamp, tab, sender, tab, text, and every line from one call
     * shares the same timestamp. Null entries are skipped and a null sender becomes an empty
     * column.
     */
    private static synchronized void AddMessages(Context context, String sender, String[] data) {
        if (data == null) {
            return;
        }
        if (sender == null) {
            sender = "";
        }

        // Build output string.
        String timestampStr = new SimpleDateFormat(TimestampFormat).format(new Date());
        StringBuilder stringBuilder = new StringBuilder();
        for (String messagesText : data) {
            if (messagesText == null) {
                continue;
            }
            // The -1 limit keeps trailing empty pieces, so "a\n" yields two lines, "a" and an
            // empty one, and each is stored with its own prefix.
            for (String messageLine : messagesText.split("\\n", -1)) {
                String message = timestampStr + "\t" + sender + "\t" + messageLine;
                // The cache is updated only when it is already loaded; otherwise LoadMessages
                // reads these lines back from the store later.
                if (messages != null) {
                    messages.add(message);
                }
                stringBuilder.append(message).append("\n");
            }
        }

        // Append output string to messages file.
        SharedStore.putString(
            context, MessagesPath, stringBuilder.toString(), true);
    }

    /**
     * Sends the same type and data to every receiver that FilterReceivers keeps. A null packages
     * array means every other app with a matching receiver.
     */
    public static void Broadcast(
        Context context, String[] packages, String type, String[] data) {

        List<ResolveInfo> list = FilterReceivers(context, packages);
        if (list == null) {
            return;
        }

        for (ResolveInfo ri : list) {
            Send(context,
                ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name,
                type, data);
        }
    }

    private static List<ResolveInfo> FilterReceivers(Context context, String[] packages) {

        Intent intent = new Intent();
        intent.addFlags(SharingFlags);
        intent.setAction(SharingAction);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, 0);
        if (list == null) {
            return null;
        }

        String currentPackage = context.getApplicationInfo().packageName;
        Set<String> allowedPackages = null;
        // A null array turns the allow list off. Null or empty names inside the array are ignored,
        // so an array that holds only such names rejects every receiver.
        if (packages != null) {
            allowedPackages = new HashSet<>();
            for (String p : packages) {
                if (p != null && !p.isEmpty()) {
                    allowedPackages.add(p);
                }
            }
        }

        // The loop walks backward so that removing index i does not shift entries that have not
        // been visited yet.
        for (int i = list.size() - 1; i >= 0; i--) {
            ResolveInfo ri = list.get(i);
            String receiverPackage = ri.activityInfo.applicationInfo.packageName;
            if (receiverPackage.equals(currentPackage) ||
                (allowedPackages != null && !allowedPackages.contains(receiverPackage))) {
                list.remove(i);
            }
        }

        return list;
    }

    /**
     * Returns the package name of each other app with a matching receiver, or an empty array when
     * the query returns null. A package with several receivers appears once per receiver.
     */
    public static String[] FindRecipients(Context context) {
        List<ResolveInfo> list = FilterReceivers(context, null);
        int count = list != null ? list.size() : 0;
        String[] recipients = new String[count];
        for (int i = 0; i < count; i++) {
            ResolveInfo ri = list.get(i);
            recipients[i] = ri.activityInfo.applicationInfo.packageName;
        }
        return recipients;
    }

    public static String GetApplicationId(Context context) {
        return context.getApplicationInfo().packageName;
    }

    /**
     * Combines the names PackageInfo.listNames returns with the keys of the infos cache when
     * inMemory is true, skipping duplicates. This app's own package is always removed from the
     * result.
     */
    public static synchronized String[] GetCachedInfoNames(Context context, boolean inMemory) {
        List<String> names = PackageInfo.listNames(context);
        if (inMemory && infos != null) {
            if (names == null) {
                names = new ArrayList<>();
            }
            for (String name : infos.keySet()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }

        if (names == null) {
            return new String[0];
        }

        names.remove(context.getApplicationInfo().packageName);

        return names.toArray(new String[names.size()]);
    }

    /**
     * A null or empty name resolves to this app's package. The cached entry is returned if
     * present; otherwise one is created only when forceCreate is set or PackageInfo.exists returns
     * true, and null is returned in every other case.
     */
    private static synchronized PackageInfo GetInfo(
        Context context, String packageName, boolean forceCreate) {

        if (packageName == null || packageName.isEmpty()) {
            packageName = context.getApplicationInfo().packageName;
        }

        if (infos == null) {
            infos = new HashMap<>();
            // The import runs right after the map is created, so it happens once per process and
            // before any lookup can miss imported values.
            ImportOldInfos(context);
        }
        PackageInfo info = infos.get(packageName);
        if (info == null && (forceCreate || PackageInfo.exists(context, packageName))) {
            info = new PackageInfo(packageName);
            infos.put(packageName, info);
        }
        return info;
    }

    public static synchronized String GetInfo(Context context, String packageName, String category) {
        PackageInfo info = GetInfo(context, packageName, false);
        return info == null ? null : info.getValue(context, category);
    }

    public static synchronized String[] GetInfoCategories(Context context, String packageName) {
        PackageInfo info = GetInfo(context, packageName, false);
        return info == null ? null : info.getCategories(context);
    }

    public static synchronized String[] GetMessages(Context context) {
        LoadMessages(context);
        return messages.toArray(new String[messages.size()]);
    }

    /**
     * Moves values from older storage keys into this app's own entry and then removes those keys,
     * so later runs have nothing left to import.
     */
    private static void ImportOldInfos(Context context) {
        String appPackage = context.getApplicationInfo().packageName;

        PackageInfo oldInfo = infos.get(appPackage);
        if (oldInfo == null) {
            oldInfo = new PackageInfo(appPackage);
            infos.put(appPackage, oldInfo);
        }

        // Import infoShare string.
        String infoShare = SharedStore.getString(context, "IAPSHARE", null);
        if (infoShare != null) {
            String currentInfoShare = oldInfo.getValue(context, "IAPSHARE");
            // Old IAPSHARE values are space separated and current ones are newline separated. For
            // example, old "a b" and current "b\nc" merge to "a\nb\nc\n", with old values first.
            String combinedInfoShare = Merge("\n", infoShare, " ", currentInfoShare, "\n");
            oldInfo.setValue(context, "IAPSHARE", combinedInfoShare);
            SharedStore.remove(context, "IAPSHARE");
        }

        // Look through the files directory for "INFOSHARE" prefixed storages.
        File dirFiles = context.getFilesDir();
        if (dirFiles.isDirectory()) {
            File[] files = dirFiles.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        final String visiblePrefix = "INFOSHARE";
                        if (name.startsWith(visiblePrefix)) {
                            // A file named INFOSHARE plus a suffix maps to the category named by
                            // that suffix; a file named exactly INFOSHARE is skipped.
                            String value = name.substring(visiblePrefix.length());
                            if (!value.isEmpty()) {
                                String oldValue = SharedStore.getString(context, name, null);
                                if (oldValue != null) {
                                    String currentValue = oldInfo.getValue(context, value);
                                    String combinedValue = Merge("\n", oldValue, "=d=", currentValue, "\n");
                                    oldInfo.setValue(context, value, combinedValue);
                                    SharedStore.remove(context, name);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called only from LoadMessages, after messages has been filled. Old entries are each prefixed
     * with two tabs, so they sit in the text column with empty timestamp and sender columns, and
     * are placed ahead of the current lines. The store is then rewritten with the merged list and
     * the old key is deleted.
     */
    private static void ImportOldMessages(Context context) {
        final String DefaultMessagesPath = "DEFAULTMESSAGES";
        String oldMessagesStr = SharedStore.getString(context, DefaultMessagesPath, null);
        if (oldMessagesStr == null) {
            return;
        }

        String[] oldMessages = oldMessagesStr.split(";;;");
        // Walking backward while inserting at index 0 keeps the old order: "x;;;y" ends up as x,
        // then y, ahead of the existing lines.
        for (int i = oldMessages.length - 1; i >= 0; i--) {
            String message = oldMessages[i];
            final String MessageIndent = "\t\t";
            if (!message.isEmpty()) {
                messages.add(0, MessageIndent + message);
            }
        }

        // Save imported messages.
        SharedStore.putString(context, MessagesPath, Join("\n", messages), false);
        SharedStore.remove(context, DefaultMessagesPath);
    }

    /**
     * Every element, including the last, is followed by the separator, so joined lists end with a
     * newline and an empty list yields an empty string.
     */
    private static String Join(String separator, Iterable<String> strings) {
        StringBuilder builder = new StringBuilder();
        for (String s : strings) {
            builder.append(s).append(separator);
        }
        return builder.toString();
    }

    private static synchronized void LoadMessages(Context context) {
        if (messages != null) {
            return;
        }
        String messagesStr = SharedStore.getString(context, MessagesPath, "");
        // Splitting on runs of newlines drops blank lines, including the trailing one Join leaves.
        // The isEmpty check avoids the single empty entry that splitting "" would produce.
        String[] lines = messagesStr.isEmpty() ? new String[0] : messagesStr.split("\\n+");
        messages = new ArrayList<>(Arrays.asList(lines));
        ImportOldMessages(context);
    }

    /**
     * Returns the union of the non-empty pieces of both inputs, in first-seen order with
     * duplicates removed; either input may be null. The input separators are treated as regular
     * expressions by String.split.
     */
    private static String Merge(
        String outputSeparator,
        String inputString1, String inputSeparator1,
        String inputString2, String inputSeparator2) {

        List<String> split = new ArrayList<>();

        if (inputString1 != null) {
            for (String value : inputString1.split(inputSeparator1)) {
                if (!value.isEmpty() && !split.contains(value)) {
                    split.add(value);
                }
            }
        }

        if (inputString2 != null) {
            for (String value : inputString2.split(inputSeparator2)) {
                if (!value.isEmpty() && !split.contains(value)) {
                    split.add(value);
                }
            }
        }

        return Join(outputSeparator, split);
    }

    static void OnReceive(Context context, Intent intent) {
        String senderPackage = intent.getStringExtra(EXTRA_SENDER_PACKAGE);
        String senderActivity = intent.getStringExtra(EXTRA_SENDER_ACTIVITY);
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        String[] messageData = intent.getStringArrayExtra(EXTRA_MESSAGE_DATA);
        Log.d("INFOSHARE", messageType + " from " + senderPackage + "/" + senderActivity);
        if (messageData != null) {
            for (String dataItem : messageData) {
                Log.d("INFOSHARE", dataItem);
            }
        }

        // A missing type, or a type not handled below, is logged and then ignored.
        if (messageType == null) {
            return;
        }
        switch (messageType) {
            case "MESSAGE":
                AddMessages(context, senderPackage, messageData);
                break;
            case "INFOSET":
                // For INFOSET, the sender's package name selects which cached entry receives the
                // pairs.
                SetInfo(context, senderPackage, messageData);
                break;
            case "INFOGET":
                // INFOGET replies to the sender's package and the receiver class it named, sending
                // this app's own values as an INFOSET message. No reply is sent when GetInfo
                // returns null.
                PackageInfo myInfo = GetInfo(context, null, false);
                if (myInfo != null) {
                    Send(
                        context,
                        senderPackage, senderActivity,
                        "INFOSET", myInfo.getAllValues(context));
                }
                break;
        }
    }

    /**
     * A null list stands for every name GetCachedInfoNames returns, which never includes this
     * app's own package. Each name is dropped from the cache and deleted from storage.
     */
    public static synchronized void RemoveCachedInfos(Context context, String[] packages) {
        if (packages == null) {
            packages = GetCachedInfoNames(context, false);
        }

        for (String packageName : packages) {
            if (infos != null) {
                infos.remove(packageName);
            }
            PackageInfo.delete(context, packageName);
        }
    }

    public static synchronized void RemoveMessages(
        Context context, int firstIndex, int count) {

        if (count <= 0) {
            return;
        }
        LoadMessages(context);

        // Out-of-range requests are clamped. With 5 messages, firstIndex 3 and count 10 remove
        // indexes 3 and 4; a firstIndex at or past the end leaves count at zero or below, so
        // nothing is removed.
        if (firstIndex < 0) {
            firstIndex = 0;
        }
        if (firstIndex + count > messages.size()) {
            count = messages.size() - firstIndex;
        }
        if (count <= 0) {
            return;
        }

        // Removing at the same index repeatedly deletes consecutive entries, because later entries
        // shift down after each removal.
        while (count-- > 0) {
            messages.remove(firstIndex);
        }
        SharedStore.putString(context, MessagesPath, Join("\n", messages), false);
    }

    /**
     * The explicit component delivers the broadcast to a single receiver. The extras carry this
     * app's package and receiver class name, so the recipient can address its reply back through
     * Send.
     */
    private static void Send(
        Context context, String receiverPackage, String receiverActivity,
        String messageType, String[] messageData) {

        String currentPackage = context.getApplicationInfo().packageName;

        Intent intent = new Intent();
        intent.addFlags(SharingFlags);
        intent.setAction(SharingAction);
        intent.putExtra(EXTRA_SENDER_PACKAGE, currentPackage);
        intent.putExtra(EXTRA_SENDER_ACTIVITY, SharingActivity);
        intent.putExtra(EXTRA_MESSAGE_TYPE, messageType);
        intent.putExtra(EXTRA_MESSAGE_DATA, messageData);
        intent.setComponent(new ComponentName(receiverPackage, receiverActivity));
        context.sendBroadcast(intent);
    }

    /**
     * Stores a value for this app and broadcasts it to all other apps as a category and value
     * pair, but only when it differs from the stored value, comparing nulls too. Setting the same
     * value twice sends only one broadcast.
     */
    public static synchronized void SetInfo(Context context, String category, String value) {
        PackageInfo packageInfo = GetInfo(context, null, true);
        String oldValue = packageInfo.getValue(context, category);
        if (value == null ? oldValue != null : !value.equals(oldValue)) {
            packageInfo.setValue(context, category, value);
            Broadcast(context, null, "INFOSET", new String[] { category, value });
        }
    }

    /**
     * Applies data as alternating category and value pairs to the sender's entry, creating the
     * entry if needed. If the sender resolves to this app's own package, including a null sender,
     * nothing is changed.
     */
    private static synchronized void SetInfo(Context context, String packageName, String[] data) {
        if (data == null) {
            return;
        }
        PackageInfo info = GetInfo(context, packageName, true);
        if (info.packageName.equals(context.getApplicationInfo().packageName)) {
            return;
        }
        // The limit rounds the length down to an even number, so a trailing unpaired item is
        // ignored: 5 items give pairs at indexes 0 and 2 only.
        for (int i = 0, limit = data.length / 2 * 2; i < limit; i += 2) {
            info.setValue(context, data[i], data[i + 1]);
        }
    }
}
