package io.github.ixvovio.heavenfall.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.StatFs;

import io.github.ixvovio.heavenfall.UpdateRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The phone's real conditions, presented to the runner.
 */
final class PhoneConditions implements UpdateRunner.Conditions {

    private final Context context;

    PhoneConditions(Context context) {
        // The application context, so holding it keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /** The tighter of the free space under the app's files and under the home. */
    public long freeBytes() {
        long files = freeAt(Locations.base(context));
        long output = freeAt(Locations.home(context));
        // -1 on one side means unknown, and the other side is used. Both unknown gives -1.
        if (files < 0) return output;
        if (output < 0) return files;
        return Math.min(files, output);
    }

    /**
     * RAM plus swap from {@code /proc/meminfo}, in MiB; the
     * {@link ActivityManager} total when that file cannot be read.
     */
    public long memoryInAllMb() {
        long bytes = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // With no MemTotal line, ram stays -1 and the ActivityManager fallback runs.
            long ram = -1;
            long swap = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) ram = kib(line);
                else if (line.startsWith("SwapTotal:")) swap = Math.max(0, kib(line));
            }
            // KiB to bytes. For example, 3,900,000 kB of RAM plus 2,000,000 kB of swap is
            // 6,041,600,000 bytes, which is 5761 MiB after >> 20.
            if (ram > 0) bytes = (ram + swap) * 1024;
        } catch (IOException | RuntimeException ignored) {
            // Unreadable here: the ActivityManager fallback below handles it.
        }
        if (bytes > 0) return bytes >> 20;
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return -1;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem > 0 ? info.totalMem >> 20 : -1;
    }

    /** A {@code /proc/meminfo} line is {@code "Key:    12345 kB"} — the kB are KiB. */
    private static long kib(String line) {
        String[] fields = line.trim().split("\\s+");
        // A non-numeric field throws NumberFormatException, which memoryInAllMb catches before
        // taking the fallback.
        return fields.length >= 2 ? Long.parseLong(fields[1]) : -1;
    }

    /** {@inheritDoc} */
    @Override
    public int batteryPercent() {
        Intent battery = battery();
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level 37 on a scale of 50 gives 74. A missing level or a zero scale gives -1.
        return level < 0 || scale <= 0 ? -1 : (int) ((long) level * 100 / scale);
    }

    /** {@inheritDoc} */
    @Override
    public boolean charging() {
        Intent battery = battery();
        // EXTRA_PLUGGED is 0 on battery. Any power source counts as charging.
        return battery != null
                && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private Intent battery() {
        // A sticky broadcast, so there is no receiver to register or to leak.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private static long freeAt(File dir) {
        File point = dir;
        while (point != null && !point.isDirectory()) point = point.getParentFile();
        if (point == null) return -1;
        try {
            return new StatFs(point.getPath()).getAvailableBytes();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }
}
