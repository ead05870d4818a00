/*
 * Parses a packed sprite-sheet byte stream into frame sizes, anchors, solid-color frames, command
 * groups, animation records, 4-bit palettes and run-length pixel data, then draws animations by
 * walking animation record, group, command and part in turn. Parts are drawn either from
 * per-palette images built at cache time or, when the prebuilt flag is off, as regions of one
 * loaded sheet image per palette. Building an image decodes a frame's pixels, mirrors them as
 * needed and wraps them with a palette in an indexed PNG holding a stored deflate block, with
 * CRC-32 and Adler-32 either computed here or taken from checksums in the stream. Parsing comes
 * first, then cacheFrames or loadImages must fill images before drawing, and releasing buffers
 * after caching stops any further image builds. Static partX/partY and the PNG write cursor are
 * shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	/**
	 * Bit set read from the stream: 0x02 anchors, 0x04 per-frame flags, 0x100 commands and groups,
	 * 0x10000 animations, 0x1000000 prebuilt images, 0x2000000 stored checksums.
	 */
	int flags;
	
	private boolean hasAnchors;
	private boolean hasFrameFlags;
	
	/**
	 * When true, drawPart draws whole cached per-frame images; when false it cuts regions out of
	 * one sheet image per palette.
	 */
	private boolean usePrebuilt;
	
	int frameCount;
	
	// Anchors
	byte[] anchorX;
	/**
	 * In prebuilt mode an anchor is subtracted from the draw position; otherwise anchorX/anchorY
	 * give the part's top-left corner inside the sheet image.
	 */
	byte[] anchorY;
	
	// Frame sizes (width, height per frame)
	byte[] sizes;
	
	// Frame flags
	byte[] frameFlags;
	
	// Frames drawn as filled rectangles
	byte[] solidFlags;
	/**
	 * Filled only for frames whose record starts with -2; solidFlags keeps that -2 marker and
	 * solidColors the color later passed to setColor.
	 */
	int[] solidColors;
	
	// Groups of commands
	byte[] groupCounts;
	/**
	 * Group g is groupCounts[g] consecutive commands starting at command index groupOffsets[g].
	 */
	short[] groupOffsets;
	byte[] groupData;
	
	int commandCount;
	/**
	 * Four bytes per command: low byte of the part index, signed x and y offsets, and a flags byte
	 * whose low nibble is a transform, bit 0x10 marks a nested group and bits 6-7 add two high
	 * index bits, so low byte 0x10 with flags 0x40 names part 272.
	 */
	byte[] commands;
	
	// Animations
	byte[] groupFrameCounts;
	
	/**
	 * frameStarts[a] is the index of animation a's first five-byte record; groupFrameCounts[a] is
	 * how many records follow it.
	 */
	short[] frameStarts;
	
	/**
	 * Five bytes per record: group low byte, duration, signed x and y offsets, and flags whose low
	 * nibble is a transform and bits 6-7 the group's high bits.
	 */
	byte[] frameRecords;
	
	// Palettes
	int paletteCount;
	byte[][] paletteRgb;
	
	int paletteWidth;
	/**
	 * One alpha byte per entry, paletteWidth long; it is copied as is into the PNG transparency
	 * chunk.
	 */
	byte[][] paletteAlpha;

	/**
	 * Selects the decoder in decodePixels; any other value leaves decoded frames all zero.
	 */
	short encoding;
	
	int bitShift;
	/**
	 * Used only by the 25840 encoding: bitMask takes the palette index from a code byte and
	 * bitShift drops it to leave the repeat count.
	 */
	int bitMask;
	
	byte[] pixelData;
	/**
	 * Start of each frame in pixelData, kept in a short and read back with & 0xFFFF, so the pool
	 * can span up to 65535 bytes.
	 */
	short[] pixelOffsets;
	/**
	 * Layout depends on the filler: cacheFrames makes [palette][frame][transform 0-3], while
	 * loadImages and loadImagesRange make [number][1][1] sheet images.
	 */
	Image[][][] images;
	
	int[] paletteChecksums;
	int[] alphaChecksums;
	
	/**
	 * Per-frame checksums for transform 0 images: header chunk CRC, Adler-32 of the rows and pixel
	 * chunk CRC; palette and alpha chunk CRCs are per palette.
	 */
	int[] headerChecksums;
	int[] dataChecksums;
	int[] imageChecksums;
	
	private int cacheIndex;
	
	/**
	 * Result of computeOffset in 8.8 fixed point, shared by every instance.
	 */
	static int partX;
	static int partY;
	
	/**
	 * -1 tracks no part; otherwise drawCommand records where this part index was last drawn.
	 */
	int trackedPart;
	int trackedX;
	int trackedY;
	
	/**
	 * Leaves the sheet empty: every count stays zero and every array null.
	 */
	SpriteSheet()
	{
		trackedPart = -1;
	}
	
	SpriteSheet(byte[] data)
	{
		trackedPart = -1;
		
		try
		{
			// Fields are filled in stream order, so a truncated stream leaves the later ones zero
			// or null.
			parse(data, 0);
		}
		catch (Exception e)
		{
		}
	}
	
	private void parse(byte[] data, int cursor)
	{
		try
		{
			cursor++;
			
			cursor++;
			
			// Flags
			flags =
				(data[cursor++] & 0xFF) |
				((data[cursor++] & 0xFF) << 8) |
				((data[cursor++] & 0xFF) << 16) |
				((data[cursor++] & 0xFF) << 24);
			
			hasAnchors = (flags & 0x02) != 0;
			hasFrameFlags = (flags & 0x04) != 0;
			
			usePrebuilt = (flags & 0x1000000) != 0;
			
			// Frames
			frameCount = (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8);
			if (frameCount > 0)
			{
				if (hasAnchors)
				{
					anchorX = new byte[frameCount];
					anchorY = new byte[frameCount];
				}
				if (hasFrameFlags)
				{
					frameFlags = new byte[frameCount];
				}
				sizes = new byte[frameCount << 1];
				
				// A solid frame is -2 plus a four-byte color; any other frame has the optional
				// flag byte and then the optional anchor pair; both kinds end with width and
				// height bytes.
				for (int i = 0; i < frameCount; i++)
				{
					// A solid frame reads no flag or anchor bytes even when those flags are set.
					if (data[cursor] == -2)
					{
						if (solidFlags == null) {
							solidFlags = new byte[frameCount];
						}
						if (solidColors == null) {
							solidColors = new int[frameCount];
						}
						solidFlags[i] = data[cursor++];
						solidColors[i] =
							(data[cursor++] & 0xFF) |
							((data[cursor++] & 0xFF) << 8) |
							((data[cursor++] & 0xFF) << 16) |
							((data[cursor++] & 0xFF) << 24);
					}
					else
					{
						if (hasFrameFlags)
						{
							frameFlags[i] = data[cursor++];
						}
						
						if (hasAnchors)
						{
							anchorX[i] = data[cursor++];
							anchorY[i] = data[cursor++];
						}
					}
					
					sizes[i << 1] = data[cursor++];
					
					sizes[(i << 1) + 1] = data[cursor++];
				}
			}
			
			// Commands and groups
			if ((flags & 0x100) != 0)
			{
				commandCount = (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8);
				if (commandCount > 0)
				{
					commands = new byte[commandCount << 2];
					System.arraycopy(data, cursor, commands, 0, commands.length);
					cursor += commands.length;
				}
				
				int groupCount;
				
				if ((groupCount = (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8)) > 0)
				{
					groupCounts = new byte[groupCount];
					groupOffsets = new short[groupCount];
					
					// Each group entry is four bytes: command count, one skipped byte, then a
					// 16-bit little-endian first-command index.
					for (int i = 0; i < groupCount; i++)
					{
						groupCounts[i] = data[cursor++];
						cursor++;
						groupOffsets[i] = (short) ((data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8));
					}
					
					// Another four bytes per group follow and are copied unchanged into groupData.
					int tmpLength = groupCount << 2;
					groupData = new byte[tmpLength];
					for (int i = 0; i < tmpLength; i++)
					{
						groupData[i] = data[cursor++];
					}
				}
			}
			
			// Animations
			if ((flags & 0x10000) != 0)
			{
				int count;
				if ((count = (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8)) > 0)
				{
					frameRecords = new byte[count * 5];
					System.arraycopy(data, cursor, frameRecords, 0, frameRecords.length);
					cursor += frameRecords.length;
				}
				
				if ((count = (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8)) > 0)
				{
					groupFrameCounts = new byte[count];
					frameStarts = new short[count];
					
					// Same four-byte layout as the group table: frame count, skipped byte, first
					// record index.
					for (int i = 0; i < count; i++)
					{
						groupFrameCounts[i] = data[cursor++];
						cursor++;
						frameStarts[i] = (short) ((data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8));
					}
				}
			}
			
			// Palettes
			if (frameCount <= 0)
			{
				// Without frames there is nothing to decode, so palettes, pixels and checksums
				// stay null.
				return;
			}
			
			// When flags equal exactly 0x10103 reading stops here, before any palette or pixel
			// data.
			if (flags == 0x10103)
			{
				return;
			}
			
			// Palette header: two skipped bytes, then one byte for the palette count and one for
			// entries per palette.
			cursor++;
			cursor++;
			
			paletteCount = data[cursor++] & 0xFF;
			paletteWidth = data[cursor++] & 0xFF;
			
			paletteRgb = new byte[paletteCount][];
			paletteAlpha = new byte[paletteCount][];
			
			for (int i = 0; i < paletteCount; i++)
			{
				paletteRgb[i] = new byte[3 * paletteWidth];
				paletteAlpha[i] = new byte[paletteWidth];
				
				for (int j = 0; j < paletteWidth; j++)
				{
					// Each entry is two bytes: a holds green and blue nibbles, b holds alpha
					// (high) and red (low); b = 0xF3 gives alpha 0xFF and red 0x33.
					int a = data[cursor++] & 0xFF;
					int b = data[cursor++] & 0xFF;
					
					// each 4-bit channel is widened to 8 bits by repeating the nibble
					paletteAlpha[i][j] = (byte) ((b & 0xF0) | (b >> 4));
					paletteRgb[i][j * 3]     = (byte) ((b << 4) | (b & 0x0F));
					paletteRgb[i][j * 3 + 1]  = (byte) ((a & 0xF0) | (a >> 4));
					paletteRgb[i][j * 3 + 2]  = (byte) ((a << 4) | (a & 0x0F));
				}
			}
			
			encoding = (short) ((data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8));
			
			if (encoding == 25840)
			{
				// bits needed for a palette index, and the mask for them
				this.bitShift = 0;
				this.bitMask = 1;
				
				// Counts the bits needed for indices below paletteWidth: width 16 runs i = 15, 7,
				// 3, 1 for bitShift 4 and bitMask 15; width 1 gives shift 0 and mask 0.
				for (int i = paletteWidth - 1; i != 0; i >>= 1)
				{
					bitShift++;
					bitMask <<= 1;
				}
				bitMask--;
			}
			
			if (frameCount > 0)
			{
				pixelOffsets = new short[frameCount];
				int total = 0;
				// The first pass only sums per-frame lengths to size the pool and note offsets;
				// the second pass copies, so index and cursor walk the same bytes.
				int index = cursor;
				for (int i = 0; i < frameCount; i++)
				{
					int frameLength = (data[index++] & 0xFF) | ((data[index++] & 0xFF) << 8);
					
					pixelOffsets[i] = (short) total;
					
					index += frameLength;
					total += frameLength;
				}
				
				pixelData = new byte[total];
				for (int i = 0; i < frameCount; i++)
				{
					int frameLength = (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8);
					
					System.arraycopy(data, cursor, pixelData, pixelOffsets[i] & 0xFFFF, frameLength);
					
					cursor += frameLength;
				}
				
				// Read in fixed order, four bytes little-endian each: palette CRCs, alpha CRCs,
				// then per frame the header CRCs, Adler sums and pixel chunk CRCs.
				if ((flags & 0x2000000) != 0)   // precomputed chunk checksums
				{
					paletteChecksums = new int[paletteCount];
					alphaChecksums = new int[paletteCount];
					
					headerChecksums = new int[frameCount];
					
					dataChecksums = new int[frameCount];
					imageChecksums = new int[frameCount];
					
					for (int i = 0; i < paletteCount; i++)
					{
						paletteChecksums[i] =
							(data[cursor++] & 0xFF) |
							((data[cursor++] & 0xFF) << 8) |
							((data[cursor++] & 0xFF) << 16) |
							((data[cursor++] & 0xFF) << 24);
					}
					
					for (int i = 0; i < paletteCount; i++)
					{
						alphaChecksums[i] =
							(data[cursor++] & 0xFF) |
							((data[cursor++] & 0xFF) << 8) |
							((data[cursor++] & 0xFF) << 16) |
							((data[cursor++] & 0xFF) << 24);
					}
					
					for (int i = 0; i < frameCount; i++)
					{
						headerChecksums[i] =
							(data[cursor++] & 0xFF) |
							((data[cursor++] & 0xFF) << 8) |
							((data[cursor++] & 0xFF) << 16) |
							((data[cursor++] & 0xFF) << 24);
					}
					
					for (int i = 0; i < frameCount; i++)
					{
						dataChecksums[i] =
							(data[cursor++] & 0xFF) |
							((data[cursor++] & 0xFF) << 8) |
							((data[cursor++] & 0xFF) << 16) |
							((data[cursor++] & 0xFF) << 24);
					}
					
					for (int i = 0; i < frameCount; i++)
					{
						imageChecksums[i] =
							(data[cursor++] & 0xFF) |
							((data[cursor++] & 0xFF) << 8) |
							((data[cursor++] & 0xFF) << 16) |
							((data[cursor++] & 0xFF) << 24);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any read past the end lands here; fields parsed before the failure are kept.
			e.printStackTrace();
		}
	}

	final void loadImages(byte[] data, int number) {

		// Builds once, so a second call is ignored even with a different count; slot i holds
		// loadFrame(data, i), the sheet drawPart uses for palette i when prebuilt is off.
		if (images == null) {
			images = new Image[number][1][1];			
			for (int i = 0; i < number; i++) {				
				images[i][0][0] = GameController.loadFrame(data, i);
			}			
		}
	}

	final void loadImagesRange(byte[] data, int number, int from, int to) {

		if (images == null) {
			images = new Image[number][1][1];
		}		
		// Negative indices are skipped and filled slots are not reloaded, so calls over a moving
		// range load each sheet at most once.
		if (from >= 0 && images[from][0][0] == null) {
			images[from][0][0] = GameController.loadFrame(data, from);
		}		
		if (to >= 0 && images[to][0][0] == null) {
			images[to][0][0] = GameController.loadFrame(data, to);
		}
	}

	/**
	 * Shares one image between two transform slots of the same frame.
	 */
	final void copyFrame(int cindx, int frame, int to, int from) {
		images[cindx][frame][to] = images[cindx][frame][from];
	}

	/**
	 * Fills palette row cindx either by copying every frame's four image references from row prev,
	 * which must already be built, or by building images for frames from..to, with to -1 meaning
	 * the last frame.
	 */
	final void cacheFrames(
		int cindx, 
		int from, 
		int to,
		int prev, 
		boolean free) {

		if (frameCount == 0) {
			return;
		}

		if (to == -1) {
			to = frameCount - 1;
		}

		if (images == null) {
			images = new Image[paletteCount][][];
		}		
		if (images[cindx] == null) {
			// Four slots per frame, indexed by transform & 3.
			images[cindx] = new Image[frameCount][4];
		}
		
		// Copy sprite from another palette
		if (prev >= 0) {						
			for (int i = 0; i <= frameCount - 1; i++) {
				for (int j = 0; j < 4; j++) {
					images[cindx][i][j] = images[prev][i][j];
				}
			}			
		}
		// Generate sprite
		else {
								
			int savedCacheIndex = cacheIndex;			
			cacheIndex = cindx;
			
			for (int i = from; i <= to; i++) {		
												
				// Solid and zero-sized frames get no image; drawPart fills solid frames itself.
				if (solidFlags == null || solidFlags[i] != -2) {
					
					if ((sizes[i << 1] & 0xFF) > 0 
							&& (sizes[(i << 1) + 1] & 0xFF) > 0) {
						images[cindx][i][0] = createFrameImage(cindx, i, 0);								
						// Slot 1 holds the horizontally mirrored copy.
						if (GameController.preferPrebuilt) {
							images[cindx][i][1] = createFrameImage(cindx, i, 1);
						}
						
					}
				}				
			}	
			
			GameController.collectGarbage();
			Thread.yield();
			
			cacheIndex = savedCacheIndex;
			
			// With stored checksums and no preferPrebuilt, mirrored images are built only for the
			// transforms that some command actually uses.
			if ((flags & 0x2000000) != 0 && !GameController.preferPrebuilt) {
				cacheCommands(cindx, 0, -1);
			}		
		}
		
		if (free) {
			// After this createFrameImage has no palette or pixels, so any later build yields
			// null; copying with prev still works.
			releaseBuffers();
		}
	}

	private void cacheCommands(int cindx, int from, int to)
	{
		if (commandCount == 0)
		{
			return;
		}
		if (to == -1)
		{
			to = commandCount - 1;
		}
		if (images == null)
		{
			images = new Image[paletteCount][][];
		}
		if (images[cindx] == null)
		{
			images[cindx] = new Image[frameCount][4];
		}
		
		int savedCacheIndex = cacheIndex;
		cacheIndex = cindx;
		
		// build the transformed images the commands refer to
		for (int i = from; i <= to; i++)
		{
			// Transform is the command's two mirror bits and index its 10-bit part; transform 0 is
			// skipped because cacheFrames builds it, and out-of-range or solid parts are skipped
			// too.
			int transform = commands[(i << 2) + 3] & 3;
			int index = (commands[i << 2] & 0xFF) | ((commands[(i << 2) + 3] & 0xC0) << 2);
			
			if ((transform != 0) && (index >= 0) && (index < frameCount) && ((solidFlags == null) || (solidFlags[index] != -2)))
			{
				images[cindx][index][transform] = createFrameImage(cindx, index, transform);
			}
		}
		
		cacheIndex = savedCacheIndex;
	}

	private void releaseBuffers()
	{
		// Drops decode inputs once images exist; sizes, anchors, alpha palettes and the images
		// themselves stay.
		pixelData = null;
		pixelOffsets = null;
		paletteRgb = null;
		
		paletteChecksums = null;
		alphaChecksums = null;
		headerChecksums = null;
		
		dataChecksums = null;
		imageChecksums = null;
	}

	final int getFrameDuration(int group, int frame)
	{
		// Byte 1 of the frame's record, in the range 0-255.
		return frameRecords[(frameStarts[group] + frame) * 5 + 1] & 0xFF;
	}

	final int getGroupFrameCount(int group)
	{
		return groupFrameCounts[group] & 0xFF;
	}

	final int getTotalDuration(int group)
	{
		// Sum of the animation's frame durations; 0 for an animation with no frames.
		int total = 0;
		for (int i = 0; i < (groupFrameCounts[group] & 0xFF); i++)
		{
			total += getFrameDuration(group, i);
		}
		
		return total;
	}

	/**
	 * Returns the frame whose span holds the time, or the frame count if it is past the end; with
	 * durations 3,2 a time of 4 gives 1.
	 */
	final int findFrameIndex(int group, int time)
	{
		int frame = 0;
		int start = 0;
		// A negative time matches no span, so it also returns the frame count.
		while ((frame < (groupFrameCounts[group] & 0xFF)) && ((time < start) || (time >= start + getFrameDuration(group, frame))))
		{
			start += getFrameDuration(group, frame);
			frame++;
		}
		
		return frame;
	}

	final void computeOffset(int anim, int transform)
	{
		// last frame of the animation
		int pos = (frameStarts[anim] + getGroupFrameCount(anim) - 1) * 5;
		// Animation records carry the group index in the same 10-bit split as commands.
		int group = (frameRecords[pos] & 0xff) | ((frameRecords[pos + 4] & 0xC0) << 2);
		int count = groupCounts[group] & 0xff;
		int first = groupOffsets[group];
		
		// first command drawing part 70 or 71
		int i = 0;
		// Only the first command drawing part 70 or 71 counts; if none matches, partX and partY
		// keep whatever the previous call left.
		while (i < count)
		{
			int commandPos = (first + i) << 2;
			int part = (commands[commandPos] & 0xff) | ((commands[commandPos + 3] & 0xC0) << 2);
			if ((part != 70) && (part != 71))
			{
				i++;
				continue;
			}
			partX = commands[commandPos + 1];
			partY = commands[commandPos + 2];
			// The record's mirror reflects the part about x = 0 by its width, and the caller's
			// transform mirrors again after the record offset: command x 5, width 10, record x 3
			// and record transform 1 give -15, -12, then (-12 + 2) << 8 = -2560.
			if ((frameRecords[pos + 4] & 0xf) == 1)
			{
				partX = (-partX - (sizes[part << 1] & 0xFF));
			}
			partX = (partX + frameRecords[pos + 2]);
			partY = (partY + frameRecords[pos + 3]);
			if ((transform & 0x1) != 0)
			{
				partX = (-partX - (sizes[part << 1] & 0xFF));
			}
			partX += 2;
			partY += 2;
			partX <<= 8;
			partY <<= 8;
			return;
		}
	}

	final void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform, int offsetX, int offsetY, int palIndex)
	{
		int pos = (frameStarts[anim] + frame) * 5;
		int group = (frameRecords[pos] & 0xFF) | ((frameRecords[pos + 4] & 0xC0) << 2);
		// Record offsets flip sign with the caller's mirror bits: offsetX 0 and record x 4 draw
		// the group at x + 4 unmirrored and x - 4 mirrored.
		offsetX = ((transform & 0x1) != 0) ? (offsetX + frameRecords[pos + 2]) : (offsetX - frameRecords[pos + 2]);
		offsetY = ((transform & 0x2) != 0) ? (offsetY + frameRecords[pos + 3]) : (offsetY - frameRecords[pos + 3]);
		// The record's transform nibble is XORed into the caller's, since & binds tighter than ^,
		// so two mirrors on the same axis cancel.
		drawGroup(g, group, x - offsetX, y - offsetY, transform ^ frameRecords[pos + 4] & 0xf, offsetX, offsetY, palIndex);
	}

	public final int getHotspotX(int anim, int frame)
	{
		int pos = (frameStarts[anim] + frame) * 5;
		int group = frameRecords[pos] & 0xFF;
		int offsetX = frameRecords[pos + 2];
		
		group |= ((frameRecords[pos + 4] & 0xC0) << 2);
		int size = groupCounts[group] & 0xFF;
		
		// Returns the record x plus the x offset of the first command drawing part 159, in 8.8
		// fixed point, or 0 if the group has none; no transform is applied.
		for (int i = 0; i < size; i++)
		{
			int commandPos = (groupOffsets[group] + i) << 2;
			
			int commandFlags = commands[commandPos + 3] & 0xFF;
			
			int part = (commands[commandPos] & 0xFF) | ((commandFlags & 0xC0) << 2);
			
			if (part == 159)
			{
				return ((offsetX + commands[commandPos + 1]) << 8);
			}
		}
		
		return 0;
	}

	public final int getHotspotY(int anim, int frame)
	{
		int pos = (frameStarts[anim] + frame) * 5;
		int group = frameRecords[pos] & 0xFF;
		int offsetY = frameRecords[pos + 3];
		
		group += ((frameRecords[pos + 4] & 0xC0) << 2);
		int size = groupCounts[group] & 0xFF;
		
		// Same search as getHotspotX, using the record and command y offsets.
		for (int i = 0; i < size; i++)
		{
			int commandPos = (groupOffsets[group] + i) << 2;
			
			int commandFlags = commands[commandPos + 3] & 0xFF;
			
			int part = (commands[commandPos] & 0xFF) | ((commandFlags & 0xC0) << 2);
			
			if (part == 159)
			{
				return ((offsetY + commands[commandPos + 2]) << 8);
			}
		}
		
		return 0;
	}

	final void drawGroup(Graphics g, int group, int x, int y, int transform, int offsetX, int offsetY, int palIndex)
	{
		// Commands draw in stored order, so later ones paint over earlier ones.
		int count = groupCounts[group] & 0xff;
		
		for (int i = 0; i < count; i++)
		{
			drawCommand(g, group, i, x, y, transform, offsetX, offsetY, palIndex);
		}
	}

	final int getWidth(int group)
	{
		int commandPos = (groupOffsets[group] << 2);
		// Width of the part drawn by the group's first command.
		return sizes[(((commands[commandPos] & 0xFF) | ((commands[commandPos + 3] & 0xC0) << 2)) << 1)] & 0xFF;
	}

	private void drawCommand(Graphics g, int group, int commandIndex, int x, int y, int transform, int offsetX, int offsetY, int palIndex)
	{
		int startX = x;
		int startY = y;
		// + binds before <<, so this is (first command + commandIndex) * 4.
		int commandPos = groupOffsets[group] + commandIndex << 2;
		
		int commandFlags = commands[commandPos + 3] & 0xFF;
		
		int part = (commands[commandPos] & 0xFF) | ((commandFlags & 0xC0) << 2);
		
		// Mirroring negates the command offset and, further down, subtracts the part's size, so
		// the part's far edge lands where its near edge was.
		x = (transform & 0x1) != 0 ? x - commands[commandPos + 1] : x + commands[commandPos + 1];
		y = (transform & 0x2) != 0 ? y - commands[commandPos + 2] : y + commands[commandPos + 2];
		
		// nested group
		if ((commandFlags & 0x10) != 0)
		{
			// For a nested group the part field is a group index; transforms combine by XOR as in
			// drawFrame.
			drawGroup(g, part, x, y, transform ^ commandFlags & 0xf, offsetX, offsetY, palIndex);
			return;
		}
		
		if ((transform & 0x1) != 0)
		{
			x -= (sizes[part << 1] & 0xFF);
		}
		
		if ((transform & 0x2) != 0)
		{
			y -= (sizes[((part << 1) + 1)] & 0xFF);
		}
		
		// The latest screen offset of part trackedPart is kept in trackedX/trackedY in 8.8 fixed
		// point; for part 70 a pending cursor overlay is drawn in its place once.
		if (part == trackedPart)
		{
			// Offsets from the group origin with y taken upward: a part 3 left of and 5 below the
			// origin gives trackedX -768 and trackedY -1280.
			trackedX = (x - startX << 8);
			trackedY = (startY - y << 8);
			
			if ((Cursor.overlayFrame >= 0) && (trackedPart == 70))
			{
				GameController.sprites[2].drawPart(g, Cursor.overlayFrame, x, y, transform ^ commandFlags & 0xf, 0);
				Cursor.overlayFrame = -1;
				return;
			}
		}
		
		drawPart(g, part, x, y, transform ^ commandFlags & 0xf, palIndex);
	}

	private void drawPart(Graphics graphics, int index, int drawX, int drawY, int transform, int palIndex)
	{
		
		int width = sizes[index << 1] & 0xFF;
		int height = sizes[((index << 1) + 1)] & 0xFF;
		
		if ((width <= 0) || (height <= 0))
		{
			return;
		}
		
		if ((solidFlags != null) && (solidFlags[index] == -2))
		{
			graphics.setColor(solidColors[index]);
			
			// Bit 4 swaps the rectangle's width and height.
			if ((transform & 0x4) != 0)
			{
				graphics.fillRect(drawX, drawY, height, width);
			}
			else
			{
				graphics.fillRect(drawX, drawY, width, height);
			}
			
			return;
		}
		
		// Image parts drawn to GameController.graphics are skipped when wholly outside 0..127 on
		// either axis; solid parts above are filled regardless.
		if ((graphics == GameController.graphics) && ((drawX >= 128) || (drawY >= 128) || (drawX + width <= 0) || (drawY + height <= 0)))
		{
			return;
		}
		
		int anchorX = 0;
		int anchorY = 0;
		
		if (hasAnchors)
		{
			anchorX = this.anchorX[index] & 0xFF;
			anchorY = this.anchorY[index] & 0xFF;
		}
		
		int drawTransform = 0;
		
		// Maps the transform bits to the Sprite transform constant drawRegion expects: 1
		// (horizontal mirror) becomes TRANS_MIRROR, 2 becomes TRANS_MIRROR_ROT180 and 3
		// TRANS_ROT180, while 4-7 map to the rotated forms.
		switch (transform)
		{
		
		case 1:
			drawTransform = 2;
			break;
		
		case 2:
			drawTransform = 1;
			break;
		
		case 3:
			drawTransform = 3;
			break;
		
		case 4:
			drawTransform = 5;
			break;
		
		case 5:
			drawTransform = 4;
			break;
		
		case 6:
			drawTransform = 7;
			// Case 6 also shifts x by width - height and switches to transform 5, so the prebuilt
			// lookup uses slot 1.
			drawX += (width - height);
			transform = 5;
			break;
		
		case 7:
			drawTransform = 6;
			break;
		}
		
		Image img;
		
		if (usePrebuilt)
		{
			// Only the two mirror bits choose a prebuilt image; an empty slot draws nothing.
			img = images[palIndex][index][transform & 3];
			
			if (img == null)
			{
				return;
			}
			
			graphics.drawImage(img, drawX - anchorX, drawY - anchorY, 0);
		}
		else
		{
			int clipY = graphics.getClipY();
			int clipHeight = graphics.getClipHeight();
			
			// The sheet for this palette; anchorX/anchorY give the part's source position in it.
			img = images[palIndex][0][0];
			
			// Trims the region at the clip's bottom edge: clip 0..100, drawY 90 and height 20
			// leave height 10; a part starting below the clip is skipped.
			if (clipY + clipHeight < drawY + height)
			{
				if (drawY > clipY + clipHeight)
				{
					return;
				}
				
				height -= drawY + height - (clipY + clipHeight);
			}
			
			graphics.drawRegion(img, anchorX, anchorY, width, height, drawTransform, drawX, drawY, 0);
		}
		
	}

	private byte[] decodePixels(int frame, int transform)
	{
		// Returns null once releaseBuffers has run.
		if ((pixelData == null) || (pixelOffsets == null))
		{
			return null;
		}
		
		int width = sizes[frame << 1] & 0xFF;
		int height = sizes[((frame << 1) + 1)] & 0xFF;
		
		byte[] outPixels = new byte[width * height];
		
		byte[] encoded = pixelData;
		int offset = pixelOffsets[frame] & 0xFFFF;
		
		int index = 0;
		// Example: bytes 130, 7, 5 give pixels 7, 7, 5.
		if (encoding == 10225)
		{
			// bytes above 127 give a repeat count, followed by the value to repeat
			while (index < width * height)
			{
				int code = encoded[offset++] & 0xFF;
				if (code > 127)
				{
					int value = encoded[offset++] & 0xFF;
					code -= 128;
					
					while (code-- > 0)
					{
						
						outPixels[index++] = (byte) value;
					}
				}
				else
				{
					outPixels[index++] = (byte) code;
				}
			}
		}
		else if (encoding == 25840)
		{
			// low bits hold the palette index, the bits above them the extra repeat count
			while (index < width * height)
			{
				int code = encoded[offset++] & 0xFF;
				byte value = (byte) (code & bitMask);
				
				// A code byte writes its value count + 1 times: with shift 4, byte 0x35 writes
				// value 5 four times.
				for (code >>= bitShift; code-- >= 0;)
				{
					outPixels[index++] = value;
				}
			}
		}
		
		// horizontal mirror
		if ((transform & 0x1) != 0)
		{
			// Rows are reversed in place with XOR swaps; x stops before the middle so a pixel is
			// never swapped with itself, and width 5 swaps 0 with 4 and 1 with 3.
			int y = 0;
			do
			{
				if (!(y < height))
				{
					break;
				}
				int x = 0;
				do
				{
					if (!(x < width - x - 1))
					{
						break;
					}
					
					int pos;
					outPixels[(pos = x + y * width)] = (byte) (outPixels[pos] ^ outPixels[((y + 1) * width - x - 1)]);
					outPixels[((y + 1) * width - x - 1)] = (byte) (outPixels[y * width + x] ^ outPixels[((y + 1) * width - x - 1)]);
					outPixels[(pos = y * width + x)] = (byte) (outPixels[pos] ^ outPixels[((y + 1) * width - x - 1)]);
					
					x++;
				}
				while (true);
				
				y++;
			}
			while (true);
		}
		
		// vertical mirror
		if ((transform & 0x2) != 0)
		{
			// Columns are reversed the same way, swapping row y with row height - y - 1.
			int x = 0;
			do
			{
				if (!(x < width))
				{
					break;
				}
				
				int y = 0;
				do
				{
					if (!(y < height - y - 1))
					{
						break;
					}
					
					int pos;
					outPixels[(pos = y * width + x)] = (byte) (outPixels[pos] ^ outPixels[((height - y - 1) * width + x)]);
					outPixels[((height - y - 1) * width + x)] = (byte) (outPixels[y * width + x] ^ outPixels[((height - y - 1) * width + x)]);
					outPixels[(pos = y * width + x)] = (byte) (outPixels[pos] ^ outPixels[((height - y - 1) * width + x)]);
					
					y++;
				}
				while (true);
				
				x++;
			}
			while (true);
		}
		
		return outPixels;
	}

	/**
	 * Fixed PNG file signature.
	 */
	static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

	/**
	 * First chunk after the signature: its length, its type, width and height left zero for
	 * createFrameImage to fill, then the remaining fixed header fields.
	 */
	static final byte[] pngHeader = {
		0, 0, 0, 13,
		73, 72, 68, 82,
		0, 0, 0, 0, // width
		0, 0, 0, 0, // height
		8,
		3,
		0,
		0,
		0
	};

	/**
	 * Written at the start of the pixel chunk; its CRC covers all seven bytes, while the chunk
	 * length counts only the last three.
	 */
	static final byte[] pngDataTag = {
		73,
		68,
		65,
		84,
		120,
		-100,
		1
	};

	/**
	 * Closing chunk, complete with its fixed CRC.
	 */
	static final byte[] pngEnd = {
		0,
		0,
		0,
		0,
		73,
		69,
		78,
		68,
		-82,
		66,
		96,
		-126
	};

	/**
	 * Size of the most recent PNG buffer allocated.
	 */
	static int pngLength = 0;

	/**
	 * Write cursor shared by createFrameImage and writeInt.
	 */
	static int writePos = 0;

	// Builds an indexed PNG of one frame with an uncompressed deflate block
	private Image createFrameImage(int cindx, int frame, int transform)
	{
		Image image = null;
		
		int width = sizes[frame << 1] & 0xff;
		int height = sizes[((frame << 1) + 1)] & 0xff;
		
		if ((width <= 0) || (height <= 0))
		{
			return null;
		}
		else
		{
			try
			{
				// Each row gains one filter byte; width 255 by height 255 gives 65280, which still
				// fits the 16-bit stored-block length.
				int dataSize = (width + 1) * height;
				// Adds the three tag bytes the chunk counts, the four length bytes and the
				// four-byte Adler sum: width 4 by height 2 gives 10 and 21.
				int datLength = dataSize + 11;
				int palLength = paletteRgb[cindx].length;
				int tnsLength = palLength / 3;
				
				// Signature, header chunk and closing chunk take 45 bytes; every other chunk adds
				// 12 for its length, type and CRC.
				pngLength = 45 + palLength + 12 + tnsLength + 12 + datLength + 12;
				
				byte[] pngData = new byte[pngLength];
				System.arraycopy(pngSignature, 0, pngData, 0, 8);
				
				System.arraycopy(pngHeader, 0, pngData, 8, pngHeader.length);
				// Sizes are single bytes, so only the low byte of each big-endian field needs
				// setting.
				pngData[19] = (byte) width;
				pngData[23] = (byte) height;
				
				writePos = 8 + pngHeader.length;
				
				// Transform 0 reuses the CRCs and Adler sum read by parse, while mirrored images
				// compute theirs; palette and alpha CRCs always come from parse, so without the
				// 0x2000000 checksums the lookup throws and the catch returns null.
				writeInt(pngData, transform > 0 ?
							crc32(pngData, 8 + 4, writePos - (8 + 4))
							: headerChecksums[frame]);
				
				// PLTE chunk
				writeInt(pngData, palLength);
				pngData[writePos++] = 80;
				pngData[writePos++] = 76;
				pngData[writePos++] = 84;
				pngData[writePos++] = 69;
				
				System.arraycopy(paletteRgb[cindx], 0, pngData, writePos,
						palLength);
				writePos += palLength;
				
				writeInt(pngData, paletteChecksums[cindx]);
				
				// tRNS chunk
				writeInt(pngData, tnsLength);
				pngData[writePos++] = 116;
				pngData[writePos++] = 82;
				pngData[writePos++] = 78;
				pngData[writePos++] = 83;
				
				System.arraycopy(paletteAlpha[cindx], 0, pngData, writePos,
						tnsLength);
				writePos += tnsLength;
				
				writeInt(pngData, alphaChecksums[cindx]);
				
				// IDAT chunk
				writeInt(pngData, datLength);
				int datPos = writePos;
				
				System.arraycopy(pngDataTag, 0, pngData, writePos, 7);
				writePos += 7;
				
				// stored block length and its complement
				pngData[writePos++] = (byte) (dataSize & 0xFF);
				// Stored-block length, then its ones' complement, both little-endian.
				pngData[writePos++] = (byte) ((dataSize & 0xff00) >> 8);
				pngData[writePos++] = (byte) (~dataSize & 0xff);
				pngData[writePos++] = (byte) ((~dataSize & 0xff00) >> 8);
				
				byte[] pixels = decodePixels(frame, transform);
				
				// each row starts with filter type 0
				int imgPos = writePos;
				for (int i = 0; i < height; i++)
				{
					pngData[writePos++] = 0;
					System.arraycopy(pixels, i * width, pngData, writePos,
							width);
					writePos += width;
				}
				
				// The Adler sum covers only the filtered rows, not the block header.
				writeInt(pngData, transform > 0 ?
						updateAdler(1, pngData, imgPos, writePos - imgPos)
						: dataChecksums[frame]);
				
				// The chunk CRC covers the type and every data byte written since datPos.
				writeInt(pngData, transform > 0 ?
						crc32(pngData, datPos, writePos - datPos)
						: imageChecksums[frame]);
				System.arraycopy(pngEnd, 0, pngData, writePos, pngEnd.length);
				writePos += pngEnd.length;
				// writePos equals pngLength at this point.
				image = Image.createImage(pngData, 0, writePos);
				
			}
			catch (Throwable e)
			{
				// Any failure, including a null from decodePixels, yields no image.
				image = null;
			}
			return image;
		}
	}

	private static void writeInt(byte[] buf, int value)
	{
		// Appends value big-endian at writePos, as PNG fields are stored, and advances it by four.
		buf[writePos++] = (byte) (value >> 24 & 0xff);
		buf[writePos++] = (byte) (value >> 16 & 0xff);
		buf[writePos++] = (byte) (value >> 8 & 0xff);
		buf[writePos++] = (byte) (value & 0xff);
	}

	static int[] crcTable;

	private static int crc32(byte[] buf, int offset, int length)
	{
		// Starts from all ones and inverts the result, as CRC-32 defines.
		return ~ updateCrc(-1, buf, offset, length);
	}

	private static int updateCrc(int initCrc, byte[] buf, int offset,
			int length)
	{
		int crc = initCrc;
		
		// The table is built once, on first use, and shared by all instances.
		if (crcTable == null)
		{
			buildCrcTable();
		}
		int k = offset + length;
		for (int i = offset; i < k; i++)
		{
			crc = crcTable[(crc ^ buf[i] & 0xFF) & 0xFF] ^ crc >>> 8;
		}
		
		return crc;
		
	}

	private static void buildCrcTable()
	{
		crcTable = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int c = i;
			for (int k = 0; k < 8; k++)
			{
				// Reflected CRC-32 polynomial 0xedb88320.
				c = (c & 0x1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
			}
			crcTable[i] = c;
		}
	}

	private static int updateAdler(int initAdler, byte[] buf, int offset,
			int length)
	{
		if (buf == null)
		{
			return 1;
		}
		
		int adlerLow = initAdler & 0xffff;
		int adlerHi = initAdler >> 16 & 0xffff;
		int n = length;
		int pos = offset;
		
		while (n > 0)
		{
			// Both sums are reduced modulo 65521 after at most 5552 bytes; the inner loop takes 16
			// bytes per pass and the do-while the rest.
			int k = n < 5552 ? n : 5552;
			int i = k;
			for (n -= k; i >= 16; i -= 16)
			{
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
				adlerLow += buf[pos++] & 0xff;
				adlerHi += adlerLow;
			}
			
			if (i != 0)
			{
				do
				{
					adlerLow += buf[pos++] & 0xff;
					adlerHi += adlerLow;
				}
				while (--i != 0);
			}
			
			adlerLow %= 65521;
			adlerHi %= 65521;
		}
		
		// High half is the running sum of sums and low half the byte sum; an empty range returns
		// initAdler unchanged.
		return adlerHi << 16 | adlerLow;
	}
}
