/*
 * Drives the Mine tab of MainActivity by clicking views and popping each Intent from the shadow
 * activity's started queue. It builds the target activity from that same Intent, then checks its
 * text or WebView URL. The 250 ms pauses get past a double-tap guard that would otherwise swallow
 * a click; started() fails if the next Intent names a different class.
 */
package com.eltetia.dynaConnect.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.AboutActivity;
import com.eltetia.dynaConnect.activity.HelpActivity;
import com.eltetia.dynaConnect.activity.LicenseInformationActivity;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.activity.PrivacyPolicyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** Mine tab opens About (version, privacy and licence pages) and Help (the WebView loads the help URL); a double tap opens one screen. */
    @Test
    public void mineOpensAboutAndHelp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_rg_rb_mine).performClick();
        // Empties the started-activity queue, so that later pops see only the Intents the clicks
        // below produce.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops what MainActivity started on its own (settings pages)
        }
        // Waits for the guard's pause; without it the About click could be dropped as a second
        // tap.
        Thread.sleep(250);
        main.findViewById(R.id.mine_ll_about).performClick();
        // Help is clicked straight after About, so the guard must drop it; the assertNull below
        // shows that only About started.
        main.findViewById(R.id.mine_ll_help).performClick();
        AboutActivity about = started(main, AboutActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        // The version label is the package's versionName with a leading V.
        assertEquals("V" + versionName, text(about, R.id.about_tv_version));
        assertEquals(about.getString(R.string.privacy_policy_about_title),
                text(open(about, R.id.about_tv_privacy, PrivacyPolicyActivity.class), R.id.titlebar_iv_title));
        assertEquals(about.getString(R.string.license),
                text(open(about, R.id.about_tv_license, LicenseInformationActivity.class), R.id.titlebar_iv_title));

        // This second Help click comes after open()'s pause, so it is accepted.
        HelpActivity help = open(main, R.id.mine_ll_help, HelpActivity.class);
        WebView web = help.findViewById(R.id.help_wv_content);
        assertEquals("https://docs.example/support/downloads/OnlineHelp-v1.1.pdf", shadowOf(web).getLastLoadedUrl());
    }

    /** Clicks view id in from (after the double-tap guard's pause), and starts the activity it asked for. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) throws InterruptedException {
        Thread.sleep(250);
        from.findViewById(id).performClick();
        return started(from, type);
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the captured Intent, so any extras the click put on it reach
        // the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
