/*
 * Reads and writes the category/value pairs of one package by reloading the package's JSON file
 * through SharedStore on every call and writing the whole object back after each change. Nothing
 * is cached in memory, so two instances for the same package always see the same file. The static
 * helpers list, test and delete these files directly by path, without creating an instance.
 */
package com.mimelio.services.infoshare;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One package's category/value pairs, kept through SharedStore as a JSON object in
 * mimelio.infoshare/infos/&lt;package&gt;.
 */
class PackageInfo {

    private static final String InfosPath = "mimelio.infoshare/infos";

    /**
     * Used as the file name under InfosPath, so it must not contain a path separator.
     */
    final String packageName;

    PackageInfo(String packageName) {
        this.packageName = packageName;
    }

    private static String path(String packageName) {
        return InfosPath + "/" + packageName;
    }

    /**
     * File.list() returns null when the folder does not exist yet, which gives an empty list here;
     * the copy into an ArrayList makes the result resizable.
     */
    static List<String> listNames(Context context) {
        String[] names = new File(context.getFilesDir(), InfosPath).list();
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    static boolean exists(Context context, String packageName) {
        return new File(context.getFilesDir(), path(packageName)).isFile();
    }

    static void delete(Context context, String packageName) {
        SharedStore.remove(context, path(packageName));
    }

    /**
     * A missing file falls back to "{}" and corrupt JSON to an empty object, so the next setValue
     * replaces unreadable content instead of failing.
     */
    private JSONObject load(Context context) {
        try {
            return new JSONObject(SharedStore.getString(context, path(packageName), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    String getValue(Context context, String category) {
        JSONObject values = load(context);
        // The has() check makes an absent category return null rather than the empty string
        // optString would give.
        return values.has(category) ? values.optString(category) : null;
    }

    void setValue(Context context, String category, String value) {
        JSONObject values = load(context);
        // A null value deletes the category, and the file is still rewritten.
        if (value == null) {
            values.remove(category);
        } else {
            try {
                values.put(category, value);
            } catch (JSONException e) {
                // A failed put returns before writing, so the file keeps its previous content.
                return;
            }
        }
        // With append false the file is replaced, so it always holds exactly one JSON object.
        SharedStore.putString(context, path(packageName), values.toString(), false);
    }

    String[] getCategories(Context context) {
        List<String> categories = new ArrayList<>();
        for (Iterator<String> keys = load(context).keys(); keys.hasNext(); ) {
            categories.add(keys.next());
        }
        return categories.toArray(new String[0]);
    }

    /**
     * Returns a flat array that alternates category and value, for example
     * {"level":"12","coins":"7"} gives ["level","12","coins","7"], so its length is always even.
     */
    String[] getAllValues(Context context) {
        JSONObject values = load(context);
        List<String> pairs = new ArrayList<>();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String category = keys.next();
            pairs.add(category);
            pairs.add(values.optString(category));
        }
        return pairs.toArray(new String[0]);
    }
}
