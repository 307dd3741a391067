package com.fennorix.engine.world.stage.sprite;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.api.lifecycle.Disposable;
import com.fennorix.base.geom.shape.Bounds;
import com.fennorix.engine.util.Bits;
import com.fennorix.engine.world.map.TileMap;
import com.fennorix.engine.world.stage.Stage;

import java.util.Arrays;

/**
 * A sprite on a stage, drawn as a rectangle in the colours of its animation.
 * <p>Properties: 0 key, 1 UID, 2 x, 3 y, 4 layer, 5 width, 6 height, 7 move type (0 still, 1 up, 2 right, 3 down,
 * 4 left), 8 step, 9 move delay, 10 type and animation id, 11 view range, 24 registered id, 25 and on the indices of
 * the properties in its state snapshot.
 */
public class Sprite implements Disposable, Cloneable {

	/**
	 * Indexed as the class comment lists. Load keeps the caller's array rather than a copy.
	 */
	public short[] properties;
	public int[] auxValues;
	public int[] auxStates;
	/**
	 * 4 visible, 8 active.
	 */
	private int flags;
	//rows: the indices of the snapshot's properties, then whether values and states are present
	private byte[][] auxLayout;
	private Stage stage;
	private int[] animation;
	private short frame;
	private short frameDelay;
	private int opacity;
	private boolean clamped;
	//the position noted at the start of an update
	private short lastX;
	private short lastY;
	/**
	 * Cached and dropped whenever the position changes.
	 */
	private Bounds viewArea;

	public void attach(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Loads the sprite's row of the sprite list.
	 * @param values The sprite's properties.
	 * @param priorities The flags, the state bits and then the sprite's values.
	 */
	public void load(short[] values, int[] priorities) {
		properties = values;
		// Priorities must hold at least the flags.
		flags = priorities[0];
		auxStates = priorities.length > 1? new int[] {priorities[1]} : null;
		// {12, 3, 7, 9} gives flags 12, states {3} and values {7, 9}.
		auxValues = priorities.length > 2? Arrays.copyOfRange(priorities, 2, priorities.length) : null;
		// Comes last, since layout reads auxValues and auxStates.
		auxLayout = layout();
	}

	/**
	 * Starts the sprite's animation from frame 0, opaque and without delay.
	 */
	public void init() {
		frame = 0;
		frameDelay = 0;
		opacity = 255;
		// Needs attach first. It is null if property 10's animation is not loaded, and the sprite
		// is then drawn grey.
		animation = stage.getOwner().getAnimationLoader().get(properties[10]);
	}

	public void activate() {
		flags |= 8;
	}

	public boolean checkFlag(int flag) {
		return Bits.isSet(flags, flag);
	}

	public void clearFlag(int flag) {
		flags &= ~flag;
	}

	/**
	 * @return <code>true</code> if the state bit is set, <code>false</code> otherwise or without states.
	 */
	public boolean checkState(int state) {
		return auxStates != null && Bits.isSet(auxStates[0], state);
	}

	public short getX() {
		return properties[2];
	}

	public short getY() {
		return properties[3];
	}

	public short getLayer() {
		return properties[4];
	}

	public byte[][] getAuxLayout() {
		return auxLayout;
	}

	/**
	 * @return <code>true</code> if the sprite is not active, <code>false</code> otherwise.
	 */
	public boolean isFree() {
		return !checkFlag(8);
	}

	/**
	 * @return <code>true</code> if the sprite has the same key and type as this one, <code>false</code> otherwise.
	 */
	public boolean matches(Sprite sprite) {
		// Position and all other properties are ignored.
		return properties[0] == sprite.properties[0] && properties[10] == sprite.properties[10];
	}

	/**
	 * Makes this sprite a copy of the specified one that shares no array with it.
	 */
	public void copyFrom(Sprite sprite) {
		properties = sprite.properties.clone();
		auxValues = sprite.auxValues == null? null : sprite.auxValues.clone();
		auxStates = sprite.auxStates == null? null : sprite.auxStates.clone();
		// Built from the copied arrays, so it is not shared with the source.
		auxLayout = layout();
		flags = sprite.flags;
		stage = sprite.stage;
		animation = sprite.animation;
		frame = sprite.frame;
		frameDelay = sprite.frameDelay;
		opacity = sprite.opacity;
		clamped = sprite.clamped;
		// Recomputed from the copied position when next asked.
		viewArea = null;
	}

	/**
	 * @return A copy of this sprite that shares no array with it.
	 */
	@Override
	public Object clone() {
		try {
			// The shallow copy's arrays are replaced by copyFrom.
			Sprite copy = (Sprite) super.clone();
			copy.copyFrom(this);
			return copy;
		} catch(CloneNotSupportedException e) {
			// Not reached, as Sprite implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	/**
	 * @param clamped <code>true</code> if the sprite's moves are to stay inside its stage's map.
	 */
	public void setClamped(boolean clamped) {
		this.clamped = clamped;
	}

	/**
	 * @return <code>true</code> if the sprite is active and overlaps the specified area, <code>false</code> otherwise.
	 */
	public boolean hits(short x, short y, short width, short height) {
		// An inactive sprite never hits.
		return checkFlag(8) && new Bounds(getX(), getY(), properties[5], properties[6]).intersects(x, y, width, height);
	}

	/**
	 * Sets the sprite's position, layer, move type and whether it is active.
	 */
	public void setState(short x, short y, byte layer, byte moveType, boolean active) {
		properties[2] = x;
		properties[3] = y;
		properties[4] = layer;
		properties[7] = moveType;
		// Only flag 8 changes; the other flags are kept.
		flags = active? flags | 8 : flags & ~8;
		viewArea = null;
	}

	/**
	 * Makes the sprite visible and starts its animation from frame 0.
	 */
	public void trigger() {
		// The frame delay is kept.
		flags |= 4;
		frame = 0;
	}

	/**
	 * @return The sprite's rectangle widened by its view range on each side.
	 */
	public Bounds getViewArea() {
		if(viewArea == null) {
			// Without property 11 the range is 0. At 100,20 of 8 by 8, range 4 gives 96,16 of 16
			// by 16.
			int range = properties.length > 11? properties[11] : 0;
			viewArea = new Bounds(getX() - range, getY() - range, properties[5] + 2 * range, properties[6] + 2 * range);
		}
		return viewArea;
	}

	/**
	 * Drops the cached view area, so it is computed anew.
	 */
	public void invalidatePosition() {
		viewArea = null;
	}

	/**
	 * @return <code>true</code> if the sprite is its stage's focus, <code>false</code> otherwise.
	 */
	public boolean isForcedVisible() {
		// False once the sprite is detached or disposed.
		return stage != null && stage.getFocus() == this;
	}

	/**
	 * Notes the position at the start of an update.
	 */
	public void beginUpdate() {
		// Must come before the movement, so endUpdate can tell a move.
		lastX = getX();
		lastY = getY();
	}

	/**
	 * Moves the sprite one step in the direction of its move type.
	 */
	public void updateMovement() {
		int x = getX();
		int y = getY();
		// Any other move type returns before the position or the cache is touched.
		switch(properties[7]) {
			case 1:
				y -= properties[8];
				break;
			case 2:
				x += properties[8];
				break;
			case 3:
				y += properties[8];
				break;
			case 4:
				x -= properties[8];
				break;
			default:
				return;
		}
		// Keeps the whole sprite inside the map: width 256 and sprite width 8 turn x 252 into 248.
		// A map smaller than the sprite pins it to 0.
		if(clamped) {
			TileMap map = stage.getMap();
			x = Math.max(0, Math.min(x, map.getWidth() - properties[5]));
			y = Math.max(0, Math.min(y, map.getHeight() - properties[6]));
		}
		// Unclamped positions wrap beyond the short range.
		properties[2] = (short) x;
		properties[3] = (short) y;
		viewArea = null;
	}

	/**
	 * Ends an update: after a move the sprite waits its move delay and shows its next frame.
	 */
	public void endUpdate() {
		// Standing still leaves both the delay and the frame.
		if(getX() != lastX || getY() != lastY) {
			frameDelay = properties[9];
			advanceFrame();
		}
	}

	public short getFrameDelay() {
		return frameDelay;
	}

	/**
	 * Counts the frame delay down by one.
	 */
	public void countDown() {
		// Never goes below 0.
		if(frameDelay > 0) {
			frameDelay--;
		}
	}

	/**
	 * Shows the next frame of the animation, starting over after the last one.
	 */
	public void advanceFrame() {
		if(animation != null) {
			// With 4 frames, frame 3 goes to 0. An animation of length 0 throws
			// ArithmeticException here.
			frame = (short) ((frame + 1) % animation.length);
		}
	}

	/**
	 * Fades the sprite on a cell whose state (objects ignored) is above 0, and back to opaque elsewhere.
	 * @param scale The opacity on such cells, as a part of 255.
	 * @param step The change of opacity per update in game.
	 * @param limit The highest cell state read.
	 * @param inGame <code>true</code> to fade by steps, <code>false</code> to take the target at once.
	 */
	public void applyFade(TileMap map, float scale, byte step, byte limit, boolean inGame) {
		// Reads the cell under the top-left corner, in pixels. A scale of 0.5 gives (int) 127.5 =
		// 127.
		int target = map.getTileState(getX(), getY(), false, limit, true) > 0? (int) (255 * scale) : 255;
		if(!inGame) {
			opacity = target;
		} else if(opacity < target) {
			opacity = Math.min(target, opacity + step);
		} else {
			opacity = Math.max(target, opacity - step);
		}
	}

	/**
	 * Draws the sprite as a rectangle in its frame's colour, grey without animation, at its opacity.
	 */
	public void draw(Graphics g, int stageX, int stageY) {
		int colour = animation != null? animation[frame] : 0xFF808080;
		// The opacity replaces the frame colour's own alpha.
		g.setColor(opacity << 24 | colour & 0xFFFFFF);
		g.fillRect(getX() - stageX, getY() - stageY, properties[5], properties[6]);
	}

	/**
	 * Draws the sprite if it is visible (flag 4).
	 */
	public void drawAttached(Graphics g, int stageX, int stageY) {
		// Only the visible flag is checked, not the active one.
		if(checkFlag(4)) {
			draw(g, stageX, stageY);
		}
	}

	@Override
	public void dispose() {
		// Any later call that reads properties throws.
		properties = null;
		auxValues = null;
		auxStates = null;
		auxLayout = null;
		animation = null;
		stage = null;
		viewArea = null;
	}

	private byte[][] layout() {
		// Properties from index 25 on, each cast to byte: 27 properties give 2 indices, 25 or
		// fewer give none.
		byte[] indices = new byte[Math.max(0, properties.length - 25)];
		for(int i = 0; i < indices.length; i++) {
			indices[i] = (byte) properties[25 + i];
		}
		// The empty rows only mark that values or states are present; null means absent.
		return new byte[][] {indices, auxValues != null? new byte[0] : null, auxStates != null? new byte[0] : null};
	}
}
