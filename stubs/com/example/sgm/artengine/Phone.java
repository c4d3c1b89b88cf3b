package com.example.sgm.artengine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * The start: the phone's part, which Robolectric leaves to its caller. Gives the phone NFC, starts
 * MainActivity, types the values given in -Dfields into its four fields, presents a stand-in tag
 * (ShadowNfcV) as the NFC service does for a foreground-dispatch activity, waits for the write and
 * prints the fields before and after, and the tag's blocks 0 and 1.
 * Run: mvn -q test -Dtest=Phone -Dfields="2 10 20 200"
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Runs the app's AsyncTasks when finishWrites is called. */
    static PausedExecutorService tasks;

    static ActivityController<MainActivity> start(boolean nfc) {
        tasks = new PausedExecutorService();
        // AsyncTasks wait here until finishWrites, unlike Android, where they start at once on a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Delivers the tag through the PendingIntent that the activity gave foreground dispatch. */
    static void present(ActivityController<MainActivity> app, Tag tag) {
        Intent registered = shadowOf(shadowOf(app.get().mNfcAdapter).getIntent()).getSavedIntent();
        app.newIntent(new Intent(registered).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    static void finishWrites() {
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String fields(MainActivity activity) {
        return activity.IPhi.getText() + " " + activity.IP1.getText() + " "
                + activity.IP2.getText() + " " + activity.IPLo.getText();
    }

    @Test
    public void run() {
        ActivityController<MainActivity> app = start(true);
        MainActivity activity = app.get();
        EditText[] fields = {activity.IPhi, activity.IP1, activity.IP2, activity.IPLo};
        String given = System.getProperty("fields", "").trim();
        String[] values = given.isEmpty() ? new String[0] : given.split("\\s+");
        for (int i = 0; i < values.length && i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        System.out.println("fields before: " + fields(activity));
        Tag tag = ShadowNfcV.createTag(new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08});
        present(app, tag);
        finishWrites();
        System.out.println("fields after:  " + fields(activity));
        System.out.println("tag blocks 0-1: "
                + NfcVHelper.ConvertHexByteArrayToString(Arrays.copyOf(ShadowNfcV.blocks(tag), 8)).trim());
    }
}
