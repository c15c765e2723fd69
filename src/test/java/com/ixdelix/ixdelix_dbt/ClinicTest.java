/*
 * Robolectric tests of the clinics screen, which is opened by starting MainActivity with the extra
 * "goto" set to "dbt". The tests fill the RecyclerView through asynchronous requests and then
 * check the rows, the pending-invitation panel, link-code acceptance, reloading, the greeting for
 * a user without clinics, the offline screen and a tap on a row. The helpers look views up in the
 * activity each time, so they see whichever fragment displayView last put in the content frame.
 */
package com.ixdelix.ixdelix_dbt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClinicTest extends StandInTest {

    private MainActivity openClinics() {
        // With "goto" set to "dbt", MainActivity.startView picks R.id.nav_clinics, once the user
        // and clinics requests finish or at once when offline.
        Intent intent = new Intent(app, MainActivity.class).putExtra("goto", "dbt");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static RecyclerView list(MainActivity activity) {
        View list = activity.findViewById(R.id.list);
        // Returns null while R.id.list is absent or is another kind of view, such as the crisis
        // plan's ListView under the same id. This lets listed be polled before the clinics screen
        // exists.
        return list instanceof RecyclerView ? (RecyclerView) list : null;
    }

    private static int listed(MainActivity activity) {
        RecyclerView list = list(activity);
        // -1 means there is no list yet, which keeps it apart from an empty list's 0.
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    private static MyClinicRecyclerViewAdapter.ViewHolder row(MainActivity activity, int position) {
        MyClinicRecyclerViewAdapter adapter = (MyClinicRecyclerViewAdapter) list(activity).getAdapter();
        // Binds a fresh holder straight from the adapter, so a row's texts and click handler can
        // be checked for any position, whichever rows the RecyclerView has laid out.
        MyClinicRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(list(activity), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void linkedClinicsAreListedAndAPendingOneIsLinkedByItsCode() throws Exception {
        logIn("anna", "anna-pass");
        MainActivity activity = openClinics();
        waitFor(() -> listed(activity) == 1);
        assertEquals("Clinic Mar", row(activity, 0).mNameView.getText().toString());
        assertEquals("Barcelona", row(activity, 0).mCityView.getText().toString());
        assertEquals(activity.getString(R.string.title_pending_proffessionals) + "Clinic Sol",
                text(activity, R.id.pending_invitations_title2));

        ((EditText) activity.findViewById(R.id.link_code)).setText("NOPE");
        activity.findViewById(R.id.accept_invitation_professional).performClick();
        // A wrong code shows the wrong_link_code toast from MainActivity.acceptClinicInvitation,
        // and the list stays at one entry.
        waitFor(() -> activity.getString(R.string.wrong_link_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, listed(activity));

        ((EditText) activity.findViewById(R.id.link_code)).setText("QX7K");
        activity.findViewById(R.id.accept_invitation_professional).performClick();
        // An accepted code makes acceptClinicInvitation reload "clinics". Because the clinics
        // screen is current, getRequest shows it again: the list grows to two and the pending
        // panel is gone.
        waitFor(() -> listed(activity) == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.pending_invitations_layout).getVisibility());
    }

    @Test
    public void swipingReloadsTheList() throws Exception {
        logIn("anna", "anna-pass");
        MainActivity activity = openClinics();
        waitFor(() -> listed(activity) == 1);

        // The invitation is accepted by calling the API directly, outside the screen, so only
        // refreshItems can make the new clinic appear.
        post("/api/patients/47/accept_invitation/", "Bearer " + storage.getToken(), "link_code=QX7K");
        ((ClinicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refreshItems();
        waitFor(() -> listed(activity) == 2);
    }

    @Test
    public void aUserWithoutClinicsIsGreeted() throws Exception {
        logIn("marc", "marc-pass");
        MainActivity activity = openClinics();
        waitFor(() -> activity.findViewById(R.id.title_no_plans) != null);
        assertEquals("Hi Marc!", text(activity, R.id.title_no_plans));
        assertEquals(activity.getString(R.string.no_professionals_available), text(activity, R.id.text_no_professional));
    }

    @Test
    public void offlineTheClinicsScreenSaysSo() throws Exception {
        setOnline(false);
        MainActivity activity = openClinics();
        // Offline, MainActivity shows the start screen without sending any request. That
        // fragment's root view is itself a TextView holding the no-network message.
        waitFor(() -> activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(activity.getString(R.string.no_network), ((TextView) screen).getText().toString());
    }

    @Test
    public void tappingAClinicOpensItsPage() throws Exception {
        logIn("anna", "anna-pass");
        MainActivity activity = openClinics();
        waitFor(() -> listed(activity) == 1);

        // The click handler calls MainActivity.onListFragmentInteraction, which starts an
        // ACTION_VIEW intent for the item's url.
        row(activity, 0).mView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://clinic-mar.example/", intent.getDataString());
    }
}
