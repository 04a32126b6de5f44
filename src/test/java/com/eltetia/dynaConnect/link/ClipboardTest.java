package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.util.DESUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * One emoji written as a surrogate pair, so it takes two chars in a Java String.
     */
    private static final String EMOJI = "\uD83D\uDE00";
    private LinkedPhone phone;
    private MainActivity activity;
    private ClipboardManager clipboard;

    @Before
    public void link() throws Exception {
        phone = new LinkedPhone();
        // scanIsCall is null here, so contacts are not part of this link.
        activity = phone.scanAndLink(null);
        clipboard = activity.getSystemService(ClipboardManager.class);
    }

    @After
    public void unlink() throws Exception {
        phone.stop();
    }

    /** Sets the phone's clip, clicks the clipboard button and returns the text the PC got. */
    private String sendClip(String clip) throws Exception {
        // Each send waits 250 ms first; otherwise a second click within the debounce window would
        // be ignored and await would time out.
        Thread.sleep(250); // past the click debounce
        clipboard.setPrimaryClip(ClipData.newPlainText("t", clip));
        activity.findViewById(R.id.home_iv_clipboard).performClick();
        String line = phone.pc.await("SITE SITEDC04 ", 5000);
        assertNotNull(line);
        // The text after the prefix is a JSON string literal, so it is parsed and unquoted with
        // getAsString.
        return JsonParser.parseString(line.substring("SITE SITEDC04 ".length())).getAsString();
    }

    /** The button sends the phone's clip (cut at 3001 where 3000 would split an emoji); the PC's SITEDC04 sets the clip. */
    @Test
    public void clipboardBothWays() throws Exception {
        // 2999 a's and the emoji make 3001 chars; a cut at 3000 would split the pair, so 3001
        // chars are sent and only "tail" is lost.
        String text = "a".repeat(2999) + EMOJI + "tail";
        assertEquals("a".repeat(2999) + EMOJI, sendClip(text));
        assertEquals(activity.getString(R.string.send_clipboard_to_pc), ShadowToast.getTextOfLatestToast());

        SITEDCPara para = new SITEDCPara();
        para.setCmd("SITEDC04");
        para.setPara("from the PC");
        // The command JSON is DES-encrypted with LinkedPhone.CODE before it goes over the PC's FTP
        // connection to the phone.
        assertTrue(phone.pcToPhone.sendSiteCommand(new DESUtil().encrypt(new Gson().toJson(para), LinkedPhone.CODE)));
        assertTrue(LinkedPhone.idleUntil(() -> clipboard.hasPrimaryClip()
                && "from the PC".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString())));
    }

    /** A long clip without an emoji at the cut goes out as 3000 chars; a 3000-char clip whole; an empty clip not at all. */
    @Test
    public void longClipCutAndEmptyClipRefused() throws Exception {
        // Here the emoji starts at index 3000, so a cut at 3000 splits nothing and the emoji is
        // dropped whole.
        assertEquals("b".repeat(3000), sendClip("b".repeat(3000) + EMOJI + "c"));
        assertEquals("d".repeat(3000), sendClip("d".repeat(3000)));

        Thread.sleep(250);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", ""));
        activity.findViewById(R.id.home_iv_clipboard).performClick();
        assertEquals(activity.getString(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast());
        // A short 500 ms wait is enough to show that no line was sent for the empty clip.
        assertNull(phone.pc.await("SITE SITEDC04 ", 500));
    }
}
