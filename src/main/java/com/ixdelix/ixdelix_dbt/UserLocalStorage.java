/*
 * Wraps the "userDetails" SharedPreferences file. Each setter writes one key with apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a getter called
 * right after sees the new value. Getters return a fixed default for a missing key: "" for both
 * tokens, false for loggedIn, and 0 for the plan id and both report timestamps. MainActivity reads
 * the access token for each API call and replaces both tokens after a refresh.
 */
package com.ixdelix.ixdelix_dbt;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * What the app keeps about the logged-in user between starts, in SharedPreferences.
 */
public class UserLocalStorage {

    public static final String SP_NAME = "userDetails";
    SharedPreferences userLocalDatabase;

    public UserLocalStorage(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        userLocalDatabase = context.getSharedPreferences(SP_NAME, 0);
    }

    public void storeUserData(User user) {
        userLocalDatabase.edit()
                .putString("username", user.username)
                .putString("password", user.password)
                .apply();
    }

    public void setUser(JSONObject userData) {
        userLocalDatabase.edit().putString("user", userData.toString()).apply();
    }

    public void setUserLoggedIn(boolean loggedIn) {
        userLocalDatabase.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public boolean getUserLoggedIn() {
        return userLocalDatabase.getBoolean("loggedIn", false);
    }

    public void setToken(String token) {
        userLocalDatabase.edit().putString("access_token", token).apply();
    }

    public String getToken() {
        return userLocalDatabase.getString("access_token", "");
    }

    public void setRefreshToken(String token) {
        userLocalDatabase.edit().putString("refresh_token", token).apply();
    }

    public String getRefreshToken() {
        return userLocalDatabase.getString("refresh_token", "");
    }

    public void setCrisisPlanId(int id) {
        userLocalDatabase.edit().putInt("crisis_plan_id", id).apply();
    }

    public int getCrisisPlanId() {
        return userLocalDatabase.getInt("crisis_plan_id", 0);
    }

    /**
     * Milliseconds, as the tests set it from System.currentTimeMillis(); 0 while never set.
     */
    public void setLastReportTimestamp(long timestamp) {
        userLocalDatabase.edit().putLong("last_report", timestamp).apply();
    }

    public long getLastReportTimestamp() {
        return userLocalDatabase.getLong("last_report", 0);
    }

    public void setLastPostReportTimestamp(long timestamp) {
        userLocalDatabase.edit().putLong("last_post_report", timestamp).apply();
    }

    public long getLastPostReportTimestamp() {
        return userLocalDatabase.getLong("last_post_report", 0);
    }
}
