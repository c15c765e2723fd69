/*
 * Tests the menu and main screens for a user who is already logged in: StandInTest.logIn stores
 * tokens fetched from the server, so the login screen is never involved. Each test builds its
 * activity fresh, waits on the main looper for the asynchronous loads (the profile picture, the
 * contract state and fragment changes) and reads the intents the activity started through its
 * shadow. The tests cover the greeting, the picture and the two menu buttons with their "goto"
 * extra, a user whose under-14 contract is unconfirmed being sent to Under14Activity, and the
 * options menu swapping fragments in content_frame.
 */
package com.ixdelix.ixdelix_dbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends StandInTest {

    private MenuActivity openMenu() {
        // No intent extras are passed, and setup() has run create, start and resume before any
        // view is looked up.
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @Test
    public void theMenuGreetsTheUserShowsTheirPictureAndOpensTheScreens() throws Exception {
        logIn("anna", "anna-pass");
        MenuActivity activity = openMenu();
        RoundedImageView picture = activity.findViewById(R.id.profile_image);
        // Ion loads the picture when it is drawn; the stand-in's is 32 px wide, the placeholder 64.
        waitFor(() -> {
            // A fresh 96 by 96 bitmap serves only as a drawing target, so the view runs its
            // drawing path on each pass of waitFor.
            picture.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
            return picture.getDrawable().getIntrinsicWidth() == 32;
        });
        // The expected text is tied to the seed data of the user who is logged in.
        assertEquals("Hi Anna!", ((TextView) activity.findViewById(R.id.hi_user)).getText().toString());
        // For this user nothing has been started yet, unlike the unconfirmed under-14 case, which
        // redirects by itself.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.gotocrisisplan).performClick();
        Intent plan = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), plan.getComponent().getClassName());
        // The crisis plan button sends no "goto" extra, while the dbt button sends "dbt". Each
        // getNextStartedActivity call consumes one intent, so the second check sees only the
        // second click.
        assertNull(plan.getStringExtra("goto"));
        activity.findViewById(R.id.gotodbt).performClick();
        assertEquals("dbt", shadowOf(activity).getNextStartedActivity().getStringExtra("goto"));

        // Stopping the server before building a second menu makes its requests fail, and settle
        // then shows that failed loads start no screen.
        api.stop();
        MenuActivity unreachable = openMenu();
        settle();
        assertNull(shadowOf(unreachable).getNextStartedActivity());
    }

    @Test
    public void anUnconfirmedUnder14ContractOpensItsMessage() throws Exception {
        logIn("marc", "marc-pass");
        MenuActivity activity = openMenu();
        // peek leaves the intent queued, so the getNextStartedActivity that follows still returns
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Under14Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("p", intent.getStringExtra("contract_state"));

        // Building Under14Activity from the very intent the menu sent checks that contract_state
        // "p" selects the under14_p text.
        Under14Activity under14 = Robolectric.buildActivity(Under14Activity.class, intent).setup().get();
        assertEquals(under14.getString(R.string.under14_p),
                ((TextView) under14.findViewById(R.id.under14_message)).getText().toString());
    }

    @Test
    public void theOptionsMenuMovesBetweenScreens() throws Exception {
        logIn("anna", "anna-pass");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The crisis plan fragment must be in place before the menu is used, and waitFor lets its
        // pending transaction run.
        waitFor(() -> shown(activity) instanceof CrisisPlanFragment);
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, so findItem can return
        // the items without a toolbar.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.content_frame)).getMenu();
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.nav_clinics));
        waitFor(() -> shown(activity) instanceof ClinicFragment);
        activity.onOptionsItemSelected(menu.findItem(R.id.nav_crisis_plan));
        waitFor(() -> shown(activity) instanceof CrisisPlanFragment);
        // nav_menu opens MenuActivity as a new screen, instead of swapping a fragment in
        // content_frame.
        activity.onOptionsItemSelected(menu.findItem(R.id.nav_menu));
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment shown(MainActivity activity) {
        // Gives null before any fragment has been added to content_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
