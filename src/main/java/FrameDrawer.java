/*
 * Wraps a BSprite and turns game drawing calls into its sequence, palette and paint calls. The
 * anchored draws shift the given point by the frame's width or height so it lands on a chosen edge
 * or centre, then paint. drawAnimated picks a frame from a time value. After dispose the wrapped
 * sprite is gone, and only drawAnimated checks for that.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameDrawer
{

	BSprite frames;

	FrameDrawer(BSprite sprite)
	{
		frames = sprite;
	}

	final void dispose()
	{
		// Frees the pixel data before dropping the reference; every method except drawAnimated
		// then fails on the null field.
		frames.clearPixelData();
		frames = null;
	}

	final void setSpan(int slot, int sequence, boolean loop)
	{
		frames.setSequence(slot, sequence, loop);
	}

	final void setSpanStep(int end, int start, int offset, boolean loop)
	{
		// Maps slots start+offset up to end-1+offset to frames start up to end-1. For example, end
		// 5, start 2 and offset 10 fill slots 12, 13 and 14 with 2, 3 and 4. The end comes first
		// and is exclusive, unlike in setRange.
		for(int index = start; index < end; index++)
		  frames.setSequence(index + offset, index, loop);

	}

	final void buildImages(int palette, int first, int last)
	{
	     frames.buildImages(palette, first, last, -1);
	}

	final void setPalette(int palette)
	{
		frames.setPalette(palette);
	}

	final void setCell(int index, boolean loop)
	{
		frames.setSequence(index, index, loop);
	}

	final void setRange(int first, int last, boolean loop)
	{
		// Inclusive of last: first 2 and last 4 set slots 2, 3 and 4 to themselves.
		for(int index = first; index <= last; index++)
		    frames.setSequence(index, index, loop);

	}

	final int setFrameIndex(int slot, int frame)
	{
	       return frames.setFrameIndex(slot, frame);
	}

	final int getSequenceLength(int index)
	{
		return frames.getSequenceLength(index);
	}

	final void drawAnchored(Graphics graphics, int index, int x, int y, int anchor)
	{
		drawWithAnchor(graphics, index, x, y, anchor);
	}

	final void drawFrame(Graphics graphics, int index, int x, int y, int flags)
	{
		frames.paintFrameModules(graphics, index, x, y, flags, 0, 0);
	}

	public final void drawAnimatedAt(Graphics graphics, int index, long time, int x, int y)
	{
		drawAnimated(graphics, index, time, x, y, 0);
	}

	public final void drawAnimated(Graphics graphics, int index, long time, int x, int y, int flags)
	{
		if(frames == null)
			return;
		int duration;
		// A zero total duration returns early, which also keeps the modulo below from dividing by
		// zero.
		if((duration = frames.getTotalDuration(index)) == 0)
			return;
		// The time wraps into one cycle: duration 300 and time 1000 give phase 100.
		int phase = (int)(time % duration);
		int frameIndex = frames.findFrameAt(index, phase);
		frames.paintModule(graphics, index, frameIndex, x, y, flags, 0, 0);
	}

	final void drawWithAnchor(Graphics graphics, int index, int x, int y, int anchor)
	{
		// Shifts the point so it names the frame's centre or an edge instead of its top-left
		// corner. A frame of width 30 and height 20 at (100, 50) with anchor 3 draws at (85, 40).
		// Any other anchor draws unshifted.
		switch(anchor)
		{
		case 3:
			x -= getFrameWidth(index) >> 1;
			y -= getFrameHeight(index) >> 1;
			break;

		case 6:
			y -= getFrameHeight(index) >> 1;
			break;

		case 10:
			x -= getFrameWidth(index);
			y -= getFrameHeight(index) >> 1;
			break;

		case 17:
			x -= getFrameWidth(index) >> 1;
			break;

		case 24:
			x -= getFrameWidth(index);
			break;

		case 33:
			x -= getFrameWidth(index) >> 1;
			y -= getFrameHeight(index);
			break;

		case 36:
			y -= getFrameHeight(index);
			break;

		case 40:
			x -= getFrameWidth(index);
			y -= getFrameHeight(index);
			break;
		}
		frames.paintFrameModules(graphics, index, x, y, 0, 0, 0);
	}

	final void drawPlain(Graphics graphics, int index, int x, int y)
	{
		frames.paintFrameModules(graphics, index, x, y, 0, 0, 0);
	}

	final void drawSprite(Graphics graphics, int index, int x, int y)
	{
		frames.paintImage(graphics, index, x, y, 0);
	}

	final void drawTile(Graphics graphics, int index, int x, int y)
	{
		frames.paintFrameModules(graphics, index, x, y, 0, 0, 0);
	}

	final void advanceFrame(int index)
	{
		frames.advanceFrame(index);
	}

	final void drawAnchoredFrame(Graphics graphics, int index, int x, int y, int anchor)
	{
		// Uses the same shifts as drawWithAnchor, but sized from the frame that the sequence at
		// index resolves to, and painted with paintAnimated.
		switch(anchor)
		{
		case 3:
			x -= getResolvedWidth(index) >> 1;
			y -= getResolvedHeight(index) >> 1;
			break;

		case 6:
			y -= getResolvedHeight(index) >> 1;
			break;

		case 10:
			x -= getResolvedWidth(index);
			y -= getResolvedHeight(index) >> 1;
			break;

		case 17:
			x -= getResolvedWidth(index) >> 1;
			break;

		case 24:
			x -= getResolvedWidth(index);
			break;

		case 33:
			x -= getResolvedWidth(index) >> 1;
			y -= getResolvedHeight(index);
			break;

		case 36:
			y -= getResolvedHeight(index);
			break;

		case 40:
			x -= getResolvedWidth(index);
			y -= getResolvedHeight(index);
			break;
		}
		frames.paintAnimated(graphics, index, x, y, 0, 0, 0);
	}

	final void drawFrameAt(Graphics graphics, int index, int x, int y)
	{
		frames.paintAnimated(graphics, index, x, y, 0, 0, 0);
	}

	final void drawFlippedFrame(Graphics graphics, int index, int x, int y, int flags)
	{
		frames.paintAnimated(graphics, index, x, y, flags, 0, 0);
	}

	private int resolveFrame(int index)
	{
		// Entry 0 of the sequence at index is the frame whose size the anchored draw uses.
		return frames.getSequenceFrame(index, 0);
	}

	final boolean isLastFrame(int index)
	{
		return frames.isLastFrame(index);
	}

	final int getFrameWidth(int index)
	{
		return frames.getFrameWidth(index);
	}

	final int getFrameHeight(int index)
	{
		return frames.getFrameHeight(index);
	}

	private int getResolvedHeight(int index)
	{
		int frame = resolveFrame(index);
		return frames.getFrameHeight(frame);
	}

	private int getResolvedWidth(int index)
	{
		int frame = resolveFrame(index);
		return frames.getFrameWidth(frame);
	}

	final int getFirstModuleHeight(int index)
	{
		return frames.getModuleImageHeight(index, 0);
	}
}
