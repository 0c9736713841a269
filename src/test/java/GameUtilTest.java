/*
 * Checks GameUtil's random ranges and angle maths, FrameLoader's parsing of a hand-built level
 * chunk, and how a high-score name is cut when packed into the save; each test builds its own
 * inputs and reads static game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameUtilTest
{
	@Test
	public void randomStaysInRangeAndReachesBothEnds()
	{
		boolean low = false, high = false;
		// Two thousand draws make it near certain that both ends of the 1..3 range appear, so a
		// missed end means an off-by-one.
		for(int i = 0; i < 2000; i++)
		{
			int r = GameUtil.random(5);
			assertTrue(r >= 0 && r < 5);
			int s = GameUtil.random(1, 3);
			assertTrue(s >= 1 && s <= 3);
			low |= s == 1;
			high |= s == 3;
		}
		assertTrue(low && high);
	}

	/** GameScene2 puts the pivot radius below the player and swings from angle 90: the player must stay put. */
	@Test
	public void angle90PointsUpAndRoundTripsThroughAngleBetween()
	{
		int playerY = 200, radius = 20;
		int pivotY = playerY + radius;
		assertEquals(playerY, GameUtil.projectY(pivotY, 90, radius));
		// Angle 270 adds the radius to y (100 + 30 = 130), while angle 90 subtracts it.
		assertEquals(100 + 30, GameUtil.projectY(100, 270, 30));
		// A radius of 1000 keeps rounding small enough for angleBetween to recover exactly 30.
		int x = GameUtil.projectX(50, 30, 1000), y = GameUtil.projectY(60, 30, 1000);
		assertEquals(30, GameUtil.angleBetween(50, 60, x, y));
	}

	/** A level chunk: count at 0, length at 36, records of kind + 7 signed 16-bit little-endian values from 50. */
	@Test
	public void frameLoaderReadsChunkValuesAsSigned16BitLittleEndian()
	{
		byte[] chunk = new byte[50 + 15];
		chunk[0] = 1;
		chunk[36] = 0x2C; chunk[37] = 0x01;            // 300
		chunk[50] = 3;                                  // kind
		// Read low byte first, FE FF forms 0xFFFE, which as a signed 16-bit value is -2.
		chunk[51] = (byte)0xFE; chunk[52] = (byte)0xFF; // duration -2
		chunk[53] = 0x34; chunk[54] = 0x12;             // srcX 0x1234
		FrameLoader loader = new FrameLoader();
		loader.dataOffset = 102;
		loader.rawData = new byte[][] { chunk, chunk, chunk, chunk };
		loader.seq1 = new int[] { 102, 103, 104, 105 };
		loader.loadSequence(1);
		assertEquals(300 * 3, loader.totalSize);
		FrameData d = loader.frames[1][0];
		assertEquals(3, d.kind);
		assertEquals(-2, d.duration);
		assertEquals(0x1234, d.srcX);
		assertEquals(0, GameUtil.readPos);
	}

	@Test
	public void highScoreNameSurvivesPackingIntoTheSave()
	{
		// The nine-letter name comes back with eight letters; the top score puts it at rank 0.
		GameSave.insertScore(3, Integer.MAX_VALUE, GameUtil.formatName("ALEXANDRA"));
		GameSave.loadHighScores(3);
		assertEquals("ALEXANDR", GameSave.highScoreNames[0]);
		// With an equal score the new entry is expected to rank ahead of the old one.
		GameSave.insertScore(3, Integer.MAX_VALUE, "ANN");
		GameSave.loadHighScores(3);
		assertEquals("ANN", GameSave.highScoreNames[0]);
	}
}
