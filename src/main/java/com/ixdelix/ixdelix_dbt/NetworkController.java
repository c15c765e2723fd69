package com.ixdelix.ixdelix_dbt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the REST API lives and how the app identifies itself to it. The base URL is the setting
 * dbt.base_url (a system property), by default a server on this machine.
 */
public class NetworkController {

    public static final String client_id = "dbt-android";
    public static final String client_secret = "dbt-android-secret";
    public static final String Platform = "android";

    public String base_url = System.getProperty("dbt.base_url", "http://localhost:8000");
    public String api_endpoint = base_url + "/api";

    /**
     * The API path of a thing, such as "user" -> "/user/". An unknown thing throws JSONException.
     */
    public String getPath(String thing) throws JSONException {
        JSONObject paths = new JSONObject();
        paths.put("user", "/user/");
        paths.put("user_profile", "/user/profile/");
        paths.put("clinics", "/clinics/");
        return paths.getString(thing);
    }
}
