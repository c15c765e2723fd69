/*
 * Lets a user trade a username and password for OAuth tokens and then opens MainActivity. onCreate
 * applies a custom font to the title, swaps input backgrounds on focus, and routes the login
 * button and three links through onClick. A successful token response stores both tokens and sets
 * the logged-in flag in UserLocalStorage. onStart checks that flag on every start and skips
 * straight to MainActivity. sessionLogin posts a cookie-based login to the API endpoint through
 * Ion's default client, whose cookie store MenuActivity also reads.
 */
package com.ixdelix.ixdelix_dbt;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.CookieStore;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener  {

    private static final String TAG = "LoginActivity";

    Button blogin;
    EditText etUsername, etPassword;
    TextView tvRegisterLink,terms_and_conditions_link,privacy_policy_link;
    UserLocalStorage userLocalStorage;
    NetworkController nc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The font is loaded from assets. The loop below applies it only to direct TextView
        // children of the title layout, not to nested views.
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/RopaSans.ttf");
        setContentView(R.layout.activity_login);

        LinearLayout rootLinearLayout =  findViewById(R.id.title_login);

        int count = rootLinearLayout.getChildCount();
        for (int i = 0; i <= count; i++) {
            View v = rootLinearLayout.getChildAt(i);
            if (v instanceof TextView) {
                TextView textview = ((TextView) v);
                textview.setTypeface(custom_font);
            }
        }

        etUsername = findViewById(R.id.etUsername);
        // Focus toggles the field between the edittextfocus and edittext drawables; etPassword
        // repeats the same handler.
        etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // Context.getDrawable(int) exists from API 21, so older devices use the
                    // deprecated Resources lookup and setBackgroundDrawable instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setBackground(getDrawable(R.drawable.edittextfocus));
                    } else {
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittextfocus));
                    }

                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setBackground(getDrawable(R.drawable.edittext));
                    } else {
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext));
                    }

                }
            }
        });
        etPassword = findViewById(R.id.etPassword);
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setBackground(getDrawable(R.drawable.edittextfocus));
                    } else {
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittextfocus));
                    }

                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setBackground(getDrawable(R.drawable.edittext));
                    } else {
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext));
                    }

                }
            }
        });
        blogin = findViewById(R.id.bLogin);
        blogin.setOnClickListener(this);

        tvRegisterLink = findViewById(R.id.tvRegisterLink);
        tvRegisterLink.setOnClickListener(this);

        terms_and_conditions_link = findViewById(R.id.terms_and_conditions);
        terms_and_conditions_link.setOnClickListener(this);

        privacy_policy_link = findViewById(R.id.policy_privacy);
        privacy_policy_link.setOnClickListener(this);


        // onStart reads userLocalStorage, so it depends on this assignment, which the activity
        // lifecycle runs first.
        userLocalStorage = new UserLocalStorage(this);
        nc = new  NetworkController();

    }
    //autologin
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so once the flag is stored the login screen is skipped; finish
        // keeps it off the back stack.
        if(userLocalStorage.getUserLoggedIn()){
            Intent loginIntent = new Intent(this, MainActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bLogin: {
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();

                User user = new User(username, password);


                // The typed credentials are saved before any network call, whatever the outcome of
                // the login.
                userLocalStorage.storeUserData(user);

                try {

            /*Make the request to the server to get the access_token.
            Store the authorization before making the request.
             */

                    String temp = nc.client_id + ":" + nc.client_secret;
                    byte[] data = temp.getBytes("UTF-8");
                    // Base64.URL_SAFE without NO_WRAP uses - and _ in place of + and / and ends
                    // the output with a newline. That newline is stripped when the header is built
                    // below.
                    String base64 = Base64.encodeToString(data, Base64.URL_SAFE);

                    // When offline, no dialog is shown and only the no_network toast appears.
                    if (isNetworkAvailable()) {

                        // This four-argument form is not cancelable, so the dialog stays up until
                        // the callback dismisses it.
                        final ProgressDialog dialog = ProgressDialog.show(this, "",
                                getString(R.string.dialog_loading_message), true);

                        // The Basic scheme carries the client id and secret; the user's own
                        // credentials go in the form body with grant_type password.
                        String auth_header = "Basic " + base64.replace("\n", "");

                        // Setting body parameters makes Ion send a form-encoded POST to the token
                        // path, with the platform header taken from NetworkController.
                        Ion.with(getApplicationContext())
                                .load(nc.base_url + "/oauth/token/")
                                .setHeader("Authorization", auth_header)
                                .setHeader("mdtp-platform", nc.Platform)
                                // ion determines the body type from the fields.
                                .setBodyParameter("grant_type", "password")
                                .setBodyParameter("username", username)
                                .setBodyParameter("password", password)
                                .asString(Charsets.UTF_8)
                                .withResponse()
                                .setCallback(new FutureCallback<Response<String>>() {
                                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {

                                        // Dismissed first, so every outcome below, including
                                        // errors, closes the dialog.
                                        dialog.dismiss();
                                        // A non-null exception means the request itself failed,
                                        // and the user is told there is no network.
                                        if (e != null) {
                                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_LONG);
                                            toast.show();
                                            return;
                                        }
                                        System.out.println(result.getHeaders().code());

                                        // Stays null when the body is not JSON. The 401 branch
                                        // then throws inside its try and shows nothing.
                                        JSONObject response = null;
                                        try {
                                            response = new JSONObject(result.getResult());
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }

                                        // Worked cases: a 401 shows each non_field_errors message
                                        // as its own toast. Any other code up to 403, such as 200
                                        // or 400, goes to token handling. Codes above 403, such as
                                        // 500, do nothing once the dialog is gone.
                                        if (result.getHeaders().code() == 401) {
                                            try {
                                                JSONArray error_messages = response.getJSONArray("non_field_errors");
                                                for (int i = 0; i < error_messages.length(); i++) {
                                                    String error = (String) error_messages.get(i);
                                                    Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        } else if (!(result.getHeaders().code() > 403)) {
                                            JSONObject jObject = null;

                                            try {
                                                // The body is parsed a second time here. If that
                                                // fails, jObject stays null and the get below throws
                                                // into the same bad_login catch.
                                                jObject = new JSONObject(result.getResult());
                                            } catch (JSONException e1) {
                                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.bad_login), Toast.LENGTH_LONG);
                                                toast.show();
                                            }

                                            try {
                                                // A body without a string access_token or
                                                // refresh_token, for example a 400 error, throws
                                                // here and ends in the bad_login toast. So the flag
                                                // is set only after both tokens are stored.
                                                userLocalStorage.setToken((String) jObject.get("access_token"));
                                                userLocalStorage.setRefreshToken((String) jObject.get("refresh_token"));
                                                userLocalStorage.setUserLoggedIn(true);

                                                Intent loginIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                startActivity(loginIntent);
                                                // finish removes the login screen, so back does not
                                                // return to it.
                                                finish();


                                            } catch (Exception e1) {
                                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.bad_login), Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                        }

                                    }
                                });

                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_LONG);
                        toast.show();
                    }

                } catch (Exception ex) {
                    // Also catches UnsupportedEncodingException from getBytes, which has no
                    // handler of its own.
                    ex.printStackTrace();
                }

                break;
            }
            case R.id.tvRegisterLink: {
                // Opens the registration page under base_url in an external app through
                // ACTION_VIEW.
                String url = nc.base_url +"/#!/accounts/register/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            }
            case R.id.terms_and_conditions: {
                // The fixed terms and privacy links open the same way as the register link.
                String url_terms = "https://www.app-vendor.example/legal/internet-services/service/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url_terms));
                startActivity(i);
                break;
            }
            case R.id.policy_privacy: {
                String url_privacy = "https://www.app-vendor.example/legal/privacy/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url_privacy));
                startActivity(i);
                break;
            }



        }
    }
    /**
     * Saves the credentials, then posts them with remember_me to the API login path. Only a 200
     * response touches Ion's default cookie store, and every outcome ends in logging alone.
     */
    public void sessionLogin(){
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        User user = new User(username,password);


        userLocalStorage.storeUserData(user);


        // When offline, the method returns without a request or any message.
        if(isNetworkAvailable()) {

                Ion.with(getApplicationContext())
                        .load(nc.api_endpoint+"/user/login/")
                        .setBodyParameter("username", username)
                        .setBodyParameter("password", password)
                        .setBodyParameter("remember_me", "true")
                        .asString(Charsets.UTF_8)
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                                         @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                         @Override
                                         public void onCompleted(Exception e, Response<String> result) {
                                             if (e != null) {
                                                 e.printStackTrace();
                                                 return;
                                             }
                                             System.out.println(result.getHeaders().code());
                                             if(result.getHeaders().code() == 200) {
                                                 // This cookie store belongs to Ion's default
                                                 // instance, the same one MenuActivity reads for the
                                                 // API endpoint.
                                                 CookieStore cookieStore = Ion.getDefault(getApplicationContext()).getCookieMiddleware().getCookieStore();
                                                 cookieStore.get(URI.create(nc.base_url));

                                                 System.out.println(result.getResult());
                                                 Log.d("RESULT", result.getResult());

                                             }


                                         }
                                     }

                        );
            }
    }
    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Shows a one-button dialog; the null listener means Ok only dismisses it.
     */
    private void showErrorMessage() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        dialogBuilder.setMessage("Incorrect user details");
        dialogBuilder.setPositiveButton("Ok", null);
        dialogBuilder.show();

    }
}
