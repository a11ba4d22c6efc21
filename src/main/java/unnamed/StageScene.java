/*
 * Loads one scene from a packed resource file and runs it: the scene's name, resource ids, layer
 * bounds, string pool, sprites, keyframed cutscene tracks and bytecode event scripts, then a
 * fixed-rate loop of input, sprite updates, camera and layered drawing. Scripts are short arrays
 * read through a shared cursor (currentCode, codePos): nextInt takes one word, nextValue takes a
 * kind/value operand pair, and execute or executeExtended consume each opcode's operands in order.
 * pushState and popState save that cursor on an eight-deep stack, so events, cutscenes and battles
 * can nest and resume the interrupted script. Events are chosen by number: 0 on enter, 1 on start,
 * 2 on exit, 3 every tick, 8 on a key press and 13 after a battle that doesn't end the game. The
 * call order is loadStage (readFrom, then loadMap), then run, which calls onEnter, onStart, the
 * frame loop, onExit and release.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.enhance.MIDPHelper;

/**
 * 场景类，把地图显示，精灵显示，脚本读取，组合在一起，是一个完整的场景。
 */
public class StageScene {

	/**
	 * Shared by all scenes: while it is 0 or more, clearFade draws an overlay box once, then sets
	 * it back to -1.
	 */
	public static int pendingFade = -1;

	public static final byte TILE_LIMIT = (byte) 40;
	/**
	 * Scene ids are split by this count: the quotient picks the file /s<n>, and the remainder
	 * picks the entry inside it.
	 */
	public static final byte SCENES_PER_FILE = 10;
	//定义一些常量
	public static final int LAYER_THICK = 3;
	public static final int BYTE_MASK = 0xff;
	public static final int LAYER_COUNT = 3;

	/**
	 * Bits of a cutscene keyframe's status word. FLAG_BLOCK hides the sprite but keeps it active,
	 * and on a track's first word it makes runScript skip the track. FLAG_HIDDEN deactivates the
	 * sprite. The flip bits set flipX and flipY, and the low byte is the action number.
	 */
	public final static int FLAG_BLOCK = 0x8000;
	public final static int FLAG_HIDDEN = 0x4000;
	public final static int FLAG_FLIP_X = 0x2000;
	public final static int FLAG_FLIP_Y = 0x1000;
	public final static int FRAME_SHIFT = 4;
	public static final int EVT_NONE = 0;
	public static final int EVT_WALK = 1;
	public static final int EVT_TALK = 2;
	public static final int MODE_IDLE = 0;
	public static final int MODE_RUN = 1;
	public static final int MODE_JUMP = 2;
	public static final int MODE_FALL = 3;
	public static final int MODE_HURT = 4;
	public static final int MODE_DEAD = 5;
	public final static int DIR_DOWN = 0, DIR_LEFT = 1, DIR_RIGHT = 2, DIR_UP = 3;
	public final static int KEY_NONE = 0, KEY_LEFT = 1, KEY_RIGHT = 2, KEY_UP = 3, KEY_DOWN = 4;
	public final static int SLOT_NONE = 0;
	public final static int SLOT_FLAG = 0x8000;
	public final static int SLOT_ONE = 1;
	public final static int SLOT_FIVE = 5;
	public final static int TYPE_A = 0;
	public final static int TYPE_B = 1;
	public final static int TYPE_C = 2;
	private static final int STATE_OPEN = 0;
	private static final int STATE_CLOSED = 1;
	public final static int SPEED_FAST = 4;
	public final static int SPEED_SLOW = 5;
	public final static int OP_ADD = 0;
	public final static int OP_SUB = 1;
	public final static int OP_MUL = 2;
	public final static int OP_DIV = 3;
	public static int cameraEdgeA = 80;
	public static int cameraEdgeB = 20;
	public static int cameraEdgeC = 40;
	public static int counterA = 0;
	public static int counterB = 0;
	public static int counterC = 0;
	public static int counterD = 0;
	public static int counterE = 0;
	public static int counterF = 0;
	public static int counterG = 0;
	public static boolean debugMode = false;
	public static int slotA = 3;
	public static int slotB = 3;
	public static int slotC = 3;
	public static int slotD = 3;
	private static final int PHASE_ONE = 2;
	private static final int PHASE_TWO = 3;
	private static final int PHASE_FIVE = 2;
	/**
	 * Kind word of each operand pair, read by resolveOperand: a literal is used as it is, a system
	 * variable is looked up by readSystemVar, and a variable is an index into GameData.vars.
	 */
	public final static int OPERAND_LITERAL = 0;
	public final static int OPERAND_SYSTEM_VAR = 1;
	public final static int OPERAND_VAR = 2;
	/**
	 * Read as longs by readFrom and handed to SpriteAnimation.loadSelected. Each sprite's
	 * resourceId is then an index into the resulting images array.
	 */
	public long[] resourceIds;
	/**
	 * For each sprite layer, the last map tile index drawn below that layer. loadStage overwrites
	 * the final entry with tileCount - 1. An empty array means a single sprite layer 0.
	 */
	public byte[] layerBounds;
	/**
	 * Text pool for scripts, indexed by an operand value through getText or strings[nextValue()].
	 */
	public String[] strings;
	public SpriteAnimation[] images;
	/**
	 * Cutscenes as [cutscene][track][word]. Word 0 of a track is a sprite index, and each later
	 * group of five words is a keyframe {step, x, y, status, event}.
	 */
	public short[][][] scriptBlocks;
	public short[][] currentScript;
	/**
	 * Per cutscene, the bytecode whose commands run when keyframe events fire. playCutScene starts
	 * its cursor at 1.
	 */
	public short[][] scriptTable;
	/**
	 * For each event script, the event numbers that trigger it. One script can list several
	 * numbers, and runEvent runs it once for every match.
	 */
	public byte[][] eventKeys;
	public short[][] eventScripts;
	public short[] currentCode;
	/**
	 * Index of the next word in currentCode. Every read helper advances it, so an operand that is
	 * read out of order shifts everything after it.
	 */
	public int codePos;
	/**
	 * 主角精灵图
	 */
	public RoleSprite heroSprite;
	public RoleSprite lastSprite;
	public int mapId;
	/**
	 * Number of used slots in sprites. The arrays are allocated with 10 spare slots for addSprite.
	 */
	public int spriteCount;
	public RoleSprite[] sprites;
	public int activeCount;
	/**
	 * Rebuilt each frame by sortSprites from sprites that are both on screen and active.
	 */
	public RoleSprite[] activeSprites;
	public int drawCount;
	/**
	 * The first drawCount entries hold the visible sprites sorted by y. Slots past drawCount can
	 * hold stale references from earlier frames.
	 */
	public RoleSprite[] drawOrder;
	/**
	 * Camera goal. updateCamera sets it so the focus sprite is centred, then moves camX and camY
	 * toward it.
	 */
	public int targetCamX;
	public int targetCamY;
	public RoleSprite focusSprite;
	/**
	 * setCurrentSprite stores the old focus here. playCutScene uses it to restore the focus when
	 * the cutscene ends.
	 */
	public RoleSprite prevFocus;
	/**
	 * Filled by initSpriteGroups with sprites carrying type bit 1024 and params[0] equal to 0
	 * (low) or 1 (high). setGroupLayer tells the two groups apart by array identity.
	 */
	public RoleSprite[] lowSprites;
	public RoleSprite[] highSprites;
	/**
	 * Stays null when the scene's mapId is negative. Every map step checks for that.
	 */
	public TileMap mapRenderer;
	public String name;
	public int screenWidth;
	public int screenHeight;
	public int camX;
	public int camY;
	/**
	 * 地图的像素宽高
	 */
	public int mapPixelW = 0x7FFFFFFF;
	/**
	 * Both map pixel sizes stay at Integer.MAX_VALUE until loadMap computes cell size times cell
	 * count.
	 */
	public int mapPixelH = 0x7FFFFFFF;
	/**
	 * Incremented once per frame of run. Scripts read it as system variable 0.
	 */
	public int tick = 0;
	/**
	 * The frame loop in run continues while this is true. Clearing it ends the scene after the
	 * current frame.
	 */
	public boolean running = true;
	/**
	 * Height in pixels of the black bars drawn at the top and bottom by drawFadeBars. fadeIn
	 * raises it to screenHeight / 6, while fadeOut and a closing transition bring it back to 0.
	 */
	private int fadeLevel = 0;
	public int pauseCount = 0;
	/**
	 * 场景是否已经加载完毕
	 */
	public boolean loaded = false;

	public boolean busy = false;
	/**
	 * 是否初始化完毕
	 */
	private final boolean initialized = true;

	/**
	 * Bit 0 blacks out the screen, and fades and transitions skip their animation while it is set.
	 * Bits 1 and 2 switch GameUi sparkles and rings. Bit 3 paints a black background with sprites
	 * only and makes drawScene skip map tiles. Opcodes 35 and 36 set and clear bits by number.
	 */
	public int stateFlags = 0;

	/**
	 * Pixels per frame the camera moves toward its target when followCamera is true.
	 */
	public int cameraSpeed = 8;
	//镜头的最小、最大坐标
	public int camMinX = 0;
	/**
	 * loadMap lowers both maxima to the map size minus the screen size, and never below 0.
	 */
	public int camMaxX = 0x7FFFFFFF;
	public int camMinY = 0;
	public int camMaxY = 0x7FFFFFFF;

	/**
	 * Makes the first updateCamera snap straight to the target instead of sliding.
	 */
	public boolean firstFrame = true;

	/**
	 * While false, updateCamera snaps to the target every frame, so cameraSpeed has no effect.
	 */
	public boolean followCamera = false;

	/**
	 * Frame index of the running cutscene. playCutScene resets it to 0 and increments it once per
	 * loop.
	 */
	public int scriptStep = -1;
	//脚本结束标识
	public boolean scriptDone = true;
	/**
	 * Saved cursors for pushState and popState, so scripts can nest at most eight levels deep.
	 */
	public short[][] codeStack = new short[8][];
	public int[] posStack = new int[8];
	public byte stackTop;
	/**
	 * runBlock stops running statements once this is true. runEvent clears it before each matching
	 * script, and opcode 37 sets it.
	 */
	public boolean skipFlag = true;

	/**
	 * Scripts read these as system variables 1 to 9. They start at -1.
	 */
	public int varTile = -1;
	public int varRow = -1;
	public int varCol = -1;
	public int varHp = -1;
	public int varMp = -1;
	public int varGold = -1;
	public int varLevel = -1;
	public int varExp = -1;
	public int varItem = -1;
	int hashSeed = 53;

	//按队伍成员编号存放的精灵
	public RoleSprite[] tempSprites = new RoleSprite[4];

	public int counterH = 0;

	public int counterI = 0;

	public int counterJ = 0;

	public int counterK = 0;
	private int frameDelay = 12;

	private int counterL = 0;
	int counterM = 0;
	private int counterN = 0;
	private int counterO = 0;
	private int counterP = 0;

	public int mapVersion = 2;

	/**
	 * 不在黑屏和黑边状态时，处理待重绘的区域
	 */
	private void clearFade(Graphics graphics) {
		// Acts only when bit 0 of stateFlags is clear and no fade bars are showing.
		if ((stateFlags & 1) == 0
				&& fadeLevel <= 0) {
			// The box is drawn for one frame only, because pendingFade is reset at once. loaded is
			// cleared along with it.
			if (pendingFade >= 0) {
				GameUi.drawOverlayBox(graphics, 130, 0, 100, 34);
				pendingFade = -1;
				loaded = false;
			}
			if (!loaded)
				return;
		}
	}

	/**
	 * 创建一个场景，从编号对应的场景文件中读取
	 */
	public static StageScene loadStage(int sceneId, int screenWidth, int screenHeight) {
		// sceneId packs the file and the entry: scene 23 reads file /s2, entry index 2 (the third
		// offset). An id ending in 0 matches no entry, so offset stays 0.
		int fileIndex = sceneId / SCENES_PER_FILE;
		StageScene scene;
		DataInputStream dataStream;
		// Loading steps call GameMenu.drawFrame with rising values between stages.
		GameMenu.drawFrame(20);
		scene = new StageScene();
		GameMenu.drawFrame(24);
		try {
			// Each file starts with an unsigned short entry count, followed by that many ints.
			dataStream = new DataInputStream(MIDPHelper.d("/s".getClass(), new StringBuffer().append("/s").append(fileIndex).toString()));
			int len = dataStream.readUnsignedShort();
			int offset = 0;
			// Every header int is read, whether or not it matches, so skipBytes starts counting
			// from the end of the header. The chosen int is used as a byte offset from there to
			// the scene's data.
			for (int i = 0; i < len; ++i) {
				int stcLen = dataStream.readInt();
				if (i == sceneId % SCENES_PER_FILE - 1) {
					offset = stcLen;
				}
			}
			dataStream.skipBytes(offset);
			GameMenu.drawFrame(30);
			// Screen sizes are set only after readFrom, but before loadMap, which uses them to
			// compute camera limits.
			scene.readFrom(dataStream);
			scene.screenWidth = screenWidth;
			scene.screenHeight = screenHeight;
			dataStream.close();
			//加载地图和精灵资源
			scene.loadMap();
			// Makes the last sprite layer reach the final map tile. This needs a map and at least
			// one layer bound; otherwise the exception goes to the catch below.
			scene.layerBounds[scene.layerBounds.length - 1] = (byte) (scene.mapRenderer.tileCount - 1);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return scene;
	}

	/**
	 * Each reward in state 1 gives one of its item, shows a message, moves to state 2 and saves
	 * progress right away. A reward is therefore granted once, even if this runs again.
	 */
	private void notifyRewards(Graphics graphics) {
		int i;
		for (i = 0; i < GameData.rewardStates.length; ++i) {
			if (GameData.rewardStates[i] == 1) {
				GameData.playerTeam.addItem(GameData.rewardItems[i], 1);
				GameMenu.showMessageDefault(new StringBuffer().append("恭喜您获得#ff0000").append(ItemDb.getName(0, GameData.rewardItems[i], false)).toString());
				GameData.rewardStates[i] = 2;
				GameData.saveProgress();
			}
		}
	}

	/**
	 * Moves one sprite horizontally across a red striped band. spinSteps is the x position passed
	 * to drawPart, and the loop ends once it reaches 360. With reverse set, the sprite is drawn at
	 * totalSteps - spinSteps instead, so it travels the other way.
	 */
	private void animateSpin(int spinIdx, int action, int bandHeight, int startSpeed, int acceleration, int maxSpeed, int holdPercent, int holdFrames, boolean reverse) {
		int spinSteps = 0;
		RoleSprite target = this.sprites[spinIdx];
		target.setAction(action, true);
		// The travel limit is 360 minus the frame box's third value. The hold point is a
		// percentage of it.
		int totalSteps = 360 - target.frameBox[2];
		// Vertical centre plus half the frame box height, taken from frameBox[3] - frameBox[1].
		int cy = this.screenHeight / 2 + (this.sprites[spinIdx].frameBox[3] - this.sprites[spinIdx].frameBox[1]) / 2;
		Graphics graphics = GameData.graphics;
		// The effect is clipped to a band bandHeight pixels high, centred vertically. The clip is
		// reset to the full 360 height afterwards.
		ClipRegion.clipTop = (this.screenHeight - bandHeight) / 2;
		ClipRegion.clipBottom = ClipRegion.clipTop + bandHeight;
		// Example: startSpeed 4, acceleration 2 and maxSpeed 10 give positions 4, 10, 18, 28, 38
		// and so on. With totalSteps 300 and holdPercent 50, the position is pinned at 150 for
		// holdFrames frames, even if a step overshot it, and then moves on.
		int speedStep = startSpeed;
		int holdCount = holdFrames;

		while (spinSteps < 360) {
			// Holds at holdPercent of totalSteps for holdFrames frames. Otherwise it speeds up by
			// acceleration per frame, capped at maxSpeed.
			if (spinSteps < totalSteps * holdPercent / 100 || holdCount <= 0) {
				spinSteps += speedStep;
				speedStep = Math.min(speedStep + acceleration, maxSpeed);
			} else {
				spinSteps = totalSteps * holdPercent / 100;
				--holdCount;
			}

			// Redrawing the band each frame erases the sprite's previous position.
			this.drawBar(bandHeight, graphics);
			if (!reverse) {
				this.sprites[spinIdx].animation.drawPart(GameData.graphics, spinSteps, cy, this.sprites[spinIdx].flipX, this.sprites[spinIdx].flipY, this.sprites[spinIdx].currentFrame);
			} else {
				this.sprites[spinIdx].animation.drawPart(GameData.graphics, totalSteps - spinSteps, cy, this.sprites[spinIdx].flipX, this.sprites[spinIdx].flipY, this.sprites[spinIdx].currentFrame);
			}

			this.sprites[spinIdx].update();
			GameData.canvas.flush();
			GameData.waitFrame();
		}

		// The clip is restored to 0 and 360 directly, not to the values it had before.
		ClipRegion.clipTop = 0;
		ClipRegion.clipBottom = 360;
	}

	/**
	 * Diamond wipe over a 31 by 31 grid of 12 pixel cells, driven by each cell's Manhattan
	 * distance from the centre cell. Cells within 6 of the moving front get squares of growing
	 * size, and cells beyond it are fully black.
	 */
	private void drawRing(boolean reveal, int centerPosX, int centerPosY) {
		Graphics graphics = GameData.graphics;
		// A centre outside 0..360 on either axis falls back to 180.
		centerPosY = centerPosY >= 0 && centerPosY <= 360 ? centerPosY : 180;
		centerPosX = centerPosX >= 0 && centerPosX <= 360 ? centerPosX : 180;
		// Converts pixels to a grid cell: 180 gives (174 / 12) + 1 = 15.
		int centerX = (centerPosX - 6) / 12 + 1;
		int centerY = (centerPosY - 6) / 12 + 1;
		// Largest distance from the centre cell to any grid corner, plus 3. For centre 15,15 every
		// corner is 30 away, so the front starts at 33.
		int startDist = Math.max(Math.max(centerX + centerY, 30 - centerX + 31 - 1 - centerY), Math.max(centerY + 31 - 1 - centerX, 30 - centerY + centerX)) + 3;
		int size;
		// With reveal true, the scene is redrawn each step and black covers cells at distance dist
		// or more. As dist drops from startDist to -6, the black closes in until the whole grid is
		// black.
		if (reveal) {
			for (int dist = startDist; dist >= -6; --dist) {
				ClipRegion.resetClip(graphics);
				this.drawFrame(graphics);

				for (int i = 0; i < 31; ++i) {
					for (int j = 0; j < 31; ++j) {
						int distance = Math.abs(j - centerX - 1) + Math.abs(i - centerY - 1);
						if (distance >= dist) {
							if (distance < dist + 6) {
								// Squares near the front grow by 2 pixels per unit of distance, up
								// to 10. Cells farther in get a full 12 pixel square.
								size = (distance - dist) * 2;
							} else {
								size = 12;
							}

							graphics.setColor(0);
							graphics.fillRect(j * 12 - size / 2, i * 12 - size / 2, size, size);
						}
					}
				}

				GameMenu.flushAndWait();
			}
		} else {
			// Without a scene redraw, black squares build up from the centre outward until dist
			// passes startDist + 6.
			for (int dist = 0; dist < startDist + 6; ++dist) {
				for (int i = 0; i < 31; ++i) {
					for (int j = 0; j < 31; ++j) {
						int distance = Math.abs(j - centerX - 1) + Math.abs(i - centerY - 1);
						if (distance <= dist) {
							if (distance > dist - 6) {
								size = (dist - distance) * 2;
							} else {
								size = 12;
							}

							graphics.setColor(0);
							graphics.fillRect(j * 12 - size / 2, i * 12 - size / 2, size, size);
						}
					}
				}

				GameMenu.flushAndWait();
			}
		}
	}

	private void setGroupLayer(RoleSprite[] group, int velocity) {
		for (int i = 0; i < group.length; ++i) {
			// The action number is 2 or 3 for the high or low group, plus 4 while moving. A moving
			// low-group sprite gets action 7, and a still high-group sprite gets action 2.
			group[i].setAction((velocity == 0 ? 0 : 4) + (group == this.lowSprites ? 3 : 2), true);
			group[i].velocityX = velocity;
		}
	}

	/**
	 * Returns, in sprite index order, every sprite that has any bit of typeMask and whose
	 * params[0] equals groupValue. Each sprite returned is also marked onScreen.
	 */
	private RoleSprite[] collectSprites(int typeMask, int groupValue) {
		Vector temp = new Vector();

		RoleSprite[] result;
		for (int systemIdx = 0; systemIdx < this.spriteCount; ++systemIdx) {
			if ((this.sprites[systemIdx].typeFlags & typeMask) != 0 && this.sprites[systemIdx].params[0] == groupValue) {
				temp.addElement(this.sprites[systemIdx]);
				this.sprites[systemIdx].onScreen = true;
			}
		}

		result = new RoleSprite[temp.size()];

		for (int i = 0; i < temp.size(); ++i) {
			result[i] = (RoleSprite) temp.elementAt(i);
		}

		return result;
	}

	private void drawBar(int barHeight, Graphics graphics) {
		// The band is centred: a 60 pixel band on a 360 pixel screen covers y 150 to 210.
		int start = (this.screenHeight - barHeight) / 2;
		int lineHeight;

		// Fills the band with stripes 1 to 5 pixels high in random shades of red, from 100 to 255.
		// The last stripe is trimmed so it ends exactly at the band's bottom edge.
		for (int step = barHeight; step > 0; step -= lineHeight) {
			graphics.setColor(GameUtil.randomRange(100, 255), 0, 0);
			lineHeight = GameUtil.randomRange(1, 5);
			if (start + lineHeight > (this.screenHeight - barHeight) / 2 + barHeight) {
				lineHeight = (this.screenHeight - barHeight) / 2 + barHeight - start;
			}

			graphics.fillRect(0, start, this.screenWidth, lineHeight);
			start += lineHeight;
		}

	}

	private void initSpriteGroups() {
		this.lowSprites = this.collectSprites(1024, 0);
		this.highSprites = this.collectSprites(1024, 1);
	}

	/**
	 * 检查本次是否有按键并进行处理
	 */
	private void checkPauseKey() {
		if (ClipRegion.isAnyKeyPressed()) {
			//有按键时执行事件8
			this.runEvent(8);
		}
	}

	/**
	 * 最上层的绘制，一般是一些UI上的显示，会显示在精灵的最前面
	 */
	public void drawOverlay(Graphics graphics) {
		// The HUD is drawn only while at least one state flag is set.
		if (stateFlags != 0) {
			// 黑屏
			if ((stateFlags & 0x01) != 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0,
						screenWidth,
						screenHeight);
			}

			// 黑底上只绘制精灵
			if ((stateFlags & 0x08) != 0) {
				// Bit 3 covers a fixed 360 by 360 area and redraws each visible, active entry of
				// drawOrder over it.
				graphics.setColor(0);
				graphics.fillRect(0, 0, 360, 360);
				for (int i = 0; i < drawOrder.length; i++) {
					if (drawOrder[i] != null && drawOrder[i].visible && drawOrder[i].active) {
						drawOrder[i].draw(graphics, camX,
								camY);
					}
				}
			}

			GameUi.drawRoleHud(graphics);
		}
	}


	/**
	 * 出现效果，上下黑边逐渐展开到屏幕高度的六分之一
	 */
	public void fadeIn(Graphics graphics) {
		fadeLevel = 0;
		// With the screen blacked out, the bars jump to full height without animating. Otherwise
		// they grow 2 pixels every 60 ms: on a 360 pixel screen that is 30 steps to 60 pixels.
		if ((stateFlags & 1) != 0) {
			fadeLevel = screenHeight / 6;
		} else {
			while (fadeLevel < screenHeight / 6) {
				fadeLevel += 2;
				if (fadeLevel > screenHeight / 6) {
					fadeLevel = screenHeight / 6;
				}
				drawFrame(graphics);
				GameData.canvas.flush();
				GameData.sleep(60L);
			}
		}
	}

	/**
	 * 根据参数进行脚本计算，返回结果
	 */
	public int calcValue(int left, int op, int right) {
		int ret;
		// Division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3. A right operand of 0
		// with OP_DIV throws ArithmeticException. Unknown operators add.
		switch (op) {
			case OP_ADD:
				ret = left + right;
				break;
			case OP_SUB:
				ret = left - right;
				break;
			case OP_MUL:
				ret = left * right;
				break;
			case OP_DIV:
				ret = left / right;
				break;
			default:
				ret = left + right;
		}
		return ret;
	}

	/**
	 * 消失效果
	 */
	public void fadeOut(Graphics graphics) {
		// Mirror of fadeIn: with the screen black the bars are dropped at once; otherwise they
		// shrink 2 pixels per frame.
		if ((stateFlags & 1) != 0) {
			fadeLevel = 0;
		} else {
			while (fadeLevel > 0) {
				fadeLevel -= 2;
				if (fadeLevel < 0) {
					fadeLevel = 0;
				}
				drawFrame(graphics);
				GameData.canvas.flush();
				GameData.sleep(60L);
			}
		}
	}

	public void showDialog(int spriteIndex, int action, String speaker, String message) {
		// A negative sprite index shows the panel without a sprite.
		GameMenu.showInfoPanel(speaker, message, this, spriteIndex >= 0 ? this.sprites[spriteIndex] : null, action, false, false);
	}

	/**
	 * Activates, shows and moves a sprite, keeping its old position in prevX and prevY. A null
	 * sprite is ignored.
	 */
	public void placeSprite(RoleSprite sprite, int direction, int posX, int posY) {
		if (sprite != null) {
			sprite.active = true;
			sprite.visible = true;
			sprite.onScreen = true;
			sprite.setAction(direction, true);
			sprite.prevX = sprite.x;
			sprite.prevY = sprite.y;
			sprite.x = posX;
			sprite.y = posY;
			// For the hero with a direction below 8, travel mode is reset, the hero goes to layer
			// 1 and the party follow chain is rebuilt before the hero lands.
			if (sprite == this.heroSprite && direction < 8) {
				RoleSprite.travelMode = 0;
				sprite.layer = 1;
				this.refreshSprites();
				sprite.land();
			}

			// Sprites with type bit 2048 stop moving, get move step 2 and a 64 by 64 collision box
			// centred on their position.
			if ((sprite.typeFlags & 2048) != 0) {
				sprite.moveStep = 2;
				sprite.autoMove = false;
				sprite.stopMoving();
				sprite.collisionBox[0] = -32;
				sprite.collisionBox[1] = -32;
				sprite.collisionBox[2] = 32;
				sprite.collisionBox[3] = 32;
				return;
			}
		}
	}

	/**
	 * Reads the scene body in a fixed order: name, map id, resource ids, layer bounds, strings,
	 * sprites, cutscene tracks, cutscene code tables, then events. Counts come before each list,
	 * and any change to the order must match the file.
	 */
	public void readFrom(DataInputStream dataInputStream) throws IOException {
		GameMenu.resetScene();
		//地图名称
		this.name = dataInputStream.readUTF();
		//一些数量和资源名称
		this.mapId = dataInputStream.readShort();
		// The resource and layer counts are signed bytes, so a count above 127 reads as negative
		// and the array allocation fails.
		byte res = dataInputStream.readByte();
		this.resourceIds = new long[res];
		for (int i = 0; i < res; ++i) {
			this.resourceIds[i] = dataInputStream.readLong();
		}
		GameMenu.drawFrame(35);
		//层的分界信息
		byte layerCount = dataInputStream.readByte();
		this.layerBounds = new byte[layerCount];

		for (int i = 0; i < layerCount; ++i) {
			this.layerBounds[i] = dataInputStream.readByte();
		}
		//下面是读取所有的字符
		short stringLen = dataInputStream.readShort();
		this.strings = new String[stringLen];

		for (int i = 0; i < stringLen; ++i) {
			this.strings[i] = dataInputStream.readUTF();
		}
		GameMenu.drawFrame(45);
		//读取精灵信息
		short spriteLen = dataInputStream.readShort();
		this.spriteCount = spriteLen;
		// Ten spare slots let addSprite append sprites without growing the arrays at first.
		this.sprites = new RoleSprite[(spriteLen + 10)];
		this.activeSprites = new RoleSprite[(spriteLen + 10)];
		this.drawOrder = new RoleSprite[(spriteLen + 10)];
		for (int i = 0; i < spriteLen; ++i) {
			this.sprites[i] = new RoleSprite(this);
			this.sprites[i].read(dataInputStream);
			this.sprites[i].index = (short) i;
		}
		GameMenu.drawFrame(55);
		short scriptLen = dataInputStream.readShort();
		this.scriptBlocks = new short[scriptLen][][];

		int j;
		int k;
		for (int i = 0; i < scriptLen; ++i) {
			// Each track's length is stored in bytes and halved into shorts: a length of 12 gives
			// 6 words, a sprite index plus one keyframe.
			byte stcLen = dataInputStream.readByte();
			this.scriptBlocks[i] = new short[stcLen][];

			for (j = 0; j < stcLen; ++j) {
				short blockLen = dataInputStream.readShort();
				this.scriptBlocks[i][j] = new short[blockLen >> 1];

				for (k = 0; k < blockLen >> 1; ++k) {
					this.scriptBlocks[i][j][k] = dataInputStream.readShort();
				}
			}
		}
		GameMenu.drawFrame(60);
		// There is one code table per cutscene, and no separate count is read for them.
		this.scriptTable = new short[scriptLen][];
		for (int i = 0; i < scriptLen; ++i) {
			int stringLen2 = dataInputStream.readShort() >> 1;
			this.scriptTable[i] = new short[stringLen2];
			for (int sTableInx = 0; sTableInx < stringLen2; ++sTableInx) {
				this.scriptTable[i][sTableInx] = dataInputStream.readShort();
			}
		}
		GameMenu.drawFrame(65);
		short eventLen = dataInputStream.readShort();
		this.eventKeys = new byte[eventLen][];
		this.eventScripts = new short[eventLen][];
		for (int i = 0; i < eventLen; ++i) {
			//读取事件数据
			byte keyLen = dataInputStream.readByte();
			// Key numbers are bytes, compared by runEvent against the int event number.
			this.eventKeys[i] = new byte[keyLen];
			for (j = 0; j < keyLen; ++j) {
				this.eventKeys[i][j] = dataInputStream.readByte();
			}
			//获取脚本数据
			int stcLen = dataInputStream.readShort() >> 1;
			this.eventScripts[i] = new short[stcLen];
			for (k = 0; k < stcLen; ++k) {
				this.eventScripts[i][k] = dataInputStream.readShort();
			}
		}
		GameMenu.drawFrame(70);
	}

	/**
	 * 执行一段过场脚本
	 */
	public void playCutScene(boolean needFadeIn, int scriptIndex) {
		// Runs a cutscene to completion, blocking the caller, at about 80 ms per step.
		ClipRegion clip = GameData.canvas;
		Graphics graphics = clip.getGraphics();
		// Travel mode is reset and the hero landed first. The println only logs the result of
		// land.
		RoleSprite.travelMode = 0;
		if (this.heroSprite != null) {
			System.out.println(new StringBuffer().append("landing ").append(this.heroSprite.land()).toString());
		}
		//同步精灵信息，这里是要进行一些初始化
		this.currentScript = this.scriptBlocks[scriptIndex];
		// syncScript runs before the cursor is saved, so the first track's sprite becomes the
		// focus and the old focus goes into prevFocus.
		this.scriptStep = 0;
		this.scriptDone = false;
		this.syncScript(this.currentScript);
		// Saves the cursor of whatever script started the cutscene, so it can carry on after
		// popState.
		pushState();
		// Keyframe events read from this table, starting at word 1.
		this.currentCode = this.scriptTable[scriptIndex];
		this.codePos = 1;
		//开始渐变效果，
		if (needFadeIn) {
			fadeIn(graphics);
		}
		//逐帧执行脚本直到结束
		while (!this.scriptDone) {
			// Busy-waits with Thread.yield until 80 ms after the step began, so a slow step is not
			// padded.
			long start = System.currentTimeMillis() + 80L;
			this.runScriptSet(this.currentScript, this.scriptStep++);
			this.cullSprites();
			this.updateUnscriptedSprites(this.currentScript);
			this.drawFrame(graphics);
			clip.flush();
			while (start > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		// When GameData.gameMode is 1, the method returns right after the loop, without fade-out,
		// cursor restore, focus restore or ending input.
		if (GameData.gameMode == 1) {
			return;
		}
		if (needFadeIn) {
			fadeOut(graphics);
		}
		popState();
		refreshSprites();
		// Restores the focus held before the cutscene, provided no focus change ran during it.
		this.setCurrentSprite(this.prevFocus);
		ClipRegion.endInput();
	}

	/**
	 * 执行某个精灵的过场脚本。
	 * script[0] 为精灵下标，其后每 5 个为一个关键帧：{帧号, x, y, 状态, 事件}
	 */
	public void runScript(short[] script, int nowStep, boolean first) {
		//最高位为 1 的精灵不执行
		if ((script[0] & FLAG_BLOCK) == 0) {
			// Applies one track at step nowStep. It finds the last keyframe whose step is at or
			// before nowStep (curStcIdx) and the next keyframe after it (nextStcIdx, or -1 at the
			// end).
			RoleSprite sprite = this.sprites[script[0]];
			//下一个关键帧的下标，没有则为 -1
			int nextStcIdx = 1;
			//当前关键帧的下标
			int curStcIdx = -1;
			// Example: with keyframes at steps 0 and 10 and nowStep 4, the loop stops with
			// curStcIdx 1 and nextStcIdx 6.
			while (true) {
				if (nextStcIdx >= script.length) {
					nextStcIdx = -1;
					break;
				}
				if (nowStep < script[nextStcIdx + 0]) {
					break;
				}
				curStcIdx = nextStcIdx;
				nextStcIdx += 5;
			}
			//读取此次的精灵状态
			short resInfo = script[curStcIdx + 3];
			if ((resInfo & FLAG_HIDDEN) != 0) {
				sprite.active = false;
			}
			if ((resInfo & FLAG_BLOCK) != 0) {
				//隐藏精灵图,不渲染
				sprite.visible = false;
			} else {
				sprite.visible = true;
				sprite.onScreen = true;
			}
			if ((resInfo & FLAG_FLIP_X) != 0) {
				sprite.flipX = true;
			} else {
				sprite.flipX = false;
			}
			if ((resInfo & FLAG_FLIP_Y) != 0) {
				sprite.flipY = true;
			} else {
				sprite.flipY = false;
			}
			// Interpolation works from the sprite's current position toward the next keyframe, not
			// from the current keyframe's stored x and y.
			int posX = sprite.x;
			int posY = sprite.y;
			//向下一个关键帧的位置插值
			if (nextStcIdx > 0) {
				// The remaining distance is divided by the steps left. Going from 100 to 200 over
				// steps 0 to 10 gives 100 + 100/10 = 110, then 110 + 90/9 = 120, and so on,
				// reaching 200 at the step just before the keyframe. Integer division can leave a
				// remainder until then.
				posX += (script[nextStcIdx + 1] - posX) / (script[nextStcIdx + 0] - nowStep);
				posY += (script[nextStcIdx + 2] - posY) / (script[nextStcIdx + 0] - nowStep);
			}
			// The action is the low byte of the status word. The high bits were handled above.
			int action = script[curStcIdx + 3] & 0xff;
			// The action restarts and is advanced once per step since the keyframe, so its
			// animation frame matches nowStep. The cost grows the longer a keyframe lasts.
			int t = nowStep - script[curStcIdx + 0];
			sprite.setAction(action, true);
			for (int i = 0; i < t; ++i) {
				sprite.update();
			}
			sprite.x = posX;
			sprite.y = posY;
			// The event word only gates whether an event fires, and only on the keyframe's exact
			// step. The opcode comes from the next statement in currentCode, skipping its leading
			// length word, so events use the code table in the order they fire.
			if (script[curStcIdx + 4] > -1 && nowStep == script[curStcIdx + 0]) {
				this.codePos += 1;
				this.execute(this.currentCode[this.codePos++]);
			}
			// Only the first track decides when the cutscene ends: once it has no next keyframe,
			// scriptDone is set.
			if (first) {
				if (nextStcIdx < 0) {
					this.scriptDone = true;
					return;
				}
				// When the next keyframe is at most one step away, the map is marked dirty.
				if (script[nextStcIdx + 0] - script[curStcIdx + 0] <= 1) {
					if (this.mapRenderer != null) {
						this.mapRenderer.dirty = true;
					}
					return;
				}
			}
			return;
		}
	}

	/**
	 * 清除跳过标记，以精灵当前位置作为第一个关键帧的坐标，并让镜头跟随第一个精灵
	 */
	public void syncScript(short[][] script) {
		// Every track's sprite word loses FLAG_BLOCK, so all tracks run again. The first
		// keyframe's x and y (words 2 and 3) are set to the sprite's current position, so motion
		// starts from where the sprite stands.
		for (int i = 0; i < script.length; ++i) {
			script[i][0] = (short) (script[i][0] & ~FLAG_BLOCK);
			RoleSprite sprite = this.sprites[script[i][0]];
			if (i == 0) {
				this.setCurrentSprite(sprite);
			}
			script[i][2] = (short) sprite.x;
			script[i][3] = (short) sprite.y;
		}
	}

	/**
	 * 执行一帧场景脚本，第一个精灵的脚本决定何时结束
	 */
	public void runScriptSet(short[][] script, int step) {
		// The map advances once per cutscene step, before any track runs.
		if (this.mapRenderer != null) {
			this.mapRenderer.tick();
		}
		for (int i = 0; i < script.length; ++i) {
			this.runScript(script[i], step, i == 0);
		}
	}

	/**
	 * 解析脚本里面 操作数的意义
	 */
	public int resolveOperand(int kind, int value) {
		// Example: the pair (2, 5) returns GameData.vars[5], (0, 5) returns 5, and (1, 0) returns
		// the tick count.
		switch (kind) {
			case OPERAND_SYSTEM_VAR:
				value = this.readSystemVar(value);
				break;
			case OPERAND_VAR:
				// Falling into the empty literal/default case has no effect; the looked-up value
				// is returned.
				value = GameData.vars[value];
			case OPERAND_LITERAL:
			default:
		}
		return value;
	}

	/**
	 * 播放某个精灵的一段动画后闪屏
	 */
	public void showFrame(int spriteIndex, int colorId) {
		Graphics graphics = GameData.canvas.getGraphics();
		int cx = this.screenWidth / 2;
		int cy = this.screenHeight / 2;
		// An index pointing at an empty slot is treated as no sprite.
		if (spriteIndex >= 0 && this.sprites[spriteIndex] == null) {
			spriteIndex = -1;
		}
		int count;
		if (spriteIndex >= 0) {
			this.sprites[spriteIndex].setAction(this.sprites[spriteIndex].defaultAction, true);
			// Plays the sprite's default action, centred on a black screen, until it reports
			// finished. Without a sprite, ten black frames are shown instead.
			while (!this.sprites[spriteIndex].finished) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.sprites[spriteIndex].animation.drawPart(GameData.graphics, cx, cy, this.sprites[spriteIndex].flipX, this.sprites[spriteIndex].flipY, this.sprites[spriteIndex].currentFrame);
				this.sprites[spriteIndex].update();
				GameData.canvas.flush();
				GameData.sleep(60L);
			}
		} else {
			count = 0;
			while (count < 10) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				GameMenu.flushAndWait();
				++count;
			}
		}
		// Seven flashes alternate black and the chosen colour, starting and ending on black.
		this.flashScreen(graphics, 7, colorId);
	}

	/**
	 * 加载地图和精灵资源
	 */
	public void loadResources(boolean shouldLog) {
		//加载地图资源
		if (this.mapRenderer != null) {
			if (shouldLog) {
				GameMenu.drawFrame(96);
			}
			// Counterpart of pauseResources. It prepares the map again, loads the animation list
			// only if it is missing, and reloads any image whose bitmap was unloaded.
			this.mapRenderer.prepare();
		}
		//加载精灵资源
		try {
			if (this.images == null) {
				if (shouldLog) {
					GameMenu.drawFrame(97);
				}
				this.images = SpriteAnimation.loadSelected(this.resourceIds);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		for (int i = 0; i < this.images.length; ++i) {
			if (this.images[i] != null && this.images[i].image == null) {
				this.images[i].loadImage();
			}
		}
	}

	public RoleSprite addSprite(RoleSprite sprite, int direction, int posX, int posY) {
		// Reuses an inactive sprite with the same resourceId when one exists. Otherwise it appends
		// a copy, growing the array by 10 when full, and activeSprites and drawOrder with it.
		RoleSprite target = this.findSprite(sprite.resourceId, true);
		if (target == null) {

			target = sprite.copy();
			// The array grows only when it is full. drawOrder keeps its entries, while
			// activeSprites is recreated empty because sortSprites refills it every frame.
			if (this.sprites.length == this.spriteCount) {
				RoleSprite[] newSprites = new RoleSprite[(this.spriteCount + 10)];
				System.arraycopy(this.sprites, 0, newSprites, 0, this.sprites.length);
				this.sprites = null;
				this.sprites = newSprites;
				RoleSprite[] newOrder = new RoleSprite[this.sprites.length];
				System.arraycopy(this.drawOrder, 0, newOrder, 0, this.drawOrder.length);
				this.drawOrder = newOrder;
				this.activeSprites = new RoleSprite[this.sprites.length];
			}
			// A new copy takes the next free slot as its index, so scripts can refer to it by that
			// number.
			target.index = (short) this.spriteCount;

			this.sprites[this.spriteCount++] = target;
		}
		this.placeSprite(target, direction, posX, posY);
		return target;
	}

	/**
	 * Frees the map and every animation image, then drops all references. After this, the scene
	 * can't be drawn or updated.
	 */
	public void release() {
		if (this.mapRenderer != null) {
			this.mapRenderer.release();
			this.mapRenderer = null;
		}

		this.resourceIds = null;
		this.layerBounds = null;
		this.strings = null;

		for (int i = 0; i < this.images.length; ++i) {
			if (this.images[i] != null) {
				this.images[i].release();
			}
		}

		this.images = null;
		this.sprites = null;
		this.activeSprites = null;
		this.drawOrder = null;
		this.scriptBlocks = null;
		this.currentScript = null;
		this.scriptTable = null;
		this.eventKeys = null;
		this.eventScripts = null;
		this.currentCode = null;
		this.codeStack = null;
		this.posStack = null;
		this.heroSprite = null;
		this.tempSprites = null;
	}

	/**
	 * 渐变切换的模式：0 竖条扫屏，1 方块渐变
	 */
	public void transition(boolean IsAppear, int type) {
		Graphics graphics = GameData.graphics;
		// Opening a transition clears the black-screen bit first, so drawFrame shows the scene
		// underneath.
		if (IsAppear) {
			this.stateFlags = this.stateFlags & -2;
		}
		if (type == 0) {
			// Type 0 is a vertical sweep: black up to x = i, plus a 9 pixel stripe at i + 3 and a
			// 4 pixel stripe at i + 19, moving 13 pixels every 60 ms.
			int step = 13;
			int i = 0;
			// On a 360 pixel screen, end is 373. Opening runs i from 373 down to -4 in 30 frames;
			// closing runs it from 0 up to 364 in 29 frames.
			int end = this.screenWidth + step;
			if (IsAppear) {
				i = end;
			}
			while (i >= -13 && i <= end) {
				this.drawFrame(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 0, i, 360);
				graphics.fillRect(i + 3, 0, 9, 360);
				graphics.fillRect(i + 3 + 9 + 7, 0, 4, 360);
				if (IsAppear) {
					i -= step;
				} else {
					i += step;
				}
				this.drawFadeBars(graphics);
				GameData.canvas.flush();
				GameData.sleep(60L);
			}
		} else if (type == 1) {
			// Type 1 uses a 19 by 19 grid of 20 pixel squares over 36 frames. Only directions 5
			// (opening) and 6 (closing) are chosen here.
			int dir;
			if (IsAppear) {
				dir = 5;
			} else {
				dir = 6;
			}
			int cntLine = 19;
			int times = 0;
			while (true) {
				// next counts frames from 1 to 36. Opening uses it as the inset, so squares
				// shrink; closing uses 18 - next, so squares grow.
				int next = times + 1;
				if (times >= 36) {
					break;
				}
				// Only the opening redraws the scene each frame, so when closing, black builds up
				// over the last frame drawn.
				if (IsAppear) {
					this.drawFrame(graphics);
				}
				graphics.setColor(0);

				for (int j = 0; j < cntLine; ++j) {
					int x = 0;
					int y = 0;
					// Direction 5 gives each cell an offset of -(i + j), and direction 6 gives i -
					// j. Cells with a larger offset reach their full or empty size later, which
					// makes the change sweep across the screen.
					if (dir != 1 && dir != 5 && dir != 6) {
						if (dir == 2 || dir == 7 || dir == 8) {
							y = j;
						}
					} else {
						y = -j;
					}
					for (int i = 0; i < cntLine; ++i) {
						if (dir != 3 && dir != 5 && dir != 7) {
							if (dir == 4 || dir == 6 || dir == 8) {
								x = i;
							}
						} else {
							x = -i;
						}
						int offset = x + y;
						int inset;
						if (IsAppear) {
							inset = next;
						} else {
							inset = 18 - next;
						}
						// Example, opening: cell (0,0) at frame 1 has inset 1 and offset 0, so it
						// draws an 18 by 18 square at (1,1) that disappears by frame 10. A width
						// of zero or less draws nothing, as MIDP fillRect specifies.
						graphics.fillRect(i * 20 + 0 + inset + offset, j * 20 + 0 + inset + offset, 20 - (inset + offset) * 2, 20 - (inset + offset) * 2);
					}
				}
				this.drawFadeBars(graphics);
				GameData.canvas.flush();
				GameData.sleep(60L);
				times = next;
			}
		}

		// A finished closing leaves the screen blacked out and the bars removed.
		if (!IsAppear) {
			this.stateFlags = this.stateFlags | 1;
			this.fadeLevel = 0;
		}

	}

	/**
	 * 不在脚本里的可见精灵继续播放动画
	 */
	public void updateUnscriptedSprites(short[][] script) {
		// Sprites on screen that no track drives keep animating during a cutscene. The match
		// compares each sprite's index with track word 0, which syncScript has already cleared of
		// FLAG_BLOCK.
		for (int i = 0; i < this.spriteCount; ++i) {
			if (this.sprites[i].onScreen) {
				boolean inScript = false;
				for (int j = 0; j < script.length; ++j) {
					if (this.sprites[i].index == script[j][0]) {
						inScript = true;
						break;
					}
				}
				if (!inScript) {
					this.sprites[i].update();
				}
			}
		}

	}

	/**
	 * 释放地图和精灵的图片
	 */
	public void pauseResources() {
		// Unloads map graphics and animation bitmaps but keeps the objects, so loadResources can
		// reload them later.
		if (this.mapRenderer != null) {
			this.mapRenderer.releaseGraphics();
		}

		for (int i = 0; i < this.images.length; ++i) {
			if (this.images[i] != null) {
				this.images[i].unloadImage();
			}
		}
	}

	public void setCurrentSprite(RoleSprite sprite) {
		// Only one previous focus is kept, so a second call loses the first one.
		this.prevFocus = this.focusSprite;
		this.focusSprite = sprite;
	}

	public void waitForMove(RoleSprite sprite) {
		// Blocks the script: only this sprite moves, the rest just animate, one frame every 60 ms
		// until the sprite clears FLAG_MOVING.
		while (sprite.hasFlag(RoleSprite.FLAG_MOVING)) {
			sprite.updateMove();
			this.updateSpritesOnly();
			this.drawFrame(GameData.graphics);
			GameData.canvas.flush();
			GameData.sleep(60L);
		}
	}

	/**
	 * Blocks until the sprite's current action reports finished, redrawing every 60 ms.
	 */
	public void waitForSprite(RoleSprite sprite) {
		while (!sprite.finished) {
			this.updateSpritesOnly();
			this.drawFrame(GameData.graphics);
			GameData.canvas.flush();
			GameData.sleep(60L);
		}
	}

	/**
	 * 闪屏颜色：0 白色，1 红色，其他黑色
	 */
	public int getColor(int colorId) {
		// 255 << 16 is 0xff0000.
		int rgb = 0;
		if (colorId == 0) {
			rgb = 0xffffff;
		} else if (colorId == 1) {
			rgb = 255 << 16;
		}
		return rgb;
	}

	/**
	 * 主要是获取到下一个字符
	 */
	public String getText() {
		// Reads one operand pair and uses its value as an index into the string pool.
		return this.strings[this.nextValue()];
	}

	/**
	 * 根据热键编号，执行热键脚本
	 */
	public void runEvent(int key) {
		if (this.eventKeys != null) {
			// Every script whose key list contains this number runs, in list order. Each runs
			// inside its own pushState and popState, so an event fired from inside a script
			// returns to the right place.
			for (int i = 0; i < this.eventKeys.length; i++) {
				for (int j = 0; j < this.eventKeys[i].length; j++) {
					if (key == this.eventKeys[i][j]) {
						this.pushState();
						this.currentCode = this.eventScripts[i];
						// Event scripts start at word 0 with their condition, unlike cutscene code
						// tables, which start at 1.
						this.codePos = 0;
						this.skipFlag = false;
						//执行脚本的内容
						this.runBlock();
						//这段脚本执行完毕数据需要恢复
						this.popState();
					}
				}
			}
		}
	}

	/**
	 * 把数值写入脚本指定的变量
	 */
	public void setVar(int value) {
		// The destination's kind word is read but not checked. The value always goes into
		// GameData.vars.
		int type = this.nextInt();
		int varIndex = this.nextInt();
		GameData.vars[varIndex] = value;
	}

	/**
	 * 读取系统变量
	 */
	public int readSystemVar(int type) {
		switch (type) {
			case 0:
				type = this.tick;
				break;
			case 1:
				type = this.varTile;
				break;
			case 2:
				type = this.varRow;
				break;
			case 3:
				type = this.varCol;
				break;
			case 4:
				type = this.varHp;
				break;
			case 5:
				type = this.varMp;
				break;
			case 6:
				type = this.varGold;
				break;
			case 7:
				type = this.varLevel;
				break;
			case 8:
				type = this.varExp;
				break;
			case 9:
				type = this.varItem;
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				// Types 10 to 23 test key bits: 1 << (type - 10), so type 10 checks bit 0 and type
				// 23 checks bit 13. The result is 1 if pressed, else 0.
				if (ClipRegion.isKeyPressed(1 << type - 10)) {
					type = 1;
				} else {
					type = 0;
				}
				break;
			case 24:
				type = 360;
				break;
			case 25:
				type = 360;
				break;
			case 26:
				type = 0;
				break;
			case 27:
				type = 0;
				break;
			case 28:
				type = 0;
				break;
			case 29:
				type = 91;
				break;
			// Unknown types return the type number itself.
			default:
				break;
		}
		return type;
	}

	/**
	 * 指定跳过幾個数据。
	 */
	public void skipWords(int count) {
		// Skips count words without reading them. Opcodes use it to step over operands they don't
		// need.
		this.codePos += count;
	}

	/**
	 * 执行一条脚本指令
	 */
	public void execute(int opcode) {
		boolean flag;
		int temp0;
		int temp1;
		int temp2;
		int temp3;
		int temp4;
		// Opcodes above 53 go to executeExtended. An opcode with no case in either method reads no
		// operands, so the cursor is left where it is.
		if (opcode > 53) {
			// 扩展指令
			this.executeExtended(opcode);
		} else {
			switch (opcode) {
				case 0:
					// Opcodes read their operands in the order their nextValue calls appear. Java
					// evaluates call arguments left to right, so argument order is operand order.
					temp0 = this.nextValue();
					if (temp0 != 0) {
						GameData.purchase(temp0);
					}
					break;
				case 1:
					// A destination is a kind word and an index. When the kind is not a variable,
					// the unread source pair is skipped instead (2 words here, 4 for opcode 2 and
					// 6 for opcode 3).
					temp0 = this.nextInt();
					temp1 = this.nextInt();
					if (temp0 == OPERAND_VAR) {
						GameData.vars[temp1] = this.nextValue();
					} else {
						this.skipWords(2);
					}
					break;
				case 2:
					temp0 = this.nextInt();
					temp1 = this.nextInt();
					if (temp0 == OPERAND_VAR) {
						GameData.vars[temp1] = GameUtil.randomRange(this.nextValue(), this.nextValue());
					} else {
						this.skipWords(4);
					}
					break;

				case 3:
					temp0 = this.nextInt();
					temp1 = this.nextInt();
					if (temp0 == OPERAND_VAR) {
						// The three operands are the left value, the operator and the right value.
						// For example, (5, OP_MUL, 3) stores 15.
						GameData.vars[temp1] = this.calcValue(this.nextValue(), this.nextValue(), this.nextValue());
					} else {
						this.skipWords(6);
					}
					break;
				case 4:
					// If/else: a leading word, then the condition, then two blocks. Each block is
					// a word, a statement count, and statements made of a byte length word
					// followed by the opcode and its operands.
					this.nextInt();
					if (this.evalCondition()) {
						this.nextInt();
						temp4 = this.nextInt();

						for (temp0 = 0; temp0 < temp4; ++temp0) {
							this.nextInt();
							this.execute(this.nextInt());
						}

						// The block not taken is stepped over with skipBlock, using the stored
						// lengths.
						this.skipBlock();
					} else {
						this.skipBlock();
						this.nextInt();
						temp4 = this.nextInt();

						for (temp0 = 0; temp0 < temp4; ++temp0) {
							this.nextInt();
							this.execute(this.nextInt());
						}
					}
					break;
				case 6:
					this.setCurrentSprite(this.sprites[this.nextValue()]);
					break;
				case 7:
					this.heroSprite = this.sprites[this.nextValue()];
					this.setCurrentSprite(this.heroSprite);
					break;
				case 8:
					temp0 = this.nextValue();
					// Operands are the sprite, then direction, x and y.
					this.placeSprite(this.sprites[temp0], this.nextValue(), this.nextValue(), this.nextValue());
					break;
				case 9:
					temp0 = this.nextValue();
					this.sprites[temp0].active = true;
					this.sprites[temp0].visible = true;
					// Unlike opcode 19, the action is set with restart false, and the script
					// doesn't wait for it.
					this.sprites[temp0].setAction(this.nextValue(), false);
					break;
				case 10:
					//获取精灵，再获取精灵状态，然后就赋值了精灵状态
					this.nextInt();
					// The destination's kind word is read and dropped. Only its index is used.
					temp0 = this.nextInt();
					GameData.vars[temp0] = this.sprites[this.nextValue()].defaultAction;
					break;
				case 11:
					temp0 = this.nextValue();
					// Moves the sprite directly. None of placeSprite's hero or type 2048 handling
					// applies.
					this.sprites[temp0].prevX = this.sprites[temp0].x;
					this.sprites[temp0].prevY = this.sprites[temp0].y;
					this.sprites[temp0].x = this.nextValue();
					this.sprites[temp0].y = this.nextValue();
					break;
				case 12:
					// Two destinations (x, then y) are read before the sprite operand.
					this.nextInt();
					temp0 = this.nextInt();
					this.nextInt();
					temp3 = this.nextInt();
					temp1 = this.nextValue();
					GameData.vars[temp0] = this.sprites[temp1].x;
					GameData.vars[temp3] = this.sprites[temp1].y;
					break;
				case 13:
					temp0 = this.nextValue();
					// Operands are sprite, flag and value. Any nonzero value sets the flag.
					this.sprites[temp0].setFlag(this.nextValue(), this.nextValue() != 0);
					break;
				case 14:
					this.nextInt();
					temp0 = this.nextInt();
					GameData.vars[temp0] = this.sprites[this.nextValue()].hasFlag(this.nextValue()) ? 1 : 0;
					break;
				case 15:
					temp0 = this.nextValue();
					this.sprites[temp0].setValue(this.nextValue(), this.nextValue());
					break;
				case 16:
					this.nextInt();
					temp0 = this.nextInt();
					GameData.vars[temp0] = this.sprites[this.nextValue()].getValue(this.nextValue());
					break;
				case 17:
					temp0 = this.nextValue();
					this.sprites[temp0].setFlag(RoleSprite.FLAG_MOVING, true);
					this.sprites[temp0].targetX = this.nextValue();
					this.sprites[temp0].targetY = this.nextValue();
					this.sprites[temp0].moveStep = this.nextValue();
					// Velocity points toward the target on each axis with magnitude |moveStep|.
					// Opcode 18 then blocks until FLAG_MOVING is cleared.
					if (this.sprites[temp0].x < this.sprites[temp0].targetX) {
						this.sprites[temp0].velocityX = Math.abs(this.sprites[temp0].moveStep);
					} else {
						this.sprites[temp0].velocityX = -Math.abs(this.sprites[temp0].moveStep);
					}

					if (this.sprites[temp0].y < this.sprites[temp0].targetY) {
						this.sprites[temp0].velocityY = Math.abs(this.sprites[temp0].moveStep);
					} else {
						this.sprites[temp0].velocityY = -Math.abs(this.sprites[temp0].moveStep);
					}
					break;
				case 18:
					temp0 = this.nextValue();
					// Same as opcode 17, but the script waits for the move to end. Example: a
					// sprite at x 100 with target 40 and move step 3 gets velocityX -3. Equal
					// coordinates also give a negative velocity.
					this.sprites[temp0].setFlag(RoleSprite.FLAG_MOVING, true);
					this.sprites[temp0].targetX = this.nextValue();
					this.sprites[temp0].targetY = this.nextValue();
					this.sprites[temp0].moveStep = this.nextValue();
					if (this.sprites[temp0].x < this.sprites[temp0].targetX) {
						this.sprites[temp0].velocityX = Math.abs(this.sprites[temp0].moveStep);
					} else {
						this.sprites[temp0].velocityX = -Math.abs(this.sprites[temp0].moveStep);
					}

					if (this.sprites[temp0].y < this.sprites[temp0].targetY) {
						this.sprites[temp0].velocityY = Math.abs(this.sprites[temp0].moveStep);
					} else {
						this.sprites[temp0].velocityY = -Math.abs(this.sprites[temp0].moveStep);
					}

					this.waitForMove(this.sprites[temp0]);
					break;
				case 19:
					temp0 = this.nextValue();
					this.sprites[temp0].active = true;
					this.sprites[temp0].visible = true;
					this.sprites[temp0].setAction(this.nextValue(), true);
					// Shows the sprite, restarts the action and blocks until it finishes.
					this.waitForSprite(this.sprites[temp0]);
					break;
				case 20:
					temp0 = this.nextValue();
					temp1 = this.nextValue();
					// Both opcodes copy or reuse a sprite based on the template at index temp0.
					// The remaining operands are direction, x and y.
					this.addSprite(this.sprites[temp0], temp1, this.nextValue(), this.nextValue());
					break;
				case 21:
					temp0 = this.nextValue();
					temp1 = this.nextValue();
					this.addSprite(this.sprites[temp0], temp1, this.nextValue(), this.nextValue());
					break;
				case 22:
					temp0 = this.nextValue();
					this.sprites[temp0].setActive(false);
					break;
				case 23:
					this.nextInt();
					temp0 = this.nextInt();
					temp1 = this.nextValue();
					// Stores the index of an inactive sprite that shares the template's resource,
					// or -1 if there is none.
					RoleSprite thisSprite = this.findSprite(this.sprites[temp1].resourceId, true);
					if (thisSprite == null) {
						GameData.vars[temp0] = -1;
					} else {
						GameData.vars[temp0] = thisSprite.index;
					}
					break;
				case 24:
					this.nextInt();
					temp0 = this.nextInt();
					temp1 = this.nextValue();
					// Same as opcode 23, but the operand is the resource id itself.
					RoleSprite p = this.findSprite(temp1, true);
					if (p != null) {
						GameData.vars[temp0] = p.index;
					} else {
						GameData.vars[temp0] = -1;
					}
					break;
				case 25:
					// A first operand of 1 fades the bars in and out. The second operand is the
					// cutscene number.
					flag = this.nextValue() == 1;
					this.playCutScene(flag, this.nextValue());
					break;
				case 26:
					GameData.changeScene(this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue());
					break;
				case 27:
					this.drawFrame(GameData.graphics);
					// Operands are the title string, sprite index, action and message string. The
					// title is read before the others.
					String title = this.strings[this.nextValue()];
					this.showDialog(this.nextValue(), this.nextValue(), title, this.strings[this.nextValue()]);
					break;
				case 28:
					this.drawFrame(GameData.graphics);
					temp1 = this.nextValue();
					temp2 = this.nextValue();
					GameMenu.showMessage(this.strings[temp2], temp1, this);
					break;
				case 29:
					this.drawFrame(GameData.graphics);
					flag = this.nextValue() == 1;
					String text = this.strings[this.nextValue()];
					// The box is 150 pixels on each side.
					int boxSize = Math.min(150, 360);
					String colorText = this.getText();
					// The first colour string is parsed as hex only if it is at least 6 characters
					// long and doesn't end in 0; otherwise the fixed default is used. The second
					// is parsed if it is at least 6 characters long. Integer.parseInt throws on
					// text that isn't hex.
					int colorA = colorText.length() >= 6 && !colorText.endsWith("0") ? Integer.parseInt(colorText, 16) : 1367990;
					String colorTextB = this.getText();
					GameMenu.drawWrappedText(this, text, boxSize, boxSize, flag, new int[]{colorA, colorTextB.length() < 6 ? 603304 : Integer.parseInt(colorTextB, 16)}, false);
					break;
				case 30:
					temp0 = this.nextValue();
					temp1 = this.nextValue();
					temp2 = this.nextValue();
					temp3 = this.nextValue();
					temp4 = this.nextValue();
					int temp5 = this.nextValue();
					int temp8 = this.nextValue();
					int temp9 = this.nextValue();
					flag = this.nextValue() == 1;
					// Operands map in order to sprite, action, band height, start speed,
					// acceleration, maximum speed, hold percent, hold frames and reverse.
					this.animateSpin(temp0, temp1, temp2, temp3, temp4, temp5, temp8, temp9, flag);
					break;
				case 31:
					temp0 = this.nextValue();
					temp1 = this.nextValue();
					this.showFrame(temp0, temp1);
					break;
				case 32:
				case 33:
					// Opcode 32 opens the scene and 33 closes it. The operand picks the transition
					// type.
					flag = opcode == 32;
					this.transition(flag, this.nextValue());
					break;
				case 34:
					// Stores the operand in ClipRegion.effectParam, then triggers vibration with a
					// fixed 500.
					ClipRegion.effectParam = this.nextValue();
					GameUtil.vibrate(500);
					break;
				case 35:
				case 36:
					temp0 = this.nextValue();
					if (opcode == 35) {
						// The operand is a bit number: 3 sets bit 8, which gives the black
						// background with sprites only. Setting a bit also draws and shows a frame
						// and pauses 50 ms; clearing a bit doesn't.
						this.stateFlags |= 1 << temp0;
						this.drawFrame(GameData.graphics);
						GameData.canvas.flush();
						GameData.sleep(50L);
					} else {
						this.stateFlags &= ~(1 << temp0);
					}
					// Sparkles and rings follow bits 1 and 2 after every change, including changes
					// to other bits.
					GameUi.enableSparkles((this.stateFlags & 2) != 0);
					GameUi.enableRings((this.stateFlags & 4) != 0);
					break;
				case 37:
					temp0 = this.nextValue();
					// The operand is read only to move past it. Setting skipFlag ends the running
					// block in runBlock, and it stays set until runEvent clears it for the next
					// script.
					this.skipFlag = true;
					break;
				case 38:
					// Layout: a destination, two strings and two operands that are read and
					// dropped. The choice result is stored in the destination.
					temp0 = this.skipAndRead();
					String firstText = this.getText();
					String secondText = this.getText();
					this.nextValue();
					this.nextValue();
					this.drawFrame(GameData.graphics);
					GameData.vars[temp0] = GameMenu.selectWithText(0, firstText, secondText, false, this);
					break;
				case 39:
					temp0 = this.nextInt();
					temp1 = this.nextInt();
					if (temp0 == OPERAND_VAR) {
						// Stores 1 if confirmed, otherwise 0.
						GameData.vars[temp1] = GameMenu.confirmBox(this.strings[this.nextValue()], true, this) ? 1 : 0;
					} else {
						this.skipWords(2);
					}
					break;
				case 40:
					GameData.saveData();
					break;
				case 41:
					temp0 = this.nextValue();
					// A second operand of 0 plays the sound and records it as the current music.
					// Any other value passes false to playSound and leaves musicId unchanged.
					boolean enable = this.nextValue() == 0;
					if (enable) {
						GameData.musicId = temp0;
					}
					GameUtil.playSound(temp0, enable);
					break;
				case 42:
					GameMenu.showStoryPage(this.nextValue(), this.strings[this.nextValue()], this.nextValue(), this.nextValue());
					break;
				case 43:
					// Layout: a destination, an operand read and dropped, and a bit index. The
					// result is 1 if that unlock bit is set or if GameData.isEnabled(7) is true,
					// else 0.
					temp0 = this.skipAndRead();
					temp1 = this.nextValue();
					temp3 = this.nextValue();
					GameData.vars[temp0] = 0;
					if ((GameData.unlockFlags & 1 << temp3) != 0) {
						GameData.vars[temp0] = 1;
					} else if (GameData.isEnabled(7)) {
						GameData.vars[temp0] = 1;
					}
					break;
				case 44:
					// The string is parsed as a decimal number minus one: "3" gives index 2.
					// Non-numeric text throws NumberFormatException.
					GameUtil.showAchievement(Integer.parseInt(this.strings[this.nextValue()]) - 1);
					break;
				case 51:
					GameData.destroy();
					break;
				case 53:
					// Calls changeScene with -1 for all four arguments, the same call the
					// lost-battle path makes.
					GameData.changeScene(-1, -1, -1, -1);
			}

		}
	}

	/**
	 * 执行扩展脚本内容
	 */
	public void executeExtended(int opcode) {
		int hid;
		int iidx;
		int i1;
		int temp0;
		int result;
		switch (opcode) {
			case 54:
				// Consumes a two-word destination and does nothing else.
				this.skipAndRead();
				break;
			case 56:
				this.openShop(this.nextValue());
				break;
			case 57:
				GameMenu.runCredits();
				break;
			case 60: {
				i1 = this.nextValue();
				String text = this.getText();
				// Sizes are percentages of 360: 50 gives a 180 pixel box, centred on the screen.
				int boxW = this.nextValue() * 360 / 100;
				int boxH = this.nextValue() * 360 / 100;
				temp0 = this.nextValue();
				String colorText = this.getText();
				if (!colorText.endsWith("")) {
					Integer.parseInt(this.getText(), 16);
				}

				colorText = this.getText();
				if (!colorText.endsWith("")) {
					Integer.parseInt(this.getText(), 16);
				}

				// The two string operands before this call are consumed, but don't affect the box.
				// The trailing arguments are fixed.
				GameMenu.drawTextBox(this, text, (this.screenWidth - boxW) / 2, (this.screenHeight - boxH) / 2, boxW, boxH, i1 == 1, temp0, 0, 20, 25);
				break;
			}
			case 62:
				this.nextValue();
				GameData.pendingValue = this.nextValue();
				GameData.pendingText = this.getText();
				break;
			case 63:
				// setVar reads the destination that follows and stores the party's money there.
				this.setVar(GameData.playerTeam.getMoney());
				break;
			case 64: {
				int money = this.nextValue();
				GameData.playerTeam.addMoney(money);
				break;
			}
			case 65:
				// For every sprite with type bit 2048: mode 0 shows it, 1 hides it, 2 activates it
				// and 3 deactivates it. Other values do nothing.
				iidx = this.nextValue();

				for (temp0 = 0; temp0 < this.spriteCount; temp0++) {
					RoleSprite talkTarget = this.sprites[temp0];
					if ((talkTarget.typeFlags & 2048) != 0) {
						switch (iidx) {
							case 0:
								talkTarget.setVisible(true);
								break;
							case 1:
								talkTarget.setVisible(false);
								break;
							case 2:
								talkTarget.setActive(true);
								break;
							case 3:
								talkTarget.setActive(false);
								break;
							default:
								break;
						}
					}
				}
				break;
			case 66:
				// Stores the count returned by countItem for the two operands.
				hid = this.skipAndRead();
				iidx = this.nextValue();
				i1 = this.nextValue();
				GameData.vars[hid] = GameData.playerTeam.countItem(iidx, i1);
				break;
			case 67: {
				i1 = this.nextValue();
				int heroIdx = this.nextValue();
				int count = this.nextValue();
				// Kind 0 is items and kind 1 is equipment. A negative count removes that many (-2
				// removes 2), and other kinds do nothing.
				if (i1 == 0) {
					if (count < 0) {
						GameData.playerTeam.removeItem((short) heroIdx, -count);
					} else {
						GameData.playerTeam.addItem(heroIdx, count);
					}
				} else if (i1 == 1) {
					if (count < 0) {
						GameData.playerTeam.removeEquipment(heroIdx, -count);
					} else {
						GameData.playerTeam.addEquipment(heroIdx, count);
					}
				}
				break;
			}
			case 68:
				GameData.playerTeam.sortItems();
				break;
			case 69:
				iidx = this.nextValue();
				// The hero lands and travel mode is reset before the member joins. The follow
				// chain is then rebuilt from the new team.
				RoleSprite.travelMode = 0;
				this.heroSprite.land();
				GameData.playerTeam.addMember(iidx);
				this.refreshSprites();
				break;
			case 70:
				i1 = this.nextValue();
				GameData.playerTeam.removeMember(i1);
				this.refreshSprites();
				break;
			case 71:
				hid = this.skipAndRead();
				iidx = this.nextValue();
				// Stores 1 if the member index is below memberCount, otherwise 0.
				GameData.vars[hid] = iidx >= GameData.playerTeam.memberCount ? 0 : 1;
				break;
			case 72: {
				hid = this.skipAndRead();
				iidx = this.nextValue();
				temp0 = this.nextValue();
				Hero hero = GameData.heroes[iidx];
				// Selectors 0 to 10 read one hero stat. Any other selector stores -1.
				switch (temp0) {
					case 0:
						result = hero.maxHp;
						break;
					case 1:
						result = hero.maxQi;
						break;
					case 2:
						result = hero.maxRage;
						break;
					case 3:
						result = hero.luck;
						break;
					case 4:
						result = hero.agility;
						break;
					case 5:
						result = hero.hitChance;
						break;
					case 6:
						result = hero.dodgeChance;
						break;
					case 7:
						result = hero.defense;
						break;
					case 8:
						result = hero.power;
						break;
					case 9:
						result = hero.level;
						break;
					case 10:
						result = hero.exp;
						break;
					default:
						result = -1;
				}
				GameData.vars[hid] = result;
				break;
			}
			case 73: {
				iidx = this.nextValue();
				i1 = this.nextValue();
				temp0 = this.nextValue();
				Hero hero2 = GameData.heroes[iidx];
				switch (i1) {
					case 0:
						hero2.baseStrength += temp0;
						break;
					case 1:
						hero2.baseAgility2 += temp0;
						break;
					case 2:
						hero2.baseVitality += temp0;
						break;
					case 3:
						hero2.baseIntellect += temp0;
						break;
					case 4:
						hero2.baseSpirit += temp0;
						break;
					case 5:
						hero2.baseLuck2 += temp0;
						break;
					case 6:
						hero2.baseDefense2 += temp0;
						break;
					case 7:
						hero2.baseResist += temp0;
						break;
					case 8:
						hero2.baseSpecial += temp0;
						break;
					case 9:
						// Selector 9 applies level growth before raising the level, and only for a
						// nonzero amount. Selector 10 adds to experience, and other selectors do
						// nothing.
						if (temp0 != 0) {
							hero2.applyLevelGrowth(temp0);
							hero2.level += temp0;
						}
						break;
					case 10:
						hero2.exp += temp0;
				}

				// Stats are recomputed after every change, including when no selector matched.
				hero2.reloadStats();
				break;
			}
			case 74:
				hid = this.skipAndRead();
				iidx = this.nextValue();
				temp0 = this.nextValue();
				// Stores the sort order of the item equipped in the given slot.
				GameData.vars[hid] = GameData.heroes[iidx].getEquippedItem(temp0).sortOrder;
				break;
			case 75:
				iidx = this.nextValue();
				i1 = this.nextValue();
				temp0 = this.nextValue();
				// If the fourth operand is 1, getEquipStatsDelta is called; otherwise the slot is
				// emptied.
				if (this.readBool()) {
					GameData.heroes[iidx].getEquipStatsDelta(i1, temp0);
				} else {
					GameData.heroes[iidx].equipItem(i1, null);
				}
				break;
			case 76:
				hid = this.skipAndRead();
				iidx = this.nextValue();
				i1 = this.nextValue();
				GameData.vars[hid] = GameData.heroes[iidx].getEquippedItem(i1).sortOrder;
				break;
			case 77:
				iidx = this.nextValue();
				i1 = this.nextValue();
				GameData.heroes[iidx].learnSkill(i1);
				break;
			case 78:
				iidx = this.nextValue();
				i1 = this.nextValue();
				GameData.heroes[iidx].forgetSkill(i1);
				break;
			case 79:
				iidx = this.nextValue();
				// The stored value is the operand plus one.
				GameData.heroes[iidx].extraValue = this.nextValue() + 1;
				break;
			case 80: {
				iidx = this.nextValue();
				boolean skip = this.readBool();
				GameData.heroes[iidx].skipTurn = skip;
				break;
			}
			case 81: {
				// Layout: a destination, battle id, two strings, two parameters, music, then
				// eleven flag operands.
				hid = this.skipAndRead();
				int battleId = this.nextValue();
				String firstText = this.strings[this.nextValue()];
				String secondText = this.strings[this.nextValue()];
				int paramA = this.nextValue();
				int paramB = this.nextValue();
				int music = this.nextValue();
				int flags;
				// The first flag gives bit 2; the next ten add 8, 4 and then 0x10 through 0x800 in
				// order. Bit 0x800 is also forced when Battle.battleFlags has bit 8.
				if (this.readBool()) {
					flags = 2;
				} else {
					flags = 0;
				}

				if (this.readBool()) {
					flags |= 8;
				}

				if (this.readBool()) {
					flags |= 4;
				}

				if (this.readBool()) {
					flags |= 0x10;
				}

				if (this.readBool()) {
					flags |= 0x20;
				}

				if (this.readBool()) {
					flags |= 0x40;
				}

				if (this.readBool()) {
					flags |= 0x80;
				}

				if (this.readBool()) {
					flags |= 0x100;
				}

				if (this.readBool()) {
					flags |= 0x200;
				}

				if (this.readBool()) {
					flags |= 0x400;
				}

				if (this.readBool()) {
					flags |= 0x800;
				}

				if ((Battle.battleFlags & 8) != 0) {
					flags |= 0x800;
				}

				GameMenu.drawFrame(5);
				// Music 0 plays music track 2. Any other value is played with playSound.
				if (music == 0) {
					GameUtil.playMusic(2);
				} else {
					GameUtil.playSound(music, true);
				}

				Battle battle = new Battle();
				result = battle.startBattle(battleId, flags, music, firstText, paramA, paramB, secondText, false);
				GameData.vars[hid] = result;
				Battle.currentInstance = null;
				GameData.playerTeam.sortItems();
				// A result of 2 without bit 0x800 in Battle.battleFlags shows a toast and calls
				// changeScene with all -1. Any other result fires event 13 in this scene.
				if (result == 2 && (Battle.battleFlags & 0x800) == 0) {
					GameMenu.showToast("胜败乃兵家常事，大侠请重新来过~", -1);
					GameData.changeScene(-1, -1, -1, -1);
				} else {
					this.runEvent(13);
				}
				break;
			}
			case 83:
				hid = this.skipAndRead();
				iidx = this.nextValue();
				GameData.vars[hid] = GameData.valueTable[iidx];
				break;
			case 84:
				this.nextValue();
				GameMenu.craftItem(this);
				break;
			case 85: {
				String text = this.getText();
				// The second string is split on '$', and one part is picked at random to show.
				String[] parts = GameUtil.splitTextKeepTags(this.getText(), '$', -1, true);
				GameMenu.showInfoPanel(text, parts[GameUtil.randomInt(parts.length - 1)], this, null, 0, false, false);
				break;
			}
			case 87:
				temp0 = this.nextValue();
				// 0 disables the menu and any other value enables it.
				if (temp0 == 0) {
					if (GameData.menuEnabled) {
						GameData.menuEnabled = false;
					}
				} else {
					GameData.menuEnabled = true;
				}
				break;
			case 88:
				GameMenu.drawSplash(GameData.graphics);
				break;
			case 89: {
				int flashValue = this.nextValue();
				GameMenu.drawFlash(GameData.graphics, flashValue);
				break;
			}
			case 90: {
				int heroMode = this.nextValue();
				// 0 grounds the hero, 1 makes it fly, and other values leave it unchanged.
				if (heroMode == 0) {
					this.heroSprite.setFlying(false);
				} else if (heroMode == 1) {
					this.heroSprite.setFlying(true);
				}
				break;
			}
			case 91:
				GameMenu.runHandbook(GameData.graphics);
				break;
			case 92:
				GameMenu.runLevelUp(GameData.graphics);
				break;
			case 93:
				GameMenu.runTrainingToggle();
				break;
			case 94:
				iidx = this.nextValue();
				GameData.playerTeam.selectMember(iidx);
				break;
			case 95:
				GameMenu.refreshRoleItems();
				break;
			case 97:
				GameMenu.showFlyHint();
				break;
			case 98:
				GameMenu.showPlotHint();
				break;
			case 99:
				GameMenu.showMonsterHint();
				break;
			case 100:
				GameMenu.playIntro(GameData.graphics);
				break;
			case 101:
				GameMenu.showMonsters();
				break;
			default:
				break;
		}
	}

	public void openShop(int shopId) {
		GameMenu.showShop(shopId, this);
	}

	/* 绘制某个层的内容
	 */
	public void drawLayer(Graphics graphics, int layer) {
		// Draws this layer's sprites in y order. After each sprite, map tiles past the layer's
		// bound are drawn over it: type 2 tiles through drawTileAbove and type 0 tiles through
		// drawTileMask. The cost grows with sprites times tiles.
		for (int i = 0; i < this.drawCount; ++i) {
			RoleSprite activeSprite = this.drawOrder[i];
			if (activeSprite != null && activeSprite.layer == layer) {
				activeSprite.draw(graphics, camX, camY);
				//绘制精灵所在层之上的地图层
				if (this.mapRenderer != null && this.mapRenderer.active && this.layerBounds.length != 0) {
					// The sprite's layer indexes layerBounds, so it must be below
					// layerBounds.length.
					for (int j = layerBounds[activeSprite.layer] + 1; j < this.mapRenderer.tileCount; j++) {
						if (this.mapRenderer.tiles[j].type == 2) {
							activeSprite.drawTileAbove(j, graphics);
						} else if (this.mapRenderer.tiles[j].type == 0) {
							activeSprite.drawTileMask(j, graphics);
						}
					}
				}
			}
		}

	}

	public void flashScreen(Graphics graphics, int times, int colorId) {
		for (int i = 0; i < times; ++i) {
			// Even frames are black and odd frames are the chosen colour. The fade bars are drawn
			// on top each time.
			if ((i & 1) == 0) {
				graphics.setColor(0);
			} else {
				graphics.setColor(this.getColor(colorId));
			}

			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.drawFadeBars(graphics);
			GameData.canvas.flush();
			GameData.sleep(60L);
		}

	}

	/**
	 * With inactiveOnly true, only inactive sprites match, which is how addSprite reuses slots.
	 * Returns null when nothing matches.
	 */
	public RoleSprite findSprite(int resourceId, boolean inactiveOnly) {
		RoleSprite result = null;

		// Searches from the newest sprite down.
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			if (this.sprites[i] != null && this.sprites[i].resourceId == resourceId && (!inactiveOnly || !this.sprites[i].active)) {
				result = this.sprites[i];
				break;
			}
		}

		return result;
	}

	public void drawScene(Graphics graphics) {
		// With no layer bounds, the background is filled, every tile is drawn and then sprite
		// layer 0.
		if (this.layerBounds.length == 0) {
			if (this.mapRenderer != null) {
				graphics.setColor(this.mapRenderer.backgroundColor);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.mapRenderer.active) {
					this.mapRenderer.drawTileRange(graphics, 0, this.mapRenderer.tileCount - 1);
				} else {
					this.mapRenderer.drawTiles(graphics, 0, this.mapRenderer.tileCount - 1);
				}
			}
			this.drawLayer(graphics, 0);
		} else {
			int from = 0;
			// Interleaves tiles and layers: tiles from..layerBounds[i], then sprite layer i. With
			// bounds {2, 5} and 8 tiles this draws tiles 0-2, layer 0, tiles 3-5, layer 1, then
			// tiles 6-7.
			for (int i = 0; i < this.layerBounds.length; ++i) {
				byte layer = this.layerBounds[i];
				if (this.mapRenderer != null && layer >= from) {
					if (i == 0) {
						graphics.setColor(this.mapRenderer.backgroundColor);
						graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					}

					// Bit 3 skips tile drawing. The background fill and sprite layers still run.
					if ((this.stateFlags & 8) == 0) {
						// drawTileRange is used only for the first range and only when the map is
						// active; every other range uses drawTiles.
						if (this.mapRenderer.active && i == 0) {
							this.mapRenderer.drawTileRange(graphics, from, layer);
						} else {
							this.mapRenderer.drawTiles(graphics, from, layer);
						}
					}
				}

				this.drawLayer(graphics, i);
				// A bound lower than from draws no tiles for that layer, but from still moves past
				// it.
				from = layer + 1;
			}

			if (this.mapRenderer != null && (this.stateFlags & 8) == 0) {
				this.mapRenderer.drawTiles(graphics, from, this.mapRenderer.tileCount - 1);
			}

		}
	}

	/**
	 * 读取一个操作数，等于 1 时为 true
	 */
	public boolean readBool() {
		return this.nextValue() == 1;
	}

	public void setCamera(int posX, int posY) {
		// Clamps to the camera limits before scrolling the map. With a 640 pixel wide map on a 360
		// pixel screen, camMaxX is 280, so a target of -50 becomes 0 and 400 becomes 280.
		this.camX = GameUtil.clampValue(posX, this.camMinX, this.camMaxX);
		this.camY = GameUtil.clampValue(posY, this.camMinY, this.camMaxY);
		if (this.mapRenderer != null) {
			this.mapRenderer.setScroll(this.camX, this.camY);
		}

	}

	/**
	 * Plays sound 1, enters and starts the scene, then loops until running is false.
	 */
	public void run() {
		GameUtil.playSound(1, true);
		onEnter();
		this.onStart();
		ClipRegion clip = GameData.canvas;
		Graphics graphics = clip.getGraphics();

		while (this.running) {
			long start = System.currentTimeMillis() + 80L;

			{
				// Each frame reads input, updates sprites (which runs events 3 and 8), draws, and
				// shows the result.
				ClipRegion.beginInput();
				this.updateSprites();
				drawFrame(graphics);
				this.clearFade(graphics);
				ClipRegion.endInput();
				clip.flush();
			}

			// Busy-waits with Thread.yield until 80 ms after the frame began, giving about 12
			// frames per second when a frame finishes in time.
			while (start > System.currentTimeMillis()) {
				Thread.yield();
			}
			this.tick++;
		}

		// Event 2 runs before release, while scripts can still use the scene.
		onExit();
		GameMenu.drawFrame(5);
		release();
		GameMenu.drawFrame(7);
		// In game mode 1, TileMap's shared cached image is also dropped.
		if (GameData.gameMode == 1) {
			TileMap.cacheImage = null;
		}

	}

	/**
	 * 绘制循环
	 */
	public void drawFrame(Graphics graphics) {
		// The camera is updated and sprites sorted before drawing. The fade bars come after the
		// overlay, so they cover the HUD.
		this.updateCamera();
		this.sortSprites();
		this.drawWorld(graphics);
		this.drawOverlay(graphics);
		this.drawFadeBars(graphics);
		this.clearFade(graphics);
	}

	public void drawWorld(Graphics graphics) {
		int i;
		// Without a map (a negative mapId) only the sprite layers are drawn.
		if (this.mapRenderer == null || this.mapRenderer.active) {
			// An active map draws all tiles first, then every sprite layer on top.
			if (this.mapRenderer != null) {
				this.mapRenderer.drawTileRange(graphics, 0, this.mapRenderer.tileCount - 1);
			}
			if (this.layerBounds.length == 0) {
				drawLayer(graphics, 0);
			}
			for (i = 0; i < this.layerBounds.length; ++i) {
				drawLayer(graphics, i);
			}
		} else {
			// An inactive map is drawn one tile at a time. Each sprite layer is drawn right after
			// the tile equal to its bound: with bounds {3, 7}, layer 0 comes after tile 3 and
			// layer 1 after tile 7.
			for (i = 0; i < this.mapRenderer.tileCount; ++i) {
				this.mapRenderer.drawTile(graphics, i);
				for (int j = 0; j < this.layerBounds.length; ++j) {
					if (this.layerBounds[j] == i) {
						drawLayer(graphics, j);
					}
				}
			}
			if (this.layerBounds.length == 0) {
				drawLayer(graphics, 0);
			}
		}
		// Resets the clip to 360 by 360 for whatever is drawn after the world.
		ClipRegion.setClip(graphics, 0, 0, 360, 360);

	}

	/**
	 * 加载资源
	 */
	public void loadMap() {
		boolean allPassable = true;
		int lastLayer;
		// Picks a random loading tip index.
		GameData.tipIndex = GameUtil.randomRange(0, GameData.loadingTips.length - 1);

		try {
			// A negative mapId leaves mapRenderer null, so the scene has no tiles and keeps its
			// default camera limits.
			if (this.mapId >= 0) {
				GameMenu.drawFrame(70);
				this.mapRenderer = TileMap.load(this.mapId, screenWidth, screenHeight);
				GameMenu.drawFrame(75);
				// Pixel size is cell size times cell count. For example, 20 columns of 32 pixels
				// gives 640.
				this.mapPixelW = this.mapRenderer.cellW * this.mapRenderer.cols;
				this.mapPixelH = this.mapRenderer.cellH * this.mapRenderer.rows;
				this.camMaxX = Math.max(0, this.mapPixelW - screenWidth);
				this.camMaxY = Math.max(0, this.mapPixelH - screenHeight);
				// The check covers tiles up to the first layer bound, or all tiles when there are
				// no bounds.
				if (this.layerBounds.length > 0) {
					lastLayer = this.layerBounds[0];
				} else {
					lastLayer = this.mapRenderer.tileCount - 1;
				}

				GameMenu.drawFrame(77);
				if (this.mapRenderer.tiles != null) {
					// The map counts as active only if every checked tile is null or of type 2 or
					// 3. A single tile of another type makes it inactive, and drawWorld then uses
					// tile-by-tile drawing.
					for (int i = 0; i <= lastLayer; ++i) {
						if (this.mapRenderer.tiles[i] != null && this.mapRenderer.tiles[i].type != 2 && this.mapRenderer.tiles[i].type != 3) {
							allPassable = false;
							break;
						}
					}

					GameMenu.drawFrame(78);
					this.mapRenderer.active = allPassable;
				}
			}
			GameMenu.drawFrame(80);
			// Animations are loaded in resourceIds order, so each sprite's resourceId is an index
			// into this array.
			this.images = SpriteAnimation.loadSelected(this.resourceIds);
			RoleSprite.sharedCounter = 0;
			GameMenu.drawFrame(85);
			for (int j = 0; j < this.spriteCount; ++j) {
				// Each sprite gets its animation, is initialised and starts its default action.
				this.sprites[j].animation = this.images[this.sprites[j].resourceId];
				this.sprites[j].init();
				this.sprites[j].setAction(this.sprites[j].defaultAction, true);
			}
			GameMenu.loadSceneMonsters();
			// Builds the party follow chain once monsters are loaded.
			this.refreshSprites();
			GameMenu.drawFrame(90);
		} catch (Throwable err) {
			GameUtil.showErrorDialog("loadDepend ", err);
			err.printStackTrace();
		}
	}

	public void prepareMap() {
		if (this.mapRenderer != null) {
			this.mapRenderer.prepare();
		}
	}

	public void releaseMapGraphics() {
		if (this.mapRenderer != null) {
			this.mapRenderer.releaseGraphics();
		}
	}

	/**
	 * 设置摄像机跟着谁
	 */
	public void updateCamera() {
		if (this.focusSprite != null) {
			// Centres the focus sprite: x 500 on a 360 pixel screen gives a target of 320.
			this.targetCamX = this.focusSprite.x - (screenWidth >> 1);
			this.targetCamY = this.focusSprite.y - (screenHeight >> 1);
		}
		// Each axis moves up to cameraSpeed pixels toward the target without passing it.
		if (this.camX < this.targetCamX) {
			this.camX += cameraSpeed;
			if (this.camX > this.targetCamX) {
				this.camX = this.targetCamX;
			}
		}

		if (this.camX > this.targetCamX) {
			this.camX -= cameraSpeed;
			if (this.camX < this.targetCamX) {
				this.camX = this.targetCamX;
			}
		}

		if (this.camY < this.targetCamY) {
			this.camY += cameraSpeed;
			if (this.camY > this.targetCamY) {
				this.camY = this.targetCamY;
			}
		}

		if (this.camY > this.targetCamY) {
			this.camY -= cameraSpeed;
			if (this.camY < this.targetCamY) {
				this.camY = this.targetCamY;
			}
		}

		// The snap happens after stepping, so when the camera doesn't follow, the stepping has no
		// effect.
		if (this.firstFrame || !this.followCamera) {
			this.camX = this.targetCamX;
			this.camY = this.targetCamY;
			this.firstFrame = false;
		}
		// camX and camY are clamped here, so a target outside the limits is never reached and the
		// camera rests at the edge.
		setCamera(this.camX, this.camY);
	}

	/**
	 * 处理输入和事件，并更新所有活动精灵的移动和动画
	 */
	public void updateSprites() {
		if (this.mapRenderer != null) {
			this.mapRenderer.tick();
		}
		this.handleInput();
		// Event 3 runs every frame after input handling, and before any sprite moves.
		this.runTick();
		// Iterates from the newest sprite down. It stops if a sprite's logic cleared
		// GameData.currentMap, since the scene may have been switched.
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			if (GameData.currentMap == null) {
				return;
			}

			RoleSprite sprite = this.sprites[i];
			if (sprite.active) {
				sprite.updateMove();
				sprite.updateLogic();
				sprite.update();
			}
		}
		// Active sprites with type bit 262144 get a second move and logic update in the same
		// frame, without another animation update.
		for (int i = this.spriteCount - 1; i >= 0; --i) {
			RoleSprite temp = this.sprites[i];
			if ((temp.typeFlags & 262144) != 0 && temp.active) {
				temp.updateMove();
				temp.updateLogic();
			}
		}

	}

	/**
	 * 只推进活动精灵的动画帧
	 */
	public void updateSpritesOnly() {
		// Advances the map and active sprites' animation frames only, with no input, movement or
		// logic. The wait loops use it.
		if (this.mapRenderer != null) {
			this.mapRenderer.tick();
		}

		for (int i = this.spriteCount - 1; i >= 0; --i) {
			RoleSprite sprite = this.sprites[i];
			if (sprite.active) {
				sprite.update();
			}
		}

	}

	/**
	 * 收集可见精灵，并按 y 坐标排序
	 */
	public void sortSprites() {
		// First pass gathers sprites that are on screen and active. Second pass keeps only the
		// visible ones and sorts them into drawOrder.
		this.activeCount = 0;

		int i;
		RoleSprite sprite;
		for (i = 0; i < this.spriteCount; ++i) {
			sprite = this.sprites[i];
			if (sprite != null && sprite.onScreen && sprite.active) {
				this.activeSprites[this.activeCount++] = sprite;
			}
		}
		this.drawCount = 0;

		int k;
		for (i = 0; i < this.activeCount; ++i) {
			sprite = this.activeSprites[i];
			if (sprite.onScreen && sprite.visible) {
				// Insertion sort by y, so lower sprites are drawn later, on top. A sprite is
				// inserted before earlier ones with equal y, so the later-listed one is drawn
				// underneath.
				for (k = 0; k < this.drawCount && this.drawOrder[k].y < sprite.y; ++k) {
				}
				// Example: sprites listed with y 50 (A), 30 (B), 50 (C) end up as B, C, A, so A is
				// drawn last, on top.
				for (int j = this.drawCount; j > k; --j) {
					this.drawOrder[j] = this.drawOrder[j - 1];
				}
				this.drawOrder[k] = sprite;
				++this.drawCount;
			}
		}

	}

	public void cullSprites() {
		// The camera is updated first so the on-screen tests use this step's camera position.
		this.updateCamera();

		for (int i = 0; i < this.spriteCount; ++i) {
			this.sprites[i].updateOnScreen(this);
		}

	}

	public void pushState() {
		// Only eight cursors fit. Each push must be matched by one popState.
		this.codeStack[this.stackTop] = this.currentCode;
		this.posStack[this.stackTop] = this.codePos;
		++this.stackTop;
	}

	public void popState() {
		// Restores the cursor saved by the matching pushState.
		--this.stackTop;
		this.currentCode = this.codeStack[this.stackTop];
		this.codePos = this.posStack[this.stackTop];
	}

	public void runBlock() {
		// Block layout: condition, statement count, then statements, each a length word and an
		// opcode. When the condition is false, the count and statements are not read.
		if (this.evalCondition()) {
			int cnt = this.nextInt();

			for (int i = 0; i < cnt && !this.skipFlag; ++i) {
				// Skips the statement's length word and reads its opcode. The loop stops early
				// once skipFlag is set.
				this.codePos += 1;
				this.execute(this.currentCode[this.codePos++]);
			}
		}
	}

	public boolean evalCondition() {
		boolean flag = true;
		boolean noneFalse = false;
		boolean anyTrue = false;

		int temp0;
		int temp1;
		int left;
		int count;
		int i;
		// Type 0 compares two operands. Type 1 is an AND of count nested conditions, and any other
		// type is an OR.
		int type = this.nextInt();
		if (type == 0) {
			left = this.nextValue();
			temp0 = this.nextInt();
			temp1 = this.nextValue();
			anyTrue = false;
			// Results by operator: 0 is left == right, 1 is !=, 2 is <, 3 is >, 4 is <=, 5 is >=.
			// Any other operator gives false. For example, (3, 2, 1) is false because 3 < 1 fails.
			switch (temp0) {
				case 0:
					if (left != temp1) {
						flag = noneFalse;
					}
					break;
				case 1:
					if (left == temp1) {
						flag = noneFalse;
					}
					break;
				case 2:
					if (left >= temp1) {
						flag = noneFalse;
					}
					break;
				case 3:
					if (left <= temp1) {
						flag = noneFalse;
					}
					break;
				case 4:
					if (left > temp1) {
						flag = noneFalse;
					}
					break;
				case 5:
					if (left < temp1) {
						flag = noneFalse;
					}
					break;
				default:
					flag = noneFalse;
			}
		} else if (type == 1) {
			count = this.nextInt();

			// Every nested condition is evaluated, with no short-circuit, so the cursor moves past
			// all of them. Example: type 1 over (5 == 5) and (3 < 1) gives false.
			for (i = 0; i < count; ++i) {
				if (!this.evalCondition()) {
					flag = noneFalse;
				}
			}
		} else {
			// Like AND, every nested condition is evaluated. The result is true if any one holds,
			// and false when count is 0.
			count = this.nextInt();

			for (i = 0; i < count; ++i) {
				if (this.evalCondition()) {
					anyTrue = true;
				}
			}

			flag = anyTrue;
		}

		return flag;
	}

	/**
	 * 读取下一个脚本字
	 */
	public int nextInt() {
		// No bounds check: reading past the end of currentCode throws
		// ArrayIndexOutOfBoundsException.
		return this.currentCode[this.codePos++];
	}

	/**
	 * 读取一个操作数（类型和值）并求值
	 */
	public int nextValue() {
		// The kind word is read before the value word, because Java evaluates arguments left to
		// right.
		return this.resolveOperand(this.nextInt(), this.nextInt());
	}

	public int skipAndRead() {
		// Reads a destination pair and returns its index, dropping the kind word.
		this.nextInt();
		return this.nextInt();
	}

	public void skipBlock() {
		// Mirrors runBlock's layout without running anything. Each statement's length word is in
		// bytes, so a length of 6 skips 3 words: an opcode and one operand pair.
		this.nextInt();
		int cnt = this.nextInt();
		for (int i = 0; i < cnt; i++) {
			this.skipWords(this.nextInt() >> 1);
		}
	}

	/**
	 * 是否可以使用道具
	 */
	public boolean canUseItem() {
		// isEnabled(10) allows items even when itemEnabled is false.
		return GameData.itemEnabled || GameData.isEnabled(10);
	}

	/**
	 * 是否可以使用菜单
	 */
	public boolean canUseMenu() {
		// When the menu is disabled, isEnabled(3) still allows it.
		if (!GameData.menuEnabled) {
			return GameData.isEnabled(3);
		} else {
			return true;
		}
	}

	/**
	 * 绘制屏幕上下两条黑边
	 */
	public void drawFadeBars(Graphics graphics) {
		// Nothing is drawn while fadeLevel is 0 or less.
		if (this.fadeLevel > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.fadeLevel);
			graphics.fillRect(0, this.screenHeight - this.fadeLevel, this.screenWidth, this.fadeLevel);
		}

	}

	/**
	 * 初始化流程
	 */
	public void onEnter() {
		GameMenu.drawFrame(95);
		this.loadResources(true);
		GameMenu.drawFrame(100);
		// Event 0 runs only after map and sprite images are loaded.
		this.runEvent(0);
	}

	/**
	 * 开始逻辑
	 */
	public void onStart() {
		ClipRegion clip = GameData.canvas;
		Graphics graphics = clip.getGraphics();
		// One frame is drawn and shown before event 1 runs.
		this.drawFrame(graphics);
		clip.flush();
		GameUtil.replaySound();
		this.runEvent(1);
		this.notifyRewards(graphics);
		// Set last, after event 1 and rewards. clearFade clears it again when it draws a pending
		// box.
		this.loaded = true;
	}

	public void onExit() {
		// Event 2 runs before run releases the scene.
		this.runEvent(2);
	}

	/**
	 * 处理玩家的按键
	 */
	public void handleInput() {
		// Key bit 4096 opens the pause menu and 8192 the party menu. If both are pressed, only the
		// pause menu opens. Keys are cleared after either menu.
		if (ClipRegion.isKeyPressed(4096)) {
			GameMenu.runPauseMenu();
			GameData.canvas.flush();
			ClipRegion.clearKeys();
		} else if (ClipRegion.isKeyPressed(8192)) {
			GameMenu.runPartyMenu();
			GameData.canvas.flush();
			ClipRegion.clearKeys();
		}

		// Any key press still down after that fires event 8.
		if (ClipRegion.isAnyKeyPressed()) {
			this.runEvent(8);
		}

	}

	public void runTick() {
		// Event 3, run once per frame from updateSprites.
		runEvent(3);
	}

	/**
	 * 按队伍顺序设置主角和跟随的精灵
	 */
	public void refreshSprites() {
		int i = 0;
		// The follow chain is built in team order. Each member's typeId indexes tempSprites, so it
		// must be below 4.
		short[] roleIds = new short[GameData.playerTeam.memberCount];
		Hero[] members = GameData.playerTeam.getMembers();

		for (int i1 = 0; i1 < roleIds.length; ++i1) {
			roleIds[i1] = members[i1].typeId;
		}
		RoleSprite prev = null;
		// Members whose typeId has no sprite are skipped, and the chain continues from the last
		// sprite found. Team typeIds [2, 0, 3] make sprite 2 the hero, sprite 0 follow it and
		// sprite 3 follow sprite 0.
		for (; i < roleIds.length; ++i) {
			if (tempSprites[roleIds[i]] != null) {
				// Only the first member becomes the hero, and only if it has a sprite. It loses
				// any follow target and becomes the camera focus.
				if (i == 0) {
					this.heroSprite = tempSprites[roleIds[i]];
					this.heroSprite.followTarget = null;
					this.focusSprite = this.heroSprite;
					prev = this.heroSprite;
				} else {
					tempSprites[roleIds[i]].follow(prev);
					prev = tempSprites[roleIds[i]];
				}
				// Every sprite placed in the chain is switched active.
				prev.active = true;
			}
		}

	}
}
