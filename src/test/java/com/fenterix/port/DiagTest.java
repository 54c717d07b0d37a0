/*
 * Checks Diag's record of the app's own ends against the exits Robolectric's ActivityManager
 * reports, and checks the masking of personal data in system text.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class DiagTest {

    @Test
    public void theAppsOwnEndExplainsTheKillTheSystemRecords() {
        Context context = RuntimeEnvironment.getApplication();
        String process = Application.getProcessName();
        long before = System.currentTimeMillis();
        // Two own ends are appended to diag/own_ends.txt, and OwnEnds.parse finds both of them.
        Diag.ownEnd(context, "an earlier end");
        Diag.ownEnd(context, "the game's screen closed");
        assertEquals(2, io.github.ixvovio.heavenfall.OwnEnds.parse(
                BuilderTools.readText(new java.io.File(context.getFilesDir(), "diag/own_ends.txt"))).size());
        ShadowActivityManager manager = shadowOf(context.getSystemService(ActivityManager.class));
        // A signalled exit with status 9, stamped 100 ms after the own ends were written. The test
        // expects Diag to explain it by the latest own end.
        manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setReason(ApplicationExitInfo.REASON_SIGNALED)
                .setStatus(9).setTimestamp(before + 100).build());
        // The same kind of exit a minute later, which the test expects Diag not to tie to any own
        // end.
        manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process).setReason(ApplicationExitInfo.REASON_SIGNALED)
                .setStatus(9).setTimestamp(before + 60_000).build());

        String[] lines = Diag.exits(context).split("\n");
        assertEquals(2, lines.length);
        // Newest first: the later kill is not the app's own, the earlier one is.
        assertFalse(lines[0].contains("the app's own end"));
        assertTrue(lines[1].contains("the app's own end: the game's screen closed"));
    }

    @Test
    public void maskTakesPersonalDataOutOfSystemText() {
        // Addresses, the storage path and the long number are replaced by tags, while plain words
        // and the short pid number stay.
        assertEquals("<email> at <ip> <mac> read <storage> (pid 4321) imei <number>",
                Diag.mask("me@mail.example at 192.168.1.20 aa:bb:cc:dd:ee:ff read "
                        + "/storage/emulated/0/Games/3DS/mh4u.cia (pid 4321) imei 356938035643809"));
    }
}
