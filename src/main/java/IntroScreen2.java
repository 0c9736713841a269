/*
 * Loads sprite 37 with a palette picked by GameSave.rewardCount and frees its raw pixels; each
 * paint plays animation 2 at (120, 160) using the global frame counter.
 */
import javax.microedition.lcdui.Graphics;

final class IntroScreen2 extends Scene {
	
	FrameDrawer sprite;
	
	public IntroScreen2()
	{	
		BSprite spr = GameUtil.loadSprite(37, true);
		
		spr.buildImages(GameSave.rewardCount, 0, -1, -1);
		
		spr.clearPixelData();
		
		sprite = new FrameDrawer(spr);
	}
	
	final void reset() {
	}
	
	final void tick() {
	}
	
	final void paint(Graphics canv, int xo, int yo)
	{
		canvas = canv;
		
		sprite.setPalette(GameSave.rewardCount);
		sprite.drawAnimated(canv, 2, GameView.frameCounter, 120, 160, 0);
			
	}
}
