/*
 * Builds a 256 by 192 pixel tile map with a wall, a pond and three map tiles, then adds a moving
 * bird in its own object group and loads the stage from the sprite list. It runs 40 frames of
 * update and render into a 160 by 120 AWT image, prints the stage's counts and positions, disposes
 * the stage and writes the image as a PNG. The view size is static and sizes the image, so it is
 * set before anything else.
 */
package com.fennorix.example;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.base.geom.shape.Bounds;
import com.fennorix.engine.core.Session;
import com.fennorix.engine.world.group.ObjectGroup;
import com.fennorix.engine.world.map.MapTile;
import com.fennorix.engine.world.map.TileMap;
import com.fennorix.engine.world.stage.GameContext;
import com.fennorix.engine.world.stage.Stage;
import com.fennorix.engine.world.stage.sprite.Sprite;
import com.fennorix.engine.world.stage.sprite.SpriteSheet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Runs a stage as a game would: loads a sprite list, plays some frames and writes the last one to a PNG.
 * <p>Arguments: the sprite list's class-path resource (default <code>stage/sprites</code>) and the PNG's path
 * (default <code>target/stage.png</code>).
 */
public class StageExample {

	public static void main(String[] args) throws Exception {
		String spriteList = args.length > 0? args[0] : "stage/sprites";
		String png = args.length > 1? args[1] : "target/stage.png";
		TileMap.setView(160, 120, (short) 0);
		//16 by 12 cells of 16 pixels: a wall (state 2) and a pond (state 1) that the sprites fade on
		byte[][] cells = new byte[12][16];
		// Cells are indexed by row first, so this fills row 6, columns 8 to 12: five wall cells at
		// pixel y 96 to 111.
		for(int column = 8; column <= 12; column++) {
			cells[6][column] = 2;
		}
		// Pond cells at row 4, columns 4 and 5, which covers pixels x 64 to 95 and y 64 to 79.
		cells[4][4] = 1;
		cells[4][5] = 1;
		MapTile[] tiles = {
			new MapTile((short) 16, (short) 16, (short) 16, (short) 32, (short) 1, 0xFF106010), //tree
			new MapTile((short) 208, (short) 144, (short) 32, (short) 32, (short) 0, 0xFF6060A0), //house
			new MapTile((short) 96, (short) 160, (short) 16, (short) 16, (short) 1, 0xFF909090), //rock
		};
		// With 64-pixel regions the map splits into 4 columns by 3 rows, so 12 regions, each
		// listing the tiles that intersect it.
		TileMap map = new TileMap((short) 16, (short) 16, cells, tiles, (short) 64, 0);
		GameContext game = new GameContext(1);
		Session.getInstance().setGameDataAddin(() -> System.out.println("add-in: stage disposed"));
		Stage.setSheets(new SpriteSheet[1]);
		Stage stage = new Stage(game, (id, state) ->
				System.out.println("listener: sprite " + id + " reports " + Arrays.toString(state)));
		//a bird flying over the stage in an object group of its own
		Sprite bird = game.createSprite((short) 0);
		bird.attach(stage);
		// Starts at 100,20 with an 8 by 8 size, move type 2 (right) and a step of 1. Flags 4 and 8
		// make it visible and active, and with only one priority it has no states and no values.
		bird.load(new short[] {0, 0, 100, 20, 2, 8, 8, 2, 1, 0, -1}, new int[] {4 | 8});
		// Must follow attach, because init reads the animation loader through the stage's owner.
		bird.init();
		ObjectGroup flock = new ObjectGroup(2);
		flock.add(bird);
		game.getGroupManager().getGroups().add(flock);
		stage.setMap(map);
		//the focus sits in the middle of the view
		Bounds position = new Bounds(0, 0, 160, 120);
		// 72 and 52 are half the view's width and height less 8.
		position.offsetX = 72;
		position.offsetY = 52;
		stage.setMapTile(position);
		stage.load(spriteList);
		stage.setFocus(0);
		stage.setFade(true, (short) 50, (byte) 16, (byte) 3);
		stage.shake(0, 4, 6, (byte) 2);
		System.out.println("loaded " + stage.getSpriteList().size() + " sprites, view at " + stage.getViewX() + ","
				+ stage.getViewY());
		BufferedImage image = new BufferedImage(TileMap.getViewWidth(), TileMap.getViewHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D awt = image.createGraphics();
		Graphics g = new AwtGraphics(awt);
		for(int frame = 0; frame < 40; frame++) {
			// Each frame gets a 16 ms budget, measured from this call.
			Session.getInstance().beginFrame(16000000L);
			stage.update();
			stage.render(g);
		}
		Sprite focus = stage.getFocus();
		System.out.println("after 40 frames: " + stage.getVisibleCount() + " sprites visible, focus at "
				+ focus.getX() + "," + focus.getY() + ", view at " + stage.getViewX() + "," + stage.getViewY()
				+ ", shake idle: " + stage.isShakeIdle());
		System.out.println("hitTest(11, 8) on the crate: " + stage.hitTest(11, 8) + ", hitTest(0, 0) on grass: "
				+ stage.hitTest(0, 0));
		System.out.println("sprites of type 2: " + stage.countByType(2));
		stage.notifyListener();
		stage.dispose();
		awt.dispose();
		ImageIO.write(image, "png", new File(png));
		System.out.println("wrote " + png);
	}

	//the game's Graphics over AWT
	private static class AwtGraphics implements Graphics {

		private Graphics2D g;
		private int colour;
		/**
		 * Starts opaque, so setColor alone keeps the colour's own alpha.
		 */
		private int alpha = 255;

		AwtGraphics(Graphics2D g) {
			this.g = g;
		}

		public void translate(int x, int y) {
			g.translate(x, y);
		}

		public void setColor(int argb) {
			colour = argb;
			apply();
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
			apply();
		}

		public void fillRect(int x, int y, int width, int height) {
			g.fillRect(x, y, width, height);
		}

		public void setClip(int x, int y, int width, int height) {
			g.setClip(x, y, width, height);
		}

		public void resetClip() {
			g.setClip(null);
		}

		private void apply() {
			// Scales the colour's alpha byte by the opacity: alpha 0x80 at opacity 128 gives 0x80
			// * 128 / 255 = 64, so 0x40.
			g.setColor(new Color((colour >>> 24) * alpha / 255 << 24 | colour & 0xFFFFFF, true));
		}
	}
}
