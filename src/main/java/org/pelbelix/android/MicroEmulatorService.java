/*
 * Hosts a MIDP MIDlet inside an Android Service. onCreate reads the MIDlet class name and an
 * optional jad name from the app's string resources. It builds an EmulatorContext from Android
 * input, display, font and asset objects, and configures Common with a record store, a device,
 * system properties and a file system. It then creates the MIDlet and calls startApp on a new
 * thread. Binding returns a MicroEmulatorBinder, whose getService stores the client's
 * MicroEmulator. platformRequest and pause dereference that field, so a client must call
 * getService before either one. post and postDelayed run a task inline when called on the thread
 * that ran onCreate, and otherwise queue it on the handler.
 */
package org.pelbelix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayComponent;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.log.Logger;
import org.microemu.util.JadProperties;
import org.pelbelix.MIDletAccess;
import org.pelbelix.MIDletBridge;
import org.pelbelix.NotifyDestroyedImp;
import org.pelbelix.android.device.AndroidDevice;
import org.pelbelix.android.device.AndroidDeviceDisplay;
import org.pelbelix.android.device.AndroidFontManager;
import org.pelbelix.android.device.AndroidInputMethod;
import org.pelbelix.android.util.AndroidRecordStoreManager;
import org.pelbelix.android.util.AndroidRepaintListener;
import org.pelbelix.app.Common;
import org.pelbelix.device.EmulatorContext;

public class MicroEmulatorService extends Service implements
		MicroEmulatorServiceImp{

    
    private MIDlet midlet;
    private Thread activityThread;
    private Common common;
    private String midletClassName;
    private String jadName = null;
    private EmulatorContext emulatorContext;
    private  Thread mainThread;
    /**
     * Static and set in onCreate, so it stays null until a service instance has been created, and
     * every instance shares it.
     */
    public static Context context;
    /**
     * Created when the field is initialized, so the handler is tied to the Looper of the thread
     * that constructs the service; post and postDelayed queue work there.
     */
    private Handler handler = new Handler();
    private List<String> params;

    /**
     * Static, so the view set by setContentView is shared by every instance; pause reads it.
     */
    private static View contentView;


	@Override
	public void onCreate() {
		super.onCreate();
        context = this.getBaseContext();


        // These arguments go to Common.initParams, and the MIDlet class name is appended last once
        // it is known.
        params = new ArrayList<String>();
        params.add("--usesystemclassloader");
        params.add("--quit");
        
        Class r;
        try {
        	// The app's generated R$string class is found by reflection, so this code works under
        	// any package name. A missing class_name is caught below, and onCreate then returns
        	// early, leaving common, emulatorContext and midlet null.
        	r = Class.forName(getPackageName() + ".R$string");
            midletClassName = this.getResources().getString(r.getField("class_name").getInt(null));
            
            try {
            	// jad_name is optional; when the field is missing, jadName stays null and no jad
            	// is read later.
            	jadName = this.getResources().getString(r.getField("jad_name").getInt(null));
            } catch (NoSuchFieldException e) {}
            
            
            params.add(midletClassName);
            
        } catch (Exception e1) {
            Logger.error(e1);
            return;
        }
        
        emulatorContext = new EmulatorContext() {

            private InputMethod inputMethod = new AndroidInputMethod();

            // The device display is created with a fixed 240 by 320 size.
            private DeviceDisplay deviceDisplay = new AndroidDeviceDisplay(MicroEmulatorService.this.getApplicationContext(), this, 240, 320);

            private FontManager fontManager = new AndroidFontManager(MicroEmulatorService.this.getResources().getDisplayMetrics());

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(Class origClass, String resourceName) {
                try {
                	// Doubled slashes are collapsed before lookup; for example "/img//a.png"
                	// becomes "/img/a.png" and is opened as the asset "img/a.png".
                	resourceName = resourceName.replace("//", "/");
                	//android assetmanager only wants the content after the first '/'
                	InputStream is = null;
                	if (resourceName.startsWith("/")) {
                		is = getApplication().getAssets().open(resourceName.substring(1));
                	} else {
                		// A relative name is resolved against the requesting class's package as a
                		// directory: a class in com.x asking for "a.png" opens "com/x/a.png". A
                		// class with no package reads from the asset root.
                		Package origPackage = origClass.getPackage();
                		if (origPackage == null){
                			is = getApplication().getAssets().open(resourceName);
                		} else {
                			String pkgdir = origClass.getPackage().getName().replace('.', '/');
                			is = getApplication().getAssets().open(pkgdir + "/" + resourceName);
                		}
                	}
                    return is;
                } catch (IOException e) {
                	// A missing asset yields null instead of an exception reaching the MIDlet.
                	Logger.debug(e);
                    return null;
                }
            }

            public boolean platformRequest(String URL) throws ConnectionNotFoundException {
                // Delegates to the bound MicroEmulator, which is assigned only in
                // MicroEmulatorBinder.getService.
                return micro.platformRequest(URL);
            }

        };
		
        // The record store manager and the device are set before initParams runs.
        common = new Common(emulatorContext);
        common.setRecordStoreManager(new AndroidRecordStoreManager(getApplication()));
        common.setDevice(new AndroidDevice(emulatorContext, this));
        common.initParams(params, null, AndroidDevice.class);
        // These properties are set before initMIDlet below, so the MIDlet can see them when it is
        // created.
        System.setProperty("microedition.platform", "pelbelix-android");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.locale", Locale.getDefault().toString());

        // Registers the file system implementation with root "/" and the single root "sdcard",
        // then grants file read and write permission.
        Map<String, String> fsSettings = new HashMap<String, String>();
        fsSettings.put("fsRoot", "/");
        fsSettings.put("fsSingle", "sdcard");
        common.registerImplementation("org.pelbelix.cldc.file.FileSystem", fsSettings, false);
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);
        System.setProperty("fileconn.dir.photos", "file:///sdcard/");
        
        // read the jad, if there is such
        if (jadName != null)
		{
	     	InputStream jadStream;
			try {
				jadStream = this.getAssets().open(jadName);
				// If opening or parsing the jad fails, the error is logged and the MIDlet is still
				// initialized without jad properties.
				common.jad = new JadProperties();
		        common.jad.read(jadStream);
		        jadStream.close();
			}
			catch (Exception e) {
	            Logger.error(e);
	        }
		}
        common.setSuiteName(midletClassName);
		midlet = common.initMIDlet(false);
        // Records the thread that ran onCreate; post and postDelayed treat it as the thread on
        // which tasks may run directly.
        activityThread = Thread.currentThread();
        
        // startApp runs on its own thread so that onCreate returns without waiting for the MIDlet.
        // A MIDletStateChangeException is only printed.
        mainThread = new Thread(new Runnable() {
            public void run() {
                // Just wake up MIDlet
                MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
                if (ma != null) {
                    try {
                        ma.startApp();
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mainThread.start();
	}

	public boolean isActivityThread() {
        return activityThread == Thread.currentThread();
    }
	
	public Thread getActivityThread()	{
		return activityThread;
	}

	@Override
	public IBinder onBind(Intent intent) {
		MicroEmulatorBinder binder = new MicroEmulatorBinder();
		return binder;
	}
	
	public EmulatorContext getEmulatorContext() {
		return emulatorContext;
	}

	@Override
	public void Initialization() {
	}
	
	/**
	 * On the activity thread the task runs synchronously and true is returned; on any other thread
	 * the result is whatever Handler.post returns.
	 */
	public boolean post(Runnable task) {
        boolean result;
        if (getActivityThread() == Thread.currentThread()) {
            task.run();
            result = true;
        } else {
            result = handler.post(task);
        }
        return result;
    }

    /**
     * On the activity thread the delay is ignored and the task runs at once; elsewhere it is
     * queued with the given delay.
     */
    public boolean postDelayed(Runnable task, long delay) {
        boolean result;
        if (getActivityThread() == Thread.currentThread()) {
            task.run();
            result = true;
        } else {
            result = handler.postDelayed(task, delay);
        }
        return result;
    }
    
    public class MicroEmulatorBinder extends Binder{
    	/**
    	 * Stores the caller's MicroEmulator as a side effect and returns this service.
    	 */
    	public MicroEmulatorService getService(MicroEmulator microemulator)	{
    		micro = microemulator;
    		return MicroEmulatorService.this;
    	}
    }
    
    private MicroEmulator micro;

	@Override
	public void start() {
		
		Intent i = new Intent();
		// Only broadcasts an intent with a fixed action; the MIDlet itself was already started in
		// onCreate.
		i.setAction("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_START");
		sendBroadcast(i);

	}
	
	@Override
	public void pause() {
		// A content view that implements AndroidRepaintListener is told to pause first. Then the
		// MIDlet is paused, its display is hidden, and the client removes the game view.
		if (contentView != null)
		{
			if (contentView instanceof AndroidRepaintListener)
			{
				((AndroidRepaintListener)contentView).onPause();
			}
		}
		MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
		if (ma != null) {
			ma.pauseApp();
			ma.getDisplayAccess().hideNotify();
		}
		micro.removeGameView();
		
	}

	@Override
	public void destroy() {
		// Calls onDestroy directly and then broadcasts an intent with a fixed action.
		onDestroy();
		Intent i = new Intent();
		i.setAction("com.fenvinix.VOLUME_OFF");
		sendBroadcast(i);

	}
	
	@Override
	public void resume() {
		
	}
	

	public MicroEmulator getMicroEmulator()	{
		return micro;
	}
	
    public View getContentView() {
        return contentView;
    }

    public void setContentView(View view) {
        contentView = view;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    }
    

	@Override
	public void setNotifyDestroyedImp(NotifyDestroyedImp impl) {
		common.setNotifyDestroyedImp(impl);
	}
    

}
