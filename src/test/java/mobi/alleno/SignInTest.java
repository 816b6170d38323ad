/*
 * Follows a first launch from the login screen to the user screen. TabsActivity opens on
 * LoginFragment with the drawer locked shut. The sign-in action starts AuthActivity, and building
 * that activity from the recorded intent leaves VKSdk logged in as user 1. The login screen shows
 * its progress wheel while the first UpdateService run works. After the final status,
 * LoginFragment is replaced by VKMenuFragment, whose header eventually shows user 1's name from
 * ONE_FRIEND.
 */
package mobi.alleno;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.useData(TestSupport.ONE_FRIEND);
    }

    @Test
    public void startShowsLoginAndSignInLeadsToUserScreen() throws Exception {
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        TabsActivity activity = controller.get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mobi.alleno.fragments.LoginFragment_tag"));
        // The drawer stays locked closed while nobody is signed in.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.activity_main_drawerlayout)).getDrawerLockMode(activity.findViewById(R.id.activity_main_drawer)));

        shadowOf(activity).clickMenuItem(R.id.fragment_login_actions_signin);
        // The click only records the intent. Building AuthActivity from it below does what Android
        // would do.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        Robolectric.buildActivity(AuthActivity.class, auth).setup();

        assertTrue(VKSdk.isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_login_progresswheel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_login_pager).getVisibility());
        assertEquals("1", VKSdk.getAccessToken().userId);
        // This is the update the sign-in asked for. Its last status must be STATUS_COMPLETE.
        List<Integer> statuses = TestSupport.runRequestedUpdate();
        assertEquals(UpdateService.STATUS_COMPLETE, (int) statuses.get(statuses.size() - 1));

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mobi.alleno.fragments.LoginFragment_tag"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mobi.alleno.fragments.VKMenuFragment_tag"));
        // The header name is filled in asynchronously, so the test waits for it.
        TestSupport.idleUntil(() -> "Anna Lee".contentEquals(
                ((TextView) activity.findViewById(R.id.fragment_vkmenu_header_name)).getText()));
    }
}
