/*
 * Implements the JSR-135 Player for MIDI by copying the given stream into a private temp file and
 * playing it through Android's MediaPlayer. open() does the copy and prepares the player, which
 * moves state to PREFETCHED. After that, realize, prefetch, start, stop and deallocate only change
 * the state constant and call MediaPlayer where needed. MediaPlayer reports completion and errors
 * back through this object. A broadcast receiver pauses or restarts playback when the app is
 * paused or resumed. close() releases the player, unregisters the receiver and deletes the temp
 * file, and leaves player null.
 */
package javax.microedition.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MetaMessage;
import org.pelbelix.android.MicroEmulatorService;
import org.pelbelix.media.control.AndroidVolumeControl;

public class MidiAudioPlayer implements Player, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private MediaPlayer player;
	private File tempFile;
	/**
	 * Holds the JSR-135 state constant, tracked by this class itself and never read back from
	 * MediaPlayer.
	 */
	private int state;
	/**
	 * Counts the remaining plays set by setLoopCount, and 0 means a single play.
	 */
	private int iLoopCount = 0;
	/**
	 * Stays open because MediaPlayer reads from its file descriptor. When it is non-null, a temp
	 * file exists that the next open or close must delete.
	 */
	private FileInputStream fis;

	public MidiAudioPlayer() {
		player = new MediaPlayer();
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		state = CLOSED;


		// These action strings repeat APP_NAME's value as literals, so they must be edited by hand
		// together with that constant.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_STOP");
		intentFilter
				.addAction("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_PAUSE");
		intentFilter
				.addAction("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_START");
		intentFilter
				.addAction("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_RESUME");
		// Field initializers run before the constructor body, so broadcastReceiver already exists
		// here. Each instance registers it, and only close() undoes the registration.
		MicroEmulatorService.context.registerReceiver(broadcastReceiver,
				intentFilter);
        
	}
	
	
    public boolean open(InputStream is, String type) {
        boolean result = false;
		try {
			
	        // A playing player is released and replaced, and both listeners must be attached again
	        // to the new one.
	        if (player.isPlaying()) {
	            player.stop();
	            player.release();
	            player = new MediaPlayer();
	            player.setOnErrorListener(this);
	            player.setOnCompletionListener(this);
	        }

			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			// 先把 midi 数据写入临时文件, 再以 FileDescriptor 交给 MediaPlayer
			if (fis != null) {
				fis.close();
				tempFile.delete();
			}
    		tempFile = File.createTempFile("mediaplayertmp", "dat", MicroEmulatorService.context
    				.getDir("tmp", Context.MODE_PRIVATE));

            FileOutputStream out = new FileOutputStream(tempFile);
		    if (tempFile.exists()) {
		    }
			// available() may be 0, so the buffer has a fixed size; the loop keeps copying until
			// read() returns -1.
			byte[] buffer = new byte[4096];
			int len;
			
			while (( len = is.read( buffer ) ) != -1)
				out.write(buffer, 0, len);

            out.close();
            is.close();
            
			// reset() returns a used MediaPlayer to Idle, the only state in which setDataSource is
			// allowed. state is set to UNREALIZED first, so a failing prepare() leaves UNREALIZED
			// and returns false.
			if(player != null)
			{
				player.reset();
				fis = new FileInputStream(tempFile);
				state = UNREALIZED;
				player.setDataSource(fis.getFD());
				player.prepare();
				state = PREFETCHED;
				result = true;
			}
			
        } catch (IOException ioe) {
			ioe.printStackTrace();
        }
        return result;
    }
	
    protected void dispose() {
    }
	public void addPlayerListener(PlayerListener playerListener) {
	}
	public void close() {
		// Acts only while the player is open. After the first close, state is CLOSED, so repeated
		// calls do nothing.
		if ((state != CLOSED) && (player != null || player.isPlaying())) {
			player.release();
			state = CLOSED;
			player = null;
			try {
				MicroEmulatorService.context.unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) {
				// The receiver went with the context of an earlier service.
			}
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			tempFile.delete();
		}
	}
	/**
	 * Steps back one level: PREFETCHED becomes REALIZED and any other state becomes UNREALIZED.
	 * reset() drops the data source, so prefetch() must attach fis again.
	 */
	public void deallocate() {
		if(state == PREFETCHED)
			state = REALIZED;
		else
			state = UNREALIZED;
		player.reset();
	}
	public String getContentType() {
		return "audio/midi";
	}
	public long getDuration() {
		return player.getDuration();
	}
	public long getMediaTime() {
		return player.getCurrentPosition();
	}
	public int getState() {
		return state;
	}
	public void prefetch() throws MediaException {
		try {
			// Only from REALIZED, as left by deallocate, is the source attached again. Errors are
			// printed, and state still becomes PREFETCHED.
			if(state == REALIZED)
			{
				 player.setDataSource(fis.getFD());
				 player.prepare();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = PREFETCHED;
	}
	public void realize() throws MediaException {
		
		// Never moves the state back down from PREFETCHED.
		if(state != PREFETCHED)
			state = REALIZED;
		
	}
	public void removePlayerListener(PlayerListener playerListener) {
	}
	public void setLoopCount(int count) {
		// Only -1 makes MediaPlayer loop. A positive count is stored for onCompletion, and 0 or
		// values below -1 change nothing.
		if (count > 0) {
			iLoopCount = count;
		} else if(count == -1) {
			player.setLooping(true);
		}
	}
	/**
	 * The seek is not passed to MediaPlayer, and the requested time comes back unchanged.
	 */
	public long setMediaTime(long now) throws MediaException {
		return now;
	}
	public void start() throws MediaException {
		// Does nothing before open or while already STARTED.
		if (state == PREFETCHED) {
				player.start();
			state = STARTED;
		}
	}
	public void stop() throws MediaException {
			if (state == STARTED) {
				player.pause();
				state = PREFETCHED;
			}
	}
	
	public Control getControl(String type) {
		// Accepts the short or the fully qualified name and builds a new control on each call. Any
		// other type gets null.
		if ("VolumeControl".equals(type)
				|| "javax.microedition.media.control.VolumeControl".equals( type )
				|| "VolumeControl".equals(type)) {
			return new AndroidVolumeControl();
		}
		return null;
	}

	public Control[] getControls() {
		return null;
	}

    public void meta(MetaMessage event) {
        System.out.println("meta");
    }


	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer go on to call onCompletion after an error.
		return false;
	}


	public void onCompletion(MediaPlayer mp) {
		
		// When playback ends, state returns to PREFETCHED so start() can play it again, unless a
		// loop count above 1 plays it once more.
		state = PREFETCHED;
		// Example: after setLoopCount(3), the first completion restarts playback and leaves 2, the
		// second restarts and leaves 1, and the third stays PREFETCHED. That gives three plays in
		// all.
		if(iLoopCount > 1){
			mp.start();
			state = STARTED;
			iLoopCount--;
		}else if(iLoopCount == -1){
			mp.start();
		}
	
				
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each branch acts only when the state matches: pause only while STARTED, and start or
			// resume only while PREFETCHED. An APP_STOP broadcast matches neither test and does
			// nothing.
			if (action.equals("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_PAUSE")) {

				// stop codes
				if (player != null && state == STARTED) {
					player.pause();
					state = PREFETCHED;

				}
			
				
			} else if (action.equals("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_START")
					|| action.equals("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_RESUME")) {
				// start codes
				if (player != null && state == PREFETCHED) {
					
					player.start();
					state = STARTED;
				}

			}

		}
	};
	
}
