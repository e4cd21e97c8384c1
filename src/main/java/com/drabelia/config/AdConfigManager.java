/*
 * Reads JSON config files from the app's assets and caches each parsed object by file name for
 * later lookups. initialize must run first, because readConfig opens assets through the stored
 * application context. Both getConfig overloads return the value stored under a key as T, or the
 * default when the key is absent or reading or parsing throws. The two-argument form always uses
 * one fixed asset file.
 */
package com.drabelia.config;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {
    private static final String TAG = "AdConfigManager";
    private Context appContext;
    /**
     * Keyed by asset file name, so each file is parsed once and then reused. A read that throws
     * stores nothing, so that file is read again on the next call.
     */
    private HashMap<String, JSONObject> configsCache = new HashMap<>();

    private static final AdConfigManager AD_CONFIG_MANAGER = new AdConfigManager();

    private AdConfigManager() {}

    public static AdConfigManager getInstance() {
        return AD_CONFIG_MANAGER;
    }

    public void initialize(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public <T> T getConfig(String configFileName, String key, T defValue) {
        try {
            JSONObject config;

            if (configsCache.containsKey(configFileName)) {
                config = configsCache.get(configFileName);
            } else {
                // read config
                config = readConfig(appContext, configFileName);
                configsCache.put(configFileName, config);
            }

            if (!config.has(key)) {
                return defValue;
            } else {
                return (T) config.get(key);
            }

        } catch (Exception e) {
            Log.e(TAG, "getConfig " + configFileName + " " + key + " error: " + e);
            return defValue;
        }
    }

    public <T> T getConfig(String key, T defValue) {
        // Fixed asset name for the default config. The cache key is the same name, so a
        // three-argument call with this file name shares the parsed object.
        final String jsonFileName = "UJGC3JxXH6bi.conf";

        try {
            JSONObject jsonObject;

            if (configsCache.containsKey(jsonFileName)) {
                jsonObject = configsCache.get(jsonFileName);
            } else {
                // 讀取json config
                jsonObject = readConfig(appContext, jsonFileName);
                configsCache.put(jsonFileName, jsonObject);
            }

            // 从JSON对象中获取参数值
            if (!jsonObject.has(key)) {
                return defValue;
            } else {
                return (T) jsonObject.get(key);
            }

        } catch (Exception e) {
            Log.e(TAG, "getConfig " + jsonFileName + " " + key + " error: " + e);
            return defValue;
        }
    }

    /**
     * 讀取Asset裡面的JSON config檔案的內容
     */
    private JSONObject readConfig(Context context, String fileName) throws IOException, JSONException {

        // Line breaks are dropped while joining. This is harmless for JSON, where they can only
        // appear as whitespace between tokens.
        StringBuilder jsonStringBuilder = new StringBuilder();
        // 開啟asset檔案
        try (InputStream inputStream = context.getApplicationContext().getAssets().open(fileName);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                jsonStringBuilder.append(line);
            }
        }

        return new JSONObject(jsonStringBuilder.toString());
    }
}
