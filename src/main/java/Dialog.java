/*
 * Shows a two-line scrolling speech box along the bottom of the screen and draws the game's framed
 * panels: an item list, a yes/no choice, a use/equip action box, a centred message and a status
 * sheet. showUnit or showText loads text and resets scrolling, paint draws the current page, and
 * advancePage moves on two lines and clears active once the text runs out. Every panel is drawn by
 * drawPanel, using corner images loaded once in the static initializer. drawStatus only reads what
 * the last updateStats stored, and both paint and drawMessage page by the shared lineCount that
 * each split sets.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog
{
	public static final void showUnit(int roleIndex, String text)
	{
		// Splitting at 10 characters also overwrites lineCount, so paint and advancePage page
		// through this text.
		active = true;
		unitIndex = roleIndex;
		lines = splitText(text, 10);
		// The role's index is kept so paint can draw its portrait next to the title.
		title = Role.roles[unitIndex].displayName;
		scrollPos = 0;
	}
	public static final void showText(String name, String text)
	{
		active = true;
		// The value -1 makes paint skip the portrait block.
		unitIndex = -1;
		lines = splitText(text, 10);
		title = name;
		scrollPos = 0;
	}
	public static final void paint(Graphics g)
	{
		// Undoes any translation left on g so every coordinate below is an absolute screen
		// position.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		//绘制头像
		if(unitIndex != -1)
		{
			// The portrait sits in a 16x16 box at x 4, 50 pixels above the bottom, and the clip
			// trims the role image to that box.
			g.setClip(4, MainCanvas.screenHeight - 50, 16, 16);
			g.setColor(255, 255, 255);
			g.fillRect(4, MainCanvas.screenHeight - 50, 16, 16);
			// With animateKind 0 the image top meets the box top; otherwise the image is moved up
			// by twice the role height, so a lower region of it falls inside the clip.
			if(Role.roles[unitIndex].animateKind == 0)
				g.drawImage(Role.roles[unitIndex].image, 5, MainCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(Role.roles[unitIndex].image, 5, MainCanvas.screenHeight - 50 - Role.roles[unitIndex].height * 2, Graphics.TOP | Graphics.LEFT);
			// A 15x15 drawRect covers 16 pixels, so the outline matches the filled box.
			g.setColor(0, 0, 0);
			g.drawRect(4, MainCanvas.screenHeight - 50, 15, 15);
		}
		//绘制标题和文字
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// The title is drawn in brown at four one-pixel offsets around x 25 and then in white on
		// top, giving outlined text.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(150, 80, 20);
		g.drawString(title, 26, MainCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
		g.drawString(title, 24, MainCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
		g.drawString(title, 25, MainCanvas.screenHeight - 50 + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(title, 25, MainCanvas.screenHeight - 50 - 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(title, 25, MainCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
		
		// Same outline method for the body: black at four offsets, then white at the true
		// position.
		g.setColor(0, 0, 0);
		drawLines(g, 1, 0);
		drawLines(g, 0, 1);
		drawLines(g, -1, 0);
		drawLines(g, 0, -1);
		g.setColor(255, 255, 255);
		drawLines(g, 0, 0);
	}
	private static void drawLines(Graphics g, int ofx, int ofy)
	{
		// A page shows the line at scrollPos 32 pixels above the bottom and the next one 16 pixels
		// above it; the second is skipped when it would pass lineCount.
		g.drawString(lines[scrollPos], 4 + ofx, MainCanvas.screenHeight - 32 + ofy, Graphics.TOP | Graphics.LEFT);
		if(scrollPos + 1 < lineCount)
		{
			g.drawString(lines[scrollPos + 1], 4 + ofx, MainCanvas.screenHeight - 16 + ofy, Graphics.TOP | Graphics.LEFT);
		}
		
	}
	/**
	 * lineCount is one field shared by the dialog and message text, so the last split sets it for
	 * both. Example: 23 characters at 10 per line gives (23+9)/10 = 3 lines of 10, 10 and 3. Empty
	 * text gives 0 lines, and lines[-1] then throws.
	 */
	private static String[] splitText(String text, int maxChars)
	{
		lineCount = (text.length() + maxChars - 1) / maxChars;
		String lines[] = new String[lineCount];
		for(int i = 0;i < lineCount - 1;i ++)
		{
			lines[i] = text.substring(i * maxChars, i * maxChars + maxChars);
		}
		lines[lineCount - 1] = text.substring((lineCount - 1) * maxChars);
		return lines;
	}
	public static final boolean advancePage()
	{
		// Example with 3 lines: the first call moves scrollPos to 2 and returns false, the second
		// to 4, which clears active and returns true.
		scrollPos += 2;
		if(scrollPos >= lineCount)
		{
			active = false;
			return true;
		}
		return false;
	}
	public static final void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		// Resets translation and clip so the panel is placed in screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// The four corners go clockwise from top-left; the polygon goes through DirectUtils
		// because it takes an ARGB colour, and alpha 0xAA gives a see-through black fill.
		ptx[0] = x;
		ptx[1] = x + width;
		ptx[3] = x;
		ptx[2] = x + width;
		pty[0] = y;
		pty[3] = y + height;
		pty[1] = y;
		pty[2] = y + height;
		DirectUtils.getDirectGraphics(g).fillPolygon(ptx, 0, pty, 0, 4, 0xAA000000);
		// Three frames set 1, 2 and 3 pixels inside the edge shade from gold to brown, then a
		// black rectangle outlines the outer edge.
		g.setColor(255, 187, 51);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(170, 130, 0);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(102, 51, 17);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(0, 0, 0);
		g.drawRect(x, y, width, height);
		// Each corner image is anchored to its own corner so it sits flush over the frame.
		g.drawImage(cornerImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cornerImages[1], x + width, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(cornerImages[2], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(cornerImages[3], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
	}
	public static final void drawItemList(Graphics g, int slot, int selected, int top, boolean cursor, int type)
	{
		// Fixed 120x105 panel: the description of the selected item at y 21, then five rows from y
		// 38, 16 pixels apart, starting at entry top.
		drawPanel(g, 5, 16, 120, 105);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		// Skips the description when selected is past the slot's entries, such as on an empty
		// slot.
		if(selected < Item.slotCounts[slot])
		{
			g.drawString(Item.getItemAt(slot, selected).description, 12, 21, Graphics.TOP | Graphics.LEFT);
		}
		for(int i = 0;i < 5;i ++)
		{
			if(top + i < Item.slotCounts[slot])
			{
				// Every type except 1 shows the name with its count, for example "Herb x3"; type 1
				// shows the name alone and puts the price on the right.
				if(type != 1)
					g.drawString(new StringBuffer().append(Item.getItemAt(slot, top + i).name).append(" x").append(Item.getCountAt(slot, top + i)).toString(), 19, 38 + i * 16, Graphics.TOP | Graphics.LEFT);
				else
					g.drawString(Item.getItemAt(slot, top + i).name, 19, 38 + i * 16, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Type 1 right-aligns each row's full price at x 120.
		if(type == 1)
		{
			for(int i = 0;i < 5;i ++)
			{
				if(top + i < Item.slotCounts[slot])
				{
					g.drawString(new StringBuffer().append(Item.getItemAt(slot, top + i).price).append("元").toString(), 120, 38 + i * 16, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
		// Type 2 shows half the price, rounded down by integer division, so 15 shows as 7.
		if(type == 2)
		{
			for(int i = 0;i < 5;i ++)
			{
				if(top + i < Item.slotCounts[slot])
				{
					g.drawString(new StringBuffer().append(Item.getItemAt(slot, top + i).price / 2).append("元").toString(), 120, 38 + i * 16, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
		// The selected row is drawn again in yellow over its white text; its y comes from selected
		// - top, so it lands inside the panel only when selected lies in top to top + 4.
		g.setColor(255, 255, 85);
		if(selected < Item.slotCounts[slot])
			g.drawString(Item.getItemAt(slot, selected).name, 19, 38 + (selected - top) * 16, Graphics.TOP | Graphics.LEFT);
		//光标
		if(cursor)
			drawCursor(g, 8, 38 + (selected - top) * 16);
	}
	public static final void drawCursor(Graphics g, int x, int y)
	{
		g.drawImage(GameSaver.cursorImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	public static final void drawChoiceBox(Graphics g, String message, int x, int y, int index)
	{
		// A 64x59 panel: the message at the top, then choice rows at y + 23 and y + 39.
		drawPanel(g, x, y, 64, 59);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		g.drawString(message, x + 7, y + 7, Graphics.TOP | Graphics.LEFT);
		g.drawString(choices[0], x + 16, y + 23, Graphics.TOP | Graphics.LEFT);
		g.drawString(choices[1], x + 16, y + 39, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 85);
		// index selects the highlighted row and the cursor row, and must be 0 or 1 for choices.
		g.drawString(choices[index], x + 16, y + 23 + 16 * index, Graphics.TOP | Graphics.LEFT);
		drawCursor(g, x + 6, y + 23 + index * 16);
	}
	public static final void drawActionBox(Graphics g, int x, int y, int index)
	{
		// A 44x45 panel holding two rows 16 pixels apart; index 0 or 1 picks the highlighted
		// action.
		drawPanel(g, x, y, 44, 45);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		g.drawString(actions[0], x + 10, y + 10, Graphics.TOP | Graphics.LEFT);
		g.drawString(actions[1], x + 10, y + 26, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 85);
		g.drawString(actions[index], x + 10, y + 10 + 16 * index, Graphics.TOP | Graphics.LEFT);
		drawCursor(g, x + 5, y + 10 + index * 16);
	}
	public static final void setMessage(String text)
	{
		// Splits at 8 characters and sets lineCount, which drawMessage then reads; this also
		// changes the page count paint and advancePage use.
		messageLines = splitText(text, 8);
	}
	public static final void drawMessage(Graphics g)
	{
		// Relies on lineCount from the latest setMessage. The panel is centred on y 65; for 2 lines
		// it starts at 34 and is 62 high.
		drawPanel(g, 10, 50 - lineCount * 8, 108, 30 + lineCount * 16);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 85);
		// Text starts at y 59 - lineCount * 8, nine pixels below the panel's top edge.
		for(int i = 0;i < lineCount;i ++)
		{
			g.drawString(messageLines[i], 17, 59 - lineCount * 8 + i * 16, Graphics.TOP | Graphics.LEFT);
		}
	}
	public static final void updateStats(Role r)
	{
		// Each entry is its label followed by the value; drawStatus only reads these, so
		// updateStats must run first and again after any change.
		Dialog.statLines[0] = new StringBuffer().append(statLabels[0]).append(r.displayName).toString();
		Dialog.statLines[1] = new StringBuffer().append(statLabels[1]).append(r.level).toString();
		Dialog.statLines[2] = new StringBuffer().append(statLabels[2]).append(r.money).toString();
		Dialog.statLines[3] = new StringBuffer().append(statLabels[3]).append(r.exp).append("/").append(r.nextLevelExp).toString();
		Dialog.statLines[4] = new StringBuffer().append(statLabels[4]).append(r.hp).append("/").append(r.maxHp).toString();
		Dialog.statLines[5] = new StringBuffer().append(statLabels[5]).append(r.mp).append("/").append(r.maxMp).toString();
		// weaponId, armorId and shoesId are item indexes, with -1 meaning none.
		if(r.weaponId != -1)
			Dialog.statLines[6] = new StringBuffer().append(statLabels[6]).append(Item.items[r.weaponId].name).toString();
		else
			Dialog.statLines[6] = new StringBuffer().append(statLabels[6]).append("无").toString();
		if(r.armorId != -1)
			Dialog.statLines[7] = new StringBuffer().append(statLabels[7]).append(Item.items[r.armorId].name).toString();
		else
			Dialog.statLines[7] = new StringBuffer().append(statLabels[7]).append("无").toString();
		if(r.shoesId != -1)
			Dialog.statLines[8] = new StringBuffer().append(statLabels[8]).append(Item.items[r.shoesId].name).toString();
		else
			Dialog.statLines[8] = new StringBuffer().append(statLabels[8]).append("无").toString();
		// Attack and defense show base and bonus apart, such as 12+3.
		Dialog.statLines[9] = new StringBuffer().append(statLabels[9]).append(r.attack).append("+").append(r.attackBonus).toString();
		Dialog.statLines[10] = new StringBuffer().append(statLabels[10]).append(r.defense).append("+").append(r.defenseBonus).toString();
	}
	public static final void drawStatus(Graphics g, int scroll)
	{
		// A 127x127 panel with seven rows from y 7; scroll is the first entry shown, so with 11
		// entries scroll 4 shows the last seven.
		drawPanel(g, 0, 0, 127, 127);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		for(int i = 0;i < 7;i ++)
		{
			if(scroll + i < statLines.length)
				g.drawString(statLines[scroll + i], 7, 7 + i * 16, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Row texts for drawChoiceBox, chosen by index 0 or 1.
	 */
	private static String[] choices = {"是", "否"};
	/**
	 * Row texts for drawActionBox, chosen by index 0 or 1.
	 */
	private static String[] actions = {"使用", "装备"};
	/**
	 * Labels in the order updateStats fills statLines.
	 */
	private static String[] statLabels =
	{
		"姓名:", "等级:", "金钱:", "经验值:",
		"生命:", "精力:", "武器:", "防具:",
		"鞋:", "攻击力:", "防御力:"
	};
	/**
	 * Sized from statLabels, giving one line per label.
	 */
	private static String[] statLines = new String[statLabels.length];
	/**
	 * Top-left, top-right, bottom-left and bottom-right, in the order drawPanel draws them.
	 */
	private static Image[] cornerImages = new Image[4];
	/**
	 * Scratch arrays that drawPanel refills on every call.
	 */
	private static int[] ptx = new int[4];
	private static int[] pty = new int[4];
	/**
	 * Set by showUnit and showText, cleared by advancePage at the end of the text.
	 */
	public static boolean active = false;
	/**
	 * Role index for the portrait, or -1 for none.
	 */
	private static int unitIndex;
	private static String title;
	private static String[] lines;
	/**
	 * Set by every splitText call, for dialog text and message text alike.
	 */
	private static int lineCount = 0;
	/**
	 * Index of the first line on the current page, moved in steps of two.
	 */
	private static int scrollPos = 0;
	private static String[] messageLines;
	static
	{
		try
		{
			// Images are read from the resource root; any exception is caught, so images from the
			// failing one onward stay null.
			cornerImages[0] = Image.createImage("/tl.png");
			cornerImages[1] = Image.createImage("/tr.png");
			cornerImages[2] = Image.createImage("/bl.png");
			cornerImages[3] = Image.createImage("/br.png");
		}
		catch(Exception e)
		{
		}
	}
}
