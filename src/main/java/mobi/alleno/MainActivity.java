/*
 * Base activity for the app's screens: it hands out the default shared preferences and the
 * application's analytics tracker, handles the refresh menu action and registers for push
 * messages. A refresh tap goes to updateData, which checks the active network and then either sets
 * updateState and starts UpdateService or shows NoInternetDialog. Every change through
 * setUpdateState rebuilds the options menu, so a subclass can draw the menu from isUpdateState.
 * initGCMAsync keeps the registration id and the app version it was made for in the preferences,
 * and renews the id when it is missing or stale.
 */
package mobi.alleno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.alleno.components.MyVkSettings;
import mobi.alleno.ui.NoInternetDialog;

/**
 * Base of TabsActivity: preferences, analytics, the refresh action and push registration.
 */
public class MainActivity extends ActionBarActivity {
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private boolean updateState = false;

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * The cast needs MyVkApplication to be the manifest's application class; otherwise it throws
     * ClassCastException.
     */
    public Tracker getTracker() {
        return ((MyVkApplication) getApplication()).getTracker();
    }

    public boolean isUpdateState() {
        return updateState;
    }

    /**
     * The options menu is rebuilt, so a running update shows the wheel instead of refresh.
     */
    public void setUpdateState(boolean updateState) {
        this.updateState = updateState;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_main_actions_refresh) {
            updateData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts UpdateService, or shows NoInternetDialog when there is no connection.
     */
    public void updateData() {
        // getActiveNetworkInfo returns null when there is no default network, so both null and a
        // network that is not connected lead to the dialog.
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            // The flag is set before the service is started, so the menu shows the update at once
            // while the service starts asynchronously.
            setUpdateState(true);
            startService(new Intent(this, UpdateService.class));
        } else {
            new NoInternetDialog().show(getSupportFragmentManager(), NoInternetDialog.TAG);
        }
    }

    /**
     * Registers for push messages off the main thread when there is no registration id yet or the
     * app version changed since it was registered.
     */
    public void initGCMAsync() {
        // Both are read on the calling thread before the task runs, and the background work uses
        // only these two.
        final Context context = getApplicationContext();
        final SharedPreferences prefs = getPrefs();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    String registrationId = prefs.getString(MyVkSettings.PREFERENCE_GCM_REGISTRATION_ID, "");
                    // A missing version reads as 0, so a stored id with no version counts as
                    // stale; for example, an id saved under version 5 is registered again once
                    // versionCode is 6.
                    if (registrationId.isEmpty() || prefs.getInt(MyVkSettings.PREFERENCE_GCM_REGISTERED_VERSION, 0) != appVersion) {
                        // register blocks on the network and throws IOException on failure;
                        // nothing is then stored, so the next call tries again.
                        registrationId = GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
                        prefs.edit()
                                .putString(MyVkSettings.PREFERENCE_GCM_REGISTRATION_ID, registrationId)
                                .putInt(MyVkSettings.PREFERENCE_GCM_REGISTERED_VERSION, appVersion)
                                .commit();
                    }
                } catch (IOException | PackageManager.NameNotFoundException exp) {
                    exp.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
}
