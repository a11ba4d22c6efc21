/*
 * Holds one map layer read from a level file and draws it on screen. TileMap creates each Tile
 * with itself as owner and must have its cols and rows set before read() runs, since the grid size
 * comes from them. prepare() loads the image by name, and draw() paints it for a scroll position
 * using the map's cell size. releaseGraphics() drops the image so a later prepare() can load it
 * again, and release() also drops the grid and the owner.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a TileMap. Type 0 is one image placed at (x, y) in map pixels. Type 2 is a grid of
 * the map's cols by rows cells, each a cellW by cellH tile cut from image. Type 3 is the
 * attribute layer (TileMap.attributeLayer): a grid like type 2 that is never drawn; RoleSprite reads
 * its cells for walls and area types.
 *
 * Layer record, as read by read() from a /b file (big-endian):
 * <pre>
 * s8  type       0 image, 2 cell grid, 3 attribute grid
 * s16 x          type 0: map-pixel x of the image's top-left corner (written 0 for other types)
 * s16 y          type 0: map-pixel y
 * UTF imageName  image resource, ".png" included ("/t_town.png"); "" when the layer has none
 * types 2 and 3 only: s16 cells[cols * rows], row-major, cols and rows from the map header.
 *     Type 2: -1 empty; low 12 bits the tile index in the sheet (left to right, then down);
 *     0x4000 flips the tile horizontally, 0x2000 vertically.
 *     Type 3: -1 or 0 open ground; bit 0 (value 1) a wall; value >> 1 the area type.
 * </pre>
 */
public class Tile {
    public TileMap owner;
    public byte type;
    public int x;
    public int y;
    public String imageName;
    public Image image;
    /**
     * Row-major, so the cell at column c and row r is cells[owner.cols * r + c]; read() allocates
     * it only for types 2 and 3.
     */
    public short cells[];

    public Tile(TileMap owner) {
        this.owner = owner;
    }

    public void read(DataInputStream dis) throws IOException {
        type = dis.readByte();
        x = dis.readShort();
        y = dis.readShort();
        imageName = dis.readUTF();
        // Type 0 stops after the name, and so does any type other than 2 and 3.
        if (type == 2 || type == 3) {
            cells = new short[owner.cols * owner.rows];
            for (int n = 0; n < cells.length; n++) {
                cells[n] = dis.readShort();
            }
        }
    }

    /**
     * Loads the image through the level-one cache, as SpriteAnimation does with bank 0.
     */
    public void prepare() {
        if (image == null && imageName != null && imageName.length() > 0) {
            // Bank 0 is the same cache that releaseGraphics() clears the entry from.
            image = GameUtil.loadTypedImage(imageName, 0);
        }
    }

    /**
     * Drops the image and its cache entry; prepare loads it again.
     */
    public void releaseGraphics() {
        if (image != null) {
            GameUtil.clearCacheEntry(imageName, 0);
            image = null;
        }
    }

    public void release() {
        releaseGraphics();
        cells = null;
        owner = null;
    }

    /**
     * Layers carry no animation in this layout, so there is nothing to advance.
     */
    public void tick() {
    }

    /**
     * Draws the layer on screen for the given scroll position. Only the cells inside g's current
     * clip are drawn, so RoleSprite can redraw a layer over a sprite's area by narrowing the clip
     * first. Type 3 is never drawn.
     */
    public void draw(Graphics g, int scrollX, int scrollY) {
        // A layer whose image is not loaded draws nothing, so prepare() must come first; type 3
        // has no branch below and draws nothing either way.
        if (image == null) {
            return;
        }
        if (type == 0) {
            g.drawImage(image, x - scrollX, y - scrollY, Graphics.TOP | Graphics.LEFT);
        } else if (type == 2) {
            int cellW = owner.cellW;
            int cellH = owner.cellH;
            // The sheet is cut into whole cells: a 64x32 image with 16x16 cells gives tilesPerRow
            // 4 and totalTiles 8, and a partial column or row at its edge is never used.
            int tilesPerRow = image.getWidth() / cellW;
            int totalTiles = (image.getHeight() / cellH) * tilesPerRow;
            // Converts the clip to map pixels and then to the range of cells it covers, clamped to
            // the grid. With clip x 0, width 360, scrollX 100 and cellW 16, c0 is 6 and c1 is 459
            // / 16 = 28, or cols - 1 if that is smaller.
            int c0 = Math.max(0, (g.getClipX() + scrollX) / cellW);
            int r0 = Math.max(0, (g.getClipY() + scrollY) / cellH);
            int c1 = Math.min(owner.cols - 1, (g.getClipX() + g.getClipWidth() - 1 + scrollX) / cellW);
            int r1 = Math.min(owner.rows - 1, (g.getClipY() + g.getClipHeight() - 1 + scrollY) / cellH);
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    short packed = cells[owner.cols * r + c];
                    int tileIdx = packed & 4095;
                    // Empty cells and indexes past the end of the sheet are skipped. Tile 5 of the
                    // 64x32 sheet above is cut from (5 % 4 * 16, 5 / 4 * 16) = (16, 16).
                    if (packed != -1 && tileIdx < totalTiles) {
                        int xform = ClipRegion.flipTransform((packed & 16384) != 0, (packed & 8192) != 0);
                        g.drawRegion(image, (tileIdx % tilesPerRow) * cellW, (tileIdx / tilesPerRow) * cellH, cellW, cellH,
                                xform, c * cellW - scrollX, r * cellH - scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Draws the map area starting at (srcX, srcY) into the scroll cache at (dstX, dstY), clipped
     * to w by h. Only type 0 layers come here; TileMap draws grid cells itself.
     */
    public void drawClipped(Graphics cache, int dstX, int dstY, int srcX, int srcY, int w, int h) {
        // This replaces any clip the caller had set on cache, and it stays set after the call
        // returns.
        cache.setClip(dstX, dstY, w, h);
        // Shifts the image by the offset between the source corner and the destination corner, so
        // map pixel (srcX, srcY) lands at (dstX, dstY).
        cache.drawImage(image, x - srcX + dstX, y - srcY + dstY, Graphics.TOP | Graphics.LEFT);
    }
}
