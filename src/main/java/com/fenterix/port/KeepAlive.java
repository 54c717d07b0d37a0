/*
 * Records how builder runs end and explains afterwards why one stopped. beginRun rotates the
 * builder log and clears both marker files before a run. markSystemStop leaves a reason file that
 * lastStop later sees. lastStop combines the state file, that marker, recent process exit records
 * and tuning words into an AutoResume verdict. noteKilledBuild writes that evidence into the log
 * once for a run that still reads "running" while no build is busy.
 */
package com.fenterix.port;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import io.github.ixvovio.heavenfall.AutoResume;
import io.github.ixvovio.heavenfall.ProcessExit;
import io.github.ixvovio.heavenfall.RunLogs;
import io.github.ixvovio.heavenfall.app.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KeepAlive {

    static final String LOG = "builder_log.txt";

    private static final String STOPPED_BY = "stopped_by.txt";

    private static final String EXITS_NOTED = "exits_noted.txt";

    /**
     * Cap on how many exit records are requested from the system, which returns the newest first.
     */
    private static final int EXITS_READ = 8;

    private KeepAlive() {
    }

    private static File stopFile(Context context) {
        return new File(BuilderTools.root(context), STOPPED_BY);
    }

    /**
     * Rotation keeps as many runs as tuning says. Clearing the markers keeps a new run from
     * inheriting the previous run's stop reason or noted mark.
     */
    static void beginRun(Context context) {
        RunLogs.rotate(AppHome.home(context), LOG,
                Config.tuning(context).keepAlive.logRuns);
        clearStop(context);
    }

    static void markSystemStop(Context context, String reason) {
        try {
            // Write errors are ignored, so a missing marker only means no system stop was
            // recorded.
            BuilderTools.writeText(stopFile(context), reason);
        } catch (IOException ignored) {

        }
    }

    static void clearStop(Context context) {
        stopFile(context).delete();
        new File(BuilderTools.root(context), EXITS_NOTED).delete();
    }

    static AutoResume.Stop lastStop(Context context) {
        File state = BuilderService.stateFile(context);
        return AutoResume.classify(
                BuilderTools.readText(state),
                stopFile(context).isFile(),
                exits(context),
                state.lastModified(),
                Config.tuning(context).keepAlive.cleanerWords);
    }

    static String lastFailure(Context context) {

        // Failure text is returned only while the state starts with "failed", so an older
        // last_failure.txt is not shown for a later run; otherwise the result is "".
        if (!BuilderTools.readText(BuilderService.stateFile(context))
                .startsWith("failed")) {
            return "";
        }
        return BuilderTools.readText(
                new File(BuilderTools.root(context),
                        "last_failure.txt"));
    }

    static List<ProcessExit> exits(Context context) {
        // Exit records exist only from API 30. Earlier versions, and any RuntimeException from the
        // system service, give an empty list. Each description goes through Diag.mask, and a null
        // description becomes "".
        if (Build.VERSION.SDK_INT < 30) {
            return Collections.emptyList();
        }
        try {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> reasons = manager
                    .getHistoricalProcessExitReasons(
                            context.getPackageName(), 0, EXITS_READ);
            List<ProcessExit> out = new ArrayList<>();
            for (ApplicationExitInfo exit : reasons) {
                String said = exit.getDescription();
                out.add(new ProcessExit(
                        exit.getReason(),
                        said == null ? "" : Diag.mask(said),
                        exit.getImportance(),
                        exit.getTimestamp(),
                        exit.getProcessName()));
            }
            return out;
        } catch (RuntimeException ignored) {

            return Collections.emptyList();
        }
    }

    static void noteKilledBuild(Context context) {
        if (BuilderService.busy()) {
            return;
        }

        File state = BuilderService.stateFile(context);
        if (!BuilderTools.readText(state).startsWith("running")) {
            return;
        }

        File noted = new File(BuilderTools.root(context), EXITS_NOTED);
        // The state file's modification time marks the run. If exits_noted.txt already holds the
        // same value, for example "12345", the run was written up and the call returns.
        String mark = String.valueOf(state.lastModified());
        if (BuilderTools.readText(noted).equals(mark)) {
            return;
        }
        try (FileOutputStream log =
                     new FileOutputStream(BuilderService.logFile(context), true)) {
            List<ProcessExit> facts = exits(context);
            StringBuilder text = new StringBuilder();
            text.append("\nthe app was started again; this run never wrote ")
                    .append("its end. How the app's processes ended:\n");
            if (facts.isEmpty()) {
                text.append("(Android did not say)\n");
            }
            for (ProcessExit fact : facts) {
                text.append(fact.line()).append('\n');
            }
            text.append("the run's verdict from these: ")
                    .append(lastStop(context)).append('\n');
            log.write(text.toString().getBytes(StandardCharsets.UTF_8));
            // The mark is saved only after the log write succeeds, so a failed write is tried
            // again on the next call.
            BuilderTools.writeText(noted, mark);
        } catch (IOException ignored) {

        }
    }
}
