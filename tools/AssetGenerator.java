/*
 * Writes every asset the game reads under src/main/assets/: placeholder PNGs (images/), small MIDI
 * files (sounds/) and the binary data files (file/) in the layouts their readers define.
 *
 * Run from the project root:  java tools/AssetGenerator.java
 *
 * The output is deterministic (own PNG and MIDI encoders, fixed seeds), so re-running it gives the
 * same bytes. Art is placeholder: one plain filled shape per frame plus a word or digit.
 *
 * Readers, by format (package unnamed):
 *   TileMap          file/stgNN                 maps
 *   AnimatedSprite   file/ground, brick, pillar tiles
 *   Role             file/role1, monNN, storyNN player, enemies, story illustrations
 *   Item           file/item10, item11 (bombs), item00..item08 (the 9 power-ups, tagged with
 *                    their StageManager names)
 *   Effect        file/eff01                 blast effect
 *   SpriteRenderer   file/newsprite/*_s, file/illu/newsprite/*_s  (Layout, SpriteFrame, ShortTriple)
 *   ImageContent     .../imagecontent/N          (Bounds; optional palette patch for PngImageBuilder)
 *   ObjectList       the frames of all of the above; its records carry the game's rules
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Static helpers only. main runs the sections in a fixed order, and each section builds bytes with
 * Out or an image with strip and writes them at once through write or savePng, which count into
 * written. initFonts must run before any drawing, because pick and text read zh and zhFamily.
 */
public class AssetGenerator {

    /**
     * Relative to the working directory; main refuses to run unless it already exists, while write
     * creates any folders below it.
     */
    static final Path ROOT = Paths.get("src/main/assets");

    // ===================================================================================== tables

    /** Tile size in pixels: ground, brick and pillar frames, and the map grid. */
    static final int TILE = 20;
    /**
     * 13 × 11 = 143 cells: maps writes 143 block bytes and then 143 ground bytes. Its AI 4 check
     * allows at most 35 bricks (35 × 4 = 140 is below 143, while 36 × 4 = 144 is refused).
     */
    static final int MAP_COLS = 13, MAP_ROWS = 11;

    /**
     * The 9 power-ups: StageManager name (the item's powerUpName), word, colour. The item files are
     * item00..item08 in this order: a file may not bear the power-up's own name, since StageManager
     * caches item prototypes and power-up prototypes in one name-keyed cache (a clash throws
     * ClassCastException). item00 and item01 match the held items' icons item00_icon/item01_icon.
     */
    static final String[][] POWERUPS = {
        // tag,        zh,  en,   rgb
        {"Waterproof", "雨", "R",  "f0d020"},  // raincoat, held (RaincoatItem)
        {"Glove",      "手", "G",  "f0a020"},  // pushes bombs, held (GloveItem)
        {"Speedup",    "快", "S+", "40c040"},
        {"Slowdown",   "慢", "S-", "c04040"},
        {"Powerup",    "強", "P+", "40c0a0"},
        {"Powerdown",  "弱", "P-", "c04080"},
        {"IncBomb",    "多", "B+", "4080f0"},
        {"DecBomb",    "少", "B-", "806040"},
        {"OneUp",      "命", "1U", "f060c0"},
    };

    /** Enemy attack kinds (what their attack frames do). */
    enum Attack { NONE, EAT, BOMB10, BOMB11, MELEE }

    /** Enemies: file name, AI routine (Role.speed 1..7), hp, attack, summon on hit, colour, boss. */
    record Enemy(String name, int ai, int hp, Attack attack, String summon, int rgb, boolean boss,
                 int minStep, int maxStep, int bombs) {}

    /**
     * Order sets the ids: sprites gives these sheets imagecontent 10..20 in this order. Each
     * sprite shows the name's number without a leading zero ("mon05" shows 5, "mon10" shows 10).
     * Boss rows get 28 px frames and a shifted draw offset, and summon names another row of this
     * table.
     */
    static final Enemy[] ENEMIES = {
        new Enemy("mon01", 1, 1, Attack.NONE,   null,    0x40b040, false, 1, 1, 0),
        new Enemy("mon02", 2, 1, Attack.NONE,   null,    0x30b0b0, false, 1, 3, 0),
        new Enemy("mon03", 3, 1, Attack.EAT,    null,    0xc08030, false, 1, 1, 0),
        new Enemy("mon04", 4, 1, Attack.BOMB10, null,    0x9050d0, false, 1, 1, 1),
        new Enemy("mon05", 4, 5, Attack.BOMB11, "mon01", 0xc02020, true,  1, 1, 2),
        new Enemy("mon06", 5, 2, Attack.NONE,   null,    0xe070a0, false, 1, 3, 0),
        new Enemy("mon07", 6, 2, Attack.BOMB11, null,    0xe08020, false, 1, 1, 1),
        new Enemy("mon08", 7, 2, Attack.MELEE,  null,    0x808020, false, 1, 1, 0),
        new Enemy("mon09", 7, 8, Attack.MELEE,  "mon02", 0x602080, true,  1, 1, 0),
        new Enemy("mon10", 2, 2, Attack.NONE,   null,    0x20a0e0, false, 1, 3, 0),
        new Enemy("mon11", 6, 10, Attack.BOMB11, "mon07", 0x505050, true, 1, 1, 2),
    };

    /**
     * Stages: music (TileMap musicFile), enemies "name*count", hidden power-ups "name*count", seed, brick
     * %. Stages with an AI 4 enemy keep fewer bricks than a quarter of the cells: BattleAi only lets
     * it lay bombs then.
     */
    record Stage(String music, String[] enemies, String[] items, int seed, int density) {}

    /**
     * Index s becomes file stgNN with NN = s + 1. Density is a percent of the free cells: after 30
     * pillars and 5 open corner cells, 108 remain, so 28 gives about 30 bricks. Stages 4, 5, 6 and
     * 11 hold mon05 or mon04 (AI 4) and all use 28; maps throws if a layout breaks the bound.
     */
    static final Stage[] STAGES = {
        new Stage("bgm1.mid", new String[]{"mon01*3"}, new String[]{"IncBomb*2", "Powerup", "Speedup"}, 11, 45),
        new Stage("bgm1.mid", new String[]{"mon01*2", "mon02*2"}, new String[]{"IncBomb", "Powerup", "Glove", "OneUp"}, 12, 48),
        new Stage("bgm1.mid", new String[]{"mon02*2", "mon03*2"}, new String[]{"IncBomb", "Powerup*2", "Waterproof", "Slowdown"}, 13, 50),
        new Stage("boss.mid", new String[]{"mon05", "mon01"}, new String[]{"IncBomb*2", "Powerup*2", "Speedup", "OneUp"}, 14, 28),
        new Stage("bgm2.mid", new String[]{"mon03*2", "mon04*2"}, new String[]{"Powerup", "Powerdown", "IncBomb", "Glove"}, 21, 28),
        new Stage("bgm2.mid", new String[]{"mon04*2", "mon06*2"}, new String[]{"Speedup", "Slowdown", "IncBomb", "DecBomb", "Waterproof"}, 22, 28),
        new Stage("bgm2.mid", new String[]{"mon06*2", "mon07*2"}, new String[]{"Powerup*2", "IncBomb", "OneUp"}, 23, 54),
        new Stage("boss.mid", new String[]{"mon09", "mon07"}, new String[]{"IncBomb", "Powerup", "Waterproof", "Glove"}, 24, 42),
        new Stage("bgm3.mid", new String[]{"mon07*2", "mon08*2"}, new String[]{"Powerup", "Powerdown", "DecBomb", "IncBomb"}, 31, 52),
        new Stage("bgm3.mid", new String[]{"mon08*2", "mon10*2"}, new String[]{"Speedup", "Slowdown", "Glove", "OneUp"}, 32, 55),
        new Stage("bgm3.mid", new String[]{"mon10*2", "mon04", "mon03"}, new String[]{"IncBomb", "Powerup", "Waterproof"}, 33, 28),
        new Stage("boss.mid", new String[]{"mon11", "mon08"}, new String[]{"IncBomb*2", "Powerup*2", "OneUp", "Waterproof"}, 34, 44),
    };

    /** Story illustrations story01..07: caption words (StoryScene storyFileNames order). */
    static final String[][] STORIES = {
        {"飛行船", "AIRSHIP", "5080d0"},
        {"搗蛋外星人", "ALIENS", "60a040"},
        {"轟炸超人", "HERO", "d06030"},
        {"第一區過關", "WORLD 1", "3090c0"},
        {"第二區過關", "WORLD 2", "9050c0"},
        {"大結局", "THE END", "d0a020"},
        {"失敗了", "FAILED", "707070"},
    };

    // Damage and pick-up masks. Role.level says who an actor is, Role.statusFlags what can reach it:
    // bit 1 enemy contact (Role.hitMask), bit 2 blasts (eff01 hitMask), bit 4 power-ups (Item.hitMask).
    static final int LEVEL_PLAYER = 1, LEVEL_ENEMY = 2;
    /**
     * The player's statusFlags come to 1 | 2 | 4 = 7. An enemy keeps only 2 and writes
     * MASK_CONTACT into its startX field. The blast writes MASK_BLAST as its hitMask, and
     * power-ups write MASK_PICKUP.
     */
    static final int MASK_CONTACT = 1, MASK_BLAST = 2, MASK_PICKUP = 4;

    // Player sprite frames (file/newsprite/role1_s).
    static final int P_IDLE = 0, P_WALK = 3, P_ATK = 6, P_FLASH = 7, P_DIE = 8, P_PUSH = 9, P_KICK = 12, P_FRAMES = 15;
    // Enemy sprite frames (file/newsprite/monNN_s).
    static final int E_IDLE = 0, E_WALK = 3, E_ATK = 6, E_FLASH = 7, E_DIE = 8, E_FRAMES = 9;
    /**
     * Index d is both the offset added to a frame constant (P_IDLE + d) and the value passed to
     * trigger and action, so the per-direction lists and the frame order must stay aligned.
     */
    static final String[] DIRS = {"dn", "up", "sd"}; // action index 0 down, 1 up, 2 side (faces left)

    // ===================================================================================== main

    public static void main(String[] args) throws Exception {
        // Set before initFonts first touches GraphicsEnvironment, so the drawing needs no display.
        System.setProperty("java.awt.headless", "true");
        // Checked first because write creates missing folders; run from elsewhere, it would build
        // a new tree there.
        if (!Files.isDirectory(ROOT)) throw new IllegalStateException("run from the project root: " + ROOT + " missing");
        // Must come first, since every pick and text call depends on zh and zhFamily.
        initFonts();

        // The sections share no output, and each writes its own files. Their ids must not clash:
        // sprites takes 1, 10..20 and 30..34, and stories takes 40..46.
        screens();
        hud();
        tilesAndStrips();
        sprites();
        tiles();
        maps();
        roles();
        items();
        effects();
        stories();
        sounds();
        // written counts every file; the note says when pick chose the English words.
        System.out.println("wrote " + written + " files under " + ROOT + (zh ? "" : " (no CJK font: English words)"));
    }

    // ===================================================================================== screens

    static void screens() throws IOException {
        // LogoScreen: 17 frames side by side.
        savePng("images/logo.png", strip(80, 40, 17, false, (g, i, w, h) -> {
            // r = 10 + 2i runs from 10 to 42, and the oval is 4r by 2r. At frame 5 (r = 20) it
            // fills the 80 × 40 frame exactly, and later frames are cut by strip's clip.
            int r = 10 + i * 2;
            fillOval(g, 0x2060c0 + i * 0x000404, w / 2 - r * 2, h / 2 - r, r * 4, r * 2);
            // From frame 6 on, the word is drawn over the oval.
            if (i >= 6) text(g, "fenvinix", 0, 0, w, h, 0xffffff, 11, true);
        }));

        // TitleScreen / StageMapScreen backdrop, banner, clouds, ground (2 frames down), arrows.
        savePng("images/title_bk.png", solid(240, 273, 0x9fd8f8));
        // A 240 × 70 banner: a block inset at 10, 8, holding the large title word above the
        // smaller name.
        BufferedImage title = img(240, 70);
        Graphics2D g = gfx(title);
        fillRect(g, 0x1850a0, 10, 8, 220, 56);
        text(g, pick("轟炸超人", "BOMBER"), 10, 8, 220, 36, 0xffe040, 24, true);
        text(g, "openBomber", 10, 40, 220, 22, 0xffffff, 12, true);
        savePng("images/title.png", title);
        // Three cloud ovals of different size and shade.
        savePng("images/title_c1.png", oval(60, 24, 0xffffff));
        savePng("images/title_c2.png", oval(40, 16, 0xf4f4f4));
        savePng("images/title_c3.png", oval(50, 20, 0xfafafa));
        // Two frames stacked to 240 × 80; only frame 1 carries the key hint, and frame 0 is plain
        // ground.
        savePng("images/title_dn.png", strip(240, 40, 2, true, (gg, i, w, h) -> {
            fillRect(gg, 0x50a030, 0, 0, w, h);
            if (i == 1) text(gg, pick("中間鍵:開始  右軟鍵:返回", "FIRE:PLAY  RSOFT:BACK"), 0, 0, w, h, 0xffffff, 12, false);
        }));
        // Menu wheel: 7 frames down, frame = GameConfig.menuFrameOrder value.
        String[][] menu = {
            {"開始遊戲", "START"}, {"繼續遊戲", "CONTINUE"}, {"音量設定", "OPTIONS"}, {"遊戲說明", "HELP"},
            {"關於遊戲", "ABOUT"}, {"官方網站", "WEBSITE"}, {"離開遊戲", "EXIT"}};
        // Frame i draws menu[i], stacked at 60 × 18 each (60 × 126 in all). So frame 1 is the
        // continue entry, 2 the options and 4 the about entry, the ones the menu tests select.
        savePng("images/title_menu.png", strip(60, 18, 7, true, (gg, i, w, h) -> {
            fillRect(gg, 0xf8f0c0, 0, 0, w, h);
            text(gg, pick(menu[i][0], menu[i][1]), 0, 0, w, h, 0x803010, 12, false);
        }));
        savePng("images/title_arr.png", triangle(8, 12, 0xe04020, 'R'));

        // StageMapScreen stage map.
        BufferedImage smap = img(150, 160);
        g = gfx(smap);
        fillRect(g, 0xd8c890, 0, 0, 150, 160);
        savePng("images/smap_bk.png", smap);
        savePng("images/smap_head.png", strip(22, 24, 4, false, (gg, i, w, h) -> {
            // Frame 0 is the player's head, and frames 1..3 read "B1".."B3" in the colours of
            // mon05, mon09 and mon11. Slot 0 of the colour array is never read, because i == 0
            // takes the other branch.
            fillOval(gg, i == 0 ? 0x3070e0 : new int[]{0, 0xc02020, 0x602080, 0x505050}[i], 1, 1, w - 2, h - 2);
            text(gg, i == 0 ? pick("我", "P") : "B" + i, 0, 0, w, h, 0xffffff, 11, false);
        }));
        savePng("images/q.png", strip(12, 14, 4, false, (gg, i, w, h) -> {
            // Four 12 × 14 frames in one row, each a different colour behind a question mark.
            fillRect(gg, new int[]{0xe04040, 0xe0a040, 0x40a0e0, 0x40c040}[i], 0, 0, w, h);
            text(gg, "?", 0, 0, w, h, 0xffffff, 11, true);
        }));
        savePng("images/smap_s.png", oval(10, 10, 0xc03020));
        savePng("images/smap_b.png", oval(14, 14, 0x8020a0));
        BufferedImage slogo = img(120, 24);
        g = gfx(slogo);
        fillRect(g, 0x1850a0, 0, 0, 120, 24);
        text(g, pick("關卡地圖", "STAGE MAP"), 0, 0, 120, 24, 0xffffff, 14, false);
        savePng("images/smap_logo.png", slogo);

        // StoryScene / OptionPanel arrows: frame 0 up, frame 1 down.
        savePng("images/arrow_small.png", strip(10, 10, 2, false, (gg, i, w, h) -> triangle(gg, 0, 0, w, h, 0xe04020, i == 0 ? 'U' : 'D')));
        BufferedImage again = img(120, 20);
        g = gfx(again);
        fillRect(g, 0x1850a0, 0, 0, 120, 20);
        text(g, pick("再玩一次?", "AGAIN?"), 0, 0, 120, 20, 0xffffff, 12, false);
        savePng("images/again.png", again);
        // Yes/no, 4 frames down: 0 yes, 1 no, 2 yes selected, 3 no selected (both readers agree).
        savePng("images/yn.png", yesNo(24, 16));
        savePng("images/yesno.png", yesNo(28, 16));

        // OptionPanel: frame, 8 item rows (4 plain then 4 highlighted), messages, volume.
        savePng("images/ing_menu.png", solid(140, 80, 0x2a4a80));
        String[][] items = {{"繼續遊戲", "RESUME"}, {"音量調整", "VOLUME"}, {"操作說明", "HELP"}, {"回主選單", "QUIT"}};
        // Rows 0..3 are the plain entries and rows 4..7 the same entries highlighted, so row i
        // shows items[i % 4]; row 5 is the highlighted volume entry. Each band is drawn 1 px in
        // from top and bottom, which leaves transparent lines between entries.
        savePng("images/ing_menuw.png", strip(90, 18, 8, true, (gg, i, w, h) -> {
            boolean sel = i >= 4;
            fillRect(gg, sel ? 0xffd040 : 0x6080b0, 0, 1, w, h - 2);
            text(gg, pick(items[i % 4][0], items[i % 4][1]), 0, 0, w, h, sel ? 0x802000 : 0xffffff, 12, false);
        }));
        String[][] msgs = {{"開啟音效?", "SOUND ON?"}, {"回到主選單?", "QUIT TO TITLE?"}};
        // Two prompts stacked: frame 0 is the sound question and frame 1 the quit question.
        savePng("images/msg.png", strip(100, 30, 2, true, (gg, i, w, h) -> {
            fillRect(gg, 0xf8f0c0, 0, 2, w, h - 4);
            text(gg, pick(msgs[i][0], msgs[i][1]), 0, 0, w, h, 0x803010, 12, false);
        }));
        // The word sits in the top 18 px; the rest of the panel is left plain.
        BufferedImage vol = img(100, 40);
        g = gfx(vol);
        fillRect(g, 0xf8f0c0, 0, 0, 100, 40);
        text(g, pick("音量", "VOL"), 0, 0, 100, 18, 0x803010, 12, false);
        savePng("images/volume.png", vol);
        savePng("images/volume_mark.png", strip(10, 14, 5, false, (gg, i, w, h) -> {
            // Bars 4, 6, 8, 10 and 12 px tall rise from the bottom of a 14 px frame, and the
            // colour moves from green to yellow in steps of 25 %.
            int bar = 4 + i * 2;
            fillRect(gg, mix(0x20a040, 0xf0e020, i * 25), 1, h - bar, w - 2, bar);
        }));
    }

    static BufferedImage yesNo(int w, int h) {
        // words[i % 2] picks the word, so frames 0 and 2 say yes and frames 1 and 3 say no.
        String[][] words = {{"是", "YES"}, {"否", "NO"}};
        return strip(w, h, 4, true, (g, i, fw, fh) -> {
            // Frames 2 and 3 are the selected pair: yellow, with dark text one point larger.
            boolean sel = i >= 2;
            fillRect(g, sel ? 0xffd040 : 0x8090a0, 0, 1, fw, fh - 2);
            text(g, pick(words[i % 2][0], words[i % 2][1]), 0, 0, fw, fh, sel ? 0x802000 : 0xffffff, sel ? 12 : 11, false);
        });
    }

    // ===================================================================================== HUD

    static void hud() throws IOException {
        // StageScreen: top strip with the labels the numbers sit after, bottom strip with the soft keys.
        BufferedImage up = img(240, 36);
        Graphics2D g = gfx(up);
        fillRect(g, 0x203050, 0, 0, 240, 36);
        text(g, pick("關卡", "STG"), 40, 1, 30, 14, 0xffffff, 11, false);
        text(g, "-", 80, 1, 10, 14, 0xffffff, 11, false);
        text(g, "HP", 2, 16, 24, 14, 0xff8080, 11, false);
        text(g, pick("彈", "B"), 68, 16, 14, 14, 0x80ff80, 11, false);
        text(g, pick("命", "L"), 134, 16, 14, 14, 0xff8080, 11, false);
        text(g, pick("速", "S"), 164, 16, 14, 14, 0xff8080, 11, false);
        text(g, pick("力", "P"), 193, 16, 14, 14, 0xff8080, 11, false);
        savePng("images/ing_up.png", up);
        // A bottom strip with the two soft-key words in its leftmost and rightmost 50 px.
        BufferedImage dn = img(240, 20);
        g = gfx(dn);
        fillRect(g, 0x203050, 0, 0, 240, 20);
        text(g, pick("選單", "MENU"), 0, 0, 50, 20, 0xffffff, 12, false);
        text(g, pick("道具", "ITEM"), 190, 0, 50, 20, 0xffffff, 12, false);
        savePng("images/ing_dn.png", dn);

        // Three 20 × 20 icons, for no item and the two held items, in the raincoat and glove
        // colours of POWERUPS.
        savePng("images/itemNo_icon.png", icon(0x606060, pick("無", "-")));
        savePng("images/item00_icon.png", icon(0xf0d020, pick("雨", "R")));
        savePng("images/item01_icon.png", icon(0xf0a020, pick("手", "G")));
        // Digits 0..9 in one row of 7 × 10 frames, once in red and once in green.
        savePng("images/num_r.png", digits(0xff5050, 0, 10));
        savePng("images/num_g.png", digits(0x50ff50, 0, 10));
        savePng("images/ing_stage.png", digits(0xffffff, 1, 4)); // frames show 1..4
        // Frame 0 is a red heart and frame 1 the grey empty one.
        savePng("images/heart.png", strip(10, 10, 2, false, (gg, i, w, h) -> fillOval(gg, i == 0 ? 0xf03040 : 0x606060, 0, 0, w, h)));
        // Boss life bar: 27 x 2 frames of 2 px: 0 left end, 1..25 full, 28..52 empty, 53 right end.
        savePng("images/b_bar.png", strip(2, 4, 54, (gg, i, w, h) -> {
            // With 27 columns the 54 frames form two rows, 54 × 8 px in all. Frames 0 and 53 are
            // white, 1..26 red and 27..52 grey, so frame 27 starts the second row.
            int c = (i == 0 || i == 53) ? 0xffffff : (i >= 1 && i <= 26) ? 0xf03030 : 0x404040;
            fillRect(gg, c, 0, 0, w, h);
        }, 27));
        savePng("images/start.png", banner(pick("開始!", "START"), 0x2080e0));
        savePng("images/clear.png", banner(pick("過關!", "CLEAR"), 0x20a040));
        savePng("images/fail.png", banner(pick("失敗...", "FAIL"), 0xc02020));
    }

    /**
     * An 18 × 18 fill inside a 20 × 20 image, leaving a 1 px transparent border.
     */
    static BufferedImage icon(int rgb, String word) {
        BufferedImage i = img(20, 20);
        Graphics2D g = gfx(i);
        fillRect(g, rgb, 1, 1, 18, 18);
        text(g, word, 0, 0, 20, 20, 0x202020, 12, false);
        return i;
    }

    static BufferedImage digits(int rgb, int first, int n) {
        // Frame i draws first + i, so digits(rgb, 1, 4) shows 1..4 and digits(rgb, 0, 10) shows
        // 0..9.
        return strip(7, 10, n, false, (g, i, w, h) -> text(g, String.valueOf(first + i), 0, 0, w, h, rgb, 10, true));
    }

    static BufferedImage banner(String word, int rgb) {
        BufferedImage i = img(140, 40);
        Graphics2D g = gfx(i);
        fillRect(g, rgb, 0, 0, 140, 40);
        // A bold 22-point word, which text shrinks if it does not fit.
        text(g, word, 0, 0, 140, 40, 0xffffff, 22, true);
        return i;
    }

    // ===================================================================================== map art

    static void tilesAndStrips() throws IOException {
        // Tile sheet for AnimatedSprite: 0 ground, 1 ground (alt), 2 brick, 3 brick breaking, 4 pillar.
        savePng("images/tile.png", strip(TILE, TILE, 5, false, (g, i, w, h) -> {
            // Frame i of five 20 px tiles in one row; tile() writes 5 columns and 1 row to match.
            switch (i) {
                case 0 -> fillRect(g, 0xe8d8a0, 0, 0, w, h);
                case 1 -> fillRect(g, 0xe0d098, 0, 0, w, h);
                // Brick: a dark rim 2 px wide around a lighter face.
                case 2 -> { fillRect(g, 0x7a4a20, 0, 0, w, h); fillRect(g, 0xb07040, 2, 2, w - 4, h - 4); }
                // Breaking brick: the same rim around a paler face, inset 5 px.
                case 3 -> { fillRect(g, 0x7a4a20, 0, 0, w, h); fillRect(g, 0xf0c090, 5, 5, w - 10, h - 10); }
                // Frame 4 is the pillar, in greys.
                default -> { fillRect(g, 0x505860, 0, 0, w, h); fillRect(g, 0x8890a0, 2, 2, w - 4, h - 4); }
            }
        }));
        // BattleMap strips: the top one is cut into 50 px wide frames, the side one into 70 px tall ones.
        savePng("images/bk_top.png", strip(50, 70, 5, false, (g, i, w, h) -> fillRect(g, i % 2 == 0 ? 0x3c8c3c : 0x358035, 0, 0, w, h)));
        // Three 50 × 70 frames stacked to 50 × 210, alternating two greens; the top strip above
        // lays its five frames side by side, 250 × 70.
        savePng("images/bk_side.png", strip(50, 70, 3, true, (g, i, w, h) -> fillRect(g, i % 2 == 0 ? 0x2f7a2f : 0x3c8c3c, 0, 0, w, h)));
    }

    // ===================================================================================== sprites

    /** Sheets under images/man/, their imagecontent and renderers under file/newsprite/. */
    static void sprites() throws IOException {
        // Player: 15 frames.
        sheet("role1", "file/newsprite/", 1, 20, 20, P_FRAMES, new int[]{P_FLASH},
            (g, i, w, h) -> roleFrame(g, i, w, h, 0x3070e0, pick("我", "P"), true));
        // Enemies take imagecontent ids 10, 11 and so on in ENEMIES order, ending at 20 for mon11.
        int id = 10;
        for (Enemy e : ENEMIES) {
            // Bosses use 28 px frames, matching the larger draw offsets that enemy() gives them.
            int size = e.boss ? 28 : 20;
            String word = e.name.substring(3).replaceFirst("^0", "");
            // E_FLASH is listed as solid, so the renderer flags that frame for the white
            // silhouette.
            sheet(e.name, "file/newsprite/", id++, size, size, E_FRAMES, new int[]{E_FLASH},
                (g, i, w, h) -> roleFrame(g, i, w, h, e.rgb, word, false));
        }
        // Bombs: item10 plain, item11 the same PNG with a patched palette (PngImageBuilder).
        Png bomb = savePng("images/man/bomb.png", strip(20, 20, 2, false, (g, i, w, h) -> {
            // Both frames share the body; only the top spark differs, white in frame 0 and
            // orange-red in frame 1.
            fillOval(g, 0x304080, 2, 3, 16, 16);
            fillRect(g, i == 0 ? 0xf0f0f0 : 0xff4020, 9, 0, 3, 4);
        }));
        // Content 30 carries no patch; item10's renderer uses it.
        imageContent("file/newsprite/imagecontent/30", "bomb.png", regions(20, 20, 2), null, null);
        // Same picture, body and spark recoloured: the patch replaces the whole PLTE data.
        byte[] plte = bomb.plte.clone();
        // recolour needs the exact body and spark colours in the palette; it rewrites the first
        // opaque entry of each and throws if either is missing. The clone leaves bomb.plte as
        // written in the PNG.
        recolour(plte, bomb.palette, 0x304080, 0xa02020);
        recolour(plte, bomb.palette, 0xff4020, 0xffe000);
        // Offset 41 is where the PLTE data begins in every file encode writes; the patch is the
        // full PLTE data, one RGB triple per index.
        imageContent("file/newsprite/imagecontent/31", "bomb.png", regions(20, 20, 2), Png.PLTE_DATA_OFFSET, plte);
        // Both renderers point at the same PNG; item11 differs only through content 31's patch.
        renderer("file/newsprite/item10_s", 20, 20, 30, 2, new int[0]);
        renderer("file/newsprite/item11_s", 20, 20, 31, 2, new int[0]);
        // Power-ups, one frame each in POWERUPS order.
        sheet("pow", "file/newsprite/", 32, 20, 20, POWERUPS.length, new int[0], (g, i, w, h) -> {
            // Frame i draws POWERUPS[i], and powerUp() shows the same frame i for item file i.
            fillRect(g, Integer.parseInt(POWERUPS[i][3], 16), 2, 2, 16, 16);
            text(g, pick(POWERUPS[i][1], POWERUPS[i][2]), 0, 0, w, h, 0x202020, 11, false);
        });
        // Blast: 0 up end, 1 down end, 2 vertical arm, 3 left end, 4 horizontal arm, 5 centre; 6..11 fading.
        sheet("eff01", "file/newsprite/", 33, 20, 20, 12, new int[0], (g, i, w, h) -> {
            // Frames 0..5 are the bright pieces and 6..11 their pale fading copies; i % 6 picks
            // the shape, so frame 9 is the pale left end.
            int c = i < 6 ? 0x30a0ff : 0xa8dcff;
            switch (i % 6) {
                // End pieces stop 3 px short of the cell edge on their outer side and reach the
                // inner edge where they meet an arm; arms span the full 20 px.
                case 0 -> fillRect(g, c, 5, 3, 10, 17);
                case 1 -> fillRect(g, c, 5, 0, 10, 17);
                case 2 -> fillRect(g, c, 5, 0, 10, 20);
                case 3 -> fillRect(g, c, 3, 5, 17, 10);
                case 4 -> fillRect(g, c, 0, 5, 20, 10);
                // The centre piece is a circle inset 1 px.
                default -> fillOval(g, c, 1, 1, 18, 18);
            }
        });
        // Raincoat overlay drawn under the player while RaincoatItem runs.
        sheet("eff02", "file/newsprite/", 34, 14, 8, 2, new int[0], (g, i, w, h) -> fillOval(g, i == 0 ? 0xf0d020 : 0xf0a020, 0, 0, w, h));
    }

    /** Sprite sheet: PNG in images/man/, imagecontent/id, renderer name_s; one region and one layer per frame. */
    static void sheet(String name, String dir, int id, int w, int h, int n, int[] solid, Painter p) throws IOException {
        // The strip is horizontal, so regions(w, h, n) can place frame i at x = i × w.
        savePng("images/man/" + name + ".png", strip(w, h, n, false, p));
        // The same id names the imagecontent file and is written into the renderer as its image
        // id, which links the two.
        imageContent(dir + "imagecontent/" + id, name + ".png", regions(w, h, n), null, null);
        renderer(dir + name + "_s", w, h, id, n, solid);
    }

    static void roleFrame(Graphics2D g, int i, int w, int h, int rgb, String word, boolean player) {
        // dir also chooses the direction mark below; -1 draws no mark.
        int dir;   // 0 down, 1 up, 2 side (facing left), -1 none
        int body = rgb;
        // Player frames are 0..2 idle, 3..5 walk (30 % lighter), 6 attack, 7 flash, 8 death in
        // grey, 9..11 push and 12..14 kick, the last two sets tinted 50 %. For example, frame 10
        // is the upward push (10 − P_PUSH = 1).
        if (player) {
            if (i < 3) dir = i;
            else if (i < 6) { dir = i - 3; body = mix(rgb, 0xffffff, 30); }
            else if (i == P_ATK) { dir = 0; body = mix(rgb, 0xff8000, 50); }
            else if (i == P_FLASH) { dir = 0; }
            else if (i == P_DIE) { dir = -1; body = 0x909090; }
            else if (i < P_KICK) { dir = i - P_PUSH; body = mix(rgb, 0xa000c0, 50); }
            else { dir = i - P_KICK; body = mix(rgb, 0x00c000, 50); }
        } else {
            // Enemy frames are 0..2 idle, 3..5 walk, 6 attack with a red tint, 7 flash and 8 death
            // in grey.
            if (i < 3) dir = i;
            else if (i < 6) { dir = i - 3; body = mix(rgb, 0xffffff, 30); }
            else if (i == E_ATK) { dir = 0; body = mix(rgb, 0xff0000, 50); }
            else if (i == E_FLASH) { dir = 0; }
            else { dir = -1; body = 0x909090; }
        }
        // The body fills the frame except for a 1 px rim.
        fillOval(g, body, 1, 1, w - 2, h - 2);
        // The mark is a fifth of the width thick and twice that long: 4 px on 20 px frames, 5 px
        // on 28 px boss frames.
        int m = w / 5;
        // Down marks the bottom edge, up the top edge and side the left edge, since side frames
        // face left.
        if (dir == 0) fillRect(g, 0x202020, w / 2 - m, h - 2 - m, 2 * m, m);
        if (dir == 1) fillRect(g, 0x202020, w / 2 - m, 2, 2 * m, m);
        if (dir == 2) fillRect(g, 0x202020, 2, h / 2 - m, m, 2 * m);
        // Side frames are drawn mirrored when facing right, so they carry no word.
        if (dir != 2) text(g, word, 0, 0, w, h, 0xffffff, w > 20 ? 13 : 10, true);
    }

    // ===================================================================================== tiles

    static void tiles() throws IOException {
        // AnimatedSprite: image, columns, rows, countdown, width, height, offsets, mirror, 3 name lists, actions.
        // Collision boxes are 19 wide: Rect.intersects is inclusive, so they cover exactly 20 px.
        tile("ground", 0, List.of(act("g", fr(0, 0))), List.of("g"), List.of());
        // A brick takes one blast (countdown 1), then plays its finish frames and is removed.
        tile("brick", 1, List.of(act("b", fr(0, 2)), act("b_break", fr(3, 3), fr(3, 3))), List.of("b"), List.of("b_break"));
        // A pillar never breaks (countdown 0).
        tile("pillar", 0, List.of(act("p", fr(0, 4))), List.of("p"), List.of());
    }

    static void tile(String name, int countdown, List<Act> acts, List<String> idle, List<String> finish) throws IOException {
        // Byte fields come first, then three name lists, then the actions, in the order written
        // below.
        Out o = new Out();
        o.utf("tile.png");
        // Matches tile.png's five frames in one row.
        o.b(5); o.b(1);                 // columns, rows of the sheet
        // How many blasts the tile takes: the brick passes 1, and ground and pillar pass 0.
        o.b(countdown);
        o.b(TILE - 1); o.b(TILE - 1);   // collision width, height
        o.b(0); o.b(0);                 // draw offsets
        o.b(0);                         // mirror
        // Idle list first, finish list second; the brick's break action sits in the finish list,
        // two frames of hold 3, 8 ticks in all.
        names(o, idle);
        names(o, finish);
        names(o, List.of());            // extra set unused
        actions(o, acts);
        write("file/" + name, o);
    }

    // ===================================================================================== maps

    static void maps() throws IOException {
        // STAGES[s] becomes stg(s + 1), zero padded, so s = 0 gives stg01.
        for (int s = 0; s < STAGES.length; s++) {
            Stage st = STAGES[s];
            Out o = new Out();
            // Grid size first; each layer below is then 13 × 11 bytes, row by row.
            o.b(MAP_COLS); o.b(MAP_ROWS);
            o.b(0);                                   // no randomLayout: the block layer is used as written
            counted(o, Arrays.stream(st.items).map(AssetGenerator::itemEntry).toArray(String[]::new)); // itemNames: hidden items and how many
            counted(o, st.enemies);                   // enemyNames: enemies and how many
            names(o, List.of("bk_top.png", "bk_side.png")); // scroll strip, column strip
            names(o, List.of("ground"));              // ground tiles (groundLayer indexes these)
            names(o, List.of("brick", "pillar"));     // blocks (blockLayer); [0] is also a bomb's hidden tile
            o.utf(st.music);                          // musicFile: the stage music under /sounds/
            // Built before the checks, so a refused stage throws before its own file is written,
            // while earlier stages are already on disk.
            byte[][] blocks = layout(st.seed, st.density);
            int bricks = 0, items = 0;
            // Counts brick cells (0) only; pillars (1) and empty cells (-1) hide nothing.
            for (byte[] row : blocks) for (byte b : row) if (b == 0) bricks++;
            // "IncBomb*2" counts as 2 and a bare name as 1, so stage 1 hides 2 + 1 + 1 = 4 items.
            for (String it : st.items) items += it.contains("*") ? Integer.parseInt(it.split("\\*")[1]) : 1;
            // AI 4 belongs to mon04 and mon05, so a stage naming either is held to the brick
            // bound.
            boolean ai4 = Arrays.stream(st.enemies).anyMatch(n -> enemy(n.split("\\*")[0]).ai == 4);
            // Every hidden item needs its own brick, and with AI 4 present, bricks × 4 must stay
            // below 143.
            if (items > bricks || (ai4 && bricks * 4 >= MAP_COLS * MAP_ROWS))
                throw new IllegalStateException("stage " + (s + 1) + ": " + bricks + " bricks for " + items + " items" + (ai4 ? ", AI 4" : ""));
            // Empty (-1) becomes 0, a brick 1 and a pillar 2.
            for (byte[] row : blocks) for (byte b : row) o.b(b + 1);   // stored +1: 0 empty
            // Every cell gets 1, which is ground index 0 once the +1 is taken off, matching the
            // one-name ground list.
            for (int r = 0; r < MAP_ROWS; r++) for (int c = 0; c < MAP_COLS; c++) o.b(1); // ground 0
            write(String.format("file/stg%02d", s + 1), o);
        }
    }

    /** Pillars on odd rows and columns, bricks by a fixed LCG, start corner left open. -1 empty, 0 brick, 1 pillar. */
    static byte[][] layout(int seed, int density) {
        byte[][] m = new byte[MAP_ROWS][MAP_COLS];
        // The seed is scaled by a large odd multiplier in long arithmetic, so nearby seeds such as
        // 11, 12 and 13 start far apart.
        long x = seed * 2654435761L;
        for (int r = 0; r < MAP_ROWS; r++) {
            for (int c = 0; c < MAP_COLS; c++) {
                // One LCG step per cell, pillars and corner cells included, so each cell's roll
                // depends only on its position and the seed.
                x = (x * 6364136223846793005L + 1442695040888963407L);
                // The top 31 bits of the state, taken mod 100, give 0..99, and roll < density
                // makes a brick; density 45 therefore makes about 45 % of the free cells bricks.
                int roll = (int) ((x >>> 33) % 100);
                // An odd row and odd column make a pillar, 30 in all (5 rows × 6 columns). This
                // test comes first, so (1, 1) is a pillar even though r + c = 2; the other cells
                // with r + c ≤ 2 stay empty: (0,0), (0,1), (0,2), (1,0) and (2,0).
                if (r % 2 == 1 && c % 2 == 1) m[r][c] = 1;
                else if (r + c <= 2) m[r][c] = -1;
                else m[r][c] = (byte) (roll < density ? 0 : -1);
            }
        }
        return m;
    }

    /** "Powerup*2" becomes "item04*2". */
    static String itemEntry(String e) {
        // Splits off the count, so "Glove" gives "item01" and "IncBomb*2" gives "item06*2"; an
        // unknown tag throws from itemFile.
        String[] p = e.split("\\*");
        return itemFile(p[0]) + (p.length > 1 ? "*" + p[1] : "");
    }

    static Enemy enemy(String name) {
        // A linear search; a misspelled enemy in STAGES stops the run with its name.
        for (Enemy e : ENEMIES) if (e.name.equals(name)) return e;
        throw new IllegalArgumentException(name);
    }

    static void counted(Out o, String[] entries) throws IOException {
        // A count byte, then for each entry its name and a count byte: "mon01*3" writes "mon01"
        // and 3, and a bare "mon05" writes 1.
        o.b(entries.length);
        for (String e : entries) {
            String[] p = e.split("\\*");
            o.utf(p[0]);
            o.b(p.length > 1 ? Integer.parseInt(p[1]) : 1);
        }
    }

    // ===================================================================================== roles

    static void roles() throws IOException {
        // The player first, then one file/monNN per ENEMIES row.
        player();
        for (Enemy e : ENEMIES) enemy(e);
    }

    static final class RoleSpec {
        /**
         * The defaults fit 20 px frames: a 15 × 15 body drawn at −2, −3, life 1, one step, cap 1
         * and range 2.
         */
        String res; int w = 15, h = 15, ox = -2, oy = -3, level, defense, life = 1, dur = 1, facing = 0;
        int minStep = 1, maxStep = 1, cap = 1, range = 2, ai, startX, scale = 1, status;
        /**
         * The hit box starts at 1, 1 and is 13 × 13; the enemies' offset(1, 1) records return it
         * to this corner.
         */
        int[] hit = {1, 1, 13, 13};
        List<List<String>> slots = new ArrayList<>();
        List<Act> acts = new ArrayList<>();
    }

    /** Role: resource name, 2 bytes, size, offsets, level..facing, steps, cap, range, AI, startX, scale, flags, hit box, 7 lists, actions. */
    static void writeRole(String file, RoleSpec r) throws IOException {
        Out o = new Out();
        o.utf(r.res);
        o.b(0); o.b(0);
        // Width and height are shorts, while offsets and the level..range fields are bytes, so an
        // offset can go down to −128.
        o.s(r.w); o.s(r.h);
        o.b(r.ox); o.b(r.oy);
        o.b(r.level); o.b(r.defense); o.b(r.life); o.b(r.dur);
        o.b(r.facing);
        o.b(r.minStep); o.b(r.maxStep); o.b(r.cap); o.b(r.range); o.b(r.ai);
        // startX, scale and status as shorts; scale stays 1 unless a caller changes it.
        o.s(r.startX); o.s(r.scale); o.s(r.status);
        for (int v : r.hit) o.s(v);
        // Exactly seven lists; for the player they are idle, walk, attack, hit, no-life, glove and
        // skill.
        if (r.slots.size() != 7) throw new IllegalStateException(file + ": 7 action lists");
        for (List<String> l : r.slots) names(o, l);
        actions(o, r.acts);
        write(file, o);
    }

    /**
     * The player. Walk frames end in an ActionRecord: StageScreen sets StageManager.mode = 1 on every
     * key poll (every second tick, the same tick the walk's second frame runs), so once the key is
     * released the record runs and plays the kick (skill) of that direction, whose KickRecord kicks a
     * bomb the player still stands on, and then idles.
     */
    static void player() throws IOException {
        RoleSpec r = new RoleSpec();
        r.res = "role1_s";
        r.level = LEVEL_PLAYER; r.defense = 0;
        r.life = 3; r.dur = 3;                     // hearts
        r.minStep = 2; r.maxStep = 5;              // Speedup raises the step up to 5
        r.cap = 8;                                 // IncBomb raises the bomb count up to 8
        r.range = 2;                               // blast reaches 1 cell; Powerup adds one (2..6)
        r.ai = 0; r.startX = 0;
        // 7: enemy contact, blasts and power-ups all reach the player.
        r.status = MASK_CONTACT | MASK_BLAST | MASK_PICKUP;
        int[] kick = {2, 8, 4};                    // KickRecord codes: down, up, side (4, or 6 when facing right)
        List<String> idle = new ArrayList<>(), walk = new ArrayList<>(), jump = new ArrayList<>(), push = new ArrayList<>(), skill = new ArrayList<>();
        for (int d = 0; d < 3; d++) {
            String n = DIRS[d];
            // Names are prefix plus direction, so "w_sd" is the side walk, and each list's index
            // equals d.
            idle.add("i_" + n); walk.add("w_" + n); jump.add("h_" + n); push.add("p_" + n); skill.add("k_" + n);
            r.acts.add(act("i_" + n, fr(0, P_IDLE + d)));
            // The walk shows frame 3 + d, then the idle frame carrying action(6, d), which plays
            // entry d of slot 6, the skill "k_" + dir, when mode is 0.
            r.acts.add(act("w_" + n, fr(0, P_WALK + d), fr(0, P_IDLE + d, action(6, d))));
            // Hit: the GetHurt grace (GetHurtBehavior: no damage for 30 ticks, blinking), then idle.
            r.acts.add(act("h_" + n, fr(0, P_FLASH), fr(0, P_FLASH, namedString("GetHurt")), fr(2, P_IDLE + d),
                fr(2, P_FLASH), fr(2, P_IDLE + d), fr(0, P_IDLE + d, trigger(0, d))));
            // Glove push (GloveItem plays death 1..3).
            r.acts.add(act("p_" + n, fr(0, P_PUSH + d), fr(6, P_PUSH + d), fr(0, P_IDLE + d, trigger(0, d))));
            // The KickRecord rides on the second frame; the pose is then held 4 ticks (hold 3),
            // and trigger(0, d) plays idle entry d of slot 0.
            r.acts.add(act("k_" + n, fr(0, P_KICK + d), fr(0, P_KICK + d, byteRec(kick[d])), fr(3, P_KICK + d), fr(0, P_IDLE + d, trigger(0, d))));
        }
        // Lay a bomb: the SpawnItemRecord runs for exactly one tick.
        r.acts.add(act("atk", fr(0, P_ATK), fr(0, P_ATK, label("item10")), fr(3, P_ATK), fr(0, P_IDLE, trigger(0, 0))));
        // Death: dead (keys stop), a pause, hidden, then RemoveRecord locks the role and ends the stage.
        r.acts.add(act("die", fr(0, P_DIE), fr(0, P_DIE, flagRecord(1)), fr(12, P_DIE), fr(0, P_DIE, valueRecord(0), flagUtil())));
        r.slots.add(idle);
        r.slots.add(walk);
        // Attack has a single undirected action, "atk", which ends on the downward idle frame.
        r.slots.add(List.of("atk"));
        r.slots.add(jump);                                 // takeHit: hit reactions
        r.slots.add(List.of("die"));                       // takeHit: no life left
        r.slots.add(List.of("die", push.get(0), push.get(1), push.get(2))); // GloveItem: 1 down, 2 up, 3 side
        r.slots.add(skill);
        writeRole("file/role1", r);
    }

    static void enemy(Enemy e) throws IOException {
        RoleSpec r = new RoleSpec();
        r.res = e.name + "_s";
        // Bosses are 28 px, so they are drawn further up and left than the default −2, −3.
        if (e.boss) { r.ox = -6; r.oy = -12; }
        r.level = LEVEL_ENEMY;
        r.defense = LEVEL_PLAYER;                  // its hit box reaches the player
        r.startX = MASK_CONTACT;                   // contact damage mask
        r.status = MASK_BLAST;                     // only blasts hurt it
        r.life = e.hp; r.dur = e.hp;               // bosses: life bar value / max
        r.minStep = e.minStep; r.maxStep = e.maxStep;
        // cap is the bomb count: 0 for most enemies, 1 for mon04 and mon07, and 2 for mon05 and
        // mon11.
        r.cap = e.bombs; r.range = 2; r.ai = e.ai;
        List<String> idle = new ArrayList<>(), walk = new ArrayList<>(), atk = new ArrayList<>(), jump = new ArrayList<>();
        for (int d = 0; d < 3; d++) {
            String n = DIRS[d];
            idle.add("i_" + n); walk.add("w_" + n); atk.add("a_" + n); jump.add("h_" + n);
            r.acts.add(act("i_" + n, fr(0, E_IDLE + d)));
            // Each of the walk's two frames holds 3, which is 4 ticks.
            r.acts.add(act("w_" + n, fr(3, E_WALK + d), fr(3, E_IDLE + d)));
            // The attack frames depend on the row's attack kind and, for melee, on d.
            r.acts.add(act("a_" + n, attackFrames(e, d)));
            // Hit: the AI pauses (ToggleFlag 0), the melee box is reset, a boss summons, then idle.
            List<Rec> hit = new ArrayList<>(List.of(toggleFlag(0), offset(1, 1)));
            // Only bosses have a summon; it goes in the same frame as the AI pause and the box
            // reset.
            if (e.summon != null) hit.add(packedText(e.summon));
            // Flash, then flash with the records, then blinking between flash and idle, and
            // finally the AI back on and idle entry d.
            r.acts.add(act("h_" + n, fr(0, E_FLASH), fr(0, E_FLASH, hit.toArray(new Rec[0])), fr(3, E_FLASH),
                fr(3, E_IDLE + d), fr(3, E_FLASH), fr(0, E_IDLE + d, toggleFlag(1), trigger(0, d))));
        }
        // Death: AI off, no more contact damage (hitMask 0), a pause, hidden, RemoveRecord removes it.
        r.acts.add(act("die", fr(0, E_DIE), fr(0, E_DIE, toggleFlag(0), valueRecord2(0)), fr(12, E_DIE),
            fr(0, E_DIE, valueRecord(0), flagUtil())));
        r.slots.add(idle);
        // Walk 3..5 are the fast walks BattleAi picks for minStep >= 3 (AI 2 and 5): the same frames.
        List<String> walk6 = new ArrayList<>(walk);
        // Six entries: 3..5 repeat 0..2.
        walk6.addAll(walk);
        r.slots.add(walk6);
        r.slots.add(atk);
        r.slots.add(jump);
        r.slots.add(List.of("die"));
        // The glove and skill slots stay empty for enemies.
        r.slots.add(List.of());
        r.slots.add(List.of());
        writeRole("file/" + e.name, r);
    }

    /**
     * BattleAi re-decides on the very next tick after an attack (no move is running), so the first
     * frame that runs (frame 1; frame 0 is passed over by Role.tick) turns the AI off with ToggleFlag 0
     * and the last turns it on again.
     */
    static Fr[] attackFrames(Enemy e, int d) {
        int pose = E_ATK, rest = E_IDLE + d;
        // MELEE moves the hit box: for the side, −15 then +17 on x; for down +15 and for up −15 on
        // y. The final offset(1, 1) puts it back at RoleSpec's 1, 1.
        return switch (e.attack) {
            // NONE holds the attack pose 7 ticks (hold 6) and then idles; it has no ToggleFlag, so
            // the AI is not paused.
            case NONE -> new Fr[]{fr(0, pose), fr(6, pose), fr(0, rest, trigger(0, d))};
            // AI 3 clears the tile of a neighbouring bomb and walks one tile onto it; the TakeBombRecord
            // (StageManager.removeBombAt) takes the bomb away once its centre is in that cell.
            case EAT -> new Fr[]{fr(0, pose), fr(0, pose, toggleFlag(0)), fr(9, pose), fr(14, pose, blank()),
                fr(0, rest, toggleFlag(1), trigger(0, d))};
            // mon04 (BOMB10) lays item10, and mon05, mon07 and mon11 lay item11, in the same frame
            // that pauses the AI.
            case BOMB10, BOMB11 -> new Fr[]{fr(0, pose), fr(0, pose, toggleFlag(0), label(e.attack == Attack.BOMB10 ? "item10" : "item11")),
                fr(5, pose), fr(0, rest, toggleFlag(1), trigger(0, d))};
            // AI 7 strikes in place: the hit box moves one cell toward the facing (both sides for 2).
            case MELEE -> d == 2
                ? new Fr[]{fr(0, pose), fr(3, pose, toggleFlag(0), offset(-15, 1)), fr(3, pose, offset(17, 1)),
                    fr(0, rest, offset(1, 1), toggleFlag(1), trigger(0, d))}
                : new Fr[]{fr(0, pose), fr(5, pose, toggleFlag(0), offset(1, d == 0 ? 15 : -15)),
                    fr(0, rest, offset(1, 1), toggleFlag(1), trigger(0, d))};
        };
    }

    // ===================================================================================== items

    static void items() throws IOException {
        bomb("item10");
        bomb("item11");
        // itemFile gives each power-up its file from the POWERUPS index, and that index is also
        // its frame in pow.png.
        for (int i = 0; i < POWERUPS.length; i++) powerUp(itemFile(POWERUPS[i][0]), POWERUPS[i][0], i);
    }

    /**
     * A bomb. Idle 0 waits for its fuse (StageManager sets it timed; Item.advanceFrame then plays
     * move 1); a blast reaching it plays attack 0 (blastsLeft 1). Both run ExplodeRecord (explode at its
     * cell with its range) and RemoveRecord (removed) in one frame, the first that runs once the fuse is
     * out. Idle 1 is the slide after a kick or a glove push; its SettleRecord plays
     * move 0 once the slide stops, whose SpawnItemRecord puts a copy (with the remaining fuse and a hidden
     * tile) on the cell it stopped in, and RemoveRecord removes the sliding one.
     */
    static void bomb(String name) throws IOException {
        Out o = new Out();
        o.utf(name + "_s");
        o.b(0); o.b(0);
        o.b(1);                      // blastsLeft: one blast sets it off
        o.s(17); o.s(17);            // pos size (spawned 1 px inside its cell)
        // The bounds 0, 0, 17, 17 cover the whole pos size.
        o.s(0); o.s(0); o.s(17); o.s(17);
        o.b(0); o.b(0);              // speedX, group: touches nobody
        o.b(-1); o.b(-1);            // draw offset back to the cell corner
        o.b(1);                      // facing
        o.s(0);                      // hitMask 0: not picked up
        o.s(0);                      // range
        o.utf("");                   // no power-up
        // Idle list: 0 "rest", 1 "slide"; move list: 0 "settle", 1 "fuse"; attack list: 0 "chain".
        names(o, List.of("rest", "slide"));
        names(o, List.of("settle", "fuse"));
        names(o, List.of("chain"));
        names(o, List.of());
        // rest alternates frames 0 and 1, 6 ticks each; fuse and chain are the same one-frame
        // explode-and-remove. settle's label names this same file, so item10 settles into item10
        // and item11 into item11.
        actions(o, List.of(
            act("rest", fr(5, 0), fr(5, 1)),
            act("slide", fr(0, 0), fr(0, 1, counterUtil())),
            act("settle", fr(0, 0, label(name), flagUtil())),
            act("fuse", fr(0, 1, nullRec(), flagUtil())),
            act("chain", fr(0, 1, nullRec(), flagUtil()))));
        write("file/" + name, o);
    }

    /**
     * A power-up: hitMask = the pick-up mask, group = the player's team, powerUpName = the
     * StageManager name that builds its Actor. A blast destroys it (attack 0: RemoveRecord).
     */
    static void powerUp(String file, String name, int frame) throws IOException {
        Out o = new Out();
        o.utf("pow_s");
        o.b(0); o.b(0);
        o.b(1);                      // blastsLeft
        o.s(17); o.s(17);
        // A 15 × 15 bound inside the 17 px pos, where bombs use 17 × 17.
        o.s(0); o.s(0); o.s(15); o.s(15);
        o.b(0); o.b(LEVEL_PLAYER);   // speedX, group
        o.b(-1); o.b(-1);
        o.b(1);
        o.s(MASK_PICKUP);            // hitMask: statusFlags bit that takes it
        o.s(0);
        o.utf(name);                 // powerUpName
        // Idle list "show", no move action, and attack list "gone", which only removes.
        names(o, List.of("show"));
        names(o, List.of());
        names(o, List.of("gone"));
        names(o, List.of());
        // Both actions show the frame given by the POWERUPS index, so the pickup keeps its look
        // until it is removed.
        actions(o, List.of(act("show", fr(0, frame)), act("gone", fr(0, frame, flagUtil()))));
        write("file/" + file, o);
    }

    /** The item file of a power-up: item00..item08 in POWERUPS order. */
    static String itemFile(String tag) {
        // The POWERUPS index in two digits, so "Powerup" at index 4 gives "item04"; an unknown tag
        // throws.
        for (int i = 0; i < POWERUPS.length; i++) if (POWERUPS[i][0].equals(tag)) return String.format("item%02d", i);
        throw new IllegalArgumentException(tag);
    }

    // ===================================================================================== effects

    /**
     * The blast piece. Its name is its renderer and the name StageManager indexes ("eff01_s");
     * hitMask is the damage mask (only the two centre pieces keep it), group the teams it hits.
     * Walk k is the piece explode() asks for; the last frame's RemoveRecord returns it to the pool.
     */
    static void effects() throws IOException {
        Out o = new Out();
        o.utf("eff01_s");
        o.b(0); o.b(0);
        o.s(TILE); o.s(TILE);
        o.s(8); o.s(8); o.s(4); o.s(4);           // bounds: a thin strip through the cell centre
        o.b(0);                                    // layer
        o.b(LEVEL_PLAYER | LEVEL_ENEMY);           // group
        o.b(0); o.b(0);
        o.b(0);                                    // facing: drawn as is unless mirrored (right end)
        o.s(MASK_BLAST);                           // hitMask: damage mask
        // The order matches frames 0..5, so parts[k] uses bright frame k and pale frame k + 6.
        String[] parts = {"e_n", "e_s", "e_v", "e_w", "e_h", "e_c"};
        // The idle list holds only the centre.
        names(o, List.of("e_c"));
        // The walk list holds all six pieces, walk k being parts[k].
        names(o, List.of(parts));
        names(o, List.of());
        names(o, List.of());
        List<Act> acts = new ArrayList<>();
        // Each piece shows its bright frame for 4 + 4 ticks and its pale frame for 3, then a last
        // pale frame whose flagUtil ends it; the centre, for example, runs frames 5, 5, 11, 11.
        for (int k = 0; k < 6; k++)
            acts.add(act(parts[k], fr(3, k), fr(3, k), fr(2, k + 6), fr(0, k + 6, flagUtil())));
        actions(o, acts);
        write("file/eff01", o);
    }

    // ===================================================================================== stories

    static void stories() throws IOException {
        for (int s = 0; s < STORIES.length; s++) {
            // story01..story07 in STORIES order.
            String name = String.format("story%02d", s + 1);
            String[] st = STORIES[s];
            int rgb = Integer.parseInt(st[2], 16);
            final int n = s + 1;
            // Content ids 40..46 under file/illu/newsprite/: two 200 × 110 frames, the second 20 %
            // lighter.
            sheet(name, "file/illu/newsprite/", 40 + s, 200, 110, 2, new int[0], (g, i, w, h) -> {
                fillRect(g, i == 0 ? rgb : mix(rgb, 0xffffff, 20), 0, 0, w, h);
                text(g, pick(st[0], st[1]), 0, 20, w, 40, 0xffffff, 20, true);
                text(g, pick("故事 ", "STORY ") + n, 0, 70, w, 20, 0xffffff, 12, false);
            });
            RoleSpec r = new RoleSpec();
            r.res = name + "_s";
            // Zero offsets, so the illustration is drawn at its own corner.
            r.ox = 0; r.oy = 0;
            // Alternates the two frames every 9 ticks (hold 8).
            r.acts.add(act("show", fr(8, 0), fr(8, 1)));
            r.slots.add(List.of("show"));
            // The other six slots stay empty, keeping the seven that writeRole requires.
            for (int k = 0; k < 6; k++) r.slots.add(List.of());
            writeRole("file/" + name, r);
        }
    }

    // ===================================================================================== sounds

    static void sounds() throws IOException {
        // Eight key numbers that the three bgm tunes index into, each tune stepping through a
        // different part of the list.
        int[] c = {60, 62, 64, 65, 67, 69, 71, 72};
        // Notes are {key, ticks}; at the header's 96 ticks per quarter note, 96 is a quarter and
        // 24 a sixteenth.
        midi("logo", 140, 11, new int[][]{{72, 24}, {76, 24}, {79, 24}, {84, 72}});
        midi("title", 120, 0, new int[][]{{60, 48}, {64, 48}, {67, 48}, {72, 96}, {67, 48}, {64, 48}, {60, 96}});
        midi("story", 90, 0, new int[][]{{57, 96}, {60, 96}, {64, 96}, {62, 192}});
        midi("fail", 80, 0, new int[][]{{67, 48}, {63, 48}, {60, 144}});
        midi("clear", 150, 0, new int[][]{{60, 24}, {64, 24}, {67, 24}, {72, 96}});
        midi("bgm1", 130, 80, new int[][]{{c[0], 48}, {c[2], 48}, {c[4], 48}, {c[2], 48}, {c[5], 48}, {c[4], 96}});
        midi("bgm2", 140, 81, new int[][]{{c[1], 48}, {c[3], 48}, {c[5], 48}, {c[3], 48}, {c[6], 48}, {c[5], 96}});
        midi("bgm3", 150, 82, new int[][]{{c[2], 48}, {c[4], 48}, {c[6], 48}, {c[4], 48}, {c[7], 48}, {c[6], 96}});
        midi("boss", 160, 30, new int[][]{{48, 24}, {48, 24}, {51, 24}, {48, 24}, {54, 48}, {53, 96}});
    }

    /** Standard MIDI file, format 0, one track: tempo, program, notes {key, ticks}, end of track. */
    static void midi(String name, int bpm, int program, int[][] notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Microseconds per quarter note: 120 bpm gives 500 000, and 90 gives 666 666.
        int mpq = 60_000_000 / bpm;
        // A tempo meta event at time 0, its three bytes big-endian.
        vlq(t, 0); t.write(new byte[]{(byte) 0xFF, 0x51, 0x03, (byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq});
        // A program change on the first channel (status 0xC0) to the program argument.
        vlq(t, 0); t.write(0xC0); t.write(program);
        for (int[] n : notes) {
            // Each note goes on at velocity 100 with no delay after the previous note's end and
            // goes off after n[1] ticks, so notes never overlap.
            vlq(t, 0); t.write(0x90); t.write(n[0]); t.write(100);
            vlq(t, n[1]); t.write(0x80); t.write(n[0]); t.write(0);
        }
        // The end-of-track meta event that the format requires.
        vlq(t, 0); t.write(new byte[]{(byte) 0xFF, 0x2F, 0x00});
        Out o = new Out();
        o.write("MThd".getBytes());
        // Header: 6 bytes of data, format 0, one track and 96 ticks per quarter.
        o.i(6); o.s(0); o.s(1); o.s(96);
        o.write("MTrk".getBytes());
        // The track length in bytes, known only once t is complete.
        o.i(t.size());
        o.write(t.toByteArray());
        write("sounds/" + name + ".mid", o);
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        // Builds the 7-bit groups, lowest first, into buf, shifting each higher group in with the
        // 0x80 continue bit, then writes from buf's low byte, which now holds the highest group.
        // For v = 200, buf becomes 0x4881 and the output is 0x81, 0x48 (1 × 128 + 72). buf holds
        // four groups, so v must stay below 2^28.
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) { buf <<= 8; buf |= ((v & 0x7F) | 0x80); }
        while (true) { o.write(buf & 0xFF); if ((buf & 0x80) != 0) buf >>= 8; else break; }
    }

    // ===================================================================================== ObjectList records

    /** One entry of an ObjectList: its short type tag and fields. */
    interface Rec { void write(Out o) throws IOException; }

    /**
     * Each Rec writes its short tag, then its fields: valueRecord(0) gives tag 2 and byte 0, and
     * trigger(0, 2) gives tag 10 and bytes 0 and 2.
     */
    static Rec valueRecord(int v)    { return o -> { o.s(2); o.b(v); }; }        // visible
    static Rec flagUtil()            { return o -> o.s(3); };                    // finished / locked / consumed
    static Rec valueRecord2(int v)   { return o -> { o.s(5); o.s(v); }; }        // speed / startX / power
    static Rec offset(int x, int y)  { return o -> { o.s(6); o.s(x); o.s(y); }; } // box offset
    static Rec nullRec()             { return o -> o.s(8); };                    // item: explode
    static Rec label(String t)       { return o -> { o.s(9); o.utf(t); }; }      // spawn item / bomb
    static Rec trigger(int kind, int v) { return o -> { o.s(10); o.b(kind); o.b(v); }; } // play kind v
    static Rec flagRecord(int v)     { return o -> { o.s(11); o.b(v); }; }       // Role.dead
    /**
     * A third byte, always 0, follows the type and the value.
     */
    static Rec action(int type, int v) { return o -> { o.s(12); o.b(type); o.b(v); o.b(0); }; } // play if mode 0
    static Rec toggleFlag(int v)     { return o -> { o.s(15); o.b(v); }; }       // Role.autoPlay (AI on)
    static Rec counterUtil()         { return o -> o.s(16); };                   // item: move 0 when stopped
    static Rec blank()               { return o -> o.s(17); };                   // role: take the bomb in its cell
    static Rec byteRec(int v)        { return o -> { o.s(18); o.b(v); }; }       // role: kick
    static Rec packedText(String t)  { return o -> { o.s(19); o.utf(t); }; }     // role: summon
    static Rec namedString(String t) { return o -> { o.s(21); o.utf(t); }; }     // role: "GetHurt"

    /** An ObjectList: hold (ticks - 1), sprite frame, records. */
    record Fr(int hold, int sprite, Rec[] recs) {}
    record Act(String name, Fr[] frames) {}

    /**
     * fr(0, 5) carries no records, and its hold 0 is one tick.
     */
    static Fr fr(int hold, int sprite, Rec... recs) { return new Fr(hold, sprite, recs); }
    static Act act(String name, Fr... frames) { return new Act(name, frames); }

    static void objectList(Out o, Fr f) throws IOException {
        // Hold, sprite and record count are bytes, so a frame takes at most 255 records; Out.b
        // throws past 255.
        o.b(f.hold);
        o.b(f.sprite);
        o.b(f.recs.length);
        for (Rec r : f.recs) r.write(o);
    }

    /** Action count byte, then per action its name, a short frame count and the frames. */
    static void actions(Out o, List<Act> acts) throws IOException {
        // The action count is a byte: the player's 3 × 5 directed actions plus atk and die come to
        // 17.
        o.b(acts.size());
        for (Act a : acts) {
            o.utf(a.name);
            o.s(a.frames.length);
            for (Fr f : a.frames) objectList(o, f);
        }
    }

    /** Count byte, then the names. */
    static void names(Out o, List<String> names) throws IOException {
        // A count byte, then each name through writeUTF.
        o.b(names.size());
        for (String n : names) o.utf(n);
    }

    // ===================================================================================== renderer formats

    static int[][] regions(int w, int h, int n) {
        int[][] r = new int[n][];
        // Frame i's box sits at x = i × w, so regions(20, 20, 3) gives x 0, 20 and 40, each 20 ×
        // 20.
        for (int i = 0; i < n; i++) r[i] = new int[]{i * w, 0, w, h};
        return r;
    }

    /** ImageContent: name, short count, Bounds (x, y, w, h), patched flag [, int offset, int length, bytes]. */
    static void imageContent(String rel, String png, int[][] regions, Integer patchOffset, byte[] patch) throws IOException {
        Out o = new Out();
        o.utf(png);
        o.s(regions.length);
        for (int[] r : regions) for (int v : r) o.s(v);
        // The flag tells whether offset, length and patch bytes follow; content 31 writes offset
        // 41 and 3 bytes per palette entry.
        o.bool(patch != null);
        if (patch != null) {
            o.i(patchOffset);
            o.i(patch.length);
            o.write(patch);
        }
        write(rel, o);
    }

    /**
     * SpriteRenderer with one image: size, image ids, one Layout per frame (solid ones are drawn as a
     * white silhouette), one SpriteFrame per frame (region i, one part at 0,0 keyed by frame i).
     */
    static void renderer(String rel, int w, int h, int imageId, int n, int[] solid) throws IOException {
        Out o = new Out();
        o.s(w); o.s(h);
        // A count of one image, then its id as an int.
        o.b(1); o.i(imageId);
        o.s(n);
        for (int i = 0; i < n; i++) {
            final int fi = i;
            // Each layout is short 0, the solid flag, int 0 and two zero bytes, followed by a zero
            // row count.
            o.s(0);
            // True only for frames named in solid, such as frame 7 of role1.
            o.bool(Arrays.stream(solid).anyMatch(v -> v == fi));
            o.i(0); o.b(0); o.b(0);
            o.s(0);                    // no grid rows
        }
        // The second list: one SpriteFrame per frame.
        o.s(n);
        for (int i = 0; i < n; i++) {
            o.b(0);                    // image index
            o.s(i);                    // region
            o.b(0);                    // transform
            o.s(1);                    // one part
            o.s(0); o.s(0); o.s(i);    // x, y, frame
        }
        o.bool(false);                 // no clip
        write(rel, o);
    }

    // ===================================================================================== drawing

    interface Painter { void paint(Graphics2D g, int i, int w, int h); }

    /**
     * Set once by initFonts, and read by every pick and text call.
     */
    static boolean zh;
    static String zhFamily;

    static void initFonts() {
        // Looks for one CJK family by its exact name.
        for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
            if (f.equals("WenQuanYi Micro Hei")) zhFamily = f;
        // Chinese words are used only when that family exists and can draw every character of the
        // sample; canDisplayUpTo returns -1 for that case.
        zh = zhFamily != null && new Font(zhFamily, Font.PLAIN, 12).canDisplayUpTo("轟炸超人關卡地圖") == -1;
    }

    static String pick(String zhText, String en) { return zh ? zhText : en; }

    /**
     * ARGB images start fully transparent, and encode turns those pixels into palette index 0 plus
     * a tRNS chunk.
     */
    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static Graphics2D gfx(BufferedImage i) {
        Graphics2D g = i.createGraphics();
        // With antialiasing off, only the exact fill colours appear, which encode needs (at most
        // 256) and recolour needs to find the bomb's colours.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static BufferedImage strip(int w, int h, int n, boolean vertical, Painter p) {
        // Vertical means one column; otherwise all n frames go in one row.
        return strip(w, h, n, p, vertical ? 1 : n);
    }

    /** n frames of w x h laid out cols across, row by row (Sprite frame order). */
    static BufferedImage strip(int w, int h, int n, Painter p, int cols) {
        // Rounds up: 54 frames in 27 columns make 2 rows, and 7 frames in 1 column make 7.
        int rows = (n + cols - 1) / cols;
        BufferedImage i = img(w * cols, h * rows);
        for (int k = 0; k < n; k++) {
            // A fresh Graphics per frame, so one frame's translate and clip do not carry into the
            // next.
            Graphics2D g = gfx(i);
            g.translate((k % cols) * w, (k / cols) * h);
            // Clipped to the frame, so a shape larger than it, such as the later logo ovals, does
            // not spill into its neighbours.
            g.setClip(0, 0, w, h);
            p.paint(g, k, w, h);
            g.dispose();
        }
        return i;
    }

    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage i = img(w, h);
        fillRect(gfx(i), rgb, 0, 0, w, h);
        return i;
    }

    static BufferedImage oval(int w, int h, int rgb) {
        BufferedImage i = img(w, h);
        fillOval(gfx(i), rgb, 0, 0, w, h);
        return i;
    }

    static BufferedImage triangle(int w, int h, int rgb, char dir) {
        BufferedImage i = img(w, h);
        triangle(gfx(i), 0, 0, w, h, rgb, dir);
        return i;
    }

    static void triangle(Graphics2D g, int x, int y, int w, int h, int rgb, char dir) {
        g.setColor(new Color(rgb));
        int[] xs, ys;
        switch (dir) {
            // R: the base lies on the left edge and the tip at mid right.
            case 'R' -> { xs = new int[]{x, x + w, x}; ys = new int[]{y, y + h / 2, y + h}; }
            // U: the tip sits at top centre.
            case 'U' -> { xs = new int[]{x, x + w / 2, x + w}; ys = new int[]{y + h, y, y + h}; }
            // Any other dir, 'D' included, points down.
            default -> { xs = new int[]{x, x + w / 2, x + w}; ys = new int[]{y, y + h, y}; }
        }
        g.fillPolygon(xs, ys, 3);
    }

    static void fillRect(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    static void fillOval(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillOval(x, y, w, h);
    }

    /** A word centred in the box, shrunk until it fits. */
    static void text(Graphics2D g, String s, int x, int y, int w, int h, int rgb, int size, boolean bold) {
        Font f;
        FontMetrics fm;
        // Shrinks one point at a time while the word is too wide, but exits when size falls to 6
        // without trying 6. So the smallest font used is 7, and a word still too wide at 7 is
        // drawn anyway and cut by the clip.
        do {
            f = new Font(zh ? zhFamily : Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
            fm = g.getFontMetrics(f);
        } while (fm.stringWidth(s) > w && --size > 6);
        g.setFont(f);
        g.setColor(new Color(rgb));
        // Centred horizontally; this goes negative when the word is wider than w.
        int tx = x + (w - fm.stringWidth(s)) / 2;
        // Centres the ascent-plus-descent box in h and puts the baseline at its ascent.
        int ty = y + (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
        g.drawString(s, tx, ty);
    }

    static int mix(int a, int b, int pct) {
        // Per channel, (a × (100 − pct) + b × pct) / 100; mix(0x3070e0, 0xffffff, 30) gives red
        // (48 × 70 + 255 × 30) / 100 = 110.
        int r = ((a >> 16 & 255) * (100 - pct) + (b >> 16 & 255) * pct) / 100;
        int gg = ((a >> 8 & 255) * (100 - pct) + (b >> 8 & 255) * pct) / 100;
        int bb = ((a & 255) * (100 - pct) + (b & 255) * pct) / 100;
        return r << 16 | gg << 8 | bb;
    }

    // ===================================================================================== PNG

    /** Indexed-colour PNG: IHDR, PLTE, tRNS, IDAT, IEND (PLTE data always starts at byte 41). */
    static final class Png {
        /**
         * The 8-byte signature, then the 25-byte IHDR chunk (4 length, 4 type, 13 data, 4 CRC),
         * then PLTE's own length and type: 41.
         */
        static final int PLTE_DATA_OFFSET = 8 + 25 + 8;
        byte[] bytes;
        int[] palette;   // ARGB per index
        byte[] plte;     // the PLTE chunk data
    }

    static void recolour(byte[] plte, int[] palette, int from, int to) {
        // Finds the first opaque entry whose RGB equals from and rewrites its triple in plte;
        // palette itself is left unchanged.
        for (int k = 0; k < palette.length; k++)
            if ((palette[k] & 0xFFFFFF) == from && (palette[k] >>> 24) != 0) {
                plte[k * 3] = (byte) (to >> 16); plte[k * 3 + 1] = (byte) (to >> 8); plte[k * 3 + 2] = (byte) to;
                return;
            }
        throw new IllegalStateException("colour not in palette: " + Integer.toHexString(from));
    }

    static Png encode(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        Map<Integer, Integer> index = new LinkedHashMap<>();
        // One filter byte per row plus one index byte per pixel, so a 20 × 20 image needs 21 × 20
        // = 420 bytes.
        byte[] raw = new byte[(w + 1) * h];
        // Any fully transparent pixel is index 0; opaque colours follow in first-seen order.
        boolean hasTransparent = false;
        // A first pass only to learn whether index 0 must be reserved; the inner break leaves the
        // row, and the outer condition ends the scan.
        for (int y = 0; y < h && !hasTransparent; y++) for (int x = 0; x < w; x++) if ((img.getRGB(x, y) >>> 24) == 0) { hasTransparent = true; break; }
        if (hasTransparent) index.put(0, 0);
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                // All transparent pixels share key 0 whatever their RGB, and every other alpha is
                // forced to opaque.
                if ((argb >>> 24) == 0) argb = 0; else argb |= 0xFF000000;
                Integer k = index.get(argb);
                // A new colour takes the next index, in first-seen order.
                if (k == null) { k = index.size(); index.put(argb, k); }
                raw[p++] = (byte) (int) k;
            }
        }
        // Checked after the pass, so raw may already hold wrapped indexes; the throw keeps such a
        // file from being written.
        if (index.size() > 256) throw new IllegalStateException("more than 256 colours");
        Png png = new Png();
        // LinkedHashMap keeps insertion order, so position k in palette is index k.
        png.palette = index.keySet().stream().mapToInt(Integer::intValue).toArray();
        png.plte = new byte[png.palette.length * 3];
        byte[] trns = new byte[png.palette.length];
        for (int k = 0; k < png.palette.length; k++) {
            int c = png.palette[k];
            png.plte[k * 3] = (byte) (c >> 16); png.plte[k * 3 + 1] = (byte) (c >> 8); png.plte[k * 3 + 2] = (byte) c;
            // tRNS alpha is 0 for the transparent entry and 255 for all others.
            trns[k] = (byte) (c >>> 24);
        }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        Out o = new Out();
        // The fixed PNG signature.
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        Out ihdr = new Out();
        // Width, height, bit depth 8 and colour type 3 (indexed), then compression, filter and
        // interlace methods 0.
        ihdr.i(w); ihdr.i(h); ihdr.b(8); ihdr.b(3); ihdr.b(0); ihdr.b(0); ihdr.b(0);
        chunk(o, "IHDR", ihdr.bytes());
        chunk(o, "PLTE", png.plte);
        // Written only when index 0 is the transparent entry.
        if (hasTransparent) chunk(o, "tRNS", trns);
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        png.bytes = o.bytes();
        return png;
    }

    static void chunk(Out o, String type, byte[] data) throws IOException {
        // The length covers only the data, while the CRC covers type and data.
        o.i(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC's low 32 bits as an int, written big-endian.
        o.i((int) crc.getValue());
    }

    // ===================================================================================== output

    static int written;

    /** Big-endian writer with the DataInputStream counterparts' names kept short. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);
        /**
         * Accepts −128..255 so both signed offsets and unsigned counts fit; writeByte keeps the
         * low 8 bits, so −1 becomes 0xFF.
         */
        void b(int v) throws IOException { if (v < -128 || v > 255) throw new IllegalArgumentException("byte " + v); d.writeByte(v); }
        /**
         * The same range rule, for shorts.
         */
        void s(int v) throws IOException { if (v < -32768 || v > 65535) throw new IllegalArgumentException("short " + v); d.writeShort(v); }
        void i(int v) throws IOException { d.writeInt(v); }
        void bool(boolean v) throws IOException { d.writeBoolean(v); }
        /**
         * A two-byte length, then modified UTF-8, as DataInputStream.readUTF reads it.
         */
        void utf(String v) throws IOException { d.writeUTF(v); }
        void write(byte[] v) throws IOException { d.write(v); }
        byte[] bytes() { return buf.toByteArray(); }
    }

    static void write(String rel, Out o) throws IOException { write(rel, o.bytes()); }

    static void write(String rel, byte[] data) throws IOException {
        Path p = ROOT.resolve(rel);
        // Creates folders such as file/newsprite/imagecontent before writing.
        Files.createDirectories(p.getParent());
        // Replaces any earlier file, so a rerun overwrites the assets.
        Files.write(p, data);
        written++;
    }

    static Png savePng(String rel, BufferedImage img) throws IOException {
        Png p = encode(img);
        // Returns the Png so a caller can reuse its palette, as the bomb's recolouring does.
        write(rel, p.bytes);
        return p;
    }
}
