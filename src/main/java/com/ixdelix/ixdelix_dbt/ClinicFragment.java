/*
 * Builds the clinic screen that lists the user's professionals from the host MainActivity's
 * professionals array. onCreateView picks one of three layouts: a no-network screen when offline,
 * a greeting screen when the array is empty, or else the list with a pending-invitation panel. The
 * list is backed by the static Professional.ITEMS, which is filled from that array before the
 * adapter is built. A swipe-to-refresh asks the activity to request "clinics" and then redraws the
 * adapter. The host must be a MainActivity and must implement OnListFragmentInteractionListener,
 * which onAttach checks before the listener is handed to the adapter.
 */
package com.ixdelix.ixdelix_dbt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdelix.ixdelix_dbt.professional.Professional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ClinicFragment extends Fragment {
    private final static String TAG = "CLINICFRAGMENT";
    protected MainActivity mactivity;
    protected MyClinicRecyclerViewAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to 1 so a fragment built without newInstance gets a single-column list.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private JSONArray proffesionals;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ClinicFragment() {
    }

    @SuppressWarnings("unused")
    public static ClinicFragment newInstance(int columnCount) {
        ClinicFragment fragment = new ClinicFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, and 0 still takes the linear-layout
            // branch below.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinic_list, container, false);
        // Clears whatever views the container already holds, so only this fragment's view is shown
        // after it is attached.
        container.removeAllViews();
        // The cast ties this fragment to MainActivity; every network check, data field and request
        // below goes through this reference.
        mactivity = (MainActivity)getActivity();
        proffesionals = mactivity.professionals;
        Context context = view.getContext();

        //Check if there are pending invitations for new professionals (patient)
        TextView pending_invitation_title = view.findViewById(R.id.pending_invitations_title);
        final TextView pending_invitation_title2 = view.findViewById(R.id.pending_invitations_title2);
        final LinearLayout pending_invitation_layout = view.findViewById(R.id.pending_invitations_layout);

        // When offline, none of the list setup runs, so mAdapter and mSwipeRefreshLayout stay
        // unset, and only the no-network layout is returned.
        if (mactivity.isNetworkAvailable()) {
            // With no pending invitation, the title, subtitle and invitation layout are all
            // hidden, so the list fills the screen.
            if (!mactivity.have_invitations_pending()) {
                pending_invitation_layout.setVisibility(View.GONE);
                pending_invitation_title.setVisibility(View.GONE);
                pending_invitation_title2.setVisibility(View.GONE);


            } else {
                // Marked final so the click listener below can read it later; the subtitle appends
                // this professional's "name" to the pending-title string.
                final JSONObject pending_professional = mactivity.professionalWithPendingInvitation();
                try {
                    pending_invitation_title2.setText(getString(R.string.title_pending_proffessionals) + pending_professional.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                final EditText link_code = view.findViewById(R.id.link_code);

                Button accept_invitation = view.findViewById(R.id.accept_invitation_professional);
                accept_invitation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Accept invitations");
                        try {
                            // The link code is read when the button is clicked, not when the view
                            // is built, so whatever the user has typed by then is sent together
                            // with the invitation's "patient" id.
                            mactivity.acceptClinicInvitation(pending_professional.getInt("patient"), link_code.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            RecyclerView recyclerView = view.findViewById(R.id.list);

            //Refresh lits

            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            // The refresh listener is only set in the online branch, which is what makes
            // refreshItems reachable.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshItems();
                }
            });




            // For example, newInstance(3) gives a three-column grid, while 1, or 0 from a missing
            // argument, gives a vertical list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));

            }
            try {
                // Fills Professional.ITEMS from the professionals list
                new Professional(proffesionals);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter gets the shared static ITEMS list, so a later notifyDataSetChanged shows
            // whatever that list holds at that moment.
            mAdapter = new MyClinicRecyclerViewAdapter(Professional.ITEMS, mListener);
            recyclerView.setAdapter(mAdapter);

            //No professionals yet
            if (proffesionals.length() == 0) {
                // Reassigning view makes this greeting layout the returned view instead of the
                // list layout inflated above.
                view = inflater.inflate(R.layout.no_professionals_fragment, container, false);
                TextView title_no_plan = view.findViewById(R.id.title_no_plans);

                JSONObject user = null;
                try {
                    // userData keeps the user as a JSON string under "user", so it is parsed here
                    // again to read first_name.
                    user = new JSONObject(mactivity.userData.getString("user"));
                    Log.d(TAG, "USER ::: " + user.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    title_no_plan.setText("Hi " + user.getString("first_name") + "!");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TextView text_no_plan = view.findViewById(R.id.text_no_professional);
                text_no_plan.setText(R.string.no_professionals_available);
                view.setTag(TAG);

            }
        } else {
            Toast.makeText(mactivity.getApplicationContext(),getString(R.string.no_network), Toast.LENGTH_LONG).show();
            view = inflater.inflate(R.layout.no_network_screen, container, false);
        }

        return view;
    }
    /**
     * Calls getRequest("clinics") and then onItemsLoadComplete as soon as that call returns, which
     * redraws the adapter and stops the spinner.
     */
    void refreshItems() {
        mactivity.getRequest("clinics");

        onItemsLoadComplete();

    }
    /** When all items and layout is loaded **/
    void onItemsLoadComplete() {
        // Update the adapter and notify data set changed
        mAdapter.notifyDataSetChanged();
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the listener fail at attach time rather than later,
        // so mListener is set from attach until detach.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment no longer holds on to it.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Professional.ProfessionalItem item);
    }

}
