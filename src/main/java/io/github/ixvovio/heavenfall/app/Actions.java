package io.github.ixvovio.heavenfall.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.fenterix.port.HeavenfallBridge;
import com.fenterix.port.HeavenfallScreens;

import io.github.ixvovio.heavenfall.BatteryAsk;
import io.github.ixvovio.heavenfall.ByHandInstall;
import io.github.ixvovio.heavenfall.DumpScan;
import io.github.ixvovio.heavenfall.Editions;
import io.github.ixvovio.heavenfall.GameOpen;
import io.github.ixvovio.heavenfall.JobPaths;
import io.github.ixvovio.heavenfall.NotificationAsk;
import io.github.ixvovio.heavenfall.PhoneFacts;
import io.github.ixvovio.heavenfall.ScreenTexts;
import io.github.ixvovio.heavenfall.StartChoice;
import io.github.ixvovio.heavenfall.UpdateException;
import io.github.ixvovio.heavenfall.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What pressing a button does, gathered: the actions reached from more than one screen.
 */
final class Actions {
	private Actions() {
	}

	/** Remembers that the notification question has been asked once. */
	private static final String NOTIFY_PREFS = "heavenfall_notify";
	private static final String NOTIFY_ASKED = "asked";
	private static final int NOTIFY_REQUEST = 4711;

	/**
	 * When the APK was handed to Android's installer. Zero means no hand-off is being
	 * measured.
	 */
	private static volatile long byHandAt;

	/** Builds and starts the patch for the facts just read. */
	static boolean start(Activity activity, PhoneFacts facts, StartChoice choice) {
		DumpScan.Found dump = facts.found;
		// Starting needs the folder, the game file and the update file. If any is missing, nothing
		// starts and the toast gives the reason and the advice together.
		if (facts.folder == null || dump.gameFile == null || dump.updateFile == null) {
			Toast.makeText(
				activity,
				Texts.resolve(activity, "hf_fail_build_game_files")
					+ " " + Texts.resolve(activity, "hf_advice_game_files"),
				Toast.LENGTH_LONG
			).show();
			return false;
		}
		// Only the first configured edition is ever built here.
		Editions.Edition edition = Config.editions(activity).first();
		JobPaths paths = Locations.paths(
			activity,
			dump.gameFile,
			dump.updateFile,
			choice.xx ? dump.xxFile : null
		);
		try {
			return UpdateService.start(activity, new UpdateRequest(
				edition.id,
				paths,
				facts.appVersion,
				choice.xx,
				choice.forceMod,
				choice.forceBuild,
				0,
				facts.options.variant()
			));
		} catch (IllegalArgumentException e) {
			// The request was refused: nothing is started, and the user is told so.
			Toast.makeText(activity, Texts.resolve(activity, "hf_fail_unexpected"), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Hands the prepared APK to Android's own installer. The APK is verified with
	 * {@link SelfUpdate#verify} and the resume note is written by
	 * {@link ByHandInstall#prepare} off the screen thread; only the start of the installer
	 * runs on the screen thread, and only while the activity is still alive. Every failure
	 * is logged and shown as a toast.
	 */
	static void installByHand(Activity activity, String note) {
		// The file work on the background thread uses the application context. The activity itself
		// is touched only on the screen thread.
		Context context = activity.getApplicationContext();
		new Thread(() -> {
			JobPaths.Places places = Locations.places(context);
			File apk = new File(places.downloads, Config.editions(context).app().apk);
			// This stays null only when the APK verified and the note was written. Any text means
			// the installer is not opened.
			String skipped = null;
			try {
				SelfUpdate.verify(context, apk);
				if (!ByHandInstall.prepare(places, apk, note)) {
					skipped =
						"nothing is pending (the APK or the kept note is gone, or the app is already the new one)";
				}
			} catch (UpdateException e) {
				skipped = "the APK is not usable: " + e.getMessage();
			} catch (IOException | RuntimeException e) {
				skipped = "the resume note could not be written: " + e;
			}
			// The variable is assigned in several branches, so the lambda needs a final copy.
			final String outcome = skipped;
			activity.runOnUiThread(() -> {
				// If the screen went away meanwhile, nothing is shown and the installer is not
				// opened.
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				if (outcome != null) {
					// The reason goes to the log as well as the toast, so a report tells
					// which case it was.
					Log.w("Heavenfall", "app install by hand: not started, " + outcome);
					Toast.makeText(
						activity,
						Texts.resolve(activity, "hf_fail_self_unreadable")
							+ " " + Texts.resolve(activity, "hf_advice_download_again"),
						Toast.LENGTH_LONG
					).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(ApkProvider.uri(activity, apk.getName()), ApkProvider.MIME)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					Log.w(
						"Heavenfall",
						"app install by hand: the APK goes to Android's installer ("
							+ apk.length() + " bytes; " + SelfUpdate.phoneFacts(activity) + ")"
					);
					// This is set before the hand-off so backFromTheInstaller can measure the
					// round trip. It is reset to zero on failure so no return is logged.
					byHandAt = System.currentTimeMillis();
					activity.startActivity(intent);
				} catch (RuntimeException e) {
					byHandAt = 0;
					Log.w("Heavenfall", "app install by hand: Android's installer did not open: " + e);
					Toast.makeText(
						activity,
						Texts.resolve(activity, "hf_fail_self_failed")
							+ " " + Texts.resolve(activity, "hf_advice_resume"),
						Toast.LENGTH_LONG
					).show();
				}
			});
		}, "heavenfall-install-by-hand").start();
	}

	/**
	 * Logs a round trip through the installer that ended without the app being replaced.
	 * Silent when no hand-off is being measured, which is the common case.
	 */
	static void backFromTheInstaller(String installedState) {
		// The field is read once, so the check and the duration use the same value.
		long at = byHandAt;
		if (at == 0) {
			return; // no hand-off is being measured: the common case
		}
		// It is cleared before logging, so a later return logs nothing until the next hand-off.
		byHandAt = 0;
		Log.w(
			"Heavenfall",
			"app install by hand: back on Home after "
				+ ((System.currentTimeMillis() - at) / 1000) + " s, the app was not replaced"
				+ " (still " + installedState + "): the button is offered again"
		);
	}

	/** Asks before the unfinished patch is thrown away, as a note over the current screen. */
	static void askDiscard(Activity activity, Runnable thenDo) {
		HeavenfallScreens.notice(
			activity,
			Texts.resolve(activity, ScreenTexts.DISCARD_TITLE),
			Texts.resolve(activity, ScreenTexts.DISCARD_TEXT),
			new HeavenfallScreens.Choice(
				Texts.resolve(activity, ScreenTexts.DISCARD),
				true,
				thenDo
			),
			new HeavenfallScreens.Choice(Texts.resolve(activity, ScreenTexts.CANCEL), false, null)
		);
	}

	/** Offers to open the system page that allows this app to install updates. */
	static void askAllowInstalls(Activity activity) {
		HeavenfallScreens.notice(
			activity,
			Texts.resolve(activity, ScreenTexts.ALLOW_TITLE),
			Texts.resolve(activity, ScreenTexts.ALLOW_TEXT),
			new HeavenfallScreens.Choice(
				Texts.resolve(activity, ScreenTexts.ALLOW),
				true,
				() -> activity.startActivity(SelfUpdate.allowInstallsIntent(activity))
			),
			new HeavenfallScreens.Choice(Texts.resolve(activity, ScreenTexts.NOT_NOW), false, null)
		);
	}

	/** Asks once for the notification permission where Android has one. */
	static void askNotifications(Activity activity) {
		if (Build.VERSION.SDK_INT < 33) {
			return; // The permission only exists from Android 13 on.
		}
		boolean granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			== PackageManager.PERMISSION_GRANTED;
		boolean asked = activity.getSharedPreferences(NOTIFY_PREFS, Activity.MODE_PRIVATE)
			.getBoolean(NOTIFY_ASKED, false);
		// Whether to ask depends on the Android level, the current grant and the stored mark
		// together.
		if (!NotificationAsk.shouldAsk(Build.VERSION.SDK_INT, granted, asked)) {
			return;
		}
		// The mark is set when the note is shown, not when an answer comes back, so the
		// question is not asked again.
		activity.getSharedPreferences(NOTIFY_PREFS, Activity.MODE_PRIVATE)
			.edit()
			.putBoolean(NOTIFY_ASKED, true)
			.apply();
		HeavenfallScreens.notice(
			activity,
			Texts.resolve(activity, ScreenTexts.NOTIFY_TITLE),
			Texts.resolve(activity, ScreenTexts.NOTIFY_TEXT),
			new HeavenfallScreens.Choice(
				Texts.resolve(activity, ScreenTexts.ALLOW_NOTIFICATIONS),
				true,
				() -> activity.requestPermissions(
					new String[] {Manifest.permission.POST_NOTIFICATIONS},
					NOTIFY_REQUEST
				)
			),
			new HeavenfallScreens.Choice(Texts.resolve(activity, ScreenTexts.NOT_NOW), false, null)
		);
	}

	/**
	 * Runs {@code writeNow} at once, or, when {@link BatteryAsk} wants the question asked,
	 * first asks about battery optimisation. On allow, the system request follows only when
	 * {@code writeNow} reports success; on not now, only {@code writeNow} runs.
	 */
	static void askBatteryThen(Activity activity, boolean allowed, BooleanSupplier writeNow) {
		PowerManager power = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
		// A missing power service counts as not exempt.
		boolean alreadyExempt = power != null
			&& power.isIgnoringBatteryOptimizations(activity.getPackageName());
		if (!BatteryAsk.ask(
			Build.VERSION.SDK_INT,
			alreadyExempt,
			allowed,
			KeepAliveState.batteryMemory(activity)
		)) {
			// The result is ignored, because no system request follows when the question is not
			// shown.
			writeNow.getAsBoolean();
			return;
		}
		HeavenfallScreens.notice(
			activity,
			Texts.resolve(activity, ScreenTexts.BATTERY_TITLE),
			Texts.resolve(activity, ScreenTexts.BATTERY_TEXT),
			new HeavenfallScreens.Choice(
				Texts.resolve(activity, ScreenTexts.ALLOW_BATTERY),
				true,
				() -> {
					if (writeNow.getAsBoolean()) {
						requestLeaveOutOfBatteryOptimisation(activity);
					}
				}
			),
			new HeavenfallScreens.Choice(
				Texts.resolve(activity, ScreenTexts.NOT_NOW),
				false,
				writeNow::getAsBoolean
			)
		);
	}

	private static void requestLeaveOutOfBatteryOptimisation(Activity activity) {
		try {
			// The package URI names this app, so the system asks about this app only.
			activity.startActivity(new Intent(
				Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
				Uri.parse("package:" + activity.getPackageName())
			));
		} catch (RuntimeException e) {
			// The direct request could not be opened: fall back to the general list.
			try {
				activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
			} catch (RuntimeException e1) {
				// Neither page exists on this phone; nothing more to offer.
			}
		}
	}

	/** Opens the game, or only closes this screen when the game is already running. */
	static void play(Activity activity, PhoneFacts facts) {
		DumpScan.Found dump = facts.found;
		// If the game is already running, this screen only closes and no second game is started.
		if (GameOpen.isOpen()) {
			activity.finish();
			return;
		}
		Thread thread = new Thread(() -> {
			// Preparation runs off the screen thread. When either file is missing, no preparation
			// runs and the game is opened as it is.
			Locations.recoverMod(activity);
			String prepareError = dump.gameFile != null && dump.updateFile != null
				? HeavenfallScreens.prepareGame(activity, dump.gameFile, dump.updateFile)
				: null;
			activity.runOnUiThread(() -> {
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				if (prepareError != null) {
					// The game files could not be prepared: say so instead of opening the game.
					Toast.makeText(activity, prepareError, Toast.LENGTH_LONG).show();
					return;
				}
				activity.startActivity(HeavenfallScreens.playIntent(activity));
			});
		}, "heavenfall-play");
		// A daemon thread does not hold the process open.
		thread.setDaemon(true);
		thread.start();
	}

	/** Covers both states: via the bridge while running, as an intent while not. */
	static void options(Activity activity) {
		// In the running game, the bridge opens the options and this screen closes.
		if (GameOpen.isOpen()) {
			HeavenfallBridge.openOptionsInGame();
			activity.finish();
		} else {
			activity.startActivity(HeavenfallScreens.optionsIntent(activity));
		}
	}

	/**
	 * Opens the game's pad connect entry in its options: in the running game when that
	 * works, otherwise as an intent to the options screen.
	 */
	static void openControllerOptions(Activity activity) {
		// If the in-game jump fails, the options screen is opened as an intent even while the game
		// runs.
		if (GameOpen.isOpen() && HeavenfallScreens.openOptionsInGameAt(
			"controls/pad",
			"pad.connect"
		)) {
			activity.finish();
		} else {
			activity.startActivity(HeavenfallScreens.optionsIntent(
				activity,
				"controls/pad",
				"pad.connect"
			));
		}
	}

	/** The phone's own Bluetooth page. */
	static void openBluetoothSettings(Context context) {
		try {
			// NEW_TASK is needed because the context need not be an activity.
			context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (RuntimeException e) {
			Toast.makeText(context, Texts.resolve(context, ScreenTexts.BLUETOOTH), Toast.LENGTH_SHORT).show();
		}
	}

	/** The folder picker; the chosen folder is saved off the screen thread. */
	static void chooseFolder(Activity activity, Runnable onSaved) {
		HeavenfallScreens.chooseFolder(
			activity,
			Texts.resolve(activity, ScreenTexts.FOLDER_TITLE),
			Texts.resolve(activity, ScreenTexts.FOLDER_HERE),
			Texts.resolve(activity, ScreenTexts.FOLDER_LOOK),
			dir -> saveFolder(activity, dir, onSaved)
		);
	}

	private static void saveFolder(Activity activity, File dir, Runnable onSaved) {
		Thread thread = new Thread(() -> {
			boolean saved = HeavenfallScreens.saveFolder(activity, dir);
			activity.runOnUiThread(() -> {
				// The failure is shown before onSaved runs, and onSaved runs either way.
				if (!saved) {
					Toast.makeText(
						activity,
						Texts.resolve(activity, ScreenTexts.FOLDER_FAILED),
						Toast.LENGTH_LONG
					).show();
				}
				// Runs whether or not the folder was saved.
				onSaved.run();
			});
		}, "heavenfall-folder");
		thread.setDaemon(true);
		thread.start();
	}

}
