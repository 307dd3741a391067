/*
 * Checks the stage against files written into the class-path root before any test runs: a sprite
 * list of six rows, and a two-frame animation for each sprite type. Each test gets a new stage,
 * loaded over an 8 by 8 map of 16 pixel cells. The tests drive that stage through loading,
 * spawning, update frames, draw ordering, focus, shake, state reports and disposal. Results are
 * read back through the Recorder, which turns every visible fill into an "x,y" string. setUp
 * resets the static sheet slots and the session's frame budget before each test, because stages
 * share sheets through static state.
 */
package com.fennorix.engine.world.stage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.base.geom.shape.Bounds;
import com.fennorix.engine.core.Session;
import com.fennorix.engine.debug.DebugFlags;
import com.fennorix.engine.world.group.ObjectGroup;
import com.fennorix.engine.world.map.MapTile;
import com.fennorix.engine.world.map.TileMap;
import com.fennorix.engine.world.stage.sprite.Sprite;
import com.fennorix.engine.world.stage.sprite.SpriteSheet;
import com.fennorix.engine.world.stage.sprite.StaticSprite;
import com.fennorix.engine.world.tiles.TileSet;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest {

	/**
	 * Single-bit flags (2 to the 25th, 27th and 15th) that the priority rows combine with the low
	 * flag bits; sprites 2, 4 and 5 carry them, and the rebuild test expects 2 first and 4 last.
	 */
	private static final int FOREGROUND = 33554432;
	private static final int BACKGROUND = 134217728;
	private static final int HELD = 32768;

	/**
	 * Reassigned by every load, so they always belong to the most recently loaded stage, which may
	 * not be the one in the stage field.
	 */
	private GameContext owner;
	private TileMap map;
	private Stage stage;
	/**
	 * Filled by the listener given to each new Stage, as "id:[state]" strings.
	 */
	private List<String> reports = new ArrayList<>();
	/**
	 * Counted by the game-data addin set in setUp; the dispose test expects exactly one call.
	 */
	private int disposedStages;
	private Recorder g = new Recorder();

	/**
	 * Runs once before all tests and writes under the class-path root, where both resource() and
	 * ResourceLoader resolve paths.
	 */
	@BeforeClass
	public static void writeData() throws Exception {
		//key, uid, x, y, layer, width, height, move type, step, move delay, type, view range
		short[][] rows = {
			{1, 0, 0, 0, 1, 16, 16, 0, 0, 0, 10, 8}, //sheet, passable on layer 1
			{1, 1, 16, 0, 0, 16, 16, 0, 0, 0, 11, 8}, //sheet, passable on layer 0
			{0, 2, 32, 32, 1, 16, 16, 2, 4, 2, 12, 8}, //foreground, blocks, moves right by 4 and then waits 2 frames
			{2, 3, 48, 48, 1, 16, 16, 0, 0, 0, 13, 8}, //static, hidden
			//background, moves down by 4, reported as id 7 with its properties 2 and 3
			{0, 4, 64, 16, 2, 16, 16, 3, 4, 0, 14, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 2, 3},
			{0, 5, 80, 80, 1, 16, 16, 4, 4, 0, 15, 8}, //held
		};
		//flags, state bits, values
		int[][] priorities = {{4 | 16 | 1}, {4 | 16 | 1}, {4 | 16 | FOREGROUND}, {16},
				{4 | 16 | 32 | BACKGROUND, 5, 100, 200}, {4 | 16 | HELD}};
		// Layout: a short row count, then for each row a short length and its shorts, then a short
		// count and its ints; the truncated-file test writes only the count, so reading ends in
		// EOFException.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(resource("test/sprites")));
		out.writeShort(rows.length);
		for(int i = 0; i < rows.length; i++) {
			out.writeShort(rows[i].length);
			for(short value : rows[i]) {
				out.writeShort(value);
			}
			out.writeShort(priorities[i].length);
			for(int value : priorities[i]) {
				out.writeInt(value);
			}
		}
		out.close();
		// One animation per type 10 to 15: a short frame count of 2, then two colours, e.g. type
		// 12 gives 0xFF000C00 and 0xFF000C01.
		for(int type = 10; type <= 15; type++) {
			out = new DataOutputStream(new FileOutputStream(resource("animation/" + type)));
			out.writeShort(2);
			out.writeInt(colour(type, 0));
			out.writeInt(colour(type, 1));
			out.close();
		}
	}

	@Before
	public void setUp() throws Exception {
		// An unlimited frame budget lets each update reach every sprite; the update test drops it
		// to 0 to stop the loop early.
		Session.getInstance().beginFrame(Long.MAX_VALUE);
		Session.getInstance().setGameDataAddin(() -> disposedStages++);
		TileMap.setView(128, 128, (short) 0);
		// Sheets are held statically and reused by later stages, so a fresh two-slot array keeps
		// one test's sheets out of the next.
		Stage.setSheets(new SpriteSheet[2]);
		stage = load(0, 0);
	}

	@Test
	public void loadCreatesSpritesByKeyAndSharesSheetsWithTheNextStage() throws Exception {
		// Row key 1 builds a SpriteSheet, key 0 a plain Sprite and key 2 a StaticSprite; the first
		// sheet loaded becomes the active one.
		assertTrue(stage.getSprite(0) instanceof SpriteSheet);
		assertEquals(Sprite.class, stage.getSprite(2).getClass());
		assertTrue(stage.getSprite(3) instanceof StaticSprite);
		assertSame(stage.getSprite(0), Stage.getActiveSheet());
		assertArrayEquals(new int[] {colour(12, 0), colour(12, 1)}, owner.getAnimationLoader().get(12));
		assertEquals(1, stage.countByType(12));
		assertSame(stage.getSprite(5), stage.findByType(15));
		assertNull(stage.findByType(99));
		// The second stage takes its sheets from the static array instead of loading new ones,
		// while its ordinary sprites are new objects.
		Stage second = load(0, 0);
		assertSame(stage.getSprite(1), second.getSprite(1));
		assertNotSame(stage.getSprite(2), second.getSprite(2));
		//both stages hold the sheet, so it is released at the second dispose only
		second.getSprite(1).dispose();
		assertNotNull(second.getSprite(1).properties);
		second.getSprite(1).dispose();
		assertNull(second.getSprite(1).properties);
		// The message is the path without the leading slash that ResourceLoader adds.
		FileNotFoundException missing = assertThrows(FileNotFoundException.class, () -> stage.load("test/missing"));
		assertEquals("test/missing", missing.getMessage());
	}

	@Test
	public void loadClosesTheSpriteListWhenItEndsEarly() throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(resource("test/truncated")));
		out.writeShort(1);
		out.close();
		assertThrows(EOFException.class, () -> stage.load("test/truncated"));
		// Linux-only check: each entry of /proc/self/fd links to a file the process has open, so
		// none may point at the sprite list after the failed load.
		Path list = resource("test/truncated").toPath().toRealPath();
		try(DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for(Path descriptor : descriptors) {
				try {
					assertNotEquals(list, Files.readSymbolicLink(descriptor));
				} catch(IOException closed) {
					//the descriptor of the listing itself
				}
			}
		}
	}

	@Test
	public void selectSheetActivatesTheSheetAtTheIndex() {
		stage.selectSheet(1);
		assertSame(stage.getSprite(1), Stage.getActiveSheet());
		assertEquals(1, Stage.getCurrentIndex());
	}

	@Test
	public void spawnSpriteClonesThenReusesFreedCopiesThatAloneAreClamped() {
		// The prototype's row gave properties[1] the value 2, but the copy reads 6, so that value
		// is not carried over.
		Sprite prototype = stage.getSprite(2);
		Sprite spawned = stage.spawnSprite(prototype);
		assertNotSame(prototype, spawned);
		assertNotSame(prototype.properties, spawned.properties);
		assertEquals(6, spawned.properties[1]);
		assertTrue(stage.isOffStage(spawned));
		assertFalse(stage.isOffStage(prototype));
		// Only the copy is clamped: from x 120, a 4 pixel step right gives 124, but the copy stops
		// at 112, the 128 pixel map width less its 16 pixel width.
		stage.clampSprite(spawned);
		stage.clampSprite(prototype);
		spawned.setState((short) 120, (short) 0, (byte) 1, (byte) 2, true);
		prototype.setState((short) 120, (short) 0, (byte) 1, (byte) 2, true);
		spawned.updateMovement();
		prototype.updateMovement();
		assertEquals(112, spawned.getX());
		assertEquals(124, prototype.getX());
		// The final false frees the copy, so the next spawn of the same prototype reuses it and
		// resets x to the prototype's 124, leaving seven sprites; sprite 5, of another type, gets
		// a new copy.
		spawned.setState((short) 0, (short) 0, (byte) 1, (byte) 0, false);
		assertSame(spawned, stage.spawnSprite(prototype));
		assertEquals(124, spawned.getX());
		assertEquals(7, stage.getSpriteList().size());
		assertNotSame(spawned, stage.spawnSprite(stage.getSprite(5)));
	}

	@Test
	public void hitTestFindsActiveSpritesOnTheCell() {
		// With 16 pixel cells, sprite 2 at 32,32 covers cell 2,2; cell 6,6 (96,96) holds no
		// sprite, and freeing sprite 2 with a final false clears its hit.
		assertTrue(stage.hitTest(2, 2));
		assertFalse(stage.hitTest(6, 6));
		stage.updateSprite(2, (short) 32, (short) 32, (byte) 1, (byte) 0, false);
		assertFalse(stage.hitTest(2, 2));
	}

	@Test
	public void rebuildListsForegroundThenOrdinaryThenBackgroundSprites() {
		// Expected order: foreground sprite 2, then ordinary 0, 1 and 5, then background 4; static
		// sprite 3 is left out.
		stage.rebuildSpriteList();
		assertVisible(2, 0, 1, 5, 4);
		//the second rebuild overwrites the list in place
		stage.updateSprite(1, (short) 16, (short) 0, (byte) 0, (byte) 0, false);
		stage.rebuildSpriteList();
		assertVisible(2, 0, 5, 4);
	}

	@Test
	public void drawOrderSortsByLayerThenYThenXAndMarksOccupiedCells() throws Exception {
		//tiles at 0,96 (layer 1), 96,0 and 56,56 (layer 0); sprite 3 is static and sprite 4 on layer 2
		List<String> expected = Arrays.asList("16,0", "96,0", "56,56", "0,0", "32,32", "80,80", "0,96", "64,16");
		assertEquals(expected, draw(load(0, 2)));
		//the tile at 56,56 lies in four regions and is drawn once
		assertEquals(expected, draw(load(64, 2)));
		// With option 256, y order within each layer runs bottom to top, so 56,56 leads layer 0
		// and 0,96 leads layer 1.
		assertEquals(Arrays.asList("56,56", "16,0", "96,0", "0,96", "80,80", "32,32", "0,0", "64,16"),
				draw(load(0, 2 | 256)));
		Stage grouped = load(0, 2 | 8);
		ObjectGroup group = new ObjectGroup(1);
		// The group member at 40,8 on layer 1 falls between 0,0 and 32,32 because its y of 8 sorts
		// between theirs.
		group.add(member(grouped, 40, 8));
		owner.getGroupManager().getGroups().add(group);
		grouped.updateLayers();
		map.setOccupancy((short) 48, (short) 48, (byte) 2);
		grouped.triggerSprite(3);
		assertEquals(Arrays.asList("16,0", "96,0", "56,56", "0,0", "40,8", "32,32", "80,80", "0,96", "64,16"),
				draw(grouped));
		// After drawing, the cell under sprite 0 reads 1 and under sprite 2 reads 2, while layer-0
		// sprite 1's cell and 48,48 read 0, although setOccupancy wrote 2 at 48,48.
		assertEquals(1, map.getTileState(0, 0, false, (byte) 9, false));
		assertEquals(0, map.getTileState(16, 0, false, (byte) 9, false));
		assertEquals(2, map.getTileState(32, 32, false, (byte) 9, false));
		assertEquals(0, map.getTileState(48, 48, false, (byte) 9, false));
	}

	@Test
	public void updateMovesAfterTheDelayAndResumesWhereTheTimeRanOut() {
		Sprite mover = stage.getSprite(2);
		Sprite faller = stage.getSprite(4);
		// Sprite 2 steps 4 right and then waits its 2 frame delay, so x goes 32, 36, 36, 36, 40;
		// sprite 4 has no delay and falls 4 per update, from 16 to 32; held sprite 5 stays at 80.
		stage.update();
		assertEquals(36, mover.getX());
		assertEquals(2, mover.getFrameDelay());
		stage.update();
		stage.update();
		assertEquals(36, mover.getX());
		stage.update();
		assertEquals(40, mover.getX());
		assertEquals(32, faller.getY());
		assertEquals(80, stage.getSprite(5).getX());
		//without time the loop stops at sprite 0 after counting sprite 2 down, and the next frame starts there
		Session.getInstance().beginFrame(0);
		stage.update();
		stage.update();
		assertEquals(32, faller.getY());
		Session.getInstance().beginFrame(Long.MAX_VALUE);
		stage.update();
		// Once time returns, sprite 4 takes one more step to 36, and sprite 2's delay reads the 1
		// left by the frame that counted it down.
		assertEquals(36, faller.getY());
		assertEquals(1, mover.getFrameDelay());
	}

	@Test
	public void updateAnimationsMovesUnfrozenSpritesAndAdvanceSpritesShowsTheNextFrame() {
		// An aux state of 32 keeps sprite 4 from moving, so only sprite 2 moves to 36 while sprite
		// 4 stays at y 16.
		stage.getSprite(4).auxStates[0] = 32;
		stage.updateAnimations();
		assertEquals(36, stage.getSprite(2).getX());
		assertEquals(16, stage.getSprite(4).getY());
		stage.rebuildSpriteList();
		stage.advanceSprites();
		stage.getSprite(2).draw(g, 0, 0);
		assertEquals(colour(12, 1), (int) g.colours.get("36,32"));
	}

	@Test
	public void sampleTileReadsTheCellStateWhenFadingAndFreedomOtherwise() {
		stage.rebuildSpriteList();
		stage.updateDrawOrder();
		assertEquals(1, stage.sampleTile(112, 0, false));
		assertEquals(1, stage.sampleTile(0, 0, true));
		assertEquals(0, stage.sampleTile(16, 16, false));
		stage.setFade(true, (short) 50, (byte) 10, (byte) 2);
		assertEquals(2, stage.sampleTile(112, 0, false));
		assertEquals(0, stage.sampleTile(0, 0, true));
		assertEquals(1, stage.sampleTile(0, 0, false));
		//in game, a sprite on a cell above 0 fades by one step an update
		stage.updateSprite(2, (short) 112, (short) 0, (byte) 1, (byte) 0, true);
		stage.update();
		stage.getSprite(2).draw(g, 0, 0);
		// The top byte of the recorded colour is its alpha: 245 is 255 less the 10 passed to
		// setFade.
		assertEquals(245, g.colours.get("112,0") >>> 24);
	}

	@Test
	public void focusScrollsTheViewByItsOffsetClampedToTheMap() {
		TileMap.setView(64, 64, (short) 0);
		// The offsets keep the focused sprite 24 pixels in from the view's edge: sprite 2 at 32,32
		// gives a view at 8,8, and sprite 4 at 64,16 gives x 40 with y -8 clamped to 0.
		Bounds position = new Bounds(0, 0, 64, 64);
		position.offsetX = 24;
		position.offsetY = 24;
		stage.setMapTile(position);
		stage.setFocus(2);
		assertEquals(8, stage.getViewX());
		assertEquals(8, stage.getViewY());
		stage.setFocus(4);
		assertEquals(40, stage.getViewX());
		assertEquals(0, stage.getViewY());
		// With no x offset, sprite 5 at 80 would put the view at 80, clamped to 64 (128 map less
		// 64 view); y is 80 - 24 = 56.
		position.offsetX = 0;
		stage.setFocus(5);
		assertEquals(64, stage.getViewX());
		assertEquals(56, TileMap.getOriginY());
		//the active sheet at 0,0 lies in sprite 0's view area, and in sprite 1's once it comes closer
		assertTrue(Stage.isFocusVisible(stage.getSprite(0)));
		// Sprite 1 sits 16 pixels from the sheet, beyond its view range of 8; at x 4 it is within
		// range.
		assertFalse(Stage.isFocusVisible(stage.getSprite(1)));
		stage.updateSprite(1, (short) 4, (short) 0, (byte) 0, (byte) 0, true);
		assertTrue(Stage.isFocusVisible(stage.getSprite(1)));
	}

	@Test
	public void renderDrawsCellsBordersDrawOrderSubordinatesGroupsAndTopLayer() {
		//the 128 pixel map in a 160 pixel view gets borders of 16, and the view sits 5 pixels down the screen
		TileMap.setView(160, 160, (short) 5);
		// Every fill shifts by the 16 pixel border and the 5 pixel screen offset, so cell 0,0
		// lands at 16,21.
		stage.scrollTo(0, 0);
		stage.addSubordinate(member(stage, 2, 2));
		ObjectGroup group = new ObjectGroup(0);
		group.add(member(stage, 4, 4));
		owner.getGroupManager().getGroups().add(group);
		owner.getTopLayer().add(member(stage, 6, 6));
		stage.update();
		stage.render(g);
		// 64 fills for the 8 by 8 cells, 4 for the borders and 11 for drawn objects.
		assertEquals(64 + 4 + 11, g.fills.size());
		assertEquals("16,21", g.fills.get(0));
		assertEquals(0xFF000000, (int) g.colours.get("144,5"));
		// Borders at x 0 and 144 (16 + 128), then at y 5 and 149 (5 + 16 + 128).
		assertEquals(Arrays.asList("0,5", "144,5", "0,5", "0,149"), g.fills.subList(64, 68));
		// After the update, sprite 2 is at 36,32 (drawn at 52,53) and sprite 4 at 64,20 (80,41);
		// the subordinate, group member and top-layer sprites follow at 18,23, 20,25 and 22,27.
		assertEquals(Arrays.asList("32,21", "112,21", "72,77", "16,21", "52,53", "96,101", "16,117", "80,41",
				"18,23", "20,25", "22,27"), g.fills.subList(68, 79));
		// Render must undo every translate and clip it makes.
		assertEquals(0, g.dy);
		assertFalse(g.clipped);
		// The key state hides sprite 2's fill, while tiles such as 56,56 still draw.
		stage.applyKeyState((short) (4 << 4), 255);
		g.fills.clear();
		stage.render(g);
		assertFalse(g.fills.contains("52,53"));
		assertTrue(g.fills.contains("72,77"));
		DebugFlags.drawMapDebug = true;
		stage.render(g);
		DebugFlags.drawMapDebug = false;
		assertEquals(0x80FF0000, (int) g.colours.get("16,21"));
	}

	@Test
	public void shakeSwaysTheViewAndLeavesNoShiftOnceIdle() {
		// The first render shifts the view by 20; rendering until idle must leave no shift behind.
		stage.shake(2, 20, 6, (byte) 1);
		stage.render(g);
		assertEquals(20, TileMap.getShiftX());
		while(!stage.isShakeIdle()) {
			stage.render(g);
		}
		stage.render(g);
		assertEquals(0, TileMap.getShiftX());
		assertEquals(0, TileMap.getShiftY());
		// Held sprite 5 stays at 80 in the update test, but here it moves 4 left once the shake
		// flags are cleared.
		stage.clearShakeFlags();
		stage.update();
		assertEquals(76, stage.getSprite(5).getX());
	}

	@Test
	public void notifyListenerReportsStatesThatApplyStateRestores() {
		Sprite reported = stage.getSprite(4);
		// The report takes id 7 from the row's extra values and lists x, y, the two values and the
		// state bit: 64, 16, 100, 200, 5.
		stage.notifyListener();
		assertEquals(Arrays.asList("7:[64, 16, 100, 200, 5]"), reports);
		stage.updateSprite(4, (short) 0, (short) 0, (byte) 2, (byte) 3, true);
		reported.auxValues[1] = 0;
		reported.auxStates[0] = 0;
		// applyState writes those five numbers back in the same order, undoing the changes made
		// just before.
		stage.applyState(7, new int[] {64, 16, 100, 200, 5});
		assertEquals(64, reported.getX());
		assertEquals(16, reported.getY());
		assertArrayEquals(new int[] {100, 200}, reported.auxValues);
		assertArrayEquals(new int[] {5}, reported.auxStates);
	}

	@Test
	public void updateSpriteSetsItsStateAndTriggerSpriteShowsAHiddenOne() {
		stage.updateSprite(2, (short) 20, (short) 40, (byte) 3, (byte) 1, false);
		Sprite sprite = stage.getSprite(2);
		assertEquals(20, sprite.getX());
		assertEquals(40, sprite.getY());
		assertEquals(3, sprite.getLayer());
		assertTrue(sprite.isFree());
		stage.rebuildSpriteList();
		assertEquals(4, stage.getVisibleCount());
		stage.triggerSprite(3);
		assertEquals(5, stage.getVisibleCount());
	}

	@Test
	public void disposeReleasesTileSetsAndSpawnedSpritesKeepsSheetsAndTellsTheAddin() {
		int[] disposedSets = {0};
		// The null slot adds no dispose, so the count ends at one.
		stage.setTileSets(new TileSet[] {() -> disposedSets[0]++, null});
		Sprite spawned = stage.spawnSprite(stage.getSprite(2));
		Sprite sheet = stage.getSprite(0);
		owner.getGroupManager().getGroups().add(new ObjectGroup(0));
		stage.dispose();
		assertEquals(1, disposedSets[0]);
		assertNull(spawned.properties);
		assertNotNull(sheet.properties);
		assertTrue(owner.getGroupManager().getGroups().isEmpty());
		assertEquals(1, disposedStages);
		// After dispose, update and render still run but draw nothing.
		stage.update();
		stage.render(g);
		assertTrue(g.fills.isEmpty());
	}

	/**
	 * Builds a new 8 by 8 map with 16 pixel cells and three 16 pixel tiles, then loads the sprite
	 * list into a new stage; regionSize and options pass to TileMap unchanged.
	 */
	private Stage load(int regionSize, int options) throws Exception {
		byte[][] cells = new byte[8][8];
		cells[0][7] = 3;
		cells[7][0] = 1;
		MapTile[] tiles = {tile(0, 96, 1), tile(96, 0, 0), tile(56, 56, 0)};
		map = new TileMap((short) 16, (short) 16, cells, tiles, (short) regionSize, options);
		owner = new GameContext(1);
		Stage stage = new Stage(owner, (id, state) -> reports.add(id + ":" + Arrays.toString(state)));
		stage.setMap(map);
		stage.load("test/sprites");
		stage.scrollTo(0, 0);
		return stage;
	}

	/**
	 * Makes the calls a frame needs before render (rebuild, then draw order) and returns the fills
	 * recorded.
	 */
	private List<String> draw(Stage stage) {
		g.fills.clear();
		stage.rebuildSpriteList();
		stage.updateDrawOrder();
		stage.render(g);
		return g.fills;
	}

	private void assertVisible(int... indices) {
		// Compares the visible list in order and by identity.
		assertEquals(indices.length, stage.getVisibleCount());
		for(int i = 0; i < indices.length; i++) {
			assertSame(stage.getSprite(indices[i]), stage.getSpriteSheetList().get(i));
		}
	}

	//a visible and active 8 by 8 sprite without animation, outside the stage's list
	private static Sprite member(Stage stage, int x, int y) {
		Sprite sprite = new Sprite();
		sprite.attach(stage);
		// Row fields as in writeData: layer 1, 8 by 8, no movement, type -1, flags 4 | 8.
		sprite.load(new short[] {0, 0, (short) x, (short) y, 1, 8, 8, 0, 0, 0, -1}, new int[] {4 | 8});
		sprite.init();
		return sprite;
	}

	private static MapTile tile(int x, int y, int layer) {
		return new MapTile((short) x, (short) y, (short) 16, (short) 16, (short) layer, 0xFF0000FF);
	}

	private static int colour(int type, int frame) {
		// Opaque colour with the type in the second byte and the frame in the lowest, so each pair
		// is distinct; colour(12, 1) is 0xFF000C01.
		return 0xFF000000 | type << 8 | frame;
	}

	private static File resource(String path) throws Exception {
		// Resolves against the class-path root, where ResourceLoader.open looks, and creates the
		// parent folders so the output stream can open.
		File file = new File(new File(StageTest.class.getResource("/").toURI()), path);
		file.getParentFile().mkdirs();
		return file;
	}

	//logs where each visible rectangle is filled, translation included, and its last colour there
	private static class Recorder implements Graphics {
		List<String> fills = new ArrayList<>();
		Map<String, Integer> colours = new HashMap<>();
		int dy;
		int colour;
		int alpha = 255;
		boolean clipped;

		public void translate(int x, int y) {
			// Only y is tracked; every fill key adds dy, so translated draws are logged at screen
			// positions.
			dy += y;
		}

		public void setColor(int argb) {
			colour = argb;
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		public void fillRect(int x, int y, int width, int height) {
			// Fills made at alpha 0 are not recorded.
			if(alpha > 0) {
				fills.add(x + "," + (y + dy));
				colours.put(x + "," + (y + dy), colour);
			}
		}

		public void setClip(int x, int y, int width, int height) {
			clipped = true;
		}

		public void resetClip() {
			clipped = false;
		}
	}
}
