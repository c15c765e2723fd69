/*
 * Shows the user's crisis plan and records each opening of it as a crisis report with time and
 * last known position. onCreateView first lists the plan cached in a private file. It then chains
 * getUserInfo into createCrisisReport, which fetches the current plan from the API, overwrites the
 * cache and rebuilds the list, loads the doctor's phone from preferences, and queues the crisis in
 * a second file. The crisis file is written as an unterminated JSON array by saveCrisis and
 * closed, sent entry by entry and deleted by postCrisis. Two stored timestamps limit saving and
 * posting to once per four hours each.
 */
package com.ixdelix.ixdelix_dbt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CrisisPlanFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CrisisPlanFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CrisisPlanFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Keys under which newInstance stores its two strings in the fragment's arguments bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "CrisisPlanFragment";
    private OnFragmentInteractionListener mListener;
    private View view;
    /**
     * 4 h × 60 min × 60 s × 1000 ms = 14,400,000 ms, the minimum gap between two saved crises and
     * between two posts.
     */
    private static final long FOUR_HOURS = 14400000l;
    /**
     * Static, so shared by every instance; set from the /user/ response in getUserInfo and left as
     * it was when that response can't be turned into a User.
     */
    public static User user;
    /**
     * Static plan returned by currentCrisisPLan; createPlanList sets it with the title "Offline
     * crisis plan" even when no steps are cached, and the server callback replaces it with the
     * fetched title and steps.
     */
    public static CrisisPlan crisisplan;
    NetworkController nc = new NetworkController();
    UserLocalStorage userLocalStorage;
    ListView listView;
    protected MainActivity mactivity;
    /**
     * Names of files in the app's private storage: CRISIS_FILENAME queues crisis reports as
     * open-ended JSON, PLAN_FILENAME holds the last plan received from the server.
     */
    private String CRISIS_FILENAME= "crisis";
    private String PLAN_FILENAME= "crisis_plan";
    /**
     * Built in createCrisisReport from the current time and position; saveCrisis and postCrisis
     * format their entries from this field.
     */
    Crisis crisis;
    public JsonObject user_info;
    public Criteria criteria;
    public String bestProvider;
    LocationManager mLocationManager;
    public  MainActivity activity;

    /**
     * Found in onCreateView; doctor_phone_row is made visible only when the preferences response
     * carries a phone.
     */
    TextView emergency_telephone;
    TextView doctor_phone;
    TableRow doctor_phone_row;


    public CrisisPlanFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CrisisPlanFragment.
     */
    public static CrisisPlanFragment newInstance(String param1, String param2) {
        // The arguments bundle is kept by the framework, so these strings survive when the
        // fragment is recreated.
        CrisisPlanFragment fragment = new CrisisPlanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // onCreateView creates this storage again from the activity before using it.
        userLocalStorage= new UserLocalStorage(getContext());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Casts the clicked row to TextView and shows its text in a short toast.
        Toast.makeText(getContext(), ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_crisis_plan, container, false);
        mactivity = (MainActivity)getActivity();
        listView = view.findViewById(R.id.list);
        // The list starts empty; createPlanList or the server callback later replaces the adapter
        // with one holding the steps.
        final ArrayList<CrisisStep> arrayOfSteps = new ArrayList<CrisisStep>();
        final CrisisStepAdapter adapter = new CrisisStepAdapter(getActivity(), arrayOfSteps);
        activity = (MainActivity) getActivity();
        adapter.setActivity(activity);
        listView.setAdapter(adapter);

        Context context = getActivity().getApplicationContext();
        LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent and added as the list's footer, so it scrolls below the last
        // step.
        View footerView = inflater2.inflate(R.layout.footer_layout, null, false);
        listView.addFooterView(footerView);

        userLocalStorage= new UserLocalStorage(getActivity());

        emergency_telephone = view.findViewById(R.id.emergency_telephone);
        doctor_phone_row = view.findViewById(R.id.doctor_phone_row);
        doctor_phone = view.findViewById(R.id.doctor_telephone);

        // Emergency numbers from the radio properties, if available
        String emergencyNumber = System.getProperty("ril.ecclist");
        // The second property is tried only when the first is null or empty; if both are null the
        // layout's own text stays.
        if (TextUtils.isEmpty(emergencyNumber)) {
            emergencyNumber = System.getProperty("ro.ril.ecclist");
        }
        if (emergencyNumber != null) {
            emergency_telephone.setText(emergencyNumber);
        }
        // The tap is handled in onClick, which dials 112 whatever number this view shows.
        emergency_telephone.setOnClickListener(this);


        // Shows the cached plan at once, before any reply from the server; a failure is only
        // logged so the view is still returned.
        try {
            createPlanList();
        }catch(Exception e){
            e.printStackTrace();
        }


        // Starts the chain user info, then createCrisisReport, which fetches the plan and records
        // this crisis.
        getUserInfo();


        return view;
    }

    public void onButtonPressed(Uri uri) {
        // mListener is set in onAttach and cleared in onDetach, so nothing is forwarded while
        // detached.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public static CrisisPlan currentCrisisPLan(){
        return crisisplan;
    }


    /**
     * Online, createCrisisReport waits for the /user/ reply; offline it runs right away, so a
     * crisis is recorded in both cases.
     */
    private void getUserInfo() {
        if (isNetworkAvailable()) {
            Ion.with(getContext())
                    .load(nc.api_endpoint + "/user/")
                    .setHeader("Authorization", "Bearer " + userLocalStorage.getToken())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, final JsonObject result) {
                            Log.d(TAG, String.valueOf(result));
                            user_info = result;
                            try {
                                // When the request fails the result is null, this lookup throws
                                // and is caught, and the static user keeps its old value;
                                // createCrisisReport still runs next.
                                user = new User(user_info.get("id").getAsInt(),
                                        user_info.get("first_name").getAsString(),
                                        user_info.get("last_name").getAsString(),
                                        user_info.get("date_joined").getAsString(),
                                        user_info.get("email").getAsString());
                            } catch(Exception ee){
                                Log.d(TAG, "La creació de l'usuari ha petat.");
                                ee.printStackTrace();
                            }
                            createCrisisReport();
                        }
                    });
        }
        else{
            createCrisisReport();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Needs fine or coarse location permission to do anything. Reads the last known position,
     * starts the plan request, then creates the crisis and queues it in the file; posting the
     * queue happens later, inside the plan request's callback.
     */
    private void createCrisisReport() {
        // GET LOCATION
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        // String.valueOf turns a missing provider into the text "null"; the lookup below then
        // fails and its catch applies.
        bestProvider = String.valueOf(mLocationManager.getBestProvider(criteria, true));

        // Only when both fine and coarse are denied does it stop here, and then no plan is fetched
        // and no crisis recorded.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext() ,R.string.no_permissions,Toast.LENGTH_LONG).show();
        }
        else {
            float latitude = 0;
            float longitude = 0;


            try {
                // getLastKnownLocation can return null; the resulting exception is caught and the
                // crisis keeps 0,0 as its position.
                latitude = (float) mLocationManager.getLastKnownLocation(bestProvider).getLatitude();
                longitude = (float) mLocationManager.getLastKnownLocation(bestProvider).getLongitude();


                Log.d(TAG, " latitude " + String.valueOf(latitude));
                Log.d(TAG, " longitude " + String.valueOf(longitude));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Can't get location");
                Toast.makeText(getContext(), getString(R.string.cant_get_location), Toast.LENGTH_LONG).show();
                latitude = 0;
                longitude = 0;
            }

            // GET CRISIS PLAN
            if (isNetworkAvailable()) {
                try {

                    // The request is asynchronous: the CREATE CURRENT CRISIS and SEND REPORT steps
                    // below run at once, without waiting for this reply.
                    Ion.with(getContext())
                            .load(nc.api_endpoint + "/trackingperiods?type=crisis_plan&note=main")
                            .setHeader("Authorization", "Bearer " + userLocalStorage.getToken())
                            .asJsonObject(Charsets.UTF_8)
                            .withResponse()
                            .setCallback(new FutureCallback<Response<JsonObject>>() {
                                @Override
                                public void onCompleted(Exception e, final Response<JsonObject> result) {
                                    // Unreachable API: the cached plan stays and the crisis waits in its file.
                                    if (e != null) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    Log.d(TAG, "::::::::::::RESULT::::::::::::::" + result.toString());

                                    JsonObject response = null;
                                    // On 401 a token refresh is started and response stays null,
                                    // so reading "results" below throws and the catch shows the
                                    // no-plan screen.
                                    if(result.getHeaders().code() == 401){
                                        mactivity.refreshToken( R.id.nav_crisis_plan );
                                    }
                                    else{
                                        response = result.getResult();
                                    }
                                    try {


                                        // SET USER CRISIS PLAN ID
                                        JsonArray resultsarray = response.getAsJsonArray("results");
                                        // Only the first tracking period is used; an empty results
                                        // array throws into the catch.
                                        final JsonObject json = resultsarray.get(0).getAsJsonObject();

                                        Log.d(TAG + "JSON", json.toString());
                                        int crisis_plan_id = json.get("id").getAsInt();
                                        // Stored so postCrisis can build the report_crisis URL for
                                        // this plan.
                                        userLocalStorage.setCrisisPlanId(crisis_plan_id);



                                        // GET CRISIS PLAN STEPS
                                        final JsonArray steps = json.getAsJsonObject("json").getAsJsonArray("steps");

                                        try {
                                            // get("title").toString() keeps the JSON quotes and
                                            // steps.toString() is JSON array text, so both drop
                                            // into saveCrisisPlan's template as valid JSON.
                                            saveCrisisPlan(steps.toString(),json.getAsJsonObject("json").get("title").toString());
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }

                                        Log.d(TAG + "steps", steps.toString());
                                        Log.d(TAG + "Title", json.getAsJsonObject("json").get("title").toString());

                                        crisisplan = new CrisisPlan(json.getAsJsonObject("json").get("title").toString(), steps);

                                        // The list is rebuilt from the file just written, not from
                                        // steps; getCrisisPlan also sets the activity title from
                                        // it.
                                        ArrayList<CrisisStep> newsteps = CrisisStep.fromJson(getCrisisPlan());

                                        CrisisStepAdapter adapter = new CrisisStepAdapter(getContext(), newsteps);
                                        adapter.setActivity(activity);
                                        listView.setAdapter(adapter);

                                        // GET CRISIS INFO PREFERENCES
                                        getPreferences();


                                        // SEND FIRST REPORT
                                        long searchTimestamp = userLocalStorage.getLastPostReportTimestamp();
                                        // Posting has its own timestamp, separate from the saving
                                        // one; e.g. a last post 3 h ago is later than fourHoursAgo
                                        // and is skipped, one 5 h ago is not.
                                        long fourHoursAgo = System.currentTimeMillis() - FOUR_HOURS;
                                        if (searchTimestamp < fourHoursAgo) {
                                            long lastReportTimestamp = System.currentTimeMillis();
                                            // Stored before postCrisis runs, so a failed post
                                            // still blocks another for four hours.
                                            userLocalStorage.setLastPostReportTimestamp(lastReportTimestamp);
                                            try {
                                                postCrisis(crisis);
                                            } catch (IOException e2) {
                                                e2.printStackTrace();
                                                Log.d(TAG, "error while posting crisis plan");
                                            }

                                        } else {
                                            Log.d(TAG, "less than " + FOUR_HOURS + " miliseconds has passed since the last crisis");
                                        }

                                    } catch(Exception exception) {
                                        // Any failure reading the reply (null response, missing
                                        // keys, no results) replaces the fragment's view with the
                                        // no-plan layout.
                                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                                        ViewGroup container = (ViewGroup) getView().getParent();
                                        View n_view = inflater.inflate(R.layout.no_crisis_plan_fragment,
                                                container, false);
                                        TextView title_no_crisis_plan = n_view.findViewById(R.id.title_no_crisis_plan);

                                        JSONObject user = null;
                                        try {
                                            // The greeting's first name comes from the JSON text
                                            // stored under "user" in the activity's userData.
                                            user = new JSONObject(mactivity.userData.getString("user"));
                                                    Log.d(TAG, "USER ::: " + user.toString());
                                        } catch (JSONException e3) {
                                            e3.printStackTrace();
                                        }

                                        try {
                                            title_no_crisis_plan.setText(getString(R.string.hi) + user.getString("first_name") + "!");
                                        } catch (JSONException e3) {
                                            e3.printStackTrace();
                                        }

                                        TextView text_no_plan = n_view.findViewById(R.id.text_no_crisis_plan);
                                        text_no_plan.setText(R.string.no_professionals_available);

                                        // The old view is tagged with TAG before Utils.replaceView
                                        // is given it together with the new layout.
                                        view.setTag(TAG);

                                        Utils.replaceView(view, n_view);



                                        Log.d(TAG, "here");
                                        exception.printStackTrace();
                                    }
                                }
                            });
                }catch(Exception e2){
                    // Only exceptions thrown while building the request arrive here; failures of
                    // the request itself reach the callback as e.
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_crisis_plan_available), Toast.LENGTH_LONG).show();
                    e2.printStackTrace();
                }
            }else {
                // Offline, the cached plan is shown again; with no cache, createPlanList adds the
                // no-network screen.
                createPlanList();
            }


            // CREATE CURRENT CRISIS
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Minute precision in UTC; the Z pattern adds the offset, which is "+0000" for UTC.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
            df.setTimeZone(tz);
            String nowAsISO = df.format(new Date());
            // Latitude and longitude are 0 when the location could not be read.
            crisis = new Crisis(nowAsISO, latitude, longitude);

            // SEND REPORT
            long searchTimestamp = userLocalStorage.getLastReportTimestamp();
            long fourHoursAgo = System.currentTimeMillis() - FOUR_HOURS;
            if (searchTimestamp < fourHoursAgo) {
                long lastReportTimestamp = System.currentTimeMillis();
                // Set before saving, so a failed write still blocks another save for four hours.
                userLocalStorage.setLastReportTimestamp(lastReportTimestamp);

                // Both branches queue the crisis in the file; entries are sent only by postCrisis,
                // reached from the plan request's callback.
                if (isNetworkAvailable()) {
                    try {
                        saveCrisis(crisis);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "error while posting crisis plan");
                    }

                }else {
                    try {
                        saveCrisis(crisis);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "error while saving crisis plan");
                    }
                }
            } else {
                Log.d(TAG, "less than " + FOUR_HOURS + " miliseconds has passed since the last crisis");
            }
        }
    }

    /**
     * Requests the dbt app preferences and shows the doctor's phone when current.settings has
     * "phone". A null result or any missing level is caught, and the row keeps its layout
     * visibility.
     */
    private void getPreferences(){
        Ion.with(getContext())
                .load(nc.api_endpoint + "/preferences/patientapp?app_slug=dbt")
                .setHeader("Authorization", "Bearer " + userLocalStorage.getToken())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {
                        Log.d(TAG, "PREFERENCES == > " + result);
                        try {
                            JsonObject settings = result.get("current").getAsJsonObject().get("settings").getAsJsonObject();
                            if(settings.has("phone")) {
                                doctor_phone_row.setVisibility(View.VISIBLE);
                                doctor_phone.setText(settings.get("phone").getAsString());
                            }
                        }catch(Exception ee){
                            ee.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Overwrites the plan file with {"crisis_plan": steps, "title": title}; e.g. steps [{"a":1}]
     * and title "Plan" with its quotes give {"crisis_plan": [{"a":1}], "title": "Plan"}, which
     * getCrisisPlan parses back. Both arguments must already be JSON text.
     */
    private void saveCrisisPlan(String crisis_plan, String title) throws IOException {
        String crisis_string = String.format("{\"crisis_plan\": %s, \"title\": %s}", crisis_plan, title);
        Log.d(TAG, "file existed");
        FileOutputStream fos = getActivity().openFileOutput(PLAN_FILENAME, Context.MODE_PRIVATE);
        fos.write(crisis_string.getBytes());
        fos.close();
    }

    /**
     * Reads line by line in the platform's default charset and appends "\n" after every line, the
     * last one included; e.g. "a\nb" comes back as "a\nb\n". Closing the reader also closes the
     * stream.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile (String filePath) throws Exception {
        // Reads a file by absolute path rather than by a name in the app's private storage.
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Expects the file saveCrisis keeps open-ended, {"crisis":[{...},{...}. Appending "]}" closes
     * it so it parses as an object with a "crisis" array. Each entry is then sent to the
     * report_crisis URL for the stored plan id, and the file is deleted, so the next saveCrisis
     * starts a new one.
     */
    private void postCrisis(Crisis c) throws IOException {

        String end_crisis_string = "]}";

        // e.g. after two saveCrisis calls the file holds {"crisis":[{...},{...} and this append
        // makes it {"crisis":[{...},{...}]}.
        if( fileExistance(CRISIS_FILENAME)) { // If exists CRISIS_FILENAME we just append the closing brackets
            FileOutputStream fos = getActivity().openFileOutput(CRISIS_FILENAME, Context.MODE_APPEND);
            fos.write(end_crisis_string.getBytes());
            fos.close();
        }
        else{ // Without a file the crisis field alone is written, closed as a whole
            // This string is closed with "]}" at once, so only the current crisis is sent.
            String first_crisis_string = String.format(Locale.US, "{\"crisis\":[{\"latitude\":\"%.8f\", \"longitude\":\"%.8f\", \"date\":\"%s\"}" + end_crisis_string,
                    crisis.latitude, crisis.longitude, crisis.timestamp);
            Log.d(TAG, "file NOT existed");
            FileOutputStream fos = getActivity().openFileOutput(CRISIS_FILENAME, Context.MODE_PRIVATE);
            fos.write(first_crisis_string.getBytes());
            fos.close();
        }


        FileInputStream fis = getActivity().openFileInput(CRISIS_FILENAME);

        try{
            String saved_crisis_reports = convertStreamToString(fis);
            JSONArray jsonArray = new JSONObject(saved_crisis_reports).getJSONArray("crisis");
            // The stored plan id fills %d, e.g. id 7 gives /trackingperiods/7/report_crisis; it
            // was stored just before postCrisis is called.
            String url = String.format(nc.api_endpoint + "/trackingperiods/%d/report_crisis", userLocalStorage.getCrisisPlanId());
            for (int i = 0 ; i < jsonArray.length(); i++) {
                JSONObject explrObject = jsonArray.getJSONObject(i);
                Log.d(TAG, explrObject.toString());
                // Each entry is a separate request; sendCrisis returns before its reply, so the
                // file is deleted whatever the server answers.
                sendCrisis(url,explrObject.getString("latitude"), explrObject.getString("longitude") ,explrObject.getString("date"));
            }
            // Sent: the reports are dropped, so later ones are not appended after the closed array.
            getActivity().deleteFile(CRISIS_FILENAME);
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "error while reading file");
            // A file that fails to read or parse is deleted too, so its queued reports are dropped
            // rather than retried.
            getActivity().deleteFile(CRISIS_FILENAME);
        }
    }

    public boolean fileExistance(String fname){
            // Looks in the app's private files directory, the same one openFileOutput and
            // openFileInput use.
            File file = getContext().getFileStreamPath(fname);
            return file.exists();
    }

    /**
     * POSTs one report as form fields with the bearer token after trying to clear the cookies
     * stored for the API endpoint. The reply is only logged; nothing is retried or stored.
     */
    public void sendCrisis(String url, String latitude, String longitude,String timestamp) throws UnsupportedEncodingException {
        try {
            CookieStore cookieStore = Ion.getDefault(getActivity().getApplicationContext()).getCookieMiddleware().getCookieStore();
            List<HttpCookie> cookieStorage = cookieStore.get(URI.create(nc.api_endpoint));
            cookieStorage.clear();
        }catch(Exception e){
            // A failure while clearing cookies is logged and the request still goes out.
            e.printStackTrace();
        }

        Ion.with(getContext())
                .load(url)
                .setHeader("Authorization", "Bearer " + userLocalStorage.getToken())
                .setBodyParameter("latitude", latitude)
                .setBodyParameter("longitude", longitude)
                .setBodyParameter("timestamp", timestamp)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<String> result) {
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }
                        System.out.println(result.getHeaders().code());
                        System.out.println(result.getResult());

                        Log.d("RESULT", result.getResult());
                        try {
                            // A 204 has no body, so parsing is tried only for other codes; a body
                            // that isn't JSON only logs a stack trace.
                            if (result.getHeaders().code() != 204) {
                                new JSONObject(result.getResult());
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }


                    }
                });
    }

    /**
     * Keeps the queue open-ended: the first call writes {"crisis":[{"latitude":"…",
     * "longitude":"…", "date":"…"} and later calls append ",{…}". Locale.US keeps a dot as decimal
     * separator, e.g. 41.38 becomes "41.38000000" on any device locale.
     */
    private void saveCrisis(Crisis c) throws IOException {

        if( fileExistance(CRISIS_FILENAME)) { // If exists CRISIS_FILENAME we just append a new element
            String crisis_string = String.format(Locale.US, ",{\"latitude\":\"%.8f\", \"longitude\":\"%.8f\", \"date\":\"%s\"}",
                    crisis.latitude, crisis.longitude, crisis.timestamp);
            Log.d(TAG, "file existed");
            FileOutputStream fos = getActivity().openFileOutput(CRISIS_FILENAME, Context.MODE_APPEND);
            fos.write(crisis_string.getBytes());
            fos.close();
        }
        else{
            String first_crisis_string = String.format(Locale.US, "{\"crisis\":[{\"latitude\":\"%.8f\", \"longitude\":\"%.8f\", \"date\":\"%s\"}",
                    crisis.latitude, crisis.longitude, crisis.timestamp);
            Log.d(TAG, "file NOT existed");
            FileOutputStream fos = getActivity().openFileOutput(CRISIS_FILENAME, Context.MODE_PRIVATE);
            fos.write(first_crisis_string.getBytes());
            fos.close();
        }
    }

    /**
     * Fills the list from the cached plan only, with no network access; it is called from
     * onCreateView and again from createCrisisReport when offline.
     */
    private void createPlanList(){
        Log.d(TAG, "CreateCrisisPlan");
        JsonArray steps = getCrisisPlan();
        crisisplan = new CrisisPlan("Offline crisis plan", steps);
        if(steps != null) {

            ArrayList<CrisisStep> newsteps = CrisisStep.fromJson(steps);

            Log.d(TAG, "STEPS --> " + steps.toString());
            Log.d(TAG, "NEWSTEPS --> " + newsteps.toString());

            CrisisStepAdapter adapter = new CrisisStepAdapter(getContext(), newsteps);
            adapter.setActivity(activity);
            listView.setAdapter(adapter);
        }
        else if( !mactivity.isNetworkAvailable()){
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout content_frame = view.findViewById(R.id.crisis_plan_layouy);
            View no_network_view = inflater.inflate(R.layout.no_network_screen, content_frame, false);
            // Index 0 places the no-network screen first among the frame's children.
            content_frame.addView(no_network_view,0);
        }
    }

    /**
     * Returns the cached steps, or null when the file is missing or unreadable, and sets the
     * activity title from the cached title as a side effect.
     */
    private JsonArray getCrisisPlan(){
        FileInputStream fis = null;
        Log.d(TAG, "GETCRISISPLAN");
        JsonArray jsonArray = null;

        try {
            fis = getActivity().openFileInput(PLAN_FILENAME);
        }catch(FileNotFoundException e){
            e.printStackTrace();
            // fis stays null here, so convertStreamToString throws below and the method returns
            // null.
            getActivity().deleteFile(PLAN_FILENAME);
        }
        try{
            String saved_crisis_plan = convertStreamToString(fis);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(saved_crisis_plan).getAsJsonObject();
            jsonArray = (JsonArray) jsonObject.get("crisis_plan");
            String title = jsonObject.get("title").toString();
            // The title was stored with its JSON quotes; removing them gives plain text for the
            // activity title.
            getActivity().setTitle(title.replace("\"",""));
        }catch(Exception e){
            e.printStackTrace();
            Log.d(TAG, "error while reading file");
            // A file that doesn't parse is deleted, so the next call finds none instead of failing
            // again.
            getActivity().deleteFile(PLAN_FILENAME);
        }
        Log.d(TAG, "GETCRISISPLAN2");
        return jsonArray;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view){

        Log.d("CLICK", String.valueOf(view.getId()));
        // Only emergency_telephone is given this listener in the shown code, so this case is the
        // only one handled.
        switch(view.getId()) {
            case R.id.emergency_telephone:

                Intent intent = new Intent(Intent.ACTION_CALL);
                // The call always goes to 112, not to the number shown in emergency_telephone.
                intent.setData(Uri.parse("tel:" + 112));

                // Starting ACTION_CALL without CALL_PHONE throws a SecurityException, so the
                // permission is requested with code 1 instead and the call is not placed on this
                // tap.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    return ;
                }

                getContext().startActivity(intent);

                break;
        }



    }


}
