/*
 * Wraps Android SharedPreferences so that single values, string lists and indexed flag sets can be
 * read or written in a named private file with one call. Each method opens the file by name itself
 * and keeps no state between calls. Getters turn any exception into a default or empty result,
 * while setters return the result of commit.
 */
package jp.co.draralor.libs.comm;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

	/**
	 * Gives the map's toString form, such as "{count=3, name=abc}", or null if reading fails.
	 */
	public static String getAllValues(Context context, String name) {
		try {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().toString();
		} catch (Exception e) {
			return null;
		}
	}
	public static String[] getAllKeys(Context context, String name) {
		try {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().keySet().toArray(new String[0]);
		} catch (Exception e) {
			return null;
		}
	}
	public static boolean removeAllValues(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * A key stored with another type makes getInt throw, and the catch returns the default
	 * instead.
	 */
	public static int getInt(Context context, String name, String key, int defaultValue) {
		try {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	/**
	 * commit writes synchronously and returns false if storage fails, as in every setter here.
	 */
	public static boolean setInt(Context context, String name, String key, int value) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static float getFloat(Context context, String name, String key, float defaultValue) {
		try {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE).getFloat(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	public static boolean setFloat(Context context, String name, String key, float value) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
	}

	public static String getString(Context context, String name, String key, String defaultValue) {
		try {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	public static boolean setString(Context context, String name, String key, String value) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Reads a count under key + "_SIZE" and values under 1-based keys: with key "hist" and a
	 * stored size of 2 it reads "hist_1" and "hist_2". A missing count gives an empty array, and a
	 * missing entry gets defaultValue.
	 */
	public static String[] getStringArray(Context context, String name, String key, String defaultValue) {
		try {
			SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			int size = settings.getInt(key + "_SIZE", 0);
			String[] values = new String[size];
			for(int i=0; i< size; i++) {
				// The key is part of the format pattern, so it must not contain '%'.
				values[i] = settings.getString(String.format(key + "_%d", i+1), defaultValue);
			}
			return values;
		} catch (Exception e) {
			return new String[0];
		}
	}
	/**
	 * Writes the count and all entries in one commit. Entries beyond a new, shorter length stay in
	 * the file, but getStringArray never reads past the stored count.
	 */
	public static boolean setStringArray(Context context, String name, String key, String[] values) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.putInt(key + "_SIZE", values.length);
		for(int i=0; i< values.length; i++) {
			editor.putString(String.format(key + "_%d", i+1), values[i]);
		}
		return editor.commit();
	}
	/**
	 * size comes from the caller, not from the stored count, so it must be at least the stored
	 * length for every entry to be removed.
	 */
	public static boolean removeStringArray(Context context, String name, String key, int size) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.remove(key + "_SIZE");
		for(int i=0; i< size; i++) {
			editor.remove(String.format(key + "_%d", i+1));
		}
		return editor.commit();
	}

	public static boolean getBoolean(Context context, String name, String key, boolean defaultValue) {
		try {
			return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	public static boolean setBoolean(Context context, String name, String key, boolean value) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	/**
	 * Flags live under key + "_" + index with caller-chosen indexes: key "opt" with indexes {3, 7}
	 * reads "opt_3" and "opt_7", and result i matches indexes[i].
	 */
	public static boolean[] getBooleanArray(Context context, String name, String key, int[] indexes, boolean defaultValue) {
		try {
			SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			int size = indexes.length;
			boolean[] values = new boolean[size];
			for(int i=0; i< size; i++) {
				values[i] = settings.getBoolean(key + "_" + String.valueOf(indexes[i]), defaultValue);
			}
			return values;
		} catch (Exception e) {
			return new boolean[0];
		}
	}
	/**
	 * values needs at least indexes.length elements, and values[i] is stored under indexes[i].
	 */
	public static boolean setBooleanArray(Context context, String name, String key, int[] indexes, boolean[] values) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		for(int i=0; i< indexes.length; i++) {
			editor.putBoolean(key + "_" + String.valueOf(indexes[i]), values[i]);
		}
		return editor.commit();
	}

}
