/*
 * Runs the whole game on one thread: run() shows a splash for 1.5 s, frees its images and then
 * loops forever, updating by gameState (1 map, 2 battle, 4 title) and ticking the script
 * interpreter each frame. paint() draws the screen for gameState, then lays the in-game menu,
 * script messages, dialogs and the loading cover on top, in that order. keyPressed folds keypad
 * digits into soft-key and arrow codes and gives the script interpreter the first chance at each
 * key. After that it routes keys to the title menu, the battle screen, the in-game menu or player
 * movement and interaction. Camera, menu cursors and flags are static so other classes can read
 * and set them directly.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose own thread, started by startThread, runs the game loop in run().
 */
public final class MainCanvas extends FullCanvas implements Runnable {
  public Thread thread;
  /**
   * Screen mode read by run(), paint() and keyPressed: 1 map, 2 battle, 3 plain loading text, 4
   * title menu, 5 splash.
   */
  public static int gameState = 0;
  /**
   * Top-left pixel of the view in map coordinates; paint translates by the negatives so the world
   * draws in map space.
   */
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int screenHeight;
  public static int screenWidth;

  /**
   * Role steered by the keys; while null, movement, interaction and the in-game menu are all
   * disabled.
   */
  public static Role player;
  public static boolean drawMap = true;
  /**
   * Role the camera follows in updateCamera; when null the camera only gets clamped.
   */
  public static Role target = null;

  private static boolean menuOpen = false;
  /**
   * Current menu page: 0 main bar, 1 status, 2 item list, 3 use/equip box, 4 system, 50 first-aid
   * skill, 100 and 101 the "cannot use" and "cannot equip" notices.
   */
  private static int menuState = 0;
  /**
   * One cursor per page for pages 0 to 4, indexed by menuState; page 3 and the notices also read
   * the item cursor at index 2.
   */
  private static int[] menuCursors = new int[6];

  /**
   * First visible row of the item list; handleMenuKey keeps the cursor within menuScroll to
   * menuScroll + 4, so at most five rows show.
   */
  private static int menuScroll;
  private static String[] mainMenuItems = {"状态", "物品", "技能", "系统"};
  private static String[] itemMessages = {"此项物品", "不能使用", "不能装备"};
  /**
   * Item slot list shown by the menu, copied from player.itemListId when the menu opens.
   */
  private static int itemSlot;
  /**
   * Entry 2 gets an on/off suffix written in before the system page is shown and again on each
   * toggle.
   */
  private static String[] systemMenuItems = {
    "保存进度", "读取进度", "震动：", "退出游戏"
  };
  private static String [] startMenuItems = {"新游戏", "读取进度", "帮助信息", "退出游戏"};

  private static String siteUrl = "www.studio.example";
  private static String skillName = "急救术";
  public static Image leftArrowImage;
  public static Image rightArrowImage;
  public static Image splashLogoImage;
  /**
   * Title arrow offset, cycling 0 to 5, which pushes the arrows outward frame by frame.
   */
  public static int animFrame = 0;
  private static String[] helpLines = {
    "操作说明：", "人物方向移动：十字键", "对话及调查：左软件", "调出菜单：右软件",
    "客服电话：", "010-55501234", "客服EMAIL：", "service@studio.example"
  };
  public static boolean settingFlag = false;
  public static boolean vibrationOn = false;
  private static int startSelection = 0;
  /**
   * Cycles 0, 20, 40, 60 on the title; paint subtracts it from 255, so the selection text pulses
   * 255, 235, 215, 195.
   */
  private static int animOffset = 0;
  private static boolean helpShown = false;
  /**
   * While true, paint finishes by covering everything with the loading text.
   */
  public static boolean loading;
  public static Image logoImage;
  public static Image logoBadgeImage;

  /**
   * Makes sure loading starts false when the class loads.
   */
  static
  {
    resetLoading();
  }




  /**
   * Caches the screen size, which paint, the camera clamps and the title layout use.
   */
  public MainCanvas()
  {
    screenHeight = getHeight();
    screenWidth = getWidth();
  }

  public static final void resetLoading()
  {
    loading = false;
  }

  public final void run()
  {
    // Turns the display light on at full level before anything draws.
    DeviceControl.setLights(0, 100);
    // Reads saved settings before the title appears.
    GameSaver.loadSetup();

    try
    {
      logoImage = Image.createImage("/M.png");
      logoBadgeImage = Image.createImage("/MB.png");
      leftArrowImage = Image.createImage("/ml.png");
      rightArrowImage = Image.createImage("/mr.png");
      splashLogoImage = Image.createImage("/splogo.png");
    } catch (Exception e1){ System.out.println("menu.init()   CreatImage error!"); }

    // serviceRepaints forces the splash to be painted now, so it stays on screen during the sleep.
    gameState = 5;
    repaint();
    serviceRepaints();

    try
    {
      Thread.sleep(1500L);
    }
    catch (InterruptedException ignored) {
    }

    // The splash images are only drawn in state 5, which run() leaves for good, so they are
    // dropped to free memory.
    logoImage = null;
    logoBadgeImage = null;
    splashLogoImage = null;
    System.gc();

    gameState = 4;

    // The loop never exits, so this thread lives as long as the application.
    while (true)
    {
      long start = System.currentTimeMillis();
      switch (gameState)
      {
        case 1:
          // Roles and the player only move when no script is running and the menu is closed, but
          // the camera and visible-role list still refresh every frame.
          if ((ScriptInterpreter.state == 0) && (!menuOpen)) {
            Role.updateAll();
          }
          if ((player != null) && (ScriptInterpreter.state == 0) && (!menuOpen))
          {
            player.updateTile();
          }
          updateCamera();
          Role.collectVisible();
          repaint();
          break;
        case 2:
          // Battle logic pauses while a script runs, though repainting continues.
          if (ScriptInterpreter.state == 0)
            BattleScreen.update();
          repaint();
          break;
        case 3:
          repaint();
          break;
        case 4:
          animFrame += 1;
          if (animFrame > 5)
            animFrame = 0;
          animOffset += 20;
          if (animOffset > 60)
            animOffset = 0;
          repaint();
      }

      // The script interpreter advances once per frame in every state.
      ScriptInterpreter.tick();

      // Hold each frame to at least 50 ms
      while (System.currentTimeMillis() - start < 50L)
        Thread.yield();
    }
  }

  public final void paint(Graphics g)
  {
    // Each frame starts from a black full-screen clear.
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    switch (gameState)
    {
      case 3:
        g.setColor(255, 255, 255);
        g.drawString("读取数据中...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        break;
      case 1:
        // Layers 0 and 1 draw under the roles and layer 2 over them, so roles can walk behind
        // scenery.
        g.translate(-cameraX, -cameraY);
        if (drawMap)
        {
          TileMap.drawLayer(g, 0, cameraX, cameraY);
          TileMap.drawLayer(g, 1, cameraX, cameraY);
          renderWorld(g);
          TileMap.drawLayer(g, 2, cameraX, cameraY);
        }
        break;
      case 2:
        BattleScreen.render(g);
        break;
      case 4:
        // The help page returns early, so none of the overlays below are drawn over it.
        if (helpShown) {
          Dialog.drawPanel(g, 0, 0, 127, 127);
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
          g.setColor(16777215);
          for (int i = 0; i < helpLines.length; i++)
            g.drawString(helpLines[i], 64, 3 + i * 13, Graphics.TOP | Graphics.HCENTER);
          g.drawString(siteUrl, 64, 116, Graphics.TOP | Graphics.HCENTER);
          return;
        }
        else {
          // Dims the selection text by animOffset.
          g.setColor(255 - animOffset, 255 - animOffset, 255 - animOffset);

          // The background is skipped when the menu image is absent, for example after it is freed
          // or fails to load.
          if (GameSaver.menuImage != null)
          {
            g.drawImage(GameSaver.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          }

          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
          g.drawString(startMenuItems[startSelection], 64, 100, Graphics.TOP | Graphics.HCENTER);
          g.setColor(255, 255, 255);
          g.drawString(siteUrl, 64, 116, Graphics.TOP | Graphics.HCENTER);
          // The left arrow is anchored by its left edge and the right one by its right edge, so
          // they mirror each other, each 30 + animFrame px from the centre.
          g.drawImage(leftArrowImage, screenWidth / 2 - 24 - 6 - animFrame, 103, Graphics.TOP | Graphics.LEFT);
          g.drawImage(rightArrowImage, screenWidth / 2 + 24 + 6 + animFrame, 103, Graphics.TOP | Graphics.RIGHT);
        }
        break;
      case 5:
        g.setColor(255, 255, 255);
        // The splash uses fixed positions laid out for a 128 x 128 area.
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logoImage, 30, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(logoBadgeImage, 64, 60, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(splashLogoImage, 90, 10, Graphics.TOP | Graphics.HCENTER);
        break;
    }

    // Overlay order matters: menu, script message (script state 3), dialog, script screen (state
    // 9), then the loading cover last so it hides all of them.
    if (menuOpen)
      drawMenu(g);
    if (ScriptInterpreter.state == 3)
      Dialog.drawMessage(g);
    if (Dialog.active) {
      Dialog.paint(g);
    }

    if (ScriptInterpreter.state == 9)
      ScriptInterpreter.paint(g);

    if (loading)
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(255, 255, 255);
      g.drawString("读取数据中...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Starts the thread that runs run(); one call is expected.
   */
  public final void startThread() {
    thread = new Thread(this);
    thread.start();
  }

  public final void keyPressed(int keyCode) {
    // Map keypad 5/2/8/4/6 and the centre key onto select and the directions
    int mappedKey = keyCode;
    // After this mapping, -6 is select or the left soft key, -7 the right soft key, and -1 to -4
    // are up, down, left and right.
    if (mappedKey == KEY_NUM5) {
      mappedKey = -6;
    }
    if (mappedKey == -5) {
      mappedKey = -6;
    }
    if (mappedKey == KEY_NUM2) {
      mappedKey = -1;
    }
    if (mappedKey == KEY_NUM8) {
      mappedKey = -2;
    }
    if (mappedKey == KEY_NUM4) {
      mappedKey = -3;
    }
    if (mappedKey == KEY_NUM6) {
      mappedKey = -4;
    }
    // A true result means the script interpreter consumed the key and nothing else sees it.
    if (ScriptInterpreter.handleKey(mappedKey))
      return;
    if (gameState == 4) {
      // The right soft key only matters on the title when it closes the help page.
      if ((mappedKey == -7) && (helpShown)) {
        helpShown = !helpShown;
        return;
      }
      if (mappedKey == -3) {
        // Adding 4 before subtracting keeps the modulo positive, so left from 0 wraps to 3.
        startSelection = ((startSelection + 4 - 1) % 4);
      }
      if (mappedKey == -4) {
        startSelection = ((startSelection + 1) % 4);
      }
      if (mappedKey == -6) {
        serviceRepaints();
        // Help toggles without freeing the menu image, so the title can still draw its background
        // afterward.
        if (startSelection == 2) {
          helpShown = !helpShown;
          return;
        }

        // The other choices leave the title, so its background image is released first.
        GameSaver.menuImage = null;
        System.gc();

        if (startSelection == 0) {
          ScriptInterpreter.runScriptText("LoadStart()LoadPak(/start.pak)Call(start.s)Return()");
        }
        if (startSelection == 1)
        {
          // Continuing builds a fresh start scene and main role, then loadGame overwrites the
          // state; without a record store it falls back to the new-game script.
          if (GameSaver.recordStoreAvailable) {
            ScriptInterpreter.runScriptText("LoadStart()LoadPak(/start.pak)LoadItem()AddMainRole(zj.r,zj)SetRole(zj,4,4,0,0,0,null,null,主角)SetControlRole(zj)SCC(zj)Return()");
            GameSaver.loadGame();
            ScriptInterpreter.runScriptText("LoadFinish()Return()");
          }
          else {
            ScriptInterpreter.runScriptText("LoadStart()LoadPak(/start.pak)Call(start.s)Return()");
          }
        }
        if (startSelection == 3) {
          FSpace.quit();
        }
      }
      return;
    }

    if (gameState == 2) {
      BattleScreen.handleKey(mappedKey);
      return;
    }
    if ((ScriptInterpreter.state == 0) && (menuOpen)) {
      handleMenuKey(mappedKey);
      return;
    }

    // Select first fires event type 6 on the player's own tile, then type 1 on the tile faced;
    // facing 0 is down, 1 left, 2 up, 3 right, so facing 2 at (5,7) checks (5,6).
    if ((ScriptInterpreter.state == 0) && (player != null)) {
      if ((mappedKey == -6) || (mappedKey == KEY_NUM5)) {
        TileMap.triggerEvent(player.tileX, player.tileY, 6, player, false);

        if (player.facing == 0) {
          TileMap.triggerEvent(player.tileX, player.tileY + 1, 1, player, false);
        }
        if (player.facing == 1) {
          TileMap.triggerEvent(player.tileX - 1, player.tileY, 1, player, false);
        }
        if (player.facing == 2) {
          TileMap.triggerEvent(player.tileX, player.tileY - 1, 1, player, false);
        }
        if (player.facing == 3) {
          TileMap.triggerEvent(player.tileX + 1, player.tileY, 1, player, false);
        }
        player.activateFacing();
      }

      // The menu only opens from the map screen.
      if ((mappedKey == -7) && (gameState == 1))
      {
        openMenu();
      }
      // Movement flags stay set until keyReleased clears them.
      if (mappedKey == -3) {
        player.movingLeft = true;
      }
      if (mappedKey == -4) {
        player.movingRight = true;
      }
      if (mappedKey == -1) {
        player.movingUp = true;
      }
      if (mappedKey == -2)
        player.movingDown = true;
    }
  }

  /**
   * Uses the same key folding as keyPressed but only clears movement flags, and only while no
   * script runs.
   */
  public final void keyReleased(int keyCode) {
    int mappedKey = keyCode;
    if (mappedKey == KEY_NUM5) {
      mappedKey = -6;
    }
    if (mappedKey == -5) {
      mappedKey = -6;
    }
    if (mappedKey == KEY_NUM2) {
      mappedKey = -1;
    }
    if (mappedKey == KEY_NUM8) {
      mappedKey = -2;
    }
    if (mappedKey == KEY_NUM4) {
      mappedKey = -3;
    }
    if (mappedKey == KEY_NUM6) {
      mappedKey = -4;
    }
    if ((ScriptInterpreter.state == 0) && (player != null)) {
      if (mappedKey == -3) {
        player.movingLeft = false;
      }
      if (mappedKey == -4) {
        player.movingRight = false;
      }
      if (mappedKey == -1) {
        player.movingUp = false;
      }
      if (mappedKey == -2)
        player.movingDown = false;
    }
  }

  /**
   * Both branches on an axis reduce to cameraX = posX - 64, centring the target 64 px into the
   * view; for example posX 200 gives cameraX 136 before clamping.
   */
  public final void updateCamera()
  {
    if (target != null)
    {
      if (target.posX > cameraX + 64) {
        cameraX += target.posX - (cameraX + 64);
      }
      if (target.posX < cameraX + 64) {
        cameraX += target.posX - (cameraX + 64);
      }
      if (target.posY > cameraY + 64) {
        cameraY += target.posY - (cameraY + 64);
      }
      if (target.posY < cameraY + 64) {
        cameraY += target.posY - (cameraY + 64);
      }
    }

    // Keep the camera inside the map bounds
    cameraX = ((cameraX < 0) ? 0 : cameraX);
    cameraY = ((cameraY < 0) ? 0 : cameraY);
    // Upper clamp is tileWidth * mapWidth - screenWidth - 1. For example 16 * 20 - 128 - 1 = 191.
    // This clamp runs after the lower one, so on a map narrower than the screen the camera ends up
    // negative.
    cameraX = ((cameraX > TileMap.tileWidth * TileMap.mapWidth - screenWidth - 1) ? TileMap.tileWidth * TileMap.mapWidth - screenWidth - 1 : cameraX);
    cameraY = ((cameraY > TileMap.tileHeight * TileMap.mapHeight - screenHeight - 1) ? TileMap.tileHeight * TileMap.mapHeight - screenHeight - 1 : cameraY);
  }

  public final void renderWorld(Graphics g)
  {
    Role.drawAll(g);
  }

  /**
   * Puts the given tile at the top-left of the view, not the centre, then applies the same clamps;
   * tile (3,2) with 16 px tiles gives (48,32).
   */
  public static final void setCamera(int tileX, int tileY)
  {
    cameraX = tileX * TileMap.tileWidth;
    cameraY = tileY * TileMap.tileHeight;
    cameraX = ((cameraX < 0) ? 0 : cameraX);
    cameraY = ((cameraY < 0) ? 0 : cameraY);
    cameraX = ((cameraX > TileMap.tileWidth * TileMap.mapWidth - screenWidth - 1) ? TileMap.tileWidth * TileMap.mapWidth - screenWidth - 1 : cameraX);
    cameraY = ((cameraY > TileMap.tileHeight * TileMap.mapHeight - screenHeight - 1) ? TileMap.tileHeight * TileMap.mapHeight - screenHeight - 1 : cameraY);
  }

  /**
   * Each open starts on the main bar with every cursor and the scroll reset.
   */
  public static final void openMenu()
  {
    if (player == null)
      return;
    for (int i = 0; i < menuCursors.length; i++) {
      menuCursors[i] = 0;
    }
    menuOpen = true;
    menuState = 0;
    menuScroll = 0;
    itemSlot = player.itemListId;
  }

  public static final void handleMenuKey(int cmd)
  {
    switch (menuState) {
      case 0:
        if (cmd == -3) {
          menuCursors[menuState] = ((menuCursors[menuState] + 4 - 1) % 4);
        }
        if (cmd == -4) {
          menuCursors[menuState] = ((menuCursors[menuState] + 1) % 4);
        }
        if (cmd == -6) {
          // System, items and skills need an item list (itemListId not -1), and skills also need
          // savedRoles[0] at level 2 or more; status always opens. A failed check leaves the bar
          // as is.
          if ((menuCursors[menuState] == 3) && (player.itemListId != -1))
          {
            if (vibrationOn)
              systemMenuItems[2] = "震动：开";
            else {
              systemMenuItems[2] = "震动：关";
            }
            menuState = 4;
            break;
          }if ((menuCursors[menuState] == 1) && (player.itemListId != -1))
          {
            menuState = 2;
            break;
          }if (menuCursors[menuState] == 0) {
            Dialog.updateStats(player);
            menuState = 1;
            break;
          }if ((menuCursors[menuState] == 2) && (player.itemListId != -1) && (Role.savedRoles[0].level >= 2))
          {
            menuState = 50;
            break;
          } } if (cmd == -7) {
          menuOpen = false;
          break;
        }
        break;
      case 1:
        // The status screen has two pages, passed to drawStatus as an offset of 0 or 7.
        if (cmd == -1) {
          menuCursors[menuState] = ((menuCursors[menuState] + 2 - 1) % 2);
        }
        if (cmd == -2) {
          menuCursors[menuState] = ((menuCursors[menuState] + 1) % 2);
        }
        if ((cmd == -7) || (cmd == -6))
          menuOpen = false;
        break;
      case 2:
        if (cmd == -1) {
          // Up stops at row 0 and pulls the scroll back when the cursor goes above the first
          // visible row.
          menuCursors[menuState] -= 1;
          if (menuCursors[menuState] < 0) {
            menuCursors[menuState] = 0;
          }
          if (menuCursors[menuState] < menuScroll)
            menuScroll = menuCursors[menuState];
        }
        if (cmd == -2) {
          // Down does nothing on an empty list, and select is blocked by the cursor < count test,
          // because 0 < 0 is false.
          if (Item.slotCounts[itemSlot] == 0) break;
          menuCursors[menuState] += 1;
          if (menuCursors[menuState] >= Item.slotCounts[itemSlot]) {
            menuCursors[menuState] = (Item.slotCounts[itemSlot] - 1);
          }
          // Scrolls one row once the cursor passes the fifth visible row; with scroll 0, moving to
          // row 5 makes scroll 1.
          if (menuCursors[menuState] > menuScroll + 4) {
            menuScroll += 1;
          }
        }
        if (((cmd == -6) || (cmd == KEY_NUM5)) && (menuCursors[menuState] < Item.slotCounts[itemSlot] ))
        {
          menuState = 3;
        }
        if (cmd == -7) {
          menuState = 0;
          return; }
        break;
      case 3:
        // The action box has two rows: 0 use, 1 equip.
        if (cmd == -1) {
          menuCursors[menuState] = ((menuCursors[menuState] + 2 - 1) % 2);
        }
        if (cmd == -2) {
          menuCursors[menuState] = ((menuCursors[menuState] + 1) % 2);
        }
        if ((cmd == -6) || (cmd == KEY_NUM5)) {
          if (menuCursors[menuState] == 0)
          {
            // Only absolute id 1 can be used: it runs the item's note script with the player as
            // hero and main role and the slot's first entry as lastItemId. Any other id goes to
            // the "cannot use" notice.
            int absId = Math.abs(Item.getItemAt(itemSlot, menuCursors[2]).id);
            if (absId == 1)
            {
              ScriptInterpreter.hero = player;
              ScriptInterpreter.mainRole = player;
              ScriptInterpreter.lastItemId = Item.slots[itemSlot][menuCursors[2]][0];
              ScriptInterpreter.runScriptText(Item.getItemAt(itemSlot, menuCursors[2]).note);
              menuState = 2;
              break;
            }

            menuState = 100;
          }
          else
          {
            if (menuCursors[menuState] != 1) break;
            int absId = Math.abs(Item.getItemAt(itemSlot, menuCursors[2]).id);
            // Absolute ids 2, 3 and 4 equip into weaponId, armorId and shoesId, using the slot's
            // first entry. Any other id shows the "cannot equip" message.
            if ((absId != 2) && (absId != 3) && (absId != 4))
            {
              menuState = 101;
              break;
            }

            ScriptInterpreter.hero = player;
            ScriptInterpreter.mainRole = player;
            if (absId == 2)
              ScriptInterpreter.mainRole.weaponId = Item.slots[itemSlot][menuCursors[2]][0];
            if (absId == 3)
              ScriptInterpreter.mainRole.armorId = Item.slots[itemSlot][menuCursors[2]][0];
            if (absId == 4)
              ScriptInterpreter.mainRole.shoesId = Item.slots[itemSlot][menuCursors[2]][0];
            // The player is also set as source role before the item's note script runs.
            ScriptInterpreter.sourceRole = player;
            ScriptInterpreter.runScriptText(Item.getItemAt(itemSlot, menuCursors[2]).note);
            menuState = 2;
            break;
          }
        }

        if (cmd == -7) {
          menuState = 2;
          break; }
        break;
      case 4:
        // Up and down wrap over the four system entries.
        if (cmd == -1) {
          menuCursors[menuState] = ((menuCursors[menuState] + 4 - 1) % 4);
        }
        if (cmd == -2) {
          menuCursors[menuState] = ((menuCursors[menuState] + 1) % 4);
        }
        if ((cmd == -6) || (cmd == KEY_NUM5)) {
          // The vibration choice is saved at once through saveSetup.
          if (menuCursors[menuState] == 2) {
            vibrationOn = !vibrationOn;
            if (vibrationOn)
              systemMenuItems[2] = "震动：开";
            else {
              systemMenuItems[2] = "震动：关";
            }
            GameSaver.saveSetup();
          }
          if (menuCursors[menuState] == 0)
          {
            // The outcome of saving is shown as a script message.
            if (GameSaver.saveGame())
              ScriptInterpreter.runScriptText("ShowMessage(游戏保存成功！,30)Return()");
            else {
              ScriptInterpreter.runScriptText("ShowMessage(游戏保存失败！,30)Return()");
            }

          }

          if (menuCursors[menuState] == 1)
          {
            // Loading also closes the menu so play resumes in the loaded state.
            GameSaver.loadGame();
            menuOpen = false;
          }

          if (menuCursors[menuState] == 3)
          {
            returnToTitle();
          }
        }

        // The right soft key closes the whole menu here, not just the system page.
        if (cmd == -7) {
          menuOpen = false;
          break; }
        break;
      case 50:
        // First aid: costs 8 MP and restores half of the maximum HP
        if ((cmd == -6) || (cmd == KEY_NUM5)) {
			// Needs at least 8 MP. With maxHp 100 and hp 70, hp becomes 100 after clamping and the
			// message reports 30.
			if(Role.savedRoles[0].mp<8) break;
            int prevHp = Role.savedRoles[0].hp;
            Role.savedRoles[0].hp += Role.savedRoles[0].maxHp / 2;
            if (Role.savedRoles[0].hp > Role.savedRoles[0].maxHp) {
              Role.savedRoles[0].hp = Role.savedRoles[0].maxHp;
            }
            Role.savedRoles[0].mp -= 8;
            menuOpen = false;
            int gained = Role.savedRoles[0].hp - prevHp;
            ScriptInterpreter.runScriptText("ShowMessage(生命值恢复" + gained + "点。,30)Return()");
          }

          if (cmd == -7) {
            menuOpen = false;
          }
          break;
        // Any key on a notice returns to the item list.
        case 100:
          menuState = 2;
          break;
        case 101:
          menuState = 2;
      }
  }

  public static final void drawMenu(Graphics g)
  {
    int i = 0;
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    switch (menuState) {
      case 0:
        // Main bar entries sit 30 px apart from x 8; the selected one is redrawn in the highlight
        // colour with a cursor beside it.
        Dialog.drawPanel(g, 0, 93, 127, 28);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16777215);
        for (i = 0; i < 4; i++) {
          g.drawString(mainMenuItems[i], 8 + 30 * i, 100, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(16777045);
        g.drawString(mainMenuItems[menuCursors[0]], 8 + 30 * menuCursors[0], 100, Graphics.TOP | Graphics.LEFT);
        Dialog.drawCursor(g, 30 * menuCursors[0], 100);
        return;
      case 1:
        Dialog.drawStatus(g, menuCursors[menuState] * 7);
        return;
      case 2:
        Dialog.drawItemList(g, itemSlot, menuCursors[2], menuScroll, true, 0);
        return;
      case 3:
        Dialog.drawItemList(g, itemSlot, menuCursors[2], menuScroll, false, 0);
        // The use/equip box is drawn over the item list at (59,30), with the row from page 3's
        // cursor.
        Dialog.drawActionBox(g, 59, 30, menuCursors[3]);
        return;
      case 4:
        Dialog.drawPanel(g, 27, 20, 70, 80);
        // Sets a full-screen clip so the entries are not cut by an earlier clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16777215);
        for (i = 0; i < 4; i++) {
          g.drawString(systemMenuItems[i], 39, 27 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(16777045);
        g.drawString(systemMenuItems[menuCursors[4]], 39, 27 + menuCursors[4] * 16, Graphics.TOP | Graphics.LEFT);
        Dialog.drawCursor(g, 32, 27 + 16 * menuCursors[4]);
        break;
        case 50:
        Dialog.drawPanel(g, 10, 40, 80, 60);
        g.setColor(16777215);
        // Shows the skill's 8 MP cost next to the current MP.
        g.drawString("8/" + Role.savedRoles[0].mp, 35, 45, Graphics.TOP | Graphics.LEFT);
        g.drawString(skillName, 28, 55, Graphics.TOP | Graphics.LEFT);
        Dialog.drawCursor(g, 13, 55);
        return;
      case 100:
        // The notices redraw the item list behind a panel holding message 0 plus message 1
        // ("cannot use") or message 2 ("cannot equip").
        Dialog.drawItemList(g, itemSlot, menuCursors[2], menuScroll, false, 0);
        Dialog.drawPanel(g, 20, 50, 88, 50);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16777045);
        g.drawString(itemMessages[0], screenWidth / 2, 59, Graphics.TOP | Graphics.HCENTER);
        g.drawString(itemMessages[1], screenWidth / 2, 75, Graphics.TOP | Graphics.HCENTER);
        return;
      case 101:
        Dialog.drawItemList(g, itemSlot, menuCursors[2], menuScroll, false, 0);
        Dialog.drawPanel(g, 20, 50, 88, 50);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16777045);
        g.drawString(itemMessages[0], screenWidth / 2, 59, Graphics.TOP | Graphics.HCENTER);
        g.drawString(itemMessages[2], screenWidth / 2, 75, Graphics.TOP | Graphics.HCENTER);
        return;
    }
  }

  /**
   * Frees map and resource data and reloads the title background, whose failure leaves the title
   * without it, then resets saved roles, script variables and item counts so a new game starts
   * empty.
   */
  public static final void returnToTitle()
  {
    TileMap.tileImage = null;
    TileMap.tiles = null;
    GameSaver.resourceData = null;
    GameSaver.resourceIndex = null;
    GameSaver.resourceText = null;
    System.gc();
    try
    {
      GameSaver.menuImage = Image.createImage("/menu.png");
    }
    catch (Exception ignored)
    {
    }

    menuOpen = false;
    gameState = 4;

    Role.savedCount = 0;
    for (int i = 0; i < ScriptInterpreter.varCount; i++) {
      ScriptInterpreter.vars[i] = 0;
    }
    for (int i = 0; i < Item.slotCounts.length; i++) {
      Item.slotCounts[i] = 0;
    }
  }
}
