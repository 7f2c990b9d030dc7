/*
 * Holds one battle map as two row-by-column sprite grids, ground in background and blocks in
 * tiles, and draws and queries them. load reads a TileMap, may generate a random block layout,
 * places monster entries and hidden item labels, builds both grids from a name-keyed sprite cache
 * and sets the scroll limits; it must run before anything else. scrollTo turns a focus position
 * into clamped pixel offsets and derives from them the first visible row and column and the state
 * of the border strip, the left column and the mirrored column. render then paints those strips,
 * the ground, and for each row the items, actors and effects on it followed by that row's blocks.
 * collectSpawns advances animations and removes finished blocks, while edgeMask, clampBoxMove and
 * clampMonsterMove read the tiles grid to limit or steer movement.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleMap
{
 /**
  * The map passed to load; set back to null when load finishes.
  */
 private TileMap data;
 /**
  * Holds NamedEntry objects, each with one shared AnimatedSprite per file name; grid cells get
  * their own copies built from these.
  */
 private Vector cache;
 private Animator rng;
 /**
  * Block layer indexed [row][column]; a null cell is free space, which the movement and edge
  * queries rely on.
  */
 public AnimatedSprite[][] tiles;
 public String musicFile;
 /**
  * Built by load only when the map has enemy names: a column Integer, a row Integer and a name
  * String per monster, in that order.
  */
 public Vector monVector;
 private Sprite scrollSprite;
 private String[] groundNames;
 private String[] overlayNames;
 private Sprite columnSprite;
 /**
  * Ground layer, the same rows by columns as tiles, with every cell filled.
  */
 private AnimatedSprite[][] background;
 private String[] spawnNames;
 private Vector actors;
 private String[] enemyNames;
 private Vector effects;
 private Vector items;
 /**
  * Pixel margins for the clamped offsets: rightPadding caps X and also enters minOffsetX,
  * topPadding caps Y, bottomPadding enters minOffsetY.
  */
 private short bottomPadding = 13;
 private short rightPadding = 50;
 private short topPadding = 100;
 public short columns = 0;
 public short rows = 0;
 private boolean scrollVisible = true;
 private boolean columnVisible = true;
 private boolean mirrorVisible = false;
 /**
  * Pixel size of one frame of the horizontal strip sprite and of the vertical column sprite; load
  * cuts the strip images by these.
  */
 private short scrollStep = 50;
 private short columnStep = 70;
 private short scrollX = 0;
 private short mirrorX = 0;
 private short mirrorThreshold = 0;
 private short scrollY = 0;
 private short scrollCount = 0;
 private short columnCount = 0;
 private short scrollFrame = 0;
 private short columnFrame = 0;
 public short tileWidth = 0;
 public short tileHeight = 0;
 private short centerX = 0;
 private short centerY = 0;
 private short minOffsetX = 0;
 private short minOffsetY = 0;
 private short scrollDrawX = 0;
 private short columnDrawY = 0;
 /**
  * Largest overhang in pixels that clampMonsterMove still corrects with a sideways nudge.
  */
 private short jumpReachX = 14;
 private short jumpReachY = 10;
 /**
  * Full scroll offset added to every stored tile position when drawing; offsetPixelX can hold the
  * same value reduced to within one tile.
  */
 public short offsetX = 0;
 private short offsetPixelX = 0;
 /**
  * Starts at -1 so that a first clamped offset of 0 still counts as a change.
  */
 private short lastOffsetPixelX = -1;
 public short offsetY = 0;
 private short offsetPixelY = 0;
 private short lastOffsetPixelY = -1;
 /**
  * Columns and rows painted per frame, set at the end of load from the 240 by 273 pixel view.
  */
 private short visibleColumns = 0;
 private short visibleRows = 0;
 private short firstColumn = 0;
 private short firstRow = 0;
 public short mapWidthPx = 0;
 public short mapHeightPx = 0;

  /**
   * Only creates the random source and cache; load must run before drawing or queries, since tile
   * size and grids are set there.
   */
  public BattleMap()
  {
   this.init();
  }

  /**
   * Offset that puts focusX at centerX, capped at rightPadding and floored at minOffsetX, the
   * floor winning if they cross. With 16-pixel tiles on a 640-pixel map, centerX is 112 and
   * minOffsetX is -450, so focusX 500 gives -388 and focusX 0 gives 50.
   */
  private int clampOffsetX(int focusX)
  {
   return Math.max(Math.min(this.centerX - focusX, this.rightPadding), this.minOffsetX);
  }

  // Returns a cached tile, loading it on first use; misses age every other entry
  private AnimatedSprite loadTile(String nameKey)
  {
   // On a hit the loop returns at once, so only entries before the match are aged; a miss ages
   // them all.
   for (int index = 0; index < this.cache.size(); index++)
   {
    NamedEntry entry = (NamedEntry) this.cache.elementAt(index);
    if (!entry.matchesName(nameKey))
    {
     entry.age += 1;
    }
    else
    {
     entry.age = 0;
     return (AnimatedSprite) entry.data;
    }
   }
   // Nothing is evicted; the new entry is appended and its sprite loaded from the /file/ resource
   // folder.
   NamedEntry entry = new NamedEntry(nameKey);
   entry.data = new AnimatedSprite(new StringBuffer().append("/file/").append(nameKey).toString());
   this.cache.addElement(entry);
   return (AnimatedSprite) entry.data;
  }

  private void init()
  {
   this.rng = new Animator();
   this.cache = new Vector();
  }

  // Randomly clears cells around (col, row), never touching cells marked 1
  private void carveArea(int col, int row, int size, byte[][] grid, int chance)
  {
   // An out-of-range centre makes the whole call a no-op, even when part of the square would lie
   // on the grid.
   if ((col < 0) || (col >= grid[0].length) || (row < 0) || (row >= grid.length))
    return;

   // The centre is cleared without a roll.
   if (grid[row][col] != 1)
    grid[row][col] = -1;

   // Each j visits rows row+j and row-j and each m visits columns col+m and col-m, so every cell
   // within size-1 of the centre gets a roll; at j or m of 0 the same row or column is visited
   // twice, giving those cells a second roll. A roll below chance clears the cell to -1.
   for (int j = 0; j < size; j++)
   {
    if ((row + j >= 0) && (row + j < grid.length))
     for (int m = 0; m < size; m++)
     {
      if ((col + m >= 0) && (col + m < grid[0].length) && (grid[(row + j)][(col + m)] != 1) && (this.rng.nextInt(1, 100) < chance))
       grid[(row + j)][(col + m)] = -1;

      if ((col - m < 0) || (col - m >= grid[0].length) || (grid[(row + j)][(col - m)] == 1) || (this.rng.nextInt(1, 100) >= chance))
       continue;
      grid[(row + j)][(col - m)] = -1;
     }

    if ((row - j < 0) || (row - j >= grid.length))
     continue;

    for (int k = 0; k < size; k++)
    {
     if ((col + k >= 0) && (col + k < grid[0].length) && (grid[(row - j)][(col + k)] != 1) && (this.rng.nextInt(1, 100) < chance))
      grid[(row - j)][(col + k)] = -1;

     if ((col - k < 0) || (col - k >= grid[0].length) || (grid[(row - j)][(col - k)] == 1) || (this.rng.nextInt(1, 100) >= chance))
      continue;
     grid[(row - j)][(col - k)] = -1;
    }
   }
  }

  private void paintScrolling(Graphics graphics)
  {
   // The strip runs right from scrollX in scrollStep pieces, starting at scrollFrame so pieces
   // scrolled off the left keep the frame sequence in step.
   this.scrollDrawX = this.scrollX;
   int index;
   int j;

   if (this.scrollVisible)
   {
    // Sprite.nextFrame wraps back to frame 0 after the last frame.
    this.scrollSprite.setFrame(this.scrollFrame % this.scrollSprite.getRawFrameCount());
    for (j = 0; j < this.scrollCount; j++)
    {
     this.scrollSprite.setPosition(this.scrollDrawX, this.scrollY);
     this.scrollSprite.paint(graphics);
     this.scrollSprite.nextFrame();
     this.scrollDrawX += this.scrollStep;
    }
   }

   if (this.columnVisible)
   {
    this.columnDrawY = this.scrollY;
    // Reset because the mirror pass below leaves the shared column sprite mirrored.
    this.columnSprite.setTransform(Sprite.TRANS_NONE);
    this.columnSprite.setFrame(this.columnFrame % this.columnSprite.getRawFrameCount());
    for (j= 0; j < this.columnCount; j++)
    {
     this.columnSprite.setPosition(this.scrollX, this.columnDrawY);
     this.columnSprite.paint(graphics);
     // After the last frame the column continues from frame 2, not 0, so frames 0 and 1 only
     // appear at the start of the run.
     if (this.columnSprite.getFrame() == this.columnSprite.getRawFrameCount() - 1)
      this.columnSprite.setFrame(2);
     else
      this.columnSprite.nextFrame();
     this.columnDrawY += this.columnStep;
    }
   }

   // The same column drawn flipped at mirrorX, where the map's right edge is on screen.
   if (this.mirrorVisible)
   {
    this.columnDrawY = this.scrollY;
    this.columnSprite.setTransform(Sprite.TRANS_MIRROR);
    this.columnSprite.setFrame(this.columnFrame % this.columnSprite.getRawFrameCount());
    for (index = 0; index < this.columnCount; index++)
    {
     this.columnSprite.setPosition(this.mirrorX, this.columnDrawY);
     this.columnSprite.paint(graphics);
     if (this.columnSprite.getFrame() == this.columnSprite.getRawFrameCount() - 1)
      this.columnSprite.setFrame(2);
     else
      this.columnSprite.nextFrame();
     this.columnDrawY += this.columnStep;
    }
   }
  }

  /**
   * Recomputes only when the clamped offset differs from the last one; otherwise it returns that
   * clamped value as is.
   */
  private int updateOffsetX(int focusX)
  {
   this.offsetPixelX = (short)this.clampOffsetX(focusX);
   if (this.lastOffsetPixelX != this.offsetPixelX)
   {
    this.lastOffsetPixelX = this.offsetPixelX;
    // offsetX keeps the full offset for drawing while offsetPixelX is reduced below. With 16-pixel
    // tiles, -70 gives firstColumn 4 and offsetPixelX -6, since Java's % keeps the sign.
    this.offsetX = this.offsetPixelX;
    this.splitScrollX(this.offsetPixelX);

    // On maps at least 240 pixels wide the mirror column is tested only once the offset is 0 or
    // less; narrower maps test it at any offset.
    if (this.mapWidthPx >= 240)
    {
     if (this.offsetPixelX <= 0)
     {
      // Below mirrorThreshold the map's right edge, at offset plus map width, lies inside the
      // view, so the mirrored column is drawn there.
      if (this.offsetPixelX < this.mirrorThreshold)
      {
       this.mirrorVisible = true;
       this.mirrorX = (short)(this.mapWidthPx + this.offsetPixelX);
      }
      else
      {
       this.mirrorVisible = false;
      }
      // A non-positive offset puts the map's left edge at or past the view's left side, so the
      // left column is hidden and drawing starts at the first column on screen.
      this.columnVisible = false;
      this.firstColumn = (short)(Math.abs(this.offsetPixelX) / this.tileWidth);
      this.offsetPixelX %= this.tileWidth;
     }
     else
     {
      this.firstColumn = 0;
      this.columnVisible = true;
     }
    }
    else
    {
     if (this.offsetPixelX < this.mirrorThreshold)
     {
      this.mirrorVisible = true;
      this.mirrorX = (short)(this.offsetPixelX + this.mapWidthPx);
     }
     else
     {
      this.mirrorVisible = false;
     }
     if (this.offsetPixelX <= 0)
     {
      this.columnVisible = false;
      this.firstColumn = (short)(Math.abs(this.offsetPixelX) / this.tileWidth);
      this.offsetPixelX %= this.tileWidth;
     }
     else
     {
      this.firstColumn = 0;
      this.columnVisible = true;
     }
    }
   }
   return this.offsetPixelX;
  }

  private void paintTiles(Graphics graphics)
  {
   // Row and column ranges start at firstRow and firstColumn and are cut at the grid edges.
   int index = this.firstRow + this.visibleRows;
   if (index > this.background.length)
    index = this.background.length;
   int j = this.firstColumn + this.visibleColumns;
   if (j > this.background[0].length)
    j = this.background[0].length;

   int m;
   for (m = this.firstRow; m < index; m++)
   {
    for (int n = this.firstColumn; n < j; n++)
    {
     // Positions are stored in map pixels; adding the full offsets gives screen coordinates.
     this.background[m][n].paint(graphics, this.background[m][n].position.x + this.offsetX, this.background[m][n].position.y + this.offsetY);
    }
   }

   // Objects are drawn row by row so that blocks further down overlap them
   Object candidate;
   int i1;
   Object item;
   // Objects on rows outside the painted range are not drawn.
   for (m = this.firstRow; m < index; m++)
   {
    if (this.items != null)
    {
     for (i1 = 0; i1 < this.items.size(); i1++)
     {
      candidate = item = this.items.elementAt(i1);
      if (((Item)candidate).tileY == m)
       ((Item)item).render(graphics);
     }
    }

    if (this.actors != null)
    {
     for (i1 = 0; i1 < this.actors.size(); i1++)
     {
      candidate = item = this.actors.elementAt(i1);
      if (((Role)candidate).cellY == m)
       ((Role)item).paint(graphics);
     }
    }

    if (this.effects != null)
    {
     for (i1 = 0; i1 < this.effects.size(); i1++)
     {
      candidate = item = this.effects.elementAt(i1);
      if (((Effect)candidate).cellY == m)
       ((Effect)item).paint(graphics);
     }
    }

    // Blocks of row m come after that row's objects, so an object is covered by blocks in its own
    // row and in rows below.
    for (int i2 = this.firstColumn; i2 < j; i2++)
    {
     if (this.tiles[m][i2] == null)
      continue;
     this.tiles[m][i2].paint(graphics, this.tiles[m][i2].position.x + this.offsetX, this.tiles[m][i2].position.y + this.offsetY);
    }
   }
  }

  /**
   * Same clamp as clampOffsetX, with topPadding as the cap and minOffsetY as the floor.
   */
  private int clampOffsetY(int focusY)
  {
   return Math.max(Math.min(this.centerY - focusY, this.topPadding), this.minOffsetY);
  }

  /**
   * Vertical form of updateOffsetX without a mirror; the top strip shows only while the offset is
   * positive.
   */
  private int updateOffsetY(int focusY)
  {
   this.offsetPixelY = (short)this.clampOffsetY(focusY);
   if (this.lastOffsetPixelY != this.offsetPixelY)
   {
    this.lastOffsetPixelY = this.offsetPixelY;
    this.offsetY = this.offsetPixelY;
    this.splitScrollY(this.offsetPixelY);
    boolean visible = true;
    if (this.offsetPixelY <= 0)
    {
     visible = false;
     // With 16-pixel tiles, -40 gives firstRow 2 and offsetPixelY -8.
     this.firstRow = (short)(Math.abs(this.offsetPixelY) / this.tileHeight);
     this.offsetPixelY %= this.tileHeight;
    }
    else
     this.firstRow = 0;
    this.scrollVisible = visible;
   }
   return this.offsetPixelY;
  }

  private int splitScrollX(int offset)
  {
   // Starts the strip one piece left of the offset and splits any overhang into a frame index and
   // a remainder. With step 50, offset -120 gives scrollX -170, so scrollFrame 3 and scrollX -20.
   this.scrollX = (short)(offset - this.scrollStep);
   if (this.scrollX <= this.scrollStep)
   {
    this.scrollFrame = (short)(Math.abs(this.scrollX) / this.scrollStep);
    this.scrollX %= this.scrollStep;
   }
   else
   {
    this.scrollFrame = 0;
   }
   return this.scrollX;
  }

  private int splitScrollY(int offset)
  {
   // Same split with columnStep: offset -100 gives -170, so columnFrame 2 and scrollY -30. When
   // scrollY is above columnStep, columnFrame is left as it was.
   this.scrollY = (short)(offset - this.columnStep);
   if (this.scrollY <= this.columnStep)
   {
    this.columnFrame = (short)(Math.abs(this.scrollY) / this.columnStep);
    this.scrollY %= this.columnStep;
   }
   return this.scrollY;
  }

  // Bit mask of the free neighbours of the cell at pixel (x, y)
  public final byte edgeMask(int x, int y)
  {
    // Pixel coordinates go through toColumn and toRow, which turn negatives into 0.
    short col = this.toColumn(x);
    int rowIndex = this.toRow(y);
    // Bits are 8 up, 4 left, 2 down, 1 right; each is cleared when that neighbour is a block or
    // off the map. The first test assigns 11, the same as clearing 4 from 15. Column 0 with a
    // block below goes 15, 11, then 9.
    byte mask = 15;
    if ((col == 0) || (this.tiles[rowIndex][(col - 1)] != null))
      mask = 11;
    if ((col == this.columns - 1) || (this.tiles[rowIndex][(col + 1)] != null))
      mask = (byte)(mask & 0xE);
    if ((rowIndex == 0) || (this.tiles[(rowIndex - 1)][col] != null))
      mask = (byte)(mask & 0x7);
    if ((rowIndex == this.rows - 1) || (this.tiles[(rowIndex + 1)][col] != null))
      mask = (byte)(mask & 0xD);
    return mask;
  }

  // Sideways nudge that lets a monster slip past the corner of a block
  public final byte clampMonsterMove(int direction, int distance, Role monster)
  {
   // Directions 8, 2, 4 and 6 are up, down, left and right, as in clampBoxMove; the box's top-left
   // corner picks the cell.
   Rect box = monster.position;
   int gap;
   int col = this.toColumn(box.x);
   int row = this.toRow(box.y);
   byte b = 0;
   if (direction == 8)
   {
    if (row > 0)
    {
     if (this.tiles[(row - 1)][col] == null)
     {
      // Vertical move with the cell ahead free: gap is how far the box overhangs into the next
      // column, and a negative result pulls it left. With 16-pixel tiles, box.x 40, width 16 and
      // column 2 give gap 8; distance 3 returns -3, distance 10 returns -9.
      gap = box.x + box.width - (col + 1) * this.tileWidth;
      if (gap <= this.jumpReachX)
        b = gap > distance ? (byte)-distance : (byte)-(gap + 1);
     }
     else if (col + 1 < this.tiles[0].length)
     {
      // The cell ahead is a block but the diagonal one is free: gap is the distance from the box's
      // left side to the next column, and a positive result pushes it right; box.x 40 gives 8.
      if (this.tiles[(row - 1)][(col + 1)] == null)
      {
       gap = (col + 1) * this.tileWidth - box.x;
       if (gap <= this.jumpReachX)
         b = gap > distance ? (byte)distance : (byte)(gap + 1);
      }
     }
    }
   }
   else if (direction == 2)
   {
    if (row + 1 < this.tiles.length)
    {
     if (this.tiles[(row + 1)][col] == null)
     {
      gap = box.x + box.width - (col + 1) * this.tileWidth;
      if (gap <= this.jumpReachX)
         b = gap > distance ? (byte)-distance : (byte)-(gap + 1);
     }
     else if (col + 1 < this.tiles[0].length)
     {
      if (this.tiles[(row + 1)][(col + 1)] == null)
      {
       gap = (col + 1) * this.tileWidth - box.x;
       if (gap <= this.jumpReachX)
         b = gap > distance ? (byte)distance : (byte)(gap + 1);
      }
     }
    }
   }
   else if (direction == 4)
   {
    // Horizontal moves repeat the same tests with rows, box height and jumpReachY; negative means
    // up, positive down.
    if (col > 0)
    {
     if (this.tiles[row][(col - 1)] == null)
     {
      gap = box.y + box.height - (row + 1) * this.tileHeight;
      if (gap <= this.jumpReachY)
         b = gap > distance ? (byte)-distance : (byte)-(gap + 1);
     }
     else if (row + 1 < this.tiles.length)
     {
      if (this.tiles[(row + 1)][(col - 1)] == null)
      {
       gap = (row + 1) * this.tileHeight - box.y;
       if (gap <= this.jumpReachY)
        b = gap > distance ? (byte)distance : (byte)(gap + 1);
      }
     }
    }
   }
   else if ((direction == 6) && (col + 1 < this.tiles[0].length))
   {
    if (this.tiles[row][(col + 1)] == null)
    {
     gap = box.y + box.height - (row + 1) * this.tileHeight;
     if (gap <= this.jumpReachY)
        b = gap > distance ? (byte)-distance : (byte)-(gap + 1);
    }
    else if (row + 1 < this.tiles.length)
    {
     if (this.tiles[(row + 1)][(col + 1)] == null)
     {
      gap = (row + 1) * this.tileHeight - box.y;
      if (gap <= this.jumpReachY)
        b = gap > distance ? (byte)distance : (byte)(gap + 1);
     }
    }
   }
   // 0 when no case applies, including any other direction or a gap beyond the reach.
   return b;
  }

  // Shortens a move of the box so that it stops before the neighbouring blocks or the map edge
  public final byte clampBoxMove(int direction, int distance, Rect box)
  {
   // Cells come from the box's left, middle and right columns and its top, middle and bottom rows.
   int col = this.toColumn(box.x);
   int row = this.toRow(box.y);
   short midCol = this.toColumn(box.x + (box.width >> 1));
   short midRow = this.toRow(box.y + (box.height >> 1));
   short endCol = this.toColumn(box.x + box.width);
   short endRow = this.toRow(box.y + box.height);
   byte result;
   AnimatedSprite cell;
   int step;
   if (direction == 8)
   {
    // With a row above, each block in it from the box's first to last column lowers step one pixel
    // at a time until the box moved up by step no longer meets it. step is not reset between
    // cells, so distance ends as the smallest allowance found.
    if (row - 1 >= 0)
    {
     step = distance;
     for (; col < endCol + 1; col++)
     {
      if (col < this.tiles[0].length)
      {
       cell = this.tiles[(row - 1)][col];
       if (cell != null)
        for (; Rect.intersects(box.x, box.y - step, box, cell.position.x, cell.position.y, cell.position.width, cell.position.height);
          step--);
      }
      distance = step < distance ? step : distance;
     }
     result = (byte)distance;
    }
    else
    {
     // In the top row the move is cut only at pixel 0: a box at y 3 moving 5 gets 3.
     result = box.y - distance >= 0 ? (byte)distance : (byte)box.y;
    }
   }
   else if (direction == 4)
   {
    // Left works like up, scanning the column to the left across the box's rows.
    if (col - 1 >= 0)
    {
     step = distance;
     for (; row < endRow + 1; row++)
     {
      if (row < this.tiles.length)
      {
       cell = this.tiles[row][(col - 1)];
       if (cell != null)
        for (; Rect.intersects(box.x - step, box.y, box, cell.position.x, cell.position.y, cell.position.width, cell.position.height);
           step--);
      }
      distance = step < distance ? step : distance;
     }
     result = (byte)distance;
    }
    else
    {
     result = box.x - distance >= 0 ? (byte)distance : (byte)box.x;
    }
   }
   else if (direction == 2)
   {
    if (row + 1 < this.tiles.length)
    {
     step = distance;
     // When the box's middle cell is itself a block, the scan uses the row below the middle
     // instead of the row below the top-left cell.
     if (this.tiles[midRow][midCol] != null)
     {
      for (; col < endCol + 1; col++)
      {
       if ((col < this.tiles[0].length) && (midRow + 1 < this.tiles.length))
       {
        cell = this.tiles[(midRow + 1)][col];
        if (cell != null)
         for (; Rect.intersects(box.x, box.y + step, box, cell.position.x, cell.position.y, cell.position.width, cell.position.height);
            step--);
       }
       distance = step < distance ? step : distance;
      }
     }
     else
     {
      for (; col < endCol + 1; col++)
      {
       if (col < this.tiles[0].length)
       {
        cell = this.tiles[(row + 1)][col];
        if (cell != null)
         for (; Rect.intersects(box.x, box.y + step, box, cell.position.x, cell.position.y, cell.position.width, cell.position.height);
            step--);
       }
       distance = step < distance ? step : distance;
      }
     }
     result = (byte)distance;
    }
    else
    {
     // In the bottom row the limit is the map's pixel height, bringing the box's bottom edge at
     // most to mapHeightPx.
     result = box.y + box.height + distance < this.mapHeightPx
       ? (byte)distance
       : (byte)(this.mapHeightPx - box.y - box.height);
    }
   }
   else if (direction == 6)
   {
    // In the last column the move is cut at the map's pixel width; otherwise right mirrors down,
    // using the column after the middle cell.
    if (col + 1 >= this.tiles[0].length)
      result = box.x + box.width + distance < this.mapWidthPx
       ? (byte)distance
       : (byte)(this.mapWidthPx - box.x - box.width);
    else
    {
     step = distance;
     if (this.tiles[midRow][midCol] != null)
     {
      for (; row < endRow + 1; row++)
      {
       if ((row < this.tiles.length) && (midCol + 1 < this.tiles[0].length))
       {
        cell = this.tiles[row][(midCol + 1)];
        if (cell != null)
         for (; Rect.intersects(box.x + step, box.y, box, cell.position.x, cell.position.y, cell.position.width, cell.position.height);
            step--);
       }
       distance = step < distance ? step : distance;
      }
     }
     else
     {
      for (; row < endRow + 1; row++)
      {
       if (row < this.tiles.length)
       {
        cell = this.tiles[row][(col + 1)];
        if (cell != null)
         for (; Rect.intersects(box.x + step, box.y, box, cell.position.x, cell.position.y, cell.position.width, cell.position.height);
            step--);
       }
       distance = step < distance ? step : distance;
      }
     }
     result = (byte)distance;
    }
   }
   else
   {
    // Any other direction allows no move.
    result = 0;
   }
   return result;
  }

  public final short toColumn(int x)
  {
   // Negative x gives column 0 and there is no upper limit; with 16-pixel tiles, 37 gives 2.
   return x < 0 ? 0 : (short)(x / this.tileWidth);
  }

  /**
   * Needs load first, since the offset updates divide by the tile size; the two axes are
   * independent.
   */
  public final void scrollTo(int x, int y)
  {
   this.updateOffsetX(x);
   this.updateOffsetY(y);
  }

  public final void positionEffect(Effect effect)
  {
   // Uses the offsets from the latest scrollTo, so it belongs after scrolling for the frame, as do
   // positionActor and positionItem.
   effect.computeScreen(this.offsetX, this.offsetY, this.tileWidth, this.tileHeight);
  }

  public final void positionActor(Role actor)
  {
   actor.updatePosition(this.offsetX, this.offsetY, this.tileWidth, this.tileHeight);
  }

  /**
   * Uses background's bounds for both grids, which load builds at the same rows by columns;
   * spawnItemAt gets the column first, then the row.
   */
  public final void collectSpawns(StageManager stage)
  {
   // Advances every animation. A finished block is removed in the same pass and, if its hiddenItem
   // names a label, spawns that item. A negative hiddenItem spawns nothing.
   for (int i1=0; i1<background.length; i1++)
   {
    for (int n=0; n<background[0].length; n++)
    {
     this.background[i1][n].nextFrame();
     if (tiles[i1][n]!=null)
     {
      tiles[i1][n].nextFrame();
      if (tiles[i1][n].finished)
      {
       if ((tiles[i1][n].hiddenItem>=0) && (tiles[i1][n].hiddenItem < spawnNames.length))
        stage.spawnItemAt(n, i1, spawnNames[tiles[i1][n].hiddenItem]);
       // The cell becomes null, so later edge and move queries treat it as free.
       tiles[i1][n] = null;
      }
     }
    }
   }
  }

  public final void render(Graphics graphics, Vector actorGroup, Vector effectGroup,Vector itemGroup)
  {
   // Kept in fields so paintTiles can draw them between block rows; a null group is skipped.
   actors = actorGroup;
   effects = effectGroup;
   items=itemGroup;
   // Strips first, then tiles, so tiles cover the strips where they meet.
   paintScrolling(graphics);
   paintTiles(graphics);
  }

  public final void load(TileMap map)
  {
   AnimatedSprite tmpLevelTile;
   AnimatedSprite tmpTile;

   try
   {
    // The map is read by reference; its blockLayer, enemyCounts and itemCounts are changed in
    // place below.
    data=map;
    this.columns = (short)data.columns;
    this.rows = (short)data.rows;
    this.musicFile = data.musicFile;
    this.spawnNames = data.itemNames;
    this.enemyNames = data.enemyNames;
    byte[][] groundLayer = data.groundLayer;
    byte[][] blockLayer=data.blockLayer;

    // With randomLayout set, the map's blockLayer is overwritten in place. Cells become 0 (a block
    // of the first overlay name), 1 (a pillar), or -1 once carved empty.
    if (data.randomLayout)
    {
     int step;
     // Pillar grid: a block on every odd row and odd column
     for(int i=0; i<blockLayer.length; i++)
     {
      for (int j=0; j<blockLayer[0].length; j++)
      {
       if ((i%2)==0)
        blockLayer[i][j]=0;
       else if ((j%2)==0)
          blockLayer[i][j]=0;
       else
        blockLayer[i][j]=1;
      }
     }

     // Clears the top-left 2 by 2 corner with chance 100; the pillar at (1, 1) keeps its value.
     carveArea(0, 0, 2, blockLayer, 100);

     // Row stride is 1 + step/2 using the last area size picked, so starting at 4 makes the first
     // stride 3.
     step = 4;

     for (int i = 0; i < blockLayer.length; i = i + 1 + (step >> 1))
       for (int j = 0; j < blockLayer[0].length; j++)
       {
        // Each column gets a roll; below 20 it carves an area of size nextInt(2, 5) with a clear
        // chance from nextInt(10, 45) and skips ahead half that size.
        if (rng.nextInt(1, 100) >= 20)
         continue;
         step = rng.nextInt(2, 5);
         j = j + (step >> 1);
        carveArea(j, i, step, blockLayer, rng.nextInt(10, 45));
       }
    }

    int i2 = 0;
    if (enemyNames != null)
    {
     monVector = new Vector();
     i2 = enemyNames.length;
     int nameIndex = 0;
     byte[] nameCounts = data.enemyCounts;
     // Stored as triples: column, row, name
     while (nameIndex < i2)
     {
      // The whole grid is scanned again until every name has used up its count, so one cell can
      // get several monsters over passes.
      for (int k = 0; k < blockLayer.length; k++)
      {
       for (int i3 = 0; i3 < blockLayer[0].length; i3++)
       {
        // A monster goes only on a cell of -1 outside the top-left 4 by 4 corner, and only on a
        // roll below 3.
        if ((nameIndex == i2) || (blockLayer[k][i3] != -1) || (k <= 3) && (i3 <= 3) || (rng.nextInt(1, 100) >= 3))
         continue;
        monVector.addElement(new Integer(i3));
        monVector.addElement(new Integer(k));
        monVector.addElement(enemyNames[nameIndex]);
        // enemyCounts of the map is used up in place. A count of 0 or less still places one copy,
        // because the check comes after the decrement.
        nameCounts[nameIndex] = (byte)(nameCounts[nameIndex] - 1);
        if (nameCounts[nameIndex] > 0)
         continue;
        nameIndex++;
       }
      }
     }
    }

    String str1 = data.stripImageNames[0];
    Image image = Image.createImage(new StringBuffer().append("/images/").append(str1).toString());
    // Frame width is the image width divided by its whole number of scrollStep pieces, so there
    // are width/scrollStep frames; a 220-pixel image gives 4 frames of 55.
    this.scrollSprite = new Sprite(image, image.getWidth() / (image.getWidth() / this.scrollStep), image.getHeight());

    str1 = data.stripImageNames[1];
    image = Image.createImage(new StringBuffer().append("/images/").append(str1).toString());
    // Same cut done vertically with columnStep.
    this.columnSprite = new Sprite(image, image.getWidth(), image.getHeight() / (image.getHeight() / this.columnStep));
    tmpLevelTile=null;
    groundNames=data.groundNames;
    // Preloads every ground name; tileWidth and tileHeight come from the last one loaded.
    for (i2 = 0; i2 < groundNames.length; i2++)
     tmpLevelTile = loadTile(groundNames[i2]);
    this.tileWidth = (short)tmpLevelTile.sprite.getWidth();
    this.tileHeight = (short)tmpLevelTile.sprite.getHeight();
    int[] size = new int[2];
    size[0] = this.rows;
    size[1] = this.columns;
    // A rows by columns array created through reflection.
    this.background = ((AnimatedSprite[][])Array.newInstance(AnimatedSprite.class, size));

    int dy=0;
    for (i2=0; i2<background.length; i2++)
    {
     int dx=0;
     for (int i3=0; i3<background[0].length; i3++)
     {
      // groundLayer values index groundNames and blockLayer values index overlayNames. Every cell
      // gets its own AnimatedSprite built from the cached one.
      background[i2][i3]= new AnimatedSprite(loadTile(groundNames[groundLayer[i2][i3]]));
      // Positions are map pixels, spaced by tileWidth and tileHeight.
      background[i2][i3].position.setX(dx);
      background[i2][i3].position.setY(dy);
      dx+=this.tileWidth;
     }
     dy+=this.tileHeight;
    }

    tmpTile=null;
    overlayNames = data.blockNames;
    for (i2 = 0;i2 < overlayNames.length; i2++)
     tmpTile =loadTile(overlayNames[i2]);
    tmpTile.sprite.getWidth();
    tmpTile.sprite.getHeight();
    int[] overlaySize=new int[2];
    overlaySize[0]=rows;
    overlaySize[1]=columns;
    tiles=((AnimatedSprite[][])Array.newInstance(AnimatedSprite.class, overlaySize));

    int i4=0;
    for (i2=0;i2<tiles.length;i2++)
    {
     int i3=0;
     for (int i8=0;i8<tiles[0].length;i8++)
     {
      // -1 leaves the cell empty. On a random layout the pillar value 1 needs a second block name.
      if (blockLayer[i2][i8]>-1)
      {
       tiles[i2][i8]=new AnimatedSprite(loadTile(overlayNames[blockLayer[i2][i8]]));
       tiles[i2][i8].position.setX(i3);
       tiles[i2][i8].position.setY(i4);
      }
      i3+=this.tileWidth;
     }
     i4+=this.tileHeight;
    }

    // Item labels go only to blocks whose countdown is above 0; those are the slots counted here.
    if (this.data.itemCounts!=null)
    {
     int i8=data.itemCounts.length;
     int labelIndex=0;
     byte[] labelCounts=data.itemCounts;
     int slotCount=0;
     short labelTotal=0;
     for(i2=0;i2<tiles.length;i2++)
     {
      for(int i9=0;i9<tiles[0].length;i9++)
      {
       if ((tiles[i2][i9]!=null) && (tiles[i2][i9].countdown>0))
        slotCount = (short)(slotCount + 1);
      }
     }

     for (i2 = 0; i2 < i8; i2++)
      labelTotal = (short)(labelTotal + labelCounts[i2]);

     // Lower the counts until they fit into the available blocks
     while (labelTotal > slotCount)
     {
      labelTotal = 0;
      for (i2 = 0; i2 < i8; i2++)
      {
       // Every count drops by one, with a floor of 1. Counts 3 and 2 with 3 slots become 2 and 1,
       // a total of 3.
       labelCounts[i2] = (byte)(labelCounts[i2] - 1);
       if (labelCounts[i2] < 1)
        labelCounts[i2] = 1;
       labelTotal = (short)(labelTotal + labelCounts[i2]);
      }
     }

     // Scans repeat until every label is used; a slot is picked only on a roll of 1 out of 1 to
     // 1000, so placement spreads over many passes.
     while (labelIndex < i8)
     {
      for(int i9=0;i9<tiles.length;i9++)
      {
       for(int j=0;j<tiles[0].length;j++)
       {
        if (labelIndex!=i8)
        {
         if((tiles[i9][j]!=null) && (tiles[i9][j].countdown>0))
         {
          if (rng.nextInt(1,1000)<2)
          {
           // Only blocks with a negative hiddenItem are still free, so a block never gets two
           // labels.
           if (tiles[i9][j].hiddenItem<0)
           {
            // This index is the hiddenItem that collectSpawns looks up in spawnNames.
            tiles[i9][j].hiddenItem=(byte)labelIndex;
            labelCounts[labelIndex]=(byte)(labelCounts[labelIndex]-1);
            if (labelCounts[labelIndex]<=0)
             labelIndex++;
           }
          }
         }
        }
       }
      }
     }
    }

    this.mapWidthPx = (short)(this.tileWidth * this.columns);
    this.mapHeightPx = (short)(this.tileHeight * this.rows);
    // Screen position that centres the focused tile in the 240-pixel width and the 273-pixel
    // height (328 minus 55); with 16-pixel tiles, 112 and 128.
    this.centerX = (short)((240 - this.tileWidth) >> 1);
    this.centerY = (short)((328 - 55 - this.tileHeight) >> 1);
    // Lowest offsets: at minOffsetX the map's right edge sits rightPadding pixels inside the
    // view's right side, and minOffsetY does the same with bottomPadding; a 640-pixel width gives
    // -450.
    this.minOffsetX = (short)(240 - this.rightPadding - this.mapWidthPx);
    this.minOffsetY = (short)(328 - 55 - this.mapHeightPx - this.bottomPadding);
    // updateOffsetX draws the mirrored column once the offset drops below this.
    this.mirrorThreshold = (short)(240 - this.mapWidthPx);
   }
   catch (IOException e)
   {
    System.err.println("Failed loading images!");
   }
   catch (Exception e)
   {
    e.printStackTrace();
   }

   // These run after the try and cover the view plus one piece, plus one more for a partial piece:
   // 240/50 is 4, plus 1, plus 1 for the 40-pixel remainder, so 6 strip pieces; 273 with step 70
   // gives 5 column pieces.
   this.scrollCount = (short)(240 / this.scrollStep + 1);
   if (240 % this.scrollStep != 0)
    this.scrollCount = (short)(this.scrollCount + 1);
   this.columnCount = (short)(273 / this.columnStep + 1);
   if (273 % this.columnStep != 0)
    this.columnCount = (short)(this.columnCount + 1);
   // With 16-pixel tiles this gives 16 columns and 19 rows.
   this.visibleColumns = (short)(240 / this.tileWidth + 1);
   if (240 % this.tileWidth != 0)
    this.visibleColumns = (short)(this.visibleColumns + 1);
   this.visibleRows = (short)(273 / this.tileHeight + 1);
   if (273 % this.tileHeight != 0)
    this.visibleRows = (short)(this.visibleRows + 1);
   // Releases the map; nothing after load reads data.
   data=null;
  }

  public final void positionItem(Item item)
  {
   item.updateScreenPos(this.offsetX, this.offsetY, this.tileWidth, this.tileHeight);
  }

  /**
   * Fills an empty cell with a hidden copy of the first block name at that cell's pixel position,
   * and returns false without change when the cell already holds a block. Arguments are column
   * then row, while the grid is indexed row first.
   */
  public final boolean placeTile(int column, int row)
  {
   boolean ok=false;

   if (tiles[row][column]==null)
   {
    tiles[row][column]=new AnimatedSprite(loadTile(overlayNames[0]));
    tiles[row][column].position.setX((short)(column*tileWidth));
    tiles[row][column].position.setY((short)(row*tileHeight));
    tiles[row][column].visible=false;
    ok=true;
   }
   return ok;
  }

  public final short toRow(int y)
  {
   // Negative y gives row 0.
   return y < 0 ? 0 : (short)(y / this.tileHeight);
  }

  public final short columnToPixel(int column)
  {
   // Top-left pixel of a column, cast to short; column 5 with 16-pixel tiles gives 80.
   return (short)(column * this.tileWidth);
  }

  public final short rowToPixel(int row)
  {
   return (short)(row * this.tileHeight);
  }
}
