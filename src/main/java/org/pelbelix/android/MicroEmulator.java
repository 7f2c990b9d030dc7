/*
 * Runs a MIDlet through a bound service and shows its output. onCreate puts GameView in a
 * FrameLayout and binds MicroEmulatorService; once the binding arrives, the connection points the
 * service and its device display at GameView and starts it. Emulator repaints arrive in
 * GameView.onRepaint as ARGB arrays and are drawn stretched to the view. Keys pass through
 * midpKeyCode and touches are scaled to a 240 by 320 space before they reach the MIDlet's display
 * access. The lifecycle callbacks forward to the service only while it is bound, and they
 * broadcast resume and pause actions.
 */
package org.pelbelix.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.io.ConnectionNotFoundException;

import org.pelbelix.MIDletAccess;
import org.pelbelix.MIDletBridge;
import org.pelbelix.NotifyDestroyedImp;
import org.pelbelix.android.device.AndroidDeviceDisplay;
import org.pelbelix.android.util.AndroidRepaintListener;

/**
 * The launcher Activity. It binds MicroEmulatorService, shows what the MIDlet draws in the game view, hands keys and
 * touches on to the MIDlet and tells the service and the music players of its lifecycle.
 */
public class MicroEmulator extends Activity {

	/**
	 * Logical size of the MIDlet's display; onTouchEvent scales view pixels into this space.
	 */
	private static final int DISPLAY_WIDTH = 240;
	private static final int DISPLAY_HEIGHT = 320;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so every lifecycle
	 * call checks it first.
	 */
	private MicroEmulatorService service;
	private FrameLayout layout;
	private GameView gameView;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((MicroEmulatorService.MicroEmulatorBinder) binder).getService(MicroEmulator.this);
			service.setNotifyDestroyedImp(new NotifyDestroyedImp() {
				public void notifyDestroyed() {
					// The MIDlet quits on its own thread.
					runOnUiThread(new Runnable() {
						public void run() {
							finish();
						}
					});
				}
			});
			// The view and the repaint listener are set before start, so the first frames the
			// emulator draws already reach gameView.
			service.setContentView(gameView);
			((AndroidDeviceDisplay) service.getEmulatorContext().getDeviceDisplay()).setRepaintListener(gameView);
			service.start();
		}

		public void onServiceDisconnected(ComponentName name) {
			// Once this is null, onResume, onPause and onDestroy skip their service calls.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new FrameLayout(this);
		gameView = new GameView(this);
		layout.addView(gameView);
		setContentView(layout);
		// Binding completes asynchronously, so service is still null in the first onResume and the
		// connection's own start call covers the first run.
		bindService(new Intent(this, MicroEmulatorService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pause() took the view out.
		if (gameView.getParent() == null) {
			layout.addView(gameView);
		}
		// Clears the flag set by GameView.onPause, so onRepaint posts redraws again.
		gameView.paused = false;
		if (service != null) {
			service.start();
		}
		sendBroadcast(new Intent("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_RESUME"));
	}

	@Override
	protected void onPause() {
		// Sent before the service pauses and before super.onPause.
		sendBroadcast(new Intent("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_PAUSE"));
		if (service != null) {
			service.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (service != null) {
			// destroy runs while the binding is still live; unbinding comes after it.
			service.destroy();
			unbindService(connection);
		}
		super.onDestroy();
	}

	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// The MIDlet need not exit before the request is served.
		return false;
	}

	/**
	 * Only detaches the view; onResume adds it back when getParent is null.
	 */
	public void removeGameView() {
		layout.removeView(gameView);
	}

	/**
	 * The MIDP key code of an Android key, 0 for keys the MIDlet does not get.
	 */
	static int midpKeyCode(int keyCode) {
		// Keys absent from this switch, such as Back, map to 0 and are left to Android.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		default:
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				// Digits map to their characters: KEYCODE_0 is 7, so KEYCODE_5 (12) gives 48 + 12
				// - 7 = 53, which is '5'.
				return '0' + keyCode - KeyEvent.KEYCODE_0;
			}
			return 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = midpKeyCode(keyCode);
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		// Unmapped keys, or no running MIDlet, fall through to Activity so its default handling
		// still applies.
		if (code == 0 || ma == null) {
			return super.onKeyDown(keyCode, event);
		}
		ma.getDisplayAccess().keyPressed(code);
		// Returning true consumes the event, so Android does not act on a key the MIDlet received.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = midpKeyCode(keyCode);
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		if (code == 0 || ma == null) {
			return super.onKeyUp(keyCode, event);
		}
		ma.getDisplayAccess().keyReleased(code);
		return true;
	}

	/**
	 * Shows the emulator's display image, scaled to the view, and hands touches on to the MIDlet in the display's
	 * coordinates.
	 */
	static class GameView extends View implements AndroidRepaintListener {

		/**
		 * Null until the first repaint, so onDraw draws nothing before then.
		 */
		Bitmap frame;
		boolean paused;
		private final Rect bounds = new Rect();

		GameView(Context context) {
			super(context);
			setFocusable(true);
		}

		public void onRepaint(int[] argbPixels, int width, int height) {
			// A new Bitmap is built on every repaint; onDraw always draws the last one stored.
			frame = Bitmap.createBitmap(argbPixels, width, height, Bitmap.Config.ARGB_8888);
			if (!paused) {
				// postInvalidate may be called off the UI thread, which is where the emulator
				// delivers repaints.
				postInvalidate();
			}
		}

		public void onPause() {
			paused = true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (frame != null) {
				// With a null source rectangle the whole frame is stretched to fill the view, so
				// the aspect ratio follows the view.
				bounds.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(frame, null, bounds, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			MIDletAccess ma = MIDletBridge.getMIDletAccess();
			// The zero-size check keeps the scaling below from dividing by zero before layout.
			if (ma == null || getWidth() == 0 || getHeight() == 0) {
				return false;
			}
			// Multiplying before dividing keeps precision, e.g. x 540 on a 1080-wide view gives
			// 540 * 240 / 1080 = 120.
			int x = (int) (event.getX() * DISPLAY_WIDTH / getWidth());
			int y = (int) (event.getY() * DISPLAY_HEIGHT / getHeight());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ma.getDisplayAccess().pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				ma.getDisplayAccess().pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				ma.getDisplayAccess().pointerReleased(x, y);
				break;
			}
			// Returning true on DOWN is what makes Android deliver the MOVE and UP events that
			// follow; other actions are consumed silently.
			return true;
		}
	}
}
