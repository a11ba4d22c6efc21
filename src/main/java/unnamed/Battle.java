/*
 * Runs one whole battle on the calling thread and then tears it down. startBattle stores the id,
 * flags and stop turn in static fields, loads the background, builds the enemy team and prepares
 * the player team, merges both into allUnits, loads their sprites, places both sides in formation,
 * shows the optional opening dialog, plays turns until battleResult is nonzero, and hands that
 * result to endBattle. The static fields hold the camera, caption, flags and result, and other
 * code reads them while the battle runs. The call order matters: buildUnitOrder before
 * loadUnitSprites and the formations, and runBattleDialog resets battleResult before runTurns
 * reads it.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.util.Hashtable;

public class Battle
{
    /**
     * The battleFlags bits read here are 2 for player auto combat, 4 to block auto-resolve, 0x10
     * and 0x20 to give the enemy or player stopTurn actions, 0x40 or 0x400 to reset player units
     * afterwards (0x40 also sets postBattleFlag), and 0x80 to win at stopTurn. battleId is -1
     * whenever no battle is running.
     */
    public static int battleFlags, stopTurn, battleId = -1, backgroundIndex = 1;
    public static boolean battleSwitch = false;
    public static int battleCounter = 0;
    public int lastTargetSlot = 1;
    /**
     * Overwritten by every startBattle call, so the field default matters only before the first
     * battle.
     */
    public boolean allowAutoResolve = true;
    /**
     * Captured once at construction, and used for the per-turn redraw and for sortUnitsByY.
     */
    private Graphics screenGraphics;
    public Team playerArmy;
    public Team enemyArmy;
    /**
     * Holds players first, then enemies, until sortUnitsByY reorders it. It is null after
     * endBattle.
     */
    public BattleUnit[] allUnits;
    public RoleSprite helmSprite;
    public static Battle currentInstance;
    public static int backgroundColor = 0;
    public static Image battleBackground = null, spareImage = null;
    /**
     * Each row is a pair of numbers for one formation slot: A has three slots, B five and C four.
     */
    public static final int[][] formationOffsetsA;
    public static final int[][] formationOffsetsB;
    public static final int[][] formationOffsetsC;
    public static final int CAMERA_MAX_X;
    public static final int CAMERA_MIN_X;
    public static int  cameraX, cameraY, battleResult = 0; // 战斗结果(0=未结束, 1=胜利, 2=失败, 3=我方逃跑, 4=敌人逃跑)
    /**
     * setCaption compares against this by reference, and null means no caption.
     */
    public static String caption;

    static
    {
        formationOffsetsA = new int[][]{{73, 56}, {82, 35}, {82, 77}};
        formationOffsetsB = new int[][]{{20, 56}, {32, 35}, {32, 77}, {18, 32}, {18, 80}};
        formationOffsetsC = new int[][]{{32, 40}, {32, 72}, {15, 32}, {15, 80}};
        // Both camera X bounds evaluate to 0, and Y is clamped to 0..0, so any clamped camera
        // position ends at 0,0.
        CAMERA_MAX_X = Math.min(0, 60);
        CAMERA_MIN_X = Math.max(0, -60);
        cameraX = CAMERA_MAX_X;
    }

    /**
     * Each new Battle replaces currentInstance, so the most recently constructed one is the
     * current one.
     */
    public Battle()
    {
        this.screenGraphics = GameData.graphics;
        Battle.currentInstance = this;
    }

    /**
     * Blocks until moveCameraSmooth reaches the clamped target, one step of n per frame.
     */
    public static void panCameraToUnit(final BattleUnit battleUnit, final int n)
    {
        // The horizontal target is 88 ahead of the unit on the side it faces, shifted by 360 when
        // facing right. With x 200 it is 112 facing left or -72 facing right. The same
        // step n is used for both axes.
        moveCameraSmooth(battleUnit.facingLeft ? (battleUnit.sprite.x - 88) : (battleUnit.sprite.x + 88 - 360), n, battleUnit.sprite.y, n);
    }

    // 根据背景文件名设置背景序号（数字名时固定为1）及对应底色
    public static void chooseBackground(final String s)
    {
        // Names that do not start with "/b_" leave backgroundIndex unchanged, but backgroundColor
        // is still set from it below.
        if (s.startsWith("/b_"))
        {
            // The name must contain ".png" after "/b_" and have at least one character between
            // them, or substring/charAt throws.
            final String substring = s.substring(3, s.indexOf(".png"));
            if (Character.isDigit(substring.charAt(0)))
            {
                // The parsed value is discarded, but parseInt still throws if the text is not all
                // digits.
                Integer.parseInt(substring);
                Battle.backgroundIndex = 1;
            }
        }
        final int[] array = {0, 5777943, 5600906, 14734686};
        // backgroundIndex selects from four colours, so it must stay within 0..3.
        Battle.backgroundColor = array[Battle.backgroundIndex];
    }

    /**
     * Called once at the end of startBattle with the final battleResult. Results 0 and anything
     * above 4 fall to the default case and show no toast. The player units are reset before the
     * outcome is handled, and everything is released last, so playerArmy and enemyArmy must still
     * be set on entry.
     */
    private void endBattle(final int result)
    {
        GameData.battleCount++; // 增加总战斗次数
        GameData.lastTurnCount = playerArmy.turnCount; // 记录本场回合数
        // Status, buff and queue state are cleared on every player unit so none carries into the
        // next battle.
        for (int i = 0; i < playerArmy.units.length; ++i) // 遍历玩家军队的所有单位
        {
            final BattleUnit battleUnit = playerArmy.units[i]; // 获取当前单位
            battleUnit.statusSprite.setActive(false); // 关闭状态精灵
            battleUnit.statusTurns = 0; // 重置状态回合数
            battleUnit.statusType = 0; // 清除状态类型
            battleUnit.buffTurns = 0; // 重置增益回合数
            battleUnit.buffType = 0; // 清除增益类型
            battleUnit.queueTail = 0;
            battleUnit.queueHead = 0;
        }
        GameMenu.waitFrames(6);
        switch (result) // 根据战斗结果处理
        {
            // On a victory playerArmy must really be an ItemRules, or the cast throws
            // ClassCastException.
            case 1 -> // 胜利
            {
                ((ItemRules) playerArmy).awardVictory(); // 我方获胜奖励
                GameData.winCount++; // 增加胜利次数
            }
            case 2 -> // 失败
                GameMenu.showToast("我方战败", 10);
            case 3 -> // 我方逃跑
            {
                GameData.escapeCount++; // 增加逃跑次数
                GameMenu.showToast("我方逃跑", 10);
            }
            case 4 -> // 敌人逃跑
                GameMenu.showToast("敌人逃跑", 10);
            default ->
            {
            }
        }
        // 重置玩家军队数值
        if ((Battle.battleFlags & 0x40) != 0x0 || (Battle.battleFlags & 0x400) != 0x0) // 检查战斗标志，若启用数值重置
        {
            playerArmy.resetUnits(); // 重置玩家军队单位
        }
        // This code only ever sets the flag to true and never clears it.
        if ((Battle.battleFlags & 0x40) != 0x0 && !GameData.gameState.postBattleFlag)
        {
            GameData.gameState.postBattleFlag = true;
        }
        GameUtil.playMusic(1);

        // allUnits is cleared before the reference is dropped, and the helm sprite is disposed
        // before being nulled.
        GameUtil.clearArray(allUnits);
        helmSprite.dispose(); // 释放精灵资源
        helmSprite = null; // 释放精灵
        allUnits = null; // 释放单位数组

        // playerArmy is the same object as GameData.playerTeam, so this disposes the persistent
        // team, which the next startBattle prepares again.
        playerArmy.dispose();
        enemyArmy.dispose();
        playerArmy = null;
        enemyArmy = null;
        Battle.battleBackground = null;
        GameUtil.noOp(2);
        // Undoes the constructor's registration, so no instance is current outside a battle.
        Battle.currentInstance = null;
        ClipRegion.clearKeys();
    }

    /**
     * Without clamp the values are stored as given, so this is the only way to leave the camera
     * away from the clamped bounds.
     */
    public static void setCamera(int n, int n2, final boolean clamp)
    {
        if (clamp)
        {
            n = GameUtil.clampValue(n, Battle.CAMERA_MAX_X, Battle.CAMERA_MIN_X);
            n2 = GameUtil.clampValue(n2, 0, 0);
        }
        Battle.cameraX = n;
        Battle.cameraY = n2;
    }

    /**
     * The enemy team is placed against playerArmy, which must already be set.
     */
    private void applyFormation(final Team team)
    {
        // Enemy teams of 2 or 4 units use the four-slot layout C, all others the five-slot layout
        // B.
        if (team.targetCount == 2 || team.targetCount == 4)
        {
            team.setUp(formationOffsetsC, playerArmy);
        }
        else
        {
            team.setUp(formationOffsetsB, playerArmy);
        }
    }

    // 按步长逐帧移动镜头直到到达目标位置
    public static void moveCameraSmooth(final int n, final int n2, final int n3, final int n4)
    {
        final int clampValue = GameUtil.clampValue(n, Battle.CAMERA_MAX_X, Battle.CAMERA_MIN_X);
        final int clampValue2 = GameUtil.clampValue(n3, 0, 0);
        int i;
        if (Battle.cameraX == clampValue)
        {
            i = 0;
        }
        else if (Battle.cameraX > clampValue)
        {
            i = -n2;
        }
        else
        {
            i = n2;
        }
        int j;
        if (Battle.cameraY == clampValue2)
        {
            j = 0;
        }
        else if (Battle.cameraY > clampValue2)
        {
            j = -n4;
        }
        else
        {
            j = n4;
        }
        while (true)
        {
            // The step is zeroed only once the remaining distance is strictly smaller than it.
            // From 0 toward 10 with step 4 the camera moves 0, 4, 8, then snaps to 10.
            if (Math.abs(Battle.cameraX - clampValue) < Math.abs(i))
            {
                // Snapping one axis also snaps the other to its target.
                Battle.setCameraImmediate(clampValue, clampValue2);
                i = 0;
            }
            if (Math.abs(Battle.cameraY - clampValue2) < Math.abs(j))
            {
                Battle.setCameraImmediate(clampValue, clampValue2);
                j = 0;
            }
            if (i == 0 && j == 0)
            {
                break;
            }
            // One step per pass, with a single waitFrames(1) between passes, so each step is shown
            // for about one frame.
            Battle.scrollCamera(i, j);
            GameMenu.waitFrames(1);
        }
    }


    /**
     * The redraw goes to GameData.graphics, not to screenGraphics.
     */
    public static void setCaption(final String text)
    {
        // Compares references, not contents: a different String object with the same text still
        // counts as a change and triggers a full redraw.
        if (Battle.caption != text)
        {
            Battle.caption = text;
            GameUi.drawBattleScreen(GameData.graphics);
        }
    }

    /**
     * Every unit gets a fresh RoleSprite. The effect, marker and status sprites are copies of
     * three base sprites loaded once per call. The animation cache is local, so sharing happens
     * only within one battle.
     */
    private void loadUnitSprites()
    {
        final Hashtable hashtable = new Hashtable();
        this.helmSprite = new RoleSprite("f_helm", 0, true);
        final RoleSprite effectBase = new RoleSprite("f_effect", 0, true); // 加载效果图
        final RoleSprite tipBase = new RoleSprite("f_tip", 0, true);
        final RoleSprite debuffBase = new RoleSprite("f_debuff", 0, true);
        for (int i = 0; i < allUnits.length; ++i)
        {
            // Progress runs 60, 61, ... one step per unit, before startBattle sets 80.
            GameMenu.drawFrame(i + 60);
            final BattleUnit battleUnit = allUnits[i];
            battleUnit.sprite = new RoleSprite();
            // The cache key is path followed by imageType, so two units share an animation only
            // when both parts match.
            final String string = battleUnit.path + battleUnit.imageType;
            // Units with the same path and file name share one SpriteAnimation. A failed load is
            // not cached, so the next unit with that file tries again.
            if (hashtable.containsKey(string))
            {
                battleUnit.sprite.animation = (SpriteAnimation) hashtable.get(string);
            }
            else
            {
                try
                {
                    battleUnit.sprite.animation = new SpriteAnimation(battleUnit.path, battleUnit.imageType, true);
                    hashtable.put(string, battleUnit.sprite.animation);
                }
                catch (Exception ex)
                {
                }
            }
            battleUnit.effectSprite = effectBase.copy();
            battleUnit.markerSprite = tipBase.copy();
            battleUnit.statusSprite = debuffBase.copy();
            // Sprite size is narrowed to short.
            battleUnit.width = (short) battleUnit.sprite.getWidth();
            battleUnit.height = (short) battleUnit.sprite.getHeight();
        }
    }

    /**
     * An auto-resolved battle ends with result 4, the same as an enemy escape, so endBattle shows
     * the enemy-escape toast for it.
     */
    private void runTurns()
    {
        // Auto-resolve applies only if the player's average level beats the enemy's by more than
        // 10, flag 4 is clear and it is allowed. The random draw must fall below the gap minus 10,
        // so a gap of 15 needs a draw below 5. No turns are played then.
        if (enemyArmy.averageLevel + 10 < playerArmy.averageLevel && (Battle.battleFlags & 4) == 0x0 && (allowAutoResolve) && GameUtil.randomInt(99) < playerArmy.averageLevel - enemyArmy.averageLevel - 10)
        {
            Battle.battleResult = 4;
        }
        else
        {
            // Only the player side follows flag 2. The enemy always plays with true.
            final boolean autoCombat = (Battle.battleFlags & 2) != 0x0;
            boolean b2 = true;
            // The loop ends only once battleResult is nonzero, so something called during the
            // turns must set it.
            while (b2)
            {
                playerArmy.playTurn(enemyArmy, autoCombat);
                // With flag 0x80 the battle counts as won once the player's turnCount reaches
                // stopTurn, and the enemy does not act in that round.
                if ((Battle.battleFlags & 0x80) != 0x0 && playerArmy.turnCount >= stopTurn)
                {
                    Battle.battleResult = 1;
                }
                else if (Battle.battleResult == 0)
                {
                    // The enemy acts only if the player's turn left the result at 0, so a battle
                    // decided on the player's turn gives the enemy no turn.
                    enemyArmy.playTurn(playerArmy, true);
                }
                if (Battle.battleResult == 0)
                {
                    GameUi.drawBattleScreen(screenGraphics);
                    GameMenu.flushAndWait();
                }
                else
                {
                    // Logs the final result number to System.err when the loop ends.
                    System.err.println(new StringBuffer().append("\u6218\u6597\u5b8c\u6bd5 ").append(Battle.battleResult).toString());
                    b2 = false;
                }
            }
        }
    }

    /**
     * Turns the readiness and escape state of both teams into battleResult. It leaves the result
     * unchanged while both sides have ready units and neither has finished.
     */
    private void checkWinner()
    {
        // Player wipe-out is checked first, so if both sides have no ready units the result is
        // defeat (2). Escapes count only while both sides still have ready units.
        if (playerArmy.countReady() <= 0)
        {
            Battle.battleResult = 2;
        }
        else if (enemyArmy.countReady() <= 0)
        {
            Battle.battleResult = 1;
        }
        else if (playerArmy.finished)
        {
            Battle.battleResult = 3;
        }
        else if (enemyArmy.finished)
        {
            Battle.battleResult = 4;
        }
    }

    /**
     * Only the first targetCount units of each team take part, so later entries of a units array
     * are ignored.
     */
    private void buildUnitOrder()
    {
        // Player units come first, then enemy units. Each units array must hold at least
        // targetCount entries.
        allUnits = new BattleUnit[playerArmy.targetCount + enemyArmy.targetCount];
        int i = 0;
        int n = 0;
        while (i < playerArmy.targetCount)
        {
            // Only player units are forced to manual control. Enemy units keep their flag.
            playerArmy.units[i].aiControlled = false;
            allUnits[n] = playerArmy.units[i];
            ++i;
            ++n;
        }
        for (int j = 0; j < enemyArmy.targetCount; ++j)
        {
            allUnits[n] = enemyArmy.units[j];
            ++n;
        }
    }

    public static void setCameraImmediate(final int n, final int n2)
    {
        setCamera(n, n2, true);
    }

    /**
     * Moves by a delta from the current camera position, and the sum is then clamped.
     */
    public static void scrollCamera(final int n, final int n2)
    {
        setCameraImmediate(Battle.cameraX + n, Battle.cameraY + n2);
    }

    /**
     * s, n2 and s2 are passed on to runBattleDialog. Returns the battleResult set during the
     * turns, 1 to 4, and the same value is left in the static field. The drawFrame calls step from
     * 7 to 100 as loading progresses.
     */
    public int startBattle(final int id, final int flags, final int stop, final String s, final int n, final int n2, final String s2, final boolean allowAutoResolve)
    {
        Battle.battleId = id;
        this.allowAutoResolve = allowAutoResolve;
        Battle.battleFlags = flags;
        Battle.stopTurn = stop;
        GameMenu.drawFrame(7);
        GameData.gameState.beginBattle();
        GameUtil.sleepAndGc(200);
        GameMenu.drawFrame(8);
        GameMenu.drawFrame(10);
        // Uses backgroundIndex as last set by chooseBackground, default 1.
        Battle.battleBackground = GameUtil.loadImageCacheTwo(new StringBuffer().append("/b_bat").append(Battle.backgroundIndex).append(".png").toString());
        GameMenu.drawFrame(20);
        // The enemy team is built fresh from the battle id every time.
        final EnemyArmy enemy = new EnemyArmy(id);
        GameMenu.drawFrame(30);
        enemy.prepare();
        GameMenu.drawFrame(40);
        GameData.playerTeam.prepare();
        this.playerArmy = GameData.playerTeam;
        this.enemyArmy = enemy;
        GameMenu.markUnlockedArt(this.enemyArmy);
        GameMenu.drawFrame(50);
        // allUnits must exist before sprites are loaded and formations applied.
        this.buildUnitOrder();
        this.loadUnitSprites();
        GameMenu.drawFrame(80);
        this.applyFormation(this.enemyArmy);
        // The player always uses the three-slot layout A.
        this.playerArmy.setUp(Battle.formationOffsetsA, enemy);
        GameMenu.drawFrame(100);
        this.runBattleDialog(s, n, n2, s2);
        this.runTurns();
        this.endBattle(Battle.battleResult);
        // battleId returns to -1 only after endBattle, so it stays set while endBattle's cleanup
        // runs.
        GameData.gameState.setBattleActive(false);
        Battle.battleId = -1;
        return Battle.battleResult;
    }

    /**
     * Clears the caption and redraws before the panel so the panel sits over a fresh battle
     * screen. Afterwards clearKeys drops the key presses used to close the panel so they do not
     * reach the first turn.
     */
    public void runBattleDialog(final String s, final int n, final int n2, final String s2)
    {
        GameMenu.waitFrames(3);
        // Flags 0x20 and 0x10 give the player or enemy side stopTurn actions.
        if ((Battle.battleFlags & 0x20) != 0x0)
        {
            playerArmy.actionCount = Battle.stopTurn;
        }
        if ((Battle.battleFlags & 0x10) != 0x0)
        {
            enemyArmy.actionCount = Battle.stopTurn;
        }
        // battleResult is static and survives the previous battle, so it must be reset before
        // runTurns.
        Battle.battleResult = 0;
        // The dialog runs only for a non-empty s2, and music is cleared before it.
        if (s2 != null && s2.length() != 0)
        {
            setCaption(null);
            GameUi.drawBattleScreen(GameData.graphics);
            GameMenu.showInfoPanel(s, s2, null, null, n2, true, false);
            GameUtil.noOp(2);
            ClipRegion.clearKeys();
            GameMenu.waitFrames(1);
        }
    }

    /**
     * n is the battle id, n2 the flags and n3 the stop turn.
     */
    public int startQuickBattle(final int n, final int n2, final int n3)
    {
        // A quick battle has no dialog and never auto-resolves.
        return this.startBattle(n, n2, n3, null, 0, 0, null, false);
    }

    /**
     * Sorts allUnits in place by sprite.y, smallest first, then draws in that order, so units
     * with a larger y are drawn over smaller ones. After this, allUnits is no longer
     * players-then-enemies.
     */
    public void sortUnitsByY()
    {
        // An exchange sort that swaps only on a strictly larger y, so units with equal y keep no
        // guaranteed order. The cost is quadratic in the unit count.
        for (int i = 0; i < allUnits.length - 1; ++i)
        {
            for (int j = i + 1; j < allUnits.length; ++j)
            {
                if (allUnits[i].sprite.y > allUnits[j].sprite.y)
                {
                    final BattleUnit battleUnit = allUnits[i];
                    allUnits[i] = allUnits[j];
                    allUnits[j] = battleUnit;
                }
            }
        }
        for (int k = 0; k < allUnits.length; ++k)
        {
            allUnits[k].render(screenGraphics);
        }
    }

    /**
     * Positions come from posX and posY, so those must hold each unit's home position.
     */
    public void restoreLivingUnits()
    {
        // Only units marked alive are made visible and returned to posX/posY. Others are left as
        // they are.
        for (int i = 0; i < allUnits.length; ++i)
        {
            if (allUnits[i].alive)
            {
                allUnits[i].sprite.visible = true;
                allUnits[i].setAnimState(0);
                allUnits[i].sprite.x = allUnits[i].posX;
                allUnits[i].sprite.y = allUnits[i].posY;
            }
        }
    }

    /**
     * If this is called while runTurns is looping, a result set by checkWinner ends the loop after
     * the current side's turn.
     */
    public void finishTurn()
    {
        for (int i = 0; i < allUnits.length; ++i)
        {
            if (allUnits[i].alive)
            {
                allUnits[i].setAnimState(0);
            }
        }
        // Runs after animation states are reset, so the result reflects the end of this turn.
        this.checkWinner();
        setCaption(null);
    }
}
