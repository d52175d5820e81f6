/*
 * Drives the running game through each screen and play job over one game instance that Phone
 * starts once and every test shares. Each test forces the state it needs by reflection: a screen
 * with Phone.show, a mission with Phone.play, or a fixed field with Phone.arena. It then presses
 * device keys and polls fields until the expected change appears. Because the instance and its
 * loop thread live on between tests, a test that changes a field others read, such as numlevels,
 * sets it back before it ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * One short test for each job the game offers, through the MIDlet the host launches.
 */
public class JobsTest {
	
	/**
	 * The displayed canvas itself, checked by identity and called directly for SaveGame and
	 * LoadGame.
	 */
	static GameScreen game;
	
	@BeforeClass
	public static void start() {
		
		// Phone.start launches the emulator only on its first call, so RulesTest runs against this
		// same instance.
		game = Phone.start();
		
	}
	
	// taps a key and waits until the game shows screen state
	static void tap(String key, int state) {
		
		Phone.tap(key);
		// The wait has no assertion of its own: a wrong screen fails through Phone.await after 30
		// seconds, and the message names the state reached.
		Phone.until(state);
		
	}
	
	/**
	 * Puts the main menu cursor on item cur, then shows screen 0 and waits for one key poll, so
	 * the next tap acts on that item.
	 */
	static void menu(int cur) {
		
		Phone.set("cur", cur);
		Phone.show(0);
		
	}
	
	@Test
	public void startShowsTheMainMenu() {
		
		// Besides the identity and live-thread checks, titleY at 11 shows the title has stopped at
		// the value start waited for.
		assertSame(game, Phone.current());
		assertTrue(((Thread) Phone.object("thread")).isAlive());
		assertEquals(11, Phone.get("titleY"));
		
		// hidden and shown again, as by a call: one thread runs on
		Thread old = (Thread) Phone.object("thread");
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form(""));
		// The Form must really be current before the canvas is restored, or the hide would never
		// reach the game.
		Phone.await(() -> Phone.current() != game);
		display.setCurrent(game);
		Phone.await(() -> !old.isAlive());
		// Once the old thread has died, a live thread in the field must be its replacement.
		assertTrue(((Thread) Phone.object("thread")).isAlive());
		
	}
	
	@Test
	public void mainMenuWrapsAndOpensMissionSelect() {
		
		menu(0);
		// From item 0, UP wraps to item 2 and DOWN wraps back, so the menu holds three items.
		// SELECT on item 0 opens mission select (state 1).
		Phone.tap("UP");
		Phone.await(() -> Phone.get("cur") == 2);
		Phone.tap("DOWN");
		Phone.await(() -> Phone.get("cur") == 0);
		tap("SELECT", 1);
		
	}
	
	@Test
	public void controlsScreenGoesBackToTheMenu() {
		
		menu(0);
		// DOWN from item 0 reaches item 1. Its SELECT opens screen 5, and SELECT there returns to
		// the menu.
		Phone.tap("DOWN");
		Phone.await(() -> Phone.get("cur") == 1);
		tap("SELECT", 5);
		tap("SELECT", 0);
		
	}
	
	@Test
	public void infoScreenGoesBackToTheMenu() {
		
		menu(2);
		tap("SELECT", 6);
		tap("SELECT", 0);
		
	}
	
	@Test
	public void missionSelectWrapsAmongUnlockedMissions() {
		
		// With numlevels 3, mcur wraps between 0 and 2. Selecting mcur 2 opens the briefing with
		// mission 3, one more than mcur.
		Phone.set("numlevels", 3);
		Phone.set("mcur", 0);
		Phone.show(1);
		Phone.tap("UP");
		Phone.await(() -> Phone.get("mcur") == 2);
		Phone.tap("DOWN");
		Phone.await(() -> Phone.get("mcur") == 0);
		Phone.tap("UP");
		Phone.await(() -> Phone.get("mcur") == 2);
		tap("SELECT", 2);
		assertEquals(3, Phone.get("mission"));
		// Put back because later tests share the instance.
		Phone.set("numlevels", 1);
		
	}
	
	@Test
	public void briefingStartsTheMission() {
		
		// Mission 2 begins with numgdragons 2, numrdragons 6, a living enemy lair and three
		// forests. Mission 1 has numrdragons 3 and no enemy lair.
		Phone.play(2);
		assertEquals(2, Phone.get("numgdragons"));
		assertEquals(6, Phone.get("numrdragons"));
		assertTrue(Phone.get("eLairHP") > 0);
		assertEquals(3, Phone.ints("rHP").length);
		
		Phone.play(1);
		assertEquals(3, Phone.get("numrdragons"));
		assertEquals(0, Phone.get("eLairHP"));
		
	}
	
	@Test
	public void pointerScrollsTheFieldAtTheEdge() {
		
		Phone.play(1);
		int x = Phone.get("curX");
		Phone.tap("RIGHT");
		// An ordinary RIGHT moves the cursor 4 pixels.
		Phone.await(() -> Phone.get("curX") == x+4);
		
		// Eight pixels from the right edge, RIGHT scrolls the field instead. bgX goes to -4 and
		// every listed position shifts left by 4, for example 300 to 296.
		Phone.set("curX", game.getWidth()-8);
		// the lairs, and the last slot of each array, which no live unit moves
		String[] moved = {"pLairX", "eLairX", "rX", "pX", "pXDest", "eX", "bX", "ebXDest", "explX"};
		int[] before = new int[moved.length];
		for(int i=0;i<moved.length;i++) before[i] = last(moved[i]);
		Phone.tap("RIGHT");
		Phone.await(() -> Phone.get("bgX") == -4);
		for(int i=0;i<moved.length;i++) assertEquals(moved[i], before[i]-4, last(moved[i]));
		
	}
	
	/**
	 * Phone.get would fail to cast an array to Integer, so arrays go through ints and give their
	 * last element.
	 */
	static int last(String name) {
		
		if(!(Phone.object(name) instanceof int[])) return Phone.get(name);
		int[] a = Phone.ints(name);
		return a[a.length-1];
		
	}
	
	@Test
	public void fireSelectsAndSendsUnits() {
		
		Phone.play(1);
		Phone.arena();
		boolean[] chosen = (boolean[]) Phone.object("pChosen");
		
		// 44,44 lies on unit 0, which arena placed at 40,40. SELECT chooses only that unit, and
		// its destination stays at its own 40.
		Phone.set("curX", 44);
		Phone.set("curY", 44);
		Phone.tap("SELECT");
		Phone.await(() -> chosen[0]);
		assertFalse(chosen[1]);
		assertEquals(40, Phone.ints("pXDest")[0]);
		
		// SELECT on empty ground sends the chosen unit there. Unchosen unit 1 keeps its
		// destination of 10.
		Phone.set("curX", 150);
		Phone.set("curY", 20);
		Phone.tap("SELECT");
		Phone.await(() -> Phone.ints("pXDest")[0] == 150 && Phone.ints("pYDest")[0] == 20);
		assertEquals(10, Phone.ints("pXDest")[1]);
		
		// Key 1 clears the choice and key 3 chooses both units.
		Phone.tap("1");
		Phone.await(() -> !chosen[0]);
		Phone.tap("3");
		Phone.await(() -> chosen[0] && chosen[1]);
		
	}
	
	@Test
	public void gathererMinesUnloadsAndGoesBack() {
		
		Phone.play(1);
		Phone.arena();
		// Unit 0 is left alone, carrying 45, beside forest 0 at 100,140. Resource reaching 50 with
		// the forest at 9995 fits five more mined and the full load unloaded. pYDest at 140 or
		// more with pAP 0 shows the empty unit heading back to the forest.
		Phone.ints("pHP")[1] = 0;
		Phone.set("numgdragons", 1);
		Phone.ints("pAP")[0] = 45;
		Phone.unit("p", 0, 108, 148);
		
		Phone.await(() -> Phone.get("resource") == 50);
		Phone.await(() -> Phone.ints("pYDest")[0] >= 140);
		assertEquals(9995, Phone.ints("rHP")[0]);
		assertEquals(0, Phone.ints("pAP")[0]);
		
	}
	
	@Test
	public void trainingCyclesChargesAndAddsAUnit() {
		
		Phone.play(1);
		Phone.arena();
		Phone.set("resource", 250);
		Phone.set("unitShown", 1);
		// Key 7 cycles unitShown 1, 2, 0, 1, so there are three choices.
		Phone.tap("7");
		Phone.await(() -> Phone.get("unitShown") == 2);
		Phone.tap("7");
		Phone.await(() -> Phone.get("unitShown") == 0);
		Phone.tap("7");
		Phone.await(() -> Phone.get("unitShown") == 1);
		
		// Key 9 starts training, and lowering training to 3 cuts the wait. The new unit costs 100
		// of the 250, making numgdragons 3, and slot 2 starts with 70 HP.
		Phone.tap("9");
		Phone.await(() -> Phone.get("training") > 0);
		Phone.set("training", 3);
		Phone.await(() -> Phone.get("ptrained") == 3);
		assertEquals(150, Phone.get("resource"));
		assertEquals(3, Phone.get("numgdragons"));
		assertEquals(70, Phone.ints("pHP")[2]);
		
	}
	
	@Test
	public void unitsShootEnemiesAndLairsRegenerate() {
		
		Phone.play(2);
		Phone.arena();
		// The 5-HP enemy at 70,40 stands near unit 0 at 40,40. The wait checks all 32 explosion
		// slots for one at 62,32, eight less on each axis than the enemy.
		Phone.unit("e", 0, 70, 40);
		Phone.ints("eHP")[0] = 5;
		Phone.set("numrdragons", 1);
		
		// the kill counts down and leaves an explosion where the enemy was
		Phone.await(() -> {
			
			boolean shown = false;
			for(int i=0;i<32;i++) shown |= Phone.ints("explX")[i] == 62 && Phone.ints("explY")[i] == 32;
			return shown && Phone.get("numrdragons") == 0;
			
		});
		assertEquals(0, Phone.ints("eHP")[0]);
		
		// At 300 the player lair gains HP within two frames, but at 500 it stays put.
		Phone.set("pLairHP", 300);
		Phone.frames(2);
		assertTrue(Phone.get("pLairHP") > 300);
		Phone.set("pLairHP", 500);
		Phone.frames(2);
		assertEquals(500, Phone.get("pLairHP"));
		
	}
	
	@Test
	public void enemyLairTrainsByItsResources() {
		
		Phone.play(2);
		Phone.arena();
		// With eresource 150 the lair trains type 1 into slot 0. With 250 it trains type 2 into
		// slot 1 with 130 HP and keeps 50 in eresource. Lowering etraining only shortens each
		// wait.
		Phone.set("eresource", 150);
		Phone.await(() -> Phone.get("etraining") > 0);
		assertEquals(1, Phone.get("eTrain"));
		Phone.set("etraining", 2);
		Phone.await(() -> Phone.get("etrained") == 7);
		assertEquals(1, Phone.ints("eType")[0]);
		
		Phone.set("eresource", 250);
		Phone.await(() -> Phone.get("etraining") > 0);
		Phone.set("etraining", 2);
		Phone.await(() -> Phone.get("etrained") == 8);
		assertEquals(2, Phone.get("numrdragons"));
		assertEquals(2, Phone.ints("eType")[1]);
		assertEquals(130, Phone.ints("eHP")[1]);
		assertEquals(50, Phone.get("eresource"));
		
	}
	
	@Test
	public void objectivesAndDefeatOpenTheAftermath() {
		
		// Missions 1 to 3 each reach the aftermath (state 4) once their forced field is set:
		// resource 1000, ptrained 12, holdtheline 1.
		String[] reached = {"resource", "ptrained", "holdtheline"};
		int[] values = {1000, 12, 1};
		
		for(int m=1;m<=3;m++) {
			
			Phone.play(m);
			Phone.set(reached[m-1], values[m-1]);
			Phone.until(4);
			
		}
		
		// Mission 4 ends when the enemy lair falls. Mission 1 also ends once the player lair and
		// both units are gone.
		Phone.play(4);
		Phone.arena();
		Phone.set("eLairHP", 0);
		Phone.until(4);
		
		Phone.play(1);
		Phone.arena();
		Phone.ints("pHP")[0] = Phone.ints("pHP")[1] = 0;
		Phone.set("numgdragons", 0);
		Phone.set("pLairHP", 0);
		Phone.until(4);
		
	}
	
	@Test
	public void aftermathLeadsToWinOrLose() {
		
		Phone.play(1);
		Phone.set("resource", 1000);
		Phone.until(4);
		Phone.tap("SELECT");
		// the demo's limit: a won mission 1 ends the game
		Phone.await(() -> Phone.get("gameState") == 7 && Phone.get("mission") == 1);
		tap("SELECT", 0);
		
		// An aftermath with no lair and no units leads to state 8 instead of 7, and SELECT then
		// returns to the menu.
		Phone.set("pLairHP", 0);
		Phone.set("numgdragons", 0);
		Phone.show(4);
		tap("SELECT", 8);
		tap("SELECT", 0);
		
	}
	
	static int stored() throws Exception {
		
		// Opening with false throws if nothing has created the store yet. Only the fourth byte of
		// record 1 is read.
		RecordStore rs = RecordStore.openRecordStore("numlevels", false);
		int n = rs.getRecord(1)[3];
		rs.closeRecordStore();
		return n;
		
	}
	
	@Test
	public void progressKeepsTheHighestMission() throws Exception {
		
		// After screen 5 the stored count is 1. Saving at mission 3 and then at mission 2 leaves
		// 3, so the higher value is kept. LoadGame then brings numlevels back to 3.
		Phone.show(5);
		assertEquals(1, stored());
		
		Phone.set("mission", 3);
		game.SaveGame();
		Phone.set("mission", 2);
		game.SaveGame();
		assertEquals(3, stored());
		
		Phone.set("numlevels", 0);
		game.LoadGame();
		assertEquals(3, Phone.get("numlevels"));
		Phone.set("numlevels", 1);
		
	}
	
	@Test
	public void musicPlaysInPlayAndStopsAtTheEnd() {
		
		// Field p is the game's Player. It is started by play and stopped after the aftermath
		// opens.
		Player p = (Player) Phone.object("p");
		Phone.play(1);
		assertEquals(Player.STARTED, p.getState());
		Phone.set("resource", 1000);
		Phone.until(4);
		Phone.await(() -> p.getState() != Player.STARTED);
		
	}
	
}
