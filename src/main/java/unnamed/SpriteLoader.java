/*
 * Loads sprite sets from numbered resources and keeps them in the static sprites table, indexed by
 * sprite id. It also holds fixed header, body, footer and overlay sets and a palette image. For a
 * sprite id, resourceIds gives the resource with the part description, altResourceIds the image or
 * palette resource, and resourceFlags the bits that steer loadSpriteInternal. Each load has a
 * matching free that releases the set and nulls its slot, so the set can be loaded again.
 */
package unnamed;

import java.io.IOException;

public final class SpriteLoader implements LayoutConstants {
	/**
	 * Parallel to resourceFlags and altResourceIds; all three tables are indexed by the same
	 * sprite id.
	 */
	public static final short[] resourceIds = { 180, 88, 90, 92, 94, 96, 44, 48, 50, 54,
			52, 182, 200, 202, 194, 184, 206, 196, 198, 178, 106, 104, 102, 100, 
			98, 108, 220, 221, 222, 223, 224, 219, 218, 208, 215, 226, 232, 230, 
			228, 234, 236, 250, 242, 238, 240, 176, 174, 172, 170, 168, 166, 164,
			162, 160, 158, 156, 154, 152, 150, 148, 146, 144, 142, 140, 138, 136, 
			134, 132, 130, 128, 126, 124, 122, 120, 118, 116, 114, 112, 110, 244, 
			246, 248, 64, 66, 68, 70, 72, 74, 186, 188, 190, 192, 76, 82, 80, 86,
			84, 225, 204, 58, 60, 62, 56, 78, 46 };
	
	/**
	 * Only 1 and 10 appear here. 10 is 8 | 2, so those sprites read their palettes as a stream and
	 * build their images at load time, keeping the raw data because bit 4 is clear. Bit 1 alone
	 * triggers none of the flag branches.
	 */
	public static final byte[] resourceFlags = { 10, 1, 1, 1, 1, 1, 1, 1, 1, 10, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 10, 10, 10, 10, 10, 10, 1,
			10, 1, 10, 1, 1, 1, 1, 1, 10, 10, 10, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 10, 1, 1, 1,
			1, 1, 1 };
	
	public static final short[] altResourceIds = { 181, 89, 91, 93, 95, 97, 45, 49, 51,
			55, 53, 183, 201, 203, 195, 185, 207, 197, 199, 179, 107, 105, 103, 101,
			99, 109, 217, 217, 217, 217, 217, 217, 217, 209, 216, 227, 233, 231, 229,
			235, 237, 251, 243, 239, 241, 177, 175, 173, 171, 169, 167, 165, 163, 161,
			159, 157, 155, 153, 151, 149, 147, 145, 143, 141, 139, 137, 135, 133, 131,
			129, 127, 125, 123, 121, 119, 117, 115, 113, 111, 245, 247, 249, 65, 67, 69,
			71, 73, 75, 187, 189, 191, 193, 77, 83, 81, 87, 85, 217, 205, 59, 61, 63, 57,
			79, 47 };
	
	public static ImageWrapper palette;
	public static SpriteSet headerSprites;
	public static SpriteSet bodySprites;
	public static SpriteSet footerSprites;
	public static SpriteSet overlaySprites;

	/**
	 * Slots stay null until loadSprite or loadPaletteEntry fills them; ListItem reads them
	 * directly.
	 */
	public static SpriteSet[] sprites = new SpriteSet[105];
	
	public static final int[] getPaletteIndices(int spriteId) {
		// Sprite 33 has five palette variants, picked by index in loadPaletteEntry; every other
		// sprite has the single entry -1.
		if (spriteId == 33) {
			return new int[] { 210, 211, 212, 213, 214 };
		}
		
		return new int[] { -1 };
	}
	
	public static final int getClutResourceId(int spriteId) {
		return -1;
	}
	
	public static final int getResourceFlags(int spriteId) {
		return resourceFlags[spriteId];
	}
	
	public static final void loadMainSprites() {
		/*
		 * Create the three main sprite sets: header, body, and footer.
		 */
		headerSprites = new SpriteSet(0);
		bodySprites = new SpriteSet(0);
		footerSprites = new SpriteSet(0);
		
		/*
		 * Load each set's description from its resource.
		 */
		try {
			ByteReader headerReader = new ByteReader(36);
			headerSprites.readParts(headerReader);
			// An IOException is ignored, so a failed read leaves the set with whatever parts were
			// read, and its images are still loaded below.
			headerReader.close();
			
			ByteReader bodyReader = new ByteReader(38);
			bodySprites.readParts(bodyReader);
			bodyReader.close();
			
			ByteReader footerReader = new ByteReader(40);			
			footerSprites.readParts(footerReader);
			footerReader.close();
		} catch (IOException ex) { };
		
		/*
		 * Load the frame images of each set.
		 */
		int[] paletteIds = { -1 };
		
		headerSprites.frameImages = ByteReader.readImages(37, paletteIds);
		bodySprites.frameImages = ByteReader.readImages(39, paletteIds);
		footerSprites.frameImages = ByteReader.readImages(41, paletteIds);
	}
	
	public static final void freeMainSprites() {
		// The null checks make a second free, or a free before loading, do nothing.
		if (headerSprites != null) {
			headerSprites.release();
			headerSprites = null;
		}
			
		if (bodySprites != null) {
			bodySprites.release();
			bodySprites = null;
		}
			
		if (footerSprites != null) {
			footerSprites.release();
			footerSprites = null;
		}
	}
	
	public static final void loadPalette() {
		palette = ByteReader.loadImage(21);
	}
	
	public static final void unloadPalette() {
		palette = null;
	}
	
	public static final void loadOverlay() {
		overlaySprites = new SpriteSet(0);
		
		try {
			ByteReader overlayReader = new ByteReader(42);
			overlaySprites.readParts(overlayReader);
			overlayReader.close();
		}
		catch (IOException ex) { };
		
		int[] paletteIds = { -1 };
		
		overlaySprites.frameImages = ByteReader.readImages(43, paletteIds);
	}
	
	public static final void freeOverlay() {
		if (overlaySprites != null) {
			overlaySprites.release();
			overlaySprites = null;
		}
	}
	
	public static final void loadPaletteEntry(int spriteId, int paletteIndex) {
		int[] paletteIds = getPaletteIndices(spriteId);
		
		// An index past the sprite's palette list prints a message and leaves the slot unchanged.
		if (paletteIndex < paletteIds.length) {
			loadSpriteInternal(spriteId, new int[] { paletteIds[paletteIndex] });
		} else {
			System.out.println(new StringBuffer("Invalid Palette Id ").append(spriteId).append(" plte "
					).append(paletteIndex).toString());
		}
	}
	
	public static final void loadSprite(int spriteId) {
		loadSpriteInternal(spriteId, new int[] { -1 });
	}
	
	private static void loadSpriteInternal(int spriteId, int[] paletteIds) {
		int flags = getResourceFlags(spriteId);
		
		int resourceId = resourceIds[spriteId];
		int altResourceId = altResourceIds[spriteId];
		
		int clutId = getClutResourceId(spriteId);
		// The flags are handed to the SpriteSet as well as steering the branches below.
		SpriteSet sprite = new SpriteSet(flags);
		
		try {
			ByteReader lr2 = new ByteReader(resourceId);
			sprite.readParts(lr2);
			lr2.close();
		}
		catch (IOException ex) { };
		
		// Flag 2: frame images come from the second resource as a stream, otherwise they are read by id
		if ((flags & 2) != 0) {
			try {
				ByteReader lr2 = new ByteReader(altResourceId);
				sprite.readPalettes(lr2);
				lr2.close();
			}
			catch (IOException ex) { };
			System.gc();
		} else {
			sprite.frameImages = ByteReader.readImages(altResourceId, paletteIds);
		}
		
		// Flag 0x10: a colour lookup table is loaded as well
		if ((flags & 0x10) != 0) {
			try {
				ByteReader lr2 = new ByteReader(clutId);
				sprite.readMasks(lr2);
				lr2.close();
			}
			catch (IOException ex) { };
			System.gc();
		}
		
		// Flag 8: build the images now; flag 4 then drops the raw data
		if ((flags & 8) != 0) {
			sprite.cacheAllFrames();
			if ((flags & 4) != 0) {
				// Each palette and mask entry is nulled before its array is.
				sprite.pixelData = null;
				
				if (sprite.palettes != null) {
					for (int j = 0; j < sprite.palettes.length; j++)
						sprite.palettes[j] = null;
				}
				
				sprite.palettes = null;
				sprite.maskData = null;
				
				if (sprite.alphaMasks != null) {
					for (int k = 0; k < sprite.alphaMasks.length; k++)
						sprite.alphaMasks[k] = null;
				}
				
				sprite.alphaMasks = null;
			}
		}
		
		// The slot is replaced even if a read failed, so a partly loaded set can end up here. Any
		// set already in the slot is overwritten without release.
		sprites[spriteId] = sprite;
	}
	
	public static final void freeSprite(int spriteId) {
		if (sprites[spriteId] != null) {
			sprites[spriteId].release();
			sprites[spriteId] = null;
		}
	}
}
