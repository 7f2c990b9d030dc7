/*
 * Timed blink effect on a Role. Attaching starts it; each onTick then flips the owner's visibility
 * and counts damage down, and end, reached at zero or forced by finish, sets the status bits again
 * and shows the owner. After end, damage is 0 and solid false, which is what isDone reports;
 * hasTag searches labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * While running, this item keeps status bits 0x1 and 0x2 cleared. solid marks the effect as
 * running, and damage counts down its remaining ticks.
 */
public final class GetHurtBehavior extends Actor {

    public GetHurtBehavior() {
        // This instance counts 55 ticks; copies count 30, the value set in resetState.
        labels = new String[]{"role.state.Waterproof"};
        damage = 55;
        type = 1;
    }

    public GetHurtBehavior(Actor src) {
        // The copy takes sprite, renderer and labels. Its countdown starts at 30, not at the
        // source's value.
        resetState();
        sprite    = src.sprite;
        renderer  = src.renderer;
        labels    = src.labels;
    }

    private void resetState() {
        hitPoints   = 0;
        visible     = true;
        solid       = false;
        collidable  = false;
        damage      = 30;

        // velocity must already hold at least two entries; it is written in place, not replaced.
        velocity[0] = 0;
        velocity[1] = 50;

        type        = 1;
    }

    /** 啟動效果：清除角色狀態旗標 0x0002 與 0x0001 */
    @Override
    public final void onAttach(Role target) {
        // Only the first attach clears the flags. Attaching again while running does nothing and
        // does not restart the count.
        if (!solid) {
            solid = true;

            target.statusFlags &= ~2;
            target.statusFlags &= ~1;
        }
    }

    /** 不繪製 */
    @Override
    public final void paint(Graphics g, int offsetX, int offsetY) {
    }

    /** 是否已啟動 */
    @Override
    public final boolean isRunning() {
        return solid;
    }

    /** 標籤檢查 */
    @Override
    public final boolean hasTag(String keyword) {
        boolean found = false;
        // labels must be non-null; both constructors set it before any call here.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(keyword)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /** 啟動中：切換角色可見狀態並遞減計數，歸零時結束效果 */
    @Override
    public final void onTick(Role owner) {
        if (solid) {
            // 閃爍效果
            owner.visible = !owner.visible;

            // Pre-decrement: from 30 the thirtieth tick reaches 0 and calls end, after the owner's
            // visibility has flipped 30 times.
            if (--damage <= 0) {
                end(owner);
            }
        }
    }

    /** 計數歸零且未啟動時回傳 true */
    @Override
    public final boolean isDone() {
        // False before the effect starts, because damage is still positive.
        return damage <= 0 && !solid;
    }

    /** 結束效果：還原狀態旗標並恢復角色可見 */
    @Override
    public final void end(Role owner) {
        // Both bits are set no matter what they were before onAttach.
        owner.statusFlags |= 0x0002;
        owner.statusFlags |= 0x0001;

        owner.visible = true;
        // damage 0 together with solid false is exactly what isDone tests, so an ended effect
        // reports done.
        damage = 0;
        solid = false;
    }

    /** 啟動中則先結束效果，並標記 collidable */
    @Override
    public final void finish(Role owner) {
        if (solid) {
            end(owner);
        }
        collidable = true;
    }
}
