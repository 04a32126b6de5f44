/*
 * Runs StartActivity under Robolectric through the first-run consent flow. The tests cover the
 * consent dialog's texts, the disagree hint with its policy and exit buttons, agreeing with
 * permissions granted or denied, and locale-dependent text. Each test builds a fresh activity with
 * setup() under the TestReset rule. ShadowDialog.getLatestDialog is how each test reaches the
 * dialog just shown, so the order of clicks decides which dialog is inspected. Native graphics
 * mode lets the first test draw the real dialog into a PNG.
 */
package com.eltetia.dynaConnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.activity.PrivacyPolicyActivity;
import com.eltetia.dynaConnect.activity.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** Starts the app as Android does (DynaApp, then the launcher) and saves its screen as target/start.png. */
    @Test
    public void firstStartShowsConsentDialog() throws Exception {
        // setup() runs the activity through create, start and resume, so the consent dialog is
        // showing by the time it returns.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof DynaApp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.dialog_privacy_tv_title);
        // The title is read directly here; the other texts go through the text() helper.
        assertEquals(activity.getString(R.string.dialog_privacy_title), title.getText().toString());
        assertEquals(activity.getString(R.string.dialog_privacy_disagree), text(dialog, R.id.dialog_privacy_tv_disagree));
        assertEquals(activity.getString(R.string.dialog_privacy_agreement), text(dialog, R.id.dialog_privacy_tv_agreement));
        View root = dialog.getWindow().getDecorView();
        // The decor view may not be laid out and may have zero size; the max with 1 keeps
        // createBitmap from failing on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property "shot" overrides the output file; otherwise target/start.png,
        // relative to the working folder, is used.
        File shot = new File(System.getProperty("shot", "target/start.png"));
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Disagree shows the second hint; there "Read the Policy" opens the policy and "Exit" closes the app. */
    @Test
    public void disagreeShowsSecondHint() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.dialog_privacy_tv_disagree).performClick();
        // Disagree closes the first dialog, so the hint is now the latest one.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(hint.isShowing());
        assertEquals(activity.getString(R.string.dialog_privacy_isagree_hint), text(hint, R.id.dialog_privacy_tv_content));
        assertEquals(activity.getString(R.string.dialog_privacy_exit), text(hint, R.id.dialog_privacy_tv_disagree));
        hint.findViewById(R.id.dialog_privacy_tv_agreement).performClick();
        // Opening the policy is checked through the intent the shadow recorded; no policy screen
        // actually runs.
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Reading the policy records no consent: FIRST_START is still absent, and the default true
        // comes back.
        assertTrue(DynaApp.getApp().mSharedPrefs.getBoolean("FIRST_START", true));
        hint.findViewById(R.id.dialog_privacy_tv_disagree).performClick();
        // Exit finishes the activity, which shows as isFinishing.
        assertTrue(activity.isFinishing());
    }

    /** Agree with the permissions granted: FIRST_START turns false and MainActivity opens after the splash fade. */
    @Test
    public void agreeWithPermissionsOpensMainAfterSplash() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Granted before agreeing, so no system prompt is needed; the null requested permission
        // below confirms that none was asked.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_tv_agreement).performClick();
        assertFalse(DynaApp.getApp().mSharedPrefs.getBoolean("FIRST_START", true));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Nothing starts straight after agreeing, because MainActivity waits for the splash fade.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Moves the main looper clock forward 2 seconds and runs the delayed tasks due in that
        // time.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Agree with the permissions denied in the system prompt: the Exit/Settings dialog shows, Settings opens the app's page. */
    @Test
    public void agreeWithPermissionsDeniedShowsExitSettingsDialog() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_tv_agreement).performClick();
        // Agreeing without the grants asks for permissions, and the shadow keeps that request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // Robolectric shows no system prompt, so the result is delivered by hand with the same
        // code and permission names.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[request.requestedPermissions.length]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read through the shadow, since AlertDialog has no public title getter.
        assertEquals(activity.getString(R.string.permissions_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dialog_privacy_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is the Settings choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper, so the settings intent is started
        // before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The consent text follows the locale: simplified Chinese gets the CN text. */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void consentTextFollowsLocale() {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Only the opening words are compared, so edits further into the text do not break the
        // test.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.dialog_privacy_tv_content).startsWith("亲爱的用户"));
    }

    private static String text(Dialog dialog, int id) {
        // A missing id gives a null view and a NullPointerException, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
