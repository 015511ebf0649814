package tech.i4m.gspreader;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the command JSON sent to the ECU: the postID, and the values that go with it.
 */
public class MyJsonHandler {

    public static String getJsonString(int postID) {
        return toJson("postID", postID);
    }

    public static String getJsonString(int postID, String value) {
        return toJson("postID", postID, "value", value);
    }

    public static String getJsonString(int postID, int value) {
        return toJson("postID", postID, "value", value);
    }

    public static String getJsonStringCalHectares(int postID, int haFactorOneX1000, int haCounterOneX1000000) {
        return toJson("postID", postID, "haFactorOneX1000", haFactorOneX1000,
                "haCounterOneX1000000", haCounterOneX1000000);
    }

    // keys and values in pairs, in order
    private static String toJson(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.d("console", "error at toJson\n" + e);
        }
        return json.toString();
    }
}
