/*
 * Loads a binary sprite resource holding source rectangles, frames made of parts with two bound
 * quads each, and animations that map steps to frames. paint draws a frame's parts from the sheet
 * image with flipping. getBounds and getExtents return a frame's quad mirrored for the flips, and
 * intersects tests two such quads for overlap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private short[] boxes;
    public short[][] frameParts;
    private short[][] animations;
    private byte[] animLengths;
    private byte[] boundsMin;
    private byte[] boundsMax;
    private Image sheetImage;
    private boolean hasImage;

    /**
     * Any exception from load is printed and swallowed, which can leave later arrays null; the
     * stream is closed either way.
     */
    public SpriteSheet(String resourceName) {
        DataInputStream in = new DataInputStream(GameCanvas.openResource(getClass(), resourceName));
        try {
            load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public final int getAnimLength(int anim) {
        return this.animLengths[anim];
    }

    /**
     * Step equal to the length already counts as past the end.
     */
    public final boolean isPastEnd(int anim, int step) {
        return step >= this.animLengths[anim];
    }

    /**
     * Copies the frame's four boundsMin bytes as left, top, right, bottom; a horizontal flip
     * mirrors about the origin, e.g. [-4,-10,6,0] becomes [-6,-10,4,0].
     */
    public final int[] getBounds(int frame, boolean flipH, boolean flipV) {
        int[] bounds = new int[4];
        for (int i = 0; i < 4; i++) {
            bounds[i] = this.boundsMin[(frame << 2) + i];
        }
        if (flipH) {
            int t = bounds[0];
            bounds[0] = -bounds[2];
            bounds[2] = -t;
        }
        if (flipV) {
            int t = bounds[1];
            bounds[1] = -bounds[3];
            bounds[3] = -t;
        }
        return bounds;
    }

    /**
     * Same layout and flipping as getBounds, read from boundsMax instead.
     */
    public final int[] getExtents(int frame, boolean flipH, boolean flipV) {
        int[] extents = new int[4];
        for (int i = 0; i < 4; i++) {
            extents[i] = this.boundsMax[(frame << 2) + i];
        }
        if (flipH) {
            int t = extents[0];
            extents[0] = -extents[2];
            extents[2] = -t;
        }
        if (flipV) {
            int t = extents[1];
            extents[1] = -extents[3];
            extents[3] = -t;
        }
        return extents;
    }

    /**
     * Comparisons are strict, so boxes that only touch still intersect, e.g. a right edge 5
     * against b left edge 5.
     */
    public static boolean intersects(int[] a, int[] b) {
        if (a[0] > b[2]) return false;
        if (a[2] < b[0]) return false;
        if (a[1] > b[3]) return false;
        if (a[3] < b[1]) return false;
        return true;
    }

    /**
     * Stream order is a flag byte, the source rectangles, the frames with their two bound quads,
     * the animations, and the image bytes only when the flag is nonzero.
     */
    private void load(DataInputStream in) throws Exception {
        this.hasImage = in.readByte() != 0;
        // Each rectangle is four shorts (u, v, width, height) stored flat at index i*4, the layout
        // paint reads.
        int srcRectCount = in.readUnsignedShort();
        this.boxes = new short[srcRectCount * 4];
        for (int i = 0; i < srcRectCount; i++) {
            for (int j = 0; j < 4; j++) {
                this.boxes[(i << 2) + j] = in.readShort();
            }
        }
        int frameCount = in.readUnsignedShort();
        this.frameParts = new short[frameCount][];
        this.boundsMin = new byte[frameCount * 4];
        this.boundsMax = new byte[frameCount * 4];
        for (int i = 0; i < frameCount; i++) {
            // Each part is four shorts: box index, flag bits, x offset, y offset.
            int partCount = in.readUnsignedByte();
            this.frameParts[i] = new short[partCount * 4];
            for (int j = 0; j < partCount * 4; j++) {
                this.frameParts[i][j] = in.readShort();
            }
            in.readFully(this.boundsMin, i << 2, 4);
            in.readFully(this.boundsMax, i << 2, 4);
        }
        int animCount = in.readUnsignedShort();
        this.animLengths = new byte[animCount];
        this.animations = new short[animCount][];
        for (int i = 0; i < animCount; i++) {
            int length = in.readUnsignedByte();
            this.animLengths[i] = (byte) length;
            // Each step is a pair of shorts; getFrame reads the first of each pair.
            this.animations[i] = new short[length * 2];
            for (int j = 0; j < length * 2; j++) {
                this.animations[i][j] = in.readShort();
            }
        }
        // Without the flag the stream ends here and sheetImage stays null.
        if (!this.hasImage) return;
        byte[] imageData = new byte[in.readUnsignedShort()];
        in.readFully(imageData);
        this.sheetImage = Image.createImage(imageData, 0, imageData.length);
    }

    public final int getFrame(int anim, int step) {
        // Returns -1 for an out-of-range animation or step and never throws for them.
        if (anim < 0 || anim >= this.animLengths.length) return -1;
        if (step < 0 || step >= this.animLengths[anim]) return -1;
        // step << 1 selects the pair's first short, e.g. step 3 reads index 6.
        return this.animations[anim][step << 1];
    }

    public final void paint(int screenX, int screenY, boolean flipH, boolean flipV, int frame) {
        short[] parts = this.frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int boxIdx = parts[i] << 2;
            short srcType = parts[i + 1];
            short u = this.boxes[boxIdx];
            short v = this.boxes[boxIdx + 1];
            short width = this.boxes[boxIdx + 2];
            short height = this.boxes[boxIdx + 3];
            // bit 1 of the part flags mirrors horizontally, bit 0 vertically
            boolean partFlipH = flipH ^ ((srcType & 0x2) != 0);
            boolean partFlipV = flipV ^ ((srcType & 0x1) != 0);
            // The part offset is mirrored with the whole sprite, then the width is subtracted for
            // a flipped part so it ends at the anchor: screenX 100, offset 10, width 16, flipH set
            // and flag bit clear gives 90 - 16 = 74, covering 74..90 instead of 110..126.
            int offsetX = flipH ? (screenX - parts[i + 2]) : (screenX + parts[i + 2]);
            int offsetY = flipV ? (screenY - parts[i + 3]) : (screenY + parts[i + 3]);
            offsetX -= partFlipH ? width : (short) 0;
            offsetY -= partFlipV ? height : (short) 0;
            int transform = GameCanvas3.flipTransform(partFlipH, partFlipV);
            // Anchor 20 is Graphics.TOP | LEFT (16 | 4).
            GameCanvas3.drawSpriteRegion(this.sheetImage, u, v, width, height, transform, offsetX, offsetY, 20);
        }
    }
}
