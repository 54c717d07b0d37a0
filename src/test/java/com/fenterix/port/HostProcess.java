package com.fenterix.port;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** What Robolectric's host leaves out of Android's Process and the app uses: sendSignal(). */
@Implements(android.os.Process.class)
public class HostProcess extends ShadowProcess {
    @Implementation
    protected static void sendSignal(int pid, int signal) {
        try {
            new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start().waitFor();
        } catch (IOException e) {
            // no such process: nothing to signal
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
