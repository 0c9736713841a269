/*
 * Loads a packed sprite bank from a byte array and draws it with MIDP Graphics. The bank holds
 * modules, frames that place modules, timed sequences of frames, palettes and compressed pixels.
 * After parsing, module images come either from buildImages ahead of time or from paintImage on
 * demand, where decodeImage expands pixels into a shared static buffer through currentPalette.
 * Drawing runs paintAnimated or paintModule, then paintFrameModules, then paintModuleAt, then
 * paintImage, with flip and rotate bits XOR-combined at each level. Per-slot animation state is
 * advanced by advanceFrame, and the text routines treat frames as glyphs while sharing static
 * clip, size and line-break state across all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BSprite
{

	/**
	 * Per-slot animation state, indexed by the slot number callers pass; both constructors size
	 * every array to 76 slots, so slots run 0 to 75.
	 */
	int sequenceIndices[];
	int frameIndices[];
	int frameTimers[];
	boolean loopFlags[];
	boolean animationEnded[];
	boolean paused[];


	/**
	 * Number of modules; also the stride of images, whose entry for palette p and module m is at p
	 * * moduleCount + m.
	 */
	int moduleCount;

	
	/**
	 * Allocated only when some module header starts with -1 or -2, so it stays null for sprites
	 * with neither; -2 marks a solid-colour module that paintImage fills instead of decoding.
	 */
	byte moduleFlags[];

	
	/**
	 * Colour for each flagged module, read as a little-endian 32-bit value and passed to
	 * Graphics.setColor.
	 */
	int moduleColors[];

	
	/**
	 * Widths and heights are stored as bytes and always read with & 0xff, so each spans 0 to 255;
	 * a zero dimension makes the module draw nothing.
	 */
	byte moduleWidths[];

	
	byte moduleHeights[];

	
	byte frameModuleCounts[];

	
	/**
	 * Index of each frame's first entry in moduleData, counted in four-short entries rather than
	 * shorts.
	 */
	short frameModuleStarts[];

	
	/**
	 * Four bytes per frame; only byte 1 (signed dx), byte 2 (width) and byte 3 (height) are read
	 * here. Stays null when header bit 0x1000 is set.
	 */
	byte frameData[];

	
	byte frameExtras[];

	
	/**
	 * Four shorts per frame-module entry: module or nested-frame index, x offset, y offset and
	 * flag byte; entry e of frame f sits at (frameModuleStarts[f] + e) << 2.
	 */
	short moduleData[];

	
	byte sequenceLengths[];

	
	short sequenceStarts[];

	
	/**
	 * Five bytes per sequence step: frame index, delay in ticks, x offset, y offset and flip flags
	 * in the low four bits; step s of sequence q is at (sequenceStarts[q] + s) * 5.
	 */
	byte sequenceData[];

	
	/**
	 * Up to 16 module-index tables; when activeRemap is 0 or more, paintImage replaces each module
	 * index with moduleRemaps[activeRemap][index].
	 */
	int moduleRemaps[][];

	
	private int activeRemap;

	
	/**
	 * Sixteen palette slots; only the first paletteCount are filled, each with ARGB ints.
	 */
	int palettes[][];

	
	int paletteCount;

	
	private int currentPalette;

	
	/**
	 * Set when any loaded palette entry has alpha other than 0xff; paintImage passes it to every
	 * on-demand draw.
	 */
	boolean hasAlpha;

	
	short compressionType;

	
	/**
	 * Used only by the run-length format 25840: the low indexShift bits of a byte pick a palette
	 * entry and the bits above give the run.
	 */
	int indexMask;

	
	int indexShift;

	
	/**
	 * All modules' compressed pixels back to back; pixelOffsets[m], read unsigned, is where module
	 * m begins. Both become null after clearPixelData, after which decodeImage returns null.
	 */
	byte pixelData[];

	
	short pixelOffsets[];

	
	/**
	 * Ring of recently decoded image indices, each stored plus one so that 0 means an empty slot;
	 * cacheHead is the next slot to overwrite and cacheSize the ring length. Null until
	 * setCacheEnabled is called with true.
	 */
	int cacheQueue[];

	
	int cacheHead;

	
	int cacheSize;

	
	Image images[];

	
	/**
	 * Glyph table: charMap[0] is the modulus, and the frame for character ch is read at index (1 +
	 * ch % charMap[0]) << 1.
	 */
	short charMap[];

	
	/**
	 * Extra pixels between text lines, added to the height of module 0.
	 */
	public int lineSpacing;

	
	/**
	 * Extra pixels after each glyph; beginStyle and endStyle raise and lower it by one around each
	 * text pass, so the value seen while measuring or drawing is one higher.
	 */
	public int letterSpacing;

	
	/**
	 * Character range [clipStart, clipEnd) that measureText and drawText process; -1 means from
	 * the start or to the end. Static, so it affects every instance until drawTextBoxAligned
	 * resets both to -1.
	 */
	static int clipStart = -1;

	
	static int clipEnd = -1;

	/**
	 * Per-glyph advance for dir 0 to 3; dir -1 uses moduleData[1] instead.
	 */
	public static final int directionDeltas[] = {
		0, 1, 0, -1
	};

	/**
	 * Shared decode buffer of 20480 ints, created lazily; decodeImage returns it directly, so its
	 * contents hold only until the next decode on any instance.
	 */
	static int pixelBuffer[];

	/**
	 * Size in pixels from the last measureText call.
	 */
	static int textWidth;

	static int textHeight;

	
	/**
	 * Index where each wrapped line ends, filled by wrapText; there is room for 200 entries, the
	 * last being the text length.
	 */
	static int lineBreaks[] = new int[200];

	
	static int lineCount;

	
	/**
	 * When true, drawTextBoxAligned reuses lineBreaks from an earlier wrap instead of wrapping the
	 * text again.
	 */
	static boolean lineBreaksReady = false;

	/**
	 * Leaves all sprite tables null; only the animation slots are allocated.
	 */
	BSprite()
	{
		cacheSize = 0;
		lineSpacing = 1;
		letterSpacing = 0;
		sequenceIndices = new int[76];
		frameIndices = new int[76];
		frameTimers = new int[76];
		loopFlags = new boolean[76];
		animationEnded = new boolean[76];
		paused = new boolean[76];
	}

	BSprite(byte data[], int offset)
	{
		cacheSize = 0;
		lineSpacing = 1;
		letterSpacing = 0;
		sequenceIndices = new int[76];
		frameIndices = new int[76];
		frameTimers = new int[76];
		loopFlags = new boolean[76];
		animationEnded = new boolean[76];
		paused = new boolean[76];
		parse(data, offset);
	}

	
	// Reads modules, frames, sequences, palettes and pixel data starting at pos.
	private void parse(byte data[], int pos)
	{
		// All multi-byte values are little-endian. Any exception, such as reading past the end of
		// data, ends parsing silently and leaves the fields filled so far.
		try {
			short version;
			// A version other than 991 is only reported; parsing carries on.
			if((version = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) != 991)
				System.out.println("ERROR: Invalid BSprite version ! " + version);

			// Header flags: bit 0x400 widens frame-module offsets to 16 bits, bit 0x1000 omits
			// frame data, bit 0x2000 adds frame extras.
			int flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
			moduleCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			if(moduleCount > 0)
			{
				moduleWidths = new byte[moduleCount];
				moduleHeights = new byte[moduleCount];
				for(int i = 0; moduleCount > i; i++)
				{
					// A leading -1 or -2 byte means this module carries a flag byte and a 32-bit
					// colour before its width and height; otherwise the entry is just those two
					// bytes.
					if(data[pos] == -2 || data[pos] == -1)
					{
						if(moduleFlags == null)
							moduleFlags = new byte[moduleCount];
						if(moduleColors == null)
							moduleColors = new int[moduleCount];
						moduleFlags[i] = data[pos++];
						moduleColors[i] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
					}
					moduleWidths[i] = data[pos++];
					moduleHeights[i] = data[pos++];
				}

			}
			int moduleDataCount;
			if((moduleDataCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
			{
				moduleData = new short[moduleDataCount << 2];
				// Each entry fills four shorts; without flag 0x400 the x and y offsets are single
				// signed bytes, with it they are 16-bit values that the short cast keeps signed.
				for(int j = 0; j < moduleDataCount << 2; j += 4)
				{
					moduleData[j] = (short)(data[pos++] & 0xff);
					if((flags & 0x400) != 0)
					{
						moduleData[j + 1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						moduleData[j + 2] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					} else
					{
						moduleData[j + 1] = data[pos++];
						moduleData[j + 2] = data[pos++];
					}
					moduleData[j + 3] = data[pos++];
				}

			}
			int frameCount;
			if((frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
			{
				frameModuleCounts = new byte[frameCount];
				frameModuleStarts = new short[frameCount];
				for(int k = 0; k < frameCount; k++)
				{
					// Frame entry: module count byte, one skipped byte, then a 16-bit start index
					// into moduleData entries.
					frameModuleCounts[k] = data[pos++];
					pos++;
					frameModuleStarts[k] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}

				if((flags & 0x1000) != 0x1000)
				{
					int size = frameCount << 2;
					frameData = new byte[size];
					for(int q = 0; q < size; q++)
						frameData[q] = data[pos++];

				}
				if((flags & 0x2000) == 0x2000)
				{
					int size = frameCount << 2;
					frameExtras = new byte[size];
					for(int q = 0; q < size; q++)
						frameExtras[q] = data[pos++];

				}
			}
			int seqDataCount;
			if((seqDataCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
			{
				// Sequence steps are copied raw, five bytes each.
				sequenceData = new byte[seqDataCount * 5];
				System.arraycopy(data, pos, sequenceData, 0, sequenceData.length);
				pos += sequenceData.length;
			}
			int seqCount;
			if((seqCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0)
			{
				sequenceLengths = new byte[seqCount];
				sequenceStarts = new short[seqCount];
				for(int t = 0; t < seqCount; t++)
				{
					// Same layout as frame entries: length byte, one skipped byte, 16-bit start
					// step.
					sequenceLengths[t] = data[pos++];
					pos++;
					sequenceStarts[t] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}

			}
			// Without modules there are no palettes or pixels to read, so palettes, images and
			// pixelData stay null.
			if(moduleCount <= 0)
			{
				System.out.println("WARNING: sprite with num modules = " + moduleCount);
				return;
			}
			short paletteType = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			paletteCount = data[pos++] & 0xff;
			int paletteSize;
			// A size byte of 0 stands for 256 entries.
			if((paletteSize = data[pos++] & 0xff) == 0)
				paletteSize = 256;
			palettes = new int[16][];
			for(int p = 0; p < paletteCount; p++)
			{
				palettes[p] = new int[paletteSize];
				if(paletteType == -30584)
				{
					// 8888 ARGB entries
					for(int x = 0; x < paletteSize; x++)
					{
						int color;
						if(((color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24)) & 0xff000000) != 0xff000000)
							hasAlpha = true;
						palettes[p][x] = color;
					}

				} else
				if(paletteType == 17476)
				{
					// 4444 ARGB entries expanded to 8888
					for(int x = 0; x < paletteSize; x++)
					{
						int color;
						if(((color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) & 0xf000) != 0xf000)
							hasAlpha = true;
						// Each 4-bit channel is copied into both nibbles of its byte, so 0xF84C
						// becomes 0xFF8844CC.
						palettes[p][x] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
					}

				} else
				if(paletteType == 21781)
				{
					// 1555 ARGB entries
					for(int x = 0; x < paletteSize; x++)
					{
						int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						int alpha = 0xff000000;
						if((color & 0x8000) != 0x8000)
						{
							alpha = 0;
							hasAlpha = true;
						}
						// Channels move to the top of each byte with the low three bits zero, so
						// 0xFFFF becomes 0xFFF8F8F8; a clear top bit gives alpha 0.
						palettes[p][x] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
					}

				} else
				if(paletteType == 25861)
				{
					// 565 RGB entries, magenta is transparent
					for(int x = 0; x < paletteSize; x++)
					{
						int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						int alpha = 0xff000000;
						if(color == 63519)
						{
							alpha = 0;
							hasAlpha = true;
						}
						// Only the single value 63519 gets alpha 0; all others are opaque, with
						// channels shifted to the top of each byte.
						palettes[p][x] = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
					}

				}
			}

			// One image slot exists per palette and module pair, indexed palette * moduleCount +
			// module.
			if(images == null)
				images = new Image[paletteCount * moduleCount];
			compressionType = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			// For the run-length format, indexMask and indexShift count the bits needed to address
			// paletteSize entries: with 16 entries the loop runs four times, giving shift 4 and
			// mask 15.
			if(compressionType == 25840)
			{
				int shift = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while(shift != 0) 
				{
					shift >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}
			if(moduleCount > 0)
			{
				pixelOffsets = new short[moduleCount];
				// The first pass reads only each module's 16-bit length prefix to find offsets and
				// the total size, so pixelData is allocated once; the second pass copies the
				// bodies without their prefixes.
				int offset = 0;
				int pos2 = pos;
				for(int m = 0; m < moduleCount; m++)
				{
					int len = (data[pos2++] & 0xff) + ((data[pos2++] & 0xff) << 8);
					pixelOffsets[m] = (short)offset;
					pos2 += len;
					offset += len;
				}

				pixelData = new byte[offset];
				for(int m = 0; m < moduleCount; m++)
				{
					int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
					System.arraycopy(data, pos, pixelData, pixelOffsets[m] & 0xffff, len);
					pos += len;
				}

			}
			// activeRemap -1 means paintImage uses module indices unchanged.
			moduleRemaps = new int[16][];
			activeRemap = -1;
			return;
		}
		catch(Exception e)
		{
			return;
		}
	}

	
	/**
	 * Afterwards only images already in the images array can be drawn, because decodeImage returns
	 * null without pixel data.
	 */
	final void clearPixelData()
	{
		pixelData = null;
		pixelOffsets = null;
	}

	
	// Creates module images for a palette, or shares them from another palette when source >= 0.
	final void buildImages(int palette, int first, int last, int source)
	{
		// Out-of-range palettes and empty sprites are ignored; last == -1 means through the final
		// module.
		if(moduleCount == 0 || palette >= paletteCount)
			return;
		if(last == -1)
			last = moduleCount - 1;
		if(images == null)
			images = new Image[paletteCount * moduleCount];
		if(pixelBuffer == null)
			pixelBuffer = new int[20480];
		// With a source palette, entries share that palette's Image objects instead of decoding;
		// slots the source lacks are copied as null.
		if(source >= 0)
		{
			for(int m = first; m <= last; m++)
				images[palette * moduleCount + m] = images[source * moduleCount + m];

		} else
		{
			// decodeImage reads currentPalette, so it is switched to the target palette for the
			// loop and restored after.
			int savedPalette = currentPalette;
			currentPalette = palette;
			for(int m = first; m <= last; m++)
			{
				int w = moduleWidths[m] & 0xff;
				int ht = moduleHeights[m] & 0xff;
				// Zero-size and solid-colour modules have no pixels, and a failed decode leaves
				// the slot null.
				if(w > 0 && ht > 0 && (moduleFlags == null || moduleFlags[m] != -2))
				{
					int px[];
					if((px = decodeImage(m)) != null)
					{
						// Each built image gets its own alpha flag from its decoded pixels rather
						// than the sprite-wide hasAlpha.
						boolean alpha = false;
						int total = w * ht;
						for(int p = 0; p < total; p++)
							if((px[p] & 0xff000000) != 0xff000000)
							{
								alpha = true;
								break;
							}
						images[palette * moduleCount + m] = Image.createRGBImage(px, w, ht, alpha);
					}
				}
			}

			currentPalette = savedPalette;
		}
	}

	/**
	 * Disabling builds every module for each palette whose bit is set in mask (bit 0 is palette 0,
	 * up to bit 15) and then frees the pixel data, so the builds must come first. Enabling
	 * allocates a 200-entry eviction ring and a fresh images array, dropping images built earlier.
	 */
	final void setCacheEnabled(int mask, boolean enabled)
	{
		int bit = 1;
		if(!enabled)
		{
			for(int m = 0; m < 16; m++)
			{
				if((mask & bit) != 0)
					buildImages(m, 0, -1, -1);
				bit <<= 1;
			}

			clearPixelData();
		} else
		{
			cacheSize = 200;
			cacheQueue = new int[200];
			images = new Image[paletteCount * moduleCount];
		}
	}

	
	private int getSequenceFrameDelay(int seq, int frame)
	{
		// Delay is byte 1 of the five-byte step, read unsigned.
		return sequenceData[(sequenceStarts[seq] + frame) * 5 + 1] & 0xff;
	}

	
	final int getFrameModuleCount(int frame)
	{
		return frameModuleCounts[frame] & 0xff;
	}

	
	final int getModuleWidth(int module)
	{
		return moduleWidths[module] & 0xff;
	}

	
	final int getModuleHeight(int module)
	{
		return moduleHeights[module] & 0xff;
	}

	
	final int getFrameWidth(int frame)
	{
		if(frameData == null)
			System.out.println("frame null");
		// Width is byte 2 of the frame's four bytes, read unsigned.
		return frameData[frame * 4 + 2] & 0xff;
	}

	
	final int getFrameHeight(int frame)
	{
		return frameData[frame * 4 + 3] & 0xff;
	}

	
	final int getFrameDx(int frame)
	{
		// Signed, unlike width and height.
		return frameData[frame * 4 + 1];
	}

	
	final int getModuleOffsetX(int frame, int module)
	{
		// Shift binds looser than +, so this is (start + module) * 4: start 10 and module 2 give
		// 48.
		int idx = frameModuleStarts[frame] + module << 2;
		return moduleData[idx + 1];
	}

	
	final int getModuleOffsetY(int frame, int module)
	{
		int idx = frameModuleStarts[frame] + module << 2;
		return moduleData[idx + 2];
	}

	
	final int getModuleImage(int frame, int module)
	{
		int idx = frameModuleStarts[frame] + module << 2;
		// Slot 0 of the entry: a module index, or a frame index when the entry's flag has bit
		// 0x10.
		return moduleData[idx];
	}

	
	final int getModuleImageHeight(int frame, int module)
	{
		int idx = frameModuleStarts[frame] + module << 2;
		int m = moduleData[idx] & 0xff;
		return moduleHeights[m] & 0xff;
	}

	
	final int getSequenceFrame(int seq, int frame)
	{
		int idx = (sequenceStarts[seq] + frame) * 5;
		return sequenceData[idx] & 0xff;
	}

	
	/**
	 * Restarts the slot at step 0 with a fresh timer; paused and animationEnded keep their values.
	 */
	final void setSequence(int slot, int sequence, boolean loop)
	{
		sequenceIndices[slot] = sequence;
		frameIndices[slot] = 0;
		frameTimers[slot] = 0;
		loopFlags[slot] = loop;
	}

	
	final void paintAnimated(Graphics graphics, int slot, int x, int y, int flags, int ox, int oy)
	{
		// The step's x and y offsets are added to ox and oy when the matching flip bit is set and
		// subtracted otherwise, and the frame is drawn at x - dx, y - dy with the step's low four
		// flag bits XORed in. Example: ox 0, step dx 4, no flip gives dx -4, so the frame draws at
		// x + 4.
		int frameRef = (sequenceStarts[sequenceIndices[slot]] + frameIndices[slot]) * 5;
		int module = sequenceData[frameRef] & 0xff;
		int dx;
		if((flags & 1) != 0)
			dx = ox + sequenceData[frameRef + 2];
		else
			dx = ox - sequenceData[frameRef + 2];
		int dy;
		if((flags & 2) != 0)
			dy = oy + sequenceData[frameRef + 3];
		else
			dy = oy - sequenceData[frameRef + 3];
		paintFrameModules(graphics, module, x - dx, y - dy, flags ^ sequenceData[frameRef + 4] & 0xf, dx, dy);
	}

	
	final int advanceFrame(int slot)
	{
		int base = (sequenceStarts[sequenceIndices[slot]] + frameIndices[slot]) * 5;
		// Counts one tick unless paused; once the count reaches the step's delay the slot moves
		// on. Past the last step a looping slot wraps to step 0, while a non-looping one stays on
		// its last step with the timer left at the delay and sets animationEnded. Example: delay 2
		// advances on the second call.
		if(!paused[slot] && ++frameTimers[slot] >= (sequenceData[base + 1] & 0xff))
		{
			if(++frameIndices[slot] >= (sequenceLengths[sequenceIndices[slot]] & 0xff))
			{
				if(loopFlags[slot])
				{
					frameTimers[slot] = 0;
					frameIndices[slot] = 0;
				} else
				{
					frameIndices[slot]--;
					animationEnded[slot] = true;
				}
			} else
			{
				frameTimers[slot] = 0;
			}
		}
		return frameIndices[slot];
	}

	
	public final void tickFrameTimer(int slot)
	{
		// Steps backwards: does nothing at step 0 with timer 0, otherwise decrements the timer
		// and, once it goes negative, moves back one step and reloads the timer from the delay of
		// the step it was on before moving.
		if(frameTimers[slot] == 0 && frameIndices[slot] == 0)
		{
			return;
		} else
		{
			frameTimers[slot]--;
			if(frameTimers[slot] < 0)
			{
				int base = (sequenceStarts[sequenceIndices[slot]] + frameIndices[slot]) * 5;
				frameIndices[slot]--;
				frameTimers[slot] = sequenceData[base + 1] & 0xff;
			}
			return;
		}
	}

	
	public final void pauseAnimation(int slot)
	{
		paused[slot] = true;
	}

	
	public final void resumeAnimation(int slot)
	{
		paused[slot] = false;
	}

	
	final int getSequenceLength(int slot)
	{
		return sequenceLengths[sequenceIndices[slot]] & 0xff;
	}

	
	final int setFrameIndex(int slot, int frame)
	{
		frameIndices[slot] = frame;
		return frameIndices[slot];
	}

	
	final boolean isLastFrame(int slot)
	{
		int rel = (sequenceStarts[sequenceIndices[slot]] + frameIndices[slot]) * 5;
		// True only for a non-looping slot on its final step whose timer has reached that step's
		// delay, which is the state advanceFrame leaves once the sequence has ended.
		if(!loopFlags[slot] && frameIndices[slot] + 1 == (sequenceLengths[sequenceIndices[slot]] & 0xff) && frameTimers[slot] >= (sequenceData[rel + 1] & 0xff))
			return true;
		else
			return false;
	}

	
	final int findFrameAt(int seq, int time)
	{
		int start = 0;
		int frame = 0;
		// Walks steps, summing delays, until time lies in [start, start + delay). With delays 3,
		// 2, 4, time 4 returns 1; a negative time or one at least the total returns the sequence
		// length.
		while(frame < (sequenceLengths[seq] & 0xff) && (time < start || time >= start + getSequenceFrameDelay(seq, frame))) 
		{
			start += getSequenceFrameDelay(seq, frame);
			frame++;
		}
		return frame;
	}

	
	final int getTotalDuration(int seq)
	{
		// Sum of all step delays, so delays 3, 2, 4 give 9.
		int total = 0;
		for(int k = 0; k < (sequenceLengths[seq] & 0xff); k++)
			total += getSequenceFrameDelay(seq, k);

		return total;
	}

	
	public final void paintModule(Graphics graphics, int sequence, int frame, int x, int y, int flags, int ox, int oy)
	{
		// Same placement as paintAnimated, but for an explicit sequence and step instead of a
		// slot's current one.
		int idx = (sequenceStarts[sequence] + frame) * 5;
		int module = sequenceData[idx] & 0xff;
		int dx;
		if((flags & 1) != 0)
			dx = ox + sequenceData[idx + 2];
		else
			dx = ox - sequenceData[idx + 2];
		int dy;
		if((flags & 2) != 0)
			dy = oy + sequenceData[idx + 3];
		else
			dy = oy - sequenceData[idx + 3];
		paintFrameModules(graphics, module, x - dx, y - dy, flags ^ sequenceData[idx + 4] & 0xf, dx, dy);
	}

	
	final void paintFrameModules(Graphics graphics, int frame, int x, int y, int flags, int ox, int oy)
	{
		int count = frameModuleCounts[frame] & 0xff;
		// Entries are drawn in order, so later ones appear on top.
		for(int q = 0; q < count; q++)
			paintModuleAt(graphics, frame, q, x, y, flags, ox, oy);

	}

	
	private void paintModuleAt(Graphics graphics, int frame, int module, int x, int y, int flags, int ox, int oy)
	{
		// Entry offsets are mirrored under flip bit 1 (horizontal) and bit 2 (vertical), and the
		// entry's own low four flag bits are XORed in before drawing.
		int idx = frameModuleStarts[frame] + module << 2;
		int modFlags = moduleData[idx + 3] & 0xff;
		int mod = moduleData[idx] & 0xff;
		int drawX;
		if((flags & 1) != 0)
			drawX = x - moduleData[idx + 1];
		else
			drawX = x + moduleData[idx + 1];
		int drawY;
		if((flags & 2) != 0)
			drawY = y - moduleData[idx + 2];
		else
			drawY = y + moduleData[idx + 2];
		// flag 0x10 marks a nested frame instead of a module
		if((modFlags & 0x10) != 0)
		{
			// A nested frame keeps the accumulated flags and the caller's origin.
			paintFrameModules(graphics, mod, drawX, drawY, flags ^ modFlags & 0xf, ox, oy);
			return;
		}
		// When flipped, the module's own width or height is subtracted so the image lies on the
		// opposite side of the anchor, ending at x - offset instead of starting at x + offset.
		if((flags & 1) != 0)
			drawX -= moduleWidths[mod] & 0xff;
		if((flags & 2) != 0)
			drawY -= moduleHeights[mod] & 0xff;
		paintImage(graphics, mod, drawX, drawY, flags ^ modFlags & 0xf);
	}

	
	private static void flipHorizontal(int px[], int w, int ht)
	{
		// Reverses each row in place; with an odd width the middle pixel stays put.
		int total = w * ht;
		int n = 0;
		int row = 0;
		int half = w / 2;
		while(row < total) 
		{
			for(; n < half; n++)
			{
				int tmp = px[row + n];
				px[row + n] = px[row + w - 1 - n];
				px[(row + w) - 1 - n] = tmp;
			}

			row += w;
			n = 0;
		}
	}

	
	private static void flipVertical(int px[], int w, int ht)
	{
		// Reverses each column in place by swapping row col with row ht - 1 - col.
		int col = 0;
		int c = 0;
		int half = ht / 2;
		while(c < w) 
		{
			for(; col < half; col++)
			{
				int idxTop = col * w;
				int tmp = px[idxTop + c];
				px[idxTop + c] = px[(ht - col - 1) * w + c];
				px[(ht - col - 1) * w + c] = tmp;
			}

			c++;
			col = 0;
		}
	}

	
	private static void rotateClockwise(int px[], int w, int ht)
	{
		int total;
		// Works from a copy because source and target positions overlap. The result is ht wide and
		// w tall: pixel (row r, column c) moves to row c, column ht - 1 - r, so the top-left
		// corner ends up top-right.
		int copy[] = new int[total = w * ht];
		System.arraycopy(px, 0, copy, 0, total);
		for(int r = 0; r < ht; r++)
		{
			for(int c = 0; c < w; c++)
				px[c * ht + (ht - r - 1)] = copy[r * w + c];

		}
	}

	
	final void paintImage(Graphics graphics, int index, int x, int y, int flags)
	{
		// Remapping happens before any lookup, so size, colour and image all come from the
		// remapped module.
		if(activeRemap >= 0)
			index = moduleRemaps[activeRemap][index];
		int w = moduleWidths[index] & 0xff;
		int ht = moduleHeights[index] & 0xff;
		if(w > 0 && ht > 0)
		{
			Image image = null;
			// solid color module
			if(moduleFlags != null && moduleFlags[index] == -2)
			{
				graphics.setColor(moduleColors[index]);
				// Flag bit 4 means rotated, so the fill swaps width and height.
				if((flags & 4) != 0)
				{
					graphics.fillRect(x, y, ht, w);
					return;
				} else
				{
					graphics.fillRect(x, y, w, ht);
					return;
				}
			}
			// Prefers the current palette's image, then palette 0's image when another palette is
			// active.
			int imgIndex = currentPalette * moduleCount + index;
			if(images != null && currentPalette * moduleCount + index < images.length)
				image = images[currentPalette * moduleCount + index];
			if(image == null && currentPalette != 0)
			{
				image = images[index];
				imgIndex = index;
			}
			if(image == null)
			{
				// In cache mode the ring slot at cacheHead drops the image it recorded earlier and
				// records this one, so with 200 slots the 201st on-demand decode evicts the first.
				if(cacheQueue != null)
				{
					if(cacheQueue[cacheHead] > 0)
						images[cacheQueue[cacheHead] - 1] = null;
					cacheQueue[cacheHead] = imgIndex + 1;
					cacheHead = (cacheHead + 1) % cacheSize;
				}
				int px[];
				if((px = decodeImage(index)) == null)
				{
					System.out.println("DecodeImage() FAILED !");
					return;
				}
				// The cached image is made before any flip, so it holds unflipped pixels; the
				// flips below change the shared buffer only for this direct draw. Without cache
				// mode nothing is stored and the module is decoded again on every draw.
				if(cacheQueue != null)
					images[imgIndex] = Image.createRGBImage(px, w, ht, hasAlpha);
				if((flags & 1) != 0)
					flipHorizontal(px, w, ht);
				if((flags & 2) != 0)
					flipVertical(px, w, ht);
				// After rotation the buffer is ht wide, so the sizes are swapped for drawRGB.
				if((flags & 4) != 0)
				{
					rotateClockwise(px, w, ht);
					int tmp = w;
					w = ht;
					ht = tmp;
				}
				graphics.drawRGB(px, 0, w, x, y, w, ht, hasAlpha);
				return;
			}
			int width = image.getWidth();
			int height = image.getHeight();
			if(image == null)
			{
				System.out.println("PaintModule");
				return;
			}
			try
			{
				// Maps the three flag bits to a Sprite transform: bit 1 alone mirrors, bit 2 alone
				// is TRANS_MIRROR_ROT180, both together are ROT180, and bit 4 adds a quarter turn.
				// MIDP treats anchor 0 as top-left, and any exception from drawRegion is ignored.
				if((flags & 1) != 0)
				{
					if((flags & 2) != 0)
					{
						if((flags & 4) != 0)
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT270, x, y, 0);
						else
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0);
					} else
					{
						if((flags & 4) != 0)
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT90, x, y, 0);
						else
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);
					}
				} else
				{
					if((flags & 2) != 0)
					{
						if((flags & 4) != 0)
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT270, x, y, 0);
						else
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
					} else
					{
						if((flags & 4) != 0)
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT90, x, y, 0);
						else
							graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0);
						return;
					}
				}
			}
			catch(Exception e)
			{
				return;
			}
		}
	}

	
	// Decodes a module's pixels into the shared buffer using the current palette.
	private int[] decodeImage(int index)
	{
		// Returns the shared pixelBuffer, not a copy; returns null when pixels were freed, the
		// module exceeds 20480 pixels (160 x 128 just fits) or the palette slot is empty.
		if(pixelData == null || pixelOffsets == null)
			return null;
		int w = moduleWidths[index] & 0xff;
		int ht = moduleHeights[index] & 0xff;
		if(pixelBuffer == null)
			pixelBuffer = new int[20480];
		if(w * ht > pixelBuffer.length)
		{
			System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + ht + " = " + w * ht + " > " + pixelBuffer.length + ") !!!");
			return null;
		}
		int buf[] = pixelBuffer;
		// An out-of-range palette is reset to 0 on the instance itself, not just for this call.
		if(currentPalette >= paletteCount)
			currentPalette = 0;
		int pal[];
		if((pal = palettes[currentPalette]) == null)
			return null;
		byte data[] = pixelData;
		int pos = pixelOffsets[index] & 0xffff;
		int out = 0;
		int total = w * ht;
		// Each byte's indexMask bits pick the colour and the higher bits hold the run minus one.
		// With 16 entries, byte 0x35 writes palette entry 5 four times.
		if(compressionType == 25840)
		{
			while(out < total) 
			{
				int idx = data[pos++] & 0xff;
				int color = pal[idx & indexMask];
				for(int run = idx >> indexShift; run-- >= 0;)
					buf[out++] = color;

			}
		} else
		if(compressionType == 10225)
		{
			while(out < total) 
			{
				int idx;
				if((idx = data[pos++] & 0xff) > 127)
				{
					int color = pal[data[pos++] & 0xff];
					for(idx -= 128; idx-- > 0;)
						buf[out++] = color;

				} else
				{
					buf[out++] = pal[idx];
				}
			}
		} else
		if(compressionType == 22258)
		{
			while(out < total) 
			{
				int idx;
				if((idx = data[pos++] & 0xff) > 127)
				{
					for(idx -= 128; idx-- > 0;)
						buf[out++] = pal[data[pos++] & 0xff];

				} else
				{
					int color = pal[data[pos++] & 0xff];
					while(idx-- > 0) 
						buf[out++] = color;
				}
			}
		} else
		if(compressionType == 5632)
		{
			// Two 4-bit indices per byte, high nibble first; the 2-bit and 1-bit branches below
			// likewise read from the most significant bits down.
			while(out < total) 
			{
				buf[out++] = pal[data[pos] >> 4 & 0xf];
				buf[out++] = pal[data[pos] & 0xf];
				pos++;
			}
		} else
		if(compressionType == 1024)
		{
			while(out < total) 
			{
				buf[out++] = pal[data[pos] >> 6 & 3];
				buf[out++] = pal[data[pos] >> 4 & 3];
				buf[out++] = pal[data[pos] >> 2 & 3];
				buf[out++] = pal[data[pos] & 3];
				pos++;
			}
		} else
		if(compressionType == 512)
		{
			while(out < total) 
			{
				buf[out++] = pal[data[pos] >> 7 & 1];
				buf[out++] = pal[data[pos] >> 6 & 1];
				buf[out++] = pal[data[pos] >> 5 & 1];
				buf[out++] = pal[data[pos] >> 4 & 1];
				buf[out++] = pal[data[pos] >> 3 & 1];
				buf[out++] = pal[data[pos] >> 2 & 1];
				buf[out++] = pal[data[pos] >> 1 & 1];
				buf[out++] = pal[data[pos] & 1];
				pos++;
			}
		} else
		if(compressionType == 22018)
		{
			// One palette index per byte. Any other compressionType writes nothing and returns the
			// buffer as it was.
			while(out < total) 
				buf[out++] = pal[data[pos++] & 0xff];
		}
		return buf;
	}

	
	final void setPalette(int palette)
	{
		// Only stored; decodeImage resets an out-of-range value to 0 when it next runs.
		currentPalette = palette;
	}

	
	final int getPalette()
	{
		return currentPalette;
	}

	
	// Computes textWidth and textHeight; '|' starts a new line, '^' followed by a digit selects a palette.
	final void measureText(String text, int dir)
	{
		// Each beginStyle in this pass is matched by an endStyle, including around '|' and '^', so
		// letterSpacing ends where it started.
		beginStyle();
		textWidth = 0;
		textHeight = moduleHeights[0] & 0xff;
		int width = 0;
		int savedPalette = currentPalette;
		int start = clipStart >= 0 ? clipStart : 0;
		int step;
		// dir -1 advances each glyph by moduleData[1], the x offset of the first frame-module
		// entry; dir 0 to 3 uses directionDeltas.
		if(dir == -1)
			step = moduleData[1];
		else
			step = directionDeltas[dir];

		for(int idx = start; idx < (clipEnd >= 0 ? clipEnd : text.length()); idx++)
		{
			int ch;
			if((ch = text.charAt(idx) & 0xffff) == 32)
			{
				// A space adds 1 + module 0's width + moduleData[1], without letterSpacing.
				width += 1 + (moduleWidths[0] & 0xff) + moduleData[1];
				continue;
			}
			if(ch == 124)
			{
				// '|' closes a line: the widest line so far is kept, the palette returns to the
				// starting one, and height grows by lineSpacing + module 0's height.
				if(width > textWidth)
					textWidth = width;
				width = 0;
				endStyle();
				currentPalette = savedPalette;
				beginStyle();
				textHeight += lineSpacing + (moduleHeights[0] & 0xff);
				continue;
			}
			if(ch == 94)
			{
				// '^' reads the next character as a palette digit, so '3' gives palette 3, and
				// skips it.
				idx++;
				endStyle();
				currentPalette = text.charAt(idx) - 48;
				beginStyle();
				continue;
			}
			if(ch <= 32)
				continue;
			short glyph;
			// Character 169 maps straight to frame 96; others go through charMap, so with
			// charMap[0] 128 the character 'A' (65) reads charMap[132].
			if(ch == 169)
				glyph = 96;
			else
				glyph = charMap[1 + ch % charMap[0] << 1];
			int mod = moduleData[frameModuleStarts[glyph] << 2] & 0xff;
			// Advance is letterSpacing + glyph module width - its x offset + step, using only the
			// glyph frame's first entry.
			width += letterSpacing + (moduleWidths[mod] & 0xff) - moduleData[(frameModuleStarts[glyph] << 2) + 1] + step;
		}

		if(width > textWidth)
			textWidth = width;
		if(textWidth > 0)
		{
			// Takes back moduleData[1] and the raised letterSpacing once, for the spacing after
			// the final glyph.
			textWidth -= moduleData[1];
			textWidth -= letterSpacing;
		}
		endStyle();
		currentPalette = savedPalette;
	}

	
	final void drawText(Graphics graphics, String text, int x, int y, int align, int dir, boolean jitter)
	{
		// y moves up by moduleData[2], the y offset of the first frame-module entry.
		int baseY = y - moduleData[2];
		// Mask 0x2b covers the alignment bits: 8 right-aligns, 1 centres horizontally, 0x20
		// bottom-aligns and 2 centres vertically; only then is the text measured, over the same
		// clip range.
		if((align & 0x2b) != 0)
		{
			measureText(text, dir);
			if((align & 8) != 0)
				x -= textWidth;
			else
			if((align & 1) != 0)
				x -= textWidth >> 1;
			if((align & 0x20) != 0)
				baseY -= textHeight;
			else
			if((align & 2) != 0)
				baseY -= textHeight >> 1;
		}
		beginStyle();
		int cx = x;
		int cy = baseY;
		int ox = 0;
		int oy = 0;
		int savedPalette = currentPalette;
		int start = clipStart >= 0 ? clipStart : 0;
		int step;
		if(dir == -1)
			step = moduleData[1];
		else
			step = directionDeltas[dir];

		for(int idx = start; idx < (clipEnd >= 0 ? clipEnd : text.length()); idx++)
		{
			int ch;
			if((ch = text.charAt(idx) & 0xffff) == 32)
			{
				cx += letterSpacing + (moduleWidths[0] & 0xff) + moduleData[1];
				continue;
			}
			if(ch == 124)
			{
				// '|' returns to the left edge x after alignment and moves down one line.
				cx = x;
				cy += lineSpacing + (moduleHeights[0] & 0xff);
				endStyle();
				currentPalette = savedPalette;
				beginStyle();
				continue;
			}
			if(ch == 94)
			{
				idx++;
				endStyle();
				currentPalette = text.charAt(idx) - 48;
				beginStyle();
				continue;
			}
			if(ch <= 32)
				continue;
			short glyph;
			if(ch == 169)
				glyph = 96;
			else
				glyph = charMap[1 + ch % charMap[0] << 1];
			int mod = moduleData[frameModuleStarts[glyph] << 2] & 0xff;
			// Offsets each glyph by GameUtil.random(-1, 1) in x and y; the pen position cx, cy is
			// not changed by it.
			if(jitter)
			{
				ox = GameUtil.random(-1, 1);
				oy = GameUtil.random(-1, 1);
			}
			// Glyphs are drawn unflipped with origin 0.
			paintFrameModules(graphics, glyph, cx + ox, cy + oy, 0, 0, 0);
			cx += letterSpacing + (moduleWidths[mod] & 0xff) - moduleData[(frameModuleStarts[glyph] << 2) + 1] + step;
		}

		endStyle();
		currentPalette = savedPalette;
	}

	
	// Fills lineBreaks with the end index of each line wrapped to the given width.
	private void wrapText(String text, int width)
	{
		int count = 0;
		int length = text.length();
		int breaks[] = lineBreaks;
		int lineWidth = 0;
		int lastSpace = 0;
		for(int idx = 0; idx < length; idx++)
		{
			int ch;
			// A space records a tentative break at its index and the width before it without
			// counting a line; a later overflow commits it.
			if((ch = text.charAt(idx) & 0xffff) == 32)
			{
				lastSpace = lineWidth;
				breaks[count] = idx;
				lineWidth += 1 + (moduleWidths[0] & 0xff) + moduleData[1];
			} else
			if(ch == 124)
			{
				// '|' is a hard break that commits immediately and restarts the width.
				lineWidth = 0;
				lastSpace = 0;
				breaks[count++] = idx;
			} else
			if(ch == 94)
				idx++;
			else
			if(ch > 32)
			{
				short glyph;
				if(ch == 169)
					glyph = 96;
				else
					glyph = charMap[1 + ch % charMap[0] << 1];
				int mod = moduleData[frameModuleStarts[glyph] << 2] & 0xff;
				// Glyph widths here use 1 + width - offset + moduleData[1], with no letterSpacing.
				lineWidth += 1 + (moduleWidths[mod] & 0xff) - moduleData[(frameModuleStarts[glyph] << 2) + 1] + moduleData[1];
				// On overflow the pending space becomes a break and the width restarts as the part
				// after that space; a word with no space before it on the line is never split.
				if(lineWidth > width && lastSpace != 0)
				{
					lineWidth = lineWidth - lastSpace - letterSpacing - moduleData[1];
					lastSpace = 0;
					count++;
				}
			}
		}

		// The text length closes the last line, so lineCount is at least 1.
		breaks[count++] = length;
		lineCount = count;
	}

	
	final int drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int lineOffset, boolean center, int align, int palette)
	{
		// Same as drawTextBoxAligned without jitter.
		return drawTextBoxAligned(graphics, text, x, y, width, height, lineOffset, center, align, palette, false);
	}

	final int drawTextBoxAligned(Graphics graphics, String text, int x, int y, int width, int height, int lineOffset, boolean center, int align, int palette, boolean jitter)
	{
		if(!lineBreaksReady)
			wrapText(text, width);
		int pad;
		if(center)
			pad = 3;
		else
			pad = 0;
		int startY = y;
		int breaks[] = lineBreaks;
		int lines = lineCount;
		int lineH;
		int totalH;
		// Scrolling applies only when the wrapped text is at least as tall as the box. Example:
		// lineSpacing 1 and module 0 height 10 give lineH 11, and three lines give totalH 32. With
		// height 20 and pad 0, lineOffset 5 moves y up by 5, and any lineOffset of 12 or more is
		// clamped to 12.
		if((totalH = (lineH = lineSpacing + (moduleHeights[0] & 0xff)) * lines - lineSpacing) >= height)
			if(lineOffset >= (totalH - height) + pad)
				y -= totalH - height;
			else
			if(lineOffset >= pad)
				y -= lineOffset - pad;
		int savedPalette = getPalette();
		if(palette != savedPalette)
			setPalette(palette);
		for(int line = 0; line < lines; line++)
		{
			// Each line is drawn by narrowing the static clip to it; the + 1 skips the space or
			// '|' at the previous break.
			clipStart = line > 0 ? breaks[line - 1] + 1 : 0;
			clipEnd = breaks[line];
			// Lines outside the box are skipped, though a line starting up to lineH above the top
			// is still drawn.
			if(y >= startY - lineH && y < startY + height)
				drawText(graphics, text, x, y, align, -1, jitter);
			y += lineH;
		}

		if(palette != savedPalette)
			setPalette(savedPalette);
		// measureText and drawText read the clip on every instance, so it is cleared here.
		clipStart = clipEnd = -1;
		// Returns how far the text extends past the scroll position; centred boxes measure against
		// the box height and padding instead. Example from above: not centred, totalH 32 and
		// lineOffset 5 return 27.
		if(!center)
			return totalH - lineOffset;
		if(totalH >= height && lineOffset >= pad)
			return (totalH - height - lineOffset) + (pad << 1);
		else
			return totalH - height;
	}

	/**
	 * Raises letterSpacing by one for a text pass; every call is paired with endStyle.
	 */
	private void beginStyle()
	{
		letterSpacing++;
	}

	private void endStyle()
	{
		letterSpacing--;
	}
}
