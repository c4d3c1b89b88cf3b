/*
 * Drives MainActivity through Phone, which turns NFC on or off, starts the activity and hands it
 * ShadowNfcV tags through the intent the activity registered for foreground dispatch. The app's
 * AsyncTasks wait on a paused executor, so a write finishes only when Phone.finishWrites runs the
 * task and idles the main looper. Results are read from the tag's first eight bytes, from the four
 * fields and from the toasts.
 */
package com.example.sgm.artengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.nfc.Tag;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each field must parse as an integer from 0 to 249; the field's text is the failure message,
     * and text that is not a number fails the test with NumberFormatException.
     */
    private static void assertRandom(EditText... fields) {
        for (EditText field : fields) {
            int value = Integer.parseInt(field.getText().toString());
            assertTrue(field.getText().toString(), value >= 0 && value < 250);
        }
    }

    private static void type(MainActivity activity, String hi, String one, String two, String lo) {
        activity.IPhi.setText(hi);
        activity.IP1.setText(one);
        activity.IP2.setText(two);
        activity.IPLo.setText(lo);
    }

    /**
     * Blocks 0 and 1 are the first eight bytes of the shadow's memory, four bytes to a block.
     */
    private static byte[] blocks01(Tag tag) {
        return Arrays.copyOf(ShadowNfcV.blocks(tag), 8);
    }

    @Test
    public void screenStartsWithItsFieldsAndMenu() {
        // On start the first field holds 2 and the other three hold random values.
        MainActivity activity = Phone.start(true).get();
        assertEquals("2", activity.IPhi.getText().toString());
        assertRandom(activity.IP1, activity.IP2, activity.IPLo);
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void foregroundDispatchIsOnWhileResumed() {
        ActivityController<MainActivity> app = Phone.start(true);
        // Resuming enables foreground dispatch for this activity and pausing disables it, both
        // read from the adapter's shadow.
        assertSame(app.get(), shadowOf(app.get().mNfcAdapter).getEnabledActivity());
        app.pause();
        assertSame(app.get(), shadowOf(app.get().mNfcAdapter).getDisabledActivity());
    }

    @Test
    public void startsOnAPhoneWithoutNfc() {
        // Without NFC the adapter stays null, and pausing and resuming must still work.
        ActivityController<MainActivity> app = Phone.start(false);
        assertNull(app.get().mNfcAdapter);
        app.pause().resume();
        assertEquals("2", app.get().IPhi.getText().toString());
    }

    @Test
    public void randomizeGivesNewValuesInRange() {
        MainActivity activity = Phone.start(true).get();
        // The value 999 is out of range, so the check after the click passes only if all three
        // fields got new values.
        type(activity, "2", "999", "999", "999");
        activity.bt_randomize.performClick();
        assertRandom(activity.IP1, activity.IP2, activity.IPLo);
    }

    @Test
    public void presentedTagGetsTheFourValuesAndFixedBytes() {
        ActivityController<MainActivity> app = Phone.start(true);
        MainActivity activity = app.get();
        type(activity, "2", "300", "20", "255");
        Tag tag = ShadowNfcV.createTag(new byte[] {1});
        Phone.present(app, tag);
        // The progress dialog stays up while the write task waits on the paused executor, and is
        // dismissed once finishWrites has run it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Phone.finishWrites();
        assertFalse(progress.isShowing());
        // Only the low byte of each value is stored: 300 is written as 44, which is 300 - 256.
        // Bytes 0-3 hold the four fields, byte 4 is 0xFF and bytes 5-7 stay zero.
        assertArrayEquals(new byte[] {2, 44, 20, (byte) 0xFF, (byte) 0xFF, 0, 0, 0}, blocks01(tag));
        assertEquals("2", activity.IPhi.getText().toString());
        // After a successful write the first field keeps 2 and the other three get new random
        // values.
        assertRandom(activity.IP1, activity.IP2, activity.IPLo);
    }

    @Test
    public void failedWriteKeepsTheFieldsAndSaysSo() {
        ActivityController<MainActivity> app = Phone.start(true);
        // An empty field makes the write fail: the tag stays blank, the fields keep their text and
        // a toast says so.
        type(app.get(), "2", "10", "", "200");
        Tag tag = ShadowNfcV.createTag(new byte[] {2});
        Phone.present(app, tag);
        Phone.finishWrites();
        assertArrayEquals(new byte[8], blocks01(tag));
        assertEquals("200", app.get().IPLo.getText().toString());
        assertEquals("Write failed", ShadowToast.getTextOfLatestToast());

        type(app.get(), "2", "10", "20", "200");
        // A tag taken out of the field also fails, leaving the fields as typed and showing a
        // second toast.
        ShadowNfcV.setInField(tag, false);
        Phone.present(app, tag);
        Phone.finishWrites();
        assertEquals("20", app.get().IP2.getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void nfcvEventWritesToTheLastPresentedTag() {
        ActivityController<MainActivity> app = Phone.start(true);
        MainActivity activity = app.get();
        Tag tag = ShadowNfcV.createTag(new byte[] {3});
        Phone.present(app, tag);
        Phone.finishWrites();
        type(activity, "7", "8", "9", "10");
        // The event writes the current fields to the tag presented earlier, without a new tag
        // being presented.
        activity.event.receiveNfcv();
        Phone.finishWrites();
        assertArrayEquals(new byte[] {7, 8, 9, 10, (byte) 0xFF, 0, 0, 0}, blocks01(tag));
    }
}
