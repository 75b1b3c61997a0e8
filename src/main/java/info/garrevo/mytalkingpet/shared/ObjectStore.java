package info.garrevo.mytalkingpet.shared;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Strings, flags and objects (as Gson JSON) kept under keys in the shared preferences.
 */
public class ObjectStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setFlag(Context context, String key) {
        prefs(context).edit().putBoolean(key, true).commit();
    }

    public static boolean isFlagSet(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    public static void save(Context context, String key, Object object) {
        putString(context, key, new Gson().toJson(object));
    }

    /**
     * The object stored under key, or defaultValue when none is stored or it can't be read.
     */
    public static <T> T load(Context context, String key, Class<T> type, T defaultValue) {
        String json = getString(context, key, null);
        if (json == null) {
            return defaultValue;
        }
        try {
            T object = new Gson().fromJson(json, type);
            return object != null ? object : defaultValue;
        } catch (JsonSyntaxException e) {
            return defaultValue;
        }
    }
}
