package unnamed;

public interface GameConfig {
    /**
     * Eight pairs of soft key codes (left, right). KEY_LEFT_SOFT and KEY_RIGHT_SOFT copy row 0, so
     * editing that row changes them too.
     */
    short[][] softKeyTable = {
            { -6, -7 }, { -6, -7 }, { -21, -22 }, { -21, -22 },
            { -21, -22 }, { -21, -22 }, { -7, -6 }, { -6, -7 }
    };
    short KEY_LEFT_SOFT = GameConfig.softKeyTable[0][0];
    short KEY_RIGHT_SOFT = GameConfig.softKeyTable[0][1];

    short[] stageSpawn = { 1, 6, 12 };
    /**
     * Mirrors the first entry of stageSpawn: the loop passes skipped between two scene updates.
     */
    short updateSkip = GameConfig.stageSpawn[0];

    /**
     * Four rectangles of four shorts each, with values within 0..240 by 0..320.
     */
    short[][] regions = { { 0, 300, 33, 320 }, { 216, 309, 240, 320 }, { 0, 0, 33, 20 }, { 216, 0, 240, 11 } };

    /**
     * Twelve stage names, indexed from 0.
     */
    String[] stageNames = {
            "stg01", "stg02", "stg03", "stg04",
            "stg05", "stg06", "stg07", "stg08",
            "stg09", "stg10", "stg11", "stg12"
    };

    short[] menuFrameOrder = { 6, 0, 1, 2, 4, 5 };
    short[] menuPos = { 162, 240 };
    /**
     * Holds {170, 160}, the width and height of the info and help popups, as returned by
     * buildPopupSize when the interface is initialized.
     */
    short[] popupSize = buildPopupSize();

    static short[] buildPopupSize() {
        return new short[] { 170, 160 };
    }

    /** 遊戲資訊顯示用 */
    String[] gameInfoLines = {
            "遊戲名稱：",
            "  ",
            "廠商：",
            "遊戲版本：",
            "gamesite網址：",
            "   ",
            "客服電話：",
            "   02-55501234"
    };

    /** 操作說明 */
    String[] helpLines = {
            "操作說明：",
            "中間鍵:放炸彈",
            "上:往上走",
            "下:往下走",
            "左:往左走",
            "右:往右走",
            "左軟鍵 :系統選單",
            "右軟鍵 or Num9:使用道具",
            "手套:可以推走炸彈",
            "雨衣:固定時間內爆炸無效",
            ""
    };
}
