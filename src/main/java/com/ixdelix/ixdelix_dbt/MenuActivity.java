/*
 * Shows a menu that greets the user, loads the profile image and may redirect to Under14Activity,
 * based on two authorised API calls made in onCreate. Both buttons open MainActivity; the DBT one
 * also sets the extra goto to dbt. getRequest resolves a name to a path through NetworkController
 * and sends a GET with the stored bearer token via Ion. It hands the body to refreshData, which
 * parses it by name and records it in userData under that name.
 */
package com.ixdelix.ixdelix_dbt;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.makeramen.roundedimageview.RoundedImageView;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity {

    private static final String TAG = "MenuActivity";
    public UserLocalStorage userLocalStorage;
    public NetworkController nc;
    public JSONObject userData;
    Button gotocrisis ;
    Button gotodbt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);


        // Starts empty for each created activity; each successful refreshData parse adds one key.
        this.userData = new JSONObject();

        nc = new NetworkController();

        userLocalStorage  = new UserLocalStorage(this);


        gotocrisis = findViewById(R.id.gotocrisisplan);

        gotocrisis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                startActivity(intent);

            }
        });

        gotodbt = findViewById(R.id.gotodbt);

        gotodbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                intent.putExtra("goto", "dbt");
                startActivity(intent);

            }
        });


        // Both requests run at once and may finish in either order; each writes only its own key
        // and views.
        this.getRequest("user_profile");
        this.getRequest("user");



    }

    protected void getRequest(String thing){
        String finalPath = null;
        try {
            // Maps the name to a path; on JSONException finalPath stays null.
            finalPath = nc.getPath(thing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG,finalPath);


            try {
                // Only logs how many cookies Ion's shared store holds for the API endpoint. Errors
                // here are caught and do not stop the request.
                CookieStore cookieStore = Ion.getDefault(getApplicationContext()).getCookieMiddleware().getCookieStore();
                List<HttpCookie> cookieStorage = cookieStore.get(URI.create(nc.api_endpoint));
                Log.d(TAG,"COOKIE STORAGE "+cookieStorage.size());

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        // finalPath is assigned twice, so the anonymous callback cannot capture it; this
        // single-assignment copy can be captured.
        String path = finalPath;
        // Sends a GET with the access token that LoginActivity stored; Ion calls back once the
        // response arrives.
        Ion.with(getApplicationContext())
                    .load(nc.api_endpoint+ finalPath)
                    .setHeader("Authorization", "Bearer "+userLocalStorage.getToken())
                    .asString(Charsets.UTF_8)
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>(){
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onCompleted(Exception e,Response<String> result) {
                            if (e != null) {
                                e.printStackTrace();
                                return;
                            }
                            System.out.println(result.getHeaders().code());
                                Log.d(TAG,path+":::::"+result.getResult());
                            // A 401 and every code below it both go to refreshData with the body,
                            // so an error body is parsed like data. Codes above 401, such as 403
                            // or 500, are dropped.
                            if(result.getHeaders().code() == 401) {
                                //TODO  send user to login, because their token has expired and it is no longer valid
                                 refreshData(thing,result.getResult());
                            }else if(!(result.getHeaders().code() > 401)){
                               refreshData(thing,result.getResult());
                            }
                        }
                    });

    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void refreshData(String thing, String result){

        Log.d(TAG,"refreshingDATA...............");
        Log.d(TAG,thing);

        // == compares references. It matches because onCreate passes the same string literals,
        // which Java interns; a name built at run time would fall through to the last branch.
        if(thing == "user_profile"){

            JSONObject jObject = null;

            RoundedImageView profile_img = findViewById(R.id.profile_image);

            try {
                jObject = new JSONObject(result);

                // Loads the image URL into the view asynchronously, with noprofile shown both
                // while loading and on failure.
                Ion.with(profile_img)
                        .placeholder(R.drawable.noprofile)
                        .error(R.drawable.noprofile)
                        .load(jObject.getString("image"));

                // A missing contracts or under14 key throws into the catch, which also skips
                // storing the profile in userData.
                JSONObject contracts = jObject.getJSONObject("contracts");

                    // Built once and started only for p, p2, wn, nr and d, with that code copied
                    // into contract_state; c and any other value keep the user here.
                    Intent intent = new Intent(this, Under14Activity.class);

                    if (contracts.getString("under14").equals("p")) {
                        intent.putExtra("contract_state", "p");
                        Log.d(TAG, "UNDER14 ---> pending");

                        startActivity(intent);
                    } else if (contracts.getString("under14").equals("p2")) {
                        Log.d(TAG, "UNDER14 ---> Pending 2nd call");

                        intent.putExtra("contract_state", "p2");

                        startActivity(intent);

                    } else if (contracts.getString("under14").equals("wn")) {
                        Log.d(TAG, "UNDER14 ---> Wrong number");


                        intent.putExtra("contract_state", "wn");

                        startActivity(intent);

                    } else if (contracts.getString("under14").equals("nr")) {
                        Log.d(TAG, "UNDER14 ---> Not reachable");

                        intent.putExtra("contract_state", "nr");

                        startActivity(intent);

                    } else if (contracts.getString("under14").equals("d")) {
                        Log.d(TAG, "UNDER14 ---> Denied");

                        intent.putExtra("contract_state", "d");

                        startActivity(intent);

                    } else if (contracts.getString("under14").equals("c")) {
                        Log.d(TAG, "UNDER14 ---> Confirmed");

                    }

                userData.put(thing,result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // jObject is null here if the body failed to parse.
            Log.d(TAG,"USER_PROFILE:::: "+jObject);
        }else  if(thing == "user"){

            TextView username= findViewById(R.id.hi_user);

            TextView view= findViewById(R.id.email);



            try {
                JSONObject jObject = new JSONObject(result);
                // A missing first_name throws before userData is updated, leaving the greeting
                // unchanged.
                username.setText("Hi "+jObject.getString("first_name")+"!");
                userData.put(thing,result);
                Log.d(TAG,"USER_PROFILE:::: "+jObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else {

            try {
                // Any other name is stored raw, and the whole userData object is persisted through
                // setUser.
                userData.put(thing,result);
                Log.d(TAG,"USERDATA ::::  "+ userData.toString());
                this.userLocalStorage.setUser(userData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
