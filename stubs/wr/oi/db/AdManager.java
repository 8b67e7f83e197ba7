// Stand-in for the ad SDK: no ad network here. Online config fails unless a test set that key's value.
package wr.oi.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import wr.oi.db.onlineconfig.OnlineConfigCallBack;

public class AdManager {
    private static final AdManager instance = new AdManager();
    private static final Map<String, String> onlineConfig = new HashMap<>();

    public static AdManager getInstance(Context context) {
        return instance;
    }

    public static void setOnlineConfig(String key, String value) {
        onlineConfig.put(key, value);
    }

    public void init(String appId, String appSecret, boolean testMode) {
    }

    public void asyncGetOnlineConfig(String key, OnlineConfigCallBack callBack) {
        String value = onlineConfig.get(key);
        if (value == null) {
            callBack.onGetOnlineConfigFailed(key);
        } else {
            callBack.onGetOnlineConfigSuccessful(key, value);
        }
    }
}
