/*
 * Drives the Android app under Robolectric for tests. The constructor checks that the launcher
 * intent resolves to MicroEmulator, creates MicroEmulatorService and registers its binder for
 * bindService, then sets up the Activity. run, waitFor and the key helpers advance wall time in
 * short sleeps while idling the main looper by the same amount, so the game thread and Android
 * callbacks progress together. Reflection reads the view's frame, GameScreen's static scene and a
 * scene's state field. stop, stopGame and endLoop clear the static game loop so the next AppHost
 * starts afresh.
 */
package org.pelbelix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.GameScreen;
import unnamed.Screen;

/**
 * The phone's part: starts the app from its launcher intent with the bound service, lets it run in real time while
 * the main looper delivers Android callbacks, presses keys and reads the screen. Used by the tests and by Start.
 */
public class AppHost {

	/**
	 * Kept so stop can drive the Activity through pause, stop and destroy.
	 */
	public final ActivityController<MicroEmulator> controller;
	public final MicroEmulator activity;
	public final MicroEmulatorService service;

	public AppHost() {
		// The phone's media codec takes the MIDI files as ten minute tracks: ShadowMediaPlayer doubles a looping
		// player's pending events at each loop, so short looping tracks would flood the main looper.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The launcher intent is built from the app's own package, so it checks the manifest
		// entry, not a hard-coded class.
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		// Fails early when the manifest launcher entry names another activity.
		if (info == null || !MicroEmulator.class.getName().equals(info.activityInfo.name)) {
			throw new IllegalStateException("the launcher intent does not resolve to MicroEmulator");
		}
		// The service is created before the Activity, so its binder is registered by the time
		// setup triggers bindService.
		ServiceController<MicroEmulatorService> sc = Robolectric.buildService(MicroEmulatorService.class).create();
		service = sc.get();
		Intent bind = new Intent(app, MicroEmulatorService.class);
		// Any bindService with an equal intent now connects to this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, MicroEmulatorService.class), service.onBind(bind));
		// setup runs create, start and resume, so the game begins during construction.
		controller = Robolectric.buildActivity(MicroEmulator.class,
				launch.setClassName(app, info.activityInfo.name)).setup();
		activity = controller.get();
	}

	/** Lets the app run for the given time, the main looper's clock keeping pace and its work delivered as it comes. */
	public static void run(long millis) {
		// do-while, so even millis 0 runs one 10 ms slice.
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// The looper clock advances by the same 10 ms that just passed in real time, keeping
			// timed messages in step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
	}

	/** Presses and releases an Android key, as the phone's keypad does. */
	public void press(int keyCode) {
		// The 60 ms after each event gives the game's own ticks time to see the key state.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		run(60);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(60);
	}

	/**
	 * Presses an Android key until the condition holds, for at most the given time; tells whether it held. The key is
	 * held down until the condition holds or for 300 ms (the game reads key states on its own ticks, soft keys once
	 * per press), then released, and pressed again while the condition does not hold.
	 */
	public boolean pressUntil(int keyCode, long millis, BooleanSupplier condition) {
		// The deadline is checked only at the top of each round, so a call can overrun it by up to
		// about 360 ms.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			// waitFor returns as soon as the condition holds, so the key is released early instead
			// of after the full 300 ms.
			waitFor(300, condition);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			run(60);
		}
		return true;
	}

	/** Holds an Android key down for the given time, then releases it. */
	public void hold(int keyCode, long millis) {
		// Used where the game must see the key as held across many of its ticks.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		run(millis);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(60);
	}

	/** The frame the game view shows, or null before it has been handed one. */
	public Bitmap frame() {
		// Reads the view's frame field directly, with no copy.
		return gameView().frame;
	}

	MicroEmulator.GameView gameView() {
		try {
			// The private gameView field is reached by reflection on every call.
			Field f = MicroEmulator.class.getDeclaredField("gameView");
			f.setAccessible(true);
			return (MicroEmulator.GameView) f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saves the shown frame as a PNG file. */
	public void save(File file) throws IOException {
		// Writes no file when no frame has been shown yet.
		Bitmap bitmap = frame();
		if (bitmap == null) {
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Copies the bitmap as ARGB ints row by row with stride w, which setRGB then reads in the
		// same layout.
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		// Creates the missing directories so writing into a new folder succeeds.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	/** Runs the app until the condition holds, for at most the given time; tells whether it held. */
	public static boolean waitFor(long millis, BooleanSupplier condition) {
		// The condition is tested before any running, so one that already holds returns true at
		// once.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(20);
		}
		return true;
	}

	/** The game's current scene, null between two scenes. */
	public static Screen scene() {
		// Reads the static field, hence the null owner.
		return (Screen) field(GameScreen.class, null, "scene");
	}

	/** A field of the game's, read as the tests need it. */
	public static Object field(Class<?> type, Object owner, String name) {
		try {
			// getDeclaredField looks only at the given class, so the field must be declared on
			// type itself, not a superclass.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the app until the scene of the given class is current and its state field holds the given value. */
	public static boolean waitForScene(Class<? extends Screen> type, int state) {
		return waitForScene(type, state, 20000);
	}

	/** The same, for at most the given time. */
	public static boolean waitForScene(Class<? extends Screen> type, int state, long millis) {
		// Both the scene's class and its state value must match in the same check, so a scene that
		// changes between reads is checked again on the next round.
		return waitFor(millis, () -> {
			Screen s = scene();
			// The state field is read as a Number, so any numeric field type compares by its int
			// value.
			return type.isInstance(s) && ((Number) field(type, s, "state")).intValue() == state;
		});
	}

	/** Ends the game loop and the Activity, so that the next app starts afresh in this sandbox. */
	public void stop() {
		// The game loop ends before the Activity is destroyed, so no frame is drawn into a
		// torn-down view.
		stopGame();
		// Skips the lifecycle calls when the app has already finished itself.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Ends GameScreen's loop (its scene stays) and waits for its thread, so that a pass under way does not run on into
	 * the next app's static scene.
	 */
	public static void endLoop() {
		try {
			// Sets GameScreen's private finished flag, which its run loop reads.
			Field finished = GameScreen.class.getDeclaredField("finished");
			finished.setAccessible(true);
			if (GameScreen.instance != null) {
				finished.setBoolean(GameScreen.instance, true);
			}
			// Finds every thread whose stack holds GameScreen.run and joins it for up to 10
			// seconds.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().equals(GameScreen.class.getName()) && e.getMethodName().equals("run")) {
						t.join(10000);
						if (t.isAlive()) {
							throw new IllegalStateException("game loop did not end");
						}
					}
				}
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends the game loop, whose scene is static. */
	public static void stopGame() {
		try {
			endLoop();
			// The static scene is cleared only after the loop thread has ended, so no running pass
			// sees it disappear.
			Field scene = GameScreen.class.getDeclaredField("scene");
			scene.setAccessible(true);
			scene.set(null, null);
			// Clearing instance as well leaves endLoop with nothing to flag on the next call.
			GameScreen.instance = null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
