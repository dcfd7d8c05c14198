/*
 * Holds one map character's stats, sprite-sheet framing and movement flags, and keeps a static
 * registry of up to 50 roles that the game loop drives. addRole creates a role and loadScript
 * feeds each key=value line of its resource to setProperty; configure then places it on a tile
 * centre. Each frame updateAll runs update on active roles: pick a random direction, set facing,
 * move with map clamping, undo tile collisions, resolve role contacts through hit scripts, then
 * recompute the frame. collectVisible fills visibleRoles sorted by posY for drawAll. savedRoles
 * keeps up to four roles across clearAll so restoreSaved can put them back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Role {

	/*角色属性基本相同,只是行坐标,地图脚本,以及动画效果可以设置*/
	public int hp = 1, mp, maxHp = 1, maxMp = 1, attack, defense, level = 1, exp, money;
	/**
	 * nextLevelExp is the threshold addExp compares against. It grows by half after each level.
	 */
	public int nextLevelExp = 100, dropExp = 1, dropMoney = 0;
	public int itemListId = -1;
	public int attackBonus=0, defenseBonus=0, weaponId=-1, armorId=-1, shoesId=-1;

	public Image image;
	/**
	 * The script fields use the literal string "null" to mean no script, and callers compare
	 * against that text.
	 */
	public String name, displayName, hitPlayerScript = "null", keyActionScript = "null", deadScript = "null", sourcePath;
	public boolean canSelfMove, movingLeft, movingRight, movingUp, movingDown, active;
	/**
	 * posX and posY are the pixel centre of the role's tile box, as configure places them. facing
	 * is 0 down, 1 left, 2 up, 3 right, matching updateFacing.
	 */
	public int facing, animateKind, moveStep = 1, height, width, posX, posY, tileX, tileY;
	/**
	 * These are computed by updateFrame: clipX/clipY give the on-screen frame rectangle, and
	 * drawX/drawY place the whole sheet so the chosen frame falls inside it.
	 */
	public int clipX, clipY, drawX, drawY;
	/**
	 * lastTileX and lastTileY let updateTile detect a tile change. animFrame cycles 0 to 3.
	 */
	private int lastTileX, lastTileY, animFrame;
	/**
	 * moveTimer counts updates toward moveDuration in pickRandomMove.
	 */
	private int halfWidth, moveTimer, moveDuration;

	/**
	 * Slots 0 to roleCount-1 must be non-null. addRole writes at roleCount, so at most 50 roles
	 * fit.
	 */
	public static Role[] roles = new Role[50];
	public static int roleCount = 0;
	public static Role[] visibleRoles = new Role[50];
	private static int visibleCount;
	public static Role[] savedRoles = new Role[4];
	public static int savedCount;

	/*读取角色脚本,按行(\r\n 分隔)解析属性*/
	public final void loadScript(String script) {
		this.sourcePath = script;
		// The bytes are decoded with the platform default charset.
		byte[] data = GameSaver.getEntry(script);
		String text = new String(data);
		char[] lineEnd = {'\r', '\n'};
		String separator = new String(lineEnd);
		int end;
		// Every line, including the last, must end in CRLF. Otherwise indexOf returns -1 and
		// substring throws.
		for (int start = 0; start < text.length(); start = end + separator.length()) {
			end = text.indexOf(separator, start);
			parseLine(text.substring(start, end));
		}
	}

	/*解析 key=value 形式的一行*/
	private void parseLine(String line) {
		int eq;
		// Splitting at the first '=' lets values contain '='. Lines without it are ignored.
		if ((eq = line.indexOf('=')) == -1) {
			return;
		}
		setProperty(line.substring(0, eq), line.substring(eq + 1));
	}

	/*按属性名设置属性值*/
	public final void setProperty(String key, String value) {
		if (key.equals("deadScript")) {
			deadScript = value;
			return;
		}
		if (key.equals("img")) {
			Role role;
			// loadScript sets sourcePath before parsing, so this loop can find another registered
			// role loaded from the same script and share its image. That way each script's image
			// loads once.
			for (int i = 0; i < roleCount; i++) {
				role = roles[i];
				if (role != this && role.sourcePath.equals(sourcePath)) {
					image = role.image;
					return;
				}
			}
			image = GameSaver.getImage(value);
			return;
		}
		if (key.equals("height")) {
			height = Integer.parseInt(value);
			return;
		}
		if (key.equals("width")) {
			width = Integer.parseInt(value);
			// This uses integer halving: a width of 25 gives 12.
			halfWidth = (width / 2);
			return;
		}
		if (key.equals("animateKind")) {
			animateKind = Integer.parseInt(value);
			return;
		}
		if (key.equals("moveStep")) {
			moveStep = Integer.parseInt(value);
			return;
		}
		if (key.equals("dropMoney")) {
			dropMoney = Integer.parseInt(value);
			return;
		}
		if (key.equals("hitPlayerScript")) {
			hitPlayerScript = value;
			return;
		}
		if (key.equals("keyActionScript")) {
			keyActionScript = value;
			return;
		}
		if (key.equals("roleName")) {
			name = value;
			return;
		}
		if (key.equals("showName")) {
			displayName = value;
			return;
		}
		if (key.equals("active")) {
			// Any value other than "1" leaves the role inactive.
			active = false;
			if (value.equals("1")) {
				active = true;
			}
			return;
		}
		if (key.equals("canSelfMove")) {
			canSelfMove = false;
			clearDirections();
			if (value.equals("1")) {
				canSelfMove = true;
			}
			return;
		}
		if (key.equals("hp")) {
			hp = Integer.parseInt(value);
			return;
		}
		if (key.equals("maxHp")) {
			maxHp = Integer.parseInt(value);
			hp = maxHp;
			return;
		}
		if (key.equals("mp")) {
			mp = Integer.parseInt(value);
			return;
		}
		if (key.equals("maxMp")) {
			maxMp = Integer.parseInt(value);
			mp = maxMp;
			return;
		}
		if (key.equals("at")) {
			attack = Integer.parseInt(value);
			return;
		}
		if (key.equals("df")) {
			defense = Integer.parseInt(value);
			return;
		}
		if (key.equals("level")) {
			level = Integer.parseInt(value);
			return;
		}
		if (key.equals("exp")) {
			exp = Integer.parseInt(value);
			return;
		}
		if (key.equals("nLExp")) {
			nextLevelExp = Integer.parseInt(value);
			return;
		}
		if (key.equals("dropExp")) {
			dropExp = Integer.parseInt(value);
			return;
		}
		if (key.equals("itemListId")) {
			itemListId = Integer.parseInt(value);
			return;
		}
		if (key.equals("money")) {
			money = Integer.parseInt(value);
			return;
		}
		if (key.equals("face")) {
			facing = Integer.parseInt(value);
			// This uses the posX, posY, height, width and animateKind read so far, so those lines
			// should come before "face".
			updateFrame(facing, false);
			return;
		}
	}

	/*更新帧显示,根据朝向与动画类型计算绘制与裁剪位置*/
	public final void updateFrame(int facing, boolean isMoving) {
		int facingIndex = directionToFrame(facing);
		switch (animateKind) {
		case 0:/*静态角色,包括固定动画不动*/
			drawX = (posX - halfWidth);
			drawY = (posY - height + (TileMap.tileHeight / 2));
			clipX = (posX - halfWidth);
			clipY = (posY - height + TileMap.tileHeight / 2);
			return;
		case 1:/*同时四个方向动画*/
			animFrame = ((animFrame + 1) % 4);
			drawX = (posX - halfWidth);
			drawY = (posY - height - facingIndex * height + (TileMap.tileHeight / 2));
			clipX = (posX - halfWidth);
			clipY = (posY - height + TileMap.tileHeight / 2);
			// While moving, frames 0 and 1 shift the sheet left by one width to show the second
			// column, so the walk pose alternates every two updates.
			if ((isMoving) && (animFrame < 2)) {
				drawX -= width;
			}
			break;
		case 2:/*同时四个方向动画,整体上下偏移*/
			animFrame = ((animFrame + 1) % 4);
			int yOffset = 0;
			// Kind 2 has no second column. Instead it raises the sprite by one pixel on frames 0
			// and 1 to bob.
			if (animFrame < 2) {
				yOffset = -1;
			}
			drawX = (posX - halfWidth);
			drawY = (posY - height - facingIndex * height + (TileMap.tileHeight / 2) + yOffset);
			clipX = (posX - halfWidth);
			clipY = (posY - height + TileMap.tileHeight / 2 + yOffset);
			return;
		default:
			break;
		}
	}

	/*朝向转换为图片中的帧行*/
	private static int directionToFrame(int direction) {
		if (direction == 0) {
			return 2;
		}
		if (direction == 1) {
			return 3;
		}
		if (direction == 2) {
			return 0;
		}
		return 1;
	}

	/*每桢更新,包括自行移动标记,自身移动,地图碰撞,角色碰撞检测,帧显示*/
	public final void update() {
		// The order matters: directions are chosen before facing and moving, and the position is
		// corrected against tiles before role contacts are tested.
		if (canSelfMove) {
			pickRandomMove();
		}
		updateFacing();
		move();
		resolveTileCollision();
		checkRoleCollisions();
		if ((movingDown) || (movingLeft) || (movingRight) || (movingUp)) {
			updateFrame(facing, true);
		}
	}

	/*设置角色朝向*/
	public final void updateFacing() {
		// When several flags are set, the later checks win: right over up over left over down.
		if (movingDown) {
			facing = 0;
		}
		if (movingLeft) {
			facing = 1;
		}
		if (movingUp) {
			facing = 2;
		}
		if (movingRight) {
			facing = 3;
		}
	}

	/*按移动步长移动*/
	public final void move() {
		moveBy(moveStep);
	}

	/**
	 * Two flags move diagonally. The result is clamped to 1 through map pixels minus 2, so with 20
	 * tiles of 16 pixels posX stays in 1 to 318.
	 */
	public final void moveBy(int step) {
		if (movingDown) {
			posY += step;
		}
		if (movingLeft) {
			posX -= step;
		}
		if (movingUp) {
			posY -= step;
		}
		if (movingRight) {
			posX += step;
		}
		if (posX < 1) {
			posX = 1;
		}
		if (posX > TileMap.mapWidth * TileMap.tileWidth - 2) {
			posX = (TileMap.mapWidth * TileMap.tileWidth - 2);
		}
		if (posY < 1) {
			posY = 1;
		}
		if (posY > TileMap.mapHeight * TileMap.tileHeight - 2) {
			posY = (TileMap.mapHeight * TileMap.tileHeight - 2);
		}
	}

	/*更新所在格子,触发地图脚本事件*/
	public final void updateTile() {
		this.tileX = (posX / TileMap.tileWidth);
		this.tileY = (posY / TileMap.tileHeight);
		// On a tile change, event kind 3 fires on the old tile, kind 4 on the new, then kind 5 on
		// both, with false for the old and true for the new. Kind 2 fires on the current tile on
		// every call.
		if ((tileX !=lastTileX) || (tileY != lastTileY)) {
			TileMap.triggerEvent(lastTileX, lastTileY, 3, this, false);
			TileMap.triggerEvent(tileX, tileY, 4, this, true);
			TileMap.triggerEvent(lastTileX, lastTileY, 5, this, false);
			TileMap.triggerEvent(tileX, tileY, 5, this, true);
		}
		TileMap.triggerEvent(tileX, tileY, 2, this, true);
		this.lastTileX = tileX;
		this.lastTileY = tileY;
	}

	/*根据移动持续时间判断，实现角色无寻路系统下的自行移动*/
	public final void pickRandomMove() {
		moveTimer += 1;
		if (moveTimer > moveDuration) {
			movingDown = false;
			movingLeft = false;
			movingRight = false;
			movingUp = false;
			this.moveTimer = 0;
			// nextInt() % 50 lies in -49 to 49, so the duration is 0 to 49. The chosen direction
			// is held until moveTimer passes it.
			this.moveDuration = (Math.abs(GameSaver.random.nextInt() % 50));
			// Exactly one direction flag gets set from r in 0 to 3.
			int r = (Math.abs(GameSaver.random.nextInt() % 4));
			if (r == 0) {
				movingDown = true;
			}
			if (r == 1) {
				movingLeft = true;
			}
			if (r == 2) {
				movingRight = true;
			}
			if (r == 3) {
				movingUp = true;
			}
		}
	}

	/*角色移动停止*/
	public final void stopAll() {
		movingDown = false;
		movingLeft = false;
		movingRight = false;
		movingUp = false;
		// Unlike clearDirections, this also stops random wandering.
		canSelfMove = false;
	}

	public final void draw(Graphics g) {
		if (active) {
			// The clip stays set on g afterward, so later drawing must set its own.
			g.setClip(clipX, clipY, width, height);
			// The clip limits drawing to one frame of the sheet.
			g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/*与地图阻挡的碰撞处理,并在通道旁微调位置*/
	public final void resolveTileCollision()
	   {
	     int halfW = TileMap.tileWidth / 2;
	     int halfH = TileMap.tileHeight / 2;

	     // This tests the four corners of a tile-sized box around the centre. The -1 keeps the
	     // right and bottom corners inside the box.
	     if (!(TileMap.isSolidAtPixel(posX - halfW, posY + halfH - 1)
	    		 || TileMap.isSolidAtPixel(posX + halfW - 1, posY + halfH - 1)
	    		 || TileMap.isSolidAtPixel(posX - halfW, posY - halfH)
	    		 || TileMap.isSolidAtPixel(posX + halfW - 1, posY - halfH))) {
	       return;
	     }

	     int cellX = posX / TileMap.tileWidth;
	     int cellY = posY / TileMap.tileHeight;
	     // The moving axis snaps back to the centre of the current cell. The cell was computed
	     // before snapping, and snapping stays inside that cell.
	     if ((this.movingDown) || (this.movingUp)) {
	       this.posY = (cellY * TileMap.tileHeight + halfH);
	    }
	    if ((this.movingLeft) || (this.movingRight)) {
	       this.posX = (cellX * TileMap.tileWidth + halfW);
	     }

	     int offsetRight = 0;
	     int offsetTop = 0;
	     // Offsets push the cross axis one pixel toward the cell centre. With tileWidth 16 and
	     // posX 37, 37 % 16 = 5 < 8, so offsetRight is 1.
	     if (this.posX % TileMap.tileWidth > halfW) {
	       offsetRight = -1;
	     }
	     if (this.posY % TileMap.tileHeight > halfH) {
	       offsetTop = -1;
	     }
	     if (this.posX % TileMap.tileWidth < halfW) {
	       offsetRight = 1;
	     }
	     if (this.posY % TileMap.tileHeight < halfH) {
	       offsetTop = 1;
	     }

	     // The nudge only applies when the next cell ahead is open, so a role slightly off-line
	     // slides into a corridor opening.
	     if (this.movingDown) {
	       if (!TileMap.isSolidAt(cellX, cellY + 1)) {
	         posX += offsetRight;
	       }
	     }
	     if (this.movingRight) {
	       if (!TileMap.isSolidAt(cellX + 1, cellY)) {
	         posY += offsetTop;
	       }
	     }
	     if (this.movingUp) {
	       if (!TileMap.isSolidAt(cellX, cellY - 1)) {
	         posX += offsetRight;
	       }
	     }
	     if (this.movingLeft) {
	       if (!TileMap.isSolidAt(cellX - 1, cellY)) {
	         posY += offsetTop;
	       }
	     }
	   }

	/*角色碰撞互动,触发碰撞脚本*/
	public final void interactWith(Role interactObj) {
		// 碰撞后退回到对方相邻的位置
		if (movingDown) {
			// The mover is set to one tile away from the other role along each axis it is moving
			// on.
			posY = (interactObj.posY - TileMap.tileHeight);
		}
		if (movingLeft) {
			posX = (interactObj.posX + TileMap.tileWidth);
		}
		if (movingUp) {
			posY = (interactObj.posY + TileMap.tileHeight);
		}
		if (movingRight) {
			posX = (interactObj.posX - TileMap.tileWidth);
		}
		if ((interactObj == MainCanvas.player) || (!interactObj.hitPlayerScript.equals("null"))) {
			// Scripts run only while ScriptInterpreter.state is 0 or 4. In each script, the
			// non-player role is passed as the subject.
			if (ScriptInterpreter.state == 0 || ScriptInterpreter.state == 4) {
				if (this == MainCanvas.player) {
					ScriptInterpreter.runScript(interactObj.hitPlayerScript, 0, false, interactObj);
				}
				if (interactObj == MainCanvas.player) {
					ScriptInterpreter.runScript(hitPlayerScript, 0, false, this);
				}
			}
		}
	}

	/*清除移动方向*/
	public final void clearDirections() {
		movingDown = false;
		movingUp = false;
		movingLeft = false;
		movingRight = false;
	}

	/*检测角色碰撞*/
	public final void checkRoleCollisions() {
		for (int i = 0; i < roleCount; i++) {
			// Two roles touch when their centres are strictly less than one tile apart on both
			// axes. The identity equals skips self, and inactive roles are ignored.
			if ((!equals(roles[i])) && roles[i].active && posX > roles[i].posX - TileMap.tileWidth && posX < roles[i].posX + TileMap.tileWidth && posY > roles[i].posY - TileMap.tileHeight
					&& posY < roles[i].posY + TileMap.tileHeight) {
				interactWith(roles[i]);
			}
		}
	}

	/*激活当前朝向角色脚本*/
	public final void activateFacing() {
		// Only the one cell next to the role in its facing direction is checked. An out-of-map
		// target does nothing, and only the first matching role's script runs.
		int startCol = posX / TileMap.tileWidth;
		int startRow = posY / TileMap.tileHeight;
		int rowDelta = 0;
		int colDelta = 0;
		if (facing == 0) {
			rowDelta = 1;
		}
		if (facing == 1) {
			colDelta = -1;
		}
		if (facing == 2) {
			rowDelta = -1;
		}
		if (facing == 3) {
			colDelta = 1;
		}
		int targetCol = colDelta + startCol;
		int targetRow = rowDelta + startRow;
		if ((targetCol < 0) || (targetCol >= TileMap.mapWidth) || (targetRow < 0) || (targetRow >= TileMap.mapHeight)) {
			return;
		}
		for (int i = 0; i < roleCount; i++) {
			if ((!roles[i].equals(this)) && (roles[i].active) && (roles[i].posX / TileMap.tileWidth == targetCol)
					&& (roles[i].posY / TileMap.tileHeight == targetRow) && (!roles[i].keyActionScript.equals("null"))) {
				ScriptInterpreter.runScript(roles[i].keyActionScript, 0, false, roles[i]);
				return;
			}
		}
	}

	/*全体角色更新,每桢都会执行*/
	public static final void updateAll() {
		for (int i = 0; i < roleCount; i++) {
			if (roles[i].active) {
				roles[i].update();
			}
		}
	}

	/*添加角色,加载角色脚本并保存脚本路径与角色名称*/
	public static final void addRole(String script, String roleName) {
		// Registering the slot before loadScript lets the img lookup run. roleCount is incremented
		// only afterward, so the new role is excluded from that search.
		roles[roleCount] = new Role();
		roles[roleCount].loadScript(script);
		roles[roleCount].sourcePath = script;
		// The given roleName replaces any roleName key from the script, so findIndex finds roles
		// by this argument.
		roles[roleCount].name = roleName;
		roleCount += 1;
		GameSaver.logFreeMemory();
	}

	/*添加保存角色,用于对象的重复使用*/
	public static final void addSavedRole(String script, String roleName) {
		addRole(script, roleName);
		// The same object is kept in both arrays. savedRoles holds four, so savedCount must stay
		// below 4.
		savedRoles[savedCount] = roles[roleCount - 1];
		savedCount += 1;
	}

	/*清空所有的角色*/
	public static final void clearAll() {
		// savedRoles is untouched, so saved roles survive for restoreSaved.
		for (int i = 0; i < 50; i++) {
			roles[i] = null;
		}
		for (int i = 0; i < visibleCount; i++) {
			visibleRoles[i] = null;
		}
		visibleCount = 0;
		roleCount = 0;
	}

	/*恢复保存角色,用于对象的重复使用*/
	public static final void restoreSaved() {
		// This writes from index 0 and adds savedCount to roleCount, so it lines up only when
		// roleCount is 0, as right after clearAll.
		for (int i = 0; i < savedCount; i++) {
			roles[i] = savedRoles[i];
			roleCount += 1;
		}
	}

	/*设置角色参数/行*/
	public static final void configure(String roleName, int tileX, int tileY, int face, boolean active, boolean canSelfMove, String hit, String key, String nameDisplay) {
		int index = findIndex(roleName);
		if (index == -1) {
			return;
		}
		// With tileX 3 and tileWidth 16, posX becomes 56, the tile centre.
		roles[index].posX = (tileX * TileMap.tileWidth + TileMap.tileWidth / 2);
		roles[index].posY = (tileY * TileMap.tileHeight + TileMap.tileHeight / 2);
		roles[index].facing = face;
		roles[index].active = active;
		roles[index].canSelfMove = canSelfMove;
		roles[index].hitPlayerScript = hit;
		roles[index].keyActionScript = key;
		roles[index].displayName = nameDisplay;
		roles[index].updateFrame(roles[index].facing, false);
	}

	public static final int findIndex(String name) {
		// This returns the first role with that name, or -1.
		for (int i = 0; i < roleCount; i++) {
			if (name.equals(roles[i].name)) {
				return i;
			}
		}
		return -1;
	}

	public static final void drawAll(Graphics g) {
		for (int i = 0; i < visibleCount; i++) {
			visibleRoles[i].draw(g);
		}
	}

	public static final void setPlayer(String roleName) {
		// The name must be registered: findIndex's -1 would index roles[-1] and throw.
		MainCanvas.player = roles[findIndex(roleName)];
		MainCanvas.player.stopAll();
		MainCanvas.player.tileX = (MainCanvas.player.posX / TileMap.tileWidth);
		MainCanvas.player.tileY = (MainCanvas.player.posY / TileMap.tileHeight);
		// Seeding the last tile stops the player's first updateTile from firing tile-change
		// events.
		MainCanvas.player.lastTileX = MainCanvas.player.tileX;
		MainCanvas.player.lastTileY = MainCanvas.player.tileY;
	}

	/*收集可见角色,填充在visibleRoles,并按纵坐标排序*/
	public static final void collectVisible() {
		visibleCount = 0;
		Role role;
		for (int i = 0; i < roleCount; i++) {
			role = roles[i];
			// The window is the screen widened by half a sprite width sideways. Example: cameraX
			// 100, halfWidth 12, screenWidth 176 accepts posX from 89 to 287.
			if ((role.active) && 
				(role.posX > MainCanvas.cameraX - role.halfWidth)
				&& (role.posX < MainCanvas.cameraX + role.halfWidth + MainCanvas.screenWidth) 
				&& (role.posY > MainCanvas.cameraY - TileMap.tileHeight / 2)
				&& (role.posY < MainCanvas.cameraY + role.height + MainCanvas.screenHeight)) 
			{
				visibleRoles[visibleCount] = role;
				visibleCount +=1;
			}
		}
		// This swap sort orders by ascending posY, so drawAll paints roles lower on screen last,
		// over those above. Equal posY keeps no fixed order.
		for(int i = 0; i < visibleCount; i++)
		{
		  for(int j = i; j < visibleCount; j++)
		  {
		    if(visibleRoles[j].posY < visibleRoles[i].posY)
		    {
		      Role tmp = visibleRoles[i];
		      visibleRoles[i] = visibleRoles[j];
		      visibleRoles[j] = tmp;
		    }
		  }
		}
	}
	
	public final boolean addExp(int value)
	  {
	    exp += value;
	    if(exp < nextLevelExp) return false;
	    // Each pass raises one level, scales stats by truncating percentages and raises the
	    // threshold by half. Example: exp 90 plus 30 reaches 120 against 100, giving exp 20, next
	    // 150 and maxHp 50 to 55. Small stats stall: 5*110/100 stays 5. nextLevelExp must be
	    // positive, because at 0 the loop never ends.
	    for(; exp >= nextLevelExp; level++)
	    {
	      maxHp = maxHp*110/100;
	      maxMp = maxMp*105/100;
	      attack = attack*110/100;
	      defense = defense*110/100;
	      hp = maxHp;
	      mp = maxMp;
	      exp -= nextLevelExp;
	      nextLevelExp = nextLevelExp*150/100;
	    }
	    return true;
	  }
}
