package mobi.alleno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 3, the update, across updates with the data file edited between them; the 15-minute
 * decline and the logout on an auth error.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The VK data file of account 1: users 1 to 10, the given friend lists and visits to 1's page.
     */
    private static String data(String token, String friends, String visits) {
        StringBuilder users = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            users.append(i > 1 ? ", " : "").append("{'id': ").append(i).append(", 'first_name': 'N").append(i).append("', 'last_name': 'L'}");
        }
        return "{'account': {'id': 1, 'token': '" + token + "'}, 'users': [" + users + "], 'friends': " + friends
                + ", 'visits': {'1': [" + visits + "]}}";
    }

    /**
     * Asks for an update as the refresh action does, past the 15-minute lapse, and runs it.
     * Returns each broadcast: a progress (17) by its description, the final one by its status.
     */
    private static List<String> update(TabsActivity activity) throws Exception {
        activity.getPrefs().edit().remove("mobi.alleno.preference_UpdateService.update.time").commit();
        activity.updateData();
        final List<String> texts = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(UpdateService.KEY_STATUS, 0);
                texts.add(status == UpdateService.STATUS_WORKING ? intent.getStringExtra(UpdateService.KEY_DESCRIPTION) : String.valueOf(status));
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        manager.registerReceiver(receiver, new IntentFilter(UpdateService.ACTION_BROADCAST));
        TestSupport.runRequestedUpdate();
        manager.unregisterReceiver(receiver);
        return texts;
    }

    @Test
    public void updatesLogFriendsPairsGuestsAndWatchedPeoplesFriends() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        String oldVisit = "{'date': " + (now - 7200) + ", 'visitor': 7}";
        // 1's friends 2, 3, 4; 2 and 3 each have 4 as a mutual friend; 5, watched later, has 2 and 9.
        TestSupport.useData(data("t1", "{'1': [2, 3, 4], '4': [2, 3], '5': [2, 9]}", oldVisit));
        TabsActivity activity = TestSupport.launchSignedIn().get();

        // Watched as AddSpyDialog stores it; the next update only keeps 5's friends as the baseline.
        DatabaseManager db = new DatabaseManager(activity, 1);
        db.open();
        db.insertIntoSpy(5);
        db.insertIntoUsers(new UserItem(5));
        db.close();
        update(activity);

        // 4 removed, 6 added (friend of 2), 2 and 3 now friends; 5 drops 9 and adds 10; 8 visits.
        TestSupport.useData(data("t1", "{'1': [2, 3, 6], '2': [3, 6], '5': [2, 10]}",
                oldVisit + ", {'date': " + (System.currentTimeMillis() / 1000L + 1) + ", 'visitor': 8}"));
        List<String> texts = update(activity);
        assertEquals(Arrays.asList("Loading friends...", "Looking for friend changes...", "Saving friends...",
                "Loading guests...", "Loading profiles...", String.valueOf(UpdateService.STATUS_COMPLETE)), texts);

        db.open();
        // owner>user/status: the first update logs the recent friends at time 0; the second one
        // 6 added, 4 removed, and the pair 2-3 once (header of 2, then 3), no pair with 4 or 6.
        assertEquals(Arrays.asList("0>2/1", "0>3/1", "0>4/1", "0>4/2", "0>6/1", "2>2/1", "2>3/1"),
                db.getFLogUsers().stream().map(f -> f.getOwner() + ">" + f.getUser().getId() + "/" + f.getStatus())
                        .sorted().collect(Collectors.toList()));
        // the old visit once, the new visit, and the friends added and removed
        assertEquals(Arrays.asList(4, 6, 7, 8), db.getGLogUsers().stream().map(g -> g.getGuest().getId())
                .sorted().collect(Collectors.toList()));
        // event:user, d marking the friend shown with the watched person
        assertEquals(Arrays.asList("3:10d", "3:5", "4:5", "4:9d"), db.getSpyLogUsers().stream()
                .map(s -> s.getEvent() + ":" + s.getUser().getId() + (s.isDetail() ? "d" : ""))
                .sorted().collect(Collectors.toList()));
        db.close();
    }

    @Test
    public void updateWithin15MinutesIsDeclinedAndAuthErrorLogsOut() throws Exception {
        TestSupport.useData(data("t1", "{'1': [2]}", ""));
        ActivityController<TabsActivity> controller = TestSupport.launchSignedIn();
        TabsActivity activity = controller.get();

        activity.updateData();
        assertEquals(Arrays.asList(UpdateService.STATUS_DECLINED), TestSupport.runRequestedUpdate());

        // the token was revoked on the server while the app was in the background on its Friends page
        activity.findViewById(R.id.view_navigationdrawer_friends).performClick();
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        TestSupport.useData(data("t2", "{'1': [2]}", ""));
        List<String> texts = update(activity);
        assertEquals(String.valueOf(UpdateService.STATUS_ERROR_AUTH), texts.get(texts.size() - 1));
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("mobi.alleno.fragments.LoginFragment_tag") != null);
        assertFalse(VKSdk.isLoggedIn());

        // the process was ended and the app is started again from the state saved before the logout;
        // background loads run at once, so one that fails fails the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TabsActivity restarted = Robolectric.buildActivity(TabsActivity.class).setup(state).get();
        TestSupport.idleUntil(() -> restarted.getSupportFragmentManager().findFragmentByTag("mobi.alleno.fragments.LoginFragment_tag") != null);
    }
}
