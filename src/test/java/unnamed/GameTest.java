/*
 * Drives the running game end to end through key presses on its canvas and checks the outcome by
 * reflection on private fields. JUnit runs the tests in name order, so job01 meets the game at its
 * logo, and the others begin from the main menu through Emulator.toMainMenu or play. All tests
 * share one MIDlet, one server and the game's statics. Values a test changes on GameCanvas, Enemy
 * or PhysicsEngine therefore stay in place for the next test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.get;
import static unnamed.Emulator.menuId;
import static unnamed.Emulator.screenState;
import static unnamed.Emulator.set;
import static unnamed.Emulator.tap;
import static unnamed.Emulator.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs 1-12 driven through MyMIDlet's GameCanvas keys, then the play rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * The round's sub-state as these tests use it: 0 playing, 2 paused, 3 level cleared, 4 failed.
	 */
	static int sub() throws Exception {
		return (Integer) get(GameCanvas.class, "subState");
	}

	/**
	 * Which pause page shows: 0 is the pause menu itself; 3, 4 and 6 are pages opened from it.
	 */
	static int overlay() throws Exception {
		return (Integer) get(GameCanvas.class, "overlayId");
	}

	/**
	 * Cursor position in the main menu.
	 */
	static int menuIndex() throws Exception {
		return (Integer) get(GameCanvas.class, "menuIndex");
	}

	/**
	 * An int instance field of the canvas, by name.
	 */
	static int num(String field) throws Exception {
		return (Integer) get(canvas(), field);
	}

	/** Holds a key down until the condition holds. */
	static void hold(int key, Callable<Boolean> until) throws Exception {
		// The key stays down while polling; finally releases it even on a timeout, so no key is
		// left held for later tests.
		canvas().keyPressed(key);
		try {
			waitFor(until);
		} finally {
			canvas().keyReleased(key);
		}
	}

	/** initState(4) sets screenState first and clears loadingFrame last. */
	static boolean roundReady() throws Exception {
		// Both checks are needed: screenState can read 4 while initState is still running.
		return screenState() == 4 && (Integer) get(GameCanvas.class, "loadingFrame") == 0;
	}

	/** From the main menu through the level picker into a fresh round of the first level. */
	static void play() throws Exception {
		Emulator.toMainMenu();
		// Key code 53 (the 5 key) on the first main menu item opens the level picker; a second 53
		// starts the first level and shows loading, state 6.
		tap(53);
		tap(53);
		assertEquals(6, screenState());
		waitFor(GameTest::roundReady);
		assertEquals(0, sub());
	}

	/** A free enemy slot, from the end so the game's own spawning takes others. */
	static Enemy freeEnemy(Enemy other) {
		// Skipping other lets two calls hand out two different slots.
		for (int i = GameCanvas.enemies.length - 1; i >= 0; i--) {
			if (!GameCanvas.enemies[i].isActive() && GameCanvas.enemies[i] != other) {
				return GameCanvas.enemies[i];
			}
		}
		throw new AssertionError("no free enemy slot");
	}

	/** Clears the sky the game's way: with no active enemy it frees every slot and starts over. */
	static void clearEnemies() throws Exception {
		// Waits until the game has spawned again, so activeEnemyIndex is valid once more.
		GameCanvas.activeEnemyIndex = -1;
		waitFor(() -> GameCanvas.activeEnemyIndex >= 0);
	}

	/** Jumps, slashes in the air and puts an enemy where the slashing hero is. */
	static void slashThroughEnemy() throws Exception {
		Hero hero = canvas().hero;
		// Starts from standing so the jump below begins on the ground.
		waitFor(() -> hero.state == 0);
		clearEnemies();
		// Key 50 held until the hero is airborne (state 2) and more than 10 px above the ground at
		// 290.
		hold(50, () -> hero.state == 2 && hero.y < 280);
		tap(53);
		waitFor(() -> hero.state == 3);
		// The enemy shares the hero's x, so PhysicsEngine's horizontal overlap test passes while
		// the hero is slashing.
		freeEnemy(null).spawn(0, hero.x, hero.y - 20, 43, 34);
	}

	static Player music() throws Exception {
		return ((Player[]) get(canvas(), "players"))[5];
	}

	/**
	 * The trailing space in the match keeps a total of 1200 from also counting lines for 12000.
	 */
	static int scoreLines(int total) throws Exception {
		File log = new File("target/server.log");
		int n = 0;
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			if (line.contains("GET /score?value=" + total + " ")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void job01Start() throws Exception {
		// The start can run only once per JVM; Assume marks the test skipped, not failed, after
		// leaving the game at the menu.
		if (screenState() > 1) {
			Emulator.toMainMenu();
			Assume.assumeTrue("the start already ran in this JVM", false);
		}
		assertEquals(0, screenState());
		// The logo moves to state 1 by itself after 25 frames.
		waitFor(() -> screenState() == 1);
		tap(-6);
		assertEquals(2, screenState());
		waitFor(() -> PromptScreen.active);
		// Nothing has set connecting before the network question is answered.
		assertFalse(NetworkHelper.connecting);
		tap(-6);
		assertFalse(PromptScreen.active);
		// NetworkListener sets connecting on yes and closes the prompt on any action but 0.
		assertTrue(NetworkHelper.connecting);
		waitFor(() -> GameCanvas.creditsStage == 11);
		assertEquals(2, screenState());
		tap(53);
		assertEquals(3, screenState());
		assertEquals(0, menuId());
	}

	@Test
	public void job02MainMenu() throws Exception {
		Emulator.toMainMenu();
		assertEquals(0, menuIndex());
		// Each tap is pressed and released before the next frame and still moves the cursor once.
		tap(50);
		// Up from item 0 wraps to 7, the last of eight items; down from 7 wraps back to 0.
		assertEquals(7, menuIndex());
		tap(56);
		assertEquals(0, menuIndex());
		tap(56);
		assertEquals(1, menuIndex());
		tap(50);
		tap(50);
		tap(50);
		// From 1, three ups go 1, 0, 7, 6.
		assertEquals(6, menuIndex());
		tap(53);
		assertEquals(5, menuId());
		// The -7 key leaves the page back to the main menu.
		tap(-7);
		assertEquals(0, menuId());
	}

	@Test
	public void job03LevelPicker() throws Exception {
		Emulator.toMainMenu();
		tap(53);
		assertEquals(12, menuId());
		tap(53);
		assertEquals(6, screenState());
		waitFor(GameTest::roundReady);
		assertEquals(0, sub());
		assertEquals(0, GameCanvas.levelIndex);
		// A new round puts the hero on the ground line, 290.
		assertEquals(290, canvas().hero.y);
	}

	@Test
	public void job04Play() throws Exception {
		play();
		Hero hero = canvas().hero;
		int x = hero.x;
		// Key 54 runs right until 20 px gained, then 52 runs left until past the start.
		hold(54, () -> hero.x >= x + 20);
		hold(52, () -> hero.x < x);
		long score = GameCanvas.score;
		int sliced = Enemy.slicedCount;
		int energy = GameCanvas.energy;
		slashThroughEnemy();
		waitFor(() -> Enemy.slicedCount > sliced);
		// A slice is worth 300 + 100 * combo, so at least 300.
		assertTrue(GameCanvas.score >= score + 300);
		assertTrue(GameCanvas.energy >= energy + 5);
		// Waited for, not asserted: the slice's comboStep is added to the combo only on the next
		// frame.
		waitFor(() -> hero.combo > 0);
		// The slice bounces the hero up and the camera follows.
		waitFor(() -> GameCanvas.cameraY < 0);
	}

	@Test
	public void job05Results() throws Exception {
		play();
		int unlocked = GameCanvas.choiceCount;
		// At 9900, the slice's 300 or more points carry levelTimer past 10000, which clears the
		// first level and moves levelIndex to 1.
		GameCanvas.levelTimer = 10000 - 100;
		slashThroughEnemy();
		waitFor(() -> sub() == 3);
		assertEquals(1, GameCanvas.levelIndex);
		// Clearing the first level makes at least two levels choosable.
		assertEquals(Math.max(unlocked, 2), GameCanvas.choiceCount);
		// Stage 30 is the results page done counting.
		waitFor(() -> num("resultStage") == 30);
		int total = num("totalResult");
		// Counting first makes earlier rounds that sent the same total irrelevant.
		int sent = scoreLines(total);
		tap(53);
		waitFor(() -> scoreLines(total) == sent + 1);
		waitFor(() -> PromptScreen.active);
		waitFor(() -> !PromptScreen.active);
		// Pressed again after the send's prompt has closed; one second later the count must still
		// be sent + 1, so the total went out once.
		tap(53);
		Thread.sleep(1000);
		assertEquals(sent + 1, scoreLines(total));
	}

	@Test
	public void job06FailAndRetry() throws Exception {
		play();
		Hero hero = canvas().hero;
		GameCanvas.score = 4321;
		// With the hero at -2000 the round's top becomes -2000, so the fall back lands more than a
		// screen below it and the round fails.
		hero.y = -2000;
		hero.setAction(2);
		waitFor(() -> sub() == 4);
		assertTrue(GameCanvas.bestScore >= 4321);
		// Retry builds a fresh round: score 0, hero on the ground, levelEnded cleared.
		tap(-6);
		waitFor(GameTest::roundReady);
		assertEquals(0, sub());
		assertEquals(0, GameCanvas.score);
		assertEquals(290, hero.y);
		assertFalse(PhysicsEngine.levelEnded);
	}

	@Test
	public void job07PauseMenu() throws Exception {
		play();
		tap(-6);
		assertEquals(2, sub());
		assertEquals(0, overlay());
		// The first pause item resumes play.
		tap(53);
		assertEquals(0, sub());
		tap(-6);
		// The pause cursor is kept across pages, so each further 56 reaches the next item.
		tap(56);
		tap(53);
		assertEquals(3, overlay());
		tap(-7);
		assertEquals(0, overlay());
		tap(56);
		tap(53);
		assertEquals(4, overlay());
		tap(-7);
		assertEquals(0, overlay());
		tap(56);
		tap(53);
		assertEquals(6, overlay());
		// From the last page, -6 leaves the round for the main menu.
		tap(-6);
		assertEquals(3, screenState());
		assertEquals(0, menuId());
	}

	@Test
	public void job08SoundPage() throws Exception {
		Emulator.toMainMenu();
		for (int i = 0; i < 4; i++) {
			tap(56);
		}
		tap(53);
		assertEquals(3, menuId());
		// Steps the volume down to 0; the extra press at 0 must leave it at 0.
		for (int i = 0; i < 10 && canvas().volume > 0; i++) {
			tap(52);
		}
		tap(52);
		assertEquals(0, canvas().volume);
		tap(54);
		assertEquals(10, canvas().volume);
		// Raising from 0 starts the music; lowering back to 0 stops it. Nine more presses give 90,
		// so each step is 10.
		assertEquals(Player.STARTED, music().getState());
		tap(52);
		assertEquals(0, canvas().volume);
		assertTrue(music().getState() != Player.STARTED);
		for (int i = 0; i < 9; i++) {
			tap(54);
		}
		assertEquals(90, canvas().volume);
		tap(-7);
		assertEquals(0, menuId());
	}

	@Test
	public void job09HelpAndAbout() throws Exception {
		Emulator.toMainMenu();
		String[][] pages = {{"helpLines", "helpScroll"}, {"aboutLines", "aboutScroll"}};
		for (int page = 0; page < 2; page++) {
			String scroll = pages[page][1];
			for (int i = 0; i < 5 + page; i++) {
				tap(56);
			}
			tap(53);
			assertEquals(4 + page, menuId());
			// Maximum scroll is the line count less 8, the lines shown at once; with 20 lines it
			// is 12.
			int max = ((String[]) get(GameCanvas.class, pages[page][0])).length - 8;
			assertTrue(max >= 0);
			// Up at scroll 0 stays at 0.
			tap(50);
			assertEquals(0, num(scroll));
			if (max > 0) {
				tap(56);
				assertEquals(1, num(scroll));
			}
			set(canvas(), scroll, Math.max(0, max - 1));
			// Starting one below the maximum, the first down reaches it and the second is held
			// there.
			tap(56);
			tap(56);
			assertEquals(max, num(scroll));
			tap(-7);
			assertEquals(0, menuId());
			// Each page's item is counted from a fresh main menu.
			Emulator.toMainMenu();
		}
	}

	@Test
	public void job10ExitPages() throws Exception {
		// Leaving for real would end the MIDlet the other test classes share, so the pages are
		// walked without the final confirm.
		Emulator.toMainMenu();
		// Up from item 0 wraps to the last item, the exit page.
		tap(50);
		tap(53);
		assertEquals(6, menuId());
		tap(-7);
		assertEquals(0, menuId());
		assertFalse((Boolean) get(GameCanvas.class, "confirmingExit"));
		for (int i = 0; i < 4; i++) {
			tap(50);
		}
		tap(53);
		assertEquals(13, menuId());
		tap(-7);
		assertEquals(0, menuId());
		tap(56);
		tap(56);
		tap(56);
		tap(56);
		tap(53);
		assertEquals(6, menuId());
		tap(53);
		// Confirming only raises confirmingExit and keeps the page; the test clears it so nothing
		// later acts on it.
		assertTrue((Boolean) get(GameCanvas.class, "confirmingExit"));
		assertEquals(6, menuId());
		set(GameCanvas.class, "confirmingExit", false);
		Emulator.toMainMenu();
	}

	@Test
	public void job11HideShow() throws Exception {
		play();
		Hero hero = canvas().hero;
		GameCanvas.score = 777;
		// Pressed but not yet released, so the hero is running when the canvas is hidden.
		canvas().keyPressed(54);
		waitFor(() -> hero.state == 1);
		canvas().hideNotify();
		// Hiding mid-round pauses to state 5; 53 resumes into state 4 with the score kept.
		assertEquals(5, screenState());
		tap(53);
		canvas().keyReleased(54);
		assertEquals(4, screenState());
		assertEquals(0, sub());
		assertEquals(777, GameCanvas.score);
		// No key stays held after the pause: the hero stops running.
		waitFor(() -> hero.state == 0);
	}

	@Test
	public void ruleEnemySpawnAndDespawn() throws Exception {
		play();
		clearEnemies();
		assertTrue(GameCanvas.enemies[0].isActive());
		// After the restart, slot 0 holds the new enemy, type 0.
		assertEquals(0, GameCanvas.enemies[0].type);
		// Below y 250 with the camera at the start: the active one counts as missed, the free one not.
		int missed = Enemy.missedCount;
		Enemy free = freeEnemy(null);
		// A free slot moved below the line must stay free and not count as missed.
		free.y = 1000;
		Enemy gone = freeEnemy(free);
		// An active enemy at y 260 is below the 250 line and is dropped as missed.
		gone.spawn(3, 220, 260, 43, 34);
		waitFor(() -> !gone.isActive());
		assertEquals(missed + 1, Enemy.missedCount);
		assertFalse(free.isActive());
		// More than 66000 px up the gap table's last entry holds, and enemies keep coming.
		GameCanvas.cameraY = -70000;
		// The hero sits 200 px below the camera's top; an enemy above -69000 shows spawning still
		// follows the climb.
		canvas().hero.y = -69800;
		waitFor(() -> GameCanvas.enemies[GameCanvas.activeEnemyIndex].y < -69000);
	}

	@Test
	public void ruleKnockAndSpecial() throws Exception {
		play();
		Hero hero = canvas().hero;
		int sliced = Enemy.slicedCount;
		// Standing hero, type 3 enemy at y 240: the touch knocks the hero down and shakes the
		// view. The shake ends after 8 counted frames, and nothing is sliced.
		freeEnemy(null).spawn(3, hero.x, 240, 43, 34);
		waitFor(() -> hero.state == 6);
		assertTrue(PhysicsEngine.shaking);
		waitFor(() -> !PhysicsEngine.shaking);
		waitFor(() -> hero.state == 0);
		assertEquals(sliced, Enemy.slicedCount);
		// The special needs 10 energy; touching an enemy during it slices.
		clearEnemies();
		// Up again in the air with energy below 10 keeps the jump; with 10 it starts the special,
		// state 4.
		hold(50, () -> hero.state == 2 && hero.y < 280);
		tap(50);
		assertEquals(2, hero.state);
		GameCanvas.energy = 10;
		tap(50);
		assertEquals(4, hero.state);
		freeEnemy(null).spawn(0, hero.x, hero.y - 20, 43, 34);
		waitFor(() -> Enemy.slicedCount > sliced);
	}

	@Test
	public void ruleLevelEnd() throws Exception {
		play();
		tap(-6);
		assertEquals(2, sub());
		// Paused: the game thread leaves the engine alone.
		Hero hero = canvas().hero;
		// All slots freed and state 0 mean no hits and no gravity, so only the top and level-end
		// rules act.
		for (Enemy e : GameCanvas.enemies) {
			e.slotId = -1;
		}
		hero.state = 0;
		hero.y = -100;
		GameCanvas.gameLogic.update(hero);
		assertEquals(-100, PhysicsEngine.top);
		hero.y = 220;
		GameCanvas.gameLogic.update(hero);
		assertFalse(PhysicsEngine.levelEnded);
		// The top is at -100: y 220 is 320 below it, not past the screen height, and y 221 is 321
		// below it, so the end needs more than 320.
		hero.y = 221;
		GameCanvas.gameLogic.update(hero);
		assertTrue(PhysicsEngine.levelEnded);
	}

	@Test
	public void ruleLevelClearAndResultNames() throws Exception {
		play();
		int unlocked = GameCanvas.choiceCount;
		GameCanvas.levelIndex = 5;
		GameCanvas.levelTimer = 40001;
		waitFor(() -> sub() == 3);
		assertEquals(0, GameCanvas.levelIndex);
		assertEquals(unlocked, GameCanvas.choiceCount);
		waitFor(() -> num("resultStage") > 0);
		// Task score 40000, shown when the timer of 40001 ends the level.
		assertEquals(40000, num("taskScore"));
		// Level 1 cleared: 10000 + 61 * sliced - 31 * missed + 501 * best combo.
		int[][] cases = {{44999, 25, 3, 67}, {45000, 24, 1, 67}, {119999, 4, 15, 220}, {120000, 3, 13, 220}};
		// Each pair of cases sits one point either side of 45000 and 120000, the totals where
		// resultName changes; 10000 + 61*25 - 31*3 + 501*67 = 44999.
		String[] names = {"Ся", "Медведь", "День", "Тень"};
		for (int i = 0; i < cases.length; i++) {
			GameCanvas.levelIndex = 1;
			Enemy.slicedCount = cases[i][1];
			Enemy.missedCount = cases[i][2];
			// Set before the stage reset so the recount uses them.
			canvas().hero.bestCombo = cases[i][3];
			// Reset only once the page has stopped counting, so the game thread does not undo it.
			waitFor(() -> num("resultStage") == 30);
			set(canvas(), "resultStage", 0);
			waitFor(() -> num("resultStage") > 0);
			assertEquals(cases[i][0], num("totalResult"));
			assertEquals(names[i], get(canvas(), "resultName"));
		}
	}

	@Test
	public void ruleWrapText() throws Exception {
		// Touching Emulator starts the emulator first, so Font works.
		canvas();
		// 64, 0 and 8 are MIDP's proportional face, plain style and small size.
		Font font = Font.getFont(64, 0, 8);
		// A newline always ends a line, even when the width would fit more.
		assertArrayEquals(new String[] {"Раз", "Два три"}, GameCanvas.wrapText("Раз\nДва три", font, 200));
		// Narrower than the line before the newline: that line is cut by width like the rest.
		int width = font.stringWidth("Раз") - 1;
		String text = "Раз\nРежьте врагов, набирайте комбо.";
		String[] lines = GameCanvas.wrapText(text, font, width);
		assertTrue(lines.length > 2);
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, font.stringWidth(line) <= width);
			joined.append(line);
		}
		// Joined lines equal the text without its newline, so no character, not even a space, is
		// lost or added at a break.
		assertEquals(text.replace("\n", ""), joined.toString());
	}
}
