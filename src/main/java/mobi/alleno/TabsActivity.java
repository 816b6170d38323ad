/*
 * Runs the app's main screen: a toolbar with a navigation drawer that swaps four data pages in one
 * container, a login screen while no VK session is active, and interstitial ads. onCreate wires up
 * the drawer, the ad and the VK SDK, restores a stored session and registers a local receiver for
 * UpdateService broadcasts. onStart then chooses the login or the user screen and starts one
 * automatic refresh. Fragments are found by tag, so those lookups decide which screen is current.
 * The receiver uses each update status to finish login, reload the visible page or force a logout.
 */
package mobi.alleno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import mobi.alleno.components.MyVkSettings;
import mobi.alleno.fragments.DataLoadingFragment;
import mobi.alleno.fragments.FriendsFragment;
import mobi.alleno.fragments.GuestsFragment;
import mobi.alleno.fragments.LoginFragment;
import mobi.alleno.fragments.MenuHintFragment;
import mobi.alleno.fragments.SpyFragment;
import mobi.alleno.fragments.VKMenuFragment;
import mobi.alleno.ui.GroupInviteDialog;
import mobi.alleno.ui.NavigationDrawer;
import mobi.alleno.ui.ProgressWheel;

public class TabsActivity extends MainActivity {
    /**
     * Bundle key that carries activeDrawerItem across recreation; onSaveInstanceState writes it
     * and onCreate reads it back.
     */
    private static final String KEY_ACTIVE_DRAWER_ITEM = "mobi.alleno.TabsActivity_key.active.drawer.item";

    private Toolbar appBar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationDrawer drawer;
    private ProgressWheel progressWheel;
    private ProgressStatusReceiver progressStatusReceiver;
    private InterstitialAd interstitialAd;

    private int activeDrawerItem = 0;
    /**
     * Counts drawer page changes since the last ad. showAd sets it to -1 after a missed ad, and
     * its increment turns that into 0 so the next change retries.
     */
    private int transitionCounter = 0;
    /**
     * True when an ad was due but not yet loaded; onDestroy then shows it if it has loaded by
     * then.
     */
    private boolean lateAd = false;
    /**
     * Lets onStart run the automatic update only once per activity instance, not on every return
     * from the background.
     */
    private boolean refreshed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            activeDrawerItem = savedInstanceState.getInt(KEY_ACTIVE_DRAWER_ITEM);
        }

        appBar = (Toolbar) findViewById(R.id.activity_main_appbar);
        setSupportActionBar(appBar);

        // Loading starts here so an ad may be ready by the first drawer change; adListener loads
        // the next one after each close.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(adListener);
        requestAd();


        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawerlayout);
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, appBar,
                R.string.activity_main_opendrawer_condesc,
                R.string.activity_main_closedrawer_condesc) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // hideMenuHint returns true only when the hint fragment was on screen, so opening
                // the drawer once stores the flag and stops showMenuHint from adding the hint
                // again.
                if (hideMenuHint())
                    getPrefs().edit().putBoolean(MyVkSettings.PREFERENCE_MENU_HINT_SHOWN, true).commit();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        drawer = (NavigationDrawer) findViewById(R.id.activity_main_drawer);
        drawer.setOnClickListener(new NavigationDrawer.OnClickListener() {
            @Override
            public void onClick(int drawerItem) {
                drawerLayout.closeDrawer(drawer);
                // The logout item is never stored as the active item and never counts toward ads.
                if (drawerItem == NavigationDrawer.ITEM_LOGOUT) {
                    logout();
                } else {
                    setUserFragment(drawerItem);
                    activeDrawerItem = drawerItem;

                    showAd();
                }
            }
        });

        progressWheel = (ProgressWheel) findViewById(R.id.activity_main_progresswheel);


        // Both VK calls must come first, because initRevision and wakeUpSession below call into
        // VKSdk.
        VKUIHelper.onCreate(this);
        VKSdk.initialize(vkSdkListener, MyVkSettings.APP_ID);

        // Runs before wakeUpSession so that any logout it does happens before the stored session
        // is checked.
        initRevision();

        if (VKSdk.wakeUpSession()) {
            // The visitor stat request has a null listener, so its result is ignored.
            new VKRequest("stats.trackVisitor").executeWithListener(null);

            if (!MyVkSettings.isInvited(getPrefs(), VKSdk.getAccessToken().userId)) {
                // Example: first launch reads 0, gets 1 and stores it. Second launch reads 1, gets
                // 2 and shows the dialog without storing, so each later launch shows it again
                // until isInvited is true or logout clears the counter.
                int runCounter = getPrefs().getInt(MyVkSettings.PREFERENCE_RUN_COUNTER, 0);
                ++runCounter;
                if (runCounter == 2) {
                    // The tag check stops a second dialog when the FragmentManager has already
                    // restored one after recreation.
                    if (getSupportFragmentManager().findFragmentByTag(GroupInviteDialog.TAG) == null) {
                        DialogFragment dialog = new GroupInviteDialog();
                        dialog.show(getSupportFragmentManager(), GroupInviteDialog.TAG);
                    }
                } else {
                    getPrefs().edit().putInt(MyVkSettings.PREFERENCE_RUN_COUNTER, runCounter).commit();
                }
            }
        }

        // Registered for the whole activity life, including while stopped, and unregistered in
        // onDestroy.
        progressStatusReceiver = new ProgressStatusReceiver();
        IntentFilter intentFilter = new IntentFilter(UpdateService.ACTION_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                progressStatusReceiver, intentFilter);

        initGCMAsync();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A login fragment that is still loading keeps the login screen even after a token
        // arrives. Only a finished login, or none, lets the user screen show.
        if (VKSdk.isLoggedIn() && (getLoginFragment() == null || getLoginFragment().isFinished())) {
            setUserScreen();
            if (!refreshed) {
                updateData();
                refreshed = true;

                getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Refresh Event")
                        .setAction("Auto").build());
            }
        } else {
            setLoginScreen();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toolbar indicator match whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_ACTIVE_DRAWER_ITEM, activeDrawerItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Gives a missed ad one last chance as the activity is torn down.
        if (lateAd) {
            if (interstitialAd.isLoaded()) interstitialAd.show();
        }

        if (progressStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressStatusReceiver);
            progressStatusReceiver = null;
        }

        VKUIHelper.onDestroy(this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the menu hint; only when no hint is shown does it take the default
        // action.
        if (!hideMenuHint())
            super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Three states: login shown hides both controls, a running update shows only the wheel,
        // and otherwise only the refresh action shows.
        MenuItem refresh = menu.findItem(R.id.activity_main_actions_refresh);

        if (getLoginFragment() != null) {
            refresh.setVisible(false);
            progressWheel.setVisibility(View.GONE);
        } else {
            if (isUpdateState()) {
                refresh.setVisible(false);
                progressWheel.setVisibility(View.VISIBLE);
            } else {
                refresh.setVisible(true);
                progressWheel.setVisibility(View.GONE);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    private void setLoginScreen() {
        getSupportActionBar().setTitle(null);
        appBar.setLogo(R.drawable.view_toolbar_logo);
        // The drawer is locked closed and its indicator hidden so no page can be picked before
        // login.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
        activeDrawerItem = 0;
        // commitAllowingStateLoss is used because this can run from logout, triggered by a
        // broadcast after onSaveInstanceState, where a plain commit throws IllegalStateException.
        if (getLoginFragment() == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_main_container, new LoginFragment(), LoginFragment.TAG)
                    .commitAllowingStateLoss();

        getTracker().setScreenName("Login");
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setUserScreen() {
        appBar.setLogo(null);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
        // 0 means no page is chosen, which is what setLoginScreen sets, so the user screen falls
        // back to ITEM_VKMENU.
        if (activeDrawerItem == 0) activeDrawerItem = NavigationDrawer.ITEM_VKMENU;
        drawer.setActiveDrawerItem(activeDrawerItem);
        setUserFragment(activeDrawerItem);
        showMenuHint();
    }

    /**
     * Each case logs a screen view and sets the title, but replaces the container only if that
     * page's tag is absent. Picking the current page again just resets the title, which
     * hideMenuHint relies on. Unknown items do nothing, and exceptions such as a commit after
     * state was saved are printed, leaving the screen as it was.
     */
    public void setUserFragment(int drawerItem) {
        try {
            switch (drawerItem) {
                case NavigationDrawer.ITEM_VKMENU: {
                    getTracker().setScreenName("Profile");
                    getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                    getSupportActionBar().setTitle(R.string.view_navigationdrawer_vkmenu);
                    if (getSupportFragmentManager().findFragmentByTag(VKMenuFragment.TAG) == null) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_main_container, new VKMenuFragment(), VKMenuFragment.TAG)
                                .commit();
                    }
                    break;
                }
                case NavigationDrawer.ITEM_FRIENDS: {
                    getTracker().setScreenName("Friends");
                    getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                    getSupportActionBar().setTitle(R.string.view_navigationdrawer_friends);
                    if (getSupportFragmentManager().findFragmentByTag(FriendsFragment.TAG) == null) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_main_container, new FriendsFragment(), FriendsFragment.TAG)
                                .commit();
                    }
                    break;
                }
                case NavigationDrawer.ITEM_GUESTS: {
                    getTracker().setScreenName("Guests");
                    getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                    getSupportActionBar().setTitle(R.string.view_navigationdrawer_guests);
                    if (getSupportFragmentManager().findFragmentByTag(GuestsFragment.TAG) == null) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_main_container, new GuestsFragment(), GuestsFragment.TAG)
                                .commit();
                    }
                    break;
                }
                case NavigationDrawer.ITEM_SPY: {
                    getTracker().setScreenName("Spy");
                    getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                    getSupportActionBar().setTitle(R.string.view_navigationdrawer_spy);
                    if (getSupportFragmentManager().findFragmentByTag(SpyFragment.TAG) == null) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.activity_main_container, new SpyFragment(), SpyFragment.TAG)
                                .commit();
                    }
                    break;
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Looks up the fragment for activeDrawerItem by tag. It returns null when the item matches no
     * case, the fragment isn't attached, or the cast fails and the exception is caught.
     */
    private DataLoadingFragment getUserFragment() {
        DataLoadingFragment fragment = null;

        try {
            switch (activeDrawerItem) {
                case NavigationDrawer.ITEM_VKMENU: {
                    fragment = (DataLoadingFragment) getSupportFragmentManager()
                            .findFragmentByTag(VKMenuFragment.TAG);
                    break;
                }
                case NavigationDrawer.ITEM_FRIENDS: {
                    fragment = (DataLoadingFragment) getSupportFragmentManager()
                            .findFragmentByTag(FriendsFragment.TAG);
                    break;
                }
                case NavigationDrawer.ITEM_GUESTS: {
                    fragment = (DataLoadingFragment) getSupportFragmentManager()
                            .findFragmentByTag(GuestsFragment.TAG);
                    break;
                }
                case NavigationDrawer.ITEM_SPY: {
                    fragment = (DataLoadingFragment) getSupportFragmentManager()
                            .findFragmentByTag(SpyFragment.TAG);
                    break;
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return  fragment;
    }

    private LoginFragment getLoginFragment() {
        return (LoginFragment) getSupportFragmentManager()
                .findFragmentByTag(LoginFragment.TAG);
    }

    /**
     * Called by the receiver on STATUS_COMPLETE; with no page fragment present, nothing is
     * reloaded.
     */
    public void refreshCurrentFragment() {
        DataLoadingFragment userFragment = getUserFragment();
        if (userFragment != null)
            userFragment.loadData();
    }

    private void showMenuHint() {
        boolean isMenuHintDisplayed = getPrefs().getBoolean(MyVkSettings.PREFERENCE_MENU_HINT_SHOWN, false);
        // The stored flag and the tag check together keep the hint from being added twice.
        if (!isMenuHintDisplayed && getSupportFragmentManager().findFragmentByTag(MenuHintFragment.TAG) == null) {
            try {
                // The title is cleared while the hint is up, and hideMenuHint restores it through
                // setUserFragment.
                getSupportActionBar().setTitle(null);
                // add rather than replace lays the hint over the current page instead of removing
                // that page.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main_container, new MenuHintFragment(), MenuHintFragment.TAG)
                        .commit();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    private boolean hideMenuHint() {
        boolean hintHidden = false;

        Fragment menuHint = getSupportFragmentManager().findFragmentByTag(MenuHintFragment.TAG);
        // if hint shown, hide hint, give the page its title back and mark that we shouldn't stop Activity
        if (menuHint != null)
        {
            getSupportFragmentManager().beginTransaction().remove(menuHint).commit();
            setUserFragment(activeDrawerItem);
            hintHidden = true;
        }

        return hintHidden;
    }

    private void logout() {
        // Clearing the update time and run counter makes the next login start fresh, including the
        // two-launch invite countdown.
        getPrefs().edit()
                .remove(MyVkSettings.PREFERENCE_UPDATE_TIME)
                .remove(MyVkSettings.PREFERENCE_RUN_COUNTER)
                .commit();

        GroupInviteDialog dialog = (GroupInviteDialog)getSupportFragmentManager()
                .findFragmentByTag(GroupInviteDialog.TAG);
        // dismissAllowingStateLoss because logout can run after state has been saved.
        if (dialog != null) dialog.dismissAllowingStateLoss();

        // Clears the update state before the SDK logout so a refresh in flight no longer counts as
        // running.
        setUpdateState(false);
        VKSdk.logout();
        setLoginScreen();
    }

    private void initRevision() {
        // A missing revision reads as 1, so installs that never stored one are treated as revision
        // 1. Writing 2 makes this cleanup run only once.
        int revisionNumber = getPrefs().getInt(MyVkSettings.PREFERENCE_REVISION_NUMBER, 1);
        if (revisionNumber == 1) {
            // old tokens support logout
            VKSdk.logout();

            getPrefs().edit()
                    .remove("mobi.alleno.menu.SettingsActivity_Token")
                    .remove("mobi.alleno.menu.SettingsActivity_UserId")
                    .remove("mobi.alleno.menu.SettingsActivity_GCMRegistrationId")
                    .putInt(MyVkSettings.PREFERENCE_REVISION_NUMBER, 2)
                    .commit();
        }
    }

    /**
     * Only a new token, access denial and captcha errors are acted on; the other callbacks are
     * left empty.
     */
    private final VKSdkListener vkSdkListener = new VKSdkListener() {
        @Override
        public void onAcceptUserToken(VKAccessToken token) {}

        @Override
        public void onRenewAccessToken(VKAccessToken token) {}

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // With login on screen, a new token puts the login fragment into its loading state and
            // starts an update. The receiver later finishes login from the service's status.
            LoginFragment loginFragment = getLoginFragment();
            if (loginFragment != null) {
                loginFragment.setLoadingState(true);
                updateData();
            }

            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Auth Event")
                    .setAction("Receive New Token").build());
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {}

        @Override
        public void onAccessDenied(VKError authorizationError) {
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Auth Event")
                    .setAction("Access Denied").build());
        }

        @Override
        public void onCaptchaError(VKError captchaError) {
            // The SDK reports the captcha here, and the dialog lets the user answer it.
            new VKCaptchaDialog(captchaError).show();

            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Auth Event")
                    .setAction("Captcha Error").build());
        }
    };

    private class ProgressStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a status extra reads as 0.
            int status = intent.getIntExtra(UpdateService.KEY_STATUS, 0);

            LoginFragment loginFragment = getLoginFragment();
            if (loginFragment != null) {
                // While logging in, STATUS_WORKING only updates the progress text and
                // STATUS_ERROR_AUTH is ignored. Any other status ends the login and switches to the
                // user screen.
                if (status == UpdateService.STATUS_WORKING) {
                    String description = intent.getStringExtra(UpdateService.KEY_DESCRIPTION);
                    loginFragment.setProgressText(description);
                } else if (status == UpdateService.STATUS_ERROR_AUTH) {
                    // ignored while the login screen is shown
                } else {
                    // The login is marked finished before switching, so onStart's check shows the
                    // user screen on later starts as well.
                    loginFragment.setFinished(true);
                    setUpdateState(false);
                    setUserScreen();
                }
            } else {
                // Once past login, STATUS_COMPLETE reloads the visible page and STATUS_ERROR_AUTH
                // forces a logout.
                if (status == UpdateService.STATUS_COMPLETE) {
                    refreshCurrentFragment();
                } else if (status == UpdateService.STATUS_ERROR_AUTH) {
                    logout();
                }
            }

            // Outside login, every status except STATUS_WORKING clears the update state. On the login
            // screen, only the branch that finishes login clears it.
            if (loginFragment == null && status != UpdateService.STATUS_WORKING) {
                setUpdateState(false);
            }

            // Only STATUS_COMPLETE and STATUS_DECLINED record a refresh time for the drawer.
            if (status == UpdateService.STATUS_COMPLETE ||
                    status == UpdateService.STATUS_DECLINED) {
                // The saved time is read back through the drawer's invalidateRefreshTime.
                getPrefs().edit().putLong(MyVkSettings.PREFERENCE_REFRESH_TIME, System.currentTimeMillis()).commit();
                drawer.invalidateRefreshTime();
            }
        }
    }


    /**
     * A plain request with no targeting options.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    public void showAd() {
        // Example with ads loaded: the counter is 0 on the first change, so an ad shows and the
        // counter ends at 1. Changes two to seven take it to 7, so the eighth change shows the
        // next ad. If an ad is due but not loaded, lateAd is set and the counter ends at 0, so the
        // very next change tries again.
        if (transitionCounter % 7 == 0) {
            if (interstitialAd.isLoaded()) {
                lateAd = false;
                transitionCounter = 0;
                interstitialAd.show();
            } else { // too late
                lateAd = true;
                transitionCounter = -1;
            }
        }
        ++transitionCounter;
    }

    /**
     * Reloads after each close so an ad is ready the next time showAd finds the counter due.
     */
    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            requestAd();
        }
    };

}
