import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The combat scene, draw the scene, player input, control the process
 *
 */
public final class BattleScreen {
    //Enemy coordinates
    private static int enemyX = 20, enemyY = 50;
    /**
     * Home spot of the player; animatePlayer slides it left to 35 and back to 90.
     */
    private static int playerX = 90, playerY = 50;

    //Screen shaking
    private static int shakeX = 0, shakeY = 0;

    //Text offset
    private static int textOffset = 0;

    //HP/MP column width
    private static int enemyBarX1 = 55, enemyBarX2 = 55;
    private static int playerBarX1 = 120, playerBarX2 = 120;

    //Scroll position of the items list
    private static int scrollOffset = 0;
    //Item list of the player
    private static int itemSlot = 0;

    //If the player is defending
    private static boolean defending = false;

    //Damage text
    private static String damageText = "";

    //Item use failed text
    private static String[] itemMessages = {"此项物品", "不能使用", "不能装备"};

    //Menu text
    private static String[][] menuLabels = {
            {"战斗", "物品", "防御", "撤退"},
            {"攻击", "技能"},
            {"急救术", "连环击", "流星击"},
            {}
    };

    //Menu state
    public static int state = 0;
    /**
     * Selects the open submenu: 0 to 4 each index cursors, while 100 and 101 are message overlays
     * that reuse cursors[3].
     */
    private static int menuIndex = 0;
    private static int[] cursors = new int[5];


    //The enemy and player
    public static Role enemy, player;

    //Animation frame counter
    private static int frameCounter = 0;
    /**
     * Step within an attack animation: 0 moves in, 10 shakes, 20 moves back.
     */
    private static int animPhase = 0;

    //Number of available skills
    private static int skillCount = 0;

    //Skill mp costs
    private static int[] skillCosts = {8, 6, 10};

    //Pending action (attack)
    private static boolean pendingAttack;
    /**
     * Set by the third skill; the next hit dealt by player is tripled, then this is cleared.
     */
    private static boolean critical;

    /**
     * Draw the battle scene
     * @param g Graphics instance to draw
     */
    public static final void render(Graphics g) {
        // Graphics.translate is relative, so the origin is reset first; otherwise each frame's
        // shake offset would add to the last.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        //Draw background
        for (int y = 0; y < 13; y++) {
            // 13 bands of 10 px, green fading from 255 to 51 (255 - 12 * 17).
            g.setColor(0, (255 - y * 17), 0);
            g.fillRect(0, y * 10, MainCanvas.screenWidth, 10);
        }

        // Applied after the background, so only roles, bars and menus shake.
        g.translate(shakeX, shakeY);

        //Draw enemy and player names and bars
        g.setColor(255, 255, 255);
        g.drawString(enemy.displayName, 12, 3, Graphics.LEFT | Graphics.TOP);
        g.drawString(player.displayName, 78, 3, Graphics.LEFT | Graphics.TOP);

        g.drawImage(GameSaver.hpMpImage, 3, 19, Graphics.LEFT | Graphics.TOP);
        g.drawImage(GameSaver.hpMpImage, 68, 19, Graphics.LEFT | Graphics.TOP);

        g.setColor(0);
        g.drawLine(enemyBarX1, 25, 56, 25);
        g.drawLine(enemyBarX2, 34, 56, 34);

        g.drawLine(playerBarX1, 25, 121, 25);
        g.drawLine(playerBarX2, 34, 121, 34);

        //Draw enemy image
        g.setClip(enemyX, enemyY, enemy.width, enemy.height);
        // The clip shows one frame of the sheet; a non-zero animateKind shifts the sheet up one
        // height to show the second row.
        if (enemy.animateKind == 0)
            g.drawImage(enemy.image, enemyX, enemyY, Graphics.LEFT | Graphics.TOP);
        else {
            g.drawImage(enemy.image, enemyX, (enemyY - enemy.height), Graphics.LEFT | Graphics.TOP);
        }

        //Draw player image
        g.setClip(playerX, playerY, player.width, player.height);
        // Shifted up three heights, so the fourth row of the sheet shows in the clip.
        g.drawImage(player.image, playerX, playerY - player.height * 3, Graphics.LEFT | Graphics.TOP);

        //Draw main menu
        renderMainMenu(g);

        //Draw combat results
        switch (state) {
            //Draw main menu and submenu
            case 0:
                renderMenu(g);
                break;

            //Draw attacks
            case 1:
            case 2:
                renderDamageText(g);
                break;

            //Draw "escape failed"
            case 3:
                Dialog.drawPanel(g, 20, 60, 84, 24);
                g.setColor(255, 255, 255);
                g.drawString("撤退失败！", 64, 64, Graphics.HCENTER | Graphics.TOP);
                break;

            //Draw recovery points
            case 4:
                g.setColor(255, 255, 255);
                // A circle centred on playerX, playerY that shrinks 2 px a frame: diameter 20 at
                // frame 0, 0 at frame 10.
                g.fillArc(playerX - 10 + frameCounter, playerY - 10 + frameCounter, 20 - 2 * frameCounter, 20 - 2 * frameCounter, 0, 360);
                break;
        }
    }

    /**
     * Draw menu
     * @param g Graphics instance to draw
     */
    private static void renderMenu(Graphics g) {
        switch (menuIndex) {
            //Main menu
            case 0:
                // Cursor x follows the 30 px spacing of the main menu labels.
                Dialog.drawCursor(g, 30 * cursors[0], 100);
                break;

            //Fight submenu
            case 1:
                renderFightMenu(g);
                Dialog.drawCursor(g, 13, 60 + 14 * cursors[1]);
                break;

            //Skill menu
            case 2:
                renderSkillMenu(g);
                break;

            //Player inventory
            case 3:
                Dialog.drawItemList(g, itemSlot, cursors[3], scrollOffset, true, 0);
                break;

            //Player's item use menu
            case 4:
                Dialog.drawItemList(g, itemSlot, cursors[3], scrollOffset, false, 0);
                Dialog.drawActionBox(g, 59, 30, cursors[4]);
                break;

            //Item cannot be used
            case 100:
                Dialog.drawItemList(g, itemSlot, cursors[3], scrollOffset, false, 0);
                Dialog.drawPanel(g, 20, 50, 88, 50);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(255, 255, 85);
                g.drawString(itemMessages[0], MainCanvas.screenWidth / 2, 59, Graphics.HCENTER | Graphics.TOP);
                g.drawString(itemMessages[1], MainCanvas.screenWidth / 2, 75, Graphics.HCENTER | Graphics.TOP);
                break;

            //Item cannot be equipped
            case 101:
                Dialog.drawItemList(g, itemSlot, cursors[3], scrollOffset, false, 0);
                Dialog.drawPanel(g, 20, 50, 88, 50);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(255, 255, 85);
                g.drawString(itemMessages[0], MainCanvas.screenWidth / 2, 59, Graphics.HCENTER | Graphics.TOP);
                g.drawString(itemMessages[2], MainCanvas.screenWidth / 2, 75, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    /**
     * Draw the fight submenu (attack / skill)
     * @param g Graphics instance to draw
     */
    private static void renderFightMenu(Graphics g) {
        Dialog.drawPanel(g, 10, 50, 47, 44);
        g.setColor(255, 255, 255);
        for (int i = 0; i < 2; i++)
            g.drawString(menuLabels[1][i], 23, 60 + 14 * i, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 255, 85);
        g.drawString(menuLabels[1][cursors[1]], 23, 60 + 14 * cursors[1], Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draw the main menu
     * @param g Graphics instance to draw
     */
    private static void renderMainMenu(Graphics g) {
        Dialog.drawPanel(g, 0, 93, 127, 28);
        g.setColor(255, 255, 255);
        for (int i = 0; i < 4; i++) {
            g.drawString(menuLabels[0][i], 8 + 30 * i, 100, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(255, 255, 85);
        // The selected label is drawn again in yellow over its white copy.
        g.drawString(menuLabels[0][cursors[0]], 8 + 30 * cursors[0], 100, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draw the skill menu with the MP cost
     * @param g Graphics instance to draw
     */
    private static void renderSkillMenu(Graphics g) {
        Dialog.drawPanel(g, 10, 40, 80, 60);

        g.setColor(0xffffff);

        // Shows the selected skill's cost over the current mp of the player, e.g. 8/15.
        g.drawString(skillCosts[cursors[2]] + "/" + player.mp, 35, 45, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < skillCount; i++)
            g.drawString(menuLabels[2][i], 28, 55 + i * 14, Graphics.LEFT | Graphics.TOP);
        Dialog.drawCursor(g, 13, 55 + 14 * cursors[2]);
    }

    /**
     * Start the combat scene
     * @param p1 Enemy
     * @param p2 Player
     */
    public static final void startBattle(Role p1, Role p2) {
        enemy = p1;
        player = p2;

        MainCanvas.gameState = 2;
        enemyX = 20;
        enemyY = 50;
        playerX = 90;
        // Aligns the bottoms: enemy height 32 and player height 24 give playerY 58, both ending at
        // y 82.
        playerY = 50 + enemy.height - player.height;
        shakeX = 0;
        shakeY = 0;
        textOffset = 0;
        enemyBarX1 = 55;
        enemyBarX2 = 55;
        playerBarX1 = 120;
        playerBarX2 = 120;
        frameCounter = 0;
        animPhase = 0;
        state = 0;
        menuIndex = 0;
        scrollOffset = 0;

        // Inventory, skills, mp and items in this screen all belong to player; the keys
        // act for it.
        itemSlot = player.itemListId;
        refreshHpBars();

        //Determine the skills that can be used based on the player level
        skillCount = 0;
        // Thresholds 2, 5 and 10 match the levels that show a skill message in onEnemyDefeated.
        if (player.level >= 2)
            skillCount = 1;
        if (player.level >= 5)
            skillCount = 2;
        if (player.level >= 10)
            skillCount = 3;
        pendingAttack = false;
        critical = false;

        for (int i = 0; i < 5; i++)
            cursors[i] = 0;

        GameSaver.logFreeMemory();
    }

    /**
     * Handle combat scene animations
     */
    public static final void update() {
        // Every action of player ends in state 2, where enemy strikes back; animateEnemy then
        // returns to state 0 and the main menu.
        switch (state) {
            //Menu selection
            case 0:
                break;

            //Player attack
            case 1:
                animatePlayer();
                break;

            //Enemy attack
            case 2:
                animateEnemy();
                break;

            //Escape fails
            case 3:
                frameCounter++;
                // Runs for 11 updates before the counter-attack.
                if (frameCounter > 10) {
                    animPhase = 0;
                    frameCounter = 0;
                    state = 2;
                }
                break;

            //Player recovery
            case 4:
                frameCounter++;
                if (frameCounter > 10) {
                    animPhase = 0;
                    frameCounter = 0;
                    state = 2;
                    // Heals half of maxHp, capped: maxHp 50 and hp 40 end at 50.
                    player.hp += player.maxHp / 2;
                    if (player.hp > player.maxHp)
                        player.hp = player.maxHp;
                    refreshHpBars();
                }
                break;

        }
    }

    /**
     * Key handling
     * @param key key
     */
    public static final void handleKey(int key) {
        // Keys are ignored while any animation runs, so a turn cannot be started twice.
        if (state != 0)
            return;

        switch (menuIndex) {
            //Main menu
            case 0:
                // Adding 4 before % keeps the result non-negative: cursor 0 moves to 3.
                if (key == -3)      //Left
                    cursors[menuIndex] = (cursors[menuIndex] + 4 - 1) % 4;
                if (key == -4)      //Right
                    cursors[menuIndex] = (cursors[menuIndex] + 1) % 4;
                if (key == -6) {    //Confirm
                    // Cleared on every confirm, so defending only affects the counter-attack right
                    // after a defend.
                    defending = false;
                    if (cursors[menuIndex] == 0)        //战斗
                    {
                        menuIndex = 1;
                    } else if (cursors[menuIndex] == 1) //物品
                    {
                        menuIndex = 3;
                    } else if (cursors[menuIndex] == 2) //防御
                    {
                        // Defending skips the own attack and goes straight to the counter-attack.
                        defending = true;
                        state = 2;
                        frameCounter = 0;
                        animPhase = 0;
                    } else if (cursors[menuIndex] == 3) //撤退
                    {
                        tryEscape();
                    }
                }
                break;

            //Submenu
            case 1:
                if (key == -1)      //Up
                    cursors[menuIndex] = (cursors[menuIndex] + 2 - 1) % 2;
                if (key == -2)      //Down
                    cursors[menuIndex] = (cursors[menuIndex] + 1) % 2;
                if (key == -6) {
                    if (cursors[menuIndex] == 0)        //攻击
                    {
                        state = 1;
                        frameCounter = 0;
                        animPhase = 0;
                    }
                    //技能
                    if ((cursors[menuIndex] == 1) && (skillCount > 0)) {
                        // Reached only when skillCount > 0, which keeps the % skillCount below
                        // from dividing by zero.
                        menuIndex = 2;
                        frameCounter = 0;
                        animPhase = 0;
                    }
                }
                if (key == -7) {    //Back
                    menuIndex = 0;
                }
                break;

            //Magic skill submenu
            case 2:
                if (key == -1)
                    cursors[menuIndex] = (cursors[menuIndex] + skillCount - 1) % skillCount;
                if (key == -2)
                    cursors[menuIndex] = (cursors[menuIndex] + 1) % skillCount;
                if (key == -6) {
                    //Determine if the skill can be used based on the MP
                    if (player.mp < skillCosts[cursors[menuIndex]])
                        return;
                    // Too little mp returned above with nothing changed; the cost is deducted only
                    // once the skill starts.
                    frameCounter = 0;
                    animPhase = 0;
                    //First aid
                    if (cursors[menuIndex] == 0)
                        state = 4;
                    //Bloody attack
                    if (cursors[menuIndex] == 1) {
                        state = 1;
                        // Makes animatePlayer run a second state 1 strike before the
                        // counter-attack.
                        pendingAttack = true;
                    }

                    //Deadly attack
                    if (cursors[menuIndex] == 2) {
                        state = 1;
                        critical = true;
                    }
                    player.mp -= skillCosts[cursors[menuIndex]];
                }

                if (key == -7) {
                    menuIndex = 1;
                }
                break;

            //Actor item use submenu
            case 3:
                if (key == -1) {
                    cursors[menuIndex]--;
                    if (cursors[menuIndex] < 0)
                        cursors[menuIndex] = 0;
                    if (cursors[menuIndex] < scrollOffset)
                        scrollOffset = cursors[menuIndex];
                }

                if (key == -2) {
                    // Empty list: stop here, otherwise the clamp below would set the cursor to -1.
                    if (Item.slotCounts[itemSlot] == 0)
                        return;

                    cursors[menuIndex]++;
                    if (cursors[menuIndex] >= Item.slotCounts[itemSlot])
                        cursors[menuIndex] = Item.slotCounts[itemSlot] - 1;
                    // The list shows five rows, scrollOffset to scrollOffset + 4.
                    if (cursors[menuIndex] > scrollOffset + 4)
                        scrollOffset++;
                }

                if (key == -6) {
                    // Guards an empty list, where cursor 0 points at no item.
                    if (cursors[menuIndex] < Item.slotCounts[itemSlot])
                        menuIndex = 4;
                }

                if (key == -7) {
                    menuIndex = 0;
                }
                break;

            //Player's item use submenu
            case 4:
                if (key == -1)
                    cursors[menuIndex] = (cursors[menuIndex] + 2 - 1) % 2;
                if (key == -2)
                    cursors[menuIndex] = (cursors[menuIndex] + 1) % 2;
                if (key == -6) {
                    //Use item
                    if (cursors[menuIndex] == 0) {
                        // Only items whose id has absolute value 1 can be used; others open the
                        // message of case 100.
                        if (Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 1) {
                            ScriptInterpreter.hero = player;
                            ScriptInterpreter.mainRole = player;
                            ScriptInterpreter.lastItemId = Item.slots[itemSlot][cursors[3]][0];
                            ScriptInterpreter.runScriptText(Item.getItemAt(itemSlot, cursors[3]).note);
                            state = 2;
                            frameCounter = 0;
                            animPhase = 0;
                            refreshHpBars();
                            return;
                        }
                        menuIndex = 100;
                        return;
                    }

                    //Use equipment
                    if (cursors[menuIndex] == 1) {
                        // Ids 2, 3 and 4 are equipment, stored in weaponId, armorId and shoesId of
                        // player.
                        if ((Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 2)
                                || (Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 3)
                                || (Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 4)) {
                            ScriptInterpreter.hero = player;
                            ScriptInterpreter.mainRole = player;
                            if (Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 2)
                                ScriptInterpreter.mainRole.weaponId = Item.slots[itemSlot][cursors[3]][0];
                            if (Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 3)
                                ScriptInterpreter.mainRole.armorId = Item.slots[itemSlot][cursors[3]][0];
                            if (Math.abs(Item.getItemAt(itemSlot, cursors[3]).id) == 4)
                                ScriptInterpreter.mainRole.shoesId = Item.slots[itemSlot][cursors[3]][0];
                            ScriptInterpreter.sourceRole = player;
                            ScriptInterpreter.runScriptText(Item.getItemAt(itemSlot, cursors[3]).note);
                            state = 2;
                            frameCounter = 0;
                            animPhase = 0;
                            refreshHpBars();
                        } else
                            menuIndex = 101;
                    }
                }
                if (key == -7) {
                    menuIndex = 3;
                }

                break;

            //Item use failure
            case 100:
                // Any key dismisses the message and returns to the item list.
                menuIndex = 3;
                break;

            //Failure to equip
            case 101:
                menuIndex = 3;
                break;

        }
    }

    /**
     * 玩家攻击状画面循环
     */
    private static void animatePlayer() {
        // State 1: player steps in from 90 to 35 in 10 px steps, shakes, hits enemy,
        // and steps back.
        switch (animPhase) {
            //玩家移动至目标
            case 0:
                playerX -= 10;

                if (playerX < 35) {
                    playerX = 35;
                    animPhase = 10;
                    frameCounter = 0;
                }
                break;

            //屏幕震动
            case 10:
                // nextInt() may be negative, so each offset lies in -4..4.
                shakeX = (GameSaver.random.nextInt() % 5);
                shakeY = (GameSaver.random.nextInt() % 5);

                frameCounter++;

                // Shakes for six updates, then lands the hit.
                if (frameCounter > 5) {
                    shakeX = 0;
                    shakeY = 0;
                    animPhase = 20;
                    frameCounter = 0;

                    // May end the battle and set enemy and player to null; refreshHpBars checks
                    // for that.
                    dealDamage(player, enemy);
                    refreshHpBars();
                    textOffset = 0;
                }
                break;

            //玩家移动决定
            case 20:
                playerX += 10;
                textOffset--;

                if (playerX > 90) {
                    playerX = 90;

                    //判断玩家是否同时连环击敌人
                    state = 2;
                    // Second strike of the double-hit skill; state 1 runs once more before the
                    // counter-attack.
                    if (pendingAttack == true) {
                        state = 1;
                        pendingAttack = false;
                    }

                    frameCounter = 0;
                    animPhase = 0;
                }
                break;

        }
    }

    /**
     * 敌人攻击状画面
     */
    private static void animateEnemy() {
        // State 2: enemy steps in from 20 to 75, hits player and returns; defend, failed escape,
        // recovery and item use all lead here.
        switch (animPhase) {
            //敌人移动至目标
            case 0:
                enemyX += 10;

                if (enemyX > 75) {
                    enemyX = 75;
                    animPhase = 10;
                    frameCounter = 0;
                }
                break;

            //屏幕震动
            case 10:
                shakeX = (GameSaver.random.nextInt() % 5);
                shakeY = (GameSaver.random.nextInt() % 5);

                frameCounter++;

                if (frameCounter > 5) {
                    shakeX = 0;
                    shakeY = 0;
                    animPhase = 20;
                    frameCounter = 0;

                    dealDamage(enemy, player);
                    refreshHpBars();
                    textOffset = 0;
                }
                break;

            //敌人移动决定
            case 20:
                enemyX -= 10;
                textOffset--;

                if (enemyX < 20) {
                    enemyX = 20;

                    frameCounter = 0;
                    //返回菜单
                    state = 0;
                    // Turn over: back to the top level of the menu, keeping the cursors.
                    menuIndex = 0;
                }
                break;

        }
    }

    /**
     * 绘制伤害文本
     */
    private static void renderDamageText(Graphics g) {
        //敌人
        if ((animPhase == 20) && (state == 1)) {
            // textOffset drops by 1 each return frame, so the number floats upward from the role
            // that was hit.
            g.setColor(200, 0, 0);
            g.drawString(damageText, enemyX, enemyY + textOffset, Graphics.LEFT | Graphics.TOP);
        }
        //玩家
        if ((animPhase == 20) && (state == 2)) {
            g.setColor(200, 0, 0);
            g.drawString(damageText, playerX, playerY + textOffset, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 计算伤害判定
     */
    private static void dealDamage(Role attacker, Role defender) {
        // Base is attack + attackBonus of attacker minus defense + defenseBonus of defender. Base
        // <= 0 gives 1, base 1 or 2 is used as is, otherwise base plus nextInt() % (base / 3): base
        // 9 gives 7..11.
        int damage = 0;

        //振动判定
        if ((MainCanvas.vibrationOn))
            GameSaver.vibrate(100, 200);

        //伤害计算
        if ((attacker.attack + attacker.attackBonus - defender.defense - defender.defenseBonus) <= 0)
            damage = 1;
        else if ((attacker.attack + attacker.attackBonus - defender.defense - defender.defenseBonus) / 3 == 0)
            damage = (attacker.attack + attacker.attackBonus - defender.defense - defender.defenseBonus);
        else
            damage = (attacker.attack + attacker.attackBonus - defender.defense - defender.defenseBonus) + GameSaver.random.nextInt() % ((attacker.attack + attacker.attackBonus - defender.defense - defender.defenseBonus) / 3);
        //若守备状态受到伤害减半
        if ((defender == player) && (defending == true)) {
            // (nextInt() % 10) + 50 lies in 41..59, so a defending player takes 41 to 59 percent:
            // 20 becomes 8 to 11.
            damage = damage * Math.abs((GameSaver.random.nextInt() % 10) + 50) / 100;
        }
        //暴击判定
        if ((attacker == player) && (critical == true)) {
            // Tripling and defending never meet: one needs player to strike, the other needs it to
            // be struck.
            damage *= 3;
            critical = false;
        }
        //最小伤害保护
        if (damage < 1)
            damage = 1;

        //伤害生效
        damageText = Integer.toString(-damage);
        defender.hp -= damage;

        //判定是否有一方HP清零
        if ((defender == player) && (defender.hp <= 0))
            onPlayerDefeated();

        // After either handler, enemy and player stay null until the next startBattle.
        if ((defender == enemy) && (defender.hp <= 0))
            onEnemyDefeated();
    }

    /**
     * 刷新血量槽的显示长度
     */
    private static void refreshHpBars() {
        //玩家和敌人都存在时
        if ((enemy != null) && (player != null)) {
            // Length of the black line over lost points, out of 30 px: maxHp 100 and hp 40 give 56
            // - 18 = 38. maxHp and maxMp must be non-zero.
            enemyBarX1 = 56 - (enemy.maxHp - enemy.hp) * (30) / enemy.maxHp;
            enemyBarX2 = 56 - (enemy.maxMp - enemy.mp) * (30) / enemy.maxMp;
            playerBarX1 = 121 - (player.maxHp - player.hp) * (30) / player.maxHp;
            playerBarX2 = 121 - (player.maxMp - player.mp) * (30) / player.maxMp;
        }
    }

    /**
     * 尝试撤退
     */
    private static void tryEscape() {
        // abs(nextInt() % 100) lies in 0..99; values above 50 mean failure, a bit under half the
        // time.
        if (Math.abs((GameSaver.random.nextInt()) % 100) > 50) {
            state = 3;
            frameCounter = 0;
        } else
            returnToMap();
    }

    /**
     * 返回地图
     */
    private static void returnToMap() {
        MainCanvas.gameState = 1;
    }

    /**
     * 敌人HP清零执行
     */
    private static void onEnemyDefeated() {
        // Nothing is spliced in when no skill is learned at this level; a space would become part
        // of the next command's name.
        String levelUpScript = "";

        //删除敌人
        enemy.active = false;
        // The defeated role's drops go to player.
        player.money += enemy.dropMoney;

        //经验值增加，脚本执行
        if (player.addExp(enemy.dropExp)) {
            // A true result from addExp is shown as a level-up naming the new level.
            if (player.level == 2) {
                levelUpScript = "ShowMessage(学会技能：急救术！)";
            }
            if (player.level == 5)
                levelUpScript = "ShowMessage(学会技能：连环击！)";
            if (player.level == 10)
                levelUpScript = "ShowMessage(学会技能：流星击！)";
            // The check is against the text "null"; a null deadScript here would throw
            // NullPointerException.
            if (enemy.deadScript.equals("null")) {
                ScriptInterpreter.runScriptText("ShowMessage(获得金钱" + enemy.dropMoney + ")" +
                        "ShowMessage(获得经验" + enemy.dropExp + ")ShowMessage(  升级了！   等级上升至" + player.level + ",30)" + levelUpScript + "Return()");
                System.out.println(enemy.deadScript);
            } else
                ScriptInterpreter.runScriptText("ShowMessage(获得金钱" + enemy.dropMoney + ")" +
                        "ShowMessage(获得经验" + enemy.dropExp + ")ShowMessage(  升级了！   等级上升至" + player.level + ",30)" + levelUpScript + "Call(" + enemy.deadScript + ")Return()");
        } else {
            if (enemy.deadScript.equals("null"))
                ScriptInterpreter.runScriptText("ShowMessage(获得金钱" + enemy.dropMoney + ")" +
                        "ShowMessage(获得经验" + enemy.dropExp + ")Return()");
            else
                ScriptInterpreter.runScriptText("ShowMessage(获得金钱" + enemy.dropMoney + ")" +
                        "ShowMessage(获得经验" + enemy.dropExp + ")" + "Call(" + enemy.deadScript + ")Return()");
        }
        // The reward script runs before the map state is set.
        returnToMap();
        //清除数值
        enemy = null;
        player = null;
        //回收内存
        System.gc();
    }

    /**
     * 玩家HP清零执行
     */
    private static void onPlayerDefeated() {
        //删除敌人
        enemy.active = false;
        //返回标题
        MainCanvas.returnToTitle();
        //清除数值
        enemy = null;
        // Cleared so the finished battle's roles are no longer held by these static fields.
        player = null;
        //回收内存
        System.gc();
    }

}
