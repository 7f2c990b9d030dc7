/*
 * Item Actor of type 8 that raises the role's max count. onAttach calls increaseMaxCount and sets
 * solid, after which isRunning and isDone both report true. paint, onTick and end do nothing,
 * hasTag always returns false, and finish sets collidable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * With type 8, releaseItem calls onAttach. isDone is then true, so the item is not added as a
 * behavior.
 */
public final class IncBombItem extends Actor {

    public IncBombItem() {
        type = 8;
    }

    public IncBombItem(Actor source) {
        // resetState runs first, so the damage and type copied below overwrite its zeros and its
        // 8.
        resetState();
        sprite = source.sprite;
        renderer = source.renderer;
        // Velocity is copied element by element into this actor's own array, not shared with
        // source.
        velocity[0] = source.velocity[0];
        velocity[1] = source.velocity[1];
        damage = source.damage;
        type = source.type;
    }

    private void resetState() {
        hitPoints = 0;
        solid = false;
        collidable = false;
        damage = 0;
        type = 8;
    }

    /** 增加角色的最大數量並啟動 */
    @Override
    public final void onAttach(Role ownermax) {
        // Each call raises the player's max count again, since nothing checks for a repeated
        // attach.
        ownermax.increaseMaxCount();
        solid = true;
    }

    /** 不繪製 */
    @Override
    public final void paint(Graphics g, int arg1, int arg2) {}

    /** 是否已啟動 */
    @Override
    public final boolean isRunning() {
        return solid;
    }

    /** 不做標籤檢查 */
    @Override
    public final boolean hasTag(String label) {
        return false;
    }

    /** 無作用 */
    @Override
    public final void onTick(Role other) {}

    /** 是否已啟動 */
    @Override
    public final boolean isDone() {
        return solid;
    }

    /** 無作用 */
    @Override
    public final void end(Role keeper) {}

    /** 啟動中則呼叫 update，並標記 collidable */
    @Override
    public final void finish(Role other) {
        // end does nothing here, so finish only sets collidable.
        if (solid) {
            end(other);
        }
        collidable = true;
    }
}
