/*
 * Tests what happens around repeated launches of TabsActivity: the group invite dialog, the
 * refresh action with and without a network, and push registration. Each test starts from reset
 * with user 1's data. All launches within one test share the application's preferences and
 * database, so one launch can see what an earlier one stored. invite runs the main looper before
 * looking up the dialog fragment. joinSent searches the VKRequest log for a groupJoin call. settle
 * advances the looper clock so that posted work runs.
 */
package mobi.alleno;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import mobi.alleno.components.MyVkSettings;
import mobi.alleno.ui.GroupInviteDialog;
import mobi.alleno.ui.NoInternetDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What happens around a launch: the group invite (job 12), the refresh action with and without a
 * network (job 16) and push registration (job 18).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Every test signs in as user 1, whose one friend is Boris.
        TestSupport.useData(TestSupport.ONE_FRIEND);
    }

    @Test
    public void groupInviteOnSecondSignedInLaunchUntilJoined() throws Exception {
        // This signs in and runs the first update. The returned activity is not checked for the
        // invite.
        TestSupport.launchSignedIn();
        // The launch that signs in starts signed out; the next one is the first signed-in launch.
        assertNull(invite(launch()));
        TabsActivity second = launch();
        GroupInviteDialog invite = invite(second);
        assertNotNull(invite);
        assertFalse(joinSent());

        // Joining sends a groupJoin request off the main thread, so the test waits for its log
        // line.
        invite.getView().findViewById(R.id.dialog_groupinvite_button_positive).performClick();
        TestSupport.idleUntil(LaunchTest::joinSent);
        assertNull(invite(second));
        // The joined state is kept in the preferences under user id "1", so the next launch shows
        // no invite.
        assertTrue(MyVkSettings.isInvited(second.getPrefs(), "1"));
        assertNull(invite(launch()));
    }

    @Test
    public void refreshNeedsNetworkAndShowsWheelWhileUpdating() throws Exception {
        TabsActivity activity = TestSupport.launchSignedIn().get();
        // Removes the last update time that the sign-in update stored, so the refresh below starts
        // with no recorded update.
        activity.getPrefs().edit().remove("mobi.alleno.preference_UpdateService.update.time").commit();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Keeps the current network info so it can be restored after the offline case.
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        View wheel = activity.findViewById(R.id.activity_main_progresswheel);

        // With no active network, the refresh shows NoInternetDialog, starts no service and leaves
        // the wheel hidden.
        connectivity.setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.activity_main_actions_refresh);
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(NoInternetDialog.TAG));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(View.GONE, wheel.getVisibility());

        connectivity.setActiveNetworkInfo(network);
        shadowOf(activity).clickMenuItem(R.id.activity_main_actions_refresh);
        settle();
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // The click only asks for UpdateService. runRequestedUpdate starts it and returns the
        // statuses it broadcast, up to the first one that is not STATUS_WORKING.
        List<Integer> statuses = TestSupport.runRequestedUpdate();
        assertEquals(UpdateService.STATUS_COMPLETE, (int) statuses.get(statuses.size() - 1));
        // The wheel hides only once the final broadcast has reached the activity and the looper
        // has run.
        settle();
        assertEquals(View.GONE, wheel.getVisibility());
    }

    @Test
    public void registersForPushOnceAtStart() throws Exception {
        SharedPreferences prefs = launch().getPrefs();
        // Registration completes off the main thread, so the test waits until the id is stored.
        TestSupport.idleUntil(() -> prefs.contains(MyVkSettings.PREFERENCE_GCM_REGISTRATION_ID));
        String id = prefs.getString(MyVkSettings.PREFERENCE_GCM_REGISTRATION_ID, "");
        assertFalse(id.isEmpty());
        assertEquals(1, prefs.getInt(MyVkSettings.PREFERENCE_GCM_REGISTERED_VERSION, 0));

        // A second launch, made while the id is already stored.
        launch();
        // AsyncTask runs its tasks one after another, so this one ends after the launch's.
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // The assertion below runs only after any task queued by the second launch has ended.
        TestSupport.idleUntil(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(id, prefs.getString(MyVkSettings.PREFERENCE_GCM_REGISTRATION_ID, ""));
    }

    private static TabsActivity launch() {
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(TabsActivity.class).setup().get();
    }

    private static GroupInviteDialog invite(TabsActivity activity) {
        // Dialog fragments are added through transactions posted to the main looper, so the looper
        // is run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (GroupInviteDialog) activity.getSupportFragmentManager().findFragmentByTag(GroupInviteDialog.TAG);
    }

    private static boolean joinSent() {
        // Relies on requests being logged under the VKRequest tag with the method name first.
        return ShadowLog.getLogsForTag("VKRequest").stream().anyMatch(log -> log.msg.startsWith("execute.groupJoin "));
    }

    /** Runs the main looper, including the menu rebuild the toolbar posts for the next frame. */
    private static void settle() {
        // idleFor also moves the looper clock forward, so work posted with a delay runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
