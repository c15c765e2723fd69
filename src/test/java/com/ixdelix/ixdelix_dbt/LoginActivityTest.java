/*
 * Drives the login screen under Robolectric against the local API server that StandInTest starts
 * fresh for every test. Each test launches LoginActivity the way the launcher does, types into the
 * two fields and clicks the button through logInAs, then checks the latest toast, the next started
 * activity and what UserLocalStorage holds. Replies come back asynchronously, so outcomes are
 * awaited with waitFor, which idles the main looper between checks. Outcomes that must not happen
 * are checked only after settle has run the looper for a while.
 */
package com.ixdelix.ixdelix_dbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.koushikdutta.ion.Ion;

import java.net.CookieStore;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {

    /** The activity that the manifest names as launcher, started as the launcher starts it. */
    private LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails here if the manifest makes another activity the launcher, so no test can go on to
        // exercise the wrong entry screen.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist and any
        // redirect done on startup has already been requested.
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /**
     * Both fields are set before the click because the click is what starts the login. The fields
     * keep their text afterwards, so a second call on the same activity simply overwrites them.
     */
    private static void logInAs(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.bLogin).performClick();
    }

    @Test
    public void logInStoresTheTokensAndOpensTheCrisisPlan() throws Exception {
        LoginActivity activity = launch();

        logInAs(activity, "anna", "wrong");
        // The server answers wrong credentials with 401 and this sentence in non_field_errors, so
        // the test expects that message to reach the user unchanged as a toast.
        waitFor(() -> "Unable to log in with provided credentials.".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login must not open any screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same activity is reused, so a successful attempt must work after a failed one.
        logInAs(activity, "anna", "anna-pass");
        // Waiting on the stored login flag lets the asynchronous token reply finish before the
        // intent and tokens are checked.
        waitFor(() -> storage.getUserLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(storage.getToken().isEmpty());
        assertFalse(storage.getRefreshToken().isEmpty());
        // The login screen finishes after opening MainActivity, so it is no longer in the back
        // stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyFieldOrNoNetworkIsToldAsAToast() throws Exception {
        LoginActivity activity = launch();

        // The test expects the bad_login string and no stored login when the password is empty.
        logInAs(activity, "anna", "");
        waitFor(() -> activity.getString(R.string.bad_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(storage.getUserLoggedIn());

        // With the server stopped while the device still reports a network, the request itself
        // fails, and the test expects the no_network toast for that case.
        api.stop();
        logInAs(activity, "anna", "anna-pass");
        waitFor(() -> activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        // sessionLogin is also called against the stopped server. settle lets its failure play
        // out, and only an exception thrown on the looper would fail the test here.
        activity.sessionLogin();
        settle();

        // Clearing the toasts means the next assertion cannot pass on the no_network toast left
        // over from the stopped-server case.
        ShadowToast.reset();
        setOnline(false);
        logInAs(activity, "anna", "anna-pass");
        // This is asserted right after the click with no wait, so the offline check must raise its
        // toast synchronously, before any request is made.
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoggedInUserGoesStraightToTheCrisisPlan() {
        // Only the flag is set, with no tokens, and the test expects LoginActivity to forward to
        // MainActivity during setup on the flag alone.
        storage.setUserLoggedIn(true);
        LoginActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenInTheBrowser() {
        LoginActivity activity = launch();
        // Each row holds a view id, kept as a string, and the URL its click must open. The
        // register link is built from api.url(), so it follows this test's server, while the other
        // two URLs are fixed.
        String[][] links = {
                {String.valueOf(R.id.tvRegisterLink), api.url() + "/#!/accounts/register/"},
                {String.valueOf(R.id.terms_and_conditions), "https://www.app-vendor.example/legal/internet-services/service/"},
                {String.valueOf(R.id.policy_privacy), "https://www.app-vendor.example/legal/privacy/"}};
        for (String[] link : links) {
            activity.findViewById(Integer.parseInt(link[0])).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent from its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }

    @Test
    public void sessionLoginKeepsTheSessionCookie() throws Exception {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.etUsername)).setText("anna");
        ((EditText) activity.findViewById(R.id.etPassword)).setText("anna-pass");

        // sessionLogin is called directly rather than through the button, with the fields already
        // filled in.
        activity.sessionLogin();
        CookieStore cookies = Ion.getDefault(app).getCookieMiddleware().getCookieStore();
        // The server answers /api/user/login with a sessionid Set-Cookie. The test waits until
        // Ion's default cookie store holds that cookie for the server's URI.
        waitFor(() -> cookies.get(URI.create(api.url())).stream().anyMatch(c -> c.getName().equals("sessionid")));
    }
}
