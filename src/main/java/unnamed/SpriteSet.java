/*
 * Loads a paletted sprite set from a ByteReader and draws it. readParts loads per-frame sizes,
 * parts (a frame placed at an offset with a transform) bucketed into groups, and pieces that place
 * whole groups; readPalettes and readMasks then load colour tables, per-frame pixel data and mask
 * data, and both rely on the frameCount that readParts sets. Drawing runs drawPiece, drawGroup,
 * drawPartAt, then drawFrame, each step adding its offset and folding a three-bit transform (1
 * mirrors x, 2 mirrors y, 4 swaps axes) into the next. drawFrame either blits a region of an atlas
 * image or decodes the frame through renderFrame, which clips, orders the destination walk for the
 * transform and hands off to a raw or run-length copy loop. The canvas, renderMode, clip rectangle
 * and partPosition are static and shared by every instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSet
{
	/**
	 * drawFrame draws nothing unless this is 0; renderFrame writes pixels directly when it is 0,
	 * composites onto the existing destination when it is 3, and writes nothing for other values.
	 */
	public static int renderMode;
	
	/**
	 * Shared result buffer of computePartOffset; only elements 0 and 1 are written, and every call
	 * overwrites them.
	 */
	public static int[] partPosition = new int[4];
	
	/**
	 * Target of every drawFrame blit, shared by all instances; it must be set through setCanvas
	 * before drawFrame reaches a draw call.
	 */
	public static GraphicsWrapper canvas;
	
	public static final void setCanvas(GraphicsWrapper g) {
		canvas = g;
	}
	
	public static final GraphicsWrapper getCanvas() {
		return canvas;
	}
	
	/**
	 * Bit 2 selects per-frame decoding instead of atlas regions and skips reading origins, bit 8
	 * makes drawFrame cache decoded frames, and bit 16 enables the mask tables; cacheAllFrames
	 * also treats bit f as selecting palette f.
	 */
	public int flags = 0;
	public int frameCount;
	/**
	 * Source position of each frame inside the atlas image; read only when flag bit 2 is clear.
	 */
	public short[] originX;
	public short[] originY;
	public byte[] widths;
	public byte[] heights;
	public int groupCount;
	/**
	 * Prefix sums of part counts, length groupCount + 1, so the parts of group g are the indices
	 * groupOffsets[g] up to groupOffsets[g + 1].
	 */
	public short[] groupOffsets;
	public int partCount;
	public short[] partX;
	public short[] partY;
	public byte[] partFrame;
	public byte[] partFlags;
	public int pieceGroupCount;
	/**
	 * Same prefix-sum layout as groupOffsets, but over pieces.
	 */
	public short[] pieceOffsets;
	public int pieceCount;
	public byte[] pieceDx;
	public byte[] pieceDy;
	public byte[] pieceTile;
	public byte[] pieceLabel;
	public byte[] pieceTransform;
	/**
	 * Selects the palette, mask table, atlas image and cache row used by every decode and draw,
	 * not a frame.
	 */
	public int currentFrame;
	public ImageWrapper[] frameImages;
	/**
	 * Decoded frame images indexed by palette then frame, filled lazily by getFrameImage.
	 */
	public ImageWrapper[][] cachedImages;
	/**
	 * Chosen by renderFrame as the decoder: 24 means one palette index per byte, 50 means
	 * run-length data.
	 */
	public int bitDepth;
	/**
	 * Prefix sums of per-frame data lengths, length frameCount + 1, so frame i occupies pixelData
	 * from dataOffsets[i] up to dataOffsets[i + 1].
	 */
	public int[] dataOffsets;
	public byte[] pixelData;
	public int[][] palettes;
	/**
	 * Read as one block whose bytes are addressed with the same offsets as pixelData by the
	 * mask-aware loops.
	 */
	public byte[] maskData;
	/**
	 * One table per palette; copyPixelsWithAlpha and blendPixels map a mask byte to alpha through
	 * it, while shadeRlePixels reads four bytes per palette index.
	 */
	public byte[][] alphaMasks;

	public SpriteSet(int f) {
		flags = f;
	}

	/**
	 * Drops every array reference while leaving counts, flags and currentFrame intact, so the read
	 * methods must run again before this instance can be drawn.
	 */
	public final void release() {
        originX = null;
        originY = null;
        widths = null;
        heights = null;
        groupOffsets = null;
        partX = null;
        partY = null;
        partFrame = null;
        partFlags = null;
        pieceOffsets = null;
        pieceDx = null;
        pieceDy = null;
        pieceTile = null;
        pieceLabel = null;
        pieceTransform = null;
        frameImages = null;
        cachedImages = null;
        dataOffsets = null;
        pixelData = null;
        palettes = null;
        maskData = null;
        alphaMasks = null;
	}

	/**
	 * Reads frames, groups, parts and pieces in one fixed stream order; readPalettes and readMasks
	 * read after it and size their per-frame tables from the frameCount set here.
	 */
	public final void readParts(ByteReader dr) {
        // Any exception ends reading without notice, leaving every field not yet reached at its
        // earlier value.
        try {
            // The leading byte is read and discarded.
            dr.read();
            frameCount = dr.readShort() & 0xFFFF;
            // Origins exist only for atlas drawing, so the stream omits them when flag bit 2 is
            // set.
            if ((flags & 2) == 0) {
                originX = ResourceLoader.readShorts(dr, frameCount, null, 0);
                originY = ResourceLoader.readShorts(dr, frameCount, null, 0);
            }
            widths = ResourceLoader.readBytes(dr, frameCount, null, 0);
            heights = ResourceLoader.readBytes(dr, frameCount, null, 0);
            groupCount = dr.readShort() & 0xFFFF;
            // Each group's part count is one unsigned byte, summed into offsets; counts 3, 0, 2
            // give 0, 3, 3, 5, with the empty group 1 spanning nothing.
            groupOffsets = new short[1 + groupCount];
            groupOffsets[0] = 0;
            int total = 0;

            int i = 1;
            while (i <= groupCount) {
                total += dr.read() & 0xFF;
                groupOffsets[i] = (short)total;
                i++;
            }
            partCount = dr.readShort() & 0xFFFF;
            partX = ResourceLoader.readShorts(dr, partCount, null, 0);
            partY = ResourceLoader.readShorts(dr, partCount, null, 0);
            // Stored as unsigned bytes, so a part can name only frames 0 to 255.
            partFrame = ResourceLoader.readBytes(dr, partCount, null, 0);
            partFlags = ResourceLoader.readBytes(dr, partCount, null, 0);
            pieceGroupCount = dr.readShort() & 0xFFFF;
            // Built like groupOffsets, from one count byte per piece group.
            pieceOffsets = new short[1 + pieceGroupCount];
            pieceOffsets[0] = 0;
            total = 0;

            i = 1;
            while (i <= pieceGroupCount) {
                total += dr.read() & 0xFF;
                pieceOffsets[i] = (short)total;
                i++;
            }
            pieceCount = dr.readShort() & 0xFFFF;
            // Offsets are signed bytes, so a piece sits at most -128 to 127 pixels from its
            // caller's position.
            pieceDx = ResourceLoader.readBytes(dr, pieceCount, null, 0);
            pieceDy = ResourceLoader.readBytes(dr, pieceCount, null, 0);
            pieceTile = ResourceLoader.readBytes(dr, pieceCount, null, 0);
            pieceLabel = ResourceLoader.readBytes(dr, pieceCount, null, 0);
            pieceTransform = ResourceLoader.readBytes(dr, pieceCount, null, 0);
        }
        catch (Exception ex) {}
	}

	/**
	 * Reads palettes and per-frame pixel data; needs frameCount from readParts to size
	 * dataOffsets.
	 */
	public final void readPalettes(ByteReader dr) {
        try {
            bitDepth = dr.read() & 0xFF;
            // Palette entry format: 5 and 69 read RGB565 shorts, 129 reads 32-bit ints, and any
            // other value reads no entries and leaves every entry zero.
            int pdf = dr.read() & 0xFF;
            int pc = dr.read() & 0xFF;
            int pe = dr.read() & 0xFF;
            palettes = new int[pc][];

            int i = 0;
            while (i < pc) {
                palettes[i] = new int[pe];
                switch (pdf) {
                case 5:
                case 69: {
                    // RGB565 entries; 0xF81F is the transparent key colour
                    short[] ss = ResourceLoader.readShorts(dr, pe, null, 0);
                    int j = 0;

                    while (j < pe) {
                        int s = ss[j] & 0xFFFF;
                        // 0xF81F becomes 0x00FF00FF with alpha 0; any other value gets full alpha
                        // and its fields shifted to the top of each byte, so 0xFFFF becomes
                        // 0xFFF8FCF8.
                        int c = s == 63519 ? 16711935 :  - 16777216 | (s & 63488) << 8 | (s & 2016) << 5 | (s & 31) << 3;
                        palettes[i][j] = c;
                        j++;
                    }
                    break;
                }
                case 129: {
                    int j = 0;

                    while (j < pe) {
                        // Entries are taken as stored, alpha included.
                        palettes[i][j] = dr.readInt();
                        j++;
                    }
                    break;
                }
                }
                i++;
            }
            // Each frame's byte length is an unsigned short; lengths 10, 4 give offsets 0, 10, 14
            // and a pixelData of 14 bytes.
            dataOffsets = new int[frameCount + 1];
            int f = 0;

            i = 0;
            while (i < frameCount) {
                dataOffsets[i] = f;
                f += dr.readShort() & 0xFFFF;
                i++;
            }
            dataOffsets[frameCount] = f;
            pixelData = ResourceLoader.readBytes(dr, f, null, 0);
        }
        catch (Exception ex) {}
    }

	/**
	 * Loads the mask tables and the mask data block; unlike the other readers it lets read
	 * exceptions propagate.
	 */
	public final void readMasks(ByteReader dr) throws IOException {
        // Two leading bytes are read and discarded.
        dr.read();
        dr.read();
        int c = dr.read() & 0xFF;
        int r = dr.read() & 0xFF;
        // c tables of r bytes each, indexed later by currentFrame.
        alphaMasks = new byte[c][];

        int i = 0;
        while (i < c) {
            alphaMasks[i] = new byte[r];

            int j = 0;
            while (j < r) {
                alphaMasks[i][j] = (byte)dr.read();
                j++;
            }
            i++;
        }
        // Only the total of the per-frame lengths is kept; no mask offsets are stored, because the
        // loops address mask bytes with pixelData offsets.
        int total = 0;

        i = 0;
        while (i < frameCount) {
            total += dr.readShort() & 0xFFFF;
            i++;
        }
        maskData = ResourceLoader.readBytes(dr, total, null, 0);
	}

	/**
	 * Returns the shared partPosition buffer rather than a new array, so a caller must read it
	 * before the next call; partIndex is relative to its group.
	 */
	public final int[] computePartOffset(int group, int baseX, int baseY, int partIndex) {
		partIndex += groupOffsets[group];
		partPosition[0] = partX[partIndex] + baseX;
		partPosition[1] = partY[partIndex] + baseY;
		return partPosition;
	}

	/**
	 * Number of pieces in a group, from adjacent prefix sums.
	 */
	public final int getPieceGroupSize(int group) {
		return pieceOffsets[1 + group] - pieceOffsets[group];
	}

	public final int getPieceLabel(int group, int piece) {
		return pieceLabel[pieceOffsets[group] + piece] & 0xFF;
	}

	/**
	 * Decodes one frame with the current palette into a new ARGB array of w * h entries laid out
	 * with row stride tw, which is h when transform bit 4 swaps the axes; entries the chosen loop
	 * leaves unwritten stay 0.
	 */
	public final int[] decodeFrame(int frameIndex, int transform) {
		int w = widths[frameIndex] & 0xFF;
		int h = heights[frameIndex] & 0xFF;
		int[] pal = palettes[currentFrame];
		int[] pixels = new int[w * h];
        // Mask tables are optional; without readMasks this passes null, so it relies on the
        // flag-16 loops not being chosen.
        byte[] mask = alphaMasks == null ? null : alphaMasks[currentFrame];
        int tw = w;
        int th = h;
		if ((transform & 4) != 0) {
			tw = h;
			th = w;
		}
		// Overwrites the shared clip with the output rectangle, so a clip set earlier for another
		// renderFrame call is lost.
		setClip(0, 0, tw, th);
        renderFrame(bitDepth, pal, mask, pixelData, maskData,
                dataOffsets[frameIndex], w, h, pixels, tw, 0, 0, transform);
		return pixels;
	}

	/**
	 * Returns the cached image for this frame and the current palette, creating cache rows on
	 * first use; the frame is decoded again on every call, even when the wrapper already exists.
	 */
	public final ImageWrapper getFrameImage(int frameIndex) {
		if (cachedImages == null) {
			cachedImages = new ImageWrapper[palettes.length][];
		}
		if (cachedImages[currentFrame] == null) {
			cachedImages[currentFrame] = new ImageWrapper[frameCount];
		}
		// A 1x1 wrapper is created once per slot, and the line below replaces its content.
		if (cachedImages[currentFrame][frameIndex] == null) 
			cachedImages[currentFrame][frameIndex] = Font2.createImage(1, 1);
		cachedImages[currentFrame][frameIndex].setImage(
			Image.createRGBImage(decodeFrame(frameIndex, 0), widths[frameIndex] & 0xFF, heights[frameIndex] & 0xFF, true));
		return cachedImages[currentFrame][frameIndex];
	}

	/**
	 * Decodes every frame for each palette whose bit is set in flags, so flags 0b1011 with four
	 * palettes fills palettes 0, 1 and 3; currentFrame is saved and restored around the loop.
	 */
	public final void cacheAllFrames() {
		int paletteCount = palettes.length;
		int savedFrame = currentFrame;
		
		for(int f=0; f<paletteCount; f++) {
			if((flags & (1 << f)) != 0) {
				currentFrame = f;
				for(int i = 0; i < frameCount; i++) {
					getFrameImage(i);
				}
			}
		}
		
		currentFrame = savedFrame;
	}

	/**
	 * Maps the internal transform bits 0 to 7 to the transform code passed to drawRegion; internal
	 * 1 (mirror x) becomes 2, and internal 2 (mirror y) becomes 1.
	 */
	public static final int[] transformTable = new int[] {
		0, 2, 1, 3, 5, 7, 4, 6
	};
	
    /**
     * Folds a caller transform into a stored one; with the axis swap already in base, a later x
     * mirror acts on the stored y axis and the reverse, so bits 1 and 2 trade places.
     */
    private static int combineTransform(int base, int transform)
    {
        if ((base & 4) == 0)
        {
            // No swap in base, so the bits compose independently: base 1 with transform 3 gives 2.
            return base ^ transform;
        }
        if ((transform & 1) != 0)
        {
            base ^= 2;
        }
        if ((transform & 2) != 0)
        {
            base ^= 1;
        }
        // Adding a swap to a swapped base flips all three bits: base 5 with transform 4 gives 2.
        if ((transform & 4) != 0)
        {
            base ^= 7;
        }
        return base;
    }
    
    /**
     * Draws the group a piece refers to, offset by the piece's signed displacement and with its
     * stored transform combined with the caller's.
     */
    public final void drawPiece(int group, int piece, int offsetX, int offsetY, int transform)
    {
        int index = pieceOffsets[group] + piece;
        drawGroup(pieceTile[index] & 0xFF, offsetX + pieceDx[index], offsetY + pieceDy[index],
                   combineTransform(pieceTransform[index], transform));
    }

    /**
     * Draws each part of a group in stored order, so later parts overdraw earlier ones.
     */
    public final void drawGroup(int group, int offsetX, int offsetY, int transform)
    {
        int count = groupOffsets[group + 1] - groupOffsets[group];
        int i = 0;
        while (i < count)
        {
            drawPartAt(group, i, offsetX, offsetY, transform);
            i++;
        }
    }

    /**
     * Places one part relative to the group origin and mirrors or rotates its rectangle about that
     * origin when the caller passes a transform, then draws its frame.
     */
    private void drawPartAt(int group, int part, int offsetX, int offsetY, int transform)
    {
        int index = groupOffsets[group] + part;
        int x = partX[index];
        int y = partY[index];
        int frame = partFrame[index] & 0xFF;
        int xform = partFlags[index] & 0xFF;
        // With no transform the stored offset and flags are used unchanged.
        if ((transform & 7) != 0)
        {
            int w;
            int h;
            // Uses the part's displayed size, which is swapped when the part itself carries the
            // axis-swap bit.
            if ((xform & 4) == 0)
            {
                w = widths[frame] & 0xFF;
                h = heights[frame] & 0xFF;
            }
            else
            {
                w = heights[frame] & 0xFF;
                h = widths[frame] & 0xFF;
            }
            if ((transform & 1) != 0)
            {
                // Mirrors the rectangle about x = 0: a part at x 2 with width 5 spans 2 to 7 and
                // moves to -7, spanning -7 to -2.
                x = -x - w;
            }
            if ((transform & 2) != 0)
            {
                y = -y - h;
            }
            if ((transform & 4) != 0)
            {
                // Rotates the rectangle: x 2, y 3, h 4 becomes x -7, y 2, so its new width is the
                // old height.
                int tmp = x;
                x = -y - h;
                y = tmp;
            }
            // The frame's own transform must change along with its position, or the pixels would
            // keep the old orientation.
            xform = combineTransform(xform, transform);
        }
        drawFrame(frame, offsetX + x, offsetY + y, xform);
    }

	/**
	 * Draws one frame with its top-left corner at x, y; only the low three transform bits count,
	 * and nothing is drawn unless renderMode is 0.
	 */
	public final void drawFrame(int frameIndex, int x, int y, int transform) {
		transform &= 7;
		if (renderMode != 0) {
			return;
		}
		// Flag bit 2 means frames are decoded from pixelData rather than cut from an atlas image.
		if ((flags & 2) != 0) {
			ImageWrapper img = null;
			if (cachedImages != null && cachedImages[currentFrame] != null) {
				img = cachedImages[currentFrame][frameIndex];
			}
			if (img == null) {
				int w = widths[frameIndex] & 0xFF;
				int h = heights[frameIndex] & 0xFF;
				// Without flag bit 8 the frame is decoded with the transform already applied and
				// drawn as raw pixels on every call, so no image is kept.
				if ((flags & 8) == 0) {
					int[] pixels = decodeFrame(frameIndex, transform);
					if ((transform & 4) == 0) {
						canvas.drawRGB(pixels, 0, w, x, y, w, h, true);
					}
					else {
						// A swapped frame is h wide and w tall, matching the stride decodeFrame
						// used.
						canvas.drawRGB(pixels, 0, h, x, y, h, w, true);
					}
					return;
				}
                // With flag bit 8 the untransformed frame is decoded into the cache and the
                // transform is left to drawRegion.
                img = getFrameImage(frameIndex);
			}
                // Anchor 20 is the top and left anchor bits together, so x, y name the top-left
                // corner.
                canvas.drawRegion(img, 0, 0, widths[frameIndex] & 0xFF, heights[frameIndex] & 0xFF,
                        transformTable[transform], x, y, 20);
		}
        else if (frameImages != null) {
                // Atlas path: one image per palette, with the frame cut out at its stored origin;
                // when frameImages is null nothing is drawn.
                ImageWrapper img = frameImages[currentFrame];
                canvas.drawRegion(img, originX[frameIndex] & 0xFFFF, originY[frameIndex] & 0xFFFF,
                        widths[frameIndex] & 0xFF, heights[frameIndex] & 0xFF, transformTable[transform], x, y, 20);
		}
	}

	/**
	 * Shared clip rectangle used by renderFrame; clipRight and clipBottom are exclusive.
	 */
	public static int clipX;

	public static int clipY;

	public static int clipRight;

	public static int clipBottom;

	/**
	 * Stores the rectangle as edges, so setClip(2, 3, 10, 5) clips to x 2 to 11 and y 3 to 7.
	 */
	public final static void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipRight = x + w;
		clipBottom = y + h;
	}

	/**
	 * Intersects the frame's placed rectangle with the clip, then works out where the first
	 * visible source pixel and its destination lie and how each index advances, and hands these to
	 * the loop chosen by mode, renderMode and flag bit 16; the loops always read source rows in
	 * order and only the destination walk follows the transform.
	 */
	public final void renderFrame(
		int mode, int[] pal, byte[] alphaTable,
		byte[] pixels, byte[] mask,
		int offset, int width, int height,
		int[] dest, int destWidth, int x, int y, int transform)
	{
		int clippedX = clipX > x ? clipX : x;
		int clippedY = clipY > y ? clipY : y;
		int right;
		int bottom;
		// With the axis swap the placed rectangle is height wide and width tall.
		if ((transform & 4) != 0) {
			right = x + height;
			bottom = y + width;
		}
		else {
			right = x + width;
			bottom = y + height;
		}
		if (clipRight < right) {
			right = clipRight;
		}
		if (clipBottom < bottom) {
			bottom = clipBottom;
		}
		int clipWidth = right - clippedX;
		int clipHeight = bottom - clippedY;
		// A fully clipped frame writes nothing.
		if (clipWidth <= 0 || clipHeight <= 0) {
			return;
		}
		// Offset of the visible area inside the placed rectangle; a 4x3 frame at x -1 with the
		// clip at 0 gives srcX 1, srcStart 1, clipWidth 3 and rowLength 3.
		int srcX = clippedX - x;
		int srcY = clippedY - y;
		int srcStart = 0;
		int srcRowSkip = 0;
		int rows = 0;
		int dstStart = 0;
		int dstRowSkip = 0;
		int dstStep = 0;
		switch (transform) {
			// Plain copy: each destination row advances right and the next row starts destWidth -
			// clipWidth entries later.
			case 0:
				dstStart = clippedY * destWidth + clippedX;
				dstRowSkip = destWidth - clipWidth;
				dstStep = 1;
				srcStart = srcY * width + srcX;
				srcRowSkip = width - clipWidth;
				rows = clipHeight;
				break;
			// x mirror: each row is written right to left, so after clipWidth steps of -1 the
			// offset moves destWidth + clipWidth to the next row's right end, and the source
			// column start is mirrored.
			case 1:
				dstStart = clippedY * destWidth + clippedX + clipWidth - 1;
				dstRowSkip = destWidth + clipWidth;
				dstStep = -1;
				srcStart = srcY * width + width - srcX - clipWidth;
				srcRowSkip = width - clipWidth;
				rows = clipHeight;
				break;
			// y mirror: rows are written from the bottom up, and the source starts at the mirrored
			// row.
			case 2:
				dstStart = (clippedY + clipHeight - 1) * destWidth + clippedX;
				dstRowSkip = -destWidth - clipWidth;
				dstStep = 1;
				srcStart = (height - srcY - clipHeight) * width + srcX;
				srcRowSkip = width - clipWidth;
				rows = clipHeight;
				break;
			case 3:
				dstStart = (clippedY + clipHeight - 1) * destWidth + clippedX + clipWidth - 1;
				dstRowSkip = -destWidth + clipWidth;
				dstStep = -1;
				srcStart = (height - srcY - clipHeight) * width + width - srcX - clipWidth;
				srcRowSkip = width - clipWidth;
				rows = clipHeight;
				break;
			// Swapped cases run one source row per destination column, so rows counts clipWidth
			// and each row writes clipHeight pixels stepping down or up by destWidth; here columns
			// go right to left and the source row starts at height - srcX - clipWidth.
			case 4:
				dstStart = clippedY * destWidth + clippedX + clipWidth - 1;
				dstRowSkip = -clipHeight * destWidth - 1;
				dstStep = destWidth;
				srcStart = (height - srcX - clipWidth) * width + srcY;
				srcRowSkip = width - clipHeight;
				rows = clipWidth;
				break;
			case 5:
				dstStart = (clippedY + clipHeight - 1) * destWidth + clippedX + clipWidth - 1;
				dstRowSkip = clipHeight * destWidth - 1;
				dstStep = -destWidth;
				srcStart = (height - srcX - clipWidth) * width + width - srcY - clipHeight;
				srcRowSkip = width - clipHeight;
				rows = clipWidth;
				break;
			// Transpose: source row srcX fills the leftmost visible column top to bottom, then
			// moves one column right.
			case 6:
				dstStart = clippedY * destWidth + clippedX;
				dstRowSkip = -clipHeight * destWidth + 1;
				dstStep = destWidth;
				srcStart = srcX * width + srcY;
				srcRowSkip = width - clipHeight;
				rows = clipWidth;
				break;
			case 7:
				dstStart = (clippedY + clipHeight - 1) * destWidth + clippedX;
				dstRowSkip = clipHeight * destWidth + 1;
				dstStep = -destWidth;
				srcStart = srcX * width + width - srcY - clipHeight;
				srcRowSkip = width - clipHeight;
				rows = clipWidth;
				break;
		}
		// Visible source pixels per row, which is clipWidth without the axis swap and clipHeight
		// with it.
		int rowLength = width - srcRowSkip;
		switch (mode) {
			// These depths are accepted but decode nothing, leaving the destination as it was.
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				break;
			case 24:
				// renderMode 0 writes every visible pixel; flag bit 16 replaces each pixel's alpha
				// with one taken from the mask table.
				if (renderMode == 0) {
					if ((flags & 16) == 0) {
						copyPixels(pal, pixels, offset, rowLength, dest, dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
					}
					else {
						copyPixelsWithAlpha(pal, alphaTable, pixels, mask, offset, rowLength, dest, dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
					}
				}
				else if (renderMode == 3) {
					if ((flags & 16) == 0) {
						copyOpaquePixels(pal, pixels, offset, rowLength, dest, dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
					}
					else {
						blendPixels(pal, alphaTable, pixels, mask, offset, rowLength, dest, dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
					}
				}
				break;
			// Run-length data; in renderMode 0 flag bit 16 is not consulted.
			case 50:
				if (renderMode == 0) {
					copyRlePixels(pal, pixels, offset, rowLength, dest,
						dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
				}
				else if (renderMode == 3) {
					if ((flags & 16) == 0) {
						copyOpaqueRlePixels(pal, pixels, offset, rowLength, dest,
							dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
					}
					else {
						shadeRlePixels(pal, alphaTable, pixels, offset, rowLength, dest,
							dstStart, dstRowSkip, dstStep, rows, srcStart, srcRowSkip);
					}
				}
				break;
		}
	}

	/**
	 * Copies rows of one-byte palette indices with no transparency test; pw is the visible pixels
	 * per row, dataOffset the first visible source pixel inside the frame, and rowLength the
	 * source pixels to skip between rows.
	 */
	public final void copyPixels(int[] pal, byte[] pixels, int srcOffset,
		int pw, int[] dest, int destOffset, int destRowSkip,
		int destStep, int rows, int dataOffset, int rowLength) {
		int srcIndex = srcOffset + dataOffset;
		int row = 0;
		while (true) {
			int col = 0;
			while (col < pw) {
				dest[destOffset] = pal[pixels[srcIndex++] & 0xFF];
				destOffset += destStep;
				col++;
			}
			// The row-skip steps are applied only between rows, so after the last row no offset is
			// advanced past the area.
			if (++row >= rows) {
				return;
			}
			destOffset += destRowSkip;
			srcIndex += rowLength;
		}
	}

    /**
     * Same walk as copyPixels, but alpha comes from the mask table entry for the parallel mask
     * byte instead of from the palette.
     */
    public final void copyPixelsWithAlpha(int[] pal, byte[] alpha, byte[] pixels,
            byte[] maskData, int srcOffset, int pw, int[] dest,
            int destOffset, int destRowSkip, int destStep, int rows,
            int dataOffset, int rowLength)
    {
        int srcIndex = srcOffset + dataOffset;
        int row = 0;
        while (true)
        {
            int col = 0;
            while (col < pw)
            {
                // The mask byte shares the pixel's offset, so maskData must line up byte for byte
                // with pixelData.
                int a = alpha[maskData[srcIndex] & 0xFF] & 0xFF;
                int color = pal[pixels[srcIndex++] & 0xFF];
                dest[destOffset] = a << 24 | color & 0xFFFFFF;
                destOffset += destStep;
                col++;
            }
            if (++row >= rows)
            {
                return;
            }
            destOffset += destRowSkip;
            srcIndex += rowLength;
        }
    }

    /**
     * Writes only colours whose alpha high bit is set, so keyed RGB565 entries (alpha 0) leave the
     * destination pixel untouched.
     */
    public final void copyOpaquePixels(int[] pal, byte[] pixels, int srcOffset, int pw,
            int[] dest, int destOffset, int destRowSkip, int destStep,
            int rows, int dataOffset, int rowLength)
    {
        int srcIndex = srcOffset + dataOffset;
        int row = 0;
        while (true)
        {
            int col = 0;
            while (col < pw)
            {
                int color = pal[pixels[srcIndex++] & 0xFF];
                if (color < 0)
                {
                    dest[destOffset] = color;
                }
                destOffset += destStep;
                col++;
            }
            if (++row >= rows)
            {
                return;
            }
            destOffset += destRowSkip;
            srcIndex += rowLength;
        }
    }

    /**
     * Blends each palette colour over the destination by its mask alpha; pixels with alpha 0 are
     * left as they are.
     */
    public final void blendPixels(int[] pal, byte[] alpha, byte[] pixels,
            byte[] maskData, int srcOffset, int pw, int[] dest,
            int destOffset, int destRowSkip, int destStep, int rows,
            int dataOffset, int rowLength)
    {
        int srcIndex = srcOffset + dataOffset;
        int row = 0;
        while (true)
        {
            int col = 0;
            while (col < pw)
            {
                int a = alpha[maskData[srcIndex] & 0xFF] & 0xFF;
                int color = pal[pixels[srcIndex++] & 0xFF];
                if (a != 0)
                {
                    int destColor = dest[destOffset];
                    int sr = color >> 16 & 0xFF;
                    int sg = color >> 8 & 0xFF;
                    int sb = color & 0xFF;
                    int dr = destColor >> 16 & 0xFF;
                    int dg = destColor >> 8 & 0xFF;
                    int db = destColor & 0xFF;
                    // Weights sum to 255 but the result is divided by 256, so full alpha gives 255
                    // * 255 >> 8 = 254 and alpha 128 over black gives 127.
                    sr = (sr * a + dr * (255 - a)) >> 8 & 0xFF;
                    sg = (sg * a + dg * (255 - a)) >> 8 & 0xFF;
                    sb = (sb * a + db * (255 - a)) >> 8 & 0xFF;
                    // The written pixel has alpha 0; only the colour channels are kept.
                    dest[destOffset] = sr << 16 | sg << 8 | sb;
                }
                destOffset += destStep;
                col++;
            }
            if (++row >= rows)
            {
                return;
            }
            destOffset += destRowSkip;
            srcIndex += rowLength;
        }
    }

	// Run-length data: a byte with the high bit set starts a run of (low 7 bits + 1)
	// pixels of the palette index in the next byte; any other byte is one palette index.
	public final void copyRlePixels(int[] pal, byte[] pixels, int srcOffset, int pw,
		int[] dest, int destOffset, int destRowSkip, int destStep
		, int rows, int dataOffset, int rowLength)
	{
        int colorIndex = 0;
        // repeatCount is one less than the pixels of colorIndex still pending from a run that
        // crossed a boundary, and -1 means no run is pending.
        int repeatCount = -1;
        // Skip the encoded pixels before the first visible one
        while (dataOffset > 0) {
            // Decodes and discards pixels up to the first visible one; a run longer than the
            // distance left keeps its excess pending.
            int p = pixels[srcOffset++] & 0xFF;
            if ((p & 128) != 0) {
                colorIndex = pixels[srcOffset++] & 0xFF;
                int run = p & 127;
                // A run byte 0x84 covers 5 pixels; with 2 left to skip it leaves 3 pending, so
                // repeatCount becomes 2.
                if (run + 1 > dataOffset) {
                    repeatCount = run - dataOffset;
                    dataOffset = 0;
                }
                else {
                    repeatCount = -1;
                    dataOffset -= run + 1;
                }
            }
            else {
                repeatCount = -1;
                dataOffset--;
            }
        }
        int row = 0;
        while (true) {
            int remaining = pw;
            // A run carried over from the skip or the previous row is drawn first, clamped to the
            // visible width.
            if (repeatCount >= 0) {
                int stretch = repeatCount + 1;
                if (stretch > remaining) {
                    repeatCount -= remaining;
                    stretch = remaining;
                    remaining = 0;
                } else {
                    remaining -= stretch;
                    repeatCount = -1;
                }
                int color = pal[colorIndex];
                for (; stretch > 0; stretch--) {
                    dest[destOffset] = color;
                    destOffset += destStep;
                }
            }
            // Decodes until the row's visible pixels are filled; a run ending beyond the row
            // leaves its excess pending for the skip below.
            while (remaining > 0) {
                int p = pixels[srcOffset++] & 0xFF;
                if ((p & 128) != 0) {
                    colorIndex = pixels[srcOffset++] & 0xFF;
                    int run = p & 127;
                    int stretch = run + 1;
                    if (stretch > remaining) {
                        repeatCount = run - remaining;
                        stretch = remaining;
                        remaining = 0;
                    } else {
                        remaining -= stretch;
                        repeatCount = -1;
                    }
                    int color = pal[colorIndex];
                    for (; stretch > 0; stretch--) {
                        dest[destOffset] = color;
                        destOffset += destStep;
                    }
                } else {
                    // A literal byte is the index itself, so literals reach only palette entries 0
                    // to 127.
                    dest[destOffset] = pal[p];
                    destOffset += destStep;
                    repeatCount = -1;
                    remaining--;
                }
            }
            // Returns before skipping so no data past the last visible row is decoded.
            if (++row >= rows) {
                return;
            }
            destOffset += destRowSkip;
            // Source pixels to skip before the next visible row, minus any still pending; with pw
            // 3, a 5-pixel run leaves 2 pending and a skip of 1 gives -1, so the run is shortened
            // to 1 pixel that starts the next row.
            int skip = rowLength - (repeatCount + 1);
            if (skip <= 0) {
                repeatCount -= rowLength;
            } else {
                do {
                    int p = pixels[srcOffset++] & 0xFF;
                    if ((p & 128) != 0) {
                        colorIndex = pixels[srcOffset++] & 0xFF;
                        int run = p & 127;
                        if (run + 1 > skip) {
                            repeatCount = run - skip;
                            skip = 0;
                        } else {
                            repeatCount = -1;
                            skip -= run + 1;
                        }
                    } else {
                        repeatCount = -1;
                        skip--;
                    }
                } while (skip > 0);
            }
        }
	}

	/**
	 * Run-length variant for compositing: runs with a positive colour (alpha high bit clear) are
	 * stepped over, and single pixels are written only when their colour is negative.
	 */
	public final void copyOpaqueRlePixels(int[] pal, byte[] pixels, int srcOffset, int pw,
		int[] dest, int destOffset, int destRowSkip, int destStep,
		int rows, int dataOffset, int rowLength)
	{
        int colorIndex = 0;
        int repeatCount = -1;
        // Skip the encoded pixels before the first visible one
        while (dataOffset > 0) {
            int p = pixels[srcOffset++] & 0xFF;
            if ((p & 128) != 0) {
                colorIndex = pixels[srcOffset++] & 0xFF;
                int run = p & 127;
                if (run + 1 > dataOffset) {
                    repeatCount = run - dataOffset;
                    dataOffset = 0;
                }
                else {
                    repeatCount = -1;
                    dataOffset -= run + 1;
                }
            }
            else {
                repeatCount = -1;
                dataOffset--;
            }
        }
        int row = 0;
        while (true) {
            int remaining = pw;
            if (repeatCount >= 0) {
                int stretch = repeatCount + 1;
                if (stretch > remaining) {
                    repeatCount -= remaining;
                    stretch = remaining;
                    remaining = 0;
                } else {
                    remaining -= stretch;
                    repeatCount = -1;
                }
                int color = pal[colorIndex];
                // Same opacity test as the run loop below, applied to a run carried over from the
                // skip or the previous row.
                if (color <= 0) {
                    for (; stretch > 0; stretch--) {
                        dest[destOffset] = color;
                        destOffset += destStep;
                    }
                } else {
                    destOffset += stretch * destStep;
                }
            }
            while (remaining > 0) {
                int p = pixels[srcOffset++] & 0xFF;
                if ((p & 128) != 0) {
                    colorIndex = pixels[srcOffset++] & 0xFF;
                    int run = p & 127;
                    int stretch = run + 1;
                    if (stretch > remaining) {
                        repeatCount = run - remaining;
                        stretch = remaining;
                        remaining = 0;
                    } else {
                        remaining -= stretch;
                        repeatCount = -1;
                    }
                    int color = pal[colorIndex];
                    if (color > 0) {
                        destOffset += stretch * destStep;
                        continue;
                    }
                    for (; stretch > 0; stretch--) {
                        dest[destOffset] = color;
                        destOffset += destStep;
                    }
                } else {
                    int color = pal[p];
                    // Literal pixels follow copyOpaquePixels: only colours with the alpha high bit
                    // set are written.
                    if (color < 0) {
                        dest[destOffset] = color;
                    }
                    destOffset += destStep;
                    repeatCount = -1;
                    remaining--;
                }
            }
            if (++row >= rows) {
                return;
            }
            destOffset += destRowSkip;
            // Skip and carry rules are the same as in copyRlePixels.
            int skip = rowLength - (repeatCount + 1);
            if (skip <= 0) {
                repeatCount -= rowLength;
            } else {
                do {
                    int p = pixels[srcOffset++] & 0xFF;
                    if ((p & 128) != 0) {
                        colorIndex = pixels[srcOffset++] & 0xFF;
                        int run = p & 127;
                        if (run + 1 > skip) {
                            repeatCount = run - skip;
                            skip = 0;
                        } else {
                            repeatCount = -1;
                            skip -= run + 1;
                        }
                    } else {
                        repeatCount = -1;
                        skip--;
                    }
                } while (skip > 0);
            }
        }
	}

    // The shade table holds four bytes per palette index: a weight followed by three channel offsets.
    public final void shadeRlePixels(int[] pal, byte[] alpha, byte[] pixels,
            int srcOffset, int pw, int[] dest, int destOffset, int destRowSkip,
            int destStep, int rows, int dataOffset, int rowLength)
    {
        // Each palette index picks a shade entry: weight 255 leaves the destination, weight 0
        // writes the palette colour, and other weights scale each destination channel and add the
        // entry's offset.
        int colorIndex = 0;
        int repeatCount = -1;
        // Skip the encoded pixels before the first visible one
        while (dataOffset > 0)
        {
            int p = pixels[srcOffset++] & 0xFF;
            if ((p & 128) != 0)
            {
                colorIndex = pixels[srcOffset++] & 0xFF;
                int run = p & 127;
                if (run + 1 > dataOffset)
                {
                    repeatCount = run - dataOffset;
                    dataOffset = 0;
                }
                else
                {
                    repeatCount = -1;
                    dataOffset -= run + 1;
                }
            }
            else
            {
                repeatCount = -1;
                dataOffset--;
            }
        }
        int row = 0;
        while (true)
        {
            int remaining = pw;
            if (repeatCount >= 0)
            {
                int stretch = repeatCount + 1;
                if (stretch > remaining)
                {
                    repeatCount -= remaining;
                    stretch = remaining;
                    remaining = 0;
                }
                else
                {
                    remaining -= stretch;
                    repeatCount = -1;
                }
                // Entry bytes sit at index * 4, so index 3 reads its weight from byte 12.
                int a = alpha[colorIndex << 2] & 0xFF;
                if (a != 255)
                {
                    if (a == 0)
                    {
                        int color = pal[colorIndex];
                        for (; stretch > 0; stretch--)
                        {
                            dest[destOffset] = color;
                            destOffset += destStep;
                        }
                    }
                    else
                    {
                        int r0 = alpha[(colorIndex << 2) + 1] & 0xFF;
                        int g0 = alpha[(colorIndex << 2) + 2] & 0xFF;
                        int b0 = alpha[(colorIndex << 2) + 3] & 0xFF;
                        for (; stretch > 0; stretch--)
                        {
                            int c = dest[destOffset];
                            int r = c & 0xFF;
                            int g = c >> 8 & 0xFF;
                            int b = c >> 16 & 0xFF;
                            // The low byte is paired with offset byte 1 and bits 16 to 23 with
                            // byte 3; weight 128, low byte 200 and offset 64 give (64 + 25600) &
                            // 0xFF00 = 25600, which is 100 once shifted.
                            r = (r0 + r * a) & 0xFF00;
                            g = (g0 + g * a) & 0xFF00;
                            b = (b0 + b * a) & 0xFF00;
                            // Channels return to their original places and the alpha byte is
                            // cleared.
                            dest[destOffset] = r >> 8 | g >> 0 | b << 8;
                            destOffset += destStep;
                        }
                    }
                }
                else
                {
                    destOffset += stretch * destStep;
                }
            }
            while (remaining > 0)
            {
                int p = pixels[srcOffset++] & 0xFF;
                if ((p & 128) != 0)
                {
                    colorIndex = pixels[srcOffset++] & 0xFF;
                    int run = p & 127;
                    int stretch = run + 1;
                    if (stretch > remaining)
                    {
                        repeatCount = run - remaining;
                        stretch = remaining;
                        remaining = 0;
                    }
                    else
                    {
                        remaining -= stretch;
                        repeatCount = -1;
                    }
                    // Runs reuse one entry, so the weight test runs once per run rather than per
                    // pixel.
                    int a = alpha[colorIndex << 2] & 0xFF;
                    if (a == 255)
                    {
                        destOffset += stretch * destStep;
                        continue;
                    }
                    if (a == 0)
                    {
                        int color = pal[colorIndex];
                        for (; stretch > 0; stretch--)
                        {
                            dest[destOffset] = color;
                            destOffset += destStep;
                        }
                        continue;
                    }
                    int r0 = alpha[(colorIndex << 2) + 1] & 0xFF;
                    int g0 = alpha[(colorIndex << 2) + 2] & 0xFF;
                    int b0 = alpha[(colorIndex << 2) + 3] & 0xFF;
                    for (; stretch > 0; stretch--)
                    {
                        int c = dest[destOffset];
                        int r = c & 0xFF;
                        int g = c >> 8 & 0xFF;
                        int b = c >> 16 & 0xFF;
                        r = (r0 + r * a) & 0xFF00;
                        g = (g0 + g * a) & 0xFF00;
                        b = (b0 + b * a) & 0xFF00;
                        dest[destOffset] = r >> 8 | g >> 0 | b << 8;
                        destOffset += destStep;
                    }
                }
                else
                {
                    // A literal is the index itself, so literals reach only entries 0 to 127.
                    int a = alpha[p << 2] & 0xFF;
                    if (a < 255)
                    {
                        int color = pal[p];
                        if (a == 0)
                        {
                            dest[destOffset] = color;
                        }
                        else
                        {
                            int r0 = alpha[(p << 2) + 1] & 0xFF;
                            int g0 = alpha[(p << 2) + 2] & 0xFF;
                            int b0 = alpha[(p << 2) + 3] & 0xFF;
                            int c = dest[destOffset];
                            int r = c & 0xFF;
                            int g = c >> 8 & 0xFF;
                            int b = c >> 16 & 0xFF;
                            r = (r0 + r * a) & 0xFF00;
                            g = (g0 + g * a) & 0xFF00;
                            b = (b0 + b * a) & 0xFF00;
                            dest[destOffset] = r >> 8 | g >> 0 | b << 8;
                        }
                    }
                    destOffset += destStep;
                    repeatCount = -1;
                    remaining--;
                }
            }
            if (++row >= rows)
            {
                return;
            }
            destOffset += destRowSkip;
            // Skip and carry rules are the same as in copyRlePixels.
            int skip = rowLength - (repeatCount + 1);
            if (skip <= 0)
            {
                repeatCount -= rowLength;
            }
            else
            {
                do
                {
                    int p = pixels[srcOffset++] & 0xFF;
                    if ((p & 128) != 0)
                    {
                        colorIndex = pixels[srcOffset++] & 0xFF;
                        int run = p & 127;
                        if (run + 1 > skip)
                        {
                            repeatCount = run - skip;
                            skip = 0;
                        }
                        else
                        {
                            repeatCount = -1;
                            skip -= run + 1;
                        }
                    }
                    else
                    {
                        repeatCount = -1;
                        skip--;
                    }
                } while (skip > 0);
            }
        }
    }

	/**
	 * Width of the frame a part uses, relative to its group, without the swap the part's own flags
	 * may apply.
	 */
	public final int getPartWidth(int group, int part) {
		part += groupOffsets[group];
		int frame = partFrame[part] & 0xFF;
		return widths[frame] & 0xFF;
	}

	/**
	 * Height of the frame a part uses, also not swapped for the part's flags.
	 */
	public final int getPartHeight(int group, int part) {
		part += groupOffsets[group];
		int frame = partFrame[part] & 0xFF;
		return heights[frame] & 0xFF;
	}
}
