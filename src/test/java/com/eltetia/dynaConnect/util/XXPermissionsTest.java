/*
 * Runs XXPermissions requests for all-files access against Robolectric's shadows. setManager fakes
 * the state that Environment.isExternalStorageManager() reads. answerSettingsPage finds the
 * settings screen the request opened, sets the access, returns a result and idles the main looper
 * so the callback runs. One test goes through MainActivity's own request and checks its log lines;
 * the other calls the library directly on a bare activity.
 */
package com.eltetia.dynaConnect.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.util.permissions.OnPermissionCallback;
import com.eltetia.dynaConnect.util.permissions.XXPermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XXPermissionsTest {
    @Rule
    public final TestReset reset = new TestReset();

    private static final String MANAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    /** All-files access as Environment.isExternalStorageManager() reads it: first external dir + app-op. */
    private static void setManager(boolean on) {
        // An external dir has to exist as well as the app-op being allowed; MODE_ERRORED makes the
        // access read as not granted.
        ShadowEnvironment.addExternalDir("primary");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the all-files settings page that the permission fragment opened, with the access as given. */
    private static void answerSettingsPage(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        // Other activities may have been started before it, so started intents are skipped until
        // the all-files access action turns up; running out of them fails the test.
        do {
            started = shadow.getNextStartedActivityForResult();
            assertNotNull("settings page not opened", started);
        } while (!Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.intent.getAction()));
        // The access is set before the result is delivered, so a check made on return sees the new
        // state.
        setManager(grant);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity's own request reaches its onGranted once all-files access is given. */
    @Test
    public void mainActivityRequestIsGranted() {
        // Set before the activity is built, so the request it makes on start finds the access
        // missing and opens the settings page.
        setManager(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the log lines from setup, so only lines written after the answer count.
        ShadowLog.clear();
        answerSettingsPage(activity, true);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dynaConnect")) {
            logged.add(item.msg);
        }
        // The lines under the "dynaConnect" tag must show the one permission and an all flag of
        // true.
        assertTrue(logged.toString(), logged.contains("permissions:[" + MANAGE + "]"));
        assertTrue(logged.toString(), logged.contains("all:true"));
    }

    /** Refused on the settings page: the callback's onDenied gets the permission. */
    @Test
    public void refusedRequestReachesOnDenied() {
        setManager(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> denied = new ArrayList<>();
        XXPermissions.with(activity).permission(MANAGE).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                fail("granted " + permissions);
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                denied.addAll(permissions);
            }
        });
        // Idling lets the permission fragment start and open the settings page before it is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        answerSettingsPage(activity, false);
        // onDenied gets exactly this one permission, and onGranted never runs.
        assertEquals(Collections.singletonList(MANAGE), denied);
    }
}
