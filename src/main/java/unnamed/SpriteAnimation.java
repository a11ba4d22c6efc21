/*
 * Loads sprite animation data from binary resources and draws its parts onto a Graphics.
 * Rectangles, parts and frames are parsed in that order by readRects, readParts and readFrames.
 * The constructor reads them from a standalone .bin resource, and readFrom reads them from one
 * length-prefixed entry of a shared pack. computeBounds must run after all three, because it reads
 * rects, partQuads and frameCells and fills the bound arrays that readFrames allocates. The sprite
 * sheet image is held separately: loadImage and unloadImage fetch and drop it through GameUtil's
 * caches, keyed by imageName plus either the bank or the tint settings, and drawPart needs it
 * loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    public int id;
    public String animInternalName;
    public int bank;
    public String imageName;
    public Image image;

    /**
     * Flattened source rectangles, four shorts each (x, y, width, height); rectangle k starts at
     * index 4 * k.
     */
    private short rects[];
    /**
     * One array per part, in groups of four shorts: rectangle index, flip flags (bit 0 horizontal,
     * bit 1 vertical), x offset and y offset. The first two are read as unsigned with & 65535 and
     * the offsets as signed, so a stored offset of 65535 means -1.
     */
    private short partQuads[][];

    /**
     * Per frame, the cell values read little-endian; computeBounds uses the low 10 bits of each as
     * a part index.
     */
    public short frameCells[][];

    /**
     * Per-frame bounding box of the part rectangles, filled by computeBounds relative to the frame
     * origin.
     */
    public short minX[];
    public short maxX[];
    public short minY[];
    public short maxY[];

    /**
     * Two bytes per frame: the high byte of each of the two shorts stored after the frame's cells.
     */
    public byte frameOffsets[];

    public short imageWidth;
    public short imageHeight;

    /**
     * When true, loadImage builds a recoloured image from tintMode, tintColor and the paired
     * tintFrom/tintTo entries, and bank is not used.
     */
    public boolean hasTint = false;
    public byte tintMode = -1;

    public int tintColor;
    public int tintFrom[];
    public int tintTo[];

    public SpriteAnimation() {
    }

    /**
     * animInternalName keeps the path with a leading slash but without the .bin suffix, for
     * toString. This format has no tint block, so hasTint stays false. The image is loaded here
     * only when loadImg is set; otherwise imageWidth and imageHeight stay 0 until loadImage runs.
     */
    public SpriteAnimation(String resPath, int bankIdx, boolean loadImg) throws IOException {
        StringBuffer pathBuf = new StringBuffer();
        if (!resPath.startsWith("/")) {
            pathBuf.append("/");
        }
        pathBuf.append(resPath);
        animInternalName = pathBuf.toString();
        pathBuf.append(".bin");

        DataInputStream dis = new DataInputStream(MIDPHelper.d(pathBuf.toString().getClass(), pathBuf.toString()));

        String imgName = dis.readUTF();
        // The stored name lacks the extension, so .png is appended.
        StringBuffer imgPath = new StringBuffer().append(imgName).append(".png");

        this.bank = bankIdx;
        this.imageName = imgPath.toString();

        if (loadImg) {
            image = GameUtil.loadTypedImage(imageName, bank);
            imageWidth = (short) image.getWidth();
            imageHeight = (short) image.getHeight();
        }
        // Order matters: computeBounds uses the tables the three readers build.
        readRects(dis);
        readParts(dis);
        readFrames(dis);
        computeBounds();
        dis.close();
    }

    /**
     * Walks the pack of 75 entries and parses only those whose bit n % 64 is set in mask[n / 64],
     * so mask needs at least two elements; for example, entry 70 is tested with bit 6 of mask[1].
     * Entries that are not selected stay null in the result.
     */
    public static SpriteAnimation[] loadSelected(long mask[]) throws IOException {
        SpriteAnimation result[] = new SpriteAnimation[75];

        DataInputStream dis = new DataInputStream(MIDPHelper.d("/a".getClass(), "/a"));
        // Skips the two-byte entry count that loadById reads.
        dis.skip(2);
        for (int n = 0; n < 75; n++) {
            long slot = mask[n / 64];
            int bit = n % 64;
            // each entry is prefixed with its length, so unselected ones can be skipped
            short size = dis.readShort();
            if ((slot & ((long) 1 << bit)) != 0) {
                result[n] = new SpriteAnimation();
                result[n].id = n;
                // readFrom has to consume exactly size bytes, or the next length prefix is read
                // from the wrong place.
                result[n].readFrom(dis);
            } else {
                dis.skip(size);
            }
        }
        dis.close();
        return result;
    }

    /**
     * Skips size bytes for each entry before id, then stops right after reading entry id's own
     * length, so readFrom starts at its body. The image is not loaded; bank is stored here for a
     * later loadImage.
     */
    public static SpriteAnimation loadById(int id, int bankIdx) throws IOException {
        SpriteAnimation anim = new SpriteAnimation();
        anim.id = id;
        anim.bank = bankIdx;

        DataInputStream dis = new DataInputStream(MIDPHelper.d("/a".getClass(), "/a"));
        int count = dis.readUnsignedShort();
        for (int n = 0; n < count; n++) {
            short size = dis.readShort();
            if (n == id) {
                break;
            }
            dis.skip(size);
        }
        anim.readFrom(dis);
        dis.close();
        return anim;
    }

    /**
     * Draws each rectangle of partQuads[frameIdx] at its offset from (cx, cy). hFlip and vFlip
     * mirror the whole part: offsets change sign and each rectangle's own flip bit is inverted.
     * Each rectangle is trimmed to the image size, then clipped through the Graphics clip to x in
     * 0..360 and y in ClipRegion.clipTop..clipBottom. The clip is reset to 360 by 360 at the end.
     */
    public void drawPart(Graphics g, int cx, int cy, boolean hFlip, boolean vFlip, int frameIdx) {
        short entries[] = partQuads[frameIdx];
        for (int i = 0; i < entries.length; i += 4) {
            int rectBase = (entries[i] & 65535) << 2;
            int packed = entries[i + 1] & 65535;

            short rx = rects[rectBase];
            short ry = rects[rectBase + 1];
            short rw = rects[rectBase + 2];
            short rh = rects[rectBase + 3];

            // A rectangle running past the image is trimmed; one left with no width or height is
            // skipped.
            if (rx + rw > imageWidth) {
                rw = (short) (imageWidth - rx);
            }
            if (ry + rh > imageHeight) {
                rh = (short) (imageHeight - ry);
            }
            if (rw <= 0 || rh <= 0) {
                continue;
            }

            boolean pHFlip;
            boolean pVFlip;
            // The effective flip is the sprite flip XOR the rectangle's own flag bit.
            if (hFlip) {
                pHFlip = (packed & 1) == 0;
            } else {
                pHFlip = (packed & 1) != 0;
            }
            if (vFlip) {
                pVFlip = (packed & 2) == 0;
            } else {
                pVFlip = (packed & 2) != 0;
            }

            int drawX;
            if (hFlip) {
                drawX = cx - entries[i + 2];
            } else {
                drawX = cx + entries[i + 2];
            }
            int drawY;
            if (vFlip) {
                drawY = cy - entries[i + 3];
            } else {
                drawY = cy + entries[i + 3];
            }
            // A flipped rectangle is anchored at its far edge. Example: cx 50, offset 10, hFlip
            // true and flag bit 0 give pHFlip true and drawX = 40 - rw.
            if (pHFlip) {
                drawX -= rw;
            }
            if (pVFlip) {
                drawY -= rh;
            }
            int xform = ClipRegion.flipTransform(pHFlip, pVFlip);

            if (drawX + rw >= 0 && drawX < 360) {
                int clipY;
                int drawH;
                if (drawY < ClipRegion.clipTop) {
                    drawH = rh - (ClipRegion.clipTop - drawY);
                    clipY = ClipRegion.clipTop;
                } else {
                    drawH = rh;
                    clipY = drawY;
                }
                if (clipY + drawH > ClipRegion.clipBottom) {
                    drawH = ClipRegion.clipBottom - clipY;
                }

                int dstX;
                int drawW;
                if (drawX < 0) {
                    dstX = 0;
                    drawW = rw + drawX;
                } else {
                    dstX = drawX;
                    drawW = rw;
                }
                if (dstX + drawW > 360) {
                    drawW = 360 - dstX;
                }

                g.setClip(dstX, clipY, drawW, drawH);
                g.clipRect(dstX, clipY, drawW, drawH);
                // The full image, mirrored if needed, is positioned so the rectangle's pixels land
                // at drawX, drawY, and the clip hides the rest. When the image is mirrored
                // horizontally the rectangle sits at imageWidth - rx - rw: with width 100, rx 10
                // and rw 20 it starts at column 70, so the image is drawn at drawX - 70.
                int srcRelX = drawX - (pHFlip ? imageWidth - rx - rw : rx);
                int srcRelY = drawY - (pVFlip ? imageHeight - ry - rh : ry);
                if (xform == 0) {
                    g.drawImage(image, srcRelX, srcRelY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(image, 0, 0, imageWidth, imageHeight, xform, srcRelX, srcRelY, 0);
                }
            }
        }
        g.setClip(0, 0, 360, 360);
        g.clipRect(0, 0, 360, 360);
    }

    /**
     * Parses one pack entry: the image name (used as stored, with no extension added), an optional
     * tint block, then the rect, part and frame tables, and finally the bounds. The image is not
     * loaded here.
     */
    public void readFrom(DataInputStream dis) throws IOException {
        imageName = dis.readUTF();

        hasTint = dis.readBoolean();
        if (hasTint) {
            tintMode = dis.readByte();
            tintColor = dis.readInt();

            // The stored short counts both lists together, so it is halved: 6 gives three pairs,
            // read as all three from values and then all three to values.
            int count = dis.readShort() / 2;
            tintFrom = new int[count];
            tintTo = new int[count];

            for (int n = 0; n < count; n++) {
                tintFrom[n] = dis.readInt();
            }
            for (int n = 0; n < count; n++) {
                tintTo[n] = dis.readInt();
            }
        }

        readRects(dis);
        readParts(dis);
        readFrames(dis);
        computeBounds();
    }

    public void reloadImage(int newBank) {
        bank = newBank;
        loadImage();
    }

    /**
     * unloadImage runs first because it needs imageName as its cache key, which is cleared
     * afterwards. The bound arrays are kept.
     */
    public void release() {
        unloadImage();
        imageName = null;
        rects = null;
        partQuads = null;
        frameCells = null;
        frameOffsets = null;
    }

    /**
     * For each frame, takes the union of the rectangles of every part its cells reference. Each
     * rectangle is placed at its offset, and flipped ones are shifted back by their size, as
     * drawPart does with no sprite flip. Unlike drawPart, this does not trim to the image size. A
     * frame with no visible rectangle keeps the starting values 9999 and -9999. A bad part or
     * rectangle index throws inside the try, which prints the trace and skips the rest of that
     * cell.
     */
    public void computeBounds() {
        for (int f = 0; f < frameCells.length; f++) {
            int fMinX = 9999;
            int fMaxX = -9999;
            int fMinY = 9999;
            int fMaxY = -9999;
            for (int c = 0; c < frameCells[f].length; c++) {
                minX[f] = 0;
                maxX[f] = 0;
                minY[f] = 0;
                maxY[f] = 0;
                // Only the low 10 bits index the part; a cell value of 1030 selects part 6.
                int cellRef = frameCells[f][c] & 1023;
                try {
                    short parts[] = partQuads[cellRef];
                    for (int p = 0; p < parts.length; p += 4) {
                        int ri = (parts[p] & 65535) << 2;
                        int pf = parts[p + 1] & 65535;

                        short rw = rects[ri + 2];
                        short rh = rects[ri + 3];

                        if (rw <= 0 || rh <= 0) {
                            continue;
                        }

                        boolean fH = (pf & 1) != 0;
                        boolean fV = (pf & 2) != 0;

                        int px = parts[p + 2];
                        int py = parts[p + 3];
                        // Example: offset 5 with a flipped rectangle of width 12 spans -7 to 5.
                        if (fH) {
                            px -= rw;
                        }
                        if (fV) {
                            py -= rh;
                        }

                        int newX = px;
                        int newY = py;
                        int newMaxX = px + rw;
                        int newMaxY = py + rh;

                        if (newX < fMinX) {
                            fMinX = newX;
                        }
                        if (newMaxX > fMaxX) {
                            fMaxX = newMaxX;
                        }
                        if (newY < fMinY) {
                            fMinY = newY;
                        }
                        if (newMaxY > fMaxY) {
                            fMaxY = newMaxY;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            minX[f] = (short) fMinX;
            maxX[f] = (short) fMaxX;
            minY[f] = (short) fMinY;
            maxY[f] = (short) fMaxY;
        }
    }

    /**
     * Uses the recolour path when hasTint is set, and otherwise loads by name and bank. The size
     * is then stored for the trimming in drawPart.
     */
    public void loadImage() {
        if (hasTint) {
            image = GameUtil.loadRecoloredImage(imageName, tintMode, tintColor, tintFrom, tintTo);
        } else {
            image = GameUtil.loadTypedImage(imageName, bank);
        }
        imageWidth = (short) image.getWidth();
        imageHeight = (short) image.getHeight();
    }

    /**
     * Uses the same keys as loadImage to drop the cached entry, so hasTint, imageName, bank and
     * the tint fields must not change between the two calls. A second call returns early, because
     * image is then null.
     */
    public void unloadImage() {
        if (image == null) {
            return;
        }
        if (hasTint) {
            GameUtil.clearRemapCacheEntry(imageName, tintMode, tintColor, tintFrom, tintTo);
        } else {
            GameUtil.clearCacheEntry(imageName, bank);
        }
        image = null;
    }

    public short[] getRects() {
        return rects;
    }

    public int getMinX(int fIdx) {
        return minX[fIdx];
    }

    /**
     * Each of the four values is stored as an int but kept as a short; count rectangles give 4 *
     * count shorts.
     */
    public void readRects(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        rects = new short[count * 4];
        for (int n = 0; n < count; n++) {
            rects[n * 4] = (short) dis.readInt();
            rects[n * 4 + 1] = (short) dis.readInt();
            rects[n * 4 + 2] = (short) dis.readInt();
            rects[n * 4 + 3] = (short) dis.readInt();
        }
    }

    public int getMaxX(int fIdx) {
        return maxX[fIdx];
    }

    /**
     * The part count and each part's rectangle count are single unsigned bytes, so each is at most
     * 255. The two bytes before each rectangle count are skipped unread.
     */
    public void readParts(DataInputStream dis) throws IOException {
        int count = dis.readUnsignedByte();
        partQuads = new short[count][];
        for (int p = 0; p < count; p++) {
            dis.skipBytes(2);
            int partSize = dis.readUnsignedByte();
            partQuads[p] = new short[partSize * 4];
            for (int n = 0; n < partSize * 4; n++) {
                // Values above 32767 become negative shorts, which is why the index fields are
                // masked with 65535 when used.
                partQuads[p][n] = (short) dis.readUnsignedShort();
            }
        }
    }

    public int getMinY(int fIdx) {
        return minY[fIdx];
    }

    /**
     * Allocates the bound arrays alongside frameCells, one slot per frame, for computeBounds to
     * fill.
     */
    public void readFrames(DataInputStream dis) throws IOException {
        int count = dis.readUnsignedByte();
        frameCells = new short[count][];
        minX = new short[count];
        maxX = new short[count];
        minY = new short[count];
        maxY = new short[count];
        frameOffsets = new byte[count * 2];

        for (int f = 0; f < count; f++) {
            dis.skipBytes(1);
            int numCells = dis.readUnsignedByte();
            frameCells[f] = new short[numCells];
            for (int c = 0; c < numCells; c++) {
                // Little-endian: low byte 5 and high byte 1 give 261.
                int lo = dis.readUnsignedByte();
                int hi = dis.readUnsignedByte();
                frameCells[f][c] = (short) (lo + (hi << 8));
            }
            // Only the high byte of each short is kept; 768 becomes 3.
            frameOffsets[f * 2] = (byte) (dis.readShort() >> 8);
            frameOffsets[f * 2 + 1] = (byte) (dis.readShort() >> 8);
        }
    }

    public int getMaxY(int fIdx) {
        return maxY[fIdx];
    }

    /**
     * Width from the computed bounds; minX -7 and maxX 5 give 12.
     */
    public int getWidth(int fIdx) {
        return getMaxX(fIdx) - getMinX(fIdx);
    }

    public int getHeight(int fIdx) {
        return getMaxY(fIdx) - getMinY(fIdx);
    }

    @Override
    public String toString() {
        return new StringBuffer().append("anim:").append(animInternalName)
                .append("   image:").append(imageName)
                .toString();
    }
}
