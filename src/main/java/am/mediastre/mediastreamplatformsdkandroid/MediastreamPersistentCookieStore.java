/*
 * Mirrors each added cookie with a nonzero max-age into SharedPreferences as a JSON string keyed
 * by URI, name, domain and path. It reloads those entries into the in-memory store when
 * constructed. Expiry is saved as an absolute time in milliseconds and turned back into a
 * remaining max-age on load, so time that passed between stores still counts. Lookups read memory
 * only; add, remove and removeAll write to both.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore that keeps its cookies in the app's SharedPreferences, so a store created later
 * (by a later player) still sends them. Matching and expiry are left to the JDK's in-memory store.
 */
public class MediastreamPersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "MediastreamCookies";
    private final CookieStore memory = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public MediastreamPersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Entries whose value is not a JSON string, lacks a field or holds a bad URI are removed
        // rather than failing construction.
        for (Map.Entry<String, ?> saved : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) saved.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setVersion(json.getInt("version"));
                long expires = json.getLong("expires");
                // A negative saved expiry marks a cookie without max-age, which is reloaded
                // without one.
                if (expires >= 0) {
                    // Example: a saved expiry of now+90,500 ms gives maxAge 90; now+900 ms gives
                    // 0, so that entry is deleted and skipped.
                    long maxAge = (expires - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0) {
                        prefs.edit().remove(saved.getKey()).apply();
                        continue;
                    }
                    cookie.setMaxAge(maxAge);
                }
                memory.add(new URI(json.getString("uri")), cookie);
            } catch (Exception e) {
                prefs.edit().remove(saved.getKey()).apply();
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        // The same URI, name, domain and path overwrite one entry; a null domain or path appears
        // as "null".
        return uri + "|" + cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        // Max-age 0 deletes the cookie, so its saved copy is dropped instead of written.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key(uri, cookie)).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            // Example: max-age 3600 added at time t saves t+3,600,000; a negative max-age saves
            // -1.
            json.put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            prefs.edit().putString(key(uri, cookie), json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return memory.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears every entry of the MediastreamCookies preferences file.
        prefs.edit().clear().apply();
        return memory.removeAll();
    }
}
