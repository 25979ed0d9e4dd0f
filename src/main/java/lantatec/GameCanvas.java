/*
 * Runs a full-screen game on the Nokia UI API. run() waits until 75 ms have passed since the
 * previous tick, calls tick(), repaints, and then queues itself again with callSerially. tick()
 * first applies any screen change held in nextScreen through setGameState, then updates the
 * current screen: the title, the carousel menu, the instruction pages, or gameplay. In gameplay,
 * enterLevel builds each room in the shared IsoMap engine from resource files, and updateGame
 * handles input, collisions, enemies, turrets and room exits once per tick. Key callbacks only set
 * pressedKey or nextScreen for the loop to consume, and saved progress is copied to and from
 * fields of MainClass.instance.
 */
package lantatec;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, Constants {

	/**
	 * Maps bytes 0xC0..0xFF (index byte - 192) to glyph numbers in textSheet. loadMenuGroup fills
	 * it from tables.bin, right after glyphAdvances.
	 */
	public static byte[] extendedGlyphs;
	/**
	 * Horizontal advance in pixels for each of the 160 glyphs in typo.bin. measureText and
	 * renderText both step by these values, so the measured width and the drawn width agree.
	 */
	public static byte[] glyphAdvances;

	/**
	 * Vertical draw offset for each of the 73 image ids. Every enterLevel rereads it from
	 * tables.bin, and it is passed to the engine whenever an entry or image for that id is
	 * created.
	 */
	private byte[] imageOffsetsY;

	/**
	 * Nonzero while a message box is up; tick then runs updateOverlay instead of updateGame. Mode
	 * 1 closes only on '0'. Mode 2 closes on '0' or after a timeout. Mode 3 waits for a
	 * destination key '0'..'3'. Mode 4 closes like mode 2 and then moves the player to another
	 * room.
	 */
	public static byte overlayState;

	/**
	 * Nonzero while the pause menu is open. It freezes frameCounter and the game update, and
	 * playSound stays silent. hideNotify sets it to -1 in gameplay.
	 */
	public static byte pauseFlag;

	/**
	 * Glyph sheet for the menu font. Callers set paletteIndices[0] to 3 or 4 before renderText to
	 * choose the colour of the text they render.
	 */
	public static SpriteSheet textSheet;

	private byte topgamCount;

	/**
	 * Time of the last tick, which run compares against to space ticks at least 75 ms apart.
	 */
	private long lastFrameTime;

	/**
	 * Per-actor counter. For an actor in hit state it counts up to 10 ticks of recovery. For a
	 * defeated enemy it drives the blink-out and reaches 18 before the entry is removed.
	 */
	private byte[] hitCounters;

	/**
	 * Character palette bytes and size shorts, read from tables.bin during enterLevel. They exist
	 * only long enough for loadCharacterBanks to build sheets, and are then set to null.
	 */
	byte[] spriteData;

	short[] spriteMeta;

	/**
	 * One sprite sheet per moveType 0..4. loadCharacterBanks loads or drops each one depending on
	 * the room number.
	 */
	private SpriteSheet[] charSheets;

	/**
	 * Index 0 is the player. Indices 1..3 hold the current room's enemies, and buildLevel assigns
	 * them from the room's slots.
	 */
	public Actor[] actors;

	/**
	 * Highlighted pause-menu row, 0..2. Row 1 (save) is skipped while continuesLeft is 0 or below.
	 */
	public static byte menuSelection;

	private Image[] menuImages;

	private Image titleImage;

	/**
	 * Limits repeated pickup and switch messages. It is set together with messageTime, and
	 * updateGame clears it 10 s later; each room entry also clears it.
	 */
	private byte messageShown;

	private byte alarmOffShown;

	private long messageTime;

	private static Image healthBar;

	private static int messageColor;

	private static Image hudImage;

	/**
	 * Body lines of the current message box. drawMessageBox keeps only the non-empty strings it is
	 * given.
	 */
	private static String[] messageLines = null;

	private static String messageTitle = null;

	/**
	 * Page change (-1 or +1) that updateMenu applies to instructionPage once the current page has
	 * slid fully off screen.
	 */
	private byte pageStep;

	private byte instructionPage;

	/**
	 * Three bytes per room, 69 rooms, read from the map file; a -1 byte ends a room's list. For
	 * each spawn slot, bits 5..7 give the level group in which it fills, bits 3..4 become the
	 * packed kind, bits 0..1 the moveType, and bit 2 the follows flag.
	 */
	private byte[][] levelCells;

	private long frameTime;

	private Image[] textImagesA;

	/**
	 * Rooms that keys '0'..'3' choose in the destination box (overlay mode 3).
	 */
	private static byte[] levelIds;

	/**
	 * Per room: columns 0..2 hold a packed enemy for each slot (-1 means empty), and column 3
	 * holds the slot count. The packed byte keeps moveType in bits 0..1, energy (hits taken) in
	 * bits 2..3 and kind in bits 4..7.
	 */
	private byte[][] tileState;

	public static IsoMap engine;

	private Font font;

	/**
	 * Per-room bits from tables.bin. The bit 1 << itemIdx keeps a type 6 piece in the room. The
	 * bit with value 4 plays firstEntrySound once, and the refills subtract 1 or 2 to clear their
	 * bit.
	 */
	public byte[] levelFlags;

	/**
	 * Live count of enemies of each moveType 0..3 across all rooms. distributeItems stops spawning
	 * a type once its count reaches the cap, and each defeat lowers the count by one.
	 */
	public byte[] itemCounts;

	/**
	 * Countdown started at 3 by resetGameData. When updateGame sees it at 1, it shows the intro
	 * message, which is therefore on the third gameplay update.
	 */
	private byte statusTimer;

	/**
	 * Saves left. Every saveGame spends one, and at 0 the pause menu disables its save row.
	 */
	private byte continuesLeft;

	/**
	 * Set to 1 when the run ends by death or by finishing. updateGame then shows the bannerCodeA/B
	 * message, and closing that message returns to the menu.
	 */
	private byte specialMode;

	private byte bannerCodeB;

	private byte bannerCodeA;

	public static DirectGraphics screenGraphics;

	/**
	 * Current screen: 6 title, 1 carousel menu, 9 instructions, 4 gameplay; states 3 and 7 have
	 * key handling but draw nothing. Passing 127 to setGameState advances from the current screen
	 * instead.
	 */
	private byte gameState;

	private byte currentLevelGroup;

	private byte ammo;

	/**
	 * Set when '5' fires a shot and cleared when the key is released, so holding the key fires
	 * only once.
	 */
	private byte pressLock;

	private static Image hitMarkerImage;

	/**
	 * Enemy index 1..3 the player is aiming at, or -1. updateGame keeps it only while hasClearPath
	 * still holds.
	 */
	private byte selectedActor;

	/**
	 * Ticks since the disguise started in rooms 31..40. At 1200 the disguise ends, and drawActor
	 * starts flickering the disguise after 1028.
	 */
	private int disguiseTicks;

	private byte disguiseActive;

	/**
	 * Added to alarmBar every gameplay tick. Leaving rooms 31..40 lowers it to 1, and the
	 * alarm-off switch sets it to 0.
	 */
	public byte alarmLevel;

	public int alarmBar;

	/**
	 * startRoom, startCell and startHealth are what startNewGame places the player with;
	 * resetGameData and loadSavedGame set them.
	 */
	private int startCell;

	private byte startHealth;

	private int startRoom;

	private boolean showAmmoMessage;

	/**
	 * Collected-item bits. The bit with value 2 enables shooting and the ammo readout, the bit
	 * with value 8 is the disguise, and bits 4..6 are parts that are later moved into
	 * handedInParts.
	 */
	public byte flags;

	/**
	 * Last key as a digit character code or a soft key code (-6, -7). Whichever code consumes the
	 * key sets it back to 0.
	 */
	private byte pressedKey;

	private static Image[] bulletImages;

	/**
	 * lastKey and lastKeyTime detect two quick presses of the same diagonal, which switch the
	 * player to speed 2.
	 */
	private byte lastKey;

	private long lastKeyTime;

	private Image[] textImagesB;

	/**
	 * Twelve rows of seven bytes. findItemIndex matches its arguments against column 0 (or 3) and
	 * the two columns after it. Column 6 is a state that changes in play (1 becomes 2 on pickup, 3
	 * becomes 4 when the flag with value 1 is taken), and resetGameData restores it.
	 */
	private static byte[][] itemTable;

	public static Sound deathSound;
	public static Sound titleMusic;
	public static Sound collectSound;
	public static Sound menuMusic;
	public static Sound shotSound;
	public static Sound firstEntrySound;
	public static Sound switchSound;
	public static Sound finishSound;

	/**
	 * 1 after the left soft key and 2 after the right one on the carousel. It picks which arrow
	 * image is drawn pressed and what onCarouselDone does.
	 */
	private byte pendingMenuAction;
	private SpriteSheet arrowSheet;
	/**
	 * Carousel motion: 0 idle, 1 sliding towards the previous item, 2 towards the next, 3 the bar
	 * sliding in, 4 the bar sliding out.
	 */
	private byte carouselMode;
	private Image[] carouselImages;
	/**
	 * Screen change requested by key handlers or menu logic. tick applies it at the start of the
	 * next tick, then skips the rest of that tick.
	 */
	private byte nextScreen;

	/**
	 * pendingRoom and pendingCell hold a room exit chosen during one tick, so that the room is
	 * entered at the start of the next.
	 */
	private byte pendingCell;
	private byte pendingRoom;
	private byte leftArrowVisible;
	private byte rightArrowVisible;
	public static Random random;

	/**
	 * Four bytes per exit, up to 10 per room: engine entry, target room, target entry cell, and a
	 * byte from the piece definition. That last byte is zeroed when a linked itemTable row or a
	 * pickup calls for it.
	 */
	public byte[] entityRecords;
	public byte selectedEntity;
	public byte entityCount;

	private long animTime;

	/**
	 * Pairs of (engine entry, item value) for type 6 pieces, up to 8 per room. effectIndex selects
	 * a pair, and updateGame bobs every listed entry up and down.
	 */
	public byte[] effectPairs;
	public byte effectIndex;
	public byte effectCount;

	private Image[] doorImages;

	/**
	 * [0] is the itemTable row of the room's type 126 switch, and [7] is the facing the player
	 * needs to use it. [1..3] and [4..6] hold two three-entry stacks built from type 3 pieces.
	 */
	public byte[] specialEntities;

	/**
	 * Seven bytes per waypoint, laid out as described where enterLevel fills it. Waypoint i also
	 * supplies the spawn position of slot i.
	 */
	public byte[] tileData;
	public byte tileIndex;

	private byte blinkPhase;

	/**
	 * Three bytes per turret: the bullet's engine entry (-1 when there is none), then its x step
	 * and z step in cells per tick.
	 */
	private byte[] bulletSlots;

	/**
	 * Nine bytes per type 4 piece: entry, sweep direction (+1 or -1), current facing 0..3, lower
	 * and upper sweep limits, rotation period, rotation counter, fire period (low nibble times 5),
	 * and fire counter.
	 */
	private byte[] platformRecords;

	private byte platformCount;

	private Image[] platformImages;

	/**
	 * Engine entries of the three type 5 pieces, indexed by part bit value >> 5 (16, 32 and 64
	 * give 0, 1 and 2).
	 */
	private byte[] keyStates;

	private short mapOffsetX;

	private short mapOffsetY;

	public static int screenHeight;

	public static SpriteSheet fadeSheet;

	public static int screenWidth;

	private byte carouselIndex;

	private byte pendingState;

	private static Image cursorImage;

	/**
	 * Per actor: 1 makes drawHud draw cursorImage above that actor. updateGame clears all four
	 * entries each tick before setting them again.
	 */
	private static byte[] hitFlags ;

	private int frameCounter;



	public static SpriteSheet topgamSheet;

	public static short[] palettes;

	/**
	 * Per enemy type, whether distributeItems has already run its spawn pass in this game.
	 * startNewGame clears it.
	 */
	private byte[] resourceLoaded = {
		0, 0, 0, 0
	};

	/**
	 * Part bits 4..6 already handed in at a type 124 piece. The value 112 means all three are in,
	 * which the finish check requires.
	 */
	private byte handedInParts;
	/**
	 * Carousel in use: 0 is the main menu and 1 is the options.
	 */
	private byte menuGroup;

	/**
	 * carouselOffsetX moves towards carouselTargetX to slide the instruction lines in and out.
	 */
	private short carouselOffsetX;
	private short carouselTargetX;
	private short carouselX;
	private short carouselTarget;
	private short bannerY;
	private short messageY;

	static {

		hudImage = null;

		healthBar = null;

		bulletImages = null;

		cursorImage = null;

		hitFlags = new byte[] {
			0, 0, 0, 0
		};

		hitMarkerImage = null;

		glyphAdvances = null;
		extendedGlyphs = null;

		// Column 6 of these rows is the state; resetGameData writes the same starting values back
		// when a game is reset.
		itemTable = new byte[][] 
				{
			{
				1,
				38,
				39,
				6,
				38,
				39,
				1
			},
			{
				20,
				12,
				18,
				19,
				101,
				107,
				1
			},
			{
				52,
				89,
				95,
				51,
				25,
				31,
				1
			},
			{
				6,
				12,
				18,
				18,
				24,
				30,
				3
			},
			{
				13,
				0,
				6,
				17,
				28,
				34,
				3
			},
			{
				16,
				2,
				8,
				10,
				24,
				30,
				3
			},
			{
				23,
				0,
				0,
				41,
				24,
				30,
				3
			},
			{
				45,
				26,
				32,
				28,
				40,
				41,
				3
			},
			{
				49,
				0,
				6,
				39,
				38,
				39,
				3
			},
			{
				57,
				40,
				41,
				56,
				0,
				0,
				3
			},
			{
				59,
				-118,
				-117,
				48,
				0,
				0,
				5
			},
			{
				19,
				0,
				0,
				25,
				89,
				95,
				1
			}};

		levelIds = (new byte[] {
			1,
			6,
			19,
			51
		});
	}

	/**
	 * The constructor sets starting values, then startGame runs the first tick directly; after
	 * that, run keeps rescheduling itself. Any exception during setup ends the constructor without
	 * rethrowing.
	 */
	public GameCanvas() {
		lastKey = 0;
		lastKeyTime = 0L;
		startRoom = 0;
		startCell = 140;
		startHealth = 100;
		entityRecords = null;
		entityCount = 0;
		selectedEntity = -1;
		tileData = null;
		tileIndex = -1;
		specialEntities = null;
		doorImages = null;
		platformRecords = null;
		bulletSlots = null;
		platformCount = 0;
		effectPairs = null;
		effectCount = 0;
		effectIndex = -1;
		platformImages = null;
		messageTime = 0L;
		messageShown = 0;
		alarmOffShown = 0;
		keyStates = null;
		levelCells = null;
		blinkPhase = 0;
		animTime = 0L;
		pendingRoom = -1;
		pendingCell = -1;
		actors = new Actor[4];
		charSheets = new SpriteSheet[5];
		spriteData = null;
		spriteMeta = null;
		tileState = null;
		levelFlags = null;
		itemCounts = new byte[4];
		hitCounters = (new byte[] {
			0, 0, 0, 0
		});
		flags = 0;
		handedInParts = 0;
		pressLock = 0;
		selectedActor = -1;
		ammo = 0;
		alarmLevel = 0;
		alarmBar = 0;
		statusTimer = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		disguiseTicks = 0;
		disguiseActive = 0;
		imageOffsetsY = new byte[73];
		try {
			startGame();
		} catch (Exception e) {
			return;
		}
	}

	public static int absValue(int i) {
		return i >= 0 ? i : -i;
	}

	// True when the actor stands close enough to the centre of its cell along its axis of travel
	private boolean isAligned(int actorIndex) {
		// A targetDir of 1 or 3 moves along z, so the z coordinate is checked; otherwise x is.
		int i = actors[actorIndex].position[0];
		if (actors[actorIndex].targetDir % 2 == 1) {
			i = actors[actorIndex].position[2];
		}
		// Clears the fraction and adds half a cell. For example, 0x2800A gives centre 0x28000 and
		// a distance of 10, which counts as aligned because the limit is 16 units of the 65536 per
		// cell.
		int center = (i >> 16 << 16) + 32768;
		if (absValue(center - i) > 16) {
			return false;
		}
		return true;
	}

	private void setGameState(byte newState) {
		// States other than gameplay restart frameCounter, because their animations and key checks
		// count frames from entry. Value 127 advances from the title to the menu (stopping
		// titleMusic and reloading the title sheet), from the menu to gameplay, or from 7 to the
		// menu; other states keep their value. handleStateChange then loads what the new state
		// needs.
		System.gc();
		if (newState != 4) {
			frameCounter = 0;
		}
		if (newState == 127) {
			if (gameState == 6) {
				titleMusic.stop();
				titleMusic = null;
				topgamSheet = null;
				System.gc();
				loadTopgam();
				gameState = 1;
				pendingState = 0;
			} else if (gameState == 1) {
				gameState = 4;
			} else if (gameState == 7) {
				gameState = 1;
				pendingState = 0;
			}
		} else {
			gameState = newState;
		}
		handleStateChange();
	}

	/**
	 * Builds a copy of hitMarkerImage turned to suit the actor's facing, and hands it to the
	 * engine as the actor's tileKeyB image. Offsets come from tables indexed by moveType.
	 * Transform 8192 flips horizontally, 16384 flips vertically and 24576 does both, following
	 * DirectGraphics. updateGame resets the setHidden flag of every tileKeyB before its targeting
	 * pass, so the state set here lasts one tick.
	 */
	private void drawHitMarker(byte actorIndex) {
		byte[] posAdj = {
			-18,
			-14,
			-17,
			0,
			-17
		};
		byte[] heightAdj = {
			-16,
			-16,
			-17,
			0,
			-17
		};
		byte[][] rotationAngles = {
			{
				14,
				13,
				11,
				0,
				13
			},
			{
				30,
				30,
				28,
				0,
				30
			}
		};
		Image frame = DirectUtils.createImage(hitMarkerImage.getWidth(), hitMarkerImage.getHeight(), 0);
		int angleY = 0;
		byte angleX = posAdj[actors[actorIndex].moveType];
		byte angleZ = rotationAngles[actors[actorIndex].facing / 2][actors[actorIndex].moveType];
		if (actors[actorIndex].facing == 1) {
			angleY = 8192;
			angleX = (byte) -posAdj[actors[actorIndex].moveType];
		} else if (actors[actorIndex].facing == 2) {
			angleY = 24576;
			angleX = (byte) -heightAdj[actors[actorIndex].moveType];
		} else if (actors[actorIndex].facing == 3) {
			angleY = 16384;
			angleX = heightAdj[actors[actorIndex].moveType];
		}
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(frame.getGraphics());
		directGraphics.drawImage(hitMarkerImage, 0, 0, 20, angleY);
		engine.setEntryImage(actors[actorIndex].tileKeyB, frame, angleX, angleZ);
		engine.setHidden(actors[actorIndex].tileKeyB, true);
	}

	private void drawActor(byte actorIndex) {
		byte type = actors[actorIndex].moveType;
		// While disguised in rooms 31..40, the player is drawn as type 0. After 1028 ticks the
		// form flickers: at tick 1029, 1029 / 3 = 343 is odd and the own sprite shows, while at
		// 1032, 344 is even and type 0 shows.
		if (actorIndex == 0 && (flags & 8) != 0) {
			if (actors[0].room >= 31 && actors[0].room <= 40) {
				if (disguiseTicks <= 1028 || (disguiseTicks / 3) % 2 == 0) {
					type = 0;
				}
			}
		}
		byte imgW = CHARACTER_SIZES[type * 2];
		byte imgH = CHARACTER_SIZES[type * 2 + 1];
		// advance() moves the animation on and returns the frame index to draw, so each call to
		// drawActor steps the animation.
		byte frame = (byte) actors[actorIndex].advance();
		// The last two frames of every type except 3 use CHARACTER_LAST_FRAME_SIZES.
		if (type != 3 && frame >= CHARACTER_FRAMES[type] - 2) {
			imgW = CHARACTER_LAST_FRAME_SIZES[type * 2];
			imgH = CHARACTER_LAST_FRAME_SIZES[type * 2 + 1];
		}
		Image img = DirectUtils.createImage(imgW, imgH, 0);
		short[] pixels = new short[imgW * imgH];
		charSheets[type].fillFrame(pixels, frame);
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
		// The ARGB 4444 pixels are drawn with the actor's flip value as the manipulation. When
		// flipped, the anchor x offset is negated so the sprite stays over the same spot.
		directGraphics.drawPixels(
				pixels,
				charSheets[type].transparencies[0],
				0,
				imgW,
				0,
				0,
				imgW,
				imgH,
				actors[actorIndex].flip,
				4444);
		if (actors[actorIndex].flip == 0) {
			engine.setEntryImage(actors[actorIndex].tileKeyA, img, CHARACTER_ANCHOR_X[type], CHARACTER_ANCHOR_Y[type]);
		} else {
			engine.setEntryImage(actors[actorIndex].tileKeyA, img, (byte) -CHARACTER_ANCHOR_X[type], CHARACTER_ANCHOR_Y[type]);
		}
	}

	// Walks the grid from actor i towards actor j, sidestepping as the line drifts, until a wall blocks it
	private boolean hasClearPath(int i, int j) {
		// Both actors must be in state 1. Only the axis the viewer faces is searched: facing 0
		// looks towards +x and facing 2 towards -x, with the target in cells 1..6. A target
		// further off sideways than ahead is rejected, which keeps the cone within 45 degrees. The
		// result is true only when the engine reports the target's tileKeyA as a neighbour in the
		// target's cell.
		boolean found = false;
		byte[] key = new byte[1];
		if (i >= 0 && j >= 0 && actors[i].state == 1 && actors[j].state == 1) {
			key[0] = actors[i].tileKeyA;
			int fromZ = actors[i].position[2] >> 16;
			int toZ = actors[j].position[2] >> 16;
			int fromX = actors[i].position[0] >> 16;
			int toX = actors[j].position[0] >> 16;
			int stepZ = 0;
			int stepX = 0;
			boolean blocked = false;
			boolean prevBlocked = true;
			boolean steppedBack = false;
			byte facing;
			if ((facing = actors[i].facing) == 0 && toX > fromX && toX <= 6 || facing == 2 && toX < fromX && toX >= 1) {
				// dir is +1 for facing 0 and -1 for facing 2. stepZ is the sign of the z
				// difference, so the walk drifts one z cell at a time towards the target.
				int dir = 1 - facing;
				if (absValue(actors[i].position[2] - actors[j].position[2]) > absValue(actors[i].position[0] - actors[j].position[0])) {
					return found;
				}
				if (actors[i].position[2] != actors[j].position[2]) {
					stepZ = (actors[j].position[2] - actors[i].position[2]) / absValue(actors[j].position[2] - actors[i].position[2]);
				}
				int cell = fromX + dir;
				int z = actors[i].position[2];
				do {
					int height = engine.getEntryHeight(actors[j].tileKeyA);
					// Away from the target cell, the probe height is two cells above the viewer's
					// feet. In the target cell, the target's own entry height is used so that its
					// neighbours can be found.
					if (cell != toX || absValue(z - actors[j].position[2]) >= 65536) {
						height = actors[i].position[1] + 0x20000;
					}
					byte[] adj = engine.findNeighbors(cell << 16, height, z, key);
					// A height of 0xfe000 from getHeightAt, or a neighbour with a colour index,
					// stops the walk as blocked.
					if (engine.getHeightAt(cell << 16, height, z, key) == 0xfe000) {
						blocked = true;
					} else if (adj != null) {
						if (cell == toX && absValue(z - actors[j].position[2]) < 65536) {
							for (int n = 0; !found && n < adj.length; n++) {
								found = adj[n] == actors[j].tileKeyA;
							}
							return found;
						}
						for (int n = 0; !blocked && n < adj.length; n++) {
							blocked = engine.hasColorIndex(adj[n]);
						}
					}
					// drift is how far along z the straight line should be at this cell. For
					// example, going from x cell 1 to 5 with a z difference of 0x20000, cell 3
					// gives drift 2 * 0x20000 / 4 = 0x10000. Once that passes the current z cell,
					// the walk steps back one cell and moves z by stepZ instead.
					int drift = absValue(cell - fromX) * (actors[j].position[2] - actors[i].position[2]) / absValue(toX - fromX);
					if (actors[i].position[2] + drift >> 16 > z >> 16 && stepZ >= 0
							|| actors[i].position[2] + drift >> 16 < z >> 16 && stepZ < 0
							|| cell >= 6 && facing == 0 || cell <= 1 && facing == 2) {
						cell -= dir;
						z += stepZ << 16;
						prevBlocked = blocked;
						blocked = false;
						steppedBack = true;
					} else {
						cell += dir;
						// A block found on a sideways step doesn't end the walk when the step
						// before it was clear.
						if (steppedBack && !prevBlocked) {
							blocked = false;
						}
						prevBlocked = true;
						steppedBack = false;
					}
				} while (!blocked);
			} else {
				if ((facing != 1 || toZ <= fromZ || toZ > 6) && (facing != 3 || toZ >= fromZ || toZ < 1)) {
					return found;
				}
				// Same walk with the axes swapped: facing 1 looks towards +z and facing 3 towards
				// -z.
				int dir = 2 - facing;
				if (absValue(actors[i].position[0] - actors[j].position[0]) > absValue(actors[i].position[2] - actors[j].position[2])) {
					return found;
				}
				if (actors[i].position[0] != actors[j].position[0]) {
					stepX = (actors[j].position[0] - actors[i].position[0]) / absValue(actors[j].position[0] - actors[i].position[0]);
				}
				int cell = fromZ + dir;
				int x = actors[i].position[0];
				do {
					int height = engine.getEntryHeight(actors[j].tileKeyA);
					if (cell != toZ || absValue(x - actors[j].position[0]) >= 65536) {
						height = actors[i].position[1] + 0x20000;
					}
					byte[] adj = engine.findNeighbors(x, height, cell << 16, key);
					if (engine.getHeightAt(x, height, cell << 16, key) == 0xfe000) {
						blocked = true;
					} else if (adj != null) {
						if (cell == toZ && absValue(x - actors[j].position[0]) < 65536) {
							for (int n = 0; !found && n < adj.length; n++) {
								found = adj[n] == actors[j].tileKeyA;
							}
							return found;
						}
						for (int n = 0; !blocked && n < adj.length; n++) {
							blocked = engine.hasColorIndex(adj[n]);
						}
					}
					int drift = absValue(cell - fromZ) * (actors[j].position[0] - actors[i].position[0]) / absValue(toZ - fromZ);
					if (actors[i].position[0] + drift >> 16 > x >> 16 && stepX >= 0
							|| actors[i].position[0] + drift >> 16 < x >> 16 && stepX < 0
							|| cell >= 6 && facing == 1 || cell <= 1 && facing == 3) {
						cell -= dir;
						x += stepX << 16;
						prevBlocked = blocked;
						blocked = false;
						steppedBack = true;
					} else {
						cell += dir;
						if (steppedBack && !prevBlocked) {
							blocked = false;
						}
						prevBlocked = true;
						steppedBack = false;
					}
				} while (!blocked);
			}
			found = false;
			return found;
		}
		return false;
	}

	/**
	 * Must run before characters are drawn in a new room, because drawActor needs
	 * charSheets[moveType] to be present.
	 */
	private void loadCharacterBanks(int roomIndex) {
		disguiseActive = 0;
		// In rooms 31..40, flag 8 starts the disguise count; without it the alarm rises to 4, with a
		// message the first time.
		if (roomIndex >= 31 && roomIndex <= 40) {
			if ((flags & 8) != 0) {
				disguiseActive = 1;
			} else {
				if (alarmLevel == 0) {
					drawMessageBox((byte) 2, 0xd50000, readText((byte) 18, (byte) 3), loadStrings((byte) 3, (byte) 26));
				}
				alarmLevel = 4;
			}
		} else {
			// Leaving rooms 31..40 lowers a raised alarm to 1. A disguise that had started
			// counting ends there with a message, and flag 8 is cleared.
			if (alarmLevel > 0) {
				alarmLevel = 1;
			}
			if (disguiseTicks > 0) {
				disguiseTicks = 0;
				drawMessageBox((byte) 2, 0xb1004a, readText((byte) 19, (byte) 3), loadStrings((byte) 3, (byte) 27));
				flags &= 0xf7;
			}
		}
		// minRooms and maxRooms give, per moveType 0..4, the room range that keeps its sheet.
		// Sheets for types not used in this room are released before others are loaded, to free
		// memory.
		byte[] minRooms = {
			19,
			0,
			19,
			0,
			0
		};
		byte[] maxRooms = {
			40,
			15,
			68,
			68,
			68
		};
		for (byte typeIdx = 0; typeIdx < charSheets.length; typeIdx++) {
			if (roomIndex < minRooms[typeIdx] || roomIndex > maxRooms[typeIdx]) {
				charSheets[typeIdx] = null;
				System.gc();
			} else if (charSheets[typeIdx] == null) {
				// The characters.bin frames of earlier types come first in the file. srcOffset
				// sums their frame counts; for type 2, for example, it is CHARACTER_FRAMES[0] +
				// CHARACTER_FRAMES[1].
				short srcOffset = 0;
				for (byte i = 0; i < typeIdx; i++) {
					srcOffset += CHARACTER_FRAMES[i];
				}
				charSheets[typeIdx] = new SpriteSheet(null,
						"/lantatec/Resources/characters.bin",
						(short) CHARACTER_FRAMES[typeIdx],
						srcOffset,
						spriteData,
						CHARACTER_TRANSPARENCY,
						(byte) 10,
						spriteMeta);
			}
		}
	}

	private void loadTextImages() {
		// Renders every carousel label in two colours (palette 4 into A, palette 3 into B, the
		// highlighted set). The two extra texts after the labels are the off/on values that
		// loadCarousel appends, chosen by vibrationOn or soundOn.
		int count = 0;
		for (int i = 0; i < CAROUSEL_ITEMS.length; i++) {
			count += CAROUSEL_ITEMS[i];
		}
		count += 2;
		textImagesA = new Image[count];
		textImagesB = new Image[count];
		for (int i = 0; i < count; i++) {
			String text = readText((byte) i, (byte) 1);
			textSheet.paletteIndices[0] = 4;
			textImagesA[i] = renderText(text);
			textSheet.paletteIndices[0] = 3;
			textImagesB[i] = renderText(text);
		}
	}

	/**
	 * Returns the first row whose column 0 equals the first argument and whose column 1 or 2
	 * equals the second, or the same test on columns 3, 4 and 5. It returns -1 when no row
	 * matches. enterLevel calls it with a room and an entry cell.
	 */
	private static int findItemIndex(byte type, byte roomIdx) {
		int idx = -1;
		for (byte i = 0; i < itemTable.length; i++) {
			if (itemTable[i][0] == type && (itemTable[i][1] == roomIdx || itemTable[i][2] == roomIdx)
					|| itemTable[i][3] == type && (itemTable[i][4] == roomIdx || itemTable[i][5] == roomIdx)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	private void distributeItems(byte mode) {
		// A positive mode fills every room slot whose levelCells group (bits 5..7) equals it,
		// writing the packed kind and moveType and counting the enemy. resetGameData starts with
		// group 1; picking up row 1 adds group 2, and using the switch of row 1 adds group 3.
		if (mode > 0) {
			currentLevelGroup = mode;
			for (byte roomIdx = 0; roomIdx < levelCells.length; roomIdx++) {
				for (byte slotIdx = 0; slotIdx < tileState[roomIdx][3]; slotIdx++) {
					if (mode == (byte) ((levelCells[roomIdx][slotIdx] & 0xe0) >> 5)) {
						tileState[roomIdx][slotIdx] = 0;
						tileState[roomIdx][slotIdx] = (byte) ((
						(levelCells[roomIdx][slotIdx] & 0x18) << 1) | (levelCells[roomIdx][slotIdx] & 0x3));
						itemCounts[(levelCells[roomIdx][slotIdx] & 0x3)]++;
					}
				}
			}
		} else {
			// Mode 0 runs once per type per game, on each room entry, until resourceLoaded marks
			// it done. It fills the empty group-0 slots in the type's room range, then adds random
			// spawns until spawnCap attempts are counted. Type 2 has caps of 0 and never spawns
			// here.
			byte[] minSpawn = {
				19,
				0,
				51,
				19
			};
			byte[] maxSpawn = {
				30,
				15,
				68,
				50
			};
			byte[] spawnCap = {
				12,
				5,
				0,
				8
			};
			byte[] itemCap = {
				5,
				7,
				0,
				25
			};
			for (byte item = 0; item < 4; item++) {
				if (resourceLoaded[item] == 0) {
					if (itemCounts[item] < itemCap[item]) {
						resourceLoaded[item] = 1;
						byte spawnCount = 0;
						for (int row = minSpawn[item]; row <= maxSpawn[item]; row++) {
							for (byte col = 0; col < tileState[row][3]; col++) {
								if (tileState[row][col] == -1) {
									if ((levelCells[row][col] & 0xe0) == 0) {
										tileState[row][col] = (byte) (32 + item);
										itemCounts[item]++;
										spawnCount++;
									}
								}
							}
						}
						// Random rooms in the range; every attempt counts, placed or not
						while (spawnCount < spawnCap[item]) {
							// For example, type 1 picks a room from 0..15. Only the first empty
							// slot of that room is tried, with a 75% chance of getting an enemy.
							int randRow = randomInt(maxSpawn[item] - minSpawn[item] + 1) + minSpawn[item];
							for (byte col = 0; col < tileState[randRow][3]; col++) {
								if (tileState[randRow][col] != -1) {
									continue;
								}
								if (randomInt(100) < 75) {
									tileState[randRow][col] = (byte) (32 + item);
									itemCounts[item]++;
								}
								break;
							}
							spawnCount++;
						}
					}
				}
			}
		}
	}

	private void buildLevel(int room, int entryCell) {
		// rotActors is built slot by slot for the room being entered, then moved into
		// actors[1..3]. Enemies that followed the player fill empty slots first; occupied slots
		// become new Actors decoded from tileState.
		Actor[] rotActors = new Actor[tileState[room][3]];
		for (byte slotIdx = 0; slotIdx < tileState[room][3]; slotIdx++) {
			if (tileState[room][slotIdx] == -1) {
				// Empty slot: an actor that followed the player from the previous room takes it
				for (byte p = 1; p < 4; p++) {
					if (actors[p] != null) {
						rotActors[slotIdx] = actors[p];
						// entryCell / 36 is the side of entry (0..3), which is also the facing;
						// entryCell % 36 is a cell of the 6 x 6 interior, offset by 1. For
						// example, 140 gives side 3, remainder 32, px = 32 % 6 + 1 = 3 and pz = 32
						// / 6 + 1 = 6.
						int px = (entryCell % 36) % 6 + 1;
						int pz = (entryCell % 36) / 6 + 1;
						int x = (px << 16) + 32768;
						int z = (pz << 16) + 32768;
						int y = engine.getHeightAt(x, 0, z, null);
						rotActors[slotIdx].position[0] = x;
						rotActors[slotIdx].position[1] = y;
						rotActors[slotIdx].position[2] = z;
						rotActors[slotIdx].tileKeyA = engine.addEntry(
								x,
								y,
								z,
								-1,
								false,
								null,
								(byte) 0x33,
								CHARACTER_ANCHOR_X[rotActors[slotIdx].moveType],
								CHARACTER_ANCHOR_Y[rotActors[slotIdx].moveType],
								false);
						// A follower with a nonzero transitDelay is still on its way. It keeps state 2
						// and appears when updateGame counts the delay down.
						if (rotActors[slotIdx].transitDelay == 0) {
							rotActors[slotIdx].room = (byte) room;
							rotActors[slotIdx].state = 1;
						}
						rotActors[slotIdx].facing = (byte) (entryCell / 36);
						rotActors[slotIdx].direction = (byte) (entryCell / 36);
						rotActors[slotIdx].lastWaypoint = -1;
						actors[p] = null;
						break;
					}
				}
				continue;
			}
			// A stored slot becomes a live enemy at the position of the waypoint with the same
			// index. Energy (hits already taken) and kind come back from the packed byte, and
			// lastWaypoint starts at that waypoint so it isn't applied again on the first tick.
			rotActors[slotIdx] = new Actor(this);
			byte typePack = tileState[room][slotIdx];
			byte type = (byte) (typePack & 0x3);
			int x = engine.getEntryField(tileData[7 * slotIdx], (byte) 0);
			int z = engine.getEntryField(tileData[7 * slotIdx], (byte) 2);
			int y = engine.getHeightAt(x, 0, z, null);
			rotActors[slotIdx].state = 1;
			rotActors[slotIdx].room = (byte) room;
			rotActors[slotIdx].tileKeyA = engine.addEntry(
					x,
					y,
					z,
					-1,
					false,
					null,
					(byte) 0x33,
					CHARACTER_ANCHOR_X[type],
					CHARACTER_ANCHOR_Y[type],
					false);
			rotActors[slotIdx].moveType = type;
			rotActors[slotIdx].animOffset = 0;
			rotActors[slotIdx].chaseMode = 1;
			rotActors[slotIdx].position[0] = x;
			rotActors[slotIdx].position[1] = y;
			rotActors[slotIdx].position[2] = z;
			rotActors[slotIdx].energy = (byte) (((typePack & 0xc) >> 2));
			rotActors[slotIdx].facing = tileData[7 * slotIdx + 6];
			rotActors[slotIdx].direction = rotActors[slotIdx].facing;
			rotActors[slotIdx].targetDir = -1;
			rotActors[slotIdx].lastWaypoint = (byte) slotIdx;
			rotActors[slotIdx].follows = (byte) ((levelCells[room][slotIdx] >> 2) & 0x1);
			rotActors[slotIdx].kind = (byte) ((tileState[room][slotIdx] >> 4) & 0xf);
			rotActors[slotIdx].lockFlag = 0;
			// Initial shot delay is 12 ticks for type 0, 8 for type 1, 4 for type 2 and 0 for type
			// 3.
			rotActors[slotIdx].shotDelay = (byte) (4 * (3 - rotActors[slotIdx].moveType));
		}
		// Followers that found no empty slot in this room are written back into the first free
		// slot of the room they came from.
		for (byte p = 1; p < actors.length; p++) {
			if (actors[p] == null) {
				continue;
			}
			byte slotIdx = 0;
			for (; slotIdx < tileState[actors[p].room][3]
					&& tileState[actors[p].room][slotIdx] != -1; slotIdx++) {
				;
			}
			tileState[actors[p].room][slotIdx] = actors[p].packState();
		}
		// Each of actors[1..3] ends up non-null: the room's slot actor when there is one,
		// otherwise a new Actor.
		for (byte p = 1; p < actors.length; p++) {
			if (p > rotActors.length || rotActors[p - 1] == null) {
				actors[p] = new Actor(this);
			} else {
				actors[p] = rotActors[p - 1];
			}
		}
		System.gc();
	}

	public final String[] loadStrings(byte count, byte setId) {
		String[] strs = new String[count];
		byte p = 0;
		while (p < count) {
			strs[p] = readText(p, setId);
			p++;
		}
		return strs;
	}

	// Pages are separated by '|', lines by '\n'; a line ends at '\r'
	public final String readText(byte line, byte page) {
		// Opens the resource again on every call and reads one byte at a time from the start, so
		// later pages and lines cost more to reach. If an exception occurs, the text read so far
		// is returned.
		String s = "";
		byte[] buffer = new byte[1];
		try {
			InputStream txtRes = getClass().getResourceAsStream("/lantatec/Resources/Textos.txt");
			for (byte p = 0; p != page; p++) {
				do {
					txtRes.read(buffer);
				} while (buffer[0] != 0x7c);
			}
			for (byte p = 0; p != line; p++) {
				do {
					txtRes.read(buffer);
				} while (buffer[0] != 0xa);
			}
			while (true) {
				txtRes.read(buffer);
				if (buffer[0] == 0xd) {
					txtRes.close();
					return s;
				}
				// Each byte is turned into a String on its own, so multi-byte encodings are not
				// joined; measureText likewise expects one byte per character.
				s = s + (new String(buffer));
			}
		} catch (Exception e) {
		}
		return s;
	}

	protected final void hideNotify() {
		// Losing the screen in gameplay opens the pause menu at its first row, which also stops
		// game updates and sound.
		if (gameState == 4) {
			pauseFlag = -1;
			overlayState = 0;
			menuSelection = 0;
		}
	}

	private void loadBanner(byte line, byte page) {
		menuImages = null;
		System.gc();
		// Sets up the slide-in: bannerY rises from the bottom in updateBanner, after which
		// carouselOffsetX moves from twice the screen width to the centre. messageY is also set to
		// the bottom, which keeps the carousel bar off screen.
		titleImage = renderText(readText(line, page));
		carouselOffsetX = (short) (screenWidth * 2);
		carouselTargetX = (short) (screenWidth / 2);
		bannerY = (short) screenHeight;
		carouselMode = 3;
		carouselX = (short) (screenWidth / 2);
		messageY = (short) screenHeight;
	}

	public final void drawMessageBox(byte mode, int color, String title, String[] body) {
		// The box starts at y 128. updateOverlay raises it 5 px per tick until y reaches 123 -
		// lines * 10 - 15 or less; for 3 lines, that means it rises while above 78.
		messageY = 128;
		messageColor = color;
		messageTitle = title;
		byte cnt = 0;
		byte i = 0;
		while (i < body.length) {
			if (body[i].compareTo("") != 0) {
				cnt++;
			}
			i++;
		}
		messageLines = new String[cnt];
		cnt = 0;
		i = 0;
		while (i < body.length) {
			if (body[i].compareTo("") != 0) {
				messageLines[cnt] = body[i];
				cnt++;
			}
			i++;
		}
		overlayState = mode;
		pressedKey = 0;
		// updateOverlay counts on from 100 and closes a mode 2 box at max(150, lines * 50). Three
		// lines close at 150, four at 200. '0' closes it sooner.
		frameCounter = 100;
	}

	private void loadMenuImages() {
		// The instruction pages have INSTRUCTION_LINES[page] lines each; all four pages are
		// rendered up front into menuImages from text page 2. carouselImages is dropped, because
		// drawMenu draws only the arrows of the carousel.
		instructionPage = 0;
		pageStep = 0;
		loadBanner((byte) 6, (byte) 0);
		int cnt = 0;
		byte i = 0;
		while (i < 4) {
			cnt += INSTRUCTION_LINES[i];
			i++;
		}
		menuImages = new Image[cnt];
		for (int i2 = 0; i2 < menuImages.length; i2++) {
			menuImages[i2] = renderText(readText((byte) i2, (byte) 2));
		}
		carouselImages = null;
		System.gc();
		leftArrowVisible = 0;
		rightArrowVisible = 1;
	}

	private void loadLevelData() {
		// Reads only the spawn slot bytes of each of the 69 rooms. It skips the offset table, the
		// image ids, the pieces, and the waypoint and shading data, following the record layout
		// that enterLevel reads in full.
		DataInputStream inputStream = null;
		try {
			while (inputStream == null) {
				inputStream = new DataInputStream(getClass()
						.getResourceAsStream("/lantatec/Resources/filmationPieHab_map.bin"));
			}
			inputStream.skip(inputStream.readByte() * 2);
			tileState = new byte[69][4];
			for (int i = 0; i < tileState.length; i++) {
				for (int i2 = 0; i2 < 3; i2++) {
					tileState[i][i2] = -1;
				}
			}
			levelCells = new byte[69][3];
			for (int i = 0; i < levelCells.length; i++) {
				tileState[i][3] = -1;
				inputStream.skip(inputStream.readByte());
				inputStream.skip(inputStream.readByte() * 3);
				// The slot count is the index of the first -1 byte, or 3 when none is -1. For
				// example, cells {a, b, -1} give 2 slots.
				inputStream.readFully(levelCells[i]);
				for (int i2 = 0; i2 < 3; i2++) {
					if (levelCells[i][i2] != -1) {
						continue;
					}
					tileState[i][3] = (byte) i2;
					break;
				}
				if (tileState[i][3] == -1) {
					tileState[i][3] = 3;
				}
				inputStream.skip((inputStream.readByte()) * 3 + 36);
			}
			inputStream.close();
		} catch (Exception e) {
		}
		System.gc();
	}

	private void resetGameData() {
		// Starts a new game's data: default stats, itemTable states, enemy counts reset before
		// group 1 is placed, 11 saves, and levelFlags read from tables.bin at offset 747.
		try {
			DataInputStream inputStream = null;
			flags = 0;
			handedInParts = 0;
			startHealth = 100;
			ammo = 0;
			startRoom = 0;
			startCell = 140;
			itemTable[0][6] = 1;
			itemTable[1][6] = 1;
			itemTable[2][6] = 1;
			itemTable[3][6] = 3;
			itemTable[4][6] = 3;
			itemTable[5][6] = 3;
			itemTable[6][6] = 3;
			itemTable[7][6] = 3;
			itemTable[8][6] = 3;
			itemTable[9][6] = 3;
			itemTable[10][6] = 5;
			itemTable[11][6] = 1;
			itemCounts = new byte[4];
			for (byte i = 0; i < 4; i++) {
				itemCounts[i] = 0;
			}
			distributeItems((byte) 1);
			continuesLeft = 11;
			for (; inputStream == null; inputStream = new DataInputStream(getClass()
					.getResourceAsStream("/lantatec/Resources/tables.bin")))
				;
			levelFlags = new byte[69];
			inputStream.skip(747L);
			inputStream.readFully(levelFlags);
			inputStream.close();
			System.gc();
			statusTimer = 3;
		} catch (Exception e) {
			return;
		}
	}

	private void startNewGame() {
		// Frees every menu resource before building the game engine and HUD images, because the
		// menu and the game hold their data separately.
		if (menuMusic != null) {
			menuMusic.stop();
		}
		menuMusic = null;
		textSheet = null;
		glyphAdvances = null;
		extendedGlyphs = null;
		carouselImages = null;
		textImagesA = null;
		textImagesB = null;
		menuImages = null;
		titleImage = null;
		arrowSheet = null;
		for (byte i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		System.gc();
		frameCounter = 1;
		engine = new IsoMap();
		// The engine gets new tables sized by these arguments; the last one matches the 73 image
		// ids used for imageOffsetsY.
		engine.init((byte) 8, (byte) 8, (byte) 8, (byte) 6, (byte) 6, (byte) 6, 50, 73);
		messageShown = 0;
		alarmOffShown = 0;
		actors[0] = new Actor(this);
		actors[0].energy = startHealth;
		alarmLevel = 0;
		alarmBar = 0;
		disguiseTicks = 0;
		disguiseActive = 0;
		showAmmoMessage = false;
		SpriteSheet graphicsSheet = new SpriteSheet(
				null,
				"/lantatec/Resources/graph_4bit.bin",
				(short) 5,
				(short) 5,
				GRAPHICS_PALETTES,
				GRAPHICS_TRANSPARENCY,
				(byte) 6,
				GRAPHICS_SIZES);
		hudImage = graphicsSheet.images[0];
		healthBar = graphicsSheet.images[1];
		cursorImage = graphicsSheet.images[2];
		hitMarkerImage = graphicsSheet.images[3];
		for (byte i = 0; i < 4; i++) {
			hitFlags[i] = 0;
			resourceLoaded[i] = 0;
		}
		// bulletImages[1] is bulletImages[0] flipped horizontally (transform 8192). The engine
		// caches it under key 1100 beside key 100 for bullets heading the other way.
		bulletImages = new Image[2];
		bulletImages[0] = graphicsSheet.images[4];
		bulletImages[1] = DirectUtils.createImage(bulletImages[0].getWidth(), bulletImages[0].getHeight(), 0);
		DirectGraphics g = DirectUtils.getDirectGraphics(bulletImages[1].getGraphics());
		g.drawImage(bulletImages[0], 0, 0, 20, 8192);
		System.gc();
		overlayState = 0;
		pauseFlag = 0;
		specialMode = 0;
		enterLevel(startRoom, startCell);
		// When MENU_START_ITEMS[0] is 2, it becomes 1 and saveGame runs, which spends one of the
		// saves.
		if (MENU_START_ITEMS[0] == 2) {
			MENU_START_ITEMS[0] = 1;
			saveGame();
		}
	}

	private void loadCarousel(byte carouselId) {
		// Id 127 keeps the current carouselIndex, so an option toggle rebuilds the images without
		// moving the selection.
		if (carouselId != 127) {
			carouselIndex = carouselId;
		}
		carouselImages = null;
		System.gc();
		carouselImages = new Image[2 * CAROUSEL_ITEMS[menuGroup]];
		leftArrowVisible = 1;
		rightArrowVisible = 1;
		int imgIdx1 = 0;
		int imgIdx2 = 0;
		// imgIdx1 is where this group's labels start in the text image arrays. imgIdx2 is the
		// total label count, which is where the two off/on value images start.
		for (int p = 0; p < CAROUSEL_ITEMS.length; p++) {
			imgIdx2 += CAROUSEL_ITEMS[p];
			if (p < menuGroup) {
				imgIdx1 += CAROUSEL_ITEMS[p];
			}
		}
		for (byte p = 0; p < CAROUSEL_ITEMS[menuGroup]; p++) {
			byte opIdx = (byte) (p + CAROUSEL_ITEMS[menuGroup]);
			// Option entries get their current on/off value appended
			if (menuGroup == 1 && (p == 0 || p == 1)) {
				byte valIdx = 0;
				// The option image is the label followed by the off or on value. For example,
				// vibrationOn 1 appends textImagesA[imgIdx2 + 1].
				int w2 = textImagesA[imgIdx1 + p].getWidth();
				int h2 = textImagesA[imgIdx1 + p].getHeight();
				if (p == 0) {
					valIdx = (byte) MainClass.instance.vibrationOn;
				} else if (p == 1) {
					valIdx = (byte) MainClass.instance.soundOn;
				}
				w2 += textImagesA[imgIdx2 + valIdx].getWidth();
				carouselImages[p] = DirectUtils.createImage(w2, h2, 0);
				carouselImages[p].getGraphics().drawImage(textImagesA[imgIdx1 + p], 0, 0, 20);
				carouselImages[p].getGraphics().drawImage(textImagesA[imgIdx2 + valIdx],
						textImagesA[imgIdx1 + p].getWidth(),
						0,
						20);
				carouselImages[opIdx] = DirectUtils.createImage(w2, h2, 0);
				carouselImages[opIdx].getGraphics().drawImage(textImagesB[imgIdx1 + p], 0, 0, 20);
				carouselImages[opIdx].getGraphics().drawImage(textImagesB[imgIdx2 + valIdx],
						textImagesA[imgIdx1 + p].getWidth(),
						0,
						20);
				continue;
			}
			// Other entries share the images from loadTextImages, with the highlighted copy at
			// index p + group size.
			carouselImages[p] = textImagesA[imgIdx1 + p];
			carouselImages[opIdx] = textImagesB[imgIdx1 + p];
		}
		carouselX = (short) (screenWidth / 2);
		messageY = (short) screenHeight;
		carouselTarget = 0;
		carouselMode = 3;
	}

	private void loadMenuGroup(byte groupId) {
		try {
			// Switching to the menu drops the engine and the HUD images. The font sheet and its
			// tables are read once, from tables.bin offset 365: 160 advances, then 222
			// extended-glyph bytes.
			engine = null;
			doorImages = null;
			healthBar = null;
			hudImage = null;
			cursorImage = null;
			hitMarkerImage = null;
			System.gc();
			menuGroup = groupId;
			if (textSheet == null) {
				textSheet = new SpriteSheet(null,
						"/lantatec/Resources/typo.bin",
						(short) 160,
						(short) 0,
						TEXT_PALETTE,
						TEXT_TRANSPARENCY,
						(byte) 8,
						GLYPH_SIZE);
				glyphAdvances = new byte[160];
				extendedGlyphs = new byte[222];
				DataInputStream inputStream = null;
				while (inputStream == null) {
					inputStream = new DataInputStream(getClass()
							.getResourceAsStream("/lantatec/Resources/tables.bin"));
				}
				inputStream.skip(365L);
				inputStream.readFully(glyphAdvances);
				inputStream.readFully(extendedGlyphs);
				inputStream.close();
			}
			if (textImagesA == null) {
				loadTextImages();
			}
			if (arrowSheet == null) {
				arrowSheet = new SpriteSheet(null,
						"/lantatec/Resources/graph_4bit.bin",
						(short) 4,
						(short) 1,
						GRAPHICS_PALETTES,
						GRAPHICS_TRANSPARENCY,
						(byte) 6,
						GRAPHICS_SIZES);
			}
			pendingMenuAction = 0;
			loadCarousel(MENU_START_ITEMS[menuGroup]);
		} catch (Exception e) {
			return;
		}
	}

	// Positions are 16.16 fixed point; cell centres sit at +0x8000
	private void enterLevel(int roomIndex, int entryCell) {
		try {
			engine.clear();
			animTime = System.currentTimeMillis();
			blinkPhase = 1;
			int cell;
			// The entry cell comes in as a signed byte and is turned into 0..255. A held diagonal
			// that would walk the player straight back out is dropped: side 0 with '1', side 1
			// with '3', side 2 with '9' and side 3 with '7'.
			if ((cell = (entryCell + 256) % 256) / 36 == 0 && pressedKey == '1'
					|| cell / 36 == 1 && pressedKey == '3'
					|| cell / 36 == 2 && pressedKey == '9'
					|| cell / 36 == 3 && pressedKey == '7') {
				pressedKey = 0;
			}
			// Per-room buffers are cleared: up to 10 exits, 10 turrets with a bullet each, and 8
			// effect pairs. specialEntities[1..6] start at -1, and [0] and [7] stay 0 until a type
			// 126 piece sets them.
			entityRecords = new byte[40];
			entityCount = 0;
			selectedEntity = -1;
			tileData = null;
			tileIndex = -1;
			specialEntities = new byte[8];
			for (int i = 1; i < 7; i++) {
				specialEntities[i] = -1;
			}
			doorImages = null;
			platformImages = null;
			platformRecords = new byte[10 * 9];
			bulletSlots = new byte[3 * 10];
			for (byte i = 0; i < 10; i++) {
				bulletSlots[i * 3] = -1;
			}
			platformCount = 0;
			effectPairs = new byte[16];
			effectCount = 0;
			effectIndex = -1;
			keyStates = new byte[3];
			selectedActor = -1;
			messageShown = 0;
			System.gc();
			int itemIdx;
			// The itemTable row tied to the arrival cell goes to state 0 if it was in state 2 or
			// 4.
			if ((itemIdx = findItemIndex((byte) roomIndex, (byte) cell)) != -1) {
				if (itemTable[itemIdx][6] == 2 || itemTable[itemIdx][6] == 4) {
					itemTable[itemIdx][6] = 0;
					itemIdx = -1;
				}
			}
			DataInputStream inputStream = null;
			for (; inputStream == null; inputStream = new DataInputStream(getClass()
					.getResourceAsStream("/lantatec/Resources/filmationPieHab_map.bin")))
				;
			byte[] roomOffsets = new byte[2 * inputStream.readByte()];
			inputStream.readFully(roomOffsets);
			// Two bytes per room form a big-endian offset, with the low byte made unsigned. For
			// example, bytes 1 and -16 give 256 + 240 = 496.
			inputStream.skip((short) (roomOffsets[2 * roomIndex] * 256
					+ (256 + roomOffsets[2 * roomIndex + 1]) % 256));
			byte imageCount = inputStream.readByte();
			byte[] imageIds = new byte[imageCount];
			inputStream.readFully(imageIds);
			byte pieceCount = inputStream.readByte();
			byte[] pieces = new byte[pieceCount * 3];
			inputStream.readFully(pieces);
			// These three bytes are the spawn slots, which loadLevelData already stored in
			// levelCells.
			inputStream.readFully(new byte[3]);
			byte connCount = inputStream.readByte();
			byte[] connData = new byte[connCount * 3];
			inputStream.readFully(connData);
			byte[] shadeVal = new byte[36];
			inputStream.readFully(shadeVal);
			inputStream.close();
			inputStream = null;
			System.gc();

			for (; inputStream == null; inputStream = new DataInputStream(getClass()
					.getResourceAsStream("/lantatec/Resources/filmationPie.bin")))
				;
			short pieceDefCount = inputStream.readShort();
			byte[] pieceDefs = new byte[pieceDefCount * 5];
			inputStream.readFully(pieceDefs);
			byte styleCount = inputStream.readByte();
			byte[] iconStyles = new byte[styleCount << 1];
			inputStream.readFully(iconStyles);
			inputStream.close();
			inputStream = null;
			System.gc();
			// Builds an 8 x 8 grid of ground levels with four values per cell. The outer ring is
			// 127. For inner cells, each nibble of the cell's style is multiplied by 4, and nibble
			// 15 (which gives 60) becomes 127 as well; nibble 3, for example, gives 12.
			byte[] shadowData = new byte[256];
			for (byte row = 0; row < 8; row++) {
				for (byte col = 0; col < 8; col++) {
					int idx = (row * 8 + col) * 4;
					if (row == 0 || row == 7 || col == 0 || col == 7) {
						shadowData[idx + 0] = 127;
						shadowData[idx + 1] = 127;
						shadowData[idx + 2] = 127;
						shadowData[idx + 3] = 127;
						continue;
					}
					shadowData[idx + 0] = (byte) ((iconStyles[shadeVal[(row - 1) * 6 + (col - 1)] * 2] >> 4) & 0xf);
					shadowData[idx + 0] = (byte) (shadowData[idx + 0] << 2);
					if (shadowData[idx + 0] == 60) {
						shadowData[idx + 0] = 127;
					}
					shadowData[idx + 1] = (byte) ((iconStyles[shadeVal[(row - 1) * 6 + (col - 1)] * 2] & 0xf));
					shadowData[idx + 1] = (byte) (shadowData[idx + 1] << 2);
					if (shadowData[idx + 1] == 60) {
						shadowData[idx + 1] = 127;
					}
					shadowData[idx + 2] = (byte) ((iconStyles[shadeVal[(row - 1) * 6 + (col - 1)] * 2 + 1] >> 4) & 0xf);
					shadowData[idx + 2] = (byte) (shadowData[idx + 2] << 2);
					if (shadowData[idx + 2] == 60) {
						shadowData[idx + 2] = 127;
					}
					shadowData[idx + 3] = (byte) ((iconStyles[shadeVal[(row - 1) * 6 + (col - 1)] * 2 + 1] & 0xf));
					shadowData[idx + 3] = (byte) (shadowData[idx + 3] << 2);
					if (shadowData[idx + 3] == 60) {
						shadowData[idx + 3] = 127;
					}
				}
			}
			for (; inputStream == null; inputStream = new DataInputStream(getClass()
					.getResourceAsStream("/lantatec/Resources/tables.bin")))
				;
			// Reads the tables.bin block from offset 816: 54 palette bytes, 108 size shorts, 73
			// image offsets, 73 frame offsets, two origin bytes per room, and the 47 + 94
			// character table values.
			inputStream.skip(816L);
			byte[] gfxData = new byte[54];
			inputStream.readFully(gfxData);
			short[] gfxMeta = new short[108];
			for (int i = 0; i < gfxMeta.length; i++) {
				gfxMeta[i] = inputStream.readShort();
			}
			inputStream.readFully(imageOffsetsY);
			byte[] frameOffsets = new byte[73];
			inputStream.readFully(frameOffsets);
			byte[] roomOrigins = new byte[138];
			inputStream.readFully(roomOrigins);
			spriteData = new byte[47];
			inputStream.readFully(spriteData);
			spriteMeta = new short[94];
			for (int i = 0; i < spriteMeta.length; i++) {
				spriteMeta[i] = inputStream.readShort();
			}
			// The map origin is 64, 52 plus this room's signed adjustment; drawHud uses it again
			// to place the cursor.
			mapOffsetX = (short) (64 + roomOrigins[roomIndex * 2]);
			mapOffsetY = (short) (52 + roomOrigins[roomIndex * 2 + 1]);
			engine.setOrigin(mapOffsetX, mapOffsetY);
			loadCharacterBanks(roomIndex);
			distributeItems((byte) 0);
			spriteData = null;
			spriteMeta = null;
			inputStream.close();
			inputStream = null;
			System.gc();
			SpriteSheet spriteSheet = null;
			engine.resetImages();
			while (inputStream == null) {
				inputStream = new DataInputStream(getClass()
						.getResourceAsStream("/lantatec/Resources/bloques_suelos.bin"));
			}
			boolean doorFlipped = false;
			int prevEntryIdx = 0;
			boolean pickupFlipped = false;
			int pickupImage = 0;
			boolean[] entryFlags = new boolean[gfxData.length];
			for (int i = 0; i < entryFlags.length; i++) {
				entryFlags[i] = true;
			}
			// Bit 7 of an image id marks it flipped, and the engine caches it under key id + 1000.
			// Id 41 loads two door frames, and ids 64 and 65 are both loaded as 64 with two turret
			// frames. Ids 20, 22 and 28 give the pickup image id + 1, or id + 2 for 28 in the
			// listed rooms.
			for (int p = 0; p < imageCount; p++) {
				int entryIdx;
				int imageId = entryIdx = imageIds[p] & 0x7f;
				boolean flipped = (imageIds[p] & 0x80) == 128;
				short cacheKey = (short) entryIdx;
				int frameCount = 1;
				if (entryIdx == 41) {
					doorFlipped = flipped;
					frameCount = 2;
					doorImages = new Image[2];
				} else if (entryIdx != 64 && entryIdx != 65) {
					if (entryIdx == 20 || entryIdx == 22 || entryIdx == 28) {
						pickupFlipped = flipped;
						pickupImage = entryIdx + 1;
						if (entryIdx == 28 && (roomIndex == 16 || roomIndex == 17 || roomIndex == 18
								|| roomIndex == 41 || roomIndex == 45 || roomIndex == 49)) {
							pickupImage++;
						}
					}
				} else {
					entryIdx = 64;
					frameCount = 2;
					platformImages = new Image[2];
				}
				if (flipped) {
					cacheKey += 1000;
				}
				short skipFrames;
				// The resource is read in order. A new sheet is read, skipping the frames in
				// between, only when this id's frame offset differs from the previous id's or is
				// 0; otherwise the previous sheet is used again.
				if ((skipFrames = (short) (frameOffsets[entryIdx] - frameOffsets[prevEntryIdx])) != 0
						|| frameOffsets[entryIdx] == 0) {
					System.gc();
					spriteSheet = new SpriteSheet(inputStream,
							null,
							(short) frameCount,
							skipFrames,
							gfxData,
							entryFlags,
							(byte) 10,
							gfxMeta);
				}
				engine.cacheImage(
						engine.createEntryImage(imageId, (byte) (imageId - entryIdx), flipped, spriteSheet),
						cacheKey,
						(byte) 0,
						imageOffsetsY[entryIdx]);
				for (int i = skipFrames + frameCount; i < gfxData.length - 1; i++) {
					gfxData[i - skipFrames] = gfxData[i];
					gfxMeta[2 * (i - skipFrames)] = gfxMeta[2 * i];
					gfxMeta[2 * (i - skipFrames) + 1] = gfxMeta[2 * i + 1];
				}
				for (int i = 0; i < frameCount; i++) {
					gfxMeta[2 * i] = 0;
				}
				prevEntryIdx = entryIdx;
				if (entryIdx == 41) {
					for (byte p2 = 0; p2 < 2; p2++) {
						doorImages[p2] = engine.createEntryImage(entryIdx + p2, p2, doorFlipped, spriteSheet);
					}
				} else if (entryIdx == 64) {
					for (byte p2 = 0; p2 < 2; p2++) {
						platformImages[p2] = engine.createEntryImage(entryIdx + p2, p2, false, spriteSheet);
					}
				}
			}
			inputStream.close();
			System.gc();
			// Three engine entries are reserved per piece.
			engine.allocate(pieceCount * 3);
			engine.createBuffer();
			byte[] usedFlags = new byte[imageIds.length];
			for (int i = 0; i < pieceCount; i++) {
				// Byte 1 gives x as value % 8 and z as value / 8. Byte 2's high nibble is the
				// height in half cells, and its low nibble with byte 0 indexes the 5-byte
				// definitions. For example, byte 0 = 5 and byte 2 = 0x31 give definition (256 + 5)
				// * 5 = 1305 and y = 3 << 15.
				int tileX = pieces[i * 3 + 1] % 8;
				int tileY = pieces[i * 3 + 2] >> 4 & 0xf;
				int tileZ = pieces[i * 3 + 1] / 8;
				int defOffset = ((pieces[i * 3 + 2] & 0xf) * 256 + ((short) pieces[i * 3] & 0xff)) * 5;
				byte typeByte = pieceDefs[defOffset];
				boolean marked = (typeByte & 0x80) == 128;
				byte type = (byte) (typeByte & 0x7f);
				int imageId;
				boolean flipped;
				byte offsetY;
				byte shade4;
				byte shade3;
				byte shade2;
				byte shade1;
				if (type == 127) {
					// Exit to another room
					imageId = -2;
					flipped = false;
					offsetY = 0;
					shade4 = 0;
					shade3 = 0;
					shade2 = 0;
					shade1 = 0;
					// The record takes the target room, the target cell and an extra byte. If the
					// exit's linked row is in an even state, or in state 0 in room 48, the extra
					// byte is zeroed, and a row in state 0 (from index 3 on) places the room's
					// pickup image here, once per room.
					entityRecords[entityCount * 4 + 1] = pieceDefs[defOffset + 1];
					entityRecords[entityCount * 4 + 2] = pieceDefs[defOffset + 2];
					entityRecords[entityCount * 4 + 3] = pieceDefs[defOffset + 3];
					int linkedItem;
					if ((linkedItem = findItemIndex(entityRecords[entityCount * 4 + 1],
							entityRecords[entityCount * 4 + 2])) != -1
							&& itemTable[linkedItem][6] % 2 == 0 && roomIndex != 48
							|| roomIndex == 48 && linkedItem != -1 && itemTable[linkedItem][6] == 0) {
						entityRecords[entityCount * 4 + 3] = 0;
						if (itemTable[linkedItem][6] == 0 && pickupImage != 0 && linkedItem >= 3) {
							engine.addEntry((tileX << 16) + 32768,
									tileY << 15,
									(tileZ << 16) + 32768,
									pickupImage,
									pickupFlipped,
									null,
									(byte) -2,
									(byte) 0,
									imageOffsetsY[pickupImage],
									true);
							pickupImage = 0;
						}
					}
					// Exits on the outer ring overwrite the 127 ground values there with this
					// piece's height times 4.
					if (tileX == 0 || tileX == 7 || tileZ == 0 || tileZ == 7) {
						shadowData[(tileZ * 8 + tileX) * 4 + 0] = (byte) (tileY << 2);
						shadowData[(tileZ * 8 + tileX) * 4 + 1] = (byte) (tileY << 2);
						shadowData[(tileZ * 8 + tileX) * 4 + 2] = (byte) (tileY << 2);
						shadowData[(tileZ * 8 + tileX) * 4 + 3] = (byte) (tileY << 2);
					}
					entityCount++;
				} else if (type == 122 || type == 123 || type == 124 || type == 125) {
					imageId = -2;
					flipped = false;
					offsetY = 0;
					shade4 = 0;
					shade3 = 0;
					shade2 = 0;
					shade1 = 0;
					marked = false;
					shadowData[(tileZ * 8 + tileX) * 4 + 0] = (byte) (tileY << 2);
					shadowData[(tileZ * 8 + tileX) * 4 + 1] = (byte) (tileY << 2);
					shadowData[(tileZ * 8 + tileX) * 4 + 2] = (byte) (tileY << 2);
					shadowData[(tileZ * 8 + tileX) * 4 + 3] = (byte) (tileY << 2);
				} else if (type == 1 || type == 3) {
					imageId = pieceDefs[defOffset + 1] & 0x7f;
					flipped = (pieceDefs[defOffset + 1] & 0x80) == 128;
					itemIdx = findItemIndex(pieceDefs[defOffset + 2], pieceDefs[defOffset + 3]);
					offsetY = imageOffsetsY[imageId];
					shade4 = 0;
					shade3 = 0;
					shade2 = 0;
					shade1 = 0;
				} else if (type == 2 || type == 5 || type == 6) {
					imageId = pieceDefs[defOffset + 1] & 0x7f;
					flipped = (pieceDefs[defOffset + 1] & 0x80) == 128;
					itemIdx = pieceDefs[defOffset + 2];
					offsetY = imageOffsetsY[imageId];
					shade4 = 0;
					shade3 = 0;
					shade2 = 0;
					shade1 = 0;
				} else if (type == 4) {
					// Turret or moving platform: 9 bytes per record
					imageId = pieceDefs[defOffset + 1] & 0x7f;
					flipped = (pieceDefs[defOffset + 1] & 0x80) == 128;
					offsetY = imageOffsetsY[imageId];
					int base = platformCount * 9;
					// Bit 4 of definition byte 2 gives the sweep direction, -1 or +1. The facing
					// is (image - 64) * 2, plus 1 when not flipped. The limits come from bits
					// 2..3, negated, and bits 0..1.
					platformRecords[base + 1] = (byte) (-1 + 2 * ((pieceDefs[defOffset + 2] >> 4) & 0x1));
					platformRecords[base + 2] = (byte) ((imageId - 64) * 2);
					if (!flipped) {
						platformRecords[base + 2]++;
					}
					platformRecords[base + 3] = (byte) (-((pieceDefs[defOffset + 2] >> 2) & 0x3));
					platformRecords[base + 4] = (byte) ((pieceDefs[defOffset + 2]) & 0x3);
					platformRecords[base + 5] = (byte) ((pieceDefs[defOffset + 3] >> 4) & 0xf);
					platformRecords[base + 6] = 0;
					platformRecords[base + 7] = (byte) (((pieceDefs[defOffset + 3]) & 0xf) * 5);
					platformRecords[base + 8] = 0;
					// Limits of -3 and 3 mean a full circle, stored as 0 and 3. Other nonzero
					// limits are turned by the current facing into 0..3; for example, facing 1
					// with limits -1 and 1 gives 0 and 2. Such turrets get imageId -1, because
					// their image is set after the entry exists.
					if (platformRecords[base + 3] != -3 && platformRecords[base + 4] != 3) {
						if (platformRecords[base + 3] != 0 || platformRecords[base + 4] != 0) {
							itemIdx = imageId;
							imageId = -1;
							platformRecords[base + 3] = (byte) ((platformRecords[base + 3] + 4
									+ platformRecords[base + 2]) % 4);
							platformRecords[base + 4] = (byte) ((platformRecords[base + 4] + 4
									+ platformRecords[base + 2]) % 4);
						}
					} else {
						platformRecords[base + 3] = 0;
						platformRecords[base + 4] = 3;
					}
					shade4 = -24;
					shade3 = -24;
					shade2 = -24;
					shade1 = -24;
				} else if (type == 126) {
					imageId = -2;
					flipped = false;
					offsetY = 0;
					specialEntities[0] = (byte) findItemIndex(pieceDefs[defOffset + 1], pieceDefs[defOffset + 2]);
					specialEntities[7] = pieceDefs[defOffset + 3];
					shade4 = 0;
					shade3 = 0;
					shade2 = 0;
					shade1 = 0;
				} else {
					imageId = pieceDefs[defOffset + 1] & 0x7f;
					flipped = (pieceDefs[defOffset + 1] & 0x80) == 128;
					offsetY = imageOffsetsY[imageId];
					// Three definition bytes form 24 bits, cut into four 6-bit shades, each times
					// 4. For example, a field of 5 gives 20.
					int pattern = (pieceDefs[defOffset + 2] << 16) & 0xff0000 | (pieceDefs[defOffset + 3] << 8) & 0xff00
							| (pieceDefs[defOffset + 4]) & 0xff;
					shade1 = (byte) ((pattern & 0xfc0000) >> 16);
					shade2 = (byte) ((pattern & 0x3f000) >> 10);
					shade3 = (byte) ((pattern & 0xfc0) >> 4);
					shade4 = (byte) ((pattern & 0x3f) << 2);
				}
				// Remembers whether the last piece using each image was marked. After all pieces
				// are placed, cache entries of images whose last piece was marked are removed.
				if (imageId != -2) {
					int n;
					for (n = 0; n != imageIds.length && imageIds[n] != pieceDefs[defOffset + 1]; n++)
						;
					if (n < imageIds.length && marked) {
						usedFlags[n] = 1;
					} else if (n < imageIds.length && !marked) {
						usedFlags[n] = 0;
					}
				}
				int entryX = (tileX << 16) + 32768;
				int entryY = tileY << 15;
				int entryZ = (tileZ << 16) + 32768;
				byte ent = engine.addEntry(
						entryX,
						entryY,
						entryZ,
						imageId,
						flipped,
						null,
						type,
						(byte) 0,
						offsetY,
						marked);
				engine.updateShading(ent, shade1, shade2, shade3, shade4);
				if (type == 127) {
					entityRecords[(entityCount - 1) * 4 + 0] = ent;
					continue;
				}
				if (type == 1) {
					// A row in state 0 or 2 removes the piece. Otherwise its setHidden flag
					// depends on whether the row is in state 5.
					if (itemIdx != -1 && (itemTable[itemIdx][6] == 0 || itemTable[itemIdx][6] == 2)) {
						engine.unlinkEntry(ent);
						continue;
					}
					// A piece with no row has no state to hide it, so it stays in view.
					engine.setHidden(ent, itemIdx == -1 || itemTable[itemIdx][6] != 5);
				} else if (type == 3) {
					if (itemIdx != -1 && itemTable[itemIdx][6] == 0) {
						engine.unlinkEntry(ent);
						continue;
					}
					// The first type 3 piece fills specialEntities[1..3] and a second fills
					// [4..6]: the piece, plus two imageless entries one and two cells above it.
					int slot = 2;
					if (specialEntities[1] != -1) {
						slot = 5;
					}
					specialEntities[slot - 1] = ent;
					specialEntities[slot] = engine.addEntry(entryX,
							entryY + 65536,
							entryZ,
							-2,
							flipped,
							null,
							type,
							(byte) 0,
							(byte) 0,
							marked);
					specialEntities[slot + 1] = engine.addEntry(entryX,
							entryY + 131072,
							entryZ,
							-2,
							flipped,
							null,
							type,
							(byte) 0,
							(byte) 0,
							marked);
					continue;
				} else if (type == 2) {
					// The piece's item value is a flag bit; it is removed once that bit is in
					// flags or in handedInParts.
					if ((flags & (byte) itemIdx) != 0 || (handedInParts & (byte) itemIdx) != 0) {
						engine.unlinkEntry(ent);
						continue;
					}
				} else if (type == 4) {
					platformRecords[platformCount * 9 + 0] = ent;
					// A sweeping turret draws its facing frame now, flipped horizontally for even
					// facings, since its entry was created without an image.
					if (platformRecords[platformCount * 9 + 3] != 0 || platformRecords[platformCount * 9 + 4] != 0) {
						byte frame = (byte) (platformRecords[platformCount * 9 + 2] / 2);
						int transform = 8192;
						if (platformRecords[platformCount * 9 + 2] % 2 == 1) {
							transform = 0;
						}
						Image img = DirectUtils.createImage(platformImages[frame].getWidth(),
								platformImages[frame].getHeight(), 0);
						DirectGraphics gfx = DirectUtils.getDirectGraphics(img.getGraphics());
						gfx.drawImage(platformImages[frame], 0, 0, 20, transform);
						engine.setEntryImage(platformRecords[platformCount * 9 + 0], img, (byte) 0, offsetY);
					}
					platformCount++;
					continue;
				} else if (type == 5) {
					engine.setHidden(ent, (handedInParts & itemIdx) != 0);
					// itemIdx is a part bit value (16, 32 or 64), so itemIdx >> 5 picks slot 0, 1
					// or 2.
					keyStates[itemIdx >> 5] = ent;
					continue;
				} else if (type != 6) {
					continue;
				} else if ((levelFlags[roomIndex] & (byte) (1 << itemIdx)) == 0) {
					engine.unlinkEntry(ent);
					continue;
				}
				effectPairs[effectCount * 2 + 0] = ent;
				effectPairs[effectCount * 2 + 1] = (byte) itemIdx;
				effectCount++;
			}
			for (int i = 0; i < usedFlags.length; i++) {
				if (usedFlags[i] == 1) {
					int v;
					if ((imageIds[i] & 0x80) == 128) {
						v = 1000 + (imageIds[i] & 0x7f);
					} else {
						v = imageIds[i] & 0x7f;
					}
					engine.removeImage((short) v);
				}
			}
			if (pickupImage != 0) {
				int v;
				if (pickupFlipped) {
					v = 1000 + pickupImage;
				} else {
					v = pickupImage;
				}
				engine.removeImage((short) v);
			}
			System.gc();
			engine.setGroundLevels(shadowData);
			// Waypoints: 7 bytes each (entry, mode, four direction values, dominant direction)
			tileData = new byte[7 * connCount];
			byte[] parseBuf = new byte[4];
			for (int conn = 0; conn < connData.length; conn += 3) {
				int base = 7 * (conn / 3);
				int wx = (connData[conn] % 8 << 16) + 32768;
				int wz = (connData[conn] / 8 << 16) + 32768;
				int wy = engine.getHeightAt(wx, 0, wz, null);
				tileData[base] = engine.addEntry(wx, wy, wz, -2, false, null, (byte) 0x34, (byte) 0, (byte) 0, false);
				// Four nibbles are direction weights. If they sum to 15, mode 0 stores running
				// percentages: weights 5, 5, 5, 0 give 33, 66 and 100, so a roll below 33 picks 0,
				// 33..65 picks 1 and 66..99 picks 2.
				parseBuf[0] = (byte) (connData[conn + 2] & 0xf);
				parseBuf[1] = (byte) ((connData[conn + 2] >> 4) & 0xf);
				parseBuf[2] = (byte) ((connData[conn + 1] >> 4) & 0xf);
				parseBuf[3] = (byte) ((connData[conn + 1]) & 0xf);
				byte sum = 0;
				int maxDir = 0;
				for (int d = 0; d < 4; d++) {
					sum += parseBuf[d];
					if (parseBuf[d] > parseBuf[maxDir]) {
						maxDir = d;
					}
				}
				tileData[base + 6] = (byte) maxDir;
				if (sum == 15) {
					byte total = 0;
					tileData[base + 1] = 0;
					tileData[base + 2] = 0;
					for (int d = 0; d < 3; d++) {
						if ((total += parseBuf[d]) < 15) {
							tileData[base + 3 + d] = (byte) (tileData[base + 2 + d] + parseBuf[d] * 100 / 15);
						} else {
							tileData[base + 3 + d] = 100;
						}
					}
				} else if (sum >= 15) {
					tileData[base + 1] = 1;
					byte d = 0;
					while (true) {
						if (parseBuf[d] != 0 && parseBuf[(d + 1) % 4] != 0) {
							tileData[base + 2 + d] = d;
							tileData[base + 2 + (d + 1) % 4] = (byte) ((d + 1) % 4);
							tileData[base + 2 + (d + 2) % 4] = (byte) ((d + 1) % 4);
							tileData[base + 2 + (d + 3) % 4] = d;
							break;
						}
						d++;
					}
				} else {
					// A smaller sum sends every facing to the heaviest direction. A sum of 1 is
					// mode 2, which makes the enemy stop there facing that way.
					tileData[base + 1] = 1;
					if (sum == 1) {
						tileData[base + 1] = 2;
					}
					tileData[base + 2] = (byte) maxDir;
					tileData[base + 3] = tileData[base + 2];
					tileData[base + 4] = tileData[base + 2];
					tileData[base + 5] = tileData[base + 2];
				}
			}
			buildLevel(roomIndex, cell);
			// direction holds the raw entry cell for the player, and saveGame stores it as the
			// entry cell to restart from.
			actors[0].room = (byte) roomIndex;
			actors[0].direction = (byte) cell;
			actors[0].facing = (byte) (cell / 36);
			actors[0].targetDir = -1;
			int px = cell % 36 % 6 + 1;
			int pz = cell % 36 / 6 + 1;
			int x = (px << 16) + 32768;
			int z = (pz << 16) + 32768;
			int y = engine.getHeightAt(x, 0, z, null);
			actors[0].state = 1;
			actors[0].tileKeyA = engine.addEntry(
					x,
					y,
					z,
					-1,
					false,
					null,
					(byte) 0x33,
					CHARACTER_ANCHOR_X[4],
					CHARACTER_ANCHOR_Y[4],
					false);
			actors[0].moveType = 4;
			actors[0].animOffset = 0;
			actors[0].chaseMode = 1;
			actors[0].position[0] = x;
			actors[0].position[1] = y;
			actors[0].position[2] = z;
			// Each live actor is drawn once and given a second entry for its hit marker (except
			// type 3). Actors in state 0 lose both keys so they are never drawn; followers in
			// transit keep the key buildLevel gave them.
			for (byte i = 0; i < actors.length; i++) {
				actors[i].tileKeyB = -1;
				hitFlags[i] = 0;
				if (actors[i].state == 1) {
					drawActor(i);
					if (actors[i].moveType != 3) {
						actors[i].tileKeyB = engine.addEntry(actors[i].position[0],
								actors[i].position[1],
								actors[i].position[2],
								-1,
								false,
								null,
								(byte) 0x35,
								(byte) 0,
								(byte) 0,
								false);
						engine.setHidden(actors[i].tileKeyB, false);
					}
				} else if (actors[i].state == 0) {
					actors[i].tileKeyA = -1;
					actors[i].tileKeyB = -1;
				}
			}
			System.gc();
			// The bit with value 4 is used up on the first entry, so firstEntrySound plays once
			// per game for each room.
			if ((levelFlags[roomIndex] & 0x4) != 0) {
				levelFlags[roomIndex] -= 4;
				playSound(firstEntrySound);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads the screen size, picks the small system font, and enters the title state. It then runs
	 * the first tick itself; run schedules all later ticks.
	 */
	private void startGame() throws Exception {
		System.gc();
		random = new Random();
		pressedKey = 0;
		frameCounter = 0;
		pauseFlag = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(0, 0, 8);
		setGameState((byte) 6);
		nextScreen = 0;
		run();
	}

	protected final synchronized void keyPressed(int keyCode) {
		// The soft keys (-6, -7) redraw the menu and instruction screens at once, so the pressed
		// arrow appears. On screens 7, 3 and 6 they advance, but only after the first frame.
		if (keyCode == -6 || keyCode == -7) {
			pressedKey = (byte) keyCode;
			if (gameState == 1 || gameState == 9) {
				repaint();
				serviceRepaints();
				return;
			}
			if (gameState != 7 && gameState != 3 && gameState != 6 || frameCounter <= 1) {
				return;
			}
		} else {
			// In game the arrow keys map to the diagonal digits
			if (keyCode == -1) {
				// Up, down, left and right become '2', '8', '4' and '6'. In unpaused gameplay they
				// become the diagonals '3', '7', '1' and '9', which are the four walking
				// directions.
				pressedKey = 50;
				if (gameState == 4 && pauseFlag == 0) {
					pressedKey = 51;
				}
			} else if (keyCode == -2) {
				pressedKey = 56;
				if (gameState == 4 && pauseFlag == 0) {
					pressedKey = 55;
				}
			} else if (keyCode == -3) {
				pressedKey = 52;
				if (gameState == 4 && pauseFlag == 0) {
					pressedKey = 49;
				}
			} else if (keyCode == -4) {
				pressedKey = 54;
				if (gameState == 4 && pauseFlag == 0) {
					pressedKey = 57;
				}
			} else if (keyCode == 53) {
				pressedKey = 53;
			} else {
				pressedKey = (byte) keyCode;
			}
			// Any other key advances from the title or screen 7 once three frames have passed and
			// the game isn't paused.
			if (pauseFlag != 0 || frameCounter <= 3 || gameState != 6 && gameState != 7) {
				return;
			}
		}
		nextScreen = 127;
		pressedKey = 0;
	}

	protected final synchronized void keyReleased(int keyCode) {
		// pressedKey still holds the last key pressed: releasing '2' re-arms the jump, releasing
		// '5' clears pressLock, and releasing a diagonal starts the double-press timer.
		if (gameState == 4) {
			if (pressedKey == 50) {
				actors[0].jumpReady = 1;
			} else if (pressedKey != 49 && pressedKey != 51 && pressedKey != 55 && pressedKey != 57) {
				if (pressedKey == 53) {
					pressLock = 0;
				}
			} else {
				lastKey = pressedKey;
				lastKeyTime = System.currentTimeMillis();
			}
		}
		pressedKey = 0;
	}

	private void loadSavedGame() {
		// Restores the saved state from MainClass.instance. Any exception, for example a saved
		// array that is too short, falls back to resetGameData.
		try {
			flags = MainClass.instance.savedFlags;
			handedInParts = MainClass.instance.savedHandedInParts;
			startHealth = MainClass.instance.savedHealth;
			ammo = MainClass.instance.savedAmmo;
			alarmLevel = MainClass.instance.savedAlarmLevel;
			alarmBar = MainClass.instance.savedAlarmBar;
			startRoom = MainClass.instance.savedRoom;
			startCell = MainClass.instance.savedEntryCell;
			currentLevelGroup = MainClass.instance.savedLevelGroup;
			continuesLeft = MainClass.instance.savedContinuesLeft;
			for (int i = 0; i < itemTable.length; i++) {
				itemTable[i][6] = MainClass.instance.savedItemStates[i];
			}
			if (tileState == null) {
				tileState = new byte[69][4];
			}
			for (int i = 0; i < tileState.length * 4; i++) {
				tileState[i / 4][i % 4] = MainClass.instance.savedTileState[i];
			}
			for (int i = 0; i < itemCounts.length; i++) {
				itemCounts[i] = MainClass.instance.savedItemCounts[i];
			}
			if (levelFlags == null) {
				levelFlags = new byte[69];
			}
			for (int i = 0; i < levelFlags.length; i++) {
				levelFlags[i] = MainClass.instance.savedLevelFlags[i];
			}
			statusTimer = 0;
		} catch (Exception e) {
			resetGameData();
		}
	}

	private void loadTopgam() {
		// The title sheet has three images: two logo parts and a background tile.
		topgamSheet = new SpriteSheet(null,
				"/lantatec/Resources/topgam_total.bin",
				(short) 3,
				(short) 0,
				TITLE_PALETTES,
				TITLE_TRANSPARENCY,
				(byte) 6,
				TITLE_SIZES);
		topgamCount--;
	}

	private void handleStateChange() {
		// Loads what the state just entered needs. The menu opens the carousel group in
		// pendingState and restarts menu music, state 3 stops the music, 9 loads the instruction
		// pages, and 4 starts a game.
		if (gameState == 1) {
			loadMenuGroup(pendingState);
			if (menuMusic != null) {
				playSound(menuMusic);
			}
		} else if (gameState == 3) {
			if (menuMusic != null) {
				menuMusic.stop();
				menuMusic = null;
			}
		} else if (gameState == 9) {
			loadMenuImages();
		} else if (gameState == 4) {
			startNewGame();
		}
	}

	protected final void paint(Graphics g) {
		drawFrame(g);
	}

	private void drawMenuList(Graphics g, int listY, int menuOffset, int itemCount) {
		g.setColor(0xff334455);
		// The banner and the list are drawn only after updateBanner has brought bannerY to 0.
		g.fillRect(0, bannerY, screenWidth, bannerY + screenHeight);
		g.setColor(0xff0066cc);
		g.fillRect(0, bannerY, screenWidth, 17);
		g.drawImage(titleImage, screenWidth / 2, bannerY - 1, 17);
		g.setColor(0);
		g.fillRect(0, 108, screenWidth, screenHeight - 108);
		if (bannerY != 0) {
			return;
		}
		int end = Math.min(menuImages.length, menuOffset + itemCount);
		for (int i = menuOffset; i < end; i++) {
			int x = carouselOffsetX;
			if (carouselOffsetX > screenWidth / 2) {
				x = Math.max(carouselOffsetX + (i - end) * 20, screenWidth / 2);
			} else if (carouselOffsetX < screenWidth / 2) {
				x = Math.min(carouselOffsetX + i * 20, screenWidth / 2);
			}
			g.drawImage(menuImages[i], x, listY + (i - menuOffset) * 15 - 3, 17);
		}
	}

	private void drawOverlay(Graphics g) {
		if (frameCounter <= 103 && pauseFlag != 0) {
			for (byte actorIdx = 1; actorIdx < actors.length; actorIdx++) {
				drawActor(actorIdx);
			}
			engine.draw(g);
			drawHud(g);
		}
		// The title strip is 12 px of grey at messageY, with the body in messageColor below it.
		// Lines are spaced 10 px apart and stop at y 128, so very long messages lose their last
		// lines.
		g.setColor(0x7f7f7f);
		g.fillRect(0, messageY, 128, 12);
		g.setColor(messageColor);
		g.fillRect(0, messageY + 12, 128, 128 - (messageY - 12));
		g.setColor(0xffffff);
		g.setFont(Font.getFont(0, 0, 8));
		g.drawString(messageTitle, 64, messageY + 8, 1 | 64);
		if (messageLines != null) {
			int lineY = messageY + 7 + 8;
			for (byte i = 0; i < messageLines.length && lineY < 128; lineY += 10, i++) {
				g.drawString(messageLines[i], 64, lineY, 1 | 16);
			}
		}
	}

	private void drawMenu(Graphics g) {
		textSheet.paletteIndices[0] = 3;
		// The first line of the current page is the sum of the line counts of the pages before it.
		int menuStartIdx = 0;
		for (byte i = 0; i < instructionPage; i++) {
			menuStartIdx += INSTRUCTION_LINES[i];
		}
		drawMenuList(g, 29, menuStartIdx, INSTRUCTION_LINES[instructionPage]);
		drawCarousel(g);
		if (instructionPage > 0) {
			g.drawImage(renderText("^"), screenWidth / 2, 108, 1 | 16);
		}
		if (instructionPage < 3) {
			g.drawImage(renderText("_"), screenWidth / 2, 113, 1 | 16);
		}
	}

	private void drawScreen(Graphics g) {
		if (pauseFlag != 0) {
			drawPauseMenu(g);
		} else if (overlayState != 0) {
			drawOverlay(g);
		} else {
			g.fillRect(0, 0, screenWidth, screenHeight);
			engine.draw(g);
			drawHud(g);
		}
	}

	private void drawTitle(Graphics g) {
		// The background tile is drawn in a 4 x 4 grid. Each tile turns 90 degrees further than
		// the one on its left, and odd rows start 180 degrees later, so the pattern turns once per
		// frame.
		int baseAngle = frameCounter % 4 * 90;
		int period = randomInt(15) + 1;
		// jitter is 0 during the first half of a random period and 1 during the second. For
		// example, a period of 6 gives 0 for counts 0..2 and 1 for 3..5; it scales the random
		// shake of the logo parts.
		int jitter = frameCounter % period * 2 / period;
		int y = 0;
		for (int row = 0; row < 4; row++) {
			int angle = baseAngle + row % 2 * 180;
			if (angle >= 360) {
				angle = 0;
			}
			int x = 0;
			for (int col = 0; col < 4; col++) {
				screenGraphics.drawImage(topgamSheet.images[2], x, y, 0, angle);
				angle += 90;
				if (angle >= 360) {
					angle = 0;
				}
				x += topgamSheet.sizes[4];
			}
			y += topgamSheet.sizes[5];
		}
		// Scanline effect over the background
		g.setColor(153, 170, 0);
		for (int i = 0; i < screenHeight / 2; i++) {
			g.fillRect(0, i * 2, screenWidth, 1);
		}
		// Each logo part is skipped on frames that divide by a random 30..34 (or 20..25), which
		// makes it flicker now and then.
		if (frameCounter % (30 + randomInt(5)) != 0) {
			screenGraphics.drawImage(topgamSheet.images[0],
					0 + randomInt(4) * jitter,
					49 + randomInt(3) * jitter,
					0,
					0);
		}
		if (frameCounter % (20 + randomInt(6)) != 0) {
			screenGraphics.drawImage(topgamSheet.images[1],
					41 + randomInt(2) * jitter,
					90 + randomInt(1) * jitter,
					0,
					0);
		}
	}

	private void drawCarousel(Graphics g) {
		// The area above y 108 is decoded straight onto the screen once, on the first frame; later
		// frames redraw only the bar below it.
		if (frameCounter == 1) {
			drawMenuBackground();
		}
		if (frameCounter >= 1) {
			g.setColor(0xff003344);
			g.fillRect(0, 108, screenWidth, screenHeight - 108);
			if (carouselImages != null) {
				// The second half of the array holds the highlighted variants
				int m = carouselImages.length / 2;
				int w2 = carouselImages[carouselIndex].getWidth() / 2;
				int next = (carouselIndex + 1) % m;
				int prev = (carouselIndex + m - 1) % m;
				int current = carouselIndex;
				// The current item is centred at carouselX with its neighbours on either side.
				// During a slide, the item moving into the centre is the highlighted one, and an
				// item beyond it is drawn so that no gap shows.
				if (carouselMode == 1) {
					prev += m;
					int farPrev = (carouselIndex + m - 2) % m;
					int offset = w2 + carouselImages[prev].getWidth();
					g.drawImage(carouselImages[farPrev], carouselX - offset, messageY - 1, 8 | 16);
				} else if (carouselMode == 2) {
					next += m;
					int farNext = (carouselIndex + 2) % m;
					int offset = w2 + carouselImages[next].getWidth();
					g.drawImage(carouselImages[farNext], carouselX + offset, messageY - 1, 4 | 16);
				} else {
					current += m;
				}
				g.drawImage(carouselImages[next], carouselX + w2, messageY - 1, 4 | 16);
				g.drawImage(carouselImages[prev], carouselX - w2, messageY - 1, 8 | 16);
				g.drawImage(carouselImages[current], carouselX, messageY - 1, 1 | 16);
			}
			byte i = 0;
			// Arrow images 0 and 1 are the left arrow and its pressed form; 2 and 3 are the right
			// arrow and its pressed form.
			byte i2 = 2;
			if (pendingMenuAction == 1) {
				i++;
			} else if (pendingMenuAction == 2) {
				i2++;
			}
			if (leftArrowVisible == 1) {
				g.drawImage(arrowSheet.images[i], 0, 108, 4 | 16);
			}
			if (rightArrowVisible == 1) {
				g.drawImage(arrowSheet.images[i2], screenWidth, 108, 8 | 16);
			}
		}
	}

	private void drawHud(Graphics g) {
		byte actorIdx;
		for (actorIdx = 0; actorIdx < 4; actorIdx++) {
			if (hitFlags[actorIdx] != 1) {
				continue;
			}
			// Isometric projection. Screen x is mapOffsetX + 12 * (x - z), and y is mapOffsetY -
			// 15 + 6 * (x + z - y - 4 cells). For example, x = z = 3.5 cells and y = 0 gives
			// mapOffsetX and mapOffsetY + 3.
			g.drawImage(cursorImage,
					mapOffsetX + (12 * (actors[actorIdx].position[0]
							- actors[actorIdx].position[2]) >> 16),
					mapOffsetY - 15 + (6 * (actors[actorIdx].position[0]
							+ actors[actorIdx].position[2]
							- actors[actorIdx].position[1]
							- 262144) >> 16),
					17);
		}
		g.drawImage(hudImage, 0, 0, 20);
		g.setFont(font);
		if ((flags & 2) != 0) {
			g.setColor(0xffffff);
			// With no ammo left, the count alternates between white and dark red every other
			// frame.
			if (ammo == 0) {
				if (frameCounter % 2 == 0) {
					g.setColor(0x880000);
				}
			}
			g.drawString(Integer.toString(ammo), 124, 4, 8 | 16);
		}
		// The clip window shifts left by 71 * (100 - energy) / 100 px; energy 50 gives x 49. The
		// alarm bar uses the same rule on a 150 scale, so 75 also gives 49.
		g.setClip(84 - 71 * (100 - actors[0].energy) / 100, 4, 71, 2);
		g.drawImage(healthBar, 13, 4, 20);
		g.setClip(84 - 71 * (150 - alarmBar) / 150, 9, 71, 2);
		g.drawImage(healthBar, 13, 9, 20);
	}

	private void drawPauseMenu(Graphics g) {
		if (pauseFlag != 0) {
			g.setColor(0);
			g.fillRect(9, 20, 112, 38);
			g.setColor(0x555555);
			g.fillRect(10, 21, 110, 36);
			g.setColor(0xff7f00);
			// The highlight moves 12 px per row. The save row is drawn in dark red when no saves
			// are left, matching the row that handleKeys skips.
			g.fillRect(10, 21 + menuSelection * 12, 110, 12);
			g.setFont(font);
			g.setColor(0xffffff);
			g.drawString(readText((byte) 8, (byte) 0), screenWidth / 2, 23, 1 | 16);
			if (continuesLeft <= 0) {
				g.setColor(0x8f0000);
			}
			g.drawString(readText((byte) 9, (byte) 0), screenWidth / 2, 35, 1 | 16);
			if (continuesLeft <= 0) {
				g.setColor(0xffffff);
			}
			g.drawString(readText((byte) 1, (byte) 0), screenWidth / 2, 47, 1 | 16);
		}
	}

	// Decodes the menu background line by line straight onto the screen
	private void drawMenuBackground() {
		// Each of the 108 lines is a one-line sheet read in order from the same stream, then
		// decoded into a row of screenWidth pixels and drawn at row i.
		short[] fadePixels = new short[screenWidth];
		try {
			InputStream gfxStream = getClass().getResourceAsStream("/lantatec/Resources/graph_4bit.bin");
			for (int i = 0; i < 108; i++) {
				fadeSheet = new SpriteSheet(gfxStream,
						null,
						(short) 1,
						(short) 0,
						BACKGROUND_PALETTE,
						BACKGROUND_TRANSPARENCY,
						(byte) 10,
						BACKGROUND_LINE_SIZE);
				fadeSheet.decodePixels(fadeSheet.frameData[0],
						fadePixels,
						fadeSheet.paletteIndices[0],
						screenWidth,
						0,
						0);
				screenGraphics.drawPixels(fadePixels,
						false,
						0,
						screenWidth,
						0,
						i,
						screenWidth,
						1,
						0,
						4444);
			}
			gfxStream.close();
			fadeSheet = null;
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	private synchronized void drawFrame(Graphics g) {
		screenGraphics = DirectUtils.getDirectGraphics(g);
		// Screens 3 and 7 draw nothing, so what was last painted stays on screen.
		if (gameState == 6) {
			drawTitle(g);
		} else if (gameState == 1) {
			drawCarousel(g);
		} else if (gameState == 9) {
			drawMenu(g);
		} else {
			if (gameState != 4) {
				return;
			}
			drawScreen(g);
		}
	}

	private static void playSound(Sound sound) {
		// Plays nothing when sound is off or the game is paused.
		if (MainClass.instance.soundOn == 1) {
			if (pauseFlag == 0) {
				sound.play(1);
			}
		}
	}

	public static void vibrate(int duration) {
		if (MainClass.instance.vibrationOn == 1) {
			try {
				// An IllegalStateException from startVibra leads to stopVibra instead.
				DeviceControl.startVibra(100, duration);
			} catch (IllegalStateException e) {
				DeviceControl.stopVibra();
			}
		}
	}

	private void updateBanner() {
		// The banner rises 20 px per tick. Once it is in place, the line offset moves 15 px per
		// tick towards its target and snaps onto it when 15 or less away. For example, going from
		// 256 to 64 takes 241, 226 and so on.
		if (bannerY > 20) {
			bannerY = (short) (bannerY - 20);
		} else {
			bannerY = 0;
			if (absValue(carouselTargetX - carouselOffsetX) > 15) {
				carouselOffsetX = (short) (carouselOffsetX
						+ 15 * ((carouselTargetX - carouselOffsetX) / absValue(carouselTargetX - carouselOffsetX)));
			} else {
				carouselOffsetX = carouselTargetX;
			}
		}
	}

	private void updateOverlay() {
		if (overlayState == 1 && pressedKey == 48) {
			overlayState = 0;
			pressedKey = 0;
			return;
		}
		// Destination choice: keys 0..3 pick one of the level entry rooms
		if (overlayState == 3 && (pressedKey == 48 || pressedKey == 49 || pressedKey == 50 || pressedKey == 51)) {
			overlayState = 0;
			// The entry cell is 38 or 39 (side 1) plus the player's x cell minus 3, or minus 4 in
			// room levelIds[2]. For example, x cell 4 with key '1' enters room 6 at cell 39, which
			// is cell (4, 1). The room's enemies are packed back into tileState first.
			int columnShift = 3;
			if (actors[0].room == levelIds[2]) {
				columnShift = 4;
			}
			for (int i = 1; i < actors.length; i++) {
				if (i <= tileState[actors[0].room][3] && actors[i].state != 0) {
					tileState[actors[0].room][i - 1] = actors[i].packState();
				}
				actors[i] = null;
			}
			int entry;
			if (pressedKey == 50) {
				entry = 39;
			} else {
				entry = 38;
			}
			enterLevel(levelIds[pressedKey - 48], entry + ((actors[0].position[0] >> 16) - columnShift));
			pressedKey = 0;
		}
		if (messageY > 123 - messageLines.length * 10 - 15) {
			messageY -= 5;
			return;
		}
		frameCounter++;
		// In an end banner the player keeps animating, and closing the banner goes back to the
		// menu.
		if (specialMode == 1) {
			actors[0].update();
		}
		if (frameCounter < Math.max(150, messageLines.length * 50) && pressedKey != 48 || overlayState != 2) {
			if ((frameCounter >= Math.max(150, messageLines.length * 50) || pressedKey == 48) && overlayState == 4) {
				overlayState = 0;
				for (int i = 1; i < actors.length; i++) {
					if (i <= tileState[actors[0].room][3] && actors[i].state != 0) {
						tileState[actors[0].room][i - 1] = actors[i].packState();
					}
					actors[i] = null;
				}
				// Mode 4 closes by sending the player from room 5 to room 1 at cell 140, resetting
				// row 0 to state 1. From any other room it goes to room 6 at cell 39.
				if (actors[0].room == 5) {
					itemTable[0][6] = 1;
					enterLevel(1, 140);
				} else {
					enterLevel(6, 39);
				}
			}
			return;
		}
		overlayState = 0;
		if (specialMode == 1) {
			nextScreen = 1;
			pendingState = 0;
			pressedKey = 0;
		}
	}

	private void updateMenu() {
		updateBanner();
		if (carouselOffsetX != carouselTargetX) {
			return;
		}
		if (carouselOffsetX == -screenWidth) {
			instructionPage = (byte) (instructionPage + pageStep);
			pageStep = 0;
			carouselOffsetX = (short) (screenWidth * 2);
			carouselTargetX = (short) (screenWidth / 2);
			return;
		}
		// The right soft key goes back to the menu. '2' and '8' page up and down by starting a
		// slide-out to -screenWidth, and the page changes only when the slide ends.
		if (pressedKey == -7) {
			pendingMenuAction = 2;
			nextScreen = 1;
			pendingState = 0;
		} else if (pressedKey == 50 && instructionPage != 0) {
			pageStep = -1;
			carouselOffsetX = (short) (screenWidth / 2);
			carouselTargetX = (short) -screenWidth;
		} else {
			if (pressedKey != 56 || instructionPage >= 3) {
				return;
			}
			pageStep = 1;
			carouselOffsetX = (short) (screenWidth / 2);
			carouselTargetX = (short) -screenWidth;
		}
		pressedKey = 0;
	}

	private void updateGame() {
		// The exit chosen on the previous tick is entered now, and nothing else happens in this
		// tick.
		if (pendingRoom != -1) {
			enterLevel(pendingRoom, pendingCell);
			pendingRoom = -1;
			pendingCell = -1;
			return;
		}
		// Shows the message that follows taking the value 2 flag, one tick after the pickup
		// message.
		if (showAmmoMessage) {
			showAmmoMessage = false;
			drawMessageBox((byte) 2, 0x963800, readText((byte) 11, (byte) 3), loadStrings((byte) 3, (byte) 15));
			return;
		}
		if (pressedKey == 48) {
			// Inventory: collected items plus one line per owned flag
			String[] items = loadStrings((byte) 8, (byte) 6);
			byte collected = 0;
			for (int p = 0; p < itemTable.length; p++) {
				if (itemTable[p][6] == 2) {
					collected++;
				}
			}
			items[0] = collected > 0 ? items[0] + " " + collected : "";
			byte shown = collected;
			for (int i = 0; i < 7; i++) {
				if (((flags >> i) & 0x1) == 0) {
					items[i + 1] = "";
				} else {
					shown++;
				}
			}
			if (shown == 0) {
				drawMessageBox((byte) 2,
						0xff1f1f1f,
						readText((byte) 0, (byte) 3),
						loadStrings((byte) 1, (byte) 23));
			} else {
				drawMessageBox((byte) 1, 0xff1f1f1f, readText((byte) 0, (byte) 3), items);
			}
			return;
		}
		// Clearing the message here means that only a box opened in this tick has lines.
		messageLines = null;
		messageTitle = null;
		if (System.currentTimeMillis() >= messageTime + 10000L) {
			messageShown = 0;
		}
		if (statusTimer == 1) {
			statusTimer = 0;
			drawMessageBox((byte) 2,
					0x00006ca4,
					readText((byte) 21, (byte) 3),
					loadStrings((byte) 5, (byte) 29));
		} else if (statusTimer > 0) {
			statusTimer--;
		}
		// For example, alarmLevel 4 fills the bar from 0 to 150 in 38 ticks (about 2.9 s). After
		// that the player loses 1 energy per tick.
		alarmBar = Math.min(150, alarmBar + alarmLevel);
		if (alarmBar == 150) {
			actors[0].energy--;
		}
		// Reopens the end banner each tick until updateOverlay closes it and returns to the menu.
		if (specialMode == 1) {
			drawMessageBox((byte) 2,
					0xff0080ff,
					readText(bannerCodeA, (byte) 3),
					loadStrings((byte) 3, bannerCodeB));
			return;
		}
		// Death sets the end banner to codes 3 and 7, as the first step of the same path as
		// finishing.
		if (actors[0].energy <= 0) {
			actors[0].combatState = 2;
			actors[0].energy = 0;
			drawActor((byte) 0);
			bannerCodeA = 3;
			bannerCodeB = 7;
			specialMode = 1;
			playSound(deathSound);
			return;
		}
		if (disguiseActive == 1) {
			disguiseTicks++;
			// 1200 ticks is 90 s at 75 ms per tick. The disguise (flag 8) ends, and the message in
			// loadCharacterBanks is shown.
			if (disguiseTicks == 1200) {
				disguiseActive = 0;
				flags &= 0xf7;
				loadCharacterBanks(actors[0].room);
			}
		}
		for (byte p = 1; p < 4; p++) {
			// An enemy's energy counts hits taken: types 0, 1 and 3 fall at 2 hits and type 2 at
			// 3. The slot is freed and the type's live count goes down.
			if (actors[p].state == 1
					&& (actors[p].moveType == 0 && actors[p].energy == 2
					|| actors[p].moveType == 1 && actors[p].energy == 2
					|| actors[p].moveType == 3 && actors[p].energy == 2
					|| actors[p].moveType == 2 && actors[p].energy == 3)) {
				actors[p].combatState = 2;
				tileState[actors[p].room][p - 1] = -1;
				actors[p].state = 0;
				selectedActor = -1;
				hitCounters[p] = 0;
				itemCounts[actors[p].moveType]--;
			}
		}
		// Pressing the same diagonal twice in quick succession switches to running
		if (actors[0].speed == 1) {
			// A second press of the same diagonal within the time window sets speed 2. Speed 2
			// lasts while diagonals or '2' are pressed, and drops back 500 ms after the last one.
			if (lastKey == pressedKey
					&& (pressedKey == '1'
					|| pressedKey == '3'
					|| pressedKey == '7'
					|| pressedKey == '9')) {
				actors[0].speed = 2;
				lastKeyTime = System.currentTimeMillis();
			}
		} else if (pressedKey != '1'
				&& pressedKey != '3'
				&& pressedKey != '7'
				&& pressedKey != '9'
				&& pressedKey != 50) {
			if (System.currentTimeMillis() >= lastKeyTime + 500L) {
				lastKey = 0;
				actors[0].speed = 1;
			}
		} else {
			lastKey = pressedKey;
			lastKeyTime = System.currentTimeMillis();
		}
		if (actors[0].speed == 1 && System.currentTimeMillis() >= lastKeyTime + 250L) {
			lastKey = 0;
		}
		byte blockedCount = 0;
		// The target is kept only while the path to it is clear; otherwise the first enemy with a
		// clear path is taken. If all three are blocked, there is no target.
		if (!hasClearPath(0, selectedActor)) {
			selectedActor = -1;
		}
		hitFlags[0] = 0;
		engine.setHidden(actors[0].tileKeyB, false);
		for (byte p2 = 1; p2 < 4; p2++) {
			hitFlags[p2] = 0;
			engine.setHidden(actors[p2].tileKeyB, false);
			if (!hasClearPath(0, p2)) {
				blockedCount++;
			} else if (selectedActor == -1) {
				selectedActor = p2;
			}
		}
		if (blockedCount == 3) {
			selectedActor = -1;
		}
		// After being hit, the player stays in combat state 2 for 10 ticks.
		if (actors[0].combatState == 2) {
			if (hitCounters[0] == 10) {
				actors[0].combatState = 0;
				hitCounters[0] = 0;
			} else {
				hitCounters[0]++;
			}
		} else {
			actors[0].combatState = 0;
			// With a target, ammo and the flag with value 2, the player can shoot, and the cursor
			// appears while no key or '5' is held.
			if (selectedActor != -1 && ammo > 0 && (flags & 0x2) != 0) {
				actors[0].combatState = 1;
				if (pressedKey == 0 || pressedKey == '5') {
					hitFlags[selectedActor] = 1;
				}
			}
		}
		// Diagonal keys give a direction only when no move is under way: '9' gives 0, '7' gives 1,
		// '1' gives 2 and '3' gives 3.
		if (actors[0].targetDir == -1 && pressedKey == '1') {
			actors[0].targetDir = 2;
		}
		if (actors[0].targetDir == -1 && pressedKey == '3') {
			actors[0].targetDir = 3;
		}
		if (actors[0].targetDir == -1 && pressedKey == '7') {
			actors[0].targetDir = 1;
		}
		if (actors[0].targetDir == -1 && pressedKey == '9') {
			actors[0].targetDir = 0;
		}
		// 78643 is about 1.2 in 16.16 fixed point. The jump is re-armed only when '2' is released.
		if (actors[0].targetDir != 5 && actors[0].targetDir != 4 && pressedKey == 50 && actors[0].jumpReady == 1) {
			actors[0].targetDir = 5;
			actors[0].verticalSpeed = 78643;
			actors[0].jumpPhase = 1;
			actors[0].jumpReady = 0;
		}
		if (pressedKey == 53 && actors[0].combatState == 1 && pressLock == 0) {
			playSound(shotSound);
			// A shot adds one hit to the target and puts it in hit state for 10 ticks.
			actors[selectedActor].energy++;
			ammo--;
			pressLock = 1;
			drawHitMarker((byte) 0);
			actors[selectedActor].combatState = 2;
			hitCounters[selectedActor] = 0;
		}
		int check;
		// The player's collision result sets the action. Code 1 on an effect in state 1 collects
		// it, which sets state 2, and row 1 also places group 2.
		if ((check = actors[0].checkCollision((byte) -1, (byte) 0)) == 1 && effectIndex != -1
				&& effectPairs[2 * effectIndex + 1] != -1 && itemTable[effectPairs[2 * effectIndex + 1]][6] == 1) {
			if (collectSound.getState() != 0) {
				playSound(collectSound);
			}
			engine.unlinkEntry(effectPairs[2 * effectIndex + 0]);
			itemTable[effectPairs[2 * effectIndex + 1]][6] = 2;
			if (effectPairs[2 * effectIndex + 1] != 11) {
				drawMessageBox((byte) 2,
						0x106f,
						readText((byte) 17, (byte) 3),
						loadStrings((byte) 2, (byte) 25));
			}
			if (effectPairs[2 * effectIndex + 1] == 1) {
				distributeItems((byte) 2);
			}
		} else if (check == 126 && actors[0].facing == specialEntities[7]) {
			if (itemTable[specialEntities[0]][6] == 2) {
				if (specialEntities[0] == 1) {
					distributeItems((byte) 3);
				}
				playSound(switchSound);
				if (specialEntities[0] == 10) {
					for (byte p3 = 0; p3 < entityCount; p3++) {
						entityRecords[p3 * 4 + 3] = 0;
					}
				}
				itemTable[specialEntities[0]][6] = 0;
				messageTime = System.currentTimeMillis();
				messageShown = 1;
				drawMessageBox((byte) 2,
						0xff007f00,
						readText((byte) 2, (byte) 3),
						loadStrings((byte) 3, (byte) 5));
				for (byte p3 = 1; p3 < 7; p3++) {
					if (specialEntities[p3] != -1) {
						engine.unlinkEntry(specialEntities[p3]);
					}
				}
			} else if (itemTable[specialEntities[0]][6] % 2 == 1 && messageShown == 0) {
				messageTime = System.currentTimeMillis();
				messageShown = 1;
				drawMessageBox((byte) 2,
						0xff7f0000,
						readText((byte) 2, (byte) 3),
						loadStrings((byte) 3, (byte) 4));
			}
		} else if (check == 2 && effectIndex != -1) {
			if (collectSound.getState() != 0) {
				playSound(collectSound);
			}
			flags |= effectPairs[effectIndex * 2 + 1];
			engine.unlinkEntry(effectPairs[effectIndex * 2 + 0]);
			if (effectPairs[effectIndex * 2 + 1] == 1) {
				for (byte p3 = 0; p3 < itemTable.length; p3++) {
					if (itemTable[p3][6] == 3) {
						itemTable[p3][6] = 4;
					}
				}
				for (byte p3 = 0; p3 < entityCount; p3++) {
					entityRecords[p3 * 4 + 3] = 0;
				}
				drawMessageBox((byte) 2,
						0xff000080,
						readText((byte) 4, (byte) 3),
						loadStrings((byte) 3, (byte) 8));
			} else if (effectPairs[effectIndex * 2 + 1] == 2) {
				drawMessageBox((byte) 2,
						0xff000080,
						readText((byte) 5, (byte) 3),
						loadStrings((byte) 2, (byte) 9));
				ammo += 10;
				// Every stored enemy not of type 3 becomes kind 2, keeping its moveType and
				// energy. Empty slots (-1) have low bits 3 and are left alone. Kind 2 makes type 1
				// enemies shoot when they see the player.
				for (int p3 = 0; p3 < tileState.length; p3++) {
					for (byte p4 = 0; p4 < tileState[p3][3]; p4++) {
						if ((tileState[p3][p4] & 0x3) != 3) {
							tileState[p3][p4] = (byte) (32 + (tileState[p3][p4] & 0xf));
						}
					}
				}
				for (byte p3 = 1; p3 < actors.length; p3++) {
					if (actors[p3].state == 1) {
						actors[p3].kind = 2;
					}
				}
				showAmmoMessage = true;
			} else if (effectPairs[effectIndex * 2 + 1] == 8) {
				drawMessageBox((byte) 2,
						0xff000080,
						readText((byte) 9, (byte) 3),
						loadStrings((byte) 4, (byte) 13));
				disguiseTicks = 0;
			} else {
				drawMessageBox((byte) 2,
						0xff000080,
						readText((byte) 15, (byte) 3),
						loadStrings((byte) 2, (byte) 22));
			}
		} else if (check == 6 && effectIndex != -1) {
			// Code 6 is a refill. Item 0 sets ammo to 10 (only with the flag with value 2), and
			// item 1 sets energy to 100. Either one clears its levelFlags bit so it doesn't
			// return; when not needed, it only shows a message.
			if (collectSound.getState() != 0) {
				playSound(collectSound);
			}
			if (effectPairs[effectIndex * 2 + 1] == 0
					&& ammo < 10
					&& (flags & 0x2) == 0) {
				if (messageShown == 0) {
					drawMessageBox((byte) 2,
							0xff000080,
							readText((byte) 12, (byte) 3),
							loadStrings((byte) 2, (byte) 16));
				}
				messageTime = System.currentTimeMillis();
				messageShown = 1;
			} else if (effectPairs[effectIndex * 2 + 1] == 0
					&& ammo < 10
					&& (flags & 0x2) != 0) {
				levelFlags[actors[0].room]--;
				engine.unlinkEntry(effectPairs[effectIndex * 2 + 0]);
				ammo = 10;
			} else if (effectPairs[effectIndex * 2 + 1] == 1 && actors[0].energy >= 100) {
				if (messageShown == 0) {
					drawMessageBox((byte) 2,
							0xff000080,
							readText((byte) 13, (byte) 3),
							loadStrings((byte) 3, (byte) 17));
				}
				messageTime = System.currentTimeMillis();
				messageShown = 1;
			} else if (effectPairs[effectIndex * 2 + 1] == 1 && actors[0].energy < 100) {
				levelFlags[actors[0].room] -= 2;
				engine.unlinkEntry(effectPairs[effectIndex * 2 + 0]);
				actors[0].energy = 100;
			}
		} else if (check == 123) {
			if (switchSound.getState() != 0) {
				playSound(switchSound);
			}
			vibrate(100);
			// Code 123 switches the alarm off, lowers the bar by 5 points, and shows its message
			// only the first time.
			alarmLevel = 0;
			alarmBar = Math.max(0, alarmBar - 5);
			if (alarmOffShown == 0) {
				drawMessageBox((byte) 2,
						0xff000080,
						readText((byte) 16, (byte) 3),
						loadStrings((byte) 3, (byte) 24));
			}
			alarmOffShown = 1;
		} else if (check == 124) {
			// Hand in carried parts (flag bits 4..6); all three unlock the final item
			byte owned = 0;
			// For example, carrying bits 4 and 6 with bit 5 already handed in gives owned 3. All
			// three bits then move into handedInParts and their keyStates entries are flagged.
			for (int bit = 4; bit < 7; bit++) {
				byte mask = (byte) (1 << bit);
				if ((handedInParts & mask) != 0) {
					owned++;
				}
				if ((flags & mask) == mask
						&& (handedInParts & mask) == 0) {
					flags &= ~mask;
					owned++;
					handedInParts |= mask;
					engine.setHidden(keyStates[bit - 4], true);
				}
			}
			if (messageShown == 0) {
				messageShown = 1;
				messageTime = System.currentTimeMillis();
				if (switchSound.getState() != 0) {
					playSound(switchSound);
				}
				if (owned < 3 || itemTable[10][6] != 2) {
					drawMessageBox((byte) 2,
							0xff000080,
							readText((byte) 14, (byte) 3),
							loadStrings((byte) 2, (byte) (18 + owned)));
				}
			}
			// With all three parts in, row 10 goes from state 5 to 1, which allows its item to be
			// collected.
			if (owned == 3 && itemTable[10][6] != 2) {
				engine.setHidden(effectPairs[0], true);
				if (itemTable[10][6] == 5) {
					itemTable[10][6] = 1;
				}
			}
		} else if (check == 125 && handedInParts == 112) {
			bannerCodeA = 7;
			bannerCodeB = 11;
			specialMode = 1;
			playSound(finishSound);
		}
		drawActor((byte) 0);
		byte currentActorIdx;
		if ((check = actors[0].update()) == 127) {
			// Leaving the room: nearby followers come along, the rest are stored back
			for (currentActorIdx = 1; currentActorIdx <= 3; currentActorIdx++) {
				// Locked-on enemies that follow the player come along after a delay of 6 ticks per
				// cell of distance plus 6. For example, 2 cells in x and 1 in z give 24 ticks.
				// Enemies already in transit to the target room arrive at once.
				if (actors[currentActorIdx].state == 1
						&& actors[currentActorIdx].lockFlag == 1
						&& actors[currentActorIdx].follows == 1
						|| actors[currentActorIdx].state == 2
						&& actors[currentActorIdx].room != entityRecords[selectedEntity * 4 + 1]) {
					actors[currentActorIdx].state = 2;
					actors[currentActorIdx].transitDelay += (byte) (((absValue(actors[0].position[0] - actors[currentActorIdx].position[0])
							+ absValue(actors[0].position[2] - actors[currentActorIdx].position[2])) >> 16) * 6 + 6);
					tileState[actors[currentActorIdx].room][currentActorIdx - 1] = -1;
				} else if (actors[currentActorIdx].state == 2
						&& actors[currentActorIdx].room == entityRecords[selectedEntity * 4 + 1]) {
					actors[currentActorIdx].transitDelay = 0;
				} else {
					if (currentActorIdx <= tileState[actors[0].room][3]
							&& actors[currentActorIdx].state == 1) {
						tileState[actors[0].room][currentActorIdx - 1] = actors[currentActorIdx]
								.packState();
					}
					actors[currentActorIdx] = null;
				}
			}
			// The room change happens on the next tick through pendingRoom, after engine.clear
			// has emptied the map.
			pendingRoom = entityRecords[selectedEntity * 4 + 1];
			pendingCell = entityRecords[selectedEntity * 4 + 2];
			engine.clear();
			return;
		}
		// Code 122 opens the destination box (mode 3), which waits for keys '0'..'3'.
		if (check == 122) {
			drawMessageBox((byte) 3,
					0xff000080,
					readText((byte) 6, (byte) 3),
					loadStrings((byte) 5, (byte) 10));
		}
		for (currentActorIdx = 1; currentActorIdx <= 3; currentActorIdx++) {
			Actor actor = actors[currentActorIdx];
			// An enemy in transit appears in the player's room when its delay runs out.
			if (actor.state == 2) {
				actor.transitDelay--;
				if (actor.transitDelay <= 0) {
					actor.state = 1;
					actor.room = actors[0].room;
					actor.combatState = 0;
				}
			} else if (actor.state == 1) {
				drawActor(currentActorIdx);
				// lastWaypoint keeps a waypoint from being applied again while the actor stands on
				// it.
				if (actor.lockFlag == 0
						&& actor.checkCollision((byte) -1, (byte) 0) == 52
						&& actor.lastWaypoint != tileIndex) {
					// Waypoint reached: pick a new direction from its table
					actor.lastWaypoint = tileIndex;
					// Mode 0 draws 0..99 against the running percentages; modes 1 and 2 look up
					// the direction by the enemy's facing.
					if (tileData[tileIndex * 7 + 1] == 0) {
						int roll = randomInt(100);
						actor.direction = 0;
						if (roll >= tileData[tileIndex * 7 + 3]) {
							actor.direction = 1;
						}
						if (roll >= tileData[tileIndex * 7 + 4]) {
							actor.direction = 2;
						}
						if (roll >= tileData[tileIndex * 7 + 5]) {
							actor.direction = 3;
						}
					} else {
						actor.direction = tileData[tileIndex * 7 + 2 + actor.facing];
					}
				} else if (actor.checkCollision((byte) -1, (byte) 0) == 127 && actor.lastWaypoint != -1) {
					// A following enemy on an exit moves to the room behind it, if that room has a
					// free slot, and leaves this room. Otherwise it turns around.
					byte targetRoom = -1;
					int slot = 0;
					if (actor.follows == 1 && actor.lockFlag == 0) {
						byte[] connVals;
						if ((connVals = engine.getConnected(actor.tileKeyA)) != null) {
							byte idx = 0;
							while (idx < connVals.length && engine.getLevel(connVals[idx]) != 127) {
								idx++;
							}
							if (idx < connVals.length) {
								for (byte n = 0; n < entityCount; n++) {
									if (entityRecords[n * 4] == connVals[idx]) {
										targetRoom = entityRecords[n * 4 + 1];
										break;
									}
								}
							}
						}
						if (targetRoom != -1) {
							for (; slot < tileState[targetRoom][3]
									&& tileState[targetRoom][slot] != -1; slot++) {
								;
							}
							if (slot == tileState[targetRoom][3]) {
								targetRoom = -1;
							}
						}
					}
					if (targetRoom != -1) {
						tileState[targetRoom][slot] = actor.packState();
						tileState[actor.room][currentActorIdx - 1] = -1;
						actor.state = 0;
						engine.unlinkEntry(actor.tileKeyA);
						engine.unlinkEntry(actor.tileKeyB);
					} else {
						// Adding 2 modulo 4 reverses the direction, for example from 1 to 3.
						// Clearing lastWaypoint lets the last waypoint apply again.
						actor.direction = (byte) ((actor.direction + 2) % 4);
						actor.lastWaypoint = -1;
					}
				} else if (actor.checkCollision((byte) -1, (byte) 0) == 122) {
					actor.direction = (byte) ((actor.direction + 2) % 4);
					actor.lastWaypoint = -1;
				}
				if (actor.combatState == 2) {
					if (hitCounters[currentActorIdx] == 10) {
						actor.combatState = 0;
					} else {
						hitCounters[currentActorIdx]++;
					}
				} else if (actor.combatState == 1) {
					hitFlags[0] = 1;
					if (actor.shotDelay == 0) {
						playSound(shotSound);
						actors[0].energy -= 5 * (1 + actor.moveType / 2);
						vibrate(250);
						drawHitMarker(currentActorIdx);
						actor.shotDelay = 12;
						actors[0].combatState = 2;
						drawActor((byte) 0);
						if (actor.moveType == 2) {
							actor.combatState = 0;
							actor.targetDir = actor.facing;
						}
					} else {
						actor.shotDelay--;
						if (!hasClearPath(currentActorIdx, 0)) {
							actor.combatState = 0;
							actor.targetDir = -1;
						}
					}
				} else {
					actor.update();
					if (actor.lockFlag == 0) {
						actor.targetDir = actor.direction;
						// Each enemy type reacts to a clear path in its own way. Types 3 and 2
						// lock on (type 2 also follows), type 0 shoots, and type 1 shoots when of
						// kind 2 but only talks (mode 4 box) when of kind 1.
						boolean pClose = hasClearPath(currentActorIdx, 0);
						if (actor.moveType == 3) {
							if (pClose) {
								actor.lockFlag = 1;
								actor.follows = 0;
							}
						} else if (pClose && actor.moveType == 2) {
							actor.lockFlag = 1;
							actor.follows = 1;
						} else if (pClose && actor.moveType == 0) {
							actor.combatState = 1;
							actor.facing = actor.direction;
							actor.targetDir = -1;
						} else if (pClose
								&& actor.kind == 2
								&& actor.moveType == 1) {
							actor.combatState = 1;
							actor.facing = actor.direction;
							actor.targetDir = -1;
						} else if (pClose
								&& actor.kind == 1
								&& actor.moveType == 1) {
							drawMessageBox((byte) 4,
									0x963800,
									readText((byte) 10, (byte) 3),
									loadStrings((byte) 3, (byte) 14));
						} else if (!pClose || actor.kind == 0) {
							actor.combatState = 0;
							if (actor.lastWaypoint != -1
									&& tileData[7 * actor.lastWaypoint + 1] == 2) {
								actor.facing = actor.direction;
								actor.targetDir = -1;
							} else {
								actor.targetDir = actor.direction;
							}
						}
					} else if (actor.moveType == 2 && randomInt(10) <= 7 && actor.combatState == 0
							|| actor.moveType != 2) {
						// Chase the player along the dominant axis
						int dx = actor.position[0] - actors[0].position[0];
						int dz = actor.position[2] - actors[0].position[2];
						actor.targetDir = actor.facing;
						if (isAligned(currentActorIdx)) {
							if (absValue(dx) > absValue(dz)) {
								if (dx > 0) {
									actor.targetDir = 2;
								} else {
									actor.targetDir = 0;
								}
							} else if (dz > 0) {
								actor.targetDir = 3;
							} else {
								actor.targetDir = 1;
							}
							// If the dominant axis is blocked ahead (code 50 when looking one step
							// on), the other axis is tried.
							if (actor.checkCollision((byte) -1, (byte) 1) == 50) {
								if (absValue(dx) < absValue(dz)) {
									if (dx > 0) {
										actor.targetDir = 2;
									} else {
										actor.targetDir = 0;
									}
								} else if (dz > 0) {
									actor.targetDir = 3;
								} else {
									actor.targetDir = 1;
								}
								if (actor.targetDir % 2 == actor.facing % 2
										&& actor.targetDir / 2 != actor.facing % 2) {
									actor.targetDir = actor.facing;
								}
							}
						}
					} else {
						// A type 2 that stops to fire is given a 4-tick delay first if its delay
						// was at 0.
						actor.combatState = 1;
						actor.targetDir = -1;
						if (actor.shotDelay == 0) {
							actor.shotDelay = 4;
						}
					}
				}
			} else if (actor.state == 0
					&& actor.tileKeyA != -1) {
				// Defeated actor blinks, then disappears
				hitCounters[currentActorIdx]++;
				// The setHidden flag toggles every 3 ticks, and at 18 ticks the entry is removed.
				engine.setHidden(actor.tileKeyA,
						hitCounters[currentActorIdx] % 6 >= 3);
				if (hitCounters[currentActorIdx] == 18) {
					engine.unlinkEntry(actor.tileKeyA);
					actor.tileKeyA = -1;
				}
			}
		}
		if (effectPairs != null) {
			// Each effect's height is its whole cell plus 0 or a quarter cell (16384), switched
			// every 200 ms.
			for (byte p2d = 0; p2d < effectCount; p2d++) {
				engine.moveEntry(
						effectPairs[2 * p2d + 0],
						engine.getEntryField(effectPairs[2 * p2d + 0], (byte) 0),
						(engine.getEntryField(effectPairs[2 * p2d + 0], (byte) 1)
								>> 16 << 16) + (1 - blinkPhase) * 16384,
						engine.getEntryField(effectPairs[2 * p2d + 0], (byte) 2));
				if (System.currentTimeMillis() - animTime > 200L) {
					blinkPhase = (byte) (1 - blinkPhase);
					animTime = System.currentTimeMillis();
				}
			}
		}
		if (doorImages != null) {
			// The tops of both stacks have their setHidden flag on two frames in three, but only
			// in rooms that loaded the door frames.
			engine.setHidden(specialEntities[1], frameCounter % 3 > 0);
			engine.setHidden(specialEntities[4], frameCounter % 3 > 0);
		}
		for (byte p6 = 0; p6 < platformCount; p6 = (byte) (p6 + 1)) {
			// The fire counter wraps at the fire period. At 0 a bullet starts: facing / 2 gives
			// the sign (+1 for 0 and 1, -1 for 2 and 3) and facing % 2 the axis. For example,
			// facing 3 moves one cell per tick in -z.
			platformRecords[p6 * 9 + 8] = (byte) ((platformRecords[p6 * 9 + 8] + 1)
					% platformRecords[p6 * 9 + 7]);
			if (platformRecords[p6 * 9 + 8] == 0) {
				// Fire a new bullet
				bulletSlots[p6 * 3 + (platformRecords[p6 * 9 + 2] % 2 + 1)] =
						(byte) (1 - 2 * (platformRecords[p6 * 9 + 2] / 2));
				bulletSlots[p6 * 3 + (2 - platformRecords[p6 * 9 + 2] % 2)] = 0;
				engine.cacheImage(bulletImages[0], (short) 100, (byte) 0, (byte) 2);
				engine.cacheImage(bulletImages[1], (short) 1100, (byte) 0, (byte) 2);
				bulletSlots[p6 * 3 + 0] = engine.addEntry(
						engine.getEntryField(platformRecords[p6 * 9 + 0], (byte) 0),
						engine.getEntryField(platformRecords[p6 * 9 + 0], (byte) 1) - 1,
						engine.getEntryField(platformRecords[p6 * 9 + 0], (byte) 2),
						100,
						platformRecords[p6 * 9 + 2] % 2 == 0,
						null,
						(byte) 0x36,
						(byte) 0,
						(byte) 0,
						false);
			}
			if (bulletSlots[p6 * 3 + 0] != -1) {
				engine.moveEntry(
						bulletSlots[p6 * 3 + 0],
						engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 0)
								+ (bulletSlots[p6 * 3 + 1] << 16),
						engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 1),
						engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 2)
								+ (bulletSlots[p6 * 3 + 2] << 16));
				// A bullet is removed when it leaves interior cells 1..6 on either axis, or when
				// the engine reports height 0xfe000 for it.
				if (engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 0) >> 16 < 1
						|| engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 0) >> 16 > 6
						|| engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 2) >> 16 < 1
						|| engine.getEntryField(bulletSlots[p6 * 3 + 0], (byte) 2) >> 16 > 6
						|| engine.getEntryHeight(bulletSlots[p6 * 3 + 0]) == 0xfe000) {
					engine.unlinkEntry(bulletSlots[p6 * 3 + 0]);
					bulletSlots[p6 * 3 + 0] = -1;
				}
			}
			// Turrets with both limits 0 don't rotate; the rotation counter wraps at the rotation
			// period.
			if (platformRecords[p6 * 9 + 3] == 0 && platformRecords[p6 * 9 + 4] == 0) {
				continue;
			}
			platformRecords[p6 * 9 + 6] = (byte) ((platformRecords[p6 * 9 + 6] + 1)
					% platformRecords[p6 * 9 + 5]);
			if (platformRecords[p6 * 9 + 6] != 0) {
				continue;
			}
			// Rotate the turret, reversing at the ends of its sweep
			if (platformRecords[p6 * 9 + 3] == 0 && platformRecords[p6 * 9 + 4] == 3
					|| (platformRecords[p6 * 9 + 1] <= 0
					|| platformRecords[p6 * 9 + 2] != platformRecords[p6 * 9 + 4])
					&& (platformRecords[p6 * 9 + 1] >= 0
					|| platformRecords[p6 * 9 + 2] != platformRecords[p6 * 9 + 3])) {
				platformRecords[p6 * 9 + 2] = (byte) ((platformRecords[p6 * 9 + 2] + 4
						+ platformRecords[p6 * 9 + 1]) % 4);
			} else {
				platformRecords[p6 * 9 + 1] = (byte) (-platformRecords[p6 * 9 + 1]);
			}
			// Frame facing / 2 is drawn flipped horizontally for even facings, the same rule
			// enterLevel uses.
			byte pLevel = (byte) (platformRecords[p6 * 9 + 2] / 2);
			int pAngle = 8192;
			if (platformRecords[p6 * 9 + 2] % 2 == 1) {
				pAngle = 0;
			}
			Image flagImage = DirectUtils.createImage(platformImages[pLevel].getWidth(), platformImages[pLevel].getHeight(), 0);
			DirectGraphics g = DirectUtils.getDirectGraphics(flagImage.getGraphics());
			g.drawImage(platformImages[pLevel], 0, 0, 20, pAngle);
			engine.setEntryImage(platformRecords[p6 * 9 + 0], flagImage, (byte) 0, imageOffsetsY[64 + pLevel]);
		}
	}

	private void updateCarousel() {
		// Soft keys start the slide-out (mode 4) and record which key was pressed. '4' and '6'
		// start a slide that moves the neighbour into the centre; the target is half their widths
		// added together.
		int count = carouselImages.length / 2;
		if (carouselMode == 0) {
			if (pressedKey == -6) {
				carouselMode = 4;
				pendingMenuAction = 1;
				pressedKey = 0;
				return;
			}
			if (pressedKey == -7) {
				carouselMode = 4;
				pendingMenuAction = 2;
				pressedKey = 0;
				return;
			}
			if (pressedKey == 52) {
				int prev = (carouselIndex + (count - 1)) % count;
				carouselTarget = (short) (carouselX + (carouselImages[prev].getWidth() + carouselImages[carouselIndex].getWidth()) / 2);
				carouselMode = 1;
				pressedKey = 0;
				return;
			}
			if (pressedKey == 54) {
				int next = (carouselIndex + 1) % count;
				carouselTarget = (short) (carouselX - (carouselImages[next].getWidth() + carouselImages[carouselIndex].getWidth()) / 2);
				carouselMode = 2;
				pressedKey = 0;
				return;
			}
		} else {
			if (carouselMode == 1) {
				if (carouselX == carouselTarget) {
					carouselIndex = (byte) ((carouselIndex + (count - 1)) % count);
					carouselX = (short) (screenWidth / 2);
					carouselMode = 0;
					return;
				}
				// Each tick covers half the remaining distance, at least 1 px. For example, 40 px
				// go 20, 10, 5, 2, 1, 1, 1.
				carouselX += Math.max((carouselTarget - carouselX) / 2, 1);
				return;
			}
			if (carouselMode == 2) {
				if (carouselX == carouselTarget) {
					carouselIndex = (byte) ((carouselIndex + 1) % count);
					carouselX = (short) (screenWidth / 2);
					carouselMode = 0;
					return;
				}
				carouselX -= Math.max((carouselX - carouselTarget) / 2, 1);
				return;
			}
			// Modes 3 and 4 slide the bar in and out
			if (carouselMode == 3) {
				if (messageY > 116) {
					messageY -= 5;
					return;
				}
				messageY = 111;
				carouselMode = 0;
				return;
			}
			if (carouselMode == 4) {
				if (messageY < screenHeight) {
					messageY += 5;
					return;
				}
				messageY = (short) screenHeight;
				onCarouselDone();
			}
		}
	}

	private void onCarouselDone() {
		// Main menu on the left soft key: item 0 shows the instructions, 1 continues the saved
		// game (if MENU_START_ITEMS[0] is 1 and a cell was saved), 2 starts a new game, 3 opens
		// the options and 4 quits. The right soft key quits.
		if (menuGroup == 0) {
			if (pendingMenuAction == 2) {
				MainClass.quit();
			} else if (carouselIndex == 0) {
				nextScreen = 9;
			} else if (carouselIndex == 1) {
				loadLevelData();
				if (MENU_START_ITEMS[0] == 1 && MainClass.instance.savedEntryCell != -1) {
					loadSavedGame();
				} else {
					resetGameData();
				}
				nextScreen = 127;
			} else if (carouselIndex == 2) {
				loadLevelData();
				resetGameData();
				nextScreen = 127;
			} else if (carouselIndex == 3) {
				loadMenuGroup((byte) 1);
			} else if (carouselIndex == 4) {
				MainClass.quit();
			}
		} else if (menuGroup == 1) {
			// In the options, the right soft key stores the settings and goes back; items 0 and 1
			// toggle vibration and sound.
			if (pendingMenuAction == 2) {
				MainClass.instance.saveRecord((byte) 0);
				loadMenuGroup((byte) 0);
			} else if (carouselIndex == 0) {
				// Flips bit 0: 0 becomes 1 and 1 becomes 0.
				MainClass.instance.vibrationOn = ~MainClass.instance.vibrationOn & 1;
				loadCarousel((byte) 127);
			} else if (carouselIndex == 1) {
				MainClass.instance.soundOn = ~MainClass.instance.soundOn & 1;
				loadCarousel((byte) 127);
			}
		}
		pendingMenuAction = 0;
	}

	private void handleKeys() {
		// While a message box is open, keys are left for updateOverlay.
		if (overlayState != 0) {
			return;
		}
		if (pressedKey != -6 && pressedKey != -7) {
			// '8' and '2' move the pause-menu row down and up within 0..2, skipping the save row
			// when no saves are left.
			if (pressedKey == 56 && pauseFlag != 0) {
				menuSelection = (byte) Math.min(2, menuSelection + 1);
				if (menuSelection == 1 && continuesLeft <= 0) {
					menuSelection = 2;
				}
			} else {
				if (pressedKey != 50) {
					return;
				}
				if (pauseFlag == 0) {
					return;
				}
				menuSelection = (byte) Math.max(0, menuSelection - 1);
				if (menuSelection == 1 && continuesLeft <= 0) {
					menuSelection = 0;
				}
			}
		} else if (pauseFlag == 0) {
			pauseFlag = -1;
			menuSelection = 0;
		} else {
			// A soft key in the pause menu acts on the row: 2 goes to the menu, 1 saves if saves
			// are left, and then the pause closes in any case.
			if (menuSelection == 2) {
				nextScreen = 1;
				pendingState = 0;
			} else if (menuSelection == 1 && continuesLeft > 0) {
				saveGame();
			}
			pauseFlag = 0;
		}
		pressedKey = 0;
	}

	private synchronized void tick() {
		if (nextScreen != 0) {
			setGameState(nextScreen);
			nextScreen = 0;
			return;
		}
		if (pauseFlag == 0) {
			// A counter that wraps around to 0 jumps to 5000, so checks on early frames (such as
			// at most 3, or above 20) stay false.
			frameCounter++;
			if (frameCounter == 0) {
				frameCounter = 5000;
			}
		}
		// Every 20 ticks the backlight is set to full for another period.
		if (frameCounter % 20 == 0) {
			DeviceControl.setLights(0, 100);
		}
		if (gameState == 6) {
			if (frameCounter == 5) {
				playSound(titleMusic);
			}
			// After 50 frames, the title advances once getState() is 1, the stopped state of the
			// Nokia Sound API.
			if (frameCounter > 50 && titleMusic.getState() == 1) {
				nextScreen = 127;
			}
		} else if (gameState == 1) {
			updateCarousel();
		} else if (gameState == 9) {
			updateMenu();
		} else {
			if (gameState != 4) {
				return;
			}
			handleKeys();
			// Gameplay logic waits 20 frames after entry; startNewGame resets the count to 1.
			if (frameCounter > 20 && pauseFlag == 0) {
				if (overlayState == 0) {
					updateGame();
				} else {
					updateOverlay();
				}
			}
		}
	}

	private static int randomInt(int i) {
		// Returns a value in 0..i-1 using the shared Random.
		return absValue(random.nextInt()) % i;
	}

	public final void run() {
		// Busy-wait to cap the frame rate at one tick per 75 ms
		do {
			frameTime = System.currentTimeMillis();
		} while (frameTime < lastFrameTime + 75L);
		lastFrameTime = frameTime;
		// The tick and the paint run in order in the same call, and callSerially schedules the
		// next run after it, so ticks never overlap.
		tick();
		repaint();
		serviceRepaints();
		if (MainClass.instance != null) {
			Display.getDisplay(MainClass.instance).callSerially(this);
		}
	}

	private void saveGame() {
		// Records the player's room and entry cell as they are now, with every item state, enemy
		// slot and room flag, then writes the record. From 9 saves down, a message appends the
		// number of saves left.
		MainClass.instance.savedFlags = flags;
		MainClass.instance.savedHandedInParts = handedInParts;
		MainClass.instance.savedHealth = actors[0].energy;
		MainClass.instance.savedAmmo = ammo;
		MainClass.instance.savedAlarmLevel = alarmLevel;
		MainClass.instance.savedAlarmBar = alarmBar;
		MainClass.instance.savedRoom = actors[0].room;
		MainClass.instance.savedEntryCell = actors[0].direction;
		MainClass.instance.savedLevelGroup = currentLevelGroup;
		continuesLeft--;
		MainClass.instance.savedContinuesLeft = continuesLeft;
		MainClass.instance.savedItemStates = new byte[itemTable.length];
		for (int i = 0; i < itemTable.length; i++) {
			MainClass.instance.savedItemStates[i] = itemTable[i][6];
		}
		MainClass.instance.savedTileState = new byte[4 * tileState.length];
		for (int i = 0; i < tileState.length * 4; i++) {
			MainClass.instance.savedTileState[i] = tileState[i / 4][i % 4];
		}
		MainClass.instance.savedItemCounts = new byte[4];
		for (int i = 0; i < itemCounts.length; i++) {
			MainClass.instance.savedItemCounts[i] = itemCounts[i];
		}
		MainClass.instance.savedLevelFlags = levelFlags;
		MainClass.instance.saveRecord((byte) 0);
		if (continuesLeft < 10) {
			String[] body = loadStrings((byte) 2, (byte) 12);
			body[1] = body[1] + Integer.toString(continuesLeft);
			drawMessageBox((byte) 2, 0xff808000, readText((byte) 8, (byte) 3), body);
		}
	}

	// Bytes above 127 are mapped to glyphs through the extended character table
	private static int measureText(String line) {
		// Bytes 32..127 map to glyph byte-32. Higher bytes must lie in 0xC0..0xFF;
		// extendedGlyphs[byte-192] gives their glyph. One byte per char is assumed. Example: 0xE9 uses
		// entry 41.
		byte[] bytes = line.getBytes();
		int width = 0;
		int i = 0;
		int charW;
		while (i < line.length()) {
			if (bytes[i] >= 0) {
				charW = bytes[i] - 32;
			} else {
				charW = extendedGlyphs[bytes[i] + 256 - 192];
			}
			width += glyphAdvances[charW];
			i++;
		}
		// One extra pixel is added to the width.
		width++;
		return width;
	}

	private Image renderText(String line) {
		// Each glyph's full cell is drawn with transparency at drawX, which then moves by the
		// glyph's advance, so close glyphs can overlap. The image is as wide as measureText
		// reports.
		byte[] bytes = line.getBytes();
		int totalW = measureText(line);
		int drawX = 0;
		Image segment = DirectUtils.createImage(totalW, textSheet.sizes[1], 0);
		short[] pixels = new short[textSheet.sizes[0] * textSheet.sizes[1]];
		DirectGraphics g = DirectUtils.getDirectGraphics(segment.getGraphics());
		int i = 0;
		while (i < line.length()) {
			short glyph;
			if (bytes[i] >= 0) {
				glyph = (short) (bytes[i] - 32);
			} else {
				glyph = (short) extendedGlyphs[bytes[i] + 256 - 192];
			}
			textSheet.fillFrame(pixels, (byte) glyph);
			g.drawPixels(pixels,
					true,
					0,
					textSheet.sizes[0],
					drawX,
					0,
					textSheet.sizes[0],
					textSheet.sizes[1],
					0,
					4444);
			drawX += glyphAdvances[glyph];
			i++;
		}
		return segment;
	}
}
