/*
 * Shared base for the Robolectric tests. Before each test it creates a new API server, publishes
 * its URL and collects the application, a UserLocalStorage and the active network as it was at the
 * start; after each test it stops the server. Subclasses use these fields together with helpers
 * that wait on the main looper (waitFor, settle), obtain and store tokens without the login screen
 * (logIn, post), set a last known location (locateAt) and switch the network off and on
 * (setOnline).
 */
package com.ixdelix.ixdelix_dbt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStandIn;

/** Starts the API stand-in for each test and points the app at it (the dbt.base_url setting). */
public abstract class StandInTest {

    protected ApiStandIn api;
    protected Application app;
    protected UserLocalStorage storage;
    private NetworkInfo network;

    @Before
    public void startApi() throws Exception {
        // A new server per test re-reads the seed file and starts with empty token maps and no
        // reports, so nothing carries over between tests.
        api = ApiStandIn.start(0);
        // Set again for every test because each server gets a different port. It is set before any
        // activity is built in the test.
        System.setProperty("dbt.base_url", api.url());
        app = RuntimeEnvironment.getApplication();
        storage = new UserLocalStorage(app);
        // Saved once so that setOnline(true) can put back the original NetworkInfo after
        // setOnline(false) has replaced it with null.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns at once.
        // 1000 passes with a 10 ms sleep each give the ten seconds, and the sleep lets background
        // network threads post their results for the next idle.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the last pass, so a condition met during the final idle still
        // passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for what must not happen. */
    protected static void settle() throws InterruptedException {
        // No condition is checked here: 50 passes of at least 10 ms each run the looper for about
        // half a second, and the caller asserts afterwards that nothing happened.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs in as the app does after the login screen: the stand-in's tokens, stored. */
    protected void logIn(String username, String password) throws Exception {
        // Sends the client id and secret as a Basic header and a password grant in the body.
        // Username and password are inserted into the form without URL encoding.
        JsonObject tokens = post("/oauth/token/", "Basic " + Base64.getEncoder().encodeToString(
                (NetworkController.client_id + ":" + NetworkController.client_secret).getBytes()),
                "grant_type=password&username=" + username + "&password=" + password);
        // Only the storage is written, no activity takes part, and an error reply would already
        // have thrown in post before these lines run.
        storage.setUserLoggedIn(true);
        storage.setToken(tokens.get("access_token").getAsString());
        storage.setRefreshToken(tokens.get("refresh_token").getAsString());
    }

    /** A request to the stand-in from another client than the app. */
    protected JsonObject post(String path, String authorization, String form) throws Exception {
        // The body is sent as given and the reply is read as JSON. getInputStream throws for an
        // HTTP error status, so a refused request fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(api.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", authorization);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A reply that is not a JSON object throws when it is converted to one.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonObject();
    }

    /** Grants location as a device user would, at a last known place. */
    protected void locateAt(double latitude, double longitude) {
        // Both location permissions are granted before the position is set. Only a last known GPS
        // position is set here, and no location updates are delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected void setOnline(boolean online) {
        // Offline means no active network at all, while online restores the NetworkInfo saved in
        // startApi.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
