package com.fennorix.engine.world.stage;

import com.fennorix.api.graphics.Graphics;
import com.fennorix.api.lifecycle.Disposable;
import com.fennorix.base.geom.shape.Bounds;
import com.fennorix.engine.core.Session;
import com.fennorix.engine.debug.DebugFlags;
import com.fennorix.engine.render.RenderLayer;
import com.fennorix.engine.util.Bits;
import com.fennorix.engine.world.group.GroupManager;
import com.fennorix.engine.world.group.ObjectGroup;
import com.fennorix.engine.world.map.MapTile;
import com.fennorix.engine.world.map.TileMap;
import com.fennorix.engine.world.stage.sprite.Sprite;
import com.fennorix.engine.world.stage.sprite.SpriteList;
import com.fennorix.engine.world.stage.sprite.SpriteSheet;
import com.fennorix.engine.world.stage.sprite.StaticSprite;
import com.fennorix.engine.world.tiles.TileSet;
import com.fennorix.platform.collection.ObjectMap;
import com.fennorix.platform.resource.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@code Stage} represents a work area for sprites:
 * <ul>
 *   <li>A stage contains a {@link TileMap} on which sprites are placed at specific locations.
 *   <li>Sprites, map tiles and object groups are drawn in a sorted draw order.
 * </ul>
 * <p>Please note that a stage stores references to the sprites placed on it. If it's required to discard a stage, do not forget to release those references.
 *
 */
public class Stage implements Disposable {

	private static SpriteSheet currentSheet;
	private static SpriteSheet[] sheets;
	//the number of the current sprite sheet
	private static short currentIndex;
	private static int markerCounter = 0;
	
	//==================================================================================================================
	// locals 
	//==================================================================================================================
	//fading sprites
	private boolean fading;
	private float fadeScale;
	private byte fadeStep;
	private byte fadeLimit;
	private ObjectMap sprites;
	private TileSet[] overlays;
	private TileMap map;
	private Sprite[] spriteArray; //pre-defined sprites
	private ArrayList spriteList; //all sprites
	private SpriteList sortedSprites; //currently active and visible sprites
	private ArrayList subordinates;
	private int visibleCount;
	//screen focus
	private Sprite focus;
	//draw order from back to front: negative values are map tiles, values below 10000 sprites, the rest object groups
	private ArrayList drawOrder;
	//shaking 
	private float shakeAmount;
	private byte shakeTime;
	private byte shakeDuration;
	private byte shakeCounter;
	private float shakeStrength;
	private byte shakeType;
	//other important fields
	private GameContext owner;
	private StageListener listener;
	private int cursor; //the iteration cursor. If set to some value >= 0, an incomplete iteration is in progress
	//the object groups of this stage
	private GroupManager spriteGroups;
	//render layers: 0 map, 1 map tiles, 2 sprites, 3 object groups
	private RenderLayer[] layers;
	//the list of object groups of this stage
	private ArrayList objectList;
	private boolean disposed;
	
	//==================================================================================================================
	// methods 
	//==================================================================================================================
	
	public Stage(GameContext owner, StageListener listener) {
		this.owner = owner;
		this.listener = listener;
		cursor = -1;
		spriteGroups = owner.getGroupManager();
		layers = new RenderLayer[4];
		for(int i = 0; i < 4; i++) {
			layers[i] = new RenderLayer();
		}
		objectList = spriteGroups.getGroups();
		disposed = false;
	}
	
	/**
	 * Provides access to the owner of this stage.
	 * @return The <code>GameContext</code> of this stage.
	 */
	public final GameContext getOwner() {
		return owner;
	}
	
	/**
	 * Loads all sprites listed in the specified file.
	 * @param spriteListPath The path of the file that lists the sprites of this stage.
	 * @throws java.io.IOException If an unexpected I/O exception occurs while loading the sprites.
	 */
	public final void load(String spriteListPath) throws IOException {
		//load the sprites list
		DataInputStream in = new DataInputStream(ResourceLoader.open(spriteListPath));
		try {
			//read the total number of sprites...
			short count = in.readShort();
			//now initialize the sprite runtime data
			spriteList = new ArrayList();
			sortedSprites = new SpriteList(count);
			spriteArray = new Sprite[count];
			//the sub-sprites of the sprite list are collected first
			short[][] subSprites = new short[count][];
			int[][] priorities = new int[count][];
			//... in order to allow preloading the relevant animations
			for(int i = 0; i < count; i++) {
				//the number of sub-sprites
				short subCount = in.readShort();
				subSprites[i] = new short[subCount];
				//and their values
				for(int j = 0; j < subCount; j++) {
					subSprites[i][j] = in.readShort();
				}
				//the number of priorities
				short prioCount = in.readShort();
				priorities[i] = new int[prioCount];
				//and their actual values
				for(int j = 0; j < prioCount; j++) {
					priorities[i][j] = in.readInt();
				}
				// Each sprite entry needs at least one sub-sprite value, because element 0 is the key
				// used to create the sprite.
				short key = subSprites[i][0];
				//if the index lies within the array of sprite sheets...
				if(i < sheets.length) {
					//...and the entry is 'null' (meaning there's no actual sheet instance)...
					if(sheets[i] == null) {
						//...create the sprite sheet and store it...
						spriteArray[i] = owner.createSprite(key);
						sheets[i] = (SpriteSheet) spriteArray[i];
						//...and make the first sheet the active one
						currentSheet = sheets[0];
					} 
					//..if the entry is not 'null', but an actual sheet instance already exists...
					else {
						//...reuse the already existing instance...
						spriteArray[i] = sheets[i];
						//... and raise the number of references to it
						sheets[i].addReference();
					}
				} 
				//...otherwise the sprite is simply created
				else {
					spriteArray[i] = owner.createSprite(key);
				}
				//...and finally attach the newly created sprite to this stage.
				spriteArray[i].attach(this);
			}
			//now preload all animations of the collected sprites
			short[] animationIds = collectAnimationIds(subSprites);
		
			// Animations are preloaded before any sprite loads its sub-sprites, which is why the file
			// is read fully into subSprites and priorities first.
			owner.getAnimationLoader().preload("animation/", animationIds);
		
			//now go through the sprites array again to load the sub-sprites...
			for(int i = 0; i < spriteArray.length; i++) {
				//...only for sprites whose properties are not loaded yet...
				Sprite sprite = spriteArray[i];
				// Shared sheets loaded by an earlier stage already have properties, so they are not
				// reloaded. They are still re-initialised below.
				if(sprite.properties == null) {
					sprite.load(subSprites[i], priorities[i]);
					if(sprite.checkFlag(32)) {
						if(sprites == null) {
							sprites = new ObjectMap();
						}
						// Sprites with flag 32 are registered under properties[24], the id that
						// notifyListener reports and applyState looks up.
						sprites.put(sprite.properties[24], sprite);
					}
				}
				//initialize the sprite
				sprite.init();
			}
			//finally initialize the draw hierarchy
			drawOrder = new ArrayList(spriteArray.length + map.getTiles().length);
		} finally {
			//release allocation resources
			in.close();
		}
		// Predefined sprites take indices 0 to count-1 of spriteList, in file order, matching
		// their positions in spriteArray.
		for(Sprite sprite : spriteArray) {
			sprite.activate();
			this.spriteList.add(sprite);
		}
	}
	
	/**
	 * Sets the specified sprite sheet as active one.
	 * @param index The numeric position of the sheet in the corresponding array.
	 */
	public final void selectSheet(int index) {
		// The sheet is taken from spriteList, not from the static sheets array, so the index must
		// refer to a SpriteSheet within the predefined range.
		currentSheet = (SpriteSheet) spriteList.get(index);
		currentIndex = (short) index;
	}
	
	/**
	 * Assigns the specified list of sprite sheets.
	 * @param spriteSheets The array of sprite sheets to be assigned.
	 */
	public static void setSheets(SpriteSheet[] spriteSheets) {
		sheets = spriteSheets;
	}
	
	/**
	 * Fetches the array of stored sprite sheets.
	 * @return The array of sprite sheets.
	 */
	public static SpriteSheet[] getSheets() {
		return sheets;
	}
	
	/**
	 * Fetches the index of the currently used sprite sheet within the corresponding array.
	 * @return The index of the currently active sprite sheet.
	 */
	public static short getCurrentIndex() {
		return currentIndex;
	}
	
	/**
	 * Sets the index of the currently active sprite sheet.
	 * @param current The index of the sprite sheet to be set as current.
	 */
	public static void setCurrentIndex(short current) {
		currentIndex = current;
	}
	
	/**
	 * Applies the specified state to the render layers selected by the lower four bits of the guards; the upper four
	 * bits select the mask of each layer.
	 * @param guards The bits selecting the layers.
	 * @param state The state to be set on the selected layers.
	 */
	public final void applyKeyState(short guards, int state) {
		for(int i = 0; i < 4; i++) {
			// Bits 0 to 3 of guards choose which layers get the state. Bits 4 to 7 clear a layer's
			// mask to 0, and a clear bit resets the mask to -1. The mask is rewritten on every
			// layer on each call.
			if(Bits.isSet(guards, 1 << i)) {
				layers[i].setState(state);
			}
			layers[i].setMask(Bits.isSet(guards, (1 << i) << 4)? 0 : -1);
		}
	}

	/**
	 * Get the current x position of this stage's {@link TileMap}'s view.
	 * @return The map view's x coordinate.
	 */
	public final short getViewX() {
		return map.getViewX();
	}
	
	/**
	 * Get the current y position of this stage's {@link TileMap}'s view.
	 * @return The map view's y coordinate.
	 */
	public final short getViewY() {
		return map.getViewY();
	}

	/**
	 * Get or create a sprite (instance) that matches the specified sprite.
	 * @param sprite The prototype sprite which a sprite instance is returned for. 
	 * @return The first unused sprite that matches the specified one or, if there is none, a clone
	 * of the prototype sprite, added to the list of sprites.
	 */
	public final Sprite spawnSprite(Sprite sprite) {
		//try to reuse an existing sprite first
		for(int i = spriteArray.length; i < spriteList.size(); i++) {
			Sprite current = (Sprite) spriteList.get(i);
			//reuse criteria: The sprite must be unused and match the sprite which a copy is needed for
			if(current.isFree() && sprite.matches(current)) {
				current.copyFrom(sprite);
				//reset the sprite UID to its current stage index
				current.properties[1] = (short) i; 
				return current;
			}
		}
		//a copy of the sprite needs to be made in order to keep the original untouched
		Sprite ret = (Sprite) sprite.clone();
		//assign the current stage index to the sprite UID
		ret.properties[1] = (short) spriteList.size(); 
		spriteList.add(ret);
		return ret;
	}
	
	/**
	 * Clamps a sprite if it is not one of the stage's pre-defined sprites.
	 * @param sprite The sprite to be clamped.
	 */
	public final void clampSprite(Sprite sprite) {
		// A UID at or above spriteArray.length marks a sprite spawned at runtime, because load()
		// fills indices 0 to length-1 with the predefined sprites.
		if(sprite.properties[1] >= spriteArray.length) {
			sprite.setClamped(true);
		}
	}
	
	/**
	 * Checks whether the specified sprite is "off-stage" or not.
	 * @param sprite The sprite to be checked.
	 * @return <code>true</code> if the specified sprite has an UID higher than the ones of its stage's pre created 
	 * sprites, <code>false</code> otherwise.
	 */
	public final boolean isOffStage(Sprite sprite) {
		return sprite.properties[1] >= spriteArray.length;
	}
	
	/**
	 * Adds the specified sprite as a subordinate to this stage. Subordinates are drawn after the remaining
	 * sprites.
	 * @param sprite The subordinate to be added.
	 */
	public final void addSubordinate(Sprite sprite) {
		if(subordinates == null) {
			subordinates = new ArrayList();
		}
		subordinates.add(sprite);
	}
	
	/**
	 * Removes the specified subordinate from the list of subordinates.
	 * @param sprite The subordinate to be removed.
	 */
	public final void removeSubordinate(Sprite sprite) {
		if(subordinates != null) {
			subordinates.remove(sprite);
		}
	}
	
	/**
	 * Checks whether the given column and row hit any sprite on this stage.
	 * @param viewColumn The column to be hit tested
	 * @param viewRow The row to be hit tested
	 * @return <code>true</code> if the column and row hit any sprite on this stage, <code>false</code> otherwise.
	 */
	public final boolean hitTest(int viewColumn, int viewRow) {
		short tileWidth = map.getTileWidth();
		short tileHeight = map.getTileHeight();
		//calculate the map's column and row, aligned to the tile grid
		short mapColumn = (short) (viewColumn * tileWidth);
		short mapRow = (short) (viewRow * tileHeight);
		int i = spriteList.size();
		// Spawned sprites, which sit at the end of the list, are tested first. The loop stops at
		// the first hit.
		while(--i >= 0) {
			Sprite obstacle = (Sprite) spriteList.get(i);
			if(obstacle != null && obstacle.hits(mapColumn, mapRow, tileWidth, tileHeight)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates the draw order of this stage. The list of {@link #drawOrder} is cleared 
	 * and refilled. Thereby the clipped elements will be excluded.
	 */
	public final void updateDrawOrder() {
		drawOrder.clear();
		int x = TileMap.getOriginX() + TileMap.getShiftX() - TileMap.getBorderX();
		int y = TileMap.getOriginY() + TileMap.getShiftY() - TileMap.getBorderY();
		int width = TileMap.getViewWidth();
		int height = TileMap.getViewHeight();
		//collect the map's tiles first...
		MapTile[] tiles = map.getTiles();
		//check for bounded tile areas
		Bounds[] tileBounds = map.getTileBounds();
		if(tileBounds != null) {
			// Incrementing the marker invalidates every tile's drawMarker from the previous
			// update, so a tile listed under several bounds is inserted at most once per call
			// without clearing any flags.
			markerCounter++;
			short[][] dependencies = map.getBoundTileIndices();
			for(int i = 0; i < tileBounds.length; i++) {
				//first of all do a simple hit test in order to reduce the options to be checked for...
				if(tileBounds[i].intersects(x, y, width, height)) {
					short[] tileDependencies = dependencies[i];
					// The bounds act as a coarse filter. Only tiles listed under a bound that
					// intersects the view are tested individually.
					for(int j = tileDependencies.length - 1; j >= 0; j--) {
						short currentTileID = tileDependencies[j];
						MapTile tile = tiles[currentTileID];
						//check each tile only once per update
						if(tile.drawMarker != markerCounter) {
							tile.drawMarker = markerCounter;
							if(tile.intersects(x, y, width, height)) {
								//insert the current tile...
								insertSorted(tile.getX(), tile.getY(), tile.getLayer(), (short) (-currentTileID - 1)/*depth*/);
							}
						}
					}
				}
			}
		} else {		
			for(int i = tiles.length - 1; i >= 0; i--) {
				MapTile tile = tiles[i];
				//..for all tiles...
				if(tile.intersects(x, y, width, height)) {
					//..place it on the list that needs to be drawn
					insertSorted(tile.getX(), tile.getY(), tile.getLayer(), (short) (-i - 1)/*depth*/);
				}
			}
		}
		//now collect the sprites...
		for(int i = visibleCount - 1; i >= 0; i--) {
			Sprite sprite = (Sprite) sortedSprites.get(i);
			short spriteX = sprite.getX();
			short spriteY = sprite.getY();
			// Sprites with flag 16 that are not StaticSprites are drawn and mark their tile as
			// occupied. All others, including StaticSprites, clear their tile's occupancy.
			if(sprite.checkFlag(16) && !(sprite instanceof StaticSprite)) {
				// Sprites whose position lies outside the map are neither drawn nor allowed to
				// write occupancy.
				if(spriteX >= 0 && spriteY >= 0 && spriteX < map.getWidth() && spriteY < map.getHeight()) {
					//retrieve this sprite's visual layer
					short layer = sprite.getLayer();
					//...and insert it in the draw sequence
					insertSorted(spriteX, spriteY, layer, sprite.properties[1]/*depth*/);
					if(sprite.checkFlag(1)) {
						// A passable sprite (flag 1) marks its tile with 0 on layers 0, 99 or 100
						// and above, and with 1 on any other layer. A sprite without flag 1 marks
						// its tile with 2.
						int occupancy = layer == 0 || layer == 99 || layer >= 100? 0 : 1;
						map.setOccupancy(spriteX, spriteY, (byte) occupancy);
					} else {
						//block this sprite's current tile
						map.setOccupancy(spriteX, spriteY, (byte) 2);
					}
				}
			} else {
				//free sprite's current tile
				map.setOccupancy(spriteX, spriteY, (byte)0);
			}
		}
		//finally collect all the object groups
		if(map.hasOption(8)) {
			// The margin is four tiles for tiles narrower than 32, otherwise a fixed 64. For
			// example, 16-pixel tiles give 64 and 8-pixel tiles give 32. The margin keeps groups
			// that extend past the view edge from being culled.
			int marginWidth = map.getTileWidth() < 32? map.getTileWidth() << 2 : 64;
			int marginHeight = map.getTileHeight() < 32? map.getTileHeight() << 2 : 64;
			// This view rectangle matches the one used for tiles above, widened by the margin on
			// each side.
			int groupX = TileMap.getOriginX() + TileMap.getShiftX() - TileMap.getBorderX() - marginWidth;
			int groupY = TileMap.getOriginY() + TileMap.getShiftY() - TileMap.getBorderY() - marginHeight;
			int groupWidth = TileMap.getViewWidth() + (marginWidth << 1);
			int groupHeight = TileMap.getViewHeight() + (marginHeight << 1);
			// The positive group index i is stored here, and render later reads it back from the
			// same list that objectList refers to.
			ArrayList groups = spriteGroups.getGroups();
			for(int i = groups.size() - 1; i >= 0; i--) {
				ObjectGroup group = (ObjectGroup) groups.get(i);
				if(group.isActive() && group.intersects(groupX, groupY, groupWidth, groupHeight)) {
					// Object groups are offset by 10000, so a stage that holds 10000 or more
					// sprites would have indices that read back as object groups.
					insertSorted(group.getX(), group.getY(), (short) group.getLayer(), (short) (i + 10000)/*depth*/);
				}
			}
		}
	}
	
	/**
	 * Queries the map's view origin.
	 */
	public final void refreshViewport() {
		TileMap.getOriginX();
		TileMap.getOriginY();
	}
	
	/**
	 * Retrieves the actual sprite sheet currently in use. 
	 * @return The sprite sheet currently in use.
	 */
	public static SpriteSheet getActiveSheet() {
		return currentSheet;
	}

	/**
	 * Retrieves the specified sprite from this stage's list of sprites.
	 * @param index The numeric position of the sprite to be fetched.
	 * @return The sprite with the corresponding index, or <code>null</code> if there is no list of sprites.
	 */
	public final Sprite getSprite(int index) {
		return spriteList != null? (Sprite) spriteList.get(index) : null;
	}
	
	/**
	 * Fetches the stage's list of sprites.
	 * @return The list of all sprites of this stage.
	 */
	public final ArrayList getSpriteList() {
		return spriteList;
	}
	
	/**
	 * Fetches the stage's pre-initiated set of sprites.
	 * @return The array of sprites pre-initiated by this stage.
	 */
	public final Sprite[] getSpriteArray() {
		return spriteArray;
	}
	
	/**
	 * Counts how often the specified type appears in this stage's sprite array.
	 * @param type The sprite type to be counted for.
	 * @return The number of sprites with the specified type.
	 */
	public final int countByType(int type) {
		int count = 0;
		for(int i = 0; i < spriteArray.length; i++) {
			// Only the predefined range is counted. Sprites spawned later are ignored.
			if(((Sprite)spriteList.get(i)).properties[10] == type) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Finds the first sprite that has the specified type.
	 * @param type The sprite type to be found.
	 * @return The first sprite that has the type, or NULL if no such sprite was found.
	 */
	public final Sprite findByType(int type) {
		for(int i = 0; i < spriteArray.length; i++) {
			Sprite sprite = (Sprite) spriteList.get(i);
			if(sprite.properties[10] == type) {
				return sprite;
			}
		}
		return null;
	}
	
	/**
	 * Fetches this stage's active and visible sprites.
	 * @return The list of sprites that are currently active on this stage.
	 */
	public final SpriteList getSpriteSheetList() {
		return sortedSprites;
	}
	
	/**
	 * Get the number of active visible sprites.
	 * @return The total actual number of active visible sprites.
	 */
	public final int getVisibleCount() {
		return visibleCount;
	}
	
	/**
	 * Updates the sprite with the specified index.
	 * @param index The numeric index of the sprite to be updated.
	 * @param x The x coordinate of the sprite to be updated.
	 * @param y the y coordinate of the sprite to be updated.
	 * @param v The visual layer of the sprite to be updated.
	 * @param moveType The sprite's new move type. 
	 * @param select The sprite's new active state.
	 */
	public final void updateSprite(int index, short x, short y, byte v, byte moveType, boolean select) {
		Sprite sprite = (Sprite) spriteList.get(index);
		//update the sprite's data...
		sprite.setState(x, y, v, moveType, select);
	}

	/**
	 * Triggers the sprite with the specified index and rebuilds the draw order.
	 * @param index the numeric index of the sprite to be triggered. 
	 * @see #updateSprite(int, short, short, byte, byte, boolean)
	 */
	public final void triggerSprite(int index) {
		//trigger the sprite...
		((Sprite)spriteList.get(index)).trigger();
		//...and update the new stage status
		if(rebuildSpriteList()) {
			updateDrawOrder();
		}
	}
	
	/**
	 * Checks if the active sprite sheet's position lies within the view area of the specified sprite.
	 * @param sprite The sprite to be checked.
	 * @return <code>true</code> if the position lies within the sprite's view area, <code>false</code> otherwise.
	 */
	public static boolean isFocusVisible(Sprite sprite) { 
		return sprite.getViewArea().contains(currentSheet.getX(), currentSheet.getY());
	}
	
	/**
	 * Centers the current focus on this stage.
	 * @see Stage#setFocus(int)
	 */
	public final void centerOnFocus() {
		if(focus != null) {
			short viewOffsetX = 0;
			short viewOffsetY = 0;
			Bounds viewPos = map.getViewPosition();
			if(viewPos != null) {
				viewOffsetX += viewPos.offsetX;
				viewOffsetY += viewPos.offsetY;
			}
			// The casts to short wrap large offsets the same way map coordinates are stored
			// elsewhere.
			scrollTo((short) (focus.getX() - viewOffsetX), (short) (focus.getY() - viewOffsetY));
		}
	}
	
	/**
	 * Scrolls the stage's view to the specified position.
	 * @param scrollX The x coordinate the view is supposed to be scrolled to.
	 * @param scrollY The y coordinate the view is supposed to be scrolled to.
	 */
	public final void scrollTo(int scrollX, int scrollY) {
		map.scrollTo(scrollX, scrollY);
		//unless the map option 1 is set, the positions of the visible sprites need to be recalculated
		if(!map.hasOption(1)) {
			for(int i = 0; i < visibleCount; i++) {
				Sprite sprite = (Sprite) sortedSprites.get(i);
				if(!sprite.checkFlag(8192)) {
					sprite.invalidatePosition();
				}
			}
		}
	}
	
	/**
	 * Shortcut to fetch the map view's position from this stage's {@link TileMap}.
	 * @return The position of the associated map view.
	 */
	public final Bounds getMapTile() {
		return map.getViewPosition();
	}
	
	/**
	 * Sets the map view's position.
	 * @param mapTile The map view's position to be set.
	 */
	public final void setMapTile(Bounds mapTile) {
		map.setViewPosition(mapTile);
	}
	
	/**
	 * Fetches the stage's current focus.
	 * @return The sprite currently focused by this stage.
	 */
	public final Sprite getFocus() {
		return focus;
	}
	
	/**
	 * Sets the specified sprite up as focus for this stage and centers the view on it.
	 * <br>Please note that setting a focus for the stage means that the stage needs to maintain a reference to it.
	 * @param focus the index of the sprite to be focused.
	 * @see Stage#centerOnFocus()
	 */
	public final void setFocus(int focus) {
		this.focus = (Sprite)spriteList.get(focus);
		centerOnFocus();
	}
	
	/**
	 * Sets a sprite as focused sprite, not using the spriteList-numbering.
	 * @param focus The sprite to be set up as the focus for this stage.
	 */
	public final void setFocusSprite(Sprite focus) {
		this.focus = focus;
	}
	
	/**
	 * Updates the movement of all non-static sprites that have the flags 8 and 16 set.
	 */
	public final void updateAnimations() {
		for(Sprite sprite : (ArrayList<Sprite>) spriteList) {
			if(sprite != null && !(sprite instanceof StaticSprite) && sprite.checkFlag(8) && 
					sprite.checkFlag(16) && !sprite.checkState(32)) {
				sprite.updateMovement();
			}
		}
	}
	
	/**
	 * Rebuilds the list of active and visible sprites. Should be called on all updates of sprites' attributes that may
	 * affect their visibility. 
	 * @return <code>true</code> if the list was rebuilt, <code>false</code> otherwise.
	 * @see Stage#sortedSprites
	 */
	public final boolean rebuildSpriteList() {
		// The list is rebuilt from scratch on every call. Slots beyond visibleCount may keep stale
		// sprites from the last rebuild, and readers must stop at visibleCount.
		visibleCount = 0;
		if(spriteList != null) {
			int foregroundCount = 0;
			int backgroundCount = 0;
			for(Sprite sprite : (ArrayList<Sprite>) spriteList) {
				// A sprite is listed only when it has flag 8 and is either flagged 4 or forced
				// visible.
				if(sprite != null && sprite.checkFlag(8) && (sprite.checkFlag(4) 
						|| sprite.isForcedVisible())) {
					// While the reusable storage has no slot at this position, add() grows the
					// list. Otherwise existing slots are overwritten in place to avoid
					// reallocating.
					if(visibleCount >= sortedSprites.size()) {
						if(sprite.checkFlag(33554432)) {
							// The layout is: foreground sprites (flag 33554432) first, then
							// ordinary sprites, then background sprites (flag 134217728) last.
							// Ordinary sprites go in just before the background block.
							sortedSprites.add(foregroundCount, sprite);
							foregroundCount++;
						} else if(sprite.checkFlag(134217728)) {
							backgroundCount++;
							sortedSprites.add(sprite);
						} else {
							sortedSprites.add(visibleCount - backgroundCount, sprite);
						}
					} else {
						if(sprite.checkFlag(33554432)) {
							Object[] copy = sortedSprites.getElements();
							//shift the existing elements...
							System.arraycopy(copy, foregroundCount, copy, foregroundCount + 1, visibleCount
									- foregroundCount);
							//...and set the next foreground sprite
							sortedSprites.set(foregroundCount, sprite);
							foregroundCount++;
						} else if(sprite.checkFlag(134217728)) {
							sortedSprites.set(visibleCount, sprite);
							backgroundCount++;
						} else {
							int pos = visibleCount - backgroundCount;
							if(backgroundCount > 0) {
								Object[] copy = sortedSprites.getElements();
								// The background block moves right by one so the ordinary sprite
								// can go in just before it.
								System.arraycopy(copy, pos, copy, pos + 1, backgroundCount);
							}
							sortedSprites.set(pos, sprite);
						}
					}
					visibleCount++;
				}
			}
			// True means spriteList exists, not that anything changed. Callers such as
			// triggerSprite therefore rebuild the draw order whenever sprites have been loaded.
			return true;
		}
		return false;
	}
	
	/**
	 * Updates all object groups of this stage.
	 */
	public final void updateLayers() {
		spriteGroups.update(this);
	}
	
	/**
	 * Sets fading up so that it will be applied to the sprites when updating them.
	 * @param fading <code>true</code> if fading should be used, <code>false</code> otherwise.
	 * @param scale The scale in percent that is applied to create the fading effect.
	 * @param step the step width for fading.
	 * @param limit The limit for fading.
	 */
	public final void setFade(boolean fading, short scale, byte step, byte limit) {
		this.fading = fading;
		this.fadeStep = step;
		// The scale is given in percent. For example, 75 becomes 0.75.
		this.fadeScale = scale / 100f;
		this.fadeLimit = limit;
	}
	
	/**
	 * Calculates all updates needed for sprite-related processes. If the session runs out of time, the iteration
	 * is continued at the same sprite on the next call.
	 */
	public final void update() {
		if(!disposed) {
			rebuildSpriteList();
			Session session = Session.getInstance();
			boolean inGame = owner.getMode() == 1;
			// A cursor of 0 or more resumes an iteration that was interrupted, so the same sprite
			// is processed again on the next frame.
			int i = cursor >= 0? cursor : 0;
			while(true) {
				if(i >= visibleCount) {
					cursor = -1;
					break;
				}
				Sprite sprite = (Sprite) sortedSprites.get(i);
				// Sprites still waiting on a frame delay (unless flag 524288 is set), and sprites
				// with flag 32768, only advance their animation and count down this frame. They
				// skip movement and never interrupt the loop.
				if((sprite.getFrameDelay() > 0 && !sprite.checkFlag(524288)) || 
						sprite.checkFlag(32768)){
					sprite.advanceFrame();
					sprite.countDown();
				} else {
					sprite.beginUpdate();
					if(fading && !(sprite instanceof StaticSprite) && !sprite.checkFlag(2)) {
						sprite.applyFade(map, fadeScale, fadeStep, fadeLimit, inGame);
					}
					sprite.updateMovement();
					sprite.endUpdate();
					//remember where to continue if there's no time left
					if(!session.hasTimeLeft()) {
						cursor = i;
						break;
					}
				}
				i++;
			}
			// Layers, focus, viewport and draw order are refreshed even when the sprite loop was
			// interrupted, so each frame still draws a consistent view.
			updateLayers();
			centerOnFocus();
			refreshViewport();
			updateDrawOrder();
		}
	}
	
	/**
	 * Advances the frame of all active visible sprites on this stage.
	 */
	public final void advanceSprites() {
		for(int i = 0; i < visibleCount; i++) {
			Sprite sprite = (Sprite) sortedSprites.get(i);
			sprite.advanceFrame();
		}
	}
	
	/**
	 * Draws the sprites and the map specified for this stage.
	 * @param g The {@link Graphics} on which the stage and its elements are to be drawn.
	 */
	public void render(Graphics g) {
		if(!disposed) {
			//backup the default stage offset
			short defaultOffset = TileMap.getScreenOffset();
			g.translate(0, defaultOffset);
			//handle the shaking...
			if(shakeTime > 0) {
				switch(shakeType) {
					//x shaking
					case 0:
						// Even and odd values of shakeTime alternate the direction of the offset,
						// so the view swings back and forth once per decremented loop.
						if((shakeTime & 0x0001) == 0) {
							TileMap.setShakeOffsetX((short) shakeAmount);
						} else {
							TileMap.setShakeOffsetX((short) -shakeAmount);
						}
						break;
					//y shaking
					case 1:
						if((shakeTime & 0x0001) == 0) {
							TileMap.setShakeOffsetY((short) shakeAmount);
						} else {
							TileMap.setShakeOffsetY((short) -shakeAmount);
						}
						break;
					case 2:
						if((shakeTime & 0x0001) == 0) {
							TileMap.setSwayX(shakeStrength);
							TileMap.setSwayY(shakeStrength / 3);
						} else {
							TileMap.setSwayX(-shakeStrength);
							TileMap.setSwayY(shakeStrength / 3);
						}
						break;
					case 3:
						// Type 3 tests for an odd count rather than an even one, so its phase is
						// the reverse of type 2.
						if((shakeTime & 0x0001) == 1) {
							TileMap.setSwayX(shakeStrength / 3);
							TileMap.setSwayY(shakeStrength);
						} else {
							TileMap.setSwayX(-shakeStrength / 3);
							TileMap.setSwayY(-shakeStrength);
						}
						break;
				}
				// Each swing holds for shakeDuration+1 frames before shakeTime counts down.
				if(shakeCounter < shakeDuration) {
					shakeCounter++;
				} else {
					shakeTime--;
					shakeCounter = 0;
					if((shakeType == 2 || shakeType == 3) && shakeTime % 2 == 0) {
						// On even counts the sway decays. For example, an amount of 20 with
						// shakeTime now 4 becomes (45*20)/100 = 9.
						shakeAmount = ((shakeTime * 10 + 5) * shakeAmount) / 100;
						shakeStrength = shakeAmount / shakeDuration;
					} 
				}
			} else { 
				//reset the shaking offsets
				TileMap.setShakeOffsetX((short) 0);
				TileMap.setShakeOffsetY((short) 0);
				TileMap.setSwayX(0);
				TileMap.setSwayY(0);
			}
			int originX = TileMap.getOriginX() + TileMap.getShiftX();
			int originY = TileMap.getOriginY() + TileMap.getShiftY();
			/*layers:
			 * 0: map
			 * 1: map tiles
			 * 2: sprites
			 * 3: object groups*/
			map.getViewPosition();
			if(!map.hasOption(2)) {
				layers[0].begin(g);
				map.draw(g, originX, originY);
				layers[0].end(g);
			}
			int borderX = TileMap.getBorderX();
			int borderY = TileMap.getBorderY();
			// The borders are filled before the clip is narrowed, so they are drawn outside the
			// game window.
			if(borderX > 0) {
				//...draw the black left border...
				g.setColor(0xFF000000);
				g.fillRect(0, 0, borderX, TileMap.getViewHeight());
				//...and the black right border...
				g.fillRect(map.getWidth() + borderX, 0, borderX, TileMap.getViewHeight());
			}
			if(borderY > 0) {
				//...draw the black upper border
				g.setColor(0xFF000000);
				g.fillRect(0, 0, TileMap.getViewWidth(), borderY);
				//...and the black lower border
				g.fillRect(0, map.getHeight() + borderY, TileMap.getViewWidth(), borderY);
			}
			int stageX = originX - TileMap.getBorderX();
			int stageY = originY - TileMap.getBorderY();
			//reduce the clip to the main game window
			g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());
			int drawCount = drawOrder.size();
			ArrayList objectGroups = spriteGroups.getGroups();
			RenderLayer spriteLayer = layers[2];
			RenderLayer tileLayer = layers[1];
			RenderLayer objectGroupLayer = layers[3];
			//draw all elements in draw order
			for(int i = 0; i < drawCount; i++) {
				// Draw-order entries encode their kind in the value: a negative value -n-1 is map
				// tile n, 0 to 9999 is an index into spriteList, and 10000 plus n is object group
				// n. For example, -3 is tile 2 and 10004 is group 4.
				int depth = (Short) drawOrder.get(i);
				if(depth < 0) {
					MapTile tile = map.getTiles()[-depth - 1];
					tileLayer.begin(g);
					tile.draw(g, stageX, stageY);
					tileLayer.end(g);
				} else if(depth < 10000) {
					Sprite sprite = (Sprite) spriteList.get(depth);
					spriteLayer.begin(g);
					sprite.draw(g, stageX, stageY);
					spriteLayer.end(g);
				} else {
					depth -= 10000;
					ObjectGroup objectGroup = (ObjectGroup) objectGroups.get(depth);
					objectGroupLayer.begin(g);
					objectGroup.draw(g, stageX, stageY);
					objectGroupLayer.end(g);
				}
			}
			if(subordinates != null) {
				for(int i = subordinates.size() - 1; i >= 0; i--) {
					Sprite subordinate = (Sprite) subordinates.get(i);
					subordinate.drawAttached(g, stageX, stageY);
				}
			}
			if(DebugFlags.drawMapDebug) {
				map.drawDebug(g, originX, originY);
			}
			//unless the object groups are part of the draw order, draw them here
			if(!map.hasOption(8)) {
				int marginWidth = map.getTileWidth() < 32? map.getTileWidth() << 2 : 64;
				int marginHeight = map.getTileHeight() < 32? map.getTileHeight() << 2 : 64;
				int spriteGroupX = stageX - marginWidth;
				int spriteGroupY = stageY - marginHeight;
				int spriteGroupWidth = TileMap.getViewWidth() + (marginWidth << 1);
				int spriteGroupHeight = TileMap.getViewHeight() + (marginHeight << 1);
				layers[3].begin(g);
				spriteGroups.draw(g, stageX, stageY, spriteGroupX, spriteGroupY, spriteGroupWidth, spriteGroupHeight);
				layers[3].end(g);
			}
			owner.getTopLayer().draw(g, stageX, stageY);
			//reset all clip issues
			g.resetClip();			
			// This undoes the translate at the start, so the caller's Graphics origin comes back
			// unchanged.
			g.translate(0, -defaultOffset);
		}
	}
	
	/**
	 * Get stage's tile map.
	 * @return {@link #map}
	 * @see Stage#map
	 */
	public final TileMap getMap() {
		return map;
	}
	
	/**
	 * Sets the specified {@link TileMap}.
	 * @param map The {@link TileMap} to be set for this stage.
	 */
	public final void setMap(TileMap map) {
		this.map = map;
	}
	
	/**
	 * Samples the specified map tile.
	 * @param x The tile's x position.
	 * @param y The tile's y position.
	 * @param ignoreObjects Passed on to the map when fading is used.
	 * @return The map's tile state if fading is used; otherwise <code>1</code> if the tile is not free, 
	 * <code>0</code> otherwise.
	 */
	public final byte sampleTile(int x, int y, boolean ignoreObjects) {
		// With fading off, any tile that is not free samples as 1.
		byte tileState = 0;
		if(fading) {
			tileState = map.getTileState(x, y, false, fadeLimit, ignoreObjects);
		} else {
			if(!map.isFree(x, y, false)) {
				tileState = 1;
			}
		}
		return tileState;
	}
	
	/**
	 * Fetches the set of tile layers defined for this stage.
	 * @return The tile layers available for this stage.
	 */
	public final TileSet[] getTileSets() {
		return overlays;
	}
	
	/**
	 * Sets the specified tile layers to be used for this stage.
	 * @param tileSets The tile set layers to be set.
	 */
	public final void setTileSets(TileSet[] tileSets) {
		this.overlays = tileSets;
	}
	
	/**
	 * Checks whether this stage is disposed.
	 * @return {@code true} if and only if the stage is disposed, {@code false} otherwise.
	 */
	public final boolean isDisposed() {
		return disposed;
	}
	
	/**
	 * Releases all disposable field objects contained in this {@link Stage}.
	 */
	@Override
	public final void dispose() {
		disposed = true;
		if(sprites != null) {
			sprites.clear();
			sprites = null;
		}
		if(map != null) {
			map.dispose();
			map = null;
		}
		if(overlays != null) {
			for(int i = 0; i < overlays.length; i++) {
				if(overlays[i] != null) {
					overlays[i].dispose();
					overlays[i] = null;
				}
			}
			overlays = null;
		}
		if(spriteList != null) {
			//the first entries are the shared sprite sheets, so leave them untouched
			int count = spriteList.size();
			// The first sheets.length entries are the static shared sheets, so only sprites beyond
			// them are disposed. This assumes that the first entries of spriteList are those
			// sheets.
			if(count >= sheets.length) {
				for(int i = sheets.length; i < count; i++) {
					Sprite sprite = (Sprite) spriteList.get(i);
					if(sprite != null) {
						sprite.dispose();
					}
				}
			}
			spriteList.clear();
			spriteList = null;
		}
		spriteArray = null;
		if(sortedSprites != null) {
			sortedSprites.clear();
			sortedSprites = null;
		}
		if(subordinates != null) {
			subordinates.clear();
			subordinates = null;
		}
		if(drawOrder != null) {
			drawOrder.clear();
			drawOrder = null;
		}
		cursor = -1;
		if(spriteGroups != null) {
			spriteGroups.reset();
			spriteGroups = null;
		}
		objectList = null;
		if(layers != null) {
			for(int i = 0; i < 4; i++) {
				layers[i] = null;
			}
			layers = null;
		}
		//inform the addin about the disposed stage
		Session.getInstance().getGameDataAddin().onStageDisposed();
	}
	
	//collects the distinct animation ids needed for the specified array of sub-sprites
	private short[] collectAnimationIds(short[][] subSprites) {
		List ids = new ArrayList(subSprites.length);
		for(int i = 0; i < subSprites.length; i++) {
			short animID = subSprites[i][10];
			if(owner.needsAnimation(animID)) {
				// contains and add box the short as a Short, so duplicates compare by value and
				// each animation id is preloaded once.
				if(!ids.contains(animID)) {
					ids.add(animID);
				}
			}
		}
		short[] ret = new short[ids.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = (Short) ids.get(i);
		}
		ids.clear();
		return ret;
	}
	
	//inserts the UID into the draw order, sorted by layer first and then by y and x position
	private void insertSorted(short lowerX, short lowerY, short level, short UID/*either position in array or in tile map*/) {
		int drawCount = drawOrder.size();
		MapTile[] tiles = map.getTiles();
		boolean reversedY = map.hasOption(256);
		boolean inserted = false;
		for(int i = 0; i < drawCount; i++) {
			// The entry has to be decoded back to its tile, sprite or group to compare positions.
			// This makes each insert linear in the draw-order length and a full rebuild quadratic.
			int depth = (Short) drawOrder.get(i);
			short x;
			short y;
			short v;
			if(depth < 0) {
				//a negative depth refers to a map tile
				MapTile tile = tiles[-depth - 1];
				x = tile.getX();
				y = tile.getY();
				v = tile.getLayer();
			} else if(depth < 10000) {
				//a depth below 10000 refers to a sprite
				Sprite sprite = (Sprite) spriteList.get(depth);
				x = sprite.getX();
				y = sprite.getY();
				v = sprite.getLayer();
			} else {
				//everything else refers to an object group
				depth -= 10000;
				ObjectGroup objectGroup = (ObjectGroup) objectList.get(depth);
				x = objectGroup.getX();
				y = objectGroup.getY();
				v = (short) objectGroup.getLayer();
			}
			if(level < v) {
				//insert the current element
				insertAt(UID, i);
				inserted = true;
			} else if(level == v) {
				// With equal y, the element is inserted before an entry only when its x is not
				// greater, so equal coordinates keep the element added later in front of the
				// earlier one.
				if(reversedY? lowerY <= y : lowerY >= y) {
					if(lowerY == y && lowerX <= x) {
						//insert the current element
						insertAt(UID, i);
						inserted = true;
					}
				} else {
					insertAt(UID, i);
					inserted = true;
				}
			}
			if(inserted) {
				break;
			}
		}
		if(!inserted) {
			insertAt(UID, drawOrder.size());
		}
	}
	
	private void insertAt(short UID, int pos) {
		drawOrder.add(pos, UID);
	}
	
	/**
	 * Sends the state of all sprites with the flag 32 set to the listener.
	 */
	public final void notifyListener() {
		if(spriteList != null) {
			for(int i = spriteList.size() - 1; i >= 0; i--) {
				Sprite sprite = (Sprite) spriteList.get(i);
				if(sprite != null && sprite.checkFlag(32)) {
					byte[][] aux = sprite.getAuxLayout();
					if(aux != null) {
						int auxICnt = aux[0] == null? 0 : aux[0].length;
						// The aux layout's own rows only act as presence flags for values and
						// states, and the counts come from the sprite's arrays. applyState must
						// read the sections in the same order: properties, values, then states.
						int auxLCnt = aux[1] == null? 0 : sprite.auxValues.length;
						int auxSCnt = aux[2] == null? 0 : sprite.auxStates.length;
						int[] auxState = new int[auxICnt + auxLCnt + auxSCnt];
						int j = 0;
						int k = 0;
						for(; j < auxICnt; j++, k++) {
							int propertyIndex = aux[0][j];
							auxState[k] = sprite.properties[propertyIndex];
						}
						for(j = 0; j < auxLCnt; j++, k++) {
							auxState[k] = sprite.auxValues[j];
						}
						for(j = 0; j < auxSCnt; j++, k++) {
							auxState[k] = sprite.auxStates[j];
						}
						listener.onStateChanged(sprite.properties[24], auxState);
					}
				}
			}
		}
	}
	
	/**
	 * Applies the specified state to the sprite registered with the specified id.
	 * @param id The id the sprite is registered with.
	 * @param auxState The state to be applied to the matching sprite.
	 */
	public final void applyState(int id, int[] auxState) {
		// The sprites map exists only if load() registered at least one sprite with flag 32, so
		// calling this without one throws.
		Sprite sprite = (Sprite) sprites.get(id);
		if(sprite != null) {
			byte[][] aux = sprite.getAuxLayout();
			if(aux != null) {
				int auxICnt = aux[0] == null? 0 : aux[0].length;
				int auxLCnt = aux[1] == null? 0 : sprite.auxValues.length;
				int j = 0;
				int k = 0;
				for(; j < auxICnt; j++, k++) {
					int propertyIndex = aux[0][j];
					sprite.properties[propertyIndex] = (short)auxState[k];
				}
				for(j = 0; j < auxLCnt; j++, k++) {
					sprite.auxValues[j] = auxState[k];
				}
				if(aux[2] != null) {
					if(sprite.auxStates != null) {
						// The state count is whatever remains after the property and value
						// sections, capped to the sprite's array. This keeps a short or long
						// snapshot from overrunning the array.
						int auxSCnt = auxState.length - auxICnt - auxLCnt;
						if(auxSCnt > sprite.auxStates.length) {
							auxSCnt = sprite.auxStates.length;
						}
						for(j = 0; j < auxSCnt; j++, k++) {
							sprite.auxStates[j] = auxState[k];
						}
					}
				}
			}
		}
	}
	
	public final void clearShakeFlags() {
		if(spriteList != null) {
			for(Sprite sprite : (ArrayList<Sprite>) spriteList) {
				if(sprite != null) {
					sprite.clearFlag(32768);
				}
			}
		}
	}
	
	/**
	 * Shake the view. Ignored while shaking unless the new power is stronger.
	 * @param type The shaking type.
	 * @param newPower The shaking power, or 0 to keep the current one.
	 * @param newLoops The number of shakes, or 0 to keep the current one.
	 * @param duration The number of frames per shake.
	 */
	public final void shake(int type, int newPower, int newLoops, byte duration) {
		shakeCounter = 0;
		// A new shake replaces the running one only when it is idle or the new power is stronger.
		// The frame counter resets in either case.
		if(shakeTime == 0 || newPower > shakeAmount) {
			shakeDuration = duration;
			// Zero is raised to 1 because shakeStrength divides by the duration.
			if(shakeDuration == 0) {
				shakeDuration = 1;
			}
			if(newPower != 0) {
				// The power is truncated to a byte. For example, a power of 200 becomes -56.
				shakeAmount = (byte)newPower;
			}
			if(newLoops != 0) {
				shakeTime = (byte)newLoops;
			}
			shakeStrength = shakeAmount / shakeDuration;
			shakeType = (byte)type;
		}
	}
	
	/**
	 * Checks whether the stage's shaking has become idle or not.
	 * @return <code>true</code> iff the shaking has stopped.
	 */
	public final boolean isShakeIdle() {
		return shakeTime == 0;
	}
}
