package com.ixdelix.ixdelix_dbt;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ixdelix.ixdelix_dbt.professional.Professional;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the app's screens (the crisis plan, the clinics and a crisis step's details) in its
 * content frame. Online it first loads the user and the clinics, then shows the screen that the
 * extra "goto" asks for ("dbt": the clinics; otherwise the crisis plan).
 */
public class MainActivity extends AppCompatActivity implements CrisisPlanFragment.OnFragmentInteractionListener,
        ClinicFragment.OnListFragmentInteractionListener {

    private static final String TAG = "MainActivity";

    public JSONArray professionals = new JSONArray();
    public JSONObject userData = new JSONObject();
    public JSONObject pros_and_cons;
    public CrisisStep crisis_step;
    NetworkController nc;
    UserLocalStorage userLocalStorage;
    /** The screen shown now, by the id displayView was given; 0 before the first one. */
    private int current_view = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        nc = new NetworkController();
        userLocalStorage = new UserLocalStorage(this);

        if (isNetworkAvailable()) {
            getRequest("user");
        } else {
            displayView(startView());
        }
    }

    private int startView() {
        return "dbt".equals(getIntent().getStringExtra("goto")) ? R.id.nav_clinics : R.id.nav_crisis_plan;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Loads "user" or "clinics" into userData (and the clinics into professionals). While no screen
     * is shown yet, "user" leads to "clinics" and that to the first screen; later, new clinics are
     * shown at once when the clinics screen is up.
     */
    public void getRequest(final String thing) {
        String path;
        try {
            path = nc.getPath(thing);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Ion.with(getApplicationContext())
                .load(nc.api_endpoint + path)
                .setHeader("Authorization", "Bearer " + userLocalStorage.getToken())
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            Log.d(TAG, thing + " ::: " + result.getResult());
                            try {
                                userData.put(thing, result.getResult());
                                if (thing.equals("clinics")) {
                                    professionals = new JSONArray(result.getResult());
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            e.printStackTrace();
                        }

                        if (current_view == 0) {
                            if (thing.equals("user")) {
                                getRequest("clinics");
                            } else {
                                displayView(startView());
                            }
                        } else if (thing.equals("clinics") && current_view == R.id.nav_clinics) {
                            displayView(R.id.nav_clinics);
                        }
                    }
                });
    }

    /**
     * Shows the screen for id: R.id.nav_crisis_plan, R.id.nav_clinics, or a crisis step's details
     * (R.layout.fragment_proscons_list, R.layout.fragment_comments).
     */
    public void displayView(int id) {
        Fragment fragment;
        switch (id) {
            case R.id.nav_clinics:
                fragment = new ClinicFragment();
                break;
            case R.layout.fragment_proscons_list:
                fragment = new ProsConsFragment();
                break;
            case R.layout.fragment_comments:
                fragment = new CommentsFragment();
                break;
            default:
                fragment = new CrisisPlanFragment();
        }
        current_view = id;
        // A screen may have put views of its own in the frame (Utils.replaceView), which the
        // fragment manager does not know of.
        ((ViewGroup) findViewById(R.id.content_frame)).removeAllViews();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back from a step's details returns to the crisis plan.
        if (current_view == R.layout.fragment_proscons_list || current_view == R.layout.fragment_comments) {
            displayView(R.id.nav_crisis_plan);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the API for new tokens with the stored refresh token, then shows the screen id again.
     * A refused refresh logs the user out and opens LoginActivity.
     */
    public void refreshToken(final int id) {
        String credentials = nc.client_id + ":" + nc.client_secret;
        Ion.with(getApplicationContext())
                .load(nc.base_url + "/oauth/token/")
                .setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP))
                .setHeader("mdtp-platform", nc.Platform)
                .setBodyParameter("grant_type", "refresh_token")
                .setBodyParameter("refresh_token", userLocalStorage.getRefreshToken())
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        if (e == null && result.getHeaders().code() == 200) {
                            userLocalStorage.setToken(result.getResult().get("access_token").getAsString());
                            userLocalStorage.setRefreshToken(result.getResult().get("refresh_token").getAsString());
                            displayView(id);
                        } else {
                            userLocalStorage.setUserLoggedIn(false);
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                });
    }

    public boolean have_invitations_pending() {
        return professionalWithPendingInvitation() != null;
    }

    /** The first professional whose invitation is still pending, or null. */
    public JSONObject professionalWithPendingInvitation() {
        for (int i = 0; i < professionals.length(); i++) {
            JSONObject professional = professionals.optJSONObject(i);
            if (professional != null && professional.optBoolean("pending")) {
                return professional;
            }
        }
        return null;
    }

    /** Sends the link code of a pending invitation; when the API takes it, the clinics reload. */
    public void acceptClinicInvitation(int patient, String link_code) {
        Ion.with(getApplicationContext())
                .load(nc.api_endpoint + "/patients/" + patient + "/accept_invitation/")
                .setHeader("Authorization", "Bearer " + userLocalStorage.getToken())
                .setBodyParameter("link_code", link_code)
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null && result.getHeaders().code() == 200) {
                            getRequest("clinics");
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.wrong_link_code, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_menu:
                startActivity(new Intent(this, MenuActivity.class));
                return true;
            case R.id.nav_crisis_plan:
            case R.id.nav_clinics:
                displayView(item.getItemId());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListFragmentInteraction(Professional.ProfessionalItem item) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
