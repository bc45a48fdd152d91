// Plain stand-in for Firebase Remote Config (a Google service not rebuilt here): takes its defaults from the
// app's XML and never reaches a server, so a fetch fails as it would offline and the defaults stay in force.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Reads the <defaultsMap> of <entry><key/><value/></entry> items. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser xml = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlResourceParser.START_TAG) tag = xml.getName();
                else if (event == XmlResourceParser.TEXT && "key".equals(tag)) key = xml.getText();
                else if (event == XmlResourceParser.TEXT && "value".equals(tag)) value = xml.getText();
                else if (event == XmlResourceParser.END_TAG && "entry".equals(xml.getName())) {
                    if (key != null) defaults.put(key, value == null ? "" : value);
                    key = value = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forException(new IOException("Remote Config server is not reachable"));
    }

    public Task<Boolean> activate() { return Tasks.forResult(false); }
}
