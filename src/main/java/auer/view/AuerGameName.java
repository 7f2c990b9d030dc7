/*
 * Holds the game's application name as a single public constant.
 */
package auer.view;

public class AuerGameName {
	
	//游戏应用名，请在编译时，修改游戏的jad包清单名称。
	public static final String APP_NAME = "1.30.2_openBomber_Normal.jad";

}
