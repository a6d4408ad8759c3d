/*
 * Saves the last connected device as one JSON string in private shared preferences and loads it
 * back for automatic reconnection. save writes with apply, so the write finishes in the
 * background. loadPreDevice returns either [name, address, business] or an empty array, never
 * null.
 */
package com.velnetro.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class PreferenceUtils {
    final static String TAG = "PreferenceUtils";
    private static final String KEY_SP_NAME = "PdaBluetooth_sp";
    /**
     * The single preference key holding the JSON string with the name, address and business.
     */
    private static final String KEY_XML_NODE = "connect_device";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_BUSINESS =  "business";

    public static void save(Context context, String devicename, String address, String business) {
        SharedPreferences sp = context.getSharedPreferences(KEY_SP_NAME, Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_DEVICE_NAME, devicename);
            jsonObject.put(KEY_ADDRESS, address);
            jsonObject.put(KEY_BUSINESS, business);
            sp.edit().putString(KEY_XML_NODE, jsonObject.toString()).apply();
            Log.d(TAG, "save connect device name:" + devicename + " , address:" + address + " , business : " + business);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three fields must be non-empty. For example, a stored
     * {"device_name":"P1","address":"X","business":"print"} gives ["P1","X","print"], while a
     * missing business gives [].
     */
    public static String[] loadPreDevice(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_SP_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_XML_NODE, null);
        String[] result = null;
        if (jsonStr != null) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                String devicename = obj.optString(KEY_DEVICE_NAME, "");
                String address = obj.optString(KEY_ADDRESS, "");
                String business = obj.optString(KEY_BUSINESS);
                if (TextUtils.isEmpty(devicename) || TextUtils.isEmpty(address) || TextUtils.isEmpty(business)){
                    Log.d(TAG, "no pre connect device");
                }else {
                    result = new String[3];
                    result[0] = devicename;
                    result[1] = address;
                    result[2] = business;
                    Log.d(TAG, "load connect device name:" + devicename + " , address:" + address + " , business:" + business);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (result == null) {
            result = new String[0];
        }
        return result;
    }
}
