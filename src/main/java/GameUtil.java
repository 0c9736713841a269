import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static engine base of Screen, AnimatedSprite and FrameLoader: screen size and the frame's
 * Graphics, key state and soft keys, random numbers, degree trig tables, resource bytes, the
 * shared fonts and sheets, sound through SoundPlayer, save-data helpers and the small drawing
 * helpers the screens share.
 */
class GameUtil
{
	static Graphics graphics;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int centerX = 120;
	static int centerY = 160;
	static int screenMargin = 40;

	// key state: GameView sets keyDown/keyUp, copies the key into keyCode before updateScreen
	static int keyCode;
	static boolean keyDown;
	static boolean keyUp;
	static int leftSoftKey = 4;
	static int rightSoftKey = 4;

	// screen shake used by GameView.paint
	static boolean shaking;
	static int shakeTick;
	static int shakeDuration;
	static boolean shakeLeft;
	static boolean showFps;

	static int scrollOffset;
	static int lastSpeed;
	static Object activeMenu;
	static boolean overlayVisible;
	static boolean sceneFlag;
	static boolean soundOn = true;
	static boolean musicOn = true;
	static boolean menuMode;
	static boolean hudEnabled = true;
	static boolean playEnabled = true;
	static boolean loading;
	static boolean menuVisible = true;
	static boolean commandsVisible = true;

	/** cos and sin of 0..359 degrees times 1000; y grows downwards, so 90 points up and 270 down. */
	static int[] cosTable = new int[360];
	static int[] sinTable = new int[360];

	static TextRenderer font;
	static TextRenderer bodyText;
	static TextRenderer titleText;
	static FrameDrawer background;
	static FrameDrawer hudSprites;
	static FrameDrawer digitSprites;
	static FrameDrawer arrowSprites;
	static FrameDrawer charSprites;
	static FrameDrawer gameIcons;
	static FrameDrawer frameP;
	static FrameDrawer bgFrames;
	static FrameDrawer extraFrames;
	static CutsceneLayer overlay;
	static CutsceneDialog dialog = new CutsceneDialog();

	static int readPos;
	private static int cachedId = -1;
	private static byte[] cachedData;

	private static Random rnd = new Random();
	private static long pausedAt;

	/** Music of minigames 0..11 (the sound ids no code plays directly). */
	static final int[] trackIds = { 690, 697, 698, 699, 700, 701, 702, 704, 705, 706, 707, 708 };

	static
	{
		for(int a = 0; a < 360; a++)
		{
			double r = Math.toRadians(a);
			cosTable[a] = (int)Math.floor(Math.cos(r) * 1000.0 + 0.5);
			sinTable[a] = -(int)Math.floor(Math.sin(r) * 1000.0 + 0.5);
		}
	}

	// ---- lifecycle ----

	static void initScreen(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		centerX = width / 2;
		centerY = height / 2;
		TextRenderer.loadStrings();
		reloadAssets();
	}

	/** Loads the shared fonts and sheets that are not loaded yet. */
	static void reloadAssets()
	{
		if(titleText == null)
			titleText = new TextRenderer(73, 78);
		if(font == null)
			font = new TextRenderer(74, 79);
		if(bodyText == null)
			bodyText = new TextRenderer(75, 79);
		if(background == null)
			background = new FrameDrawer(loadSprite(58, -1, false));
		if(hudSprites == null)
			hudSprites = new FrameDrawer(loadSprite(63, -1, false));
		if(digitSprites == null)
			digitSprites = new FrameDrawer(loadSprite(67, -1, true));
		if(overlay == null)
			overlay = new CutsceneLayer();
	}

	static void releaseCaches()
	{
		System.gc();
	}

	/** Makes sure the shared sheets a new minigame draws from are loaded. */
	static void loadSceneImages(int gameId)
	{
		reloadAssets();
		releaseCaches();
	}

	static void loadStageResources(int mapId)
	{
		reloadAssets();
		releaseCaches();
	}

	static void updateStage(int mapId)
	{
		updateAudio();
	}

	static void shutdown()
	{
		SoundPlayer.releaseAll();
		GameSave.writeSaveData(false);
	}

	static void pauseSound()
	{
		SoundPlayer.stopPool();
		SoundPlayer.resetMusic();
	}

	static void pauseTimers()
	{
		pausedAt = System.currentTimeMillis();
	}

	/** Restarts the music and moves the game timer past the time spent hidden. */
	static void resumeSound()
	{
		if(pausedAt != 0L)
		{
			GameScreen4.lastTickTime += System.currentTimeMillis() - pausedAt;
			pausedAt = 0L;
		}
		SoundPlayer.musicEnabled = isMusicOn();
		SoundPlayer.resumeMusic();
	}

	/** Per-frame engine hook: keeps the sound flags in step with the options. */
	static void updateAudio()
	{
		SoundPlayer.soundEnabled = soundOn && isSoundOn();
		SoundPlayer.musicEnabled = isMusicOn();
	}

	static void setHudEnabled(boolean b)
	{
		hudEnabled = b;
	}

	static void setPlayEnabled(boolean b)
	{
		playEnabled = b;
	}

	static void setLoading(boolean b)
	{
		loading = b;
	}

	static void setMenuMode(boolean b)
	{
		menuMode = b;
	}

	static void setMenuVisible(boolean b)
	{
		menuVisible = b;
	}

	static void setCommandsVisible(boolean b)
	{
		commandsVisible = b;
	}

	// ---- keys ----

	static void onKeyPressed()
	{
		keyUp = false;
	}

	static void resetInput()
	{
		keyCode = 0;
		keyDown = false;
		keyUp = false;
		GameView.lastKeyCode = 0;
	}

	static void setSoftKeys(int left, int right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}

	/**
	 * The current key as a soft-key action, from the label of the soft key pressed: 2 for a key
	 * labelled OK (3), 1 for a key labelled pause (1) or back (2), 0 otherwise (label 4 = none).
	 */
	static int keyAction()
	{
		int label = 0;
		if(keyCode == -6)
			label = leftSoftKey;
		else if(keyCode == -7)
			label = rightSoftKey;
		if(label == 3)
			return 2;
		if(label == 1 || label == 2)
			return 1;
		return 0;
	}

	// ---- random ----

	static int random(int n)
	{
		if(n <= 0)
			return 0;
		return (rnd.nextInt() & 0x7fffffff) % n;
	}

	/** A number from min to max, both included. */
	static int random(int min, int max)
	{
		if(max < min)
			return min;
		return min + random(max - min + 1);
	}

	static boolean chance(int percent)
	{
		return random(100) < percent;
	}

	// ---- angles and distances ----

	static int normalizeAngle(int angle)
	{
		angle %= 360;
		if(angle < 0)
			angle += 360;
		return angle;
	}

	static int addAngle(int angle, int delta)
	{
		return normalizeAngle(angle + delta);
	}

	/** Direction from (x1,y1) to (x2,y2) in table degrees. */
	static int angleBetween(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int best = 0;
		long bestCross = Long.MAX_VALUE;
		for(int a = 0; a < 360; a++)
		{
			long cross = (long)cosTable[a] * dy - (long)sinTable[a] * dx;
			if(cross < 0)
				cross = -cross;
			if(cross < bestCross && (long)cosTable[a] * dx + (long)sinTable[a] * dy >= 0)
			{
				bestCross = cross;
				best = a;
			}
		}
		return best;
	}

	static int projectX(int originX, int angle, int radius)
	{
		return originX + cosTable[normalizeAngle(angle)] * radius / 1000;
	}

	static int projectY(int originY, int angle, int radius)
	{
		return originY + sinTable[normalizeAngle(angle)] * radius / 1000;
	}

	static boolean collides(int x1, int y1, int x2, int y2, int radius)
	{
		int dx = x1 - x2;
		int dy = y1 - y2;
		return dx * dx + dy * dy < radius * radius;
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	static int distanceBetween(int x1, int x2, int y1, int y2)
	{
		return sqrtInt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	static int distance3d(int x1, int y1, int z1, int x2, int y2, int z2)
	{
		return sqrtInt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
	}

	static int sqrtInt(int n)
	{
		if(n <= 0)
			return 0;
		int r = (int)Math.sqrt(n);
		while(r * r > n)
			r--;
		while((r + 1) * (r + 1) <= n)
			r++;
		return r;
	}

	static int wrapNext(int i, int n)
	{
		return (i + 1) % n;
	}

	static int wrapPrev(int i, int n)
	{
		return (i - 1 + n) % n;
	}

	/** v + 1 while that stays below limit, else v. */
	static int increaseTo(int v, int limit)
	{
		return v + 1 < limit ? v + 1 : v;
	}

	static int decreaseTo(int v, int min)
	{
		return v - 1 < min ? min : v - 1;
	}

	/** Frame index of an n-frame cycle at tick t. */
	static int animFrame(int n, int t)
	{
		return (t & 0x7fffffff) % n;
	}

	/** Value moving from 'from' to 'to' over 'duration' ticks, held at 'to' afterwards. */
	static int clampFade(int t, int duration, int from, int to)
	{
		if(t <= 0)
			return from;
		if(t >= duration)
			return to;
		return from + (to - from) * t / duration;
	}

	// ---- resources ----

	/** The bytes of classpath file "/id.bin". Kept for re-reads until endRead unless close is set. */
	static byte[] loadBytes(int id, boolean close)
	{
		if(id == cachedId && cachedData != null)
		{
			byte[] data = cachedData;
			if(close)
				endRead();
			return data;
		}
		byte[] data = null;
		try
		{
			InputStream in = GameUtil.class.getResourceAsStream("/" + id + ".bin");
			if(in != null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
				data = out.toByteArray();
			}
		}
		catch(Exception e)
		{
			log("loadBytes " + id + " " + e);
		}
		if(!close)
		{
			cachedId = id;
			cachedData = data;
		}
		return data;
	}

	static void endRead()
	{
		cachedId = -1;
		cachedData = null;
		readPos = 0;
	}

	static BSprite loadSprite(int id, boolean close)
	{
		return new BSprite(loadBytes(id, close), 0);
	}

	/** A sprite with the palettes in mask built into images and its pixel data freed. */
	static BSprite loadSprite(int id, int paletteMask, boolean close)
	{
		BSprite sprite = loadSprite(id, close);
		sprite.setCacheEnabled(paletteMask, false);
		return sprite;
	}

	static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name.startsWith("/") ? name : "/" + name);
		}
		catch(Exception e)
		{
			log("loadImage " + name + " " + e);
			return null;
		}
	}

	static byte readByte(byte[] data)
	{
		return data[readPos++];
	}

	/** Signed 16-bit little-endian value at readPos. */
	static int readInt(byte[] data)
	{
		int v = (data[readPos] & 0xff) | data[readPos + 1] << 8;
		readPos += 2;
		return v;
	}

	static int readInt(InputStream in) throws java.io.IOException
	{
		int v = 0;
		for(int i = 0; i < 4; i++)
		{
			int b = in.read();
			if(b < 0)
				throw new java.io.EOFException();
			v = v << 8 | b;
		}
		return v;
	}

	static int writeInt(int v, byte[] buf, int off)
	{
		buf[off] = (byte)(v >> 24);
		buf[off + 1] = (byte)(v >> 16);
		buf[off + 2] = (byte)(v >> 8);
		buf[off + 3] = (byte)v;
		return off + 4;
	}

	// ---- text ----

	static String getText(int id)
	{
		return TextRenderer.getString(id);
	}

	static int textWidth(int id)
	{
		return font.measureStringAt(id);
	}

	/** Digits grouped in threes with commas, e.g. "12,345". */
	static String formatNumber(String digits)
	{
		StringBuffer sb = new StringBuffer();
		int start = digits.startsWith("-") ? 1 : 0;
		for(int i = 0; i < digits.length(); i++)
		{
			if(i > start && (digits.length() - i) % 3 == 0)
				sb.append(',');
			sb.append(digits.charAt(i));
		}
		return sb.toString();
	}

	/** A high-score name: at most 8 characters. */
	static String formatName(String name)
	{
		if(name == null)
			return "";
		name = name.trim();
		return name.length() > 8 ? name.substring(0, 8) : name;
	}

	static void log(String s)
	{
		System.out.println(s);
	}

	/** Up to 8 bytes packed big-endian into two ints. */
	static int[] pack(byte[] bytes)
	{
		int[] v = new int[2];
		for(int i = 0; i < 8 && i < bytes.length; i++)
			v[i >> 2] |= (bytes[i] & 0xff) << (24 - (i & 3) * 8);
		return v;
	}

	/** The non-zero bytes of one packed int. */
	static byte[] unpack(int v)
	{
		int n = 0;
		for(int i = 0; i < 4; i++)
			if((v >> (24 - i * 8) & 0xff) != 0)
				n++;
		byte[] b = new byte[n];
		n = 0;
		for(int i = 0; i < 4; i++)
		{
			int c = v >> (24 - i * 8) & 0xff;
			if(c != 0)
				b[n++] = (byte)c;
		}
		return b;
	}

	static byte[] unpackAll(int[] v)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0; i < v.length; i++)
		{
			byte[] b = unpack(v[i]);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	static void shuffle(String[] items, int passes)
	{
		for(int p = 0; p < passes; p++)
		{
			for(int i = items.length - 1; i > 0; i--)
			{
				int j = random(i + 1);
				String t = items[i];
				items[i] = items[j];
				items[j] = t;
			}
		}
	}

	// ---- save-backed options and unlocks ----

	static boolean isSoundOn()
	{
		return GameSave.gameData[4] == 1;
	}

	static boolean isMusicOn()
	{
		return musicOn && isSoundOn();
	}

	static boolean isVibrateOn()
	{
		return GameSave.gameData[5] == 1;
	}

	static void setSoundOn(boolean on)
	{
		GameSave.gameData[4] = on ? 1 : 0;
		updateAudio();
		if(!on)
			SoundPlayer.stopAll();
	}

	static void setVibrateOn(boolean on)
	{
		GameSave.gameData[5] = on ? 1 : 0;
	}

	/** Options: steps the cutscene setting (0, 1, 2) right with -4/6 and left with -3/4. */
	static void cycleCutsceneSetting(int key)
	{
		int v = GameSave.gameData[0];
		if(key == -4 || key == 54)
			v = wrapNext(v, 3);
		else if(key == -3 || key == 52)
			v = wrapPrev(v, 3);
		GameSave.gameData[0] = v;
	}

	static boolean isUnlocked(int index)
	{
		return GameSave.getGameValue(index) != 0;
	}

	static boolean canAfford(int cost, int coins)
	{
		return coins >= cost;
	}

	// ---- sound ----

	/** 23 for music, 22 for sound effects. */
	static int soundType(int id)
	{
		if(id == 710 || id == 712)
			return 23;
		for(int i = 0; i < trackIds.length; i++)
			if(trackIds[i] == id)
				return 23;
		return 22;
	}

	static void playSound(int id, boolean loop)
	{
		if(soundType(id) == 23)
			musicOn = true;
		updateAudio();
		SoundPlayer.play(id, loop);
	}

	/** Starts the music of minigame gameId. */
	static void playTrack(int gameId)
	{
		if(gameId >= 0 && gameId < trackIds.length)
			playSound(trackIds[gameId], true);
	}

	static void stopSound()
	{
		SoundPlayer.stopAll();
	}

	static void loadSounds(int[] ids)
	{
		SoundPlayer.load(ids);
	}

	// ---- drawing helpers ----

	/** Fills a rectangle with a translucent ARGB colour. */
	static void fillRect(Graphics g, int argb, int x, int y, int w, int h)
	{
		int cx = Math.max(g.getClipX(), -g.getTranslateX());
		int cy = Math.max(g.getClipY(), -g.getTranslateY());
		int cr = Math.min(g.getClipX() + g.getClipWidth(), screenWidth - g.getTranslateX());
		int cb = Math.min(g.getClipY() + g.getClipHeight(), screenHeight - g.getTranslateY());
		if(x < cx)
		{
			w -= cx - x;
			x = cx;
		}
		if(y < cy)
		{
			h -= cy - y;
			y = cy;
		}
		if(x + w > cr)
			w = cr - x;
		if(y + h > cb)
			h = cb - y;
		if(w <= 0 || h <= 0)
			return;
		int[] row = new int[w];
		for(int i = 0; i < w; i++)
			row[i] = argb;
		for(int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}

	/** Style 0: plain dark band; other styles: framed box. */
	static void drawPanel(int x, int y, int w, int h, int style)
	{
		if(style == 0)
		{
			fillRect(graphics, 0xA0000000, x, y, w, h);
			return;
		}
		graphics.setColor(0x203060);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(0x8090C0);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** Yes/No selector: the two halves of width w, the selected one highlighted (0 = yes). */
	static void drawChoice(int x, int y, int w, int selected)
	{
		int half = w / 2;
		Font f = Font.getDefaultFont();
		for(int i = 0; i < 2; i++)
		{
			graphics.setColor(i == selected ? 0xFFCC00 : 0x404040);
			graphics.fillRect(x + i * half + 2, y, half - 4, f.getHeight() + 4);
			graphics.setColor(i == selected ? 0 : 0xFFFFFF);
			graphics.setFont(f);
			graphics.drawString(i == 0 ? "YES" : "NO", x + i * half + half / 2, y + 2, 17);
		}
	}

	/** Highlight bar over one line of text, w wide, starting at x or centred on x. */
	static void drawHighlight(int x, int y, int w, TextRenderer text, boolean centred)
	{
		if(centred)
			x -= w >> 1;
		fillRect(graphics, 0x60FFCC00, x - 4, y - 2, w + 8, text.measureLineHeight() + 4);
	}

	static void drawTextCentered(int x, int y, String s, TextRenderer text, boolean highlight)
	{
		if(highlight)
			drawHighlight(x, y, text.measureString(s), text, true);
		text.drawText(graphics, s, x, y, 17);
	}

	/** Small "next" triangle with its right-bottom corner near (x,y). */
	static void drawNextArrow(int x, int y)
	{
		int d = (GameView.frameCounter >> 1) & 1;
		graphics.setColor(0xFFFFFF);
		graphics.fillTriangle(x + d, y, x + d + 10, y + 6, x + d, y + 12);
	}

	/** Menu cursor pointing right at (x,y). */
	static void drawCursor(int x, int y)
	{
		graphics.setColor(0xFFCC00);
		graphics.fillTriangle(x - 8, y - 5, x, y, x - 8, y + 5);
	}

	static void drawProgress(int step, int total)
	{
		drawProgress(step, total, -1);
	}

	/** Loading bar; once step reaches total it blinks as the "press 5" state. */
	static void drawProgress(int step, int total, int screenId)
	{
		int w = screenWidth - 60;
		int x = 30;
		int y = screenHeight - 40;
		if(total <= 0)
			total = 1;
		if(step > total)
			step = total;
		if(step < 0)
			step = 0;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x, y, w, 8);
		graphics.setColor(step >= total && (GameView.frameCounter & 4) != 0 ? 0xFFFFFF : 0xFFCC00);
		graphics.fillRect(x + 2, y + 2, (w - 3) * step / total, 5);
	}

	static void drawBusyIndicator(int x, int y)
	{
		int on = GameView.frameCounter % 4;
		for(int i = 0; i < 4; i++)
		{
			graphics.setColor(i == on ? 0xFFFFFF : 0x606060);
			graphics.fillRect(x - 14 + i * 8, y, 5, 5);
		}
	}

	/** Draws value with the digit frames first..first+9 of sprite; returns the width drawn. */
	static int drawDigits(FrameDrawer sprite, int value, int first, int x, int y, int anchor)
	{
		String s = String.valueOf(value < 0 ? -value : value);
		int w = 0;
		for(int i = 0; i < s.length(); i++)
			w += sprite.getFrameWidth(first + s.charAt(i) - '0');
		if((anchor & 8) != 0)
			x -= w;
		else if((anchor & 1) != 0)
			x -= w >> 1;
		for(int i = 0; i < s.length(); i++)
		{
			int frame = first + s.charAt(i) - '0';
			sprite.drawPlain(graphics, frame, x, y);
			x += sprite.getFrameWidth(frame);
		}
		return w;
	}

	/** Labels of the soft keys set by setSoftKeys: 1 pause, 2 back, 3 OK, 4 none. */
	static void drawSoftKeys()
	{
		drawSoftKey(leftSoftKey, 2, 20);
		drawSoftKey(rightSoftKey, screenWidth - 2, 24);
	}

	private static void drawSoftKey(int label, int x, int anchor)
	{
		String s = label == 1 ? "||" : label == 2 ? "BACK" : label == 3 ? "OK" : null;
		if(s == null)
			return;
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(f);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(s, x, screenHeight - f.getHeight() - 1, anchor);
	}

	/** Crash/fail effect, frame t: a dark veil that thickens over 16 frames. */
	static void drawFade(Graphics g, int t)
	{
		if(t < 0)
			t = 0;
		if(t > 16)
			t = 16;
		fillRect(g, (t * 10) << 24, 0, 0, screenWidth, screenHeight);
	}

	/** Start of the crash/fail effect: a white flash over the screen. */
	static void drawFlash(Graphics g)
	{
		fillRect(g, 0xC0FFFFFF, 0, 0, screenWidth, screenHeight);
	}

	/** Level-up wipe, frame 0..7: a light band h high at y that fades out. */
	static void drawTransition(int h, int y, int frame)
	{
		if(frame < 0 || frame > 7)
			return;
		fillRect(graphics, ((8 - frame) * 28) << 24 | 0xFFFFFF, 0, y, screenWidth, h);
	}

	/** Sets pixel (x,y) of a stride-wide buffer to argb when it lies within r of (cx,cy). */
	static boolean fillCirclePixel(int x, int y, int r, int stride, int cx, int cy, int[] buf, int argb)
	{
		int dx = x - cx;
		int dy = y - cy;
		if(r < 0 || dx * dx + dy * dy > r * r)
			return false;
		buf[x + y * stride] = argb;
		return true;
	}
}
