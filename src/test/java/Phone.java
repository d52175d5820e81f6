import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * The game as the phone host joins it: GameMIDlet started once in MicroEmulator's headless
 * device and shared by the tests, its keys pressed through the device, its state read and set
 * by reflection.
 */
class Phone {
	
	static GameScreen game;
	
	// starts the MIDlet as the host does, and waits for the main menu
	static synchronized GameScreen start() {
		
		if(game == null) {
			
			new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"})).start();
			
			await(() -> current() instanceof GameScreen);
			
			game = (GameScreen) current();
			
			await(() -> get("gameState") == 0 && get("titleY") <= 12);
			
		}
		
		return game;
		
	}
	
	static Object current() {
		
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		
		if(midlet == null || MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null) return null;
		
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
		
	}
	
	static void await(BooleanSupplier ok) {
		
		// generous: the machines are noisy
		long end = System.currentTimeMillis()+30000;
		
		while(!ok.getAsBoolean()) {
			
			if(System.currentTimeMillis() > end) fail("timed out in state "+(game == null ? current() : get("gameState")));
			
			try {
				Thread.sleep(5);
			}
			
			catch (InterruptedException e) {}
			
		}
		
	}
	
	static void key(String name, boolean down) {
		
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		
		for(Object b : DeviceFactory.getDevice().getButtons()) {
			
			if(((J2SEButton) b).getName().equals(name)) {
				
				if(down) input.buttonPressed((J2SEButton) b, '\0');
				else input.buttonReleased((J2SEButton) b, '\0');
				return;
				
			}
			
		}
		
		throw new IllegalArgumentException(name);
		
	}
	
	// the canvas latches a press, so the next poll sees it once
	static void tap(String name) {
		
		key(name, true);
		key(name, false);
		
	}
	
	// holds a key through n whole play frames
	static void hold(String name, int n) {
		
		key(name, true);
		frames(n);
		key(name, false);
		
	}
	
	static void frames(int n) {
		
		int end = get("loopcounter")+n+1;
		
		await(() -> get("loopcounter") >= end);
		
	}
	
	// sets the screen and waits until the thread has polled the keys once since, so the next
	// key reaches that screen; LEFT does nothing on any screen but play
	static void show(int state) {
		
		set("gameState", state);
		tap("LEFT");
		
		await(() -> ((Integer) field(GameCanvas.class, "latchedKeyState", null) & GameCanvas.LEFT_PRESSED) == 0);
		
	}
	
	// from the briefing of a mission into its first play frames, as FIRE there starts it
	static void play(int mission) {
		
		set("mission", mission);
		set("loopcounter", -100);
		show(2);
		tap("SELECT");
		
		await(() -> get("gameState") == 3 && get("loopcounter") > 0);
		
	}
	
	// a known field: the lair, a forest below it, two still units, no enemies and no shots
	static void arena() {
		
		set("pLairX", 100);
		set("pLairY", 100);
		set("eLairX", 300);
		set("eLairY", 20);
		
		int[] rX = ints("rX"), rY = ints("rY"), eHP = ints("eHP"), bActive = ints("bActive"), ebActive = ints("ebActive");
		
		rX[0] = 100;
		rY[0] = 140;
		rX[1] = rX[2] = rY[1] = rY[2] = 300;
		
		for(int i=0;i<32;i++) {
			
			eHP[i] = 0;
			bActive[i] = 0;
			ebActive[i] = 0;
			
		}
		
		set("numrdragons", 0);
		
		unit("p", 0, 40, 40);
		unit("p", 1, 10, 170);
		
		frames(2);
		
	}
	
	// puts unit i of side p, e or b (a bullet) at x,y with nowhere else to go
	static void unit(String side, int i, int x, int y) {
		
		ints(side+"XDest")[i] = x;
		ints(side+"YDest")[i] = y;
		ints(side+"X")[i] = x;
		ints(side+"Y")[i] = y;
		
	}
	
	// reads a field of the game's canvas, or writes it when value is not null
	static Object field(Class<?> c, String name, Object value) {
		
		try {
			
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			if(value != null) f.set(game, value);
			return f.get(game);
			
		}
		
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(name, e);
		}
		
	}
	
	static Object object(String name) {
		
		return field(GameScreen.class, name, null);
		
	}
	
	static int get(String name) {
		
		return (Integer) object(name);
		
	}
	
	static int[] ints(String name) {
		
		return (int[]) object(name);
		
	}
	
	static void set(String name, Object value) {
		
		field(GameScreen.class, name, value);
		
	}
	
	// waits until the game shows screen state
	static void until(int state) {
		
		await(() -> get("gameState") == state);
		
	}
	
}
