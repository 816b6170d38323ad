package mobi.alleno;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.vk.sdk.VKSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.alleno.database.MyVkDatabase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: the stand-in API's data file, waiting for background work, and
 * running UpdateService as Android would start it.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Data for signed-in user 1, Anna, whose one friend is Boris (2). */
    public static final String ONE_FRIEND = "{'account': {'id': 1, 'token': 't1'},"
            + " 'users': [{'id': 1, 'first_name': 'Anna', 'last_name': 'Lee', 'sex': 1},"
            + " {'id': 2, 'first_name': 'Boris', 'last_name': 'Orlov', 'sex': 2}],"
            + " 'friends': {'1': [2]}}";

    /**
     * Clears the state that outlives one test in the same JVM: the VK session and the singletons
     * that hold an earlier test's application and receivers.
     */
    public static void reset() throws Exception {
        VKSdk.logout();
        clear(MyVkDatabase.class, "INSTANCE");
        clear(LocalBroadcastManager.class, "mInstance");
    }

    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Writes the stand-in API's data file (single quotes stand for double ones) and points the
     * stand-in at it.
     */
    public static void useData(String json) throws Exception {
        File file = File.createTempFile("vk-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty("vk.stub.data", file.getPath());
    }

    /**
     * Runs the main looper until the condition holds; background threads go on meanwhile.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Launches the app and signs in through its login screen, then runs the first update. Returns
     * the controller of the TabsActivity, which shows the user screen.
     */
    public static ActivityController<TabsActivity> launchSignedIn() throws Exception {
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.fragment_login_actions_signin);
        Robolectric.buildActivity(AuthActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        runRequestedUpdate();
        return controller;
    }

    /**
     * Starts the UpdateService that the app asked for, as Android would, and returns the statuses
     * it broadcast until its final one.
     */
    public static List<Integer> runRequestedUpdate() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no update was started", intent);
        final List<Integer> statuses = new ArrayList<Integer>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(UpdateService.KEY_STATUS, 0));
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerReceiver(receiver, new IntentFilter(UpdateService.ACTION_BROADCAST));
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1) != UpdateService.STATUS_WORKING);
        manager.unregisterReceiver(receiver);
        return statuses;
    }
}
