/*
 * Runs a small real-time strategy game on a MIDP GameCanvas. One background thread, started by
 * showNotify and stopped by hideNotify, loops in run() and switches on gameState between the
 * menus, the briefing, play, the aftermath and the end screens. Every entity lives in parallel int
 * arrays indexed by slot, and every position is kept in screen coordinates, so scrolling shifts
 * each array along with the tiled background. During play, each frame reads keys, moves and draws
 * units, resolves bullets, advances training timers, draws the radar and HUD, then checks the
 * mission goal. Progress is one int in a record store, read by LoadGame at construction and raised
 * by SaveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so this same object is the body of the game thread that showNotify starts.
 */
class GameScreen extends GameCanvas implements Runnable{

	/**
	 * Shared source for random(), which folds its ints into a range.
	 */
	private Random r = new Random();
	
	/**
	 * The radar is RAD_W by RAD_H pixels, so field coordinates scale by 32/400, and the 400-pixel
	 * field matches 25 tiles of 16 pixels. MAX_UNITS sizes every unit and bullet array of each
	 * side, and bullet slot i belongs to unit slot i.
	 */
	private static final int
		RAD_W = 32,
		RAD_H = 32,
		FIELD_W = 400,
		FIELD_H = 400,
		MAX_UNITS = 32,
		MAX_RESOURCES = 3,
		MAX_EXPLOSIONS = 32;
	
	/**
	 * The loop in run() continues only while this field names the running thread; volatile makes
	 * the null written by hideNotify visible to that loop.
	 */
	private volatile Thread thread;
	/**
	 * Graphics of the canvas's off-screen buffer; everything is drawn here and shown by
	 * flushGraphics.
	 */
	private Graphics g = getGraphics();
	
	private Image
	    tiles,
		gdragon,
		rdragon,
		phoenix,
		bphoenix,
		forest,
		lair,
		volcano,
		explosion,
		font,
		splash,
		title,
		cursor,
		radImage,
		waypoint;
	
	private TiledLayer bg;
	
	/**
	 * Holds 625 tile indices, 25 per row, read from map.bin.
	 */
	private byte[] map;
	
	/**
	 * gameState selects the screen in run(): 0 main menu, 1 mission select, 2 briefing, 3 play, 4
	 * aftermath, 5 controls, 6 info, 7 win, 8 defeat. action holds this frame's command key,
	 * holdtheline counts down mission 3 frames, cur and mcur are menu cursors, and numlevels is
	 * how many missions are unlocked.
	 */
	private int
		loopcounter,
		action,
		gameState,
		mission,
		holdtheline,
		numlevels,
		cur, mcur,
		titleY,
		
		// radar
		unitShown,
		radFrame,
		radFlag;
		
	// resources
	private int[]
		rHP,
		rX,
		rY;
		
	/**
	 * A player slot is alive while its pHP is above 0, and training reuses slots whose pHP is 0.
	 * pAP is the carried load, from 0 to 50, and pXDest/pYDest is the point the unit walks toward
	 * at one pixel per axis per frame.
	 */
	private int[] // player units
		pRange,
		pType,
		pAtk,
		pSpd,
		pHP,
		pMaxHP,
		pAP,
		pX,
		pY,
		pXDest,
		pYDest,
		pFrame,
		pDirection;
	
	/**
	 * Chosen units take the pointer as their waypoint when FIRE is pressed away from an unselected
	 * unit.
	 */
	private boolean[]
		pChosen;
		
	/**
	 * resource is the player's stock and training counts down the frames of the queued unit.
	 * ptrained counts every unit ever fielded, for the aftermath table, and numgdragons counts the
	 * living ones. bgX/bgY is the background offset, from 0 down to screen size minus 400, and
	 * curX/curY is the pointer in screen pixels.
	 */
	private int
		pLairHP,
		pLairX,
		pLairY,
		resource,
		training,
		ptrained,
		numgdragons,
		bgX,
		bgY,
		curX,
		curY;
		
	/**
	 * bActive is both the in-flight flag and the remaining life, in frames, of the bullet fired by
	 * unit slot i; 0 lets that slot fire again.
	 */
	private int[] // bullets
		bX,
		bY,
		bXDest,
		bYDest,
		bActive;
		
	/**
	 * Same layout as the player unit arrays, for the enemy side.
	 */
	private int[] // enemy units
		eRange,
		eType,
		eAtk,
		eSpd,
		eHP,
		eMaxHP,
		eAP,
		eX,
		eY,
		eXDest,
		eYDest,
		eFrame,
		eDirection;
		
	/**
	 * eTrain is the enemy type being trained and also the divisor of the enemy training bar, so
	 * the constructor starts it at 1 and not 0.
	 */
	private int
		eLairHP,
		eLairX,
		eLairY,
		eresource,
		etraining,
		etrained,
		numrdragons,
		eTrain;
		
	/**
	 * Enemy bullets; ebActive works like bActive.
	 */
	private int[] // enemy bullets
		ebX,
		ebY,
		ebXDest,
		ebYDest,
		ebActive;
		
	// explosion
	private int[]
		explX = new int[MAX_EXPLOSIONS],
		explY = new int[MAX_EXPLOSIONS],
		expl = new int[MAX_EXPLOSIONS];
		
	// sound
	private Player p;
	/**
	 * Mute control of the music player. It stays null when no player could be made, which
	 * keyPressed checks.
	 */
	private VolumeControl v;
	
	// saving and loading
	
	public void LoadGame() {

		// Progress is one int kept in record 1 of the "numlevels" store. This reads that int, or
		// on the first run writes 1 and adds it as that record.
		ByteArrayOutputStream
			saveOut = new ByteArrayOutputStream();
		DataOutputStream
			saveOs = new DataOutputStream(saveOut);

		try {
			// Passing true creates the store if it does not exist yet.
			RecordStore rs = RecordStore.openRecordStore("numlevels", true);
			
			// load
			
			try {
				if(rs.getNumRecords() == 0) {
					
					// save first level
					
					numlevels = 1;
								
					saveOs.writeInt(numlevels);
							
					// writeInt goes straight to the byte stream, so its four bytes are already
					// here before close.
					byte[] b = saveOut.toByteArray();
					
					saveOs.close();
					
					rs.addRecord(b, 0, b.length);
							
				}
					
				else {
							
					// A new store numbers its first record 1, which is the record the first-run
					// branch adds.
					byte[] b = rs.getRecord(1);
				
					ByteArrayInputStream saveIn = new ByteArrayInputStream(b);
					DataInputStream saveIs = new DataInputStream(saveIn);

					numlevels = saveIs.readInt();						
							
					saveIs.close();
							
				}

			}
					
			catch(IOException e) {}
				
			rs.closeRecordStore();

		}
			
		catch(RecordStoreException e) {}

	}
		
	/**
	 * On the first run this stores 1. Otherwise it raises numlevels to mission when mission is
	 * larger, never lowering it, and overwrites record 1 so the store keeps a single record.
	 */
	public void SaveGame() {

		ByteArrayOutputStream
			saveOut = new ByteArrayOutputStream();
		DataOutputStream
			saveOs = new DataOutputStream(saveOut);

		try {
			RecordStore rs = RecordStore.openRecordStore("numlevels", true);
			
			// save
			
			try {
				// save first level
				
				if(rs.getNumRecords() == 0) {
					
					numlevels = 1;
								
					saveOs.writeInt(numlevels);
							
					byte[] b = saveOut.toByteArray();
					
					saveOs.close();
					
					rs.addRecord(b, 0, b.length);
							
				}
					
				else {
							
					// beat level
					
					if(numlevels < mission) numlevels = mission;
					
					saveOs.writeInt(numlevels);
							
					byte[] b = saveOut.toByteArray();
					
					saveOs.close();
					
					rs.setRecord(1, b, 0, b.length);
							
				}

			}
					
			catch(IOException e) {}
				
			rs.closeRecordStore();

		}
			
		catch(RecordStoreException e) {}

	}
		
	/**
	 * Resets all per-mission state before play. The briefing screen calls it when FIRE is pressed,
	 * and it reads mission to set up the enemy side. The arrays are reallocated, so every unused
	 * slot starts with 0 HP and counts as dead.
	 */
	public void initGame() {
		
		// Mission 3 lasts 3000 frames; its HUD bar shows holdtheline/3000 of the radar width.
		holdtheline = 3000;
		
		loopcounter = 0;
		action = 0;
		
		// radar
		radFrame = 0;
		// The radar sprite starts out winding back toward frame 0; training switches this flag to
		// 0 to wind it forward.
		radFlag = 1;
		
		bgX = 0;
		bgY = 0;
		
		pRange = new int[MAX_UNITS];
		pType = new int[MAX_UNITS];
		pAtk = new int[MAX_UNITS];
		pSpd = new int[MAX_UNITS];
		pHP = new int[MAX_UNITS];
		pMaxHP = new int[MAX_UNITS];
		pAP = new int[MAX_UNITS];
		pX = new int[MAX_UNITS];
		pY = new int[MAX_UNITS];
		pXDest = new int[MAX_UNITS];
		pYDest = new int[MAX_UNITS];
		pFrame = new int[MAX_UNITS];
		pDirection = new int[MAX_UNITS];
		
		pChosen = new boolean[MAX_UNITS];
		
		bX = new int[MAX_UNITS];
		bY = new int[MAX_UNITS];
		bXDest = new int[MAX_UNITS];
		bYDest = new int[MAX_UNITS];
		bActive = new int[MAX_UNITS];
		
		eRange = new int[MAX_UNITS];
		eType = new int[MAX_UNITS];
		eAtk = new int[MAX_UNITS];
		eSpd = new int[MAX_UNITS];
		eHP = new int[MAX_UNITS];
		eMaxHP = new int[MAX_UNITS];
		eAP = new int[MAX_UNITS];
		eX = new int[MAX_UNITS];
		eY = new int[MAX_UNITS];
		eXDest = new int[MAX_UNITS];
		eYDest = new int[MAX_UNITS];
		eFrame = new int[MAX_UNITS];
		eDirection = new int[MAX_UNITS];
		
		ebX = new int[MAX_UNITS];
		ebY = new int[MAX_UNITS];
		ebXDest = new int[MAX_UNITS];
		ebYDest = new int[MAX_UNITS];
		ebActive = new int[MAX_UNITS];
		
		rHP = new int[MAX_RESOURCES];
		rX = new int[MAX_RESOURCES];
		rY = new int[MAX_RESOURCES];
		
		for(int i=0;i<MAX_RESOURCES;i++) {
			
			rHP[i] = 10000;
			// Corners stay at least 32 pixels inside the 400 field so a 32-pixel sprite fits:
			// random(368) gives 0 to 367.
			rX[i] = random(FIELD_W-32);
			rY[i] = random(FIELD_H-32);
			
		}
		
		pLairHP = 1000;
		pLairX = random(FIELD_W-32);
		pLairY = random(FIELD_H-32);
		
		// Two starting gatherers, also counted as trained for the aftermath table.
		numgdragons = 2;
		ptrained = numgdragons;
		
		for(int i=0;i<numgdragons;i++) {
			
			pRange[i] = 64;
			pType[i] = 1;
			pAtk[i] = 10;
			pSpd[i] = 4;
			pMaxHP[i] = 70;
			pHP[i] = pMaxHP[i];
			pAP[i] = 0;
			// Units spawn within 15 pixels of the lair's corner and walk toward the nearest
			// forest's corner plus 8, which lies inside the 32-pixel forest.
			pX[i] = pLairX+random(16);
			pY[i] = pLairY+random(16);
			pXDest[i] = nearestResourceX(pX[i], pY[i])+8;
			pYDest[i] = nearestResourceY(pX[i], pY[i])+8;
			pFrame[i] = 0;
			pDirection[i] = 0;
			pChosen[i] = false;
			bActive[i] = 0;
			
		}
		
		// With 0 HP there is no enemy lair in mission 1: it is not drawn, targeted or used for
		// enemy training, and enemies start roaming once they reach their first destination.
		if(mission == 1) eLairHP = 0; else eLairHP = 1000;
		eLairX = random(FIELD_W-32);
		eLairY = random(FIELD_H-32);
		
		// Starting enemy count by mission: 3, 6, 13 and 8.
		if(mission == 1) numrdragons = 3;
			else if(mission == 2) numrdragons = 6;
			else if(mission == 3) numrdragons = 13;
			else if(mission == 4) numrdragons = 8;
		etrained = numrdragons;
		
		for(int i=0;i<numrdragons;i++) {
			
			eRange[i] = 64;
			eType[i] = 1;
			eAtk[i] = 10;
			eSpd[i] = 4;
			eMaxHP[i] = 70;
			eHP[i] = eMaxHP[i];
			eAP[i] = 0;
			eX[i] = eLairX+random(16);
			eY[i] = eLairY+random(16);
			eXDest[i] = nearestResourceX(eX[i], eY[i])+8;
			eYDest[i] = nearestResourceY(eX[i], eY[i])+8;
			eFrame[i] = 0;
			eDirection[i] = 0;
			ebActive[i] = 0;
			
		}
		
		// The pointer starts at the screen centre.
		curX = getWidth()/2;
		curY = getHeight()/2;
		
		resource = 0;
		eresource = 0;
		training = 0;
		etraining = 0;

		// Clears explosions left over from a previous mission.
		for(int i=0;i<MAX_EXPLOSIONS;i++) expl[i] = 0; 

	}
	
	/**
	 * Builds the canvas and loads every image, the tile map and the music. It then sets the
	 * starting screen and reads saved progress; the game thread starts later, in showNotify.
	 */
	public GameScreen(){
		
		// false keeps key events reaching keyPressed, which handles the mute key, alongside the
		// latched states read by getKeyStates.
		super(false);
		setFullScreenMode(true);
		g = getGraphics();
		g.setColor(0, 255, 0);
		
		try {
			
			waypoint = Image.createImage("/waypoint.png");
			radImage = Image.createImage("/radar.png");
			// 25 by 25 cells of 16 pixels make up the 400 by 400 field.
			bg = new TiledLayer(25,25,Image.createImage("/tiles.png"), 16, 16);
			
			InputStream in = getClass().getResourceAsStream("/map.bin");
			
			map = new byte[625];
			
			in.read(map, 0, 625);
			in.close();
			
			// Row-major fill: byte i goes to column i%25 and row i/25, so byte 53 lands at column
			// 3, row 2.
			for(int i=0; i<625; i++) {
				
				bg.setCell(i%25, i/25, map[i]);
				
			}
			
			gdragon = Image.createImage("/salamander.png");
			phoenix = Image.createImage("/phoenix.png");
			bphoenix = Image.createImage("/bphoenix.png");
			forest = Image.createImage("/forest.png");
			lair = Image.createImage("/cave.png");
			volcano = Image.createImage("/volcano.png");
			cursor = Image.createImage("/pointer.png");
			explosion = Image.createImage("/explosion.png");
			font = Image.createImage("/font5.png");
			rdragon = Image.createImage("/rdragon.png");
			splash = Image.createImage("/splash.png");
			title = Image.createImage("/title_shaded.png");
			
		}
		
		catch (IOException e){}
		
		try {
			
			// During play this MIDI player is started on every frame and stopped once a mission
			// ends.
			p = Manager.createPlayer(
			getClass().getResourceAsStream("/hitdfloor.mid"), "audio/midi");
			p.start();
			p.stop();
			
		}
		
		catch (MediaException e) {}
		
		catch (IOException e) {}
		
		// The control is requested only when a player exists, so v stays null otherwise.
		if(p != null) v = (VolumeControl) p.getControl("VolumeControl");
		
		gameState = 0;
		mission = 1;
		
		cur = 0;
		mcur = 0;
		
		// The title starts at y 89 and moves up 2 pixels per menu frame until it reaches 11, after
		// 39 frames; only then does the menu appear.
		titleY = 89;
		
		unitShown = 0;
		
		// A nonzero start for the enemy training bar's divisor.
		eTrain = 1;
		
		// Sets numlevels, which the mission menu needs in order to show and wrap its rows.
		LoadGame();
		
	}
	
	/**
	 * Key 0 toggles mute on each press. This handler runs on the event thread, apart from the
	 * getKeyStates polling in run().
	 */
	public void keyPressed(int keyCode) {
		
		if(keyCode == KEY_NUM0 && v != null) {
			
			if(v.isMuted()) v.setMute(false);
			
			else v.setMute(true);
			
		}
		
	}
	
	/**
	 * Each branch draws one screen for gameState, flushes it, sleeps and reads latched keys. A
	 * branch only changes gameState, and the next pass of the loop draws the new screen.
	 */
	public void run() {
		
		while(thread == Thread.currentThread()) {
			
			// main menu
			
			if(gameState == 0) {
				
				try {
					
					// The 90 ms menu frame also sets how fast a held key repeats, because a held
					// key is seen on every pass.
					thread.sleep(90);
					
				}
					
				catch (InterruptedException e) {}
					
				String[] menu =
					{"START GAME", "VIEW CONTROLS", "VIEW GAME INFO"};
					
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				// While the title slides, the splash is shown and keys are ignored.
				if(titleY > 12) {
					
					titleY -= 2;
					
					g.drawImage(splash, getWidth()/2-64, 0,
					Graphics.LEFT | Graphics.TOP);
					
					g.drawImage(title, getWidth()/2-64, titleY,
					Graphics.LEFT | Graphics.TOP);
					
				}
				
				else {
					
					g.drawImage(title, getWidth()/2-64, titleY,
					Graphics.LEFT | Graphics.TOP);
				
					g.setColor(255, 0, 0);
											
					// Rows are 12 pixels apart, and the red bar is 5 pixels per character to match
					// the 5-pixel font.
					for(int i=0;i<menu.length;i++) {
					
						// fill the selected item in red
					
						if(i == cur)
							g.fillRect(getWidth()/2-25, 64 + i*12,
									   menu[i].length()*5, 5);
				
						// menu text
				   
						drawFont(menu[i], getWidth()/2-25, 64 + i*12, g);
						
					}
					
					g.setColor(0, 255, 0);
				
					// move cursor
				
					int key = getKeyStates();
				
					// Because of &&, the cursor moves only while UP or DOWN is held. Going up past
					// item 0 wraps to the last item, and going down past the last wraps to 0.
					if((key & UP_PRESSED) > 0 && --cur < 0) {
					
						cur = menu.length-1;
					
					}
					   
					else if((key & DOWN_PRESSED) > 0 && ++cur > menu.length-1) {
					
						cur = 0;
					
					}
				
					// select menu
				
					if((key & FIRE_PRESSED) > 0) {
					
						// Items lead to state 1 (mission select), 5 (controls) and 6 (info).
						switch(cur) {
						
							case 0:
								gameState = 1;
							break;
							
							case 1:
								gameState = 5;
							break;
							
							case 2:
								gameState = 6;
							break;
							
						}
						
					}
					
				}
				
				flushGraphics();
				
			}

			// mission menu
			
			else if(gameState == 1) {

				String[] mmenu =
					{"GATHER 1000 RESOURCES",
					 "TRAIN 12 UNITS",
					 "DEFEND OUR LAIR",
					 "ELIMINATE ALL ENEMIES"};
					
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.setColor(0, 255, 0);
				drawFont("SELECT MISSION", 0, 0, g);
				
				g.setColor(255, 0, 0);
					
				for(int i=0;i<4;i++) {
				
					// fill the selected item in red
				
					if(i == mcur)
						g.fillRect(0, 24 + i*12,
								   mmenu[i].length()*5, 5);
			
					// menu text
			   
					if(i < numlevels)
					drawFont(mmenu[i], 0, 24 + i*12, g);
					
				}
					
				g.setColor(0, 255, 0);
				
				flushGraphics();
				
				try {
					
					thread.sleep(90);
					
				}
					
				catch (InterruptedException e) {}
				
				// move cursor
				
				int key = getKeyStates();
				
				if((key & UP_PRESSED) > 0 && --mcur < 0) {
					
					mcur = numlevels-1;
					
				}
					   
				else if((key & DOWN_PRESSED) > 0 && ++mcur > numlevels-1) {
					
					mcur = 0;
					
				}		
					
				if((key & FIRE_PRESSED) > 0) {
					
					// Menu row 0 is mission 1.
					mission = mcur+1;
					
					gameState = 2;
					
				}

			}

			// game controls
			
			else if(gameState == 5) {
				
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.setColor(0, 255, 0);
				drawFont("GAME CONTROLS", 0, 0, g);
				drawFont("UP/2-move pointer up", 0, 12, g);
				drawFont("DOWN/8-move pointer down", 0, 20, g);
				drawFont("LEFT/4-move pointer left", 0, 28, g);
				drawFont("RIGHT/6-move pointer right", 0, 36, g);
				drawFont("FIRE/5-select unit", 0, 44, g);
				drawFont("A/1-deselect all units", 0, 52, g);
				drawFont("B/3-select all units", 0, 60, g);
				drawFont("C/7-toggle unit", 0, 68, g);
				drawFont("D/9-train/cancel", 0, 76, g);
				drawFont("0-mute/unmute sound", 0, 84, g);
				
				flushGraphics();
				
				try {
					thread.sleep(90);
				}
				
				catch (InterruptedException e) {}
				
				int key = getKeyStates();
				
				if((key & FIRE_PRESSED) > 0) {
					
					gameState = 0;
					
				}
				
			}	
   
			// game info
			
			else if(gameState == 6) {

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());

				g.setColor(0, 255, 0);
				drawFont("GAME INFO", 0, 0, g);
				drawFont("Coded by: Sample Author", 0, 12, g);
				drawFont("author@mail.example", 0, 24, g);
				drawFont("+15550100000", 0, 36, g);
				drawFont("COPYRIGHT 2005", 0, 48, g);
				drawFont("ALL RIGHTS RESERVED", 0, 60, g);

				flushGraphics();
				
				try {
					thread.sleep(90);
				}
				
				catch (InterruptedException e) {}
				
				int key = getKeyStates();

				if((key & FIRE_PRESSED) > 0) {

					gameState = 0;

				}
				
			}	
   
			// win
			
			else if(gameState == 7) {
				
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				g.setColor(0, 255, 0);
				drawFont("CONGRATULATIONS!", 0, 0, g);
				drawFont("You defeated all the", 0, 12, g);
				drawFont("phoenixs. Finally,", 0, 24, g);
				drawFont("your battle for", 0, 36, g);
				drawFont("survival is victorious!", 0, 48, g);
				drawFont("Thank you for playing!", 0, 60, g);

				flushGraphics();
				
				try {
					thread.sleep(90);
				}
				
				catch (InterruptedException e) {}
				
				int key = getKeyStates();

				if((key & FIRE_PRESSED) > 0) {

					gameState = 0;

				}
				
			}
   
			// lose
			
			else if(gameState == 8) {
				
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				g.setColor(0, 255, 0);
				drawFont("GAME OVER!", 0, 0, g);
				drawFont("You were defeated by the", 0, 12, g);
				drawFont("ruthless phoenix. And now,", 0, 24, g);
				drawFont("you watch over your once", 0, 36, g);
				drawFont("peaceful lair burn into", 0, 48, g);
				drawFont("smitherins...", 0, 60, g);
				
				flushGraphics();
				
				try {
					thread.sleep(90);
				}
				
				catch (InterruptedException e) {}
				
				int key = getKeyStates();

				if((key & FIRE_PRESSED) > 0) {

					gameState = 0;

				}
				
			}
   
			// briefing screen
			
			else if(gameState == 2) {
				
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				drawFont("MISSION "+mission, getWidth()/2-22, 0, g);
				drawFont("BRIEFING:", 0, 12, g);
				drawFont("OBJECTIVE:", 0, 54, g);
				
				switch(mission) {
					
					case 1:
						drawFont("Welcome to War Of Dragons!", 0, 24, g);
						drawFont("This is your first mission,", 0, 30, g);
						drawFont("complete the objective given", 0, 36, g);
						drawFont("to move in the next mission.", 0, 42, g);
						drawFont("- Gather 1000 resources.", 0, 66, g);
					break;
				
					case 2:
						drawFont("Good work, brood! The", 0, 24, g);
						drawFont("enemies are moving very", 0, 30, g);
						drawFont("fast, you must build your", 0, 36, g);
						drawFont("forces immediately.", 0, 42, g);
						drawFont("- Train 12 units.", 0, 66, g);
					break;

					case 3:
						drawFont("The enemies are getting", 0, 24, g);
						drawFont("ready to attack you. You", 0, 30, g);
						drawFont("should hold your forces", 0, 36, g);
						drawFont("until their attacks calms.", 0, 42, g);
						drawFont("- Defend our lair.", 0, 66, g);
					break;
					
					case 4:
						drawFont("This is the final mission.", 0, 24, g);
						drawFont("You should use all the", 0, 30, g);
						drawFont("skills you learned to", 0, 36, g);
						drawFont("finish the enemies.", 0, 42, g);
						drawFont("- Eliminate all enemies.", 0, 66, g);
					break;
					
				}
				
				flushGraphics();
				
				try {
					thread.sleep(90);
				}
				
				catch (InterruptedException e) {}
				
				int key = getKeyStates();

				if((key & FIRE_PRESSED) > 0) {
					
					// initGame runs only now, after mission is fixed, because it sets up the enemy
					// side from mission.
					gameState = 3;
					initGame();
					
				}
				
			}

			// game screen
			
			else if(gameState == 3) {
				
				if(p != null) p.getState();
				
				try {
					// start() is called on every play frame, which keeps the music going
					// throughout a mission.
					if(p != null) p.start();
				}
				
				catch (MediaException e) {} 
				
				// Drives the two-frame sprite animation, which steps once every 8 frames.
				loopcounter++;
				
				// read keys
				
				int key = getKeyStates();
				
				// move cursor
		
				if((key & UP_PRESSED) > 0) {
					
					// The pointer moves 4 pixels at a time. At the top edge the view scrolls
					// instead, as long as bgY is below 0.
					if(curY > 0) curY -= 4;
					
					// seek background upward
				
					else if(bgY < 0) {
						
						// Entities are stored in screen coordinates, so scrolling by 4 adds 4 to
						// every position and destination to keep them on the same ground.
						// MAX_UNITS equals MAX_EXPLOSIONS, so the same loop also covers explY.
						bgY += 4;
					
						pLairY += 4;
						eLairY += 4;
						
						for(int i=0;i<MAX_RESOURCES;i++) rY[i] += 4;
						for(int i=0;i<MAX_UNITS;i++) {
						
							pY[i] += 4;
							pYDest[i] += 4;
							bY[i] += 4;
							bYDest[i] += 4;
							eY[i] += 4;
							eYDest[i] += 4;
							ebY[i] += 4;
							ebYDest[i] += 4;
							explY[i] += 4;
							
						}
						
					}
				   
				}
				
				else if((key & DOWN_PRESSED) > 0) {
					
					if(curY < getHeight()-8) curY += 4;
					
					// seek background downward
				
					else if(bgY > getHeight()-FIELD_H) {
						
						bgY -= 4;
					
						pLairY -= 4;
						eLairY -= 4;
						
						for(int i=0;i<MAX_RESOURCES;i++) rY[i] -= 4;
						for(int i=0;i<MAX_UNITS;i++) {
						
							pY[i] -= 4;
							pYDest[i] -= 4;
							bY[i] -= 4;
							bYDest[i] -= 4;
							eY[i] -= 4;
							eYDest[i] -= 4;
							ebY[i] -= 4;
							ebYDest[i] -= 4;
							explY[i] -= 4;
							
						}
						
					}
					
				}
				
				if((key & LEFT_PRESSED) > 0) {
					
					if(curX > 0) curX -= 4;
					
					// seek background left
					
					else if(bgX < 0) {
						
						bgX += 4;
					
						pLairX += 4;
						eLairX += 4;
						
						for(int i=0;i<MAX_RESOURCES;i++) rX[i] += 4;
						for(int i=0;i<MAX_UNITS;i++) {
						
							pX[i] += 4;
							pXDest[i] += 4;
							bX[i] += 4;
							bXDest[i] += 4;
							eX[i] += 4;
							eXDest[i] += 4;
							ebX[i] += 4;
							ebXDest[i] += 4;
							explX[i] += 4;
							
						}
						
					}
				   
				}
				
				else if((key & RIGHT_PRESSED) > 0) {
					
					if(curX < getWidth()-8) curX += 4;
					
					// seek background right
					
					else if(bgX > getWidth()-FIELD_W) {
						
						bgX -= 4;
					
						pLairX -= 4;
						eLairX -= 4;
						
						for(int i=0;i<MAX_RESOURCES;i++) rX[i] -= 4;
						for(int i=0;i<MAX_UNITS;i++) {
						
							pX[i] -= 4;
							pXDest[i] -= 4;
							bX[i] -= 4;
							bXDest[i] -= 4;
							eX[i] -= 4;
							eXDest[i] -= 4;
							ebX[i] -= 4;
							ebXDest[i] -= 4;
							explX[i] -= 4;
							
						}
						
					}
					
				}
				
				// Command keys set action for this frame only. The unit loop reads it, and it is
				// cleared near the end of the frame.
				if((key & FIRE_PRESSED) > 0) action = 1;
				if((key & GAME_A_PRESSED) > 0) action = 2;
				if((key & GAME_B_PRESSED) > 0) action = 3;
				// C cycles the shown type through 0, 1 and 2 only while nothing is training. This
				// keeps the unitShown*100 divisor of both training bars fixed and nonzero for the
				// whole countdown.
				if((key & GAME_C_PRESSED) > 0) if(training == 0 && ++unitShown > 2) unitShown = 0;
				if((key & GAME_D_PRESSED) > 0) {
					
					// Cost and duration are both unitShown*100 (100 for type 1, 200 for type 2).
					// With unitShown 0 nothing is queued.
					if(unitShown > 0 && numgdragons < MAX_UNITS &&
					   training == 0 && resource >= unitShown*100 && pLairHP > 0) {
					
						training = unitShown*100;
						radFlag = 0;
						
					}
						
					else if(training > 0) {
						
						// Pressing D again cancels. Nothing has been taken yet, since the cost is
						// deducted only when training completes.
						training = 0;
						radFlag = 1;
						
					}
					
				}
		
				// background
				
				bg.setPosition(bgX, bgY);
				
				bg.paint(g);
					
				// draw player lair
				
				if(pLairHP > 0) {
				   
					// A living lair below 500 HP regains 1 HP per frame, but regeneration never
					// takes it past 500.
					if(pLairHP < 500) pLairHP++;
				   
					g.drawImage(lair, pLairX, pLairY, Graphics.LEFT | Graphics.TOP);
					
					if(collision(pLairX, pLairY, 32, 32, curX, curY, 8, 8)) {
						
						// HP bar scaled to 32 pixels: a lair at 500 HP gets 16.
						g.fillRect(pLairX, pLairY-6, 32*pLairHP/1000, 3);
						
						if(training > 0) {
						
							g.setColor(0, 0, 255);
							
							// Remaining training as a share of the total: a type 2 unit with 50
							// frames left shows 32*50/200 = 8 pixels.
							g.fillRect(pLairX, pLairY-4, 32*training/(unitShown*100), 3);
						
						}
						
						g.setColor(0, 0, 0);	
						
						g.drawRect(pLairX, pLairY-6, 32, 3);
						g.drawRect(pLairX, pLairY-4, 32, 3);
						
						g.setColor(0, 255, 0);
						
					}
					
					// Radar dot: the field position (screen position minus bgX) times 32/400. A
					// lair 200 pixels into the field lands at radar x 16.
					g.fillRect(RAD_W*(pLairX-bgX)/FIELD_W,
					RAD_H*(pLairY-bgY)/FIELD_H, 2, 2);
				   
				}
				
				if(eLairHP > 0) {
				   
					if(eLairHP < 500) eLairHP++;
				   
					g.drawImage(volcano, eLairX, eLairY, Graphics.LEFT | Graphics.TOP);
					
					if(collision(eLairX, eLairY, 32, 32, curX, curY, 8, 8)) {
						
						g.fillRect(eLairX, eLairY-6, 32*eLairHP/1000, 3);
						
						g.setColor(0, 0, 255);
						
						// eTrain*100 is the total length of the current enemy training, so with
						// etraining at 0 this bar is empty.
						g.fillRect(eLairX, eLairY-4, 32*etraining/(eTrain*100), 3);
						
						g.setColor(0, 0, 0);	
						
						g.drawRect(eLairX, eLairY-6, 32, 3);
						g.drawRect(eLairX, eLairY-4, 32, 3);
						
						g.setColor(0, 255, 0);
						
					}
					
					g.setColor(255, 0, 0);
				   
					g.fillRect(RAD_W*(eLairX-bgX)/FIELD_W,
					RAD_H*(eLairY-bgY)/FIELD_H, 2, 2);
					
					g.setColor(0, 255, 0);
				   
				}
				
				// draw resources
				
				for(int i=0;i<MAX_RESOURCES;i++) {
					
					g.drawImage(forest, rX[i], rY[i], Graphics.LEFT | Graphics.TOP);
					
					if(collision(rX[i], rY[i], 32, 32, curX, curY, 8, 8)) {
						
						// Forests start at 10000 HP, and the bar shows rHP/10000 of 32 pixels.
						g.fillRect(rX[i], rY[i]-4, 32*rHP[i]/10000, 3);
						
						g.setColor(0, 0, 0);	
						
						g.drawRect(rX[i], rY[i]-4, 32, 3);
						
					}
						
					g.setColor(255, 255, 0);
				   
					g.fillRect(RAD_W*(rX[i]-bgX)/FIELD_W,
					RAD_H*(rY[i]-bgY)/FIELD_H, 2, 2);
					
					g.setColor(0, 255, 0);
						
				}
				
				// draw player units
				
				for(int i=0;i<MAX_UNITS;i++) {
	
					// Dead slots skip movement, drawing and firing, but a bullet already in flight
					// for this slot is still finished below.
					if(pHP[i] > 0) {
						
						if(loopcounter % 8 == 0) {
							
							if(++pFrame[i] > 1)
								pFrame[i] = 0;
								
						}
						
						// A vertical step faces the unit 0 (up) or 2 (down). The clamp lines land
						// the unit exactly on its destination.
						if(pY[i] > pYDest[i]) {
							
							pDirection[i] = 0;
							
							pY[i]--;
							
							if(pY[i] < pYDest[i])
								pY[i] = pYDest[i];
							
						}
						
						else if(pY[i] < pYDest[i]) {
							
							pDirection[i] = 2;
							
							pY[i]++;
							
							if(pY[i] > pYDest[i])
								pY[i] = pYDest[i];
							
						}
						
						// Horizontal movement switches the facing to 3 (left) or 1 (right) only
						// when more horizontal than vertical distance is left, so a diagonal walk
						// faces its longer axis.
						if(pX[i] > pXDest[i]) {
							
							if(getDistance(pX[i], pXDest[i]) >
							   getDistance(pY[i], pYDest[i]))
								pDirection[i] = 3;

							pX[i]--;
							
							if(pX[i] < pXDest[i])
								pX[i] = pXDest[i];
							
						}
						
						else if(pX[i] < pXDest[i]) {
							
							if(getDistance(pX[i], pXDest[i]) >
							   getDistance(pY[i], pYDest[i]))
								pDirection[i] = 1;
							
							pX[i]++;
							
							if(pX[i] > pXDest[i])
								pX[i] = pXDest[i];
							
						}
						
						// Each direction holds two 16-pixel frames in the strip, so direction d
						// and frame f read from x = d*32 + f*16; facing right (1) on frame 1 reads
						// x 48.
						switch (pType[i]) {

							case 1:
								g.drawRegion(gdragon, pDirection[i]*32+pFrame[i]*16, 0, 16, 16,
								0, pX[i], pY[i], Graphics.LEFT | Graphics.TOP);
							break;
							
							case 2:
								g.drawRegion(rdragon, pDirection[i]*32+pFrame[i]*16, 0, 16, 16,
								0, pX[i], pY[i], Graphics.LEFT | Graphics.TOP);
							break;
							
						}
							
						// Player units show as 1-pixel dots on the radar, while lairs and forests
						// show as 2-pixel dots.
						g.fillRect(RAD_W*(pX[i]-bgX)/FIELD_W,
						RAD_H*(pY[i]-bgY)/FIELD_H, 1, 1);
						
						// choose unit
						
						if(collision(curX, curY, 8, 8, pX[i], pY[i], 16, 16)) {
						
							// Hovering over a unit shows its HP over 16 pixels and its carried
							// load, pAP, out of 50.
							g.fillRect(pX[i], pY[i]-6, 16*pHP[i]/pMaxHP[i], 3);
							
							g.setColor(0, 0, 255);
							
							g.fillRect(pX[i], pY[i]-4, 16*pAP[i]/50, 3);
							
							g.setColor(0, 0, 0);	
							
							g.drawRect(pX[i], pY[i]-6, 16, 3);
							g.drawRect(pX[i], pY[i]-4, 16, 3);
							
							g.setColor(0, 255, 0);
						
							// FIRE over an unselected unit selects it and clears action, so units
							// later in this frame's loop do not take the same press as a waypoint
							// order.
							if(action == 1 && !pChosen[i]) {
	
								pChosen[i] = true;
								action = 0;
								
							}
							
						}
						
						// Otherwise FIRE sends every chosen unit to the pointer's top-left corner.
						if(action == 1 && pChosen[i]) {
							
							// waypoint
							
							pXDest[i] = curX;
							pYDest[i] = curY;
							
						}
							
						// deselect and select all units
						
						if(action == 2) pChosen[i] = false;
						if(action == 3) pChosen[i] = true;
						
						g.setColor(0, 255, 0);
						
						if(pChosen[i]) {
						
							g.drawRoundRect(pX[i], pY[i], 16, 16, 16, 16);
							
							g.fillRect(pX[i], pY[i]-6, 16*pHP[i]/pMaxHP[i], 3);
							
							g.setColor(0, 0, 255);
							
							g.fillRect(pX[i], pY[i]-4, 16*pAP[i]/50, 3);
							
							g.setColor(0, 0, 0);	
							
							g.drawRect(pX[i], pY[i]-6, 16, 3);
							g.drawRect(pX[i], pY[i]-4, 16, 3);
							
							g.setColor(0, 255, 0);
							
							g.drawImage(waypoint, pXDest[i], pYDest[i], Graphics.LEFT | Graphics.TOP);
						
						}
						
						// Only type 1 gathers. Once it stands at its destination, it loads from
						// any overlapping forest and unloads at the lair.
						switch(pType[i]) {
						
							case 1:
								if(pX[i] == pXDest[i] && pY[i] == pYDest[i]) {
									
									// mine resources
									
									for(int j=0;j<MAX_RESOURCES;j++) {
										
										if(collision(pX[i], pY[i], 16, 16, rX[j], rY[j], 32, 32)) {
											
											// Loading moves 1 point per frame from the forest to
											// the carried load, up to 50.
											if(pAP[i] < 50 && rHP[j] > 0) {
													
												pAP[i]++;
												rHP[j]--;
												
											}
												
											if(pAP[i] == 50 || rHP[j] == 0 && pLairHP > 0) {
												
												// The unit then heads for the lair's left edge, 16
												// pixels below its top.
												pXDest[i] = pLairX;
												pYDest[i] = pLairY+16;
												
											}
											
										}
										
									}
									
									// At the lair the load is unloaded 1 per frame into resource,
									// so a full load of 50 adds 50 over 50 frames. An empty unit
									// heads back to the nearest forest with a random 0 to 15
									// offset.
									if(collision(pX[i], pY[i], 16, 16, pLairX, pLairY, 32, 32) && pLairHP > 0) {
										
										if(pAP[i] > 0) {
											
											pAP[i]--;
											resource++;
											
										}
									
										else {
										
											pXDest[i] = nearestResourceX(pX[i], pY[i])+random(16);
											pYDest[i] = nearestResourceY(pX[i], pY[i])+random(16);
											
										}
										
									}
									
								}
							break;
							
						}
						
						// fire bullets
						
						if(bActive[i] == 0) {
						
							// Aims at the first living enemy slot within Manhattan range; setting
							// j to MAX_UNITS ends the search. If the enemy lair is also in range,
							// the lair check below overwrites that target.
							for(int j=0;j<MAX_UNITS;j++) {
							
								if(getRange(pX[i], pY[i], eX[j], eY[j]) < pRange[i] && eHP[j] > 0) {
								
									bX[i] = pX[i]+8;
									bY[i] = pY[i]+8;
									bXDest[i] = eX[j]+random(16);
									bYDest[i] = eY[j]+random(16);
									// The bullet's life is half the range, in frames: 32 for a
									// range-64 unit. Since a bullet moves at most pSpd per frame,
									// this bounds how far it travels.
									bActive[i] = pRange[i]/2;
								
									j = MAX_UNITS;
									
								}
								
							}
						
							if(getRange(pX[i], pY[i], eLairX, eLairY) < pRange[i] && eLairHP > 0) {
						
								bX[i] = pX[i]+8;
								bY[i] = pY[i]+8;
								bXDest[i] = eLairX+random(32);
								bYDest[i] = eLairY+random(32);
								bActive[i] = pRange[i]/2;
							
							}
							
						}
							
					}
					
					// Runs for every slot, alive or dead, so a bullet outlives its shooter.
					if(bActive[i] > 0) {
						
						bActive[i]--;
						
						// Splits the speed between the axes by remaining distance. Speed 4 with dx
						// 30 and dy 10 gives d1 31, moveX 4*31/41 = 3 and moveY 40/41 = 0. The +1
						// keeps d1+d2 at least 1, so the division never sees zero.
						int d1 = getDistance(bX[i], bXDest[i])+1,
						    d2 = getDistance(bY[i], bYDest[i]),
							moveX = (pSpd[i]*d1)/(d1+d2),
							moveY = (pSpd[i]*d2)/(d1+d2);
							
						// Overshoot is clamped, so the bullet lands exactly on its target point.
						if(bX[i] > bXDest[i]) {
							
							bX[i] -= moveX;
							
							if(bX[i] < bXDest[i])
								bX[i] = bXDest[i];
							
						}
						
						else {
							
							bX[i] += moveX;
							
							if(bX[i] > bXDest[i])
								bX[i] = bXDest[i];
							
						}
						
						if(bY[i] > bYDest[i]) {
							
							bY[i] -= moveY;
							
							if(bY[i] < bYDest[i])
								bY[i] = bYDest[i];
							
						}
						
						else {
							
							bY[i] += moveY;
							
							if(bY[i] > bYDest[i])
								bY[i] = bYDest[i];
							
						}

						// Damage is applied only on arrival, and only if life remains after this
						// frame's decrement; a bullet that arrives as its count reaches 0 explodes
						// without doing damage.
						if(bX[i] == bXDest[i] && bY[i] == bYDest[i]) {
						
							// hit enemy units
							
							for(int j=0;j<MAX_UNITS;j++) {
								
								if(collision(bX[i], bY[i], 2, 2, eX[j], eY[j], 16, 16)) {
									
									if(bActive[i] > 0 && eHP[j] > 0) {
										
										bActive[i] = 0;
										// Damage is pAtk plus 0 to 2.
										eHP[j] -= random(3)+pAtk[i];
										
										if(eHP[j] <= 0) {
											
											eHP[j] = 0;
											// numrdragons counts living enemies; enemy training,
											// the mission 4 goal and the aftermath table all read
											// it.
											numrdragons--;
											initExplosions(eX[j]-8, eY[j]-8);
											
											System.out.println("Enemy unit destroyed!");
											
										}
											
									}
														
								}
									
							}

							// hit enemy lair
							
							if(collision(bX[i], bY[i], 2, 2, eLairX, eLairY, 32, 32)) {
								
								if(bActive[i] > 0 && eLairHP > 0) {
									
									bActive[i] = 0;
									eLairHP -= random(3)+pAtk[i];
								
									if(eLairHP <= 0) {
									
										eLairHP = 0;
										initExplosions(eLairX+8, eLairY+8);
										
										System.out.println("Enemy lair destroyed!");
										
									}	
										
								}
									
							}
								
							// Every arrival explodes, hit or miss. The -14 centres the 30-pixel
							// sprite on the 2-pixel bullet.
							initExplosions(bX[i]-14, bY[i]-14);

							bActive[i] = 0;
						
						}
						
						g.setColor(255, 255, 0);
						g.fillRoundRect(bX[i], bY[i], 2, 2, 2, 2);
						g.setColor(0, 255, 0);
						
					}
					
					// draw enemy units
					
					if(eHP[i] > 0) {
					
						// Enemy units follow the same movement, animation and drawing rules as
						// player units, under the same index i.
						if(loopcounter % 8 == 0) {
							
							if(++eFrame[i] > 1)
								eFrame[i] = 0;
								
						}
						
						if(eY[i] > eYDest[i]) {
							
							eDirection[i] = 0;
							
							eY[i]--;
							
							if(eY[i] < eYDest[i])
								eY[i] = eYDest[i];
							
						}
						
						else if(eY[i] < eYDest[i]) {
							
							eDirection[i] = 2;
							
							eY[i]++;
							
							if(eY[i] > eYDest[i])
								eY[i] = eYDest[i];
							
						}
						
						if(eX[i] > eXDest[i]) {
							
							if(getDistance(eX[i], eXDest[i]) >
							   getDistance(eY[i], eYDest[i]))
								eDirection[i] = 3;

							eX[i]--;
							
							if(eX[i] < eXDest[i])
								eX[i] = eXDest[i];
							
						}
						
						else if(eX[i] < eXDest[i]) {
							
							if(getDistance(eX[i], eXDest[i]) >
							   getDistance(eY[i], eYDest[i]))
								eDirection[i] = 1;
							
							eX[i]++;
							
							if(eX[i] > eXDest[i])
								eX[i] = eXDest[i];
							
						}
						
						switch (eType[i]) {

							case 1:
								g.drawRegion(phoenix, eDirection[i]*32+eFrame[i]*16, 0, 16, 16,
								0, eX[i], eY[i], Graphics.LEFT | Graphics.TOP);
							break;
							
							case 2:
								g.drawRegion(bphoenix, eDirection[i]*32+eFrame[i]*16, 0, 16, 16,
								0, eX[i], eY[i], Graphics.LEFT | Graphics.TOP);
							break;
							
						}
							
						g.setColor(255, 0, 0);
						g.fillRect(RAD_W*(eX[i]-bgX)/FIELD_W,
						RAD_H*(eY[i]-bgY)/FIELD_H, 1, 1);
						g.setColor(0, 255, 0);
						
						// show stats under the cursor
						
						if(collision(curX, curY, 8, 8, eX[i], eY[i], 16, 16)) {
						
							g.fillRect(eX[i], eY[i]-6, 16*eHP[i]/eMaxHP[i], 3);
							
							g.setColor(0, 0, 255);
							
							g.fillRect(eX[i], eY[i]-4, 16*eAP[i]/50, 3);
							
							g.setColor(0, 0, 0);	
							
							g.drawRect(eX[i], eY[i]-6, 16, 3);
							g.drawRect(eX[i], eY[i]-4, 16, 3);
							
							g.setColor(0, 255, 0);
							
						}
						
						// enemy ai
						
						if(eX[i] == eXDest[i] && eY[i] == eYDest[i]) {
						
							// The AI acts only on arrival. Gatherers mine as player gatherers do,
							// but return to the volcano's corner and unload only while that lair
							// stands.
							switch(eType[i]) {
							
								case 1:
									
									// mine resources
									
									for(int j=0;j<MAX_RESOURCES;j++) {
										
										if(collision(eX[i], eY[i], 16, 16, rX[j], rY[j], 32, 32)) {
											
											if(eAP[i] < 50 && rHP[j] > 0) {
													
												eAP[i]++;
												rHP[j]--;
												
											}
												
											if(eAP[i] == 50 || rHP[j] == 0) {
												
												eXDest[i] = eLairX;
												eYDest[i] = eLairY;
												
											}
											
										}
										
									}
									
									if(collision(eX[i], eY[i], 16, 16, eLairX, eLairY, 32, 32) && eLairHP > 0) {
										
										if(eAP[i] > 0) {
											
											eAP[i]--;
											eresource++;
											
										}
										
										else {
											
											eXDest[i] = nearestResourceX(eX[i], eY[i])+random(16);
											eYDest[i] = nearestResourceY(eX[i], eY[i])+random(16);
											
										}
										
									}
									
								break;
							
							}
				
							// roam the field once the enemy lair is gone
							
							if(eLairHP == 0) {
								
								// Roaming picks a random field point and adds the background
								// offset to turn it into screen coordinates; bg.getX() equals bgX
								// after this frame's setPosition.
								eXDest[i] = random(FIELD_W-16)+bg.getX();
								eYDest[i] = random(FIELD_H-16)+bg.getY();
								
							}

						}
						
						// fire enemy bullets
						
						if(ebActive[i] == 0) {
						
							// Same targeting as the player side, but enemy bullets get a fixed
							// life of 30 frames.
							for(int j=0;j<MAX_UNITS;j++) {
							
								if(getRange(eX[i], eY[i], pX[j], pY[j]) < eRange[i] && pHP[j] > 0) {
								
									ebX[i] = eX[i]+8;
									ebY[i] = eY[i]+8;
									ebXDest[i] = pX[j]+random(16);
									ebYDest[i] = pY[j]+random(16);
									ebActive[i] = 30;
								
									j = MAX_UNITS;
									
								}
								
							}
						
							if(getRange(eX[i], eY[i], pLairX, pLairY) < eRange[i] && pLairHP > 0) {
						
								ebX[i] = eX[i]+8;
								ebY[i] = eY[i]+8;
								ebXDest[i] = pLairX+random(32);
								ebYDest[i] = pLairY+random(32);
								ebActive[i] = 30;
							
							}
							
						}
						
						// Once the player lair is gone, this redirects the unit every frame,
						// overriding the AI's destination.
						if(pLairHP == 0) {
							
							// hunt a random living player unit
							// once the player lair is destroyed
							
							int j;
							
							// While any player unit lives, this keeps drawing random slots until
							// one has HP, then chases that unit's current position.
							for(j=random(MAX_UNITS);numgdragons > 0 && pHP[j] == 0;j=random(MAX_UNITS));
								
							eXDest[i] = pX[j];
							eYDest[i] = pY[j];
							
						}
						
						// Checked after the hunt, so heading for the player lair takes priority
						// when the player has no units left.
						if(numgdragons == 0) {
							
							// just head for the player lair
							// if player has no units anymore
							
							eXDest[i] = pLairX;
							eYDest[i] = pLairY;
							
						}

					}
					
					if(ebActive[i] > 0) {
						
						ebActive[i]--;
						
						// The same speed split as player bullets, using eSpd.
						int d1 = getDistance(ebX[i], ebXDest[i])+1,
						    d2 = getDistance(ebY[i], ebYDest[i]),
							moveX = (eSpd[i]*d1)/(d1+d2),
							moveY = (eSpd[i]*d2)/(d1+d2);
							
						if(ebX[i] > ebXDest[i]) {
							
							ebX[i] -= moveX;
							
							if(ebX[i] < ebXDest[i])
								ebX[i] = ebXDest[i];
								
						}
						
						else {
							
							ebX[i] += moveX;
							
							if(ebX[i] > ebXDest[i])
								ebX[i] = ebXDest[i];
								
						}
						
						if(ebY[i] > ebYDest[i]) {
							
							ebY[i] -= moveY;
							
							if(ebY[i] < ebYDest[i])
								ebY[i] = ebYDest[i];
								
						}
						
						else {
							
							ebY[i] += moveY;
							
							if(ebY[i] > ebYDest[i])
								ebY[i] = ebYDest[i];
								
						}

						if(ebX[i] == ebXDest[i] && ebY[i] == ebYDest[i]) {
						
							// hit player units
							
							for(int j=0;j<MAX_UNITS;j++) {
								
								if(collision(ebX[i], ebY[i], 2, 2, pX[j], pY[j], 16, 16)) {
									
									if(ebActive[i] > 0 && pHP[j] > 0) {
										
										ebActive[i] = 0;
										// Damage is eAtk plus 0 to 2.
										pHP[j] -= random(3)+eAtk[i];
										
										if(pHP[j] <= 0) {
											
											pHP[j] = 0;
											// numgdragons feeds the defeat check, the enemy's
											// hunting and the aftermath casualty count.
											numgdragons--;
											initExplosions(pX[j]-8, pY[j]-8);
											
											System.out.println("Player unit destroyed!");
											
										}
											
									}
														
								}
									
							}

							// hit player lair
							
							if(collision(ebX[i], ebY[i], 2, 2, pLairX, pLairY, 32, 32)) {
								
								if(ebActive[i] > 0 && pLairHP > 0) {
									
									ebActive[i] = 0;
									pLairHP -= random(3)+eAtk[i];
								
									if(pLairHP <= 0) {
									
										pLairHP = 0;
										initExplosions(pLairX+8, pLairY+8);
										
										System.out.println("Player lair destroyed!");
										
									}	
										
								}
									
							}
								
							initExplosions(ebX[i]-14, ebY[i]-14);

							ebActive[i] = 0;
						
						}
						
						g.setColor(255, 255, 0);
						g.fillRoundRect(ebX[i], ebY[i], 2, 2, 2, 2);
						g.setColor(0, 255, 0);
						
					}
					
				}
				
				// radar
					
				g.drawRegion(radImage, radFrame*RAD_W, 0, RAD_W, RAD_H, 0, getWidth()-RAD_W, 0, Graphics.LEFT | Graphics.TOP);
				
				// The radar sprite steps one frame toward 8 while training and back toward 0
				// otherwise, one step per game frame.
				if(radFlag == 0 && radFrame < 8) radFrame++;
				if(radFlag == 1 && radFrame > 0) radFrame--;
								
				// train units
				
				if(training > 0) {
					
					// One frame of training passes per game frame, so type 1 takes 100 frames and
					// type 2 takes 200. The bar under the radar fills as 32 minus
					// 32*training/total, so a type 2 unit with 100 frames left shows 16 pixels.
					training--;
					
					// fill up training bar
					
					g.fillRect(getWidth()-RAD_W, RAD_H+4, RAD_W-RAD_W*training/(unitShown*100), 3);
					
					// black border
					
					g.setColor(0, 0, 0);	
					g.drawRect(getWidth()-RAD_W, RAD_H+4, RAD_W, 3);
					g.setColor(0, 255, 0);	
					
					if(training == 0) {
						
						radFlag = 1;
						
						// The cost comes off only at completion.
						resource -= unitShown*100;
						
						numgdragons++;
						
						// The first slot with 0 HP is reused; setting i to MAX_UNITS stops the
						// loop after one unit.
						for(int i=0;i<MAX_UNITS;i++) {
							
							if(pHP[i] == 0) {
							
								// template
								
								pType[i] = unitShown;
								
								switch(pType[i]) {
										
									case 1: // gatherer: short range, low HP
										pRange[i] = 64;
										pAtk[i] = 10;
										pSpd[i] = 4;
										pMaxHP[i] = 70;
										
										pXDest[i] = nearestResourceX(pX[i], pY[i])+random(16);
										pYDest[i] = nearestResourceY(pX[i], pY[i])+random(16);
										
									break;
									
									case 2: // warrior: long range, high HP, strong attack
										pRange[i] = 128;
										pAtk[i] = 25;
										pSpd[i] = 8;
										pMaxHP[i] = 130;
										
										pXDest[i] = random(32)+pLairX;
										pYDest[i] = random(32)+pLairY;
									
									break;
									
								}
								
								pHP[i] = pMaxHP[i];
								pAP[i] = 0;
								// New units appear at the lair's left edge, 16 pixels below its
								// top.
								pX[i] = pLairX;
								pY[i] = pLairY+16;
								pFrame[i] = 0;
								pDirection[i] = 0;
								pChosen[i] = false;
								
								System.out.println("Player unit "+pType[i]+" training complete!");
								
								ptrained++;
								
								i = MAX_UNITS;
								
							}
							
						}
						
					}
							
				}
				
				// The enemy queues a new unit whenever it is idle, below the cap and its lair
				// stands. It picks type 2 from 200 resources, otherwise type 1 from 100.
				if(numrdragons < MAX_UNITS && etraining == 0 && eLairHP > 0) {
					
					if(eresource >= 200) {

						eTrain = 2;
						etraining = eTrain*100;
						
					}
					
					else if(eresource >= 100){
						
						eTrain = 1;
						etraining = eTrain*100;
						
					}		
						
				}
				
				// Same countdown as the player's training, with the cost deducted at completion.
				if(etraining > 0) {
					
					etraining--;
					
					if(etraining == 0) {
						
						eresource -= eTrain*100;
						
						numrdragons++;
						
						for(int i=0;i<MAX_UNITS;i++) {
							
							if(eHP[i] == 0) {
							
								// template
								
								eType[i] = eTrain;
								
								switch(eType[i]) {
										
									case 1: // gatherer: short range, low HP
										eRange[i] = 64;
										eAtk[i] = 10;
										eSpd[i] = 4;
										eMaxHP[i] = 70;
										
										eXDest[i] = nearestResourceX(eX[i], eY[i])+random(16);
										eYDest[i] = nearestResourceY(eX[i], eY[i])+random(16);
										
									break;
									
									case 2: // fast, long range, high HP, weak attack
										eRange[i] = 128;
										eAtk[i] = 1;
										eSpd[i] = 16;
										eMaxHP[i] = 130;
										
										eXDest[i] = random(32)+eLairX;
										eYDest[i] = random(32)+eLairY;
									
									break;
									
								}
								
								eHP[i] = eMaxHP[i];
								eAP[i] = 0;
								eX[i] = eLairX;
								eY[i] = eLairY;
								eFrame[i] = 0;
								eDirection[i] = 0;
								
								System.out.println("Enemy training complete!");
								
								etrained++;
								
								i = MAX_UNITS;
								
							}
							
						}
							
					}
							
				}
				
				// explosion
				
				doExplosions(g);
				
				// action lasts for a single frame.
				action = 0;
				
				// radar box
				g.setColor(0, 255, 0);
				// Viewport box on the radar: x is 32*-bgX/400 and the width is 32*screen/400. With
				// bgX -100 and a 200-pixel-wide screen, x is 8 and the width is 16.
				g.drawRect(0, 0, RAD_W, RAD_H);
				// radar to screen box
				g.drawRect(RAD_W*-bgX/FIELD_W, RAD_H*-bgY/FIELD_H,
						   RAD_W*getWidth()/FIELD_W, RAD_H*getHeight()/FIELD_H);
				
				g.drawImage(cursor, curX, curY, Graphics.LEFT | Graphics.TOP);
				
				// game stats
				
				drawFont("RES: "+resource, RAD_W+4, 0, g);
				drawFont("UNIT: "+numgdragons, RAD_W+4, 6, g);

				// The names match unitShown values 0, 1 and 2, and the cost line shows
				// unitShown*100.
				if(unitShown == 0) drawFont("NOTHING", RAD_W+4, 12, g);
				else if(unitShown == 1) drawFont("SALAMANDER", RAD_W+4, 12, g);
				else if(unitShown == 2) drawFont("RED DRAGON", RAD_W+4, 12, g);
				
				drawFont("COST: "+unitShown*100, RAD_W+4, 18, g);
				
				drawFont("DEMO VERSION", getWidth()/2-3*10, getHeight()/2-1*3, g);
			
				// check win and lose conditions
				
				if(pLairHP == 0 && numgdragons == 0) {
				
					// Defeat also passes through the aftermath screen (state 4), which sends it on
					// to state 8.
					gameState = 4;
				
				}
				
				switch(mission) {
				
					case 1:
						if(resource >= 1000) gameState = 4;
					break;
					
					case 2:
						if(ptrained >= 12) gameState = 4;
					break;
					
					case 3:
					  
						// At a 60 ms sleep per frame, the 3000 frames take at least 180 seconds.
						g.fillRect(0, RAD_H+4, RAD_W*holdtheline/3000, 3);
						
						g.setColor(0, 0, 0);
						
						g.drawRect(0, RAD_H+4, RAD_W, 3);
					  
						g.setColor(0, 255, 0);
						
						// Post-decrement: the mission ends on the frame when the count was already
						// 0, leaving holdtheline at -1.
						if(holdtheline-- == 0) gameState = 4;
					break;
					
					case 4:
						// Requires both the enemy lair at 0 HP and no living enemies.
						if(eLairHP == 0 && numrdragons == 0) gameState = 4;
					break;
					
				}
				
				// stop music
				
				if(gameState == 4) {
					
					try {
						// Music stops as soon as a mission ends; the aftermath is drawn on the
						// next pass.
						if(p != null) p.stop();
					}
							
					catch (MediaException e) {} 
					
				}
				
				flushGraphics();
				
				try {
					// Play frames sleep 60 ms, against 90 ms for the menus.
					thread.sleep(60);
				}
				
				catch (InterruptedException e) {
					
				}
				
			}
			
			// view battle statistics
			
			else if(gameState == 4) {

				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());

				drawFont("AFTERMATH", getWidth()/2-22, 0, g);
				drawFont("TRAINED", 32, 12, g);
				drawFont("CASUALITIES", 80, 12, g);
				
				drawFont("PLAYER", 0, 24, g);
				drawFont(""+ptrained, 32, 24, g);
				// Casualties are units ever fielded minus units still alive.
				drawFont(""+(ptrained-numgdragons), 80, 24, g);
				
				drawFont("ENEMY", 0, 36, g);
				drawFont(""+etrained, 32, 36, g);
				drawFont(""+(etrained-numrdragons), 80, 36, g);

				flushGraphics();
				
				try {
					thread.sleep(90);
				}
				
				catch (InterruptedException e) {}
				
				int key = getKeyStates();
				
				if((key & FIRE_PRESSED) > 0) {
					
					// defeat
					
					if(pLairHP == 0 && numgdragons == 0) {
						
						// A lost lair with no units left is the only defeat; state 8 shows the
						// defeat text.
						gameState = 8;
						
					}
					
					else {
						
						mission++;
						
						// exceeds number of missions
						
						if(mission > 1) {
							
							gameState = 7;
							mission = 1;
							
						}
						
						// go to next mission
						
						else {
							
							gameState = 2;
							
							SaveGame();
							
						}
						
					}
					
				}
				
			}

		}
		
	}
	
	public void showNotify() {
		
		// Each call starts a fresh thread. A previous thread sees a different thread in the field
		// and leaves its loop.
		thread = new Thread(this);
		thread.start();
		
	}
	
	public void hideNotify() {
		
		// Clearing the field ends run()'s loop after its current pass.
		thread = null;
		
	}
	
	// utilities
	
	public int random(int num) {
		
		int n;
		
		// nextInt()%num falls between -(num-1) and num-1, and negative draws are retried, so the
		// result is 0 to num-1; random(16) gives 0 to 15.
		for(n=r.nextInt()%num;n<0;n=r.nextInt()%num);
		
		return n;
		
	}
	
	public boolean collision(int x1, int y1, int w1, int h1,
							 int x2, int y2, int w2, int h2) {
		
		// Axis-aligned box overlap with strict comparisons, so boxes that only touch do not
		// collide: (0,0,8,8) and (8,0,8,8) give false.
		if(x1+w1 > x2 && x1 < x2+w2 && y1+h1 > y2 && y1 < y2+h2) return true;
		
		return false;
		
	}
	
	public int nearestResourceX(int x, int y) {
		
		// Starts from forest 0 whatever its HP, then takes any closer forest that still has HP.
		// The Y version runs the same search, so both return coordinates of the same forest.
		int min = rX[0], dist = getRange(x, y, rX[0], rY[0]);
		
		for(int i=1;i<MAX_RESOURCES;i++) {
			
			if(getRange(x, y, rX[i], rY[i]) < dist && rHP[i] > 0) {
				
				dist = getRange(x, y, rX[i], rY[i]);
				
				min = rX[i];
				
			}
			
		}
		
		return min;
		
	}
	
	public int nearestResourceY(int x, int y) {
		
		int min = rY[0], dist = getRange(x, y, rX[0], rY[0]);
		
		for(int i=1;i<MAX_RESOURCES;i++) {
			
			if(getRange(x, y, rX[i], rY[i]) < dist && rHP[i] > 0) {
				
				dist = getRange(x, y, rX[i], rY[i]);
				
				min = rY[i];
				
			}
			
		}
		
		return min;
		
	}
	
	public int getRange(int x1, int y1, int x2, int y2) {
		
		// Manhattan distance: (0,0) to (3,4) is 7. Range checks compare it against 64 or 128.
		return (x1>x2?x1-x2:x2-x1)+(y1>y2?y1-y2:y2-y1);
		
	}
	
	public int getDistance(int x, int y) {
		
		// Absolute difference of two coordinates on one axis.
		return x > y ? x-y : y-x;
		
	}
	
	/**
	 * Claims the first free slot with a 7-frame countdown; when all 32 slots are busy, the
	 * explosion is dropped.
	 */
	public void initExplosions(int x, int y) {
		
		for(int i=0;i<MAX_EXPLOSIONS;i++) {
		
			if(expl[i] == 0) {
			
				expl[i] = 7;
		
				explX[i] = x;
				explY[i] = y;
				
				i = MAX_EXPLOSIONS;
				
			}
			
		}
		
	}
	
	public void doExplosions(Graphics g) {
		
		for(int i=0;i<MAX_EXPLOSIONS;i++) {
			
			if(expl[i] > 0) {
		
				// The frame index is the countdown, so one call per game frame shows frames 7 down
				// to 1 of the 30-pixel strip; a count of 7 reads from x 210.
				g.drawRegion(explosion, expl[i]*30, 0, 30, 30, 0, explX[i], explY[i],
				Graphics.LEFT | Graphics.TOP);

				expl[i]--;
			
			}
			
		}
		
	}
	
	public void drawFont(String text, int x, int y, Graphics g) {
		
		for(int i=0;i<text.length();i++) {
		
			// Glyphs sit in one row, 5 pixels each, starting at the space character, so 'A' (code
			// 65) reads from x 165. Each character advances 5 pixels.
			g.drawRegion(font, (text.charAt(i)-32)*5, 0, 5, 5,
			0, i*5+x, y, Graphics.LEFT | Graphics.TOP);
			
		}
		
	}
	
}
