/*
 * Drives the signed-in screen of TabsActivity under Robolectric, one test per drawer page or
 * action. setUp resets shared state, loads a fixed data set of five users with their friend lists,
 * launches signed in and keeps the fragment manager, so every test starts on the same screen. A
 * test clicks a drawer item, idles the main looper so the page change runs, then finds pages by
 * tag through PAGE. The update helper swaps the data file and runs a refresh; rows and texts turn
 * list rows into strings to compare, and openedUrl reads the page a click opened.
 */
package mobi.alleno;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in user screen: the drawer, its pages, the menu hint and logout (jobs 4-8, 13-15).
 */
@RunWith(RobolectricTestRunner.class)
public class UserScreenTest {
    /**
     * Ends just after 'friends': so each caller appends a friends object and closes the outer
     * brace; setUp appends {'1': [2, 3, 4], '2': [3]}}, making Boris, Clara and Denis friends of
     * account 1 (Anna) and Clara a friend of Boris.
     */
    private static final String USERS = "{'account': {'id': 1, 'token': 't1'}, 'users': ["
            + "{'id': 1, 'first_name': 'Anna', 'last_name': 'Lee', 'sex': 1},"
            + "{'id': 2, 'first_name': 'Boris', 'last_name': 'Orlov', 'sex': 2},"
            + "{'id': 3, 'first_name': 'Clara', 'last_name': 'Kim', 'sex': 1},"
            + "{'id': 4, 'first_name': 'Denis', 'last_name': 'Frolov', 'sex': 2},"
            + "{'id': 5, 'first_name': 'Eva', 'last_name': 'Popova', 'sex': 1}], 'friends': ";
    /**
     * String.format(PAGE, "FriendsFragment") gives mobi.alleno.fragments.FriendsFragment_tag, the
     * tag each page is looked up by.
     */
    private static final String PAGE = "mobi.alleno.fragments.%s_tag";

    private TabsActivity activity;
    private FragmentManager fragments;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The data must be in place before the launch, since signing in reads the account and
        // token from it.
        TestSupport.useData(USERS + "{'1': [2, 3, 4], '2': [3]}}");
        activity = TestSupport.launchSignedIn().get();
        fragments = activity.getSupportFragmentManager();
    }

    @Test
    public void drawerSwitchesPagesAndShowsRefreshTime() throws Exception {
        TextView refreshTime = (TextView) activity.findViewById(R.id.view_navigationdrawer_refreshtime);
        // The actual text is passed as the failure message, so a wrong prefix shows what was
        // displayed.
        assertTrue(refreshTime.getText().toString(), refreshTime.getText().toString().startsWith("Updated: today, "));
        int[] items = {R.id.view_navigationdrawer_friends, R.id.view_navigationdrawer_guests,
                R.id.view_navigationdrawer_spy, R.id.view_navigationdrawer_vkmenu};
        String[] pages = {"FriendsFragment", "GuestsFragment", "SpyFragment", "VKMenuFragment"};
        String[] titles = {"Friends", "Guests", "Spy", "Profile"};
        // Eight page changes: past the 7th, where an interstitial is due (the stand-in loads none).
        for (int i = 0; i < 8; i++) {
            activity.findViewById(items[i % 4]).performClick();
            idle();
            assertNotNull(fragments.findFragmentByTag(String.format(PAGE, pages[i % 4])));
            // Index (i + 3) % 4 is the item clicked one step earlier; at i = 0 it is 3, the
            // Profile page, so the first click must also replace that page.
            assertNull(fragments.findFragmentByTag(String.format(PAGE, pages[(i + 3) % 4])));
            assertEquals(titles[i % 4], activity.getSupportActionBar().getTitle().toString());
            assertTrue(activity.findViewById(items[i % 4]).isSelected());
            assertFalse(activity.findViewById(items[(i + 3) % 4]).isSelected());
        }
    }

    @Test
    public void profileShowsNameAndOpensPages() throws Exception {
        // The header name appears only after a later load, so the test idles until it reads Anna
        // Lee, user 1 of USERS.
        TestSupport.idleUntil(() -> "Anna Lee".contentEquals(
                ((TextView) activity.findViewById(R.id.fragment_vkmenu_header_name)).getText()));
        activity.findViewById(R.id.fragment_vkmenu_header).performClick();
        // Each openedUrl call takes one started activity, so the header click and the mail click
        // are checked separately.
        assertEquals("http://m.vk.com/id1", openedUrl());
        activity.findViewById(R.id.fragment_vkmenu_mail).performClick();
        assertEquals("http://m.vk.com/mail", openedUrl());
    }

    @Test
    public void friendsPageShowsLogUnderDayHeaders() throws Exception {
        activity.findViewById(R.id.view_navigationdrawer_friends).performClick();
        idle();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.fragment_friends_list);
        // Three rows at first: the friends Boris, Clara and Denis, logged by the first update.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 3);
        // Eva becomes a friend and Boris a friend of Denis.
        update(USERS + "{'1': [2, 3, 4, 5], '2': [3, 4]}}");
        // Six rows after the update: the three old ones plus Eva's row, Boris's header row and
        // Denis's row under it.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 6);
        // The first update logs the recent friends undated; the second logs its changes today.
        assertEquals(Arrays.asList("Today | Eva Popova is now your friend", "Today | Boris Orlov added friends:",
                "Today | Denis Frolov", "Earlier | Denis Frolov is now your friend",
                "Earlier | Clara Kim is now your friend", "Earlier | Boris Orlov is now your friend"), rows(list));
        // Position 2 is the Denis Frolov row under Boris's header, so its click opens id4.
        shadowOf(list.getWrappedList()).performItemClick(2);
        assertEquals("http://m.vk.com/id4", openedUrl());
    }

    @Test
    public void guestsPageShowsEmptyTextThenGuests() throws Exception {
        activity.findViewById(R.id.view_navigationdrawer_guests).performClick();
        idle();
        TextView empty = (TextView) activity.findViewById(R.id.fragment_guests_empty);
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Nobody has visited your page yet.", empty.getText().toString());
        // The visit is dated five seconds after now, so it sorts after any earlier one and falls
        // under the Today header.
        long date = System.currentTimeMillis() / 1000 + 5;
        // Friends stay as in setUp; only one visit to account 1, by user 5 (Eva), is added.
        update(USERS + "{'1': [2, 3, 4], '2': [3]}, 'visits': {'1': [{'date': " + date + ", 'visitor': 5}]}}");
        TestSupport.idleUntil(() -> empty.getVisibility() == View.GONE);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.fragment_guests_list);
        assertEquals(1, rows(list).size());
        // Only the start is compared, since the row also carries texts after the name.
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("Today | Eva Popova "));
        shadowOf(list.getWrappedList()).performItemClick(0);
        assertEquals("http://m.vk.com/id5", openedUrl());
    }

    @Test
    public void spyPageHasTwoTabsWithEmptyTexts() throws Exception {
        activity.findViewById(R.id.view_navigationdrawer_spy).performClick();
        // The spy page's views exist only after its fragment is attached, so the null check comes
        // before reading their visibility.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.fragment_spylist_empty) != null
                && activity.findViewById(R.id.fragment_spylist_empty).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.fragment_spyevents_empty).getVisibility() == View.VISIBLE);
        // The first child of the tab view holds one child per tab, so its child count is the
        // number of tabs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fragment_spy_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Events", text(strip.getChildAt(0), R.id.view_slidingtab_text));
        assertEquals("Watched", text(strip.getChildAt(1), R.id.view_slidingtab_text));
        // Both empty texts sit inside the tab pages, so they are searched from the window's decor
        // view rather than a page root.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.fragment_spyevents_empty_text).startsWith("No events yet."));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.fragment_spylist_empty_text).startsWith("Nobody is watched yet."));
    }

    @Test
    public void menuHintGoesOnBackAndOnOpeningTheDrawer() throws Exception {
        String hint = String.format(PAGE, "MenuHintFragment");
        assertNotNull(fragments.findFragmentByTag(hint));
        assertTrue(activity.getSupportActionBar().getTitle() == null || activity.getSupportActionBar().getTitle().length() == 0);
        // Back must only remove the hint: the activity stays open and the Profile page shows under
        // it.
        activity.onBackPressed();
        idle();
        assertNull(fragments.findFragmentByTag(hint));
        assertFalse(activity.isFinishing());
        assertEquals("Profile", activity.getSupportActionBar().getTitle().toString());
        // Back hides it on this screen only; opening the drawer stops it for good.
        TabsActivity next = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertNotNull(next.getSupportFragmentManager().findFragmentByTag(hint));
        ((DrawerLayout) next.findViewById(R.id.activity_main_drawerlayout)).openDrawer(next.findViewById(R.id.activity_main_drawer), false);
        idle();
        assertNull(next.getSupportFragmentManager().findFragmentByTag(hint));
        assertEquals("Profile", next.getSupportActionBar().getTitle().toString());
        // A third launch without the hint shows that opening the drawer is remembered beyond a
        // single activity.
        TabsActivity last = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertNull(last.getSupportFragmentManager().findFragmentByTag(hint));
    }

    @Test
    public void logoutItemReturnsToLoginScreen() throws Exception {
        activity.findViewById(R.id.view_navigationdrawer_logout).performClick();
        idle();
        assertFalse(VKSdk.isLoggedIn());
        // wakeUpSession returning false shows the stored token was removed as well, not just the
        // one in memory.
        assertFalse(VKSdk.wakeUpSession());
        assertNotNull(fragments.findFragmentByTag(String.format(PAGE, "LoginFragment")));
        assertNull(fragments.findFragmentByTag(String.format(PAGE, "VKMenuFragment")));
        // On the login screen the drawer is locked closed, so it cannot be swiped open without a
        // session.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.activity_main_drawerlayout)).getDrawerLockMode(activity.findViewById(R.id.activity_main_drawer)));
    }

    /**
     * Mirrors a refresh: the new data first, then the stored update time is removed, since a
     * request within 15 minutes of the last update is declined; then the requested update is run.
     */
    private void update(String json) throws Exception {
        TestSupport.useData(json);
        activity.getPrefs().edit().remove("mobi.alleno.preference_UpdateService.update.time").commit();
        activity.updateData();
        TestSupport.runRequestedUpdate();
    }

    private String openedUrl() {
        // getNextStartedActivity hands out each started intent once, so calls must follow the
        // clicks in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VKWebsiteActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("mobi.alleno.VKWebsiteActivity_key.url");
    }

    /** Each row as "header | texts of the row", through the list's adapter. */
    private static List<String> rows(StickyListHeadersListView list) {
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view makes the adapter build a fresh view for each position, so no
            // row reuses another's texts.
            View row = adapter.getView(i, null, list.getWrappedList());
            // texts prefixes each visible text with a space, so this yields rows like "Today | Eva
            // Popova is now your friend".
            rows.add(text(adapter.getHeaderView(i, null, list.getWrappedList()), R.id.adapter_dateheaders_header_date)
                    + " |" + texts(row));
        }
        return rows;
    }

    private static String texts(View view) {
        // Only visible TextViews count, so texts the row hides do not show up in the compared
        // string.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? " " + ((TextView) view).getText() : "";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test in the condition makes a plain View that is no TextView add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as the fragment changes posted by drawer
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
