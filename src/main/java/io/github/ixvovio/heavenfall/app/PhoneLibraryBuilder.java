/*
 * Builds the engine's library by starting a build through HeavenfallBridge and polling its status
 * until it is no longer active. It also reports the library's state by reading what the engine
 * left on disk: the library file, plus an id file and a key file with the same stem. build()
 * refuses to start while another build is busy, registers a listener that wakes the poll early,
 * and waits up to START_WAIT_MS for the engine to leave idle. It then feeds each status into a
 * BuildEta and the Fraction. Cancellation and interruption both ask the engine to cancel, and
 * result() turns the final status into a Built or an UpdateException.
 */
package io.github.ixvovio.heavenfall.app;

import android.content.Context;

import com.fenterix.port.HeavenfallBridge;

import io.github.ixvovio.heavenfall.BuildEta;
import io.github.ixvovio.heavenfall.BuildFailures;
import io.github.ixvovio.heavenfall.Control;
import io.github.ixvovio.heavenfall.Fraction;
import io.github.ixvovio.heavenfall.FullBuild;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.LibraryBuilder;
import io.github.ixvovio.heavenfall.LibraryFile;
import io.github.ixvovio.heavenfall.Tuning;
import io.github.ixvovio.heavenfall.UpdateException;
import io.github.ixvovio.heavenfall.UpdateFailure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Builds the library by handing the whole job to the engine, then waiting for it to say it is
 *  done. */
public final class PhoneLibraryBuilder implements LibraryBuilder {

    /** How long to give the engine to say that it has started before giving up on the build. */
    private static final long START_WAIT_MS = 15_000;

    private final Context context;
    private final Tuning tuning;

    public PhoneLibraryBuilder(Context context, Tuning tuning) {
        // The application context is kept, so the builder does not hold on to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
        this.tuning = tuning;
    }

    // — What the engine has written, read from its files instead of asked for —

    static File library(Context context) {
        // This uses Locations.libraryDir, not the JobPaths folder given to build(), so state is
        // read from the app's own library folder.
        return new File(Locations.libraryDir(context), HeavenfallBridge.libraryFileName());
    }

    static File idFile(Context context) {
        // The stem drops only the last extension, so "engine.bin" gives "engine.id". A name with
        // no dot, or whose only dot is the first character, is kept whole, so ".bin" gives
        // ".bin.id".
        String file = HeavenfallBridge.libraryFileName();
        int dot = file.lastIndexOf('.');
        String name = dot > 0 ? file.substring(0, dot) : file;

        return new File(Locations.libraryDir(context), name + ".id");
    }

    /** The id sitting beside the library, or empty. */
    static String idOnDisk(Context context) {
        try {
            File file = idFile(context);

            // Files over 4 KiB are treated as no id. Trimming drops a trailing newline or spaces.
            if (file.isFile() && file.length() <= 4 * 1024) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException ignored) {
            // An unreadable id counts as none.
        }

        // Empty covers a missing, oversized or unreadable file alike.
        return "";
    }

    /** The key the library was built under, if anything wrote one beside it, or empty. */
    static String keyOnDisk(Context context) {
        try {
            String file = HeavenfallBridge.libraryFileName();
            int dot = file.lastIndexOf('.');

            // This uses the same stem rule as idFile, with ".key" in place of ".id".
            File key = new File(Locations.libraryDir(context),
                    (dot > 0 ? file.substring(0, dot) : file) + ".key");

            if (key.isFile() && key.length() <= 4 * 1024) {
                return new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException ignored) {
            // An unreadable key counts as none.
        }

        return "";
    }

    static LibraryBuilder.State stateOf(Context context) {
        File library = library(context);
        // Completeness depends only on the library file. The id is read separately, so a state can
        // carry an id while the library is absent.
        boolean complete = library.isFile() && library.canRead();

        return new LibraryBuilder.State(complete, idOnDisk(context),
                complete ? library : null);
    }

    @Override
    public LibraryBuilder.State state() {
        return stateOf(context);
    }

    @Override
    public String wantedId() {
        return HeavenfallBridge.wantedId(context);
    }

    // — The build itself —

    @Override
    public LibraryBuilder.Built build(JobPaths paths, Control control,
                                      Fraction fraction) throws UpdateException {
        // Only one engine build may run at a time, so a busy engine fails this call instead of
        // starting a second build.
        if (HeavenfallBridge.buildBusy())
            throw new UpdateException(UpdateFailure.BUILD_FAILED, "a build is running");

        HeavenfallBridge.buildAcknowledged();

        File out = paths.libraryDir;

        // isDirectory is checked again after mkdirs fails, in case the folder appeared meanwhile.
        if (!out.isDirectory() && !out.mkdirs() && !out.isDirectory())
            throw new UpdateException(UpdateFailure.BUILD_INSTALL, out.getPath());

        long started = System.currentTimeMillis();
        BuildEta eta = BuildEta.of(tuning);
        eta.start(System.currentTimeMillis(), HeavenfallBridge.objectsKept(context));
        // A first estimate is published before the engine has reported anything.
        fraction.msLeft(eta.msLeft(System.currentTimeMillis()));

        // The semaphore starts with no permits, and each pulse from the engine adds one. Waits
        // below therefore wake as soon as the engine signals, or time out otherwise.
        Semaphore signal = new Semaphore(0);
        Runnable pulse = signal::release;
        HeavenfallBridge.listen(pulse);

        try {
            HeavenfallBridge.startBuild(context, paths.gameDump, paths.updateDump, out,
                    MOD_FLAG, paths.modDir);

            HeavenfallBridge.BuildStatus status = awaitStart(signal, control);

            // The cache counts are passed on once, as soon as the engine knows them.
            boolean cacheFound = false;

            // The loop runs while the engine reports the build as active, and re-reads the status
            // at the end of each round.
            while (status.active) {
                long now = System.currentTimeMillis();
                eta.sample(now, status.stage, status.done, status.total);

                // A negative toCompile means the counts are not known yet. Once they are, they are
                // passed on a single time.
                if (!cacheFound && status.toCompile >= 0) {
                    eta.cache(now, status.cacheHits, status.toCompile);
                    cacheFound = true;
                }

                // Byte progress is only sampled when a positive total is known.
                if (status.bytesTotal > 0)
                    eta.bytes(now, status.bytesDone, status.bytesTotal);

                fraction.msLeft(eta.msLeft(now));
                // A negative percent is clamped to 0, and a percent of 42 becomes 0.42.
                fraction.fraction(Math.max(0, status.percent) / 100.0);

                // A system stop is recorded before the cancel request. The stop wait is bounded by
                // a different tuning value for system stops and user cancels. CANCELLED is thrown
                // whether or not the engine stopped in time.
                if (control.isCancelled()) {
                    if (control.isBySystem())
                        HeavenfallBridge.markSystemStop(context,
                                "the system's time limit for the update job");

                    HeavenfallBridge.cancelBuild(context);
                    awaitStop(signal, control.isBySystem() ? tuning.keepAlive.systemStopWaitMs
                            : tuning.keepAlive.cancelStopWaitMs);
                    throw new UpdateException(UpdateFailure.CANCELLED, "build");
                }

                // The wait is at most one second. Draining afterwards makes a burst of pulses
                // count as a single wake-up.
                signal.tryAcquire(1, TimeUnit.SECONDS);
                signal.drainPermits();
                status = HeavenfallBridge.buildStatus();
            }

            // The engine is no longer active, so its final status decides the outcome.
            return result(status, control, fraction, started);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for callers, and the engine is told to cancel, since
            // the wait is being abandoned.
            Thread.currentThread().interrupt();
            HeavenfallBridge.cancelBuild(context);
            throw new UpdateException(UpdateFailure.INTERRUPTED, "build", e);
        } finally {
            // The listener is removed on every exit path, so later pulses do not touch this
            // semaphore.
            HeavenfallBridge.unlisten(pulse);
        }
    }

    /** Wait until the build has left the idle state, failing after {@link #START_WAIT_MS}. */
    private HeavenfallBridge.BuildStatus awaitStart(Semaphore signal,
                                                    Control control) throws InterruptedException,
            UpdateException {
        long deadline = System.currentTimeMillis() + START_WAIT_MS;
        HeavenfallBridge.BuildStatus status = HeavenfallBridge.buildStatus();

        // Only an inactive "idle" status keeps waiting. Any other status, such as a build that
        // already finished or failed, ends the wait and is handled by the caller.
        while (!status.active && status.status.equals("idle")) {
            // Control gets a chance to end the wait on each round.
            control.check();

            if (System.currentTimeMillis() > deadline)
                throw new UpdateException(UpdateFailure.BUILD_FAILED, "did not start");

            // Polling runs every 250 ms at most, or sooner on a pulse.
            signal.tryAcquire(250, TimeUnit.MILLISECONDS);
            status = HeavenfallBridge.buildStatus();
        }

        return status;
    }

    /** After asking for a stop, wait for the engine to say that it is off, for a bounded time.
     *  Returns either way. */
    private void awaitStop(Semaphore signal, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMs;

        // The loop ends when the engine is no longer busy or the deadline passes. Neither case
        // throws.
        while (HeavenfallBridge.buildBusy()
                && System.currentTimeMillis() < deadline) {
            signal.tryAcquire(500, TimeUnit.MILLISECONDS);
        }
    }

    private LibraryBuilder.Built result(HeavenfallBridge.BuildStatus status, Control control,
                                        Fraction fraction, long started) throws UpdateException {
        switch (status.status) {
            case "done":
                fraction.fraction(1.0);

                // The id is read from disk after completion. An empty id means the build did not
                // leave a usable library behind.
                String id = idOnDisk(context);

                if (id.isEmpty())
                    throw new UpdateException(UpdateFailure.BUILD_INSTALL, "no id beside the library");

                try {
                    // The reported duration comes from the compile and cache counts, the wall time
                    // since started, and the tuning's minimum percent.
                    long seconds = FullBuild.seconds(status.toCompile, status.cacheHits,
                            System.currentTimeMillis() - started, tuning.fullBuildMinPercent);

                    return new LibraryBuilder.Built(id, LibraryFile.of(library(context)),
                            keyOnDisk(context), seconds);
                } catch (IOException e) {
                    throw new UpdateException(UpdateFailure.BUILD_INSTALL, "the library cannot be read", e);
                }

            case "cancelled":
                // The engine's own "cancelled" counts as CANCELLED only when this job's control
                // asked for it. Otherwise it is INTERRUPTED.
                throw new UpdateException(control.isCancelled() ? UpdateFailure.CANCELLED
                        : UpdateFailure.INTERRUPTED, "build");

            default:
                // Any other final status is turned into an exception from the engine's error stage
                // and text.
                throw BuildFailures.exception(status.errorStage, status.errorText);
        }
    }

    // — The flag —

    /** The flag handed to the build ahead of the mod folder. */
    static final String MOD_FLAG = "--mod";
}
