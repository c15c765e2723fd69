/*
 * Robolectric tests of the crisis plan screen, which MainActivity shows by default. Before each
 * test a user is logged in and a location is set. The tests then open the activity, wait for
 * asynchronous work and check the listed steps, the "crisis_plan" and "crisis" files, the reports
 * the API received, the location and call permissions, the step detail screens and token refresh.
 * Several tests open MainActivity more than once against the same storage, files and API state, so
 * each later opening depends on what the earlier ones left.
 */
package com.ixdelix.ixdelix_dbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrisisPlanTest extends StandInTest {

    /**
     * 5 × 3600 × 1000 = 18 000 000 ms. Subtracted from now, it makes the last report and post look
     * older than the four hours the tests' names speak of.
     */
    private static final long FIVE_HOURS = 5 * 3600 * 1000L;

    @Before
    public void logInAsAnna() throws Exception {
        logIn("anna", "anna-pass");
        locateAt(41.38, 2.17);
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The plan's steps as listed, or null while no plan is listed. */
    private static ListAdapter steps(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        // The ListView's adapter is a HeaderViewListAdapter. Its wrapped adapter holds only the
        // steps, so counts and positions leave out header and footer views.
        return list == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(MainActivity activity, int position) {
        // Builds a fresh row view for the position from the adapter instead of reading a laid-out
        // child.
        return steps(activity).getView(position, null, activity.findViewById(R.id.list));
    }

    /** Online, the plan is up once the doctor's phone from the preferences shows. */
    private static boolean planShown(MainActivity activity) {
        // findViewById returns null until the plan layout exists, so the row's visibility is
        // checked only once the row is present.
        View doctor = activity.findViewById(R.id.doctor_phone_row);
        return doctor != null && doctor.getVisibility() == View.VISIBLE;
    }

    private File file(String name) {
        return app.getFileStreamPath(name);
    }

    @Test
    @Config(qualifiers = "de") // German writes decimals with a comma; the report keeps the point
    public void thePlanIsFetchedSavedListedAndTheCrisisReportedOnce() throws Exception {
        MainActivity activity = open();
        waitFor(() -> planShown(activity) && api.reports.size() == 1);

        // The fetched plan is saved to the app file "crisis_plan", which the offline test later
        // lists without any network.
        assertTrue(file("crisis_plan").exists());
        assertEquals("Anna's crisis plan", activity.getTitle().toString());
        assertEquals(3, steps(activity).getCount());
        View first = row(activity, 0);
        assertEquals("1", ((TextView) first.findViewById(R.id.ctnumber)).getText().toString());
        assertEquals("Breathe slowly for a minute", ((TextView) first.findViewById(R.id.ctlabel)).getText().toString());
        // Colours are compared as ARGB ints read from each row's ColorDrawable background.
        assertEquals(0xFF57B67A, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(0xFF4E8FC7, ((ColorDrawable) row(activity, 2).getBackground()).getColor());
        assertEquals("+34 600 111 222", ((TextView) activity.findViewById(R.id.doctor_telephone)).getText().toString());

        JsonObject report = api.reports.get(0);
        assertEquals(7, report.get("tracking_period").getAsInt());
        assertEquals(41.38, report.get("latitude").getAsDouble(), 1e-4);
        // Once the report is posted, the file "crisis" that holds an unsent crisis is gone.
        assertFalse(file("crisis").exists());

        // Opening the activity again right away must not add a report, so the count stays at 1.
        MainActivity again = open();
        waitFor(() -> planShown(again));
        settle();
        assertEquals(1, api.reports.size());
    }

    @Test
    public void aNewCrisisAfterFourHoursIsReportedWithItsOwnPlace() throws Exception {
        MainActivity activity = open();
        waitFor(() -> planShown(activity) && api.reports.size() == 1);

        // Moving both timestamps five hours back makes the next opening report again, with the new
        // location.
        storage.setLastReportTimestamp(System.currentTimeMillis() - FIVE_HOURS);
        storage.setLastPostReportTimestamp(System.currentTimeMillis() - FIVE_HOURS);
        locateAt(39.47, -0.38);
        MainActivity later = open();
        waitFor(() -> api.reports.size() == 2);
        settle();
        assertEquals(2, api.reports.size());
        assertEquals(39.47, api.reports.get(1).get("latitude").getAsDouble(), 1e-4);
    }

    @Test
    public void aCrisisWithNoSavedReportIsStillPosted() throws Exception {
        // A crisis saved a moment ago is not saved again, so there is no file: the report is still posted.
        storage.setLastReportTimestamp(System.currentTimeMillis());
        MainActivity activity = open();
        waitFor(() -> api.reports.size() == 1);
        // The report still carries the longitude set before each test.
        assertEquals(2.17, api.reports.get(0).get("longitude").getAsDouble(), 1e-4);
    }

    @Test
    public void offlineTheCachedPlanShowsAndTheCrisisWaitsForTheNetwork() throws Exception {
        setOnline(false);
        MainActivity first = open();
        // Offline, the crisis plan screen appears at once with the no-network text as the first
        // child of its layout. The crisis is kept in the file "crisis" for later.
        ViewGroup frame = first.findViewById(R.id.crisis_plan_layouy);
        assertEquals(first.getString(R.string.no_network), ((TextView) frame.getChildAt(0)).getText().toString());
        assertTrue(file("crisis").exists());

        setOnline(true);
        // Back online, the waiting crisis is posted as the one report and its file is deleted.
        MainActivity online = open();
        waitFor(() -> planShown(online) && api.reports.size() == 1);
        assertFalse(file("crisis").exists());

        setOnline(false);
        // With the timestamps five hours back, an offline opening writes a new crisis file but
        // posts nothing. The plan cached by the earlier online run still lists its three steps and
        // its title.
        storage.setLastReportTimestamp(System.currentTimeMillis() - FIVE_HOURS);
        storage.setLastPostReportTimestamp(System.currentTimeMillis() - FIVE_HOURS);
        MainActivity offline = open();
        assertEquals(3, steps(offline).getCount());
        assertEquals("Anna's crisis plan", offline.getTitle().toString());
        assertTrue(file("crisis").exists());
        assertEquals(1, api.reports.size());

        setOnline(true);
        // With the network up but the API stopped, the cached plan is still listed and the crisis
        // file stays, so a failed post does not lose the crisis.
        api.stop();
        MainActivity unreachable = open();
        waitFor(() -> unreachable.findViewById(R.id.list) != null);
        settle();
        assertEquals(3, steps(unreachable).getCount());
        assertTrue(file("crisis").exists());
    }

    @Test
    public void aUserWithoutAPlanIsGreeted() throws Exception {
        logIn("marc", "marc-pass");
        MainActivity activity = open();
        // A user without a plan is greeted by first name instead of being shown a list.
        waitFor(() -> activity.findViewById(R.id.title_no_crisis_plan) != null);
        assertEquals("Hi Marc!", ((TextView) activity.findViewById(R.id.title_no_crisis_plan)).getText().toString());
    }

    @Test
    public void withoutLocationPermissionOnlyAToastShows() throws Exception {
        // Denying both location permissions must stop the crisis from being recorded or reported
        // at all, while the step list is still created, empty.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = open();
        waitFor(() -> activity.getString(R.string.no_permissions).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(0, steps(activity).getCount());
        assertFalse(file("crisis").exists());
        assertTrue(api.reports.isEmpty());
    }

    @Test
    public void theEmergencyNumberIsCalledOnceTheCallIsAllowed() throws Exception {
        shadowOf(app).denyPermissions(android.Manifest.permission.CALL_PHONE);
        MainActivity activity = open();
        waitFor(() -> activity.findViewById(R.id.emergency_telephone) != null);
        activity.findViewById(R.id.emergency_telephone).performClick();
        // Without CALL_PHONE, tapping the emergency number requests that permission and starts no
        // call. After the permission is granted, the same tap starts ACTION_CALL.
        assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(activity).getNextStartedActivity().getAction()));

        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.emergency_telephone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
    }

    @Test
    public void aStepOpensItsProsAndConsOrItsCommentsAndBackReturns() throws Exception {
        MainActivity activity = open();
        waitFor(() -> planShown(activity));

        // The first step has no details, so its row does not handle a click and performClick
        // returns false.
        assertFalse(row(activity, 0).performClick());

        // The second step opens pros and cons: "Pros" at child 0 with its items after it, and
        // "Cons" at child 3, so Pros has two items.
        row(activity, 1).performClick();
        waitFor(() -> activity.findViewById(R.id.proscons_list) != null);
        ViewGroup proscons = activity.findViewById(R.id.proscons_list);
        assertEquals("Pros", ((TextView) proscons.getChildAt(0)).getText().toString());
        assertEquals("• I keep my job", ((TextView) proscons.getChildAt(1)).getText().toString());
        assertEquals("Cons", ((TextView) proscons.getChildAt(3)).getText().toString());

        // Back from the pros-and-cons screen returns to the crisis plan instead of closing the
        // activity, and removes the pros-and-cons views from the frame.
        activity.onBackPressed();
        waitFor(() -> planShown(activity));
        assertNull(activity.findViewById(R.id.proscons_list));

        // The third step opens CommentsFragment, which shows the step's label and its description
        // with the JSON quoting removed.
        row(activity, 2).performClick();
        waitFor(() -> activity.findViewById(R.id.comment_label) != null);
        assertEquals("Call Laura", ((TextView) activity.findViewById(R.id.comment_label)).getText().toString());
        assertEquals("Laura knows what to do: 600 333 444",
                ((TextView) activity.findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void aStaleTokenIsRefreshedAndARefusedRefreshLogsOut() throws Exception {
        // A stale access token must be refreshed: the token changes and the plan still loads. The
        // second half makes the refresh itself be refused, which must log the user out, finish the
        // activity and start LoginActivity.
        storage.setToken("stale");
        MainActivity activity = open();
        waitFor(() -> planShown(activity));
        assertFalse(storage.getToken().equals("stale"));
        assertEquals(3, steps(activity).getCount());

        storage.setToken("stale");
        storage.setRefreshToken("refused");
        MainActivity refused = open();
        waitFor(() -> refused.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertFalse(storage.getUserLoggedIn());
    }
}
