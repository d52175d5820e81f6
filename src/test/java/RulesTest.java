/*
 * Checks small helpers called straight on the shared game (random, collision, nearestResourceX/Y,
 * getRange) and the limits that play keeps. These limits cover training, gathering, kills and
 * enemy targets, which are set up with Phone as in JobsTest.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules that the jobs rest on, in the running game.
 */
public class RulesTest {
	
	static GameScreen game;
	
	@BeforeClass
	public static void start() {
		
		game = Phone.start();
		
	}
	
	@Test
	public void randomStaysBelowNum() {
		
		for(int i=0;i<2000;i++) {
			
			// Over 2000 draws, random(16) stays in 0 to 15 and random(1) is always 0.
			int n = game.random(16);
			assertTrue(n >= 0 && n < 16);
			assertEquals(0, game.random(1));
			
		}
		
	}
	
	@Test
	public void boxesThatOnlyTouchDoNotCollide() {
		
		// Boxes that share an edge at 8 do not collide. A one-pixel overlap or a box inside
		// another does.
		assertFalse(game.collision(0, 0, 8, 8, 8, 0, 8, 8));
		assertFalse(game.collision(0, 8, 8, 8, 0, 0, 8, 8));
		assertTrue(game.collision(0, 0, 8, 8, 7, 7, 8, 8));
		assertTrue(game.collision(0, 0, 32, 32, 8, 8, 2, 2));
		
	}
	
	@Test
	public void nearestForestIsStrictlyCloserAndNotDepleted() {
		
		// a screen that reads no forest
		Phone.show(5);
		// Screen 5 leaves the forests alone, so the helpers see these three.
		Phone.set("rX", new int[] {0, 100, 200});
		Phone.set("rY", new int[] {0, 10, 7});
		int[] rHP = {10000, 10000, 10000};
		Phone.set("rHP", rHP);
		
		// From 100,0, forest 1 is 10 away against 100 for forest 0. From 55,0, both are 55 away,
		// so forest 1 is not strictly closer.
		assertEquals(100, game.nearestResourceX(100, 0));
		assertEquals(10, game.nearestResourceY(100, 0));
		// a tie keeps forest 0
		assertEquals(0, game.nearestResourceX(55, 0));
		assertEquals(0, game.nearestResourceY(55, 0));
		
		rHP[1] = 0;
		// Depleted forest 1 is skipped. From 100, forest 0 at 100 beats forest 2 at 107. From 190,
		// forest 2 at 17 wins.
		assertEquals(0, game.nearestResourceX(100, 0));
		assertEquals(200, game.nearestResourceX(190, 0));
		// forest 0 stays the pick though depleted
		rHP[0] = 0;
		assertEquals(0, game.nearestResourceY(20, 0));
		
	}
	
	@Test
	public void rangeIsManhattan() {
		
		// 3 plus 4 gives 7, the same in either order. From -2,5 to 1,1 the distance is also 3 plus
		// 4.
		assertEquals(7, game.getRange(0, 0, 3, 4));
		assertEquals(7, game.getRange(3, 4, 0, 0));
		assertEquals(7, game.getRange(-2, 5, 1, 1));
		
	}
	
	// holds D/9 and finds no training running
	static void trainsNothing() {
		
		// Holding for two frames makes sure the game polls the key at least once.
		Phone.hold("9", 2);
		assertEquals(0, Phone.get("training"));
		
	}
	
	@Test
	public void trainingKeysKeepTheirLimits() {
		
		Phone.play(1);
		Phone.arena();
		Phone.set("unitShown", 1);
		
		// Training is refused with resource 99, with no player lair, or with 32 units.
		Phone.set("resource", 99);
		trainsNothing();
		
		Phone.set("resource", 500);
		Phone.set("pLairHP", 0);
		trainsNothing();
		
		Phone.set("pLairHP", 1000);
		Phone.set("numgdragons", 32);
		trainsNothing();
		
		// C/7 is blocked while training, and D/9 cancels it
		Phone.set("numgdragons", 2);
		Phone.set("resource", 0);
		// While training runs, key 7 leaves unitShown alone. Key 9 stops the training with no unit
		// added and no refund.
		Phone.set("training", 100);
		Phone.hold("7", 2);
		assertEquals(1, Phone.get("unitShown"));
		trainsNothing();
		assertEquals(2, Phone.get("numgdragons"));
		assertEquals(0, Phone.get("resource"));
		
	}
	
	@Test
	public void fullLoadTurnsHomeEvenWithoutALair() {
		
		Phone.play(1);
		Phone.arena();
		int[] pAP = Phone.ints("pAP"), rHP = Phone.ints("rHP");
		
		Phone.set("pLairHP", 0);
		// A load of 50 sends the unit toward 116 even with the lair dead.
		pAP[0] = 50;
		Phone.unit("p", 0, 108, 148);
		Phone.await(() -> Phone.ints("pYDest")[0] == 116);
		
		// a depleted forest sends a part load home only while the lair stands
		pAP[0] = 10;
		rHP[0] = 0;
		Phone.unit("p", 0, 108, 148);
		Phone.frames(2);
		assertEquals(148, Phone.ints("pYDest")[0]);
		Phone.set("pLairHP", 1000);
		Phone.await(() -> Phone.ints("pYDest")[0] == 116);
		
	}
	
	@Test
	public void aKillCountsOnce() {
		
		Phone.play(2);
		Phone.arena();
		int[] eHP = Phone.ints("eHP"), bActive = Phone.ints("bActive");
		
		// two enemies in one spot, out of every unit's range
		Phone.unit("e", 0, 200, 40);
		Phone.unit("e", 1, 200, 40);
		eHP[0] = eHP[1] = 5;
		Phone.set("numrdragons", 2);
		
		// The bullet lies on both stacked enemies, yet only one dies and eHP[1] keeps its 5. The
		// next shot passes the dead enemy and kills the second.
		Phone.unit("b", 0, 204, 44);
		bActive[0] = 5;
		Phone.await(() -> Phone.get("numrdragons") == 1);
		Phone.frames(2);
		assertEquals(1, Phone.get("numrdragons"));
		assertEquals(5, eHP[1]);
		
		// the next shot passes the dead one
		Phone.unit("b", 0, 204, 44);
		bActive[0] = 5;
		Phone.await(() -> Phone.get("numrdragons") == 0);
		assertEquals(0, eHP[1]);
		
	}
	
	@Test
	public void enemiesRoamHuntAndHeadForTheLair() {
		
		Phone.play(2);
		Phone.arena();
		int[] eXDest = Phone.ints("eXDest"), eYDest = Phone.ints("eYDest");
		Phone.unit("e", 0, 200, 40);
		Phone.ints("eHP")[0] = 1000;
		Phone.set("numrdragons", 1);
		
		// With the enemy lair dead, enemy 0 gets a new destination.
		Phone.set("eLairHP", 0);
		Phone.await(() -> eXDest[0] != 200 || eYDest[0] != 40);
		
		// With the player lair dead, the enemy makes for one of the two units arena placed.
		Phone.set("pLairHP", 0);
		Phone.frames(1);
		assertTrue(eXDest[0] == 40 && eYDest[0] == 40 || eXDest[0] == 10 && eYDest[0] == 170);
		
		Phone.set("pLairHP", 1000);
		Phone.set("numgdragons", 0);
		Phone.ints("pHP")[0] = Phone.ints("pHP")[1] = 0;
		Phone.frames(1);
		// With no units left and the lair standing, it heads for 100,100, the lair position set by
		// arena.
		assertEquals(100, eXDest[0]);
		assertEquals(100, eYDest[0]);
		
	}
	
}
