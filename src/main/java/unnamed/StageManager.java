/*
 * Runs one battle stage on a tile map. It keeps the lists of players, enemies, bosses, items and
 * effects, and advances them one frame per update call. Outcomes are reported through stageStatus
 * and dirty. Sprite prototypes are loaded lazily by name into spriteCache, and new actors, items
 * and effects are built from those prototypes. setMap must run before update or any spawning,
 * because it stores the map and sizes effectGrid and itemGrid. Within update, collisions are
 * tested against the previous frame's y-sorted lists, the lists are rebuilt while each object is
 * ticked, and cleanup removes dead objects and returns finished effects to effectPool.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageManager
{
    /**
     * The stage starts with stageStatus 0 and no map. Until setMap runs, map and both grids stay
     * null, so update, spawnItemAt and explode depend on it. The constructor also fills
     * effectPool, so explosion pieces normally come from the pool instead of being allocated
     * during play.
     */
    public StageManager()
    {
        mode = 0;
        aiController = null;
        dirty = false;
        stageStatus = 0;
        gridBuilt = false;
        new Animator();
        new Launcher();
        aiController = new BattleAi();
        playerList = new Vector();
        enemyList = new Vector();
        bossList = new Vector();
        new Vector();
        activeActors = new Vector();
        spriteCache = new Vector();
        sortedItems = new Vector();
        itemList = new Vector();
        effectList = new Vector();
        sortedEffects = new Vector();
        effectPool = new Vector();
        // All 110 pooled effects are built from the one cached eff01 prototype. The first
        // loadEffectSprite call creates the cache entry, and the other 109 calls hit it at the
        // front of the still-empty spriteCache.
        for(int i = 0; i < 110; i++)
            effectPool.addElement(new Effect(loadEffectSprite("eff01")));

    }

    /**
     * Returns the shared cached prototype for a power-up name. On a hit, the entry's age is reset
     * to 0 and every entry scanned before it gets one added, so age counts lookups since that
     * entry was last used. An unknown name is still cached with null data and returns null.
     */
    private Actor getOrCreatePowerUp(String name)
    {
        for(int i = 0; i < spriteCache.size(); i++)
        {
            NamedEntry entry = (NamedEntry)spriteCache.elementAt(i);
            if(entry.matchesName(name))
            {
                entry.age = 0;
                return (Actor)entry.data;
            }
            entry.age++;
        }

        // A miss appends the new entry at the end of spriteCache, so later scans find it only
        // after every older entry.
        NamedEntry entry = new NamedEntry(name);
        if(name.equals("Waterproof"))
            entry.data = new RaincoatItem();
        else
        if(name.equals("Glove"))
            entry.data = new GloveItem();
        else
        if(name.equals("Speedup"))
            entry.data = new SpeedupItem();
        else
        if(name.equals("Slowdown"))
            entry.data = new SlowdownItem();
        else
        if(name.equals("Powerup"))
            entry.data = new PowerupItem();
        else
        if(name.equals("Powerdown"))
            entry.data = new PowerdownItem();
        else
        if(name.equals("IncBomb"))
            entry.data = new IncBombItem();
        else
        if(name.equals("DecBomb"))
            entry.data = new DecBombItem();
        else
        if(name.equals("OneUp"))
            entry.data = new OneUpItem();
        else
        if(name.equals("GetHurt"))
        {
            entry.data = new GetHurtBehavior();
        } else
        {
            // An unrecognised name still gets an entry. A repeated lookup for it therefore hits
            // the cache and returns null without reaching this chain again.
            spriteCache.addElement(entry);
            return (Actor)entry.data;
        }
        spriteCache.addElement(entry);
        return (Actor)entry.data;
    }

    /**
     * Takes an effect from the pool and places it at the pixel position columnToPixel and
     * rowToPixel give for cell (i, j), then starts walk animation k. The effect joins effectList
     * at once but reaches sortedEffects only on the next pass of update's effect loop.
     * checkCollisions reads sortedEffects before that loop runs, so a blast raised from an item
     * script is first tested in the second update call after it.
     */
    private Effect spawnEffect(int i, int j, int k)
    {
        Effect mover = obtainEffect("eff01");
        mover.setPosX(map.columnToPixel(i));
        mover.setPosY(map.rowToPixel(j));
        mover.playWalk(k);
        effectList.addElement(mover);
        return mover;
    }

    /**
     * Returns the cached Effect prototype for name s, building it on a miss. Callers construct or
     * copyFrom their own Effect from it rather than using it directly. Lookups age the entries
     * they pass over in the same way as getOrCreatePowerUp.
     */
    private Effect loadEffectSprite(String s)
    {
        for(int i = 0; i < spriteCache.size(); i++)
        {
            NamedEntry entry = (NamedEntry)spriteCache.elementAt(i);
            if(entry.matchesName(s))
            {
                entry.age = 0;
                return (Effect)entry.data;
            }
            entry.age++;
        }

        NamedEntry entry = new NamedEntry(s);
        // The prototype is loaded from a shared sprite folder plus a per-name path under /file/.
        // Each loader casts entry.data to its own type, so a name must only ever be loaded through
        // one loader.
        entry.data = new Effect("/file/newsprite/", new StringBuffer().append("/file/").append(s).toString());
        spriteCache.addElement(entry);
        return (Effect)entry.data;
    }

    /**
     * Same cache scheme as loadEffectSprite, for Role bodies. setPlayer, addEnemy and addBoss each
     * build a new Role from the returned prototype, so actors with the same name share one cache
     * entry.
     */
    private Role loadActorBody(String s)
    {
        for(int i = 0; i < spriteCache.size(); i++)
        {
            NamedEntry entry = (NamedEntry)spriteCache.elementAt(i);
            if(entry.matchesName(s))
            {
                entry.age = 0;
                return (Role)entry.data;
            }
            entry.age++;
        }

        NamedEntry entry = new NamedEntry(s);
        entry.data = new Role("/file/newsprite/", new StringBuffer().append("/file/").append(s).toString());
        spriteCache.addElement(entry);
        return (Role)entry.data;
    }

    /**
     * Same cache scheme, for Item prototypes. spawnItem wraps the result in a new Item on every
     * call.
     */
    private Item loadItemSprite(String s)
    {
        for(int i = 0; i < spriteCache.size(); i++)
        {
            NamedEntry entry = (NamedEntry)spriteCache.elementAt(i);
            if(entry.matchesName(s))
            {
                entry.age = 0;
                return (Item)entry.data;
            }
            entry.age++;
        }

        NamedEntry entry = new NamedEntry(s);
        entry.data = new Item("/file/newsprite/", new StringBuffer().append("/file/").append(s).toString());
        spriteCache.addElement(entry);
        return (Item)entry.data;
    }

    /**
     * i is the column count and j the row count. dims lists rows first, so cells are read as
     * effectGrid[row][column]. For a map 15 tiles wide and 13 tall, setMap passes (15, 13) and the
     * grid becomes 13 arrays of 15 entries.
     */
    private void initEffectGrid(int i, int j)
    {
        int dims[] = new int[2];
        dims[0] = j;
        dims[1] = i;
        effectGrid = (Effect[][])Array.newInstance(Effect.class, dims);
    }

    // Spreads a blast from cell (i, j) in four directions up to k - 1 cells; each arm stops at the first tile or item.
    private void explode(int i, int j, int k)
    {
        // These hold the farthest cell reached on each arm. Each starts at -1 as a "none
        // reached" marker, which is replaced below.
        short upEnd = -1;
        short downEnd = -1;
        short leftEnd = -1;
        short rightEnd = -1;
        // Each flag closes for good once its arm meets a tile or an item. A cell that holds an
        // earlier effect leaves the arm open, so a blast passes through earlier blasts.
        boolean upOpen = true;
        boolean downOpen = true;
        boolean leftOpen = true;
        boolean rightOpen = true;
        // effectGrid is refilled from the live effectList before the walk. Effects spawned during
        // this call are not indexed while it runs, so a blast cannot block or mark its own arms.
        clearEffectGrid();
        indexEffects();
        // Only negative centre coordinates are rejected here; each arm checks its own neighbour
        // against the map edge. itemGrid is used as last built by rebuildItemGrid in this frame,
        // so it shows the items that existed at that rebuild.
        if(i >= 0 && j >= 0)
        {
            // l counts cells outward from the centre, so each arm covers at most k - 1 cells. With
            // k of 1 or less no arm effects appear, only the two centre ones. With k = 3, an open
            // arm gets a middle piece at l = 1 and an end piece at l = 2.
            for(int l = 1; l < k; l++)
            {
                if(j - l >= 0)
                {
                    // A tile stops the arm. A non-solid tile is removed and any item under it has
                    // its timer ticked; a solid tile only counts down.
                    if(upOpen && map.tiles[j - l][i] != null)
                    {
                        if(!map.tiles[j - l][i].visible)
                        {
                            map.tiles[j - l][i] = null;
                            if(itemGrid[j - l][i] != null)
                                itemGrid[j - l][i].takeBlast();
                        } else
                        {
                            map.tiles[j - l][i].updateCountdown();
                        }
                        upOpen = false;
                    } else
                    if(upOpen && itemGrid[j - l][i] != null)
                    {
                        itemGrid[j - l][i].takeBlast();
                        upOpen = false;
                    } else
                    if(upOpen && effectGrid[j - l][i] != null)
                    {
                        Effect lMover = spawnEffect(i, j - l, 5);
                        // Arm effects get speed 0, so checkCollisions skips them. Damage
                        // comes from the two centre effects sized after the loop.
                        lMover.hitMask = 0;
                    } else
                    if(upOpen && l == k - 1)
                    {
                        // The last cell in range gets the end animation and becomes upEnd. A cell
                        // that only held an earlier effect does not move upEnd, so the centre hit
                        // box stops short of it.
                        Effect lMover1 = spawnEffect(i, j - l, 0);
                        lMover1.hitMask = 0;
                        upEnd = (short)(j - l);
                    } else
                    if(upOpen)
                    {
                        Effect lMover2 = spawnEffect(i, j - l, 2);
                        lMover2.hitMask = 0;
                        upEnd = (short)(j - l);
                    }
                }
                // The down arm follows the up arm's rules; map.tiles.length is the row count, so
                // the last row index is length - 1.
                if(j + l <= map.tiles.length - 1)
                {
                    if(downOpen && map.tiles[j + l][i] != null)
                    {
                        if(!map.tiles[j + l][i].visible)
                        {
                            map.tiles[j + l][i] = null;
                            if(itemGrid[j + l][i] != null)
                                itemGrid[j + l][i].takeBlast();
                        } else
                        {
                            map.tiles[j + l][i].updateCountdown();
                        }
                        downOpen = false;
                    } else
                    if(downOpen && itemGrid[j + l][i] != null)
                    {
                        itemGrid[j + l][i].takeBlast();
                        downOpen = false;
                    } else
                    if(downOpen && effectGrid[j + l][i] != null)
                    {
                        Effect lMover3 = spawnEffect(i, j + l, 5);
                        lMover3.hitMask = 0;
                    } else
                    if(downOpen && l == k - 1)
                    {
                        Effect lMover4 = spawnEffect(i, j + l, 1);
                        lMover4.hitMask = 0;
                        downEnd = (short)(j + l);
                    } else
                    if(downOpen)
                    {
                        Effect lMover5 = spawnEffect(i, j + l, 2);
                        lMover5.hitMask = 0;
                        downEnd = (short)(j + l);
                    }
                }
                // The left and right arms index map.tiles[j] by column, so they stay on the centre
                // row.
                if(i - l >= 0)
                {
                    if(leftOpen && map.tiles[j][i - l] != null)
                    {
                        if(!map.tiles[j][i - l].visible)
                        {
                            map.tiles[j][i - l] = null;
                            if(itemGrid[j][i - l] != null)
                                itemGrid[j][i - l].takeBlast();
                        } else
                        {
                            map.tiles[j][i - l].updateCountdown();
                        }
                        leftOpen = false;
                    } else
                    if(leftOpen && itemGrid[j][i - l] != null)
                    {
                        itemGrid[j][i - l].takeBlast();
                        leftOpen = false;
                    } else
                    if(leftOpen && effectGrid[j][i - l] != null)
                    {
                        Effect lMover6 = spawnEffect(i - l, j, 5);
                        lMover6.hitMask = 0;
                    } else
                    if(leftOpen && l == k - 1)
                    {
                        Effect lMover7 = spawnEffect(i - l, j, 3);
                        lMover7.hitMask = 0;
                        leftEnd = (short)(i - l);
                    } else
                    if(leftOpen)
                    {
                        Effect lMover8 = spawnEffect(i - l, j, 4);
                        lMover8.hitMask = 0;
                        leftEnd = (short)(i - l);
                    }
                }
                // map.tiles[0].length is the column count, as in setMap.
                if(i + l <= map.tiles[0].length - 1)
                {
                    if(rightOpen && map.tiles[j][i + l] != null)
                    {
                        if(!map.tiles[j][i + l].visible)
                        {
                            map.tiles[j][i + l] = null;
                            if(itemGrid[j][i + l] != null)
                                itemGrid[j][i + l].takeBlast();
                        } else
                        {
                            map.tiles[j][i + l].updateCountdown();
                        }
                        rightOpen = false;
                    } else
                    if(rightOpen && itemGrid[j][i + l] != null)
                    {
                        itemGrid[j][i + l].takeBlast();
                        rightOpen = false;
                    } else
                    if(rightOpen && effectGrid[j][i + l] != null)
                    {
                        Effect lMover9 = spawnEffect(i + l, j, 5);
                        lMover9.hitMask = 0;
                    } else
                    if(rightOpen && l == k - 1)
                    {
                        Effect lMover10 = spawnEffect(i + l, j, 3);
                        lMover10.hitMask = 0;
                        // The right end reuses the left end's animation 3 with mirroring, so both
                        // horizontal ends come from one set of frames.
                        lMover10.setMirrored(true);
                        rightEnd = (short)(i + l);
                    } else
                    if(rightOpen)
                    {
                        Effect lMover11 = spawnEffect(i + l, j, 4);
                        lMover11.hitMask = 0;
                        rightEnd = (short)(i + l);
                    }
                }
            }

            // When no cell was reached on an arm, the span ends at the centre cell.
            if(leftEnd == -1)
                leftEnd = (short)i;
            if(upEnd == -1)
                upEnd = (short)j;
            if(rightEnd == -1)
                rightEnd = (short)i;
            if(downEnd == -1)
                downEnd = (short)j;
            // The centre tile is handled only after the arms, which start at l = 1. It therefore
            // never stops an arm, and it is cleared only when not visible.
            if(map.tiles[j][i] != null && !map.tiles[j][i].visible)
                map.tiles[j][i] = null;
            // This centre effect stretches across the row. bounds.x moves its box left by the
            // pixel span from leftEnd to the centre, plus half the sprite width, and bounds.width
            // spans leftEnd to rightEnd. If columnToPixel(c) were c * 16, a blast at column 5
            // reaching columns 3 to 7 would give bounds.x = -32 + width / 2 and bounds.width = 112
            // - 48 = 64.
            Effect lMover12 = spawnEffect(i, j, 5);
            lMover12.bounds.x = (short)(-map.columnToPixel(i - leftEnd) + (lMover12.position.width >> 1));
            lMover12.bounds.width = (short)(map.columnToPixel(rightEnd) - map.columnToPixel(leftEnd));
            // The vertical piece spans upEnd to downEnd in the same way. It is hidden so that only
            // one centre sprite is drawn, while checkCollisions, which never reads visible, still
            // tests its box.
            Effect lMover13 = spawnEffect(i, j, 5);
            lMover13.bounds.y = (short)(-map.rowToPixel(j - upEnd) + (lMover13.position.height >> 1));
            lMover13.bounds.height = (short)(map.rowToPixel(downEnd) - map.rowToPixel(upEnd));
            lMover13.visible = false;
        }
    }

    /**
     * Inserts before the first effect whose y is at least this one's, so the list stays in
     * ascending y and a newcomer goes ahead of equal ones. With ys [10, 20], a y of 15 lands at
     * index 1, and a y of 30 is appended when the loop reaches the last index.
     */
    private void insertEffectSorted(Effect mover)
    {
        if(sortedEffects.size() != 0)
        {
            int i = sortedEffects.size();
            for(int j = 0; j < i; j++)
            {
                Effect mover1 = (Effect)sortedEffects.elementAt(j);
                if(mover.position.y <= mover1.position.y)
                {
                    sortedEffects.insertElementAt(mover, j);
                    return;
                }
                if(j == sortedEffects.size() - 1)
                {
                    sortedEffects.addElement(mover);
                    return;
                }
            }

        } else
        {
            sortedEffects.addElement(mover);
        }
    }

    /**
     * Gives every item owned by the player fuseStep more lifeTicks. Items are matched by reference
     * against the player field that is set when a bomb is spawned.
     */
    private void updateItemsFor(Role player)
    {
        for(int i = 0; i < itemList.size(); i++)
        {
            Item actor2 = (Item)itemList.elementAt(i);
            if(actor2.player == player)
                actor2.addLifeTicks(player.fuseStep);
        }

    }

    /**
     * Runs the current frame's events for an actor. Checks run in the order listed and the first
     * matching type wins, so reordering them changes which handler a record reaches. PaddingRecord
     * and ExplodeRecord do nothing here.
     */
    private void runActorScripts(Role player, Animator animator)
    {
        if(player != null)
        {
            // Only the current frame's entries run, so a record fires on every update call while
            // frameIndex points at its frame.
            Vector vector = player.frames[player.frameIndex].entries;
            if(vector != null && vector.size() > 0)
            {
                for(int i = 0; i < vector.size(); i++)
                {
                    Object event = vector.elementAt(i);
                    if(!(event instanceof PaddingRecord))
                        if(event instanceof ValueRecord)
                            ((ValueRecord)event).applyTo(player);
                        else
                        if(event instanceof RemoveRecord)
                            RemoveRecord.removeRole(player);
                        else
                        if(event instanceof FrameOffset)
                            ((FrameOffset)event).applyToPlayer(player);
                        else
                        if(event instanceof HitMaskRecord)
                            ((HitMaskRecord)event).applyTo(player);
                        else
                        if(event instanceof Offset)
                            ((Offset)event).applyTo(player);
                        else
                        if(event instanceof Flags)
                            ((Flags)event).applyToPlayer(player);
                        else
                        if(event instanceof Reach)
                            ((Reach)event).applyToPlayer(player);
                        else
                        if(!(event instanceof ExplodeRecord))
                            if(event instanceof SpawnItemRecord)
                            {
                                // The actor's centre point picks the cell, so a player straddling
                                // two cells acts on the one holding its middle.
                                int column = map.toColumn(player.position.x + (player.position.width >> 1));
                                int row = map.toRow(player.position.y + (player.position.height >> 1));
                                if(((SpawnItemRecord)event).text.equals("item10") || ((SpawnItemRecord)event).text.equals("item11"))
                                {
                                    // With currentCount at 0 the bomb record does nothing: no item
                                    // is spawned and currentCount is not lowered.
                                    if(player.currentCount > 0)
                                    {
                                        // This runs before the new bomb is spawned, so only the
                                        // player's earlier items get fuseStep more ticks; the new
                                        // one's fuse is set below.
                                        updateItemsFor(player);
                                        player.decreaseCount();
                                        Item actor2 = spawnItemAt(column, row, ((SpawnItemRecord)event).text);
                                        map.placeTile(column, row);
                                        actor2.setMaxSteps(player.attackRange);
                                        // Mode 1 is what removeBombAt checks before it takes a
                                        // bomb back and credits its owner.
                                        actor2.setMode(1);
                                        actor2.player = player;
                                        // The fuse grows with the bombs already out. For example,
                                        // with maxCount 3, currentCount drops from 3 to 2 above
                                        // and fuseStep is 20, so (3 - 2) * 20 + 35 = 55 ticks.
                                        actor2.setLifeTicks((player.maxCount - player.currentCount) * player.fuseStep + 35);
                                        actor2.timed = true;
                                    }
                                } else
                                {
                                    // Other labels spawn a plain item at the cell, with no owner,
                                    // range or fuse set here.
                                    spawnItemAt(column, row, ((SpawnItemRecord)event).text);
                                }
                            } else
                            if(event instanceof EventTrigger)
                                ((EventTrigger)event).applyTo(player);
                            else
                            if(event instanceof FlagRecord)
                                ((FlagRecord)event).applyTo(player);
                            else
                            if(event instanceof ActionRecord)
                                ((ActionRecord)event).apply(player, this);
                            else
                            if(event instanceof ToggleRecord)
                                ((ToggleRecord)event).applyTo(player);
                            else
                            if(event instanceof StopMoveRecord)
                                StopMoveRecord.stopMove(player);
                            else
                            if(event instanceof ToggleFlag)
                                ((ToggleFlag)event).applyTo(player);
                            else
                            if(event instanceof TakeBombRecord)
                                removeBombAt(map.toColumn(player.position.x + (player.position.width >> 1)), map.toRow(player.position.y + (player.position.height >> 1)));
                            else
                            if(event instanceof KickRecord)
                            {
                                // The kick acts on the item in the kicker's own cell. If the grid
                                // was already built earlier in this update, rebuildItemGrid leaves
                                // it as it was.
                                int column = map.toColumn(player.position.x + (player.position.width >> 1));
                                int row = map.toRow(player.position.y + (player.position.height >> 1));
                                rebuildItemGrid();
                                // Value 8 sends the item up and value 2 sends it down, both over a
                                // multiple of tileHeight. Value 4 with facingFlipped sends it
                                // right as direction 6; any other value, including 4 without
                                // facingFlipped, sends it left as direction 4, over a multiple of
                                // tileWidth. Each case needs a non-visible tile and an item in the
                                // cell, and removes the tile.
                                if(((KickRecord)event).value == 8)
                                {
                                    if(map.tiles[row][column] != null && itemGrid[row][column] != null && !map.tiles[row][column].visible)
                                    {
                                        map.tiles[row][column] = null;
                                        // moveItem passes scale to clampBoxMove as the requested
                                        // step, so the kicked item asks for 6 pixels per update.
                                        itemGrid[row][column].maxScale = 6;
                                        itemGrid[row][column].setScale(6);
                                        // randomInt(3, 5) picks how many tile lengths the item is
                                        // sent.
                                        itemGrid[row][column].setMove((byte)8, map.tileHeight * animator.randomInt(3, 5));
                                        itemGrid[row][column].playIdle(1);
                                    }
                                } else
                                if(((KickRecord)event).value == 2)
                                {
                                    if(map.tiles[row][column] != null && itemGrid[row][column] != null && !map.tiles[row][column].visible)
                                    {
                                        map.tiles[row][column] = null;
                                        itemGrid[row][column].maxScale = 6;
                                        itemGrid[row][column].setScale(6);
                                        itemGrid[row][column].setMove((byte)2, map.tileHeight * animator.randomInt(3, 5));
                                        itemGrid[row][column].playIdle(1);
                                    }
                                } else
                                if(((KickRecord)event).value == 4 && player.facingFlipped)
                                {
                                    if(map.tiles[row][column] != null && itemGrid[row][column] != null && !map.tiles[row][column].visible)
                                    {
                                        map.tiles[row][column] = null;
                                        itemGrid[row][column].maxScale = 6;
                                        itemGrid[row][column].setScale(6);
                                        itemGrid[row][column].setMove((byte)6, map.tileWidth * animator.randomInt(3, 5));
                                        itemGrid[row][column].playIdle(1);
                                    }
                                } else
                                if(map.tiles[row][column] != null && itemGrid[row][column] != null && !map.tiles[row][column].visible)
                                {
                                    map.tiles[row][column] = null;
                                    itemGrid[row][column].maxScale = 6;
                                    itemGrid[row][column].setScale(6);
                                    itemGrid[row][column].setMove((byte)4, map.tileWidth * animator.randomInt(3, 5));
                                    itemGrid[row][column].playIdle(1);
                                }
                            } else
                            if(event instanceof SummonRecord)
                            {
                                // At most 5 enemies. Each new one replaces newestEnemy and is placed
                                // at the caster's cell.
                                if(enemyList.size() < 5)
                                {
                                    int column = map.toColumn(player.position.x + (player.position.width >> 1));
                                    int row = map.toRow(player.position.y + (player.position.height >> 1));
                                    addEnemy(((SummonRecord)event).text);
                                    newestEnemy.setX(map.columnToPixel(column));
                                    newestEnemy.setY(map.rowToPixel(row));
                                }
                            } else
                            if((event instanceof NamedString) && ((NamedString)event).text.equals("GetHurt"))
                                player.addBehavior(createPowerUp(((NamedString)event).text));
                }

            }
        }
    }

    /**
     * Tries the facing direction (8 up, 2 down, 4 left, 6 right) with clampBoxMove. When that
     * yields 0, it asks clampMonsterMove for a step on the other axis instead. Whichever step
     * is taken goes to advanceMove; any other actionType leaves the mover untouched.
     */
    private static void moveActor(Role mover, BattleMap tileMap)
    {
        byte step = 0;
        if(mover.actionType == 8)
        {
            step = tileMap.clampBoxMove(8, mover.minStep, mover.position);
            if(step != 0)
            {
                mover.setY(mover.position.y - step);
            } else
            {
                // The fallback step is added, not subtracted, so the sign returned by
                // clampMonsterMove decides which side the actor slides to.
                step = tileMap.clampMonsterMove(8, mover.minStep, mover);
                mover.setX(mover.position.x + step);
            }
        } else
        if(mover.actionType == 4)
        {
            step = tileMap.clampBoxMove(4, mover.minStep, mover.position);
            if(step != 0)
            {
                mover.setX(mover.position.x - step);
            } else
            {
                step = tileMap.clampMonsterMove(4, mover.minStep, mover);
                mover.setY(mover.position.y + step);
            }
        } else
        if(mover.actionType == 2)
        {
            step = tileMap.clampBoxMove(2, mover.minStep, mover.position);
            if(step != 0)
            {
                mover.setY(mover.position.y + step);
            } else
            {
                step = tileMap.clampMonsterMove(2, mover.minStep, mover);
                mover.setX(mover.position.x + step);
            }
        } else
        if(mover.actionType == 6)
        {
            step = tileMap.clampBoxMove(6, mover.minStep, mover.position);
            if(step != 0)
            {
                mover.setX(mover.position.x + step);
            } else
            {
                step = tileMap.clampMonsterMove(6, mover.minStep, mover);
                mover.setY(mover.position.y + step);
            }
        } else
        {
            return;
        }
        // advanceMove receives the step actually applied, which is 0 when both clamps return 0.
        mover.advanceMove(step);
    }

    /**
     * Same ordering rule as insertEffectSorted, keyed on pos.y.
     */
    private void insertItemSorted(Item actor2)
    {
        if(sortedItems.size() != 0)
        {
            int i = sortedItems.size();
            for(int j = 0; j < i; j++)
            {
                Item other = (Item)sortedItems.elementAt(j);
                if(actor2.pos.y <= other.pos.y)
                {
                    sortedItems.insertElementAt(actor2, j);
                    return;
                }
                if(j == sortedItems.size() - 1)
                {
                    sortedItems.addElement(actor2);
                    return;
                }
            }

        } else
        {
            sortedItems.addElement(actor2);
        }
    }

    /**
     * Unlike moveActor there is no sideways fallback. A blocked item stays put and addStep
     * receives 0. The requested step is the item's scale, which the kick handler sets to 6.
     */
    private static void moveItem(Item actor2, BattleMap tileMap)
    {
        byte step = 0;
        if(actor2.moveDir == 8)
        {
            step = tileMap.clampBoxMove(8, actor2.scale, actor2.pos);
            if(step != 0)
                actor2.moveY(actor2.pos.y - step);
        } else
        if(actor2.moveDir == 4)
        {
            step = tileMap.clampBoxMove(4, actor2.scale, actor2.pos);
            if(step != 0)
                actor2.moveX(actor2.pos.x - step);
        } else
        if(actor2.moveDir == 2)
        {
            step = tileMap.clampBoxMove(2, actor2.scale, actor2.pos);
            if(step != 0)
                actor2.moveY(actor2.pos.y + step);
        } else
        if(actor2.moveDir == 6)
        {
            step = tileMap.clampBoxMove(6, actor2.scale, actor2.pos);
            if(step != 0)
                actor2.moveX(actor2.pos.x + step);
        } else
        {
            return;
        }
        actor2.addStep(step);
    }

    /**
     * i is the column and j the row. Only an item in mode 1, as set on spawned bombs, is taken
     * back: its owner's count goes up, and it leaves itemList and sortedItems at once. Returns
     * false for a cell outside the grid, an empty cell or an item in another mode.
     */
    private boolean removeBombAt(int i, int j)
    {
        rebuildItemGrid();
        if(j >= 0 && j < itemGrid.length && i >= 0 && i < itemGrid[0].length)
        {
            Item actor2 = itemGrid[j][i];
            if(actor2 != null && actor2.mode == 1)
            {
                actor2.player.increaseCount();
                itemList.removeElement(actor2);
                sortedItems.removeElement(actor2);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh power-up that wraps the shared prototype from getOrCreatePowerUp. Each branch
     * makes its own lookup, so the cache gains an entry only for a recognised name. Unknown names,
     * and any exception while building, give null.
     */
    private Actor createPowerUp(String s)
    {
        Actor actor;
        try
        {
            if(s.equals("Waterproof"))
                actor = new RaincoatItem(getOrCreatePowerUp(s));
            else
            if(s.equals("Glove"))
                actor = new GloveItem(getOrCreatePowerUp(s));
            else
            if(s.equals("Speedup"))
                actor = new SpeedupItem(getOrCreatePowerUp(s));
            else
            if(s.equals("Slowdown"))
                actor = new SlowdownItem(getOrCreatePowerUp(s));
            else
            if(s.equals("Powerup"))
                actor = new PowerupItem(getOrCreatePowerUp(s));
            else
            if(s.equals("Powerdown"))
                actor = new PowerdownItem(getOrCreatePowerUp(s));
            else
            if(s.equals("IncBomb"))
                actor = new IncBombItem(getOrCreatePowerUp(s));
            else
            if(s.equals("DecBomb"))
                actor = new DecBombItem(getOrCreatePowerUp(s));
            else
            if(s.equals("OneUp"))
                actor = new OneUpItem(getOrCreatePowerUp(s));
            else
            if(s.equals("GetHurt"))
                actor = new GetHurtBehavior(getOrCreatePowerUp(s));
            else
                actor = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            actor = null;
        }
        return actor;
    }

    /**
     * Allocates a new Effect from the cached prototype and adds it to effectList. If construction
     * throws, the trace is printed and null is returned.
     */
    private Effect spawnEffectSprite(String s)
    {
        Effect mover = null;
        try
        {
            mover = new Effect(loadEffectSprite(s));
            effectList.addElement(mover);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return mover;
    }

    /**
     * An item whose prototype names a power-up gets its own instance through createPowerUp, which
     * can be null for an unrecognised name. The item joins itemList but not itemGrid; itemGrid
     * picks it up on the next rebuild.
     */
    private Item spawnItem(String s)
    {
        Item actor2 = null;
        try
        {
            actor2 = new Item(loadItemSprite(s));
            if(actor2.powerUpName != null && !actor2.powerUpName.equals(""))
                actor2.powerUp = createPowerUp(actor2.powerUpName);
            itemList.addElement(actor2);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return actor2;
    }

    /**
     * Stores the map and sizes both grids to match it. tiles is read as [row][column], so tiles[0]
     * must exist to give the column count. Calling it again replaces both grids with new, empty
     * ones.
     */
    public final void setMap(BattleMap tileMap)
    {
        map = tileMap;
        initEffectGrid(map.tiles[0].length, map.tiles.length);
        initItemGrid(map.tiles[0].length, map.tiles.length);
    }

    /**
     * Each call adds another player and makes it the AI's target. If loading fails, target becomes
     * null and playerList is unchanged.
     */
    public final void setPlayer(String s)
    {
        Role mover = null;
        try
        {
            mover = new Role(loadActorBody(s));
            playerList.addElement(mover);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        target = mover;
    }

    /**
     * Nulls every cell, so items that have moved or left itemList do not linger after a rebuild.
     */
    private void clearItemGrid()
    {
        for(int i = 0; i < itemGrid.length; i++)
        {
            for(int j = 0; j < itemGrid[0].length; j++)
                itemGrid[i][j] = null;

        }

    }

    /**
     * Same [row][column] layout as initEffectGrid.
     */
    private void initItemGrid(int i, int j)
    {
        int dims[] = new int[2];
        dims[0] = j;
        dims[1] = i;
        itemGrid = (Item[][])Array.newInstance(Item.class, dims);
    }

    /**
     * Effect version of runActorScripts with a narrower set of records. Reach, and every record
     * type not tested here, such as Flags or SpawnItemRecord, does nothing to an effect. The
     * method is static, so an effect's frames cannot spawn items or start explosions.
     */
    private static void runEffectScripts(Effect mover)
    {
        if(mover != null)
        {
            Vector vector = mover.frames[mover.frameIndex].entries;
            if(vector != null && vector.size() > 0)
            {
                for(int i = 0; i < vector.size(); i++)
                {
                    Object event = vector.elementAt(i);
                    if(!(event instanceof PaddingRecord))
                        if(event instanceof ValueRecord)
                            ((ValueRecord)event).applyTo(mover);
                        else
                        if(event instanceof RemoveRecord)
                            RemoveRecord.removeEffect(mover);
                        else
                        if(event instanceof FrameOffset)
                            ((FrameOffset)event).applyToMover(mover);
                        else
                        if(event instanceof HitMaskRecord)
                            ((HitMaskRecord)event).applyTo(mover);
                        else
                        if(event instanceof Offset)
                            ((Offset)event).applyTo(mover);
                        else
                        if(!(event instanceof Reach))
                            if(event instanceof EventTrigger)
                                ((EventTrigger)event).applyTo(mover);
                            else
                            if(event instanceof ToggleRecord)
                                ((ToggleRecord)event).applyTo(mover);
                }

            }
        }
    }

    /**
     * Same ordering rule as insertEffectSorted. checkCollisions scans this list, so its order
     * decides which player is found first.
     */
    private void insertActorSorted(Role mover)
    {
        if(activeActors.size() != 0)
        {
            int i = activeActors.size();
            for(int j = 0; j < i; j++)
            {
                Role mover1 = (Role)activeActors.elementAt(j);
                if(mover.position.y <= mover1.position.y)
                {
                    activeActors.insertElementAt(mover, j);
                    return;
                }
                if(j == activeActors.size() - 1)
                {
                    activeActors.addElement(mover);
                    return;
                }
            }

        } else
        {
            activeActors.addElement(mover);
        }
    }

    /**
     * Item version of the event dispatch. Flags is ignored, and ExplodeRecord detonates the item at
     * its own tile with maxSteps as the range. Bomb labels spawn a copy that inherits range, owner
     * and remaining lifeTicks; other label texts are ignored.
     */
    private void runItemScripts(Item actor2)
    {
        if(actor2 != null)
        {
            Vector vector = actor2.frames[actor2.frameIndex].entries;
            if(vector != null && vector.size() > 0)
            {
                for(int i = 0; i < vector.size(); i++)
                {
                    Object event = vector.elementAt(i);
                    if(!(event instanceof PaddingRecord))
                        if(event instanceof ValueRecord)
                            ((ValueRecord)event).applyTo(actor2);
                        else
                        if(event instanceof RemoveRecord)
                            RemoveRecord.removeItem(actor2);
                        else
                        if(event instanceof FrameOffset)
                            ((FrameOffset)event).applyToActor(actor2);
                        else
                        if(event instanceof HitMaskRecord)
                            ((HitMaskRecord)event).applyTo(actor2);
                        else
                        if(event instanceof Offset)
                            ((Offset)event).applyTo(actor2);
                        else
                        if(!(event instanceof Flags))
                            if(event instanceof Reach)
                                ((Reach)event).applyToActor(actor2);
                            else
                            if(event instanceof ExplodeRecord)
                                explode(actor2.tileX, actor2.tileY, actor2.maxSteps);
                            else
                            if(event instanceof SpawnItemRecord)
                            {
                                // The copy goes in the cell under the item's centre, computed from
                                // pos rather than from tileX and tileY.
                                int column = map.toColumn(actor2.pos.x + (actor2.pos.width >> 1));
                                int row = map.toRow(actor2.pos.y + (actor2.pos.height >> 1));
                                if(((SpawnItemRecord)event).text.equals("item10") || ((SpawnItemRecord)event).text.equals("item11"))
                                {
                                    Item spawned = spawnItemAt(column, row, ((SpawnItemRecord)event).text);
                                    map.placeTile(column, row);
                                    spawned.setMaxSteps(actor2.maxSteps);
                                    spawned.setMode(1);
                                    spawned.player = actor2.player;
                                    // Copying lifeTicks keeps the fuse running from where the old
                                    // item was, rather than starting it again.
                                    spawned.setLifeTicks(actor2.lifeTicks);
                                    spawned.timed = true;
                                }
                            } else
                            if(event instanceof EventTrigger)
                                ((EventTrigger)event).applyTo(actor2);
                            else
                            if(event instanceof ToggleRecord)
                                ((ToggleRecord)event).applyTo(actor2);
                            else
                            if(event instanceof StopMoveRecord)
                                StopMoveRecord.stopMove(actor2);
                            else
                            if(event instanceof SettleRecord)
                                SettleRecord.settle(actor2);
                }

            }
        }
    }

    /**
     * Pooled effects are reused oldest first: cleanup appends at the end and this takes from the
     * front. A reused effect is reset with copyFrom from the named prototype, and only an empty
     * pool leads to a new allocation.
     */
    private Effect obtainEffect(String s)
    {
        Effect mover = null;
        if(effectPool.size() > 0)
        {
            mover = (Effect)effectPool.elementAt(0);
            effectPool.removeElementAt(0);
        }
        if(mover == null)
            mover = spawnEffectSprite(s);
        else
            mover.copyFrom(loadEffectSprite(s));
        return mover;
    }

    /**
     * Only effects named eff01_s enter effectGrid, at their cellY and cellX. When two share a
     * cell, the later one in effectList stays.
     */
    private void indexEffects()
    {
        for(int i = 0; i < effectList.size(); i++)
        {
            Effect mover = (Effect)effectList.elementAt(i);
            if(mover.name.equals("eff01_s"))
                effectGrid[mover.cellY][mover.cellX] = mover;
        }

    }

    /**
     * explode runs this first, so effects that ended since the last blast no longer count.
     */
    private void clearEffectGrid()
    {
        for(int i = 0; i < effectGrid.length; i++)
        {
            for(int j = 0; j < effectGrid[0].length; j++)
                effectGrid[i][j] = null;

        }

    }

    /**
     * Each list is walked from its end, so removing an element does not skip the one after it.
     */
    private void cleanup()
    {
        for(int i = activeActors.size() - 1; i >= 0; i--)
        {
            Role mover = (Role)activeActors.elementAt(i);
            // Locked actors leave this frame's activeActors. A player keeps its place in
            // playerList and is ticked again next update. With lives left it loses one and
            // stageStatus becomes 1; otherwise stageStatus becomes 3.
            if(mover.locked)
            {
                if(playerList.contains(mover))
                {
                    if(mover.lives > 0)
                    {
                        mover.decreaseLives();
                        mover.facingFlipped = true;
                        stageStatus = 1;
                    } else
                    {
                        stageStatus = 3;
                    }
                } else
                if(enemyList.contains(mover))
                {
                    enemyList.removeElement(mover);
                    // newestEnemy is cleared whichever enemy was removed.
                    newestEnemy = null;
                } else
                if(bossList.contains(mover))
                {
                    bossList.removeElement(mover);
                    boss = null;
                }
                activeActors.removeElement(mover);
            }
        }

        for(int j = itemList.size() - 1; j >= 0; j--)
        {
            Item actor2 = (Item)itemList.elementAt(j);
            // Consumed items leave itemList only; sortedItems is refilled from itemList on the
            // next update.
            if(actor2.consumed)
                itemList.removeElement(actor2);
        }

        for(int k = effectList.size() - 1; k >= 0; k--)
        {
            Effect mover1 = (Effect)effectList.elementAt(k);
            // Finished effects go back to the pool instead of being dropped, which keeps the
            // effects made in the constructor in use.
            if(mover1.finished)
            {
                effectList.removeElement(mover1);
                effectPool.addElement(mover1);
            }
        }

        // This check comes last, so removing the final enemy or boss sets 2 even when a player was
        // hit in the same pass. For example, a player losing a life while the last enemy is
        // removed leaves stageStatus at 2, not 1.
        if(enemyList.size() == 0 && bossList.size() == 0)
            stageStatus = 2;
    }

    /**
     * Effects and items hit actors whose team shares a bit with their group and whose statusFlags
     * share a bit with their hitMask.
     */
    private void checkCollisions()
    {
        // Runs on the sorted lists left by the previous update, because update calls this before
        // rebuilding them. Objects added since then are not tested yet.
        for(int k = 0; k < sortedEffects.size(); k++)
        {
            Effect mover = (Effect)sortedEffects.elementAt(k);
            // An effect is not disarmed by a hit. It strikes every overlapping actor, and does so
            // again on each update while its hitMask stays nonzero.
            if(mover.hitMask > 0)
            {
                for(int i1 = 0; i1 < activeActors.size(); i1++)
                {
                    Role mover2 = (Role)activeActors.elementAt(i1);
                    if((mover.group & mover2.team) != 0)
                    {
                        Rect rectangle = mover.bounds;
                        Rect rectangle3 = mover2.position;
                        // bounds.x and bounds.y are added to the effect's position to place its
                        // box, which is tested against the actor's whole position rectangle.
                        if(Rect.intersects(mover.position.x + rectangle.x, mover.position.y + rectangle.y, rectangle, rectangle3.x, rectangle3.y, rectangle3.width, rectangle3.height) && (mover.hitMask & mover2.statusFlags) != 0)
                            mover2.takeHit();
                    }
                }

            }
        }

        for(int l = 0; l < sortedItems.size(); l++)
        {
            Item actor2 = (Item)sortedItems.elementAt(l);
            // hitMask is zeroed on the first hit, so the mask test fails for every later actor and
            // each item releases onto at most one actor.
            if(actor2.hitMask > 0)
            {
                for(int j1 = 0; j1 < activeActors.size(); j1++)
                {
                    Role mover3 = (Role)activeActors.elementAt(j1);
                    if((actor2.group & mover3.team) != 0)
                    {
                        Rect rectangle1 = actor2.box;
                        Rect rectangle4 = mover3.position;
                        if(Rect.intersects(actor2.pos.x + rectangle1.x, actor2.pos.y + rectangle1.y, rectangle1, rectangle4.x, rectangle4.y, rectangle4.width, rectangle4.height) && (actor2.hitMask & mover3.statusFlags) != 0)
                        {
                            // Power is cleared before releaseItem is called.
                            actor2.hitMask = 0;
                            actor2.releaseItem(mover3);
                            // Tells the caller of update that an item was released onto an actor
                            // during this frame.
                            dirty = true;
                        }
                    }
                }

            }
        }

        // Only the first player found in the active list is tested against attackers.
        for(int i2 = 0; i2 < activeActors.size(); i2++)
        {
            Role mover1 = (Role)activeActors.elementAt(i2);
            if(playerList.contains(mover1))
            {
                for(int k1 = 0; k1 < activeActors.size(); k1++)
                {
                    Role mover4 = (Role)activeActors.elementAt(k1);
                    // Any other actor with a nonzero hitMask attacks through its hitBox, using
                    // hitMask as the mask against statusFlags.
                    if(mover4.hitMask > 0 && !mover4.equals(mover1) && (mover4.group & mover1.team) != 0)
                    {
                        Rect rectangle2 = mover4.hitBox;
                        Rect rectangle5 = mover1.position;
                        if(Rect.intersects(mover4.position.x + rectangle2.x, mover4.position.y + rectangle2.y, rectangle2, rectangle5.x, rectangle5.y, rectangle5.width, rectangle5.height) && (mover4.hitMask & mover1.statusFlags) != 0)
                            mover1.takeHit();
                    }
                }

                break;
            }
        }

    }

    /**
     * The item is moved one pixel past the position columnToPixel and rowToPixel give for cell (i,
     * j). tileX and tileY record the cell for itemGrid and explode. setMap must have run first.
     */
    public final Item spawnItemAt(int i, int j, String s)
    {
        Item actor2 = spawnItem(s);
        actor2.moveX(map.columnToPixel(i) + 1);
        actor2.moveY(map.rowToPixel(j) + 1);
        actor2.tileX = (short)i;
        actor2.tileY = (short)j;
        return actor2;
    }

    /**
     * Builds itemGrid at most once per update. gridBuilt stays true until update ends, so the
     * first call in a frame fixes the grid for the rest of that frame, even if items are spawned,
     * kicked or removed later. When two items share a cell, the one later in itemList is kept.
     */
    public final void rebuildItemGrid()
    {
        if(!gridBuilt)
        {
            gridBuilt = true;
            clearItemGrid();
            for(int i = 0; i < itemList.size(); i++)
            {
                Item actor2 = (Item)itemList.elementAt(i);
                itemGrid[actor2.tileY][actor2.tileX] = actor2;
            }

        }
    }

    /**
     * Advances the stage by one frame and returns dirty. Collisions use the previous frame's lists
     * first. Players, enemies, bosses, effects and items are then ticked in that order, each added
     * to its y-sorted list, and cleanup runs last. tileMap drives moves and placement here, while
     * cell lookups inside scripts and explode use the map given to setMap.
     */
    public final boolean update(BattleMap tileMap, Graphics graphics, Animator animator)
    {
        dirty = false;
        checkCollisions();
        // The three sorted lists are emptied here and refilled by the loops below, so between
        // calls they hold this frame's order.
        activeActors.removeAllElements();
        sortedItems.removeAllElements();
        sortedEffects.removeAllElements();
        if(playerList != null && playerList.size() > 0)
        {
            // Players are never passed to aiController; only their actionType decides whether
            // moveActor runs.
            for(int i = 0; i < playerList.size(); i++)
            {
                Role mover = (Role)playerList.elementAt(i);
                mover.tick();
                runActorScripts(mover, animator);
                if(mover.actionType > 0)
                    moveActor(mover, tileMap);
                tileMap.positionActor(mover);
                insertActorSorted(mover);
            }

        }
        // Built before the enemies run, so the AI sees this frame's items. If a player's record
        // already built the grid this frame, this call leaves it unchanged.
        rebuildItemGrid();
        if(enemyList != null && enemyList.size() > 0)
        {
            // size() is read on every pass, so an enemy added by a SummonRecord event during this
            // loop is ticked in the same call.
            for(int j = 0; j < enemyList.size(); j++)
            {
                Role mover1 = (Role)enemyList.elementAt(j);
                mover1.tick();
                runActorScripts(mover1, animator);
                // The AI runs only for an enemy with lifeCounter above 0 whose moveTimer has
                // reached 0 or below, and it is given target, the last player set.
                if(mover1.lifeCounter > 0 && mover1.moveTimer <= 0)
                    aiController.update(mover1, target, tileMap, itemGrid);
                if(mover1.actionType > 0)
                    moveActor(mover1, tileMap);
                tileMap.positionActor(mover1);
                insertActorSorted(mover1);
            }

        }
        if(bossList != null && bossList.size() > 0)
        {
            for(int k = 0; k < bossList.size(); k++)
            {
                Role mover2 = (Role)bossList.elementAt(k);
                mover2.tick();
                runActorScripts(mover2, animator);
                if(mover2.lifeCounter > 0 && mover2.moveTimer <= 0)
                    aiController.update(mover2, target, tileMap, itemGrid);
                if(mover2.actionType > 0)
                    moveActor(mover2, tileMap);
                tileMap.positionActor(mover2);
                insertActorSorted(mover2);
            }

        }
        // Effects are advanced before items. Effects spawned by item scripts below therefore wait
        // until the next call to be positioned and sorted.
        if(effectList != null && effectList.size() > 0)
        {
            for(int l = 0; l < effectList.size(); l++)
            {
                Effect mover3 = (Effect)effectList.elementAt(l);
                runEffectScripts(mover3);
                mover3.nextFrame();
                tileMap.positionEffect(mover3);
                insertEffectSorted(mover3);
            }

        }
        if(itemList != null && itemList.size() > 0)
        {
            for(int i1 = 0; i1 < itemList.size(); i1++)
            {
                Item actor2 = (Item)itemList.elementAt(i1);
                runItemScripts(actor2);
                actor2.advanceFrame();
                if(actor2.moveDir > 0)
                    moveItem(actor2, tileMap);
                tileMap.positionItem(actor2);
                insertItemSorted(actor2);
            }

        }
        // cleanup removes actors locked this frame from activeActors and may change stageStatus
        // before the result is returned.
        cleanup();
        // Cleared so that the first rebuildItemGrid of the next frame, or any call made between
        // frames, builds the grid again.
        gridBuilt = false;
        return dirty;
    }

    /**
     * Creates an enemy from the cached body and calls increaseMaxCount maxCountCap times; players
     * from setPlayer skip this step. newestEnemy is set even when loading fails, to null in that
     * case.
     */
    public final void addEnemy(String s)
    {
        Role mover = null;
        try
        {
            mover = new Role(loadActorBody(s));
            for(int i = 0; i < mover.maxCountCap; i++)
                mover.increaseMaxCount();

            enemyList.addElement(mover);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        newestEnemy = mover;
    }

    /**
     * Same as addEnemy, but fills bossList and boss. Nothing here limits how many bosses are
     * added.
     */
    public final void addBoss(String s)
    {
        Role mover = null;
        try
        {
            mover = new Role(loadActorBody(s));
            for(int i = 0; i < mover.maxCountCap; i++)
                mover.increaseMaxCount();

            bossList.addElement(mover);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        boss = mover;
    }

    public byte mode;
    /**
     * The last player from setPlayer. Every AI update for enemies and bosses receives it.
     */
    public Role target;
    /**
     * The most recent boss from addBoss. cleanup clears it when any boss is removed.
     */
    public Role boss;
    /**
     * The most recent enemy from addEnemy. Summon records move it to the caster's cell right after
     * it is added.
     */
    public Role newestEnemy;
    public BattleAi aiController;
    /**
     * Reset at the start of each update and set when an item is released onto an actor; update
     * returns it.
     */
    public boolean dirty;
    /**
     * 0 at construction. cleanup sets it to 1 when a player loses a life, 3 when a player with no
     * lives left is locked, and 2 when no enemies or bosses remain. update does not reset it.
     */
    public byte stageStatus;
    public Vector playerList;
    public Vector enemyList;
    public Vector bossList;
    /**
     * Actors of this frame in ascending position.y order, rebuilt by update and pruned by cleanup.
     */
    public Vector activeActors;
    /**
     * Shared by all four loaders and the power-up lookup. Entries are matched by name, and their
     * data is cast to the caller's type.
     */
    public Vector spriteCache;
    public Vector sortedItems;
    /**
     * Every live item, bombs included; cleanup drops the consumed ones.
     */
    public Vector itemList;
    public Vector effectList;
    public Vector sortedEffects;
    /**
     * Finished effects waiting to be reused; obtainEffect takes from the front and cleanup adds at
     * the end.
     */
    public Vector effectPool;
    /**
     * Indexed [row][column]. It holds only eff01_s effects and is refreshed when explode runs.
     */
    public Effect effectGrid[][];
    /**
     * Indexed [row][column] by each item's tileY and tileX. It reflects itemList as of the last
     * rebuildItemGrid.
     */
    public Item itemGrid[][];
    /**
     * True once itemGrid has been built in the current update.
     */
    private boolean gridBuilt;
    /**
     * The map given to setMap. Scripts, spawning and explode use it, while update's moves use the
     * tileMap passed in.
     */
    private BattleMap map;
}
