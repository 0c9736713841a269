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
		frames.clearPixelData();
		frames = null;
	}

	final void setSpan(int last, int first, boolean enabled)
	{
		frames.setSequence(last, first, enabled);
	}

	final void setSpanStep(int end, int start, int offset, boolean enabled)
	{
		for(int index = start; index < end; index++)
		  frames.setSequence(index + offset, index, enabled);

	}

	final void setSpanAt(int end, int start, int offset)
	{
	     frames.buildImages(end, start, offset, -1);
	}

	final void reset(int index)
	{
		frames.setPalette(index);
	}

	final void setCell(int index, boolean enabled)
	{
		frames.setSequence(index, index, enabled);
	}

	final void setRange(int first, int last, boolean enabled)
	{
		for(int index = first; index <= last; index++)
		    frames.setSequence(index, index, enabled);

	}

	final void setSpanRaw(int first, int last, boolean enabled)
	{
		frames.setSequence(first, last, enabled);
	}

	final int getTileAt(int x, int y)
	{
	       return frames.setFrameIndex(x, y);
	}

	final int getSize(int index)
	{
		return frames.getSequenceLength(index);
	}

	final void drawAnchored(Graphics graphics, int index, int x, int y, int anchor)
	{
		drawWithAnchor(graphics, index, x, y, anchor);
	}

	final void drawFrame(Graphics graphics, int index, int x, int y, int anchor)
	{
		frames.paintFrameModules(graphics, index, x, y, anchor, 0, 0);
	}

	public final void drawAnimatedAt(Graphics graphics, int index, long time, int x, int y)
	{
		drawAnimated(graphics, index, time, x, y, 0);
	}

	public final void drawAnimated(Graphics graphics, int index, long time, int x, int y, int anchor)
	{
		if(frames == null)
			return;
		int duration;
		if((duration = frames.getTotalDuration(index)) == 0)
			return;
		int phase = (int)(time % (long)duration);
		int frameIndex = frames.findFrameAt(index, phase);
		frames.paintModule(graphics, index, frameIndex, x, y, anchor, 0, 0);
	}

	final void drawWithAnchor(Graphics graphics, int index, int x, int y, int anchor)
	{
		switch(anchor)
		{
		case 3: // '\003'
			x -= getFrameWidth(index) >> 1;
			y -= getFrameHeight(index) >> 1;
			break;

		case 6: // '\006'
			y -= getFrameHeight(index) >> 1;
			break;

		case 10: // '\n'
			x -= getFrameWidth(index);
			y -= getFrameHeight(index) >> 1;
			break;

		case 17: // '\021'
			x -= getFrameWidth(index) >> 1;
			break;

		case 24: // '\030'
			x -= getFrameWidth(index);
			break;

		case 33: // '!'
			x -= getFrameWidth(index) >> 1;
			y -= getFrameHeight(index);
			break;

		case 36: // '$'
			y -= getFrameHeight(index);
			break;

		case 40: // '('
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

	final void loadFrame(int index)
	{
		frames.advanceFrame(index);
	}

	final void drawAnchoredFrame(Graphics graphics, int index, int x, int y, int anchor)
	{
		switch(anchor)
		{
		case 3: // '\003'
			x -= getResolvedWidth(index) >> 1;
			y -= getResolvedHeight(index) >> 1;
			break;

		case 6: // '\006'
			y -= getResolvedHeight(index) >> 1;
			break;

		case 10: // '\n'
			x -= getResolvedWidth(index);
			y -= getResolvedHeight(index) >> 1;
			break;

		case 17: // '\021'
			x -= getResolvedWidth(index) >> 1;
			break;

		case 24: // '\030'
			x -= getResolvedWidth(index);
			break;

		case 33: // '!'
			x -= getResolvedWidth(index) >> 1;
			y -= getResolvedHeight(index);
			break;

		case 36: // '$'
			y -= getResolvedHeight(index);
			break;

		case 40: // '('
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

	final void drawScaledFrame(Graphics graphics, int index, int x, int y, int scale)
	{
		frames.paintAnimated(graphics, index, x, y, scale, 0, 0);
	}

	private int resolveFrame(int index)
	{
		return frames.getSequenceFrameType(index, 0);
	}

	final boolean isVisible(int index)
	{
		return frames.isLastFrame(index);
	}

	final int getFrameWidth(int index)
	{
		return frames.getFrameX(index);
	}

	final int getFrameHeight(int index)
	{
		return frames.getFrameY(index);
	}

	private int getResolvedHeight(int index)
	{
		int frame = resolveFrame(index);
		return frames.getFrameY(frame);
	}

	private int getResolvedWidth(int index)
	{
		int frame = resolveFrame(index);
		return frames.getFrameX(frame);
	}

	final int getFrameBounds(int index)
	{
		return frames.getModuleImageHeight(index, 0);
	}

	final void resetAt(int index)
	{
		frames.setPalette(index);
	}
}
