/*
 * Runs text scripts made of commands like Name(arg,arg,...). The commands act on roles, the tile
 * map, item lists, the camera, dialogs and a shop menu. runScript and runScriptText loop
 * parseCommand, findCommand and executeCommand for as long as state is 1. A command that takes
 * time sets state to a waiting code, which ends the loop; tick (each frame) or handleKey (each
 * key) later calls runScript with continueExecution true to carry on. Call and Return keep a stack
 * of script texts and positions indexed by callDepth, and running past the end of a text acts as
 * Return. All state is static and shared, so only one script runs at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScriptInterpreter {
    public static int varCount = 100;
    /**
     * Script variables, read by argInt and written by setVar through arguments whose text after
     * the first three characters is the index, so "var5" addresses vars[5]; valid indices are 0 to
     * 99.
     */
    public static int[] vars = new int[100];
    /**
     * Role handed to runScript when a script starts; Fight with no arguments pits it against the
     * player.
     */
    public static Role sourceRole;
    /**
     * Its itemListId is the default list for the RI command when no list index is given.
     */
    public static Role mainRole;
    /**
     * Role changed by item effects and by Full without arguments; assigned outside this class.
     */
    public static Role hero;

    /**
     * Item id that RI removes when called without a list index; set outside this class.
     */
    public static int lastItemId = -1;

    /**
     * A name's position in this array is the code executeCommand switches on, so inserting or
     * reordering names shifts every case after it.
     */
    public static final String commandNames[] = new String[]{
        "Test", "If", "Goto", "Return", "SetVar", "ShowMessage", "Fight", "Call",
        "LoadPak", "LoadMap", "LoadStart", "LoadFinish", "AddRole", "SetRole", "SetControlRole", "SetRoleVar",
        "SetMapTile", "SetMapBlock", "Move", "Say", "Jump", "Delay", "SetMapTrip", "SNF", "ShowMap", "AddMainRole",
        "MoveTo", "SCC", "SCP", "CM", "FM", "AITR", "AISL", "RI", "CL", "AITL",
        "OpenShop", "LoadItem", "IE", "Full", "PS", "AddMoney", "Vibra"
    };
    /**
     * 0 idle, 1 running commands, 2 Delay wait, 3 ShowMessage wait, 4 Move, 5 dialog waiting for a
     * key, 6 Jump, 7 camera move, 8 follow move, 9 shop menu. Every value other than 1 stops the
     * run loop until tick or handleKey resumes it.
     */
    public static int state = 0;

    /**
     * Scratch buffer that parseCommand reuses for the command name and for each argument.
     */
    public static StringBuffer tokenBuffer = new StringBuffer(100);
    /**
     * Index into scriptText of the next character parseCommand reads.
     */
    public static int scriptPos = 0;
    public static String scriptText;
    public static String commandName;
    /**
     * Arguments of the command being run. parseCommand resets all 20 slots to null, so optional
     * arguments can be tested against null.
     */
    public static String[] args = new String[20];
    public static int commandIndex;
    /**
     * Caller texts and resume positions, pushed by callScript and popped by returnFromCall at
     * index callDepth; nesting is limited to the 20 slots.
     */
    public static String[] savedScripts = new String[20];
    public static int[] savedPositions = new int[20];
    public static int callDepth = 0;

    /**
     * Move command state: the role index, the facing it ends with, the ticks done and needed, the
     * pixels per tick, whether collisions are checked, and the flag passed to updateFrame.
     */
    private static int moveIndex;
    private static int moveDirection;
    private static int moveFrame;
    private static int moveFrameCount;
    private static int moveSpeed;
    private static boolean moveAnimate;
    private static boolean moveStopAtEnd;

    /**
     * Jump command state, with the role index and the tick count from 0 to 6.
     */
    private static int jumpIndex;
    private static int jumpFrame;
    /**
     * Tick counter and limit, shared by Delay (state 2) and ShowMessage (state 3).
     */
    private static int waitCount;
    private static int waitLimit;

    /**
     * Camera move state: the total pixels to travel, the per-tick offsets, the step size and the
     * pixels moved so far.
     */
    private static int cameraDistance;
    private static int cameraDx;
    private static int cameraDy;
    private static int cameraSpeed;
    private static int cameraProgress;

    /**
     * Follow move state for a leader role and an optional follower, which share followUnit as
     * pixels per tick and followFrameCount as ticks.
     */
    private static int followIndex;
    private static int followTarget;
    private static int followFacing;
    private static int followTargetFacing;
    private static int followFrame;
    private static int followFrameCount;
    private static int followUnit;
    private static boolean followAnimate;

    /**
     * Shop screen: 0 buy/sell menu, 1 shop list, 2 buy confirmation, 3 bag list, 4 sell
     * confirmation, 5 not-enough-money notice, 6 cannot-sell notice.
     */
    private static int menuState;
    private static int menuScroll;
    private static int bagScroll;
    private static int bagIndex;
    private static int shopId;
    /**
     * One cursor for each of menu states 0 to 4. The notice states 5 and 6 have none and redraw
     * with the cursors of the states beneath them.
     */
    private static int[] menuCursor = new int[5];
    /**
     * Indices 0 and 1 are the top menu entries, 2 and 3 the buy and sell confirmation titles, 4
     * the not-enough-money notice, and 5 and 6 the two lines of the cannot-sell notice.
     */
    private static String[] menuLabels = new String[]{"购买", "卖出", "购买物品", "卖出物品", " 钱不够！", "此项物品", "不能卖出"};

    static {
        // Clears the resume positions before any script runs.
        for(int i = 0; i < 20; i++) {
            savedPositions[i] = 0;
        }
    }

    /**
     * AddMainRole hands its first two arguments to Role.addSavedRole. The roles it adds are the
     * ones loadMap and loadPak bring back through Role.restoreSaved.
     */
    public static final void addMainRole() {
        Role.addSavedRole(args[0], args[1]);
    }

    public static final void playSound() {
        argInt(1);
        argInt(1);
    }

    public static final void vibrate() {
        GameSaver.vibrate(100, argInt(0));
    }

    /**
     * AddMoney(role, amount) adds to the named role's money. A role that can't be found is skipped
     * silently, and a negative amount subtracts.
     */
    public static final void addMoney() {
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        Role.roles[roleIdx].money += argInt(1);
    }

    public static final void removeItem() {
        // Without a list index, this removes one lastItemId from the main role's list.
        if (args[0] != null && !args[0].equals("")) {
            Item.removeFromSlot(argInt(0), argInt(1));
        } else {
            Item.removeFromSlot(mainRole.itemListId, lastItemId);
        }
    }

    /**
     * Full with no argument refills the hero's hp and mp. Full(role) refills the named role
     * instead, and does nothing when that role isn't found.
     */
    public static final void fullRecover() {
        if (args[0] == null) {
            hero.hp = hero.maxHp;
            hero.mp = hero.maxMp;
            return;
        }
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        Role.roles[roleIdx].hp = Role.roles[roleIdx].maxHp;
        Role.roles[roleIdx].mp = Role.roles[roleIdx].maxMp;
    }

    /**
     * IE(kind, value[, divisor]) changes the hero. "hp" and "mp" add value but cap at the maximum,
     * and "*" fills to the maximum; "at" and "df" set a bonus of value plus level divided by
     * divisor; "sp" sets the move step.
     */
    public static final void useItemEffect() {
        if (args[0].equals("hp")) {
            if (args[1].equals("*")) {
                hero.hp = hero.maxHp;
            } else {
                hero.hp += argInt(1);
                if (hero.hp > hero.maxHp) {
                    hero.hp = hero.maxHp;
                }
            }
        } else if (args[0].equals("mp")) {
            if (args[1].equals("*")) {
                hero.mp = hero.maxMp;
            } else {
                hero.mp += argInt(1);
                if (hero.mp > hero.maxMp) {
                    hero.mp = hero.maxMp;
                }
            }
        } else if (args[0].equals("at")) {
            // With value 5, level 12 and divisor 4, the attack bonus is 5 + 12 / 4 = 8, using
            // integer division.
            hero.attackBonus = argInt(1) + (hero.level / argInt(2));
        } else if (args[0].equals("df")) {
            hero.defenseBonus = argInt(1) + (hero.level / argInt(2));
        } else if (args[0].equals("sp")) {
            // A value of 0 gives a move step of 1.
            hero.moveStep = argInt(1) + 1;
        }
    }

    public static final void loadItem() {
        Item.load("item");
    }

    /**
     * OpenShop(listIndex) opens the shop only while there is a player role. It resets every cursor
     * and scroll, enters state 9 so the run loop stops, and uses the player's item list as the
     * bag. The script resumes when the top menu is left through key -7.
     */
    public static final void openShop() {
        if (MainCanvas.player == null) {
            return;
        }
        menuState = 0;
        menuScroll = 0;
        bagScroll = 0;
        for(int i = 0; i < menuCursor.length; i++) {
            menuCursor[i] = 0;
        }
        state = 9;
        bagIndex = MainCanvas.player.itemListId;
        shopId = argInt(0);
    }

    public static final void clearShopList() {
        Item.clearSlot(argInt(0));
    }

    /**
     * AddShopItems(list, id, id, ...) appends each id with a quantity of 99. It stops at the first
     * null argument, which is where parseCommand's argument list ended.
     */
    public static final void addShopItems() {
        int shopIdx = argInt(0);
        for(int i = 1; args[i] != null; i++) {
            Item.appendToSlot(shopIdx, argInt(i), 99);
        }
    }

    /**
     * Adds an item to a named role's list. The second and third arguments go to Item.addToSlot
     * after the role's list index.
     */
    public static final void addItemToRole() {
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        Item.addToSlot(Role.roles[roleIdx].itemListId, argInt(1), argInt(2));
    }

    public static final void addItemToList() {
        Item.addToSlot(argInt(0), argInt(1), argInt(2));
    }

    /**
     * AddRole registers a role from its first two arguments, then configures it by the second
     * argument with the same argument layout as setRole, shifted by one.
     */
    public static final void addRole() {
        Role.addRole(args[0], args[1]);
        Role.configure(args[1], argInt(2), argInt(3), argInt(4), argFlag(5), argFlag(6), args[7], args[8], args[9]);
    }

    /**
     * MoveTo(role, tileX, tileY[, u|d|l|r]) places the role at the centre of a tile. With 16-pixel
     * tiles, tile 3 gives 3 * 16 + 8 = 56. The facing codes are d 0, l 1, u 2 and r 3, and an
     * unknown letter keeps the current facing.
     */
    public static final void moveTo() {
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        Role.roles[roleIdx].posX = (argInt(1) * TileMap.tileWidth) + (TileMap.tileWidth / 2);
        Role.roles[roleIdx].posY = (argInt(2) * TileMap.tileHeight) + (TileMap.tileHeight / 2);
        if (args[3] != null) {
            if (args[3].equals("u")) {
                Role.roles[roleIdx].facing = 2;
            }
            if (args[3].equals("d")) {
                Role.roles[roleIdx].facing = 0;
            }
            if (args[3].equals("l")) {
                Role.roles[roleIdx].facing = 1;
            }
            if (args[3].equals("r")) {
                Role.roles[roleIdx].facing = 3;
            }
        }
        // Refreshes the frame so the new facing shows at once.
        Role.roles[roleIdx].updateFrame(Role.roles[roleIdx].facing, false);
    }

    public static final void setCameraChase() {
        // Clearing the target first leaves the camera free when the named role isn't found.
        MainCanvas.target = null;
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        MainCanvas.target = Role.roles[roleIdx];
    }

    public static final void setCameraPos() {
        // Drops any chase target so the fixed position isn't overwritten by following a role.
        MainCanvas.target = null;
        MainCanvas.setCamera(argInt(0), argInt(1));
    }

    /**
     * CM(direction, tiles, speed) scrolls the camera in steps of speed pixels per tick until tiles
     * times the tile size is reached. For 3 tiles of 16 pixels at speed 4, that is 48 / 4 = 12
     * ticks in tick's case 7.
     */
    public static final void moveCamera() {
        MainCanvas.target = null;
        cameraDx = 0;
        cameraDy = 0;
        cameraProgress = 0;
        cameraSpeed = argInt(2);
        if (args[0].equals("u") || args[0].equals("d")) {
            cameraDistance = argInt(1) * TileMap.tileHeight;
        } else {
            cameraDistance = argInt(1) * TileMap.tileWidth;
        }
        if (args[0].equals("u")) {
            cameraDy = -cameraSpeed;
        }
        if (args[0].equals("d")) {
            cameraDy = cameraSpeed;
        }
        if (args[0].equals("l")) {
            cameraDx = -cameraSpeed;
        }
        if (args[0].equals("r")) {
            cameraDx = cameraSpeed;
        }
        state = 7;
    }

    /**
     * SetMapTrip(x, y, a, b) passes the two numbers and two raw strings to TileMap.setProperty.
     */
    public static final void setMapTrip() {
        TileMap.setProperty(argInt(0), argInt(1), args[2], args[3]);
    }

    public static final void showMap() {
        // Only the argument "1" turns map drawing on; any other text turns it off.
        MainCanvas.drawMap = argFlag(0);
    }

    /**
     * Say(role, text) shows the text with the role's index. It waits in state 5 until handleKey
     * sees Dialog.advancePage return true; an unknown role leaves state untouched.
     */
    public static final void say() {
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        state = 5;
        Dialog.showUnit(roleIdx, args[1]);
    }

    /**
     * SNF(a, b) shows a text dialog with no role, and waits in state 5 like Say.
     */
    public static final void sayNoFace() {
        state = 5;
        Dialog.showText(args[0], args[1]);
    }

    /**
     * Delay(n) waits n ticks in state 2 before tick resumes the script.
     */
    public static final void delay() {
        waitCount = 0;
        waitLimit = argInt(0);
        state = 2;
    }

    /**
     * Jump(role) plays a six-tick hop in state 6. A missing role leaves state 1, so the script
     * goes straight on.
     */
    public static final void jump() {
        jumpIndex = Role.findIndex(args[0]);
        if (jumpIndex == -1) {
            return;
        }
        state = 6;
        jumpFrame = 0;
    }

    /**
     * Move(role, endFacing, u|d|l|r, pixels, checkCollisions[, stopFlag[, speed]]) moves a role
     * for pixels / speed ticks. Moving 32 pixels at speed 4 takes 8 ticks. An omitted stopFlag
     * means true, and only "0" makes it false.
     */
    public static final void move() {
        moveIndex = Role.findIndex(args[0]);
        if (moveIndex == -1) {
            return;
        }
        moveDirection = argInt(1);
        // Resets every direction so that only the letter given below is set.
        Role.roles[moveIndex].clearDirections();
        if (args[2].equals("u")) {
            Role.roles[moveIndex].movingUp = true;
        }
        if (args[2].equals("d")) {
            Role.roles[moveIndex].movingDown = true;
        }
        if (args[2].equals("l")) {
            Role.roles[moveIndex].movingLeft = true;
        }
        if (args[2].equals("r")) {
            Role.roles[moveIndex].movingRight = true;
        }
        if (args[6] != null) {
            moveSpeed = argInt(6);
        } else {
            moveSpeed = Role.roles[moveIndex].moveStep;
        }
        // Integer division: a distance smaller than the speed gives 0 ticks, and tick then ends
        // the move after its first step.
        moveFrameCount = argInt(3) / moveSpeed;
        moveFrame = 0;
        moveAnimate = argFlag(4);
        if (args[5] != null) {
            if (args[5].equals("0")) {
                moveStopAtEnd = false;
            } else {
                moveStopAtEnd = true;
            }
        } else {
            moveStopAtEnd = true;
        }
        state = 4;
    }

    /**
     * FM(leader, leaderFacing, dir, pixels, checkCollisions, follower, followerFacing,
     * followerDir, step) moves two roles together for pixels / step ticks. Collision checks run
     * only for the leader.
     */
    public static final void followMove() {
        followIndex = Role.findIndex(args[0]);
        if (followIndex == -1) {
            return;
        }
        followUnit = argInt(8);
        followFacing = argInt(1);
        Role.roles[followIndex].clearDirections();
        if (args[2].equals("u")) {
            Role.roles[followIndex].movingUp = true;
        }
        if (args[2].equals("d")) {
            Role.roles[followIndex].movingDown = true;
        }
        if (args[2].equals("l")) {
            Role.roles[followIndex].movingLeft = true;
        }
        if (args[2].equals("r")) {
            Role.roles[followIndex].movingRight = true;
        }
        followFrameCount = argInt(3) / followUnit;
        followFrame = 0;
        followAnimate = argFlag(4);
        // State is set before the follower lookup, so a missing follower still lets the leader
        // move alone.
        state = 8;
        followTarget = Role.findIndex(args[5]);
        if (followTarget == -1) {
            return;
        }
        followTargetFacing = argInt(6);
        Role.roles[followTarget].clearDirections();
        if (args[7].equals("u")) {
            Role.roles[followTarget].movingUp = true;
        }
        if (args[7].equals("d")) {
            Role.roles[followTarget].movingDown = true;
        }
        if (args[7].equals("l")) {
            Role.roles[followTarget].movingLeft = true;
        }
        if (args[7].equals("r")) {
            Role.roles[followTarget].movingRight = true;
        }
    }

    /**
     * SetRole(role, n, n, n, flag, flag, s, s, s) passes its nine arguments straight to
     * Role.configure.
     */
    public static final void setRole() {
        Role.configure(args[0], argInt(1), argInt(2), argInt(3), argFlag(4), argFlag(5), args[6], args[7], args[8]);
    }

    /**
     * SetRoleVar(role, key, value) hands the raw key and value strings to the role's setProperty.
     */
    public static final void setRoleVar() {
        int roleIdx = Role.findIndex(args[0]);
        if (roleIdx == -1) {
            return;
        }
        Role.roles[roleIdx].setProperty(args[1], args[2]);
    }

    public static final void setMapTile() {
        // The fourth argument is cast to a byte, so values outside -128 to 127 wrap.
        TileMap.setTile(argInt(0), argInt(1), argInt(2), (byte)argInt(3));
    }

    public static final void setMapBlock() {
        TileMap.setSolid(argInt(0), argInt(1), argFlag(2));
    }

    public static final void setControlRole() {
        // Makes the named role the one under player control.
        Role.setPlayer(args[0]);
    }

    /**
     * Enters game state 3 with the loading flag set and asks for a repaint; LoadFinish returns to
     * game state 1.
     */
    public static final void loadStart() {
        MainCanvas.gameState = 3;
        MainCanvas.loading = true;
        FSpace.canvas.repaint();
    }

    public static final void loadFinish() {
        MainCanvas.gameState = 1;
        MainCanvas.loading = false;
        FSpace.canvas.repaint();
    }

    /**
     * Records the map name in GameSaver, then loads the map. The role list is then cleared, and
     * the roles kept by AddMainRole are restored.
     */
    public static final void loadMap() {
        GameSaver.currentMap = args[0];
        TileMap.loadMap(args[0]);
        Role.clearAll();
        Role.restoreSaved();
    }

    /**
     * Like loadMap, but loads a resource pack named by the first argument.
     */
    public static final void loadPak() {
        GameSaver.currentPak = args[0];
        GameSaver.loadResource(args[0]);
        Role.clearAll();
        Role.restoreSaved();
    }

    /**
     * Pops one call level. With depth 0, callDepth falls to -1 and state becomes 0, which ends the
     * run loop. Otherwise the caller's text and position are restored and the loop goes on there.
     */
    public static final void returnFromCall() {
        System.out.println("nowRecursionLevel:" + callDepth);
        savedPositions[callDepth] = 0;
        savedScripts[callDepth] = null;
        callDepth--;
        if (callDepth < 0) {
            state = 0;
            return;
        }
        scriptPos = savedPositions[callDepth];
        scriptText = savedScripts[callDepth];
    }

    /**
     * If(a, op, b) compares two values from argInt with <, >, ==, !=, <= or >=. A true result lets
     * the next command run normally. A false one, or an unknown operator, parses the next command
     * without running it, so only that one command is skipped.
     */
    public static final void ifTest() {
        int left = argInt(0);
        int right = argInt(2);
        if ((args[1].equals("<") && left < right) || (args[1].equals(">") && left > right) || (args[1].equals("==") && left == right) || (args[1].equals("!=") && left != right) || (args[1].equals("<=") && left <= right) || (args[1].equals(">=") && left >= right)) {
            return;
        }
        // Condition false: skip the next command
        parseCommand();
    }

    /**
     * Goto(x) jumps to just after the first "_x:" in the current text. Since parseCommand skips a
     * leading "_...:" label, the command after the label runs next.
     */
    public static final void gotoLabel() {
        seekPast("_" + args[0] + ":");
    }

    public static final void setVar() {
        // The value goes through Integer.parseInt, not argInt, so SetVar copies only numbers, not
        // other variables. SetVar(var3,7) sets vars[3] to 7.
        vars[Integer.parseInt(args[0].substring(3))] = Integer.parseInt(args[1]);
    }

    /**
     * ShowMessage(text[, ticks]) shows a message and waits in state 3, for 20 ticks unless the
     * second argument gives another count.
     */
    public static final void showMessage() {
        state = 3;
        waitCount = 0;
        waitLimit = 20;
        Dialog.setMessage(args[0]);
        if (args[1] != null) {
            waitLimit = argInt(1);
        }
    }

    /**
     * Fight(a, b) starts a battle between two named roles. With either name missing, it falls back
     * to the script's source role against the player, and only when both exist.
     */
    public static final void fight() {
        int roleIdx1;
        int roleIdx2;
        if (args[0] == null || args[1] == null) {
            if (sourceRole != null && MainCanvas.player != null) {
                BattleScreen.startBattle(sourceRole, MainCanvas.player);
            }
            return;
        }
        roleIdx1 = Role.findIndex(args[0]);
        roleIdx2 = Role.findIndex(args[1]);
        if (roleIdx1 == -1 || roleIdx2 == -1) {
            return;
        }
        BattleScreen.startBattle(Role.roles[roleIdx1], Role.roles[roleIdx2]);
    }

    /**
     * Call(name[, pos]) saves the current text and position at the current depth, then runs the
     * named string from GameSaver from its start or from pos. Reaching its end or Return comes
     * back here.
     */
    public static final void callScript() {
        savedPositions[callDepth] = scriptPos;
        savedScripts[callDepth] = scriptText;
        callDepth++;
        scriptText = GameSaver.getString(args[0]);
        scriptPos = 0;
        if (args[1] != null) {
            scriptPos = Integer.parseInt(args[1]);
        }
    }

    /**
     * Draws the shop screen for menuState. States 2 and 4 draw their list under a confirmation
     * box, and states 5 and 6 add a notice panel over that.
     */
    public final static void paint(Graphics g) {
        switch(menuState) {
            case 0:
                Dialog.drawPanel(g, 24, 28, 82, 44);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Sets the clip back to the full screen after drawPanel, then draws both entries
                // in white and redraws the selected one in yellow with a cursor. Rows are 16
                // pixels apart from y 35.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xFFFFFF);
                for(int i = 0; i < 2; i++) {
                    g.drawString(menuLabels[i], 50, 35 + (i * 16), Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0xFFFF55);
                g.drawString(menuLabels[menuCursor[menuState]], 50, 35 + (menuCursor[menuState] * 16), Graphics.TOP | Graphics.LEFT);
                Dialog.drawCursor(g, 35, 35 + (menuCursor[menuState] * 16));
                break;
            case 1:
                // The list uses menuCursor[1] and menuScroll, which handleKey keeps in range.
                Dialog.drawItemList(g, shopId, menuCursor[menuState], menuScroll, true, 1);
                g.setColor(0xFFFF00);
                g.drawString("金钱：" + MainCanvas.player.money, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                Dialog.drawItemList(g, shopId, menuCursor[1], menuScroll, false, 1);
                Dialog.drawChoiceBox(g, menuLabels[2], 59, 30, menuCursor[menuState]);
                g.setColor(0xFFFFFF);
                g.drawString("金钱：" + MainCanvas.player.money, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                Dialog.drawItemList(g, bagIndex, menuCursor[menuState], bagScroll, true, 2);
                g.setColor(0xFFFF00);
                g.drawString("金钱：" + MainCanvas.player.money, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                Dialog.drawItemList(g, bagIndex, menuCursor[3], bagScroll, false, 2);
                Dialog.drawChoiceBox(g, menuLabels[3], 59, 30, menuCursor[menuState]);
                g.setColor(0xFFFF00);
                g.drawString("金钱：" + MainCanvas.player.money, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                Dialog.drawItemList(g, shopId, menuCursor[1], menuScroll, false, 1);
                Dialog.drawChoiceBox(g, menuLabels[2], 59, 30, menuCursor[2]);
                g.setColor(0xFFFF00);
                g.drawString("金钱：" + MainCanvas.player.money, 0, 0, Graphics.TOP | Graphics.LEFT);
                Dialog.drawPanel(g, 20, 50, 88, 30);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xFFFF55);
                g.drawString(menuLabels[4], MainCanvas.screenWidth / 2, 59, Graphics.TOP | Graphics.HCENTER);
                return;
            case 6:
                Dialog.drawItemList(g, bagIndex, menuCursor[3], bagScroll, false, 2);
                Dialog.drawChoiceBox(g, menuLabels[3], 59, 30, menuCursor[4]);
                g.setColor(0xFFFF00);
                g.drawString("金钱：" + MainCanvas.player.money, 0, 0, Graphics.TOP | Graphics.LEFT);
                Dialog.drawPanel(g, 20, 50, 88, 50);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xFFFF55);
                g.drawString(menuLabels[5], MainCanvas.screenWidth / 2, 59, Graphics.TOP | Graphics.HCENTER);
                g.drawString(menuLabels[6], MainCanvas.screenWidth / 2, 75, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Handles a key for the script's waiting states. In state 5 it advances the dialog and resumes
     * the script once the dialog is done. In state 9 it drives the shop menu. Return true means
     * the key was used; false comes back for other states and for most shop keys.
     */
    public static final boolean handleKey(int key) {
        switch(state) {
            case 5:
                if (Dialog.advancePage()) {
                    runScript(null, 0, true, null);
                }
                return true;
            case 9:
                switch(menuState) {
                    case 0:
                        if (key == -1) {
                            // The top menu has two entries, so keys -1 and -2 both toggle the
                            // cursor between 0 and 1.
                            menuCursor[menuState] = (menuCursor[menuState] + 1) % 2;
                        }
                        if (key == -2) {
                            menuCursor[menuState] = (menuCursor[menuState] + 1) % 2;
                        }
                        if (key == -6) {
                            if (menuCursor[menuState] == 0) {
                                menuState = 1;
                            } else if (menuCursor[menuState] == 1) {
                                menuState = 3;
                            }
                        }
                        // Leaving the top menu resumes the script that opened the shop, since
                        // runScript sets state to 1.
                        if (key == -7) {
                            runScript(null, 0, true, null);
                            return true;
                        }
                        break;
                    case 1:
                        if (key == -1) {
                            menuCursor[menuState]--;
                            if (menuCursor[menuState] < 0) {
                                menuCursor[menuState] = 0;
                            }
                            // The list shows five rows from menuScroll. Moving up past the top row
                            // scrolls up, and moving past row menuScroll + 4 scrolls down by one.
                            // Starting at scroll 0, cursor 5 makes the scroll 1.
                            if (menuCursor[menuState] < menuScroll) {
                                menuScroll = menuCursor[menuState];
                            }
                        }
                        if (key == -2) {
                            // An empty shop list ignores the down key, as the bag list does.
                            if (Item.slotCounts[shopId] == 0) {
                                return true;
                            }
                            menuCursor[menuState]++;
                            if (menuCursor[menuState] >= Item.slotCounts[shopId]) {
                                menuCursor[menuState] = Item.slotCounts[shopId] - 1;
                            }
                            if (menuCursor[menuState] > menuScroll + 4) {
                                menuScroll++;
                            }
                        }
                        // Confirming is refused when the cursor isn't on an existing entry.
                        if (key == -6 && menuCursor[1] < Item.slotCounts[shopId]) {
                            menuState = 2;
                        }
                        if (key == -7) {
                            menuState = 0;
                        }
                        break;
                    case 2:
                        if (key == -1) {
                            menuCursor[menuState] = (menuCursor[menuState] + 1) % 2;
                        }
                        if (key == -2) {
                            menuCursor[menuState] = (menuCursor[menuState] + 1) % 2;
                        }
                        if (key == -6) {
                            if (menuCursor[menuState] == 1) {
                                menuState = 1;
                            } else if (menuCursor[menuState] == 0) {
                                // Buying needs money at least the price. It deducts the price,
                                // adds one of the shop entry's item id to the bag, and returns to
                                // the list; without enough money it shows notice state 5.
                                if(MainCanvas.player.money >= Item.getItemAt(shopId, menuCursor[1]).price) {
                                    MainCanvas.player.money -= Item.getItemAt(shopId, menuCursor[1]).price;
                                    Item.addToSlot(bagIndex, Item.slots[shopId][menuCursor[1]][0], 1);
                                    menuState = 1;
                                } else {
                                    menuState = 5;
                                }
                            }
                        }
                        if (key == -7) {
                            menuState = 1;
                        }
                        break;
                    case 3:
                        if (key == -1) {
                            menuCursor[menuState]--;
                            if (menuCursor[menuState] < 0) {
                                menuCursor[menuState] = 0;
                            }
                            if (menuCursor[menuState] < bagScroll) {
                                bagScroll = menuCursor[menuState];
                            }
                        }
                        if (key == -2) {
                            if (Item.slotCounts[bagIndex] == 0) {
                                return true;
                            }
                            menuCursor[menuState]++;
                            if (menuCursor[menuState] >= Item.slotCounts[bagIndex]) {
                                menuCursor[menuState] = Item.slotCounts[bagIndex] - 1;
                            }
                            if (menuCursor[menuState] > bagScroll + 4) {
                                bagScroll++;
                            }
                        }
                        if (key == -6 && menuCursor[3] < Item.slotCounts[bagIndex]) {
                            menuState = 4;
                        }
                        if (key == -7) {
                            menuState = 0;
                        }
                        break;
                    case 4:
                        if (key == -1) {
                            menuCursor[menuState] = (menuCursor[menuState] + 1) % 2;
                        }
                        if (key == -2) {
                            menuCursor[menuState] = (menuCursor[menuState] + 1) % 2;
                        }
                        if (key == -6) {
                            if (menuCursor[menuState] == 1) {
                                menuState = 3;
                            } else if (menuCursor[menuState] == 0) {
                                // Items with a negative id can't be sold and lead to notice state
                                // 6. When the slot's second field is 1, an equipped weapon, armor
                                // or shoes matching the id is removed first, resetting its bonus
                                // or move step.
                                if (Item.getItemAt(bagIndex, menuCursor[3]).id >= 0) {
                                    if (Item.slots[bagIndex][menuCursor[3]][1] == 1) {
                                        if (Item.slots[bagIndex][menuCursor[3]][0] == MainCanvas.player.weaponId) {
                                            MainCanvas.player.weaponId = -1;
                                            MainCanvas.player.attackBonus = 0;
                                        }
                                        if (Item.slots[bagIndex][menuCursor[3]][0] == MainCanvas.player.armorId) {
                                            MainCanvas.player.armorId = -1;
                                            MainCanvas.player.defenseBonus = 0;
                                        }
                                        if (Item.slots[bagIndex][menuCursor[3]][0] == MainCanvas.player.shoesId) {
                                            MainCanvas.player.shoesId = -1;
                                            MainCanvas.player.moveStep = 1;
                                        }
                                    }
                                    // Selling pays half the price, rounded down by integer
                                    // division, so a price of 15 gives 7.
                                    MainCanvas.player.money = MainCanvas.player.money + Item.getItemAt(bagIndex, menuCursor[3]).price / 2;
                                    Item.removeFromSlot(bagIndex, Item.slots[bagIndex][menuCursor[3]][0]);
                                    menuState = 3;
                                } else {
                                    menuState = 6;
                                }
                            }
                        }
                        if (key == -7) {
                            menuState = 3;
                        }
                        break;
                    // Any key closes a notice and returns to the list it came from.
                    case 5:
                        menuState = 1;
                        break;
                    case 6:
                        menuState = 3;
                        break;
                }
        }
        return false;
    }

    /**
     * Advances the current waiting command by one frame. Each case calls runScript with
     * continueExecution true when its wait is done, which sets state back to 1 and runs on.
     */
    public static final void tick() {
        switch(state) {
            case 2:
                if (waitCount >= waitLimit) {
                    runScript(null, 0, true, null);
                } else {
                    waitCount++;
                }
                break;
            case 3:
                if (waitCount >= waitLimit) {
                    runScript(null, 0, true, null);
                } else {
                    waitCount++;
                }
                break;
            case 4:
                // The step uses moveSpeed pixels in the direction flags set by move.
                Role.roles[moveIndex].moveBy(moveSpeed);
                moveFrame++;
                Role.roles[moveIndex].updateFrame(moveDirection, moveStopAtEnd);
                // Collision handling runs only when the command's checkCollisions flag was "1".
                if (moveAnimate) {
                    Role.roles[moveIndex].resolveTileCollision();
                    Role.roles[moveIndex].checkRoleCollisions();
                    Role.roles[moveIndex].updateTile();
                }
                if (moveFrame >= moveFrameCount) {
                    // Clears the direction flags so the role stops, and leaves it facing the
                    // command's end direction.
                    Role.roles[moveIndex].clearDirections();
                    Role.roles[moveIndex].facing = moveDirection;
                    runScript(null, 0, true, null);
                }
                break;
            case 6:
                // Three ticks up by 5 pixels, then three down by 5, so the role ends where it
                // started.
                if (jumpFrame < 3) {
                    Role.roles[jumpIndex].clipY -= 5;
                    Role.roles[jumpIndex].drawY -= 5;
                } else if (jumpFrame < 6) {
                    Role.roles[jumpIndex].clipY += 5;
                    Role.roles[jumpIndex].drawY += 5;
                }
                jumpFrame++;
                if (jumpFrame >= 6) {
                    runScript(null, 0, true, null);
                }
                break;
            case 7:
                MainCanvas.cameraX += cameraDx;
                MainCanvas.cameraY += cameraDy;
                cameraProgress += cameraSpeed;
                // Because the check is >=, a distance that isn't a multiple of the speed
                // overshoots by up to one step.
                if (cameraProgress >= cameraDistance) {
                    runScript(null, 0, true, null);
                }
                break;
            case 8:
                Role.roles[followIndex].moveBy(followUnit);
                followFrame++;
                Role.roles[followIndex].updateFrame(followFacing, true);
                // Without a follower found on the map, the leader moves alone.
                if (followTarget != -1) {
                    Role.roles[followTarget].moveBy(followUnit);
                    Role.roles[followTarget].updateFrame(followTargetFacing, true);
                }
                if (followAnimate) {
                    Role.roles[followIndex].resolveTileCollision();
                    Role.roles[followIndex].checkRoleCollisions();
                    Role.roles[followIndex].updateTile();
                }
                if (followFrame >= followFrameCount) {
                    Role.roles[followIndex].clearDirections();
                    if (followTarget != -1) {
                        Role.roles[followTarget].clearDirections();
                    }
                    runScript(null, 0, true, null);
                }
                break;
        }
    }

    /**
     * Starts or resumes script execution. With continueExecution false, it loads scriptName from
     * GameSaver at startPos, but only when idle or during a Move, and it resets the call stack.
     * With continueExecution true, it resumes the current script unless state is 0. In both cases
     * it then runs commands until one waits or the script ends.
     */
    public static final void runScript(String scriptName, int startPos, boolean continueExecution, Role sourceRole) {
        // Stops both the source role and the player so they don't keep walking while the script
        // runs.
        if (sourceRole != null) {
            sourceRole.clearDirections();
        }
        if (MainCanvas.player != null) {
            MainCanvas.player.clearDirections();
        }
        // A start request that arrives while another wait is pending falls through without
        // replacing the current script.
        if (!continueExecution && (state == 0 || state == 4)) {
            ScriptInterpreter.sourceRole = sourceRole;
            scriptText = GameSaver.getString(scriptName);
            scriptPos = startPos;
            callDepth = 0;
            for (int i = 0; i < 20; i++) {
                savedPositions[i] = 0;
                savedScripts[i] = null;
            }
            state = 1;
        }
        if (continueExecution && state != 0) {
            state = 1;
        }
        while(state == 1) {
            // Running off the end of a text behaves like Return, which either resumes the caller
            // or sets state 0.
            if (scriptPos >= scriptText.length()) {
                returnFromCall();
                continue;
            }
            parseCommand();
            findCommand();
            executeCommand(commandIndex);
        }
    }

    /**
     * Runs a script given as text. Only when idle does it install the text and reset the call
     * stack. Otherwise state is forced to 1, and the loop carries on with the script already
     * loaded.
     */
    public static final void runScriptText(String script) {
        if (state == 0) {
            ScriptInterpreter.scriptText = script;
            scriptPos = 0;
            callDepth = 0;
            for (int i = 0; i < 20; i++) {
                savedPositions[i] = 0;
                savedScripts[i] = null;
            }
        }
        state = 1;
        while(state == 1) {
            if (scriptPos >= scriptText.length()) {
                returnFromCall();
                continue;
            }
            parseCommand();
            findCommand();
            executeCommand(commandIndex);
        }
    }

    // Reads one command of the form [_label:]Name(arg,arg,...) at scriptPos
    public static final void parseCommand() {
        // For "_a:Say(hero,hi)", the label is skipped, commandName becomes "Say", args[0] is
        // "hero" and args[1] is "hi". scriptPos then points just past the ')'.
        commandName = null;
        for(int i = 0; i < 20; i++) {
            args[i] = null;
        }
        if (scriptText.charAt(scriptPos) == '_') {
            while(scriptText.charAt(scriptPos) != ':') {
                scriptPos++;
            }
            scriptPos++;
        }
        // Empties the buffer so the command name starts fresh.
        tokenBuffer.delete(0, 100);
        while(scriptText.charAt(scriptPos) != '(') {
            tokenBuffer.append(scriptText.charAt(scriptPos));
            scriptPos++;
        }
        scriptPos++;
        commandName = tokenBuffer.toString();
        tokenBuffer.delete(0, 100);
        int argIdx = 0;
        // Every comma ends an argument, including an empty one, which is stored as "". Only an
        // empty last argument becomes null, so "F()" leaves args[0] null. There is no quoting, and
        // spaces are kept as written.
        while(scriptText.charAt(scriptPos) != ')') {
            if (scriptText.charAt(scriptPos) == ',') {
                args[argIdx] = tokenBuffer.toString();
                argIdx++;
                tokenBuffer.delete(0, 100);
                scriptPos++;
            } else {
                tokenBuffer.append(scriptText.charAt(scriptPos));
                scriptPos++;
            }
        }
        args[argIdx] = tokenBuffer.toString();
        if (args[argIdx].equals("")) {
            args[argIdx] = null;
        }
        scriptPos++;
    }

    /**
     * Linear search on exact, case-sensitive names. An unknown name leaves commandIndex -1, which
     * executeCommand only logs.
     */
    public static final void findCommand() {
        commandIndex = -1;
        for (int i = 0; i < commandNames.length; i++) {
            if (commandName.equals(commandNames[i])) {
                commandIndex = i;
                return;
            }
        }
    }

    public static final void seekPast(String marker) {
		// indexOf searches from the start of the text, so the first matching label wins wherever
		// it is.
		scriptPos = scriptText.indexOf(marker) + marker.length();
	}

    /**
     * Prints a trace line and runs the command for the code from findCommand. The case numbers
     * must match positions in commandNames.
     */
    public static final void executeCommand(int commandCode) {
        switch(commandCode) {
            case -1:
                System.out.println("not have this function:" + commandName);
                break;
            case 0:
                System.out.println("test");
                break;
            case 1:
                System.out.println("if");
                ifTest();
                break;
            case 2:
                System.out.println("goto");
                gotoLabel();
                break;
            case 3:
                System.out.println("return");
                returnFromCall();
                break;
            case 4:
                System.out.println("setVar");
                setVar();
                break;
            case 5:
                System.out.println("show message");
                showMessage();
                break;
            case 6:
                System.out.println("fight");
                fight();
                break;
            case 7:
                System.out.println("call");
                callScript();
                break;
            case 8:
                System.out.println("load pak");
                loadPak();
                break;
            case 9:
                System.out.println("load map");
                loadMap();
                break;
            case 10:
                System.out.println("load start");
                loadStart();
                break;
            case 11:
                System.out.println("load finish");
                loadFinish();
                break;
            case 12:
                System.out.println("add role");
                addRole();
                break;
            case 13:
                System.out.println("set role");
                setRole();
                break;
            case 14:
                System.out.println("set control role");
                setControlRole();
                break;
            case 15:
                System.out.println("set role var");
                setRoleVar();
                break;
            case 16:
                System.out.println("set map tile");
                setMapTile();
                break;
            case 17:
                System.out.println("set map block");
                setMapBlock();
                break;
            case 18:
                System.out.println("move");
                move();
                break;
            case 19:
                System.out.println("say");
                say();
                break;
            case 20:
                System.out.println("jump");
                jump();
                break;
            case 21:
                System.out.println("delay");
                delay();
                break;
            case 22:
                System.out.println("set map trip");
                setMapTrip();
                break;
            case 23:
                System.out.println("say no face");
                sayNoFace();
                break;
            case 24:
                System.out.println("set show map");
                showMap();
                break;
            case 25:
                System.out.println("add main role");
                addMainRole();
                break;
            case 26:
                System.out.println("move to");
                moveTo();
                break;
            case 27:
                System.out.println("set camera chase");
                setCameraChase();
                break;
            case 28:
                System.out.println("set camera pos");
                setCameraPos();
                break;
            case 29:
                System.out.println("camera move");
                moveCamera();
                break;
            case 30:
                System.out.println("follow move");
                followMove();
                break;
            case 31:
                System.out.println("add item to role");
                addItemToRole();
                break;
            case 32:
                System.out.println("add item to shop list");
                addShopItems();
                break;
            case 33:
                System.out.println("remove item");
                removeItem();
                break;
            case 34:
                System.out.println("clear list");
                clearShopList();
                break;
            case 35:
                System.out.println("add item to list");
                addItemToList();
                break;
            case 36:
                System.out.println("open shop");
                openShop();
                break;
            case 37:
                System.out.println("load item");
                loadItem();
                break;
            case 38:
                System.out.println("item effect");
                useItemEffect();
                break;
            case 39:
                System.out.println("full");
                fullRecover();
                break;
            case 40:
                System.out.println("play sound");
                playSound();
                break;
            case 41:
                System.out.println("add money");
                addMoney();
                break;
            case 42:
                System.out.println("vibra");
                vibrate();
                break;
        }
    }

    // Numeric literal, or a "varN"-style reference into vars
    public static final int argInt(int argIndex) {
        // "12" gives 12. Anything that isn't a number is read as a variable, using the digits
        // after its first three characters, so "var7" gives vars[7].
        try {
            return Integer.parseInt(args[argIndex]);
        } catch (NumberFormatException e) {
            return vars[Integer.parseInt(args[argIndex].substring(3))];
        }
    }

    /**
     * Only the exact text "1" is true; "0", "true" or any other text is false.
     */
    public static final boolean argFlag(int argIndex) {
        if (args[argIndex].equals("1")) {
            return true;
        }
        return false;
    }
}
