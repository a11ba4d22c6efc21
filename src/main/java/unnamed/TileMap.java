/*
 * Loads a layered tile map from a packed resource and draws it, either layer by layer straight to
 * the screen or through an off-screen cache used as a wrapping buffer. The cache is static and
 * shared by all maps, and prepare creates it when the map is active. drawTileRange calls
 * drawDirty, which uses drawRange to repaint only the cell strips newly exposed since the last
 * frame, or everything when dirty is set. drawDirty then blits the cache to the screen in up to
 * four pieces. setScroll forces a full repaint whenever a move exceeds one cell in either axis.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Shared by every TileMap; release and releaseGraphics null it for all instances.
     */
    private static Graphics cacheGraphics;
    public static Image cacheImage;
    public byte type;

    public int cellW;
    public int cellH;
    public int cols;
    public int rows;
    /**
     * Number of layers in tiles.
     */
    public int tileCount;

    public int viewWidth;
    public int viewHeight;

    /**
     * Layers in draw order; drawRange paints type 0 as one positioned image and type 2 as a grid
     * of cells.
     */
    public Tile tiles[];
    public Tile attributeLayer;
    public int scrollX;
    public int scrollY;

    /**
     * Incremented once per tick.
     */
    public int version = 0;

    /**
     * Size of the cache image, set by prepare: a whole number of cells, large enough to hold every
     * cell the view can touch.
     */
    private int tileWidthPx;
    private int tileHeightPx;
    public int backgroundColor;
    /**
     * Cell range currently painted in the cache, compared in drawDirty to find newly exposed
     * strips.
     */
    private int lastCol0;
    private int lastRow0;
    private int lastCol1;
    private int lastRow1;

    /**
     * Makes drawDirty repaint the whole visible range. It is set by the constructor, by prepare
     * and by large scrolls.
     */
    public boolean dirty;
    public boolean active;

    /**
     * Only load creates maps. A new map starts dirty and inactive, so drawTileRange draws nothing
     * until active is set and prepare has run.
     */
    private TileMap(int w, int h) {
        dirty = true;
        active = false;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws the whole cache image shifted so that its point (clipX, clipY) lands at screen point
     * (x, y). The w by h rectangle is set as the clip on the cache's own Graphics.
     */
    private void drawTileAt(Graphics g, int clipX, int clipY, int w, int h, int x, int y) {
        cacheGraphics.setClip(x, y, w, h);
        cacheGraphics.clipRect(x, y, w, h);
        g.drawImage(cacheImage, x - clipX, y - clipY, 0);
    }

    /**
     * Paints layers f through tf for cell columns c0..c1 and rows r0..r1 into the cache, at
     * positions taken modulo the cache size, so a cell always maps to the same cache position
     * however far the map scrolls. Layer types other than 0 and 2 are not drawn here.
     */
    private void drawRange(int f, int tf, int c0, int r0, int c1, int r1) {
        // Example: cellW 16, tileWidthPx 384 and c0 30 give clipX = 480 % 384 = 96.
        int clipX = (cellW * c0) % tileWidthPx;
        for (; f <= tf; f++) {
            if (tiles[f].type == 0) {
                int sx = c0 * cellW;
                int sy = r0 * cellH;
                int sw = (c1 - c0) * cellW + cellW;
                int sh = (r1 - r0) * cellH + cellH;
                int clipY = (cellH * r0) % tileHeightPx;
                if (ClipRegion.intersects(tiles[f].x, tiles[f].y, tiles[f].x + tiles[f].image.getWidth(), tiles[f].y + tiles[f].image.getHeight(), sx, sy, sx + sw, sy + sh)) {
                    tiles[f].drawClipped(cacheGraphics, clipX, clipY, sx, sy, sw, sh);
                    // the cache wraps around, so a layer crossing its edge is drawn again on the other side
                    boolean needsWrapX = tiles[f].x - sx + clipX + tiles[f].image.getWidth() > tileWidthPx;
                    boolean needsWrapY = tiles[f].y - sy + clipY + tiles[f].image.getHeight() > tileHeightPx;
                    if (needsWrapX) {
                        tiles[f].drawClipped(cacheGraphics, clipX - tileWidthPx, clipY, sx, sy, sw, sh);
                    }
                    if (needsWrapY) {
                        tiles[f].drawClipped(cacheGraphics, clipX, clipY - tileHeightPx, sx, sy, sw, sh);
                    }
                    if (needsWrapX && needsWrapY) {
                        tiles[f].drawClipped(cacheGraphics, clipX - tileWidthPx, clipY - tileHeightPx, sx, sy, sw, sh);
                    }
                }
            }
            if (tiles[f].type == 2) {
                int img_w = tiles[f].image.getWidth();
                int img_h = tiles[f].image.getHeight();
                // Source tiles are laid out row by row in the image; with 8 tiles per row, index
                // 10 is taken from column 2, row 1.
                int tilesPerRow = img_w / cellW;
                int totalTiles = (img_h / cellH) * tilesPerRow;
                for (int r = r0; r <= r1; r++) {
                    if (r < rows) {
                        int drawY = (cellH * r) % tileHeightPx;
                        if (drawY >= tileHeightPx) {
                            drawY -= tileHeightPx;
                        }
                        int drawX = clipX;
                        for (int c = c0; c <= c1; c++) {
                            if (c < cols) {
                                short packed = tiles[f].cells[cols * r + c];
                                // The low 12 bits are the tile index, bit 14 flips horizontally
                                // and bit 13 vertically, and -1 marks an empty cell.
                                int tileIdx = packed & 4095;
                                if (packed != -1 && tileIdx >= 0 && tileIdx < totalTiles) {
                                    boolean hFlip = (packed & 16384) != 0;
                                    boolean vFlip = (packed & 8192) != 0;
                                    int xform = ClipRegion.flipTransform(hFlip, vFlip);
                                    int sx = (tileIdx % tilesPerRow) * cellW;
                                    int sy = (tileIdx / tilesPerRow) * cellH;
                                    cacheGraphics.setClip(drawX, drawY, cellW, cellH);
                                    cacheGraphics.clipRect(drawX, drawY, cellW, cellH);
                                    if (xform == 0) {
                                        cacheGraphics.drawImage(tiles[f].image, drawX - sx, drawY - sy, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        cacheGraphics.drawRegion(tiles[f].image, sx, sy, cellW, cellH, xform, drawX, drawY, 0);
                                    }
                                }
                                // The cache x position wraps back at tileWidthPx, matching the
                                // modulo used for rows.
                                drawX += cellW;
                                if (drawX >= tileWidthPx) {
                                    drawX -= tileWidthPx;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the scroll offset into the visible cell range; the end index includes the partly
     * visible cell past the view edge.
     */
    private void drawDirty(Graphics g, int f, int tf, int offsetX, int offsetY) {
        int c0 = offsetX / cellW;
        int r0 = offsetY / cellH;
        int c1 = (viewWidth + offsetX) / cellW;
        int r1 = (viewHeight + offsetY) / cellH;

        if (dirty) {
            dirty = false;
            drawRange(f, tf, c0, r0, c1, r1);
            lastCol0 = c0;
            lastRow0 = r0;
            lastCol1 = c1;
            lastRow1 = r1;
        } else {
            // Only the newly exposed strip is painted. Example: if columns 0..22 were painted and
            // 1..23 are now visible, only column 23 is drawn; going back from 1..23 to 0..22 draws
            // only column 0. The column strip uses the new rows, and the row strip the new
            // columns.
            if (lastCol0 != c0 || lastCol1 != c1) {
                int startCol;
                int endCol;
                if (lastCol0 < c0 || lastCol1 < c1) {
                    startCol = lastCol1 + 1;
                    endCol = c1;
                } else {
                    endCol = lastCol0 - 1;
                    startCol = c0;
                }
                drawRange(f, tf, startCol, r0, endCol, r1);
                lastCol0 = c0;
                lastCol1 = c1;
            }
            if (lastRow0 != r0 || lastRow1 != r1) {
                int startRow;
                int endRow;
                if (lastRow0 < r0 || lastRow1 < r1) {
                    startRow = lastRow1 + 1;
                    endRow = r1;
                } else {
                    endRow = lastRow0 - 1;
                    startRow = r0;
                }
                drawRange(f, tf, c0, startRow, c1, endRow);
                lastRow0 = r0;
                lastRow1 = r1;
            }
        }

        // the cache is a wrapping buffer; blit it to the screen in up to four pieces
        int topLeftX = offsetX % tileWidthPx;
        int topLeftY = offsetY % tileHeightPx;
        int bottomRightX = (viewWidth + offsetX) % tileWidthPx;
        int bottomRightY = (viewHeight + offsetY) % tileHeightPx;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(0, 0, viewWidth, viewHeight);
        // Example: tileWidthPx 384, offsetX 100 and viewWidth 360 give topLeftX 100 and
        // bottomRightX 76. Since 76 is not above 100, the cache is split: columns 100..383 go to
        // screen x 0..283, and columns 0..75 follow at x 284.
        if (bottomRightX > topLeftX) {
            if (bottomRightY > topLeftY) {
                drawTileAt(g, topLeftX, topLeftY, viewWidth, viewHeight, 0, 0);
            } else {
                int heightA = viewHeight - bottomRightY;
                drawTileAt(g, topLeftX, topLeftY, viewWidth, heightA, 0, 0);
                drawTileAt(g, topLeftX, 0, viewWidth, bottomRightY, 0, heightA);
            }
        } else {
            int widthA = viewWidth - bottomRightX;
            if (bottomRightY > topLeftY) {
                drawTileAt(g, topLeftX, topLeftY, widthA, viewHeight, 0, 0);
                drawTileAt(g, 0, topLeftY, bottomRightX, viewHeight, widthA, 0);
            } else {
                int heightA = viewHeight - bottomRightY;
                drawTileAt(g, topLeftX, topLeftY, widthA, heightA, 0, 0);
                drawTileAt(g, topLeftX, 0, widthA, bottomRightY, 0, heightA);
                drawTileAt(g, 0, topLeftY, bottomRightX, heightA, widthA, 0);
                drawTileAt(g, 0, 0, bottomRightX, bottomRightY, widthA, heightA);
            }
        }
    }

    /**
     * Reads resource "/b" followed by levelId / 10, reads its table of int offsets, keeps the one
     * at index levelId % 10 - 1, and skips that many bytes past the table. Example: levelId 23
     * reads entry 2 of "/b2". When levelId % 10 is 0, no index matches and the offset stays 0. Any
     * exception is printed, and the partly filled map is returned.
     */
    public static TileMap load(int levelId, int w, int h) {
        TileMap map = new TileMap(w, h);
        try {
            String resName = new StringBuffer().append("/b").append(levelId / 10).toString();
            DataInputStream dis = new DataInputStream(MIDPHelper.d("/b".getClass(), resName));
            int count = dis.readUnsignedShort();
            int offset = 0;
            for (int n = 0; n < count; n++) {
                int off = dis.readInt();
                if (n == (levelId % 10) - 1) {
                    offset = off;
                }
            }
            dis.skipBytes(offset);
            map.type = dis.readByte();
            map.backgroundColor = dis.readInt();
            map.cellW = dis.readUnsignedByte();
            map.cellH = dis.readUnsignedByte();
            map.cols = dis.readUnsignedByte();
            map.rows = dis.readUnsignedByte();
            map.tileCount = dis.readShort();
            // Each layer gets the map and reads its own data from the shared stream, so layers
            // must be read in order.
            map.tiles = new Tile[map.tileCount];
            for (int t = 0; t < map.tileCount; t++) {
                map.tiles[t] = new Tile(map);
                map.tiles[t].read(dis);
                // attributeLayer is the first type 3 tile, if any.
                if (map.attributeLayer == null && map.tiles[t].type == 3) {
                    map.attributeLayer = map.tiles[t];
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Orders the two indices so the loop runs from the smaller to the larger. The larger is
     * clamped to the last layer, and the method returns if the smaller is past it. Layers are
     * drawn directly at the scroll position, not through the cache.
     */
    public void drawTiles(Graphics g, int startIdx, int endIdx) {
        if (endIdx >= startIdx) {
            int tmp = endIdx;
            endIdx = startIdx;
            startIdx = tmp;
        }
        if (endIdx >= tileCount) {
            return;
        }
        if (startIdx >= tileCount) {
            startIdx = tileCount - 1;
        }
        for (int n = endIdx; n <= startIdx; n++) {
            tiles[n].draw(g, scrollX, scrollY);
        }
    }

    /**
     * Also clears the static cache, which other TileMap instances share.
     */
    public void release() {
        for (int n = 0; n < tileCount; n++) {
            tiles[n].release();
            tiles[n] = null;
        }
        tiles = null;
        attributeLayer = null;
        cacheGraphics = null;
        cacheImage = null;
    }

    public void drawTile(Graphics g, int idx) {
        if (idx < 0 || idx >= tileCount) {
            return;
        }
        tiles[idx].draw(g, scrollX, scrollY);
    }

    /**
     * Applies the same ordering and clamping as drawTiles, but draws through the cache, and only
     * when the map is active, since prepare creates the cache only then.
     */
    public void drawTileRange(Graphics g, int a, int b) {
        int start;
        int end;
        if (b < a) {
            start = b;
            end = a;
        } else {
            start = a;
            end = b;
        }
        if (start >= tileCount || !active) {
            return;
        }
        if (end >= tileCount) {
            end = tileCount - 1;
        }
        drawDirty(g, start, end, scrollX, scrollY);
    }

    /**
     * Advances every layer, then counts the tick in version.
     */
    public void tick() {
        for (int n = 0; n < tileCount; n++) {
            tiles[n].tick();
        }
        version++;
    }

    /**
     * Must run before drawTileRange on an active map. Example: viewWidth 360 and cellW 16 give
     * (360 + 32 - 1) / 16 * 16 = 384. The cache image is built only when none exists yet, and it
     * is filled black. Every layer is prepared whether or not the map is active.
     */
    public void prepare() {
        if (active) {
            dirty = true;
            tileWidthPx = ((viewWidth + (cellW << 1)) - 1) / cellW * cellW;
            tileHeightPx = ((viewHeight + (cellH << 1)) - 1) / cellH * cellH;
            if (cacheImage == null) {
                cacheImage = Image.createImage(tileWidthPx, tileHeightPx);
                if (cacheGraphics == null) {
                    cacheGraphics = cacheImage.getGraphics();
                    cacheGraphics.setColor(0);
                    cacheGraphics.fillRect(0, 0, 1000, 1000);
                }
            }
        }
        for (int n = 0; n < tileCount; n++) {
            tiles[n].prepare();
        }
    }

    public void releaseGraphics() {
        cacheGraphics = null;
        cacheImage = null;
        for (int n = 0; n < tileCount; n++) {
            tiles[n].releaseGraphics();
        }
    }

    /**
     * A move of more than one cell on either axis sets dirty, so drawDirty repaints the whole view
     * instead of one strip.
     */
    public void setScroll(int x, int y) {
        if (Math.abs(x - scrollX) > cellW) {
            dirty = true;
        }
        if (Math.abs(y - scrollY) > cellH) {
            dirty = true;
        }
        scrollX = x;
        scrollY = y;
    }
}
