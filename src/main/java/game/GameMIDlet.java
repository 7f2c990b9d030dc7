/*
 * Entry point of the MIDlet. The constructor stores the instance in a static field so that the
 * static quit() can end the application from anywhere. startApp creates one GameScreen on the
 * MIDlet's display and runs it on its own thread.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet extends MIDlet implements CommandListener {
    
    //MIDlet的静态实例对象
    public static GameMIDlet current;
    private GameScreen gameRunnable;
    public Display display;

	
    public GameMIDlet() {
        super();
        current = this;
    }
    
    /**
     * 退出游戏．
     */
    public static void quit() {
        try {
            current.destroyApp(true);
            current.notifyDestroyed();
            // The field is cleared, so a second quit() throws a NullPointerException inside the
            // try, which is only printed.
            current = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
	/** 
	 * 界面监听按钮.
	 */
    public void commandAction(Command command, Displayable displayable) {
        // Only EXIT commands act, and every other command type is ignored.
        if (command.getCommandType() == Command.EXIT) {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }
    
	
    public void destroyApp(boolean arg0) {

    }

	
    public void pauseApp() {
    	
    }
    

	
    public void startApp() {
		// The platform can call startApp again after pauseApp. The null check makes sure that only
		// the first call builds the screen and starts the thread.
		if(gameRunnable == null){
			display = Display.getDisplay(this);
			gameRunnable = new GameScreen(display);
			
			Thread oThread = new Thread(gameRunnable);
			oThread.start();
		}
	}

}
