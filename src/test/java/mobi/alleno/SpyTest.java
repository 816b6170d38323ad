/*
 * Drives the Spy page of signed-in user 1 through its UI. It covers adding a person from the
 * friends list or by a typed page id, the error texts for typed ids, the limit of 25, and removal
 * through a row's popup menu. After each action it checks the watched list, the events tab and the
 * database. setUp writes four users, with 2 and 3 as user 1's friends, and signs in, so every test
 * starts on the user screen. The helpers find the pages as child fragments of SpyFragment.
 * clickPopupItem reaches the popup's window through WindowManagerGlobal by reflection.
 */
package mobi.alleno;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import mobi.alleno.components.SpyEventItem;
import mobi.alleno.components.SpyLogItem;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.fragments.SpyEventsFragment;
import mobi.alleno.fragments.SpyListFragment;
import mobi.alleno.ui.AddSpyDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9 and 10: adding a watched person with AddSpyDialog and removing one through the row's
 * more menu, on the Spy page as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpyTest {
    /**
     * The signed-in activity from setUp. The helpers all search within it.
     */
    private TabsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Dora has a screen_name, so the typed short name "dora" resolves to her. User 1's friends
        // are 2 and 3 only.
        TestSupport.useData("{'account': {'id': 1, 'token': 't1'},"
                + " 'users': [{'id': 1, 'first_name': 'Anna', 'last_name': 'Lee', 'sex': 1},"
                + " {'id': 2, 'first_name': 'Boris', 'last_name': 'Orlov', 'sex': 2},"
                + " {'id': 3, 'first_name': 'Clara', 'last_name': 'Diaz', 'sex': 1},"
                + " {'id': 4, 'first_name': 'Dora', 'last_name': 'Fox', 'sex': 1, 'screen_name': 'dora'}],"
                + " 'friends': {'1': [2, 3]}}");
        activity = TestSupport.launchSignedIn().get();
    }

    @Test
    public void addFromFriendsStoresPersonAndSpyOnEvent() throws Exception {
        SpyListFragment spyList = openSpyList();
        // With nobody watched, the empty view is shown.
        assertEquals(View.VISIBLE, spyList.getView().findViewById(R.id.fragment_spylist_empty).getVisibility());
        View dialog = openAddDialog(spyList);
        assertEquals("Whom do you want to watch?", text(dialog, R.id.dialog_addspy_description));

        // Choosing friends and confirming loads the friends list in the background, so the test
        // waits for both rows.
        dialog.findViewById(R.id.dialog_addspy_choice_friend).performClick();
        dialog.findViewById(R.id.dialog_addspy_button_positive).performClick();
        final ListView friends = (ListView) dialog.findViewById(R.id.dialog_addspy_list);
        TestSupport.idleUntil(() -> friends.getCount() == 2);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            names.add(((UserItem) friends.getItemAtPosition(i)).getFullName());
        }
        assertTrue(names.contains("Boris Orlov") && names.contains("Clara Diaz"));
        // Row order is not fixed, so Clara's position is looked up by name.
        int clara = names.indexOf("Clara Diaz");
        friends.performItemClick(friends.getChildAt(clara), clara, friends.getItemIdAtPosition(clara));
        assertEquals("Watch this person?", text(dialog, R.id.dialog_addspy_info));
        assertEquals("Clara Diaz", text(dialog, R.id.dialog_addspy_name));

        // With one person added the list counts 2, and Clara is at position 0. The limit test
        // below likewise waits for 26 rows with 25 people.
        dialog.findViewById(R.id.dialog_addspy_button_positive).performClick();
        final ListView list = (ListView) spyList.getView().findViewById(R.id.fragment_spylist_list);
        TestSupport.idleUntil(() -> addDialog(spyList) == null && list.getCount() == 2);
        assertEquals("Clara Diaz", ((UserItem) list.getItemAtPosition(0)).getFullName());
        assertEquals(View.GONE, spyList.getView().findViewById(R.id.fragment_spylist_empty).getVisibility());
        // Adding a person writes one EVENT_ON event, which the events tab shows.
        assertEquals(1, events().getCount());
        SpyEventItem event = (SpyEventItem) events().getItem(0);
        assertEquals("Clara Diaz", event.getUser().getFullName());
        assertEquals(SpyLogItem.EVENT_ON, event.getEvent());
    }

    @Test
    public void typedIdRulesErrorsAndLimitOf25() throws Exception {
        // Opened for user 1, the signed-in user, so the rows below belong to the list shown.
        DatabaseManager db = new DatabaseManager(activity, 1);
        db.open();
        // Ids 100 to 123 make 24 people, one below the limit of 25, so exactly one more can be
        // added.
        for (int id = 100; id < 124; id++) {
            UserItem person = new UserItem(id);
            person.setFirstName("P");
            person.setLastName(String.valueOf(id));
            db.insertIntoSpy(id);
            db.insertIntoUsers(person);
        }
        db.close();
        SpyListFragment spyList = openSpyList();
        // closed, as back closes it, while the lookup is still in flight
        View dialog = openAddDialog(spyList);
        // Choosing anyone and confirming shows the id field. Confirming again with "dora" sends
        // the lookup that the dismiss then interrupts.
        dialog.findViewById(R.id.dialog_addspy_choice_anyone).performClick();
        dialog.findViewById(R.id.dialog_addspy_button_positive).performClick();
        ((EditText) dialog.findViewById(R.id.dialog_addspy_vkid)).setText("dora");
        dialog.findViewById(R.id.dialog_addspy_button_positive).performClick();
        addDialog(spyList).dismiss();
        spyList.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // After the late reply is handled, no dialog comes back.
        assertNull(addDialog(spyList));

        dialog = openAddDialog(spyList);
        dialog.findViewById(R.id.dialog_addspy_choice_anyone).performClick();
        // The same positive button first looks up the typed id and then, once a person is shown,
        // adds them.
        View find = dialog.findViewById(R.id.dialog_addspy_button_positive);
        find.performClick();
        String input = "Type the page id or short name of the person.";
        assertEquals(input, text(dialog, R.id.dialog_addspy_info));

        // The number of logged requests, used to show that an empty field sends none.
        int requests = ShadowLog.getLogsForTag("VKRequest").size();
        // With an empty field, the prompt and the field stay and no request is made.
        find.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(input, text(dialog, R.id.dialog_addspy_info));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_addspy_vkid).getVisibility());
        assertEquals(requests, ShadowLog.getLogsForTag("VKRequest").size());

        EditText vkid = (EditText) dialog.findViewById(R.id.dialog_addspy_vkid);
        // No user 999 exists in the data, so one request is made and the no-page text is shown.
        vkid.setText("999");
        find.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("There is no page with this id.", text(dialog, R.id.dialog_addspy_info));
        assertEquals(requests + 1, ShadowLog.getLogsForTag("VKRequest").size());

        String data = System.getProperty("vk.stub.data");
        // Pointing the data property at a missing file makes the lookup fail with the connection
        // text. The property is restored right after the looper runs, so the retry succeeds.
        System.setProperty("vk.stub.data", data + ".missing");
        vkid.setText("dora");
        find.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty("vk.stub.data", data);
        assertEquals("Something went wrong. Check the connection and try again.", text(dialog, R.id.dialog_addspy_info));

        // "dora" is still in the field, so this click finds Dora Fox.
        find.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dora Fox", text(dialog, R.id.dialog_addspy_name));
        // This click adds her as the 25th person. The list then counts 26, with her at the top.
        find.performClick();
        final ListView list = (ListView) spyList.getView().findViewById(R.id.fragment_spylist_list);
        TestSupport.idleUntil(() -> addDialog(spyList) == null && list.getCount() == 26);
        assertEquals("Dora Fox", ((UserItem) list.getItemAtPosition(0)).getFullName());
        db.open();
        ArrayList<SpyEventItem> log = db.getSpyLogUsers();
        db.close();
        // The 24 people inserted directly wrote no log entries, so the only entry is Dora's, id 4.
        assertEquals(1, log.size());
        assertEquals(4, log.get(0).getUser().getId());

        // At 25 people the dialog opens as a limit notice, and its positive button only closes it.
        dialog = openAddDialog(spyList);
        assertEquals("Limit reached", text(dialog, R.id.dialog_addspy_title));
        assertEquals("You can watch up to 25 people. Remove someone to add another.", text(dialog, R.id.dialog_addspy_info));
        dialog.findViewById(R.id.dialog_addspy_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(addDialog(spyList));
    }

    @Test
    public void removeThroughMoreMenuLogsSpyOff() throws Exception {
        // Eva is stored directly as active, with no event logged.
        DatabaseManager db = new DatabaseManager(activity, 1);
        db.open();
        UserItem person = new UserItem(50);
        person.setFirstName("Eva");
        person.setLastName("Kim");
        db.insertIntoSpy(50);
        db.insertIntoUsers(person);
        db.close();
        SpyListFragment spyList = openSpyList();
        final ListView list = (ListView) spyList.getView().findViewById(R.id.fragment_spylist_list);
        // Eva is the only person, so the first child row is hers.
        View row = list.getChildAt(0);
        assertEquals("Eva Kim", text(row, R.id.adapter_spylist_item_name));

        // The more button opens a popup menu, shown once the looper runs.
        row.findViewById(R.id.adapter_spylist_item_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing her empties the list, so the test waits for the empty view.
        clickPopupItem("Remove");
        TestSupport.idleUntil(() -> spyList.getView().findViewById(R.id.fragment_spylist_empty).getVisibility() == View.VISIBLE);
        db.open();
        // No active ids remain, and the events tab holds one EVENT_OFF for her.
        assertEquals(0, db.getSpyActiveIds().size());
        db.close();
        assertEquals(1, events().getCount());
        SpyEventItem event = (SpyEventItem) events().getItem(0);
        assertEquals("Eva Kim", event.getUser().getFullName());
        assertEquals(SpyLogItem.EVENT_OFF, event.getEvent());
    }

    /** Opens the Spy page from the drawer, switches to the watched list and waits for its data. */
    private SpyListFragment openSpyList() throws Exception {
        // The drawer item opens SpyFragment. Running the looper commits its transaction.
        activity.findViewById(R.id.view_navigationdrawer_spy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) activity.findViewById(R.id.fragment_spy_pager)).setCurrentItem(1);
        final SpyListFragment[] found = new SpyListFragment[1];
        TestSupport.idleUntil(() -> {
            found[0] = (SpyListFragment) tab(SpyListFragment.class);
            ListView list = (ListView) found[0].getView().findViewById(R.id.fragment_spylist_list);
            // Counts as loaded once the list has more than one child or the empty view is shown.
            return list.getChildCount() > 1
                    || found[0].getView().findViewById(R.id.fragment_spylist_empty).getVisibility() == View.VISIBLE;
        });
        return found[0];
    }

    private Fragment tab(Class<?> type) {
        // The Spy pages are child fragments of SpyFragment, which is found by tag.
        Fragment spy = activity.getSupportFragmentManager().findFragmentByTag("mobi.alleno.fragments.SpyFragment_tag");
        for (Fragment tab : spy.getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return tab;
            }
        }
        // Returns null when no child fragment of that type exists.
        return null;
    }

    private ListAdapter events() {
        // The events list is a StickyListHeadersListView, so its adapter gives the event count and
        // items.
        return ((StickyListHeadersListView) tab(SpyEventsFragment.class).getView()
                .findViewById(R.id.fragment_spyevents_list)).getAdapter();
    }

    private View openAddDialog(SpyListFragment spyList) {
        spyList.getView().findViewById(R.id.fragment_spylist_add).performClick();
        // Runs the pending transaction so the dialog fragment exists before the lookup.
        spyList.getChildFragmentManager().executePendingTransactions();
        AddSpyDialog dialog = addDialog(spyList);
        assertNotNull(dialog);
        return dialog.getView();
    }

    private AddSpyDialog addDialog(SpyListFragment spyList) {
        return (AddSpyDialog) spyList.getChildFragmentManager().findFragmentByTag("mobi.alleno.ui.AddSpyDialog_tag");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Taps the item with this title in the shown popup menu, as a finger would. Robolectric's
     * ShadowPopupMenu only sees android.widget.PopupMenu, so the popup's window is found among
     * the window manager's root views.
     */
    @SuppressWarnings("unchecked")
    private void clickPopupItem(String title) throws Exception {
        // WindowManagerGlobal holds a root view for every window added, the popup's included.
        // mViews is its private list of them.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        // The list is copied first, since tapping the item can dismiss the popup and change
        // mViews.
        for (View root : new ArrayList<View>((List<View>) views.get(global))) {
            ListView menu = findList(root);
            if (menu != null) {
                for (int i = 0; i < menu.getCount(); i++) {
                    Object item = menu.getItemAtPosition(i);
                    // A menu title is a CharSequence, so it is compared with contentEquals.
                    if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                        menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                        return;
                    }
                }
            }
        }
        // The test fails when no window shows an item with this title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Searches depth-first, the root included, and returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
