/*
 * Keeps the game's shared images and pack contents, and saves and restores progress. loadResource
 * reads a pack into a text index and a data block; getEntry, getImage and getString look entries
 * up by name in that index, and TileMap.loadMap gets its map bytes and tile sheet this way.
 * saveGame writes the script variables, the main role, the other roles, the four tile layers and
 * the triggers into record 1 of the "save" store. loadGame reads the same sequence back in the
 * same order, rebuilding the world with a generated script before overwriting its fields.
 * saveSetup and loadSetup keep two option flags in a separate store.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameSaver {

	/**
	 * Shared handle used by every save and load method; each one opens it, uses record 1 and
	 * closes it again.
	 */
	public static RecordStore recordStore = null;

	/**
	 * Pack path and map name that saveGame writes first and that loadGame passes to LoadPak and
	 * LoadMap.
	 */
	public static String currentPak, currentMap;

	public static Image hpMpImage, cursorImage, menuImage;

	public static Random random = new Random();

	/**
	 * Header bytes of the loaded pack; before each entry name sit an int offset and an int length
	 * into resourceData.
	 */
	public static byte[] resourceIndex;
	public static byte[] resourceData;
	/**
	 * resourceIndex widened byte by byte to chars, searched by name in getEntry.
	 */
	public static String resourceText;

	/**
	 * Set to false when the static block cannot open an already existing "save" store.
	 */
	public static boolean recordStoreAvailable = true;

	static {
		// A missing image leaves its field null, because the error is swallowed.
		try {
			hpMpImage = Image.createImage("/hpmp.png");
			cursorImage = Image.createImage("/h.png");
			menuImage = Image.createImage("/menu.png");
		} catch (Exception e) {
		}
		try {
			// createIfNecessary is false, so this only checks for an existing save and never
			// creates one.
			recordStore = RecordStore.openRecordStore("save", false);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			recordStoreAvailable = false;
		}
	}

	/**
	 * Pack layout: int text length, int data length, the text bytes (the index), then the data.
	 * Resources are cleared first, so a failed read keeps only what was assigned before the error.
	 */
	public static final void loadResource(String s) {
		try {
			clearResource();
			DataInputStream in = new DataInputStream(
					"o".getClass().getResourceAsStream(s));
			int textLength = in.readInt();
			int dataLength = in.readInt();
			resourceIndex = new byte[textLength];
			in.readFully(resourceIndex);
			char chars[] = new char[textLength];
			// One char per byte, so a position found in resourceText is also a byte offset into
			// resourceIndex.
			for (int k = 0; k < textLength; k++)
				chars[k] = (char) resourceIndex[k];
			resourceText = new String(chars);
			resourceData = new byte[dataLength];
			in.readFully(resourceData);
			in.close();
		} catch (IOException e) {
			return;
		}
	}

	public static final void clearResource() {
		resourceIndex = null;
		resourceData = null;
		resourceText = null;
		// Dropping all three references and requesting collection lets the old pack be reclaimed
		// before the next one is allocated.
		System.gc();
	}

	public static final byte[] getEntry(String s) {
		// indexOf returns the first match anywhere in the text, so a name that also occurs inside
		// an earlier entry name resolves to that earlier entry; an absent name gives null.
		int i = resourceText.indexOf(s);
		if (i == -1)
			return null;
		else
			// offset and length of the entry are stored in the 8 bytes before its name
			return readBytes(readIntAt(i - 8), readIntAt(i - 4));
	}

	public static final Image getImage(String s) {
		byte[] data = getEntry(s);
		// Decodes the entry's bytes as an image, so the entry must exist.
		return Image.createImage(data, 0, data.length);
	}

	public static final String getString(String s) {
		try {
			// The entry bytes are decoded as UTF-8; an encoding error yields null.
			return new String(getEntry(s), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies length bytes starting at offset in resourceData; the whole range must lie inside the
	 * array.
	 */
	private static byte[] readBytes(int offset, int length) {
		byte bytes[] = new byte[length];
		for (int k = 0; k < length; k++)
			bytes[k] = resourceData[offset + k];

		return bytes;
	}

	/**
	 * Reads four index bytes as a big-endian int, first lifting signed bytes to 0..255, so 0x00
	 * 0x00 0x01 0xFF gives 256 + 255 = 511 rather than a negative sum.
	 */
	private static int readIntAt(int i) {
		int bytes[] = new int[4];
		for (int j = 0; j < 4; j++) {
			bytes[j] = resourceIndex[i + j];
			if (bytes[j] < 0)
				bytes[j] += 256;
		}

		return (bytes[0] << 24) + (bytes[1] << 16) + (bytes[2] << 8) + bytes[3];
	}

	/**
	 * Writes a fixed field sequence that loadGame reads back in exactly the same order and types,
	 * so any field added, removed or reordered here needs the same change there. Returns false if
	 * serialization or any record store step fails.
	 */
	public static final boolean saveGame() {
		byte data[] = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(GameSaver.currentPak);
			dos.writeUTF(GameSaver.currentMap);
			// Exactly varCount ints are written with no count prefix, so loading needs the same
			// varCount.
			for (int i = 0; i < ScriptInterpreter.varCount; i++) {
				dos.writeInt(ScriptInterpreter.vars[i]);
			}
			// The main role, savedRoles[0], comes first; loadGame turns these three strings into
			// its start-up script.
			dos.writeUTF(Role.savedRoles[0].sourcePath);
			dos.writeUTF(Role.savedRoles[0].name);
			dos.writeUTF(Role.savedRoles[0].displayName);
			dos.writeInt(Role.savedRoles[0].posX);
			dos.writeInt(Role.savedRoles[0].posY);
			dos.writeInt(Role.savedRoles[0].facing);
			dos.writeInt(Role.savedRoles[0].moveStep);
			dos.writeInt(Role.savedRoles[0].level);
			dos.writeInt(Role.savedRoles[0].exp);
			dos.writeInt(Role.savedRoles[0].nextLevelExp);

			dos.writeInt(Role.savedRoles[0].itemListId);
			dos.writeInt(Role.savedRoles[0].money);

			dos.writeInt(Role.savedRoles[0].weaponId);
			dos.writeInt(Role.savedRoles[0].armorId);
			dos.writeInt(Role.savedRoles[0].shoesId);
			dos.writeInt(Role.savedRoles[0].attack);
			dos.writeInt(Role.savedRoles[0].defense);
			dos.writeInt(Role.savedRoles[0].attackBonus);
			dos.writeInt(Role.savedRoles[0].defenseBonus);
			dos.writeInt(Role.savedRoles[0].maxHp);
			dos.writeInt(Role.savedRoles[0].maxMp);
			dos.writeInt(Role.savedRoles[0].hp);
			dos.writeInt(Role.savedRoles[0].mp);

			// A boolean marks whether the role has an item list; when it does, a byte count
			// follows, then two bytes per slot.
			if (Role.savedRoles[0].itemListId >= 0) {
				dos.writeBoolean(true);
				dos.writeByte(Item.slotCounts[Role.savedRoles[0].itemListId]);
				for (int i = 0; i < Item.slotCounts[Role.savedRoles[0].itemListId]; i++) {
					dos.writeByte(Item.slots[Role.savedRoles[0].itemListId][i][0]);
					dos.writeByte(Item.slots[Role.savedRoles[0].itemListId][i][1]);
				}
			} else {
				dos.writeBoolean(false);
			}
			// roleCount is written, but the loop starts at 1, so roles[0] is not stored; loadGame
			// reads with the same bounds.
			dos.writeInt(Role.roleCount);
			for (int i = 1; i < Role.roleCount; i++) {
				dos.writeUTF(Role.roles[i].sourcePath);
				dos.writeUTF(Role.roles[i].name);
				dos.writeUTF(Role.roles[i].displayName);
				dos.writeUTF(Role.roles[i].hitPlayerScript);
				dos.writeUTF(Role.roles[i].keyActionScript);
				dos.writeUTF(Role.roles[i].deadScript);
				dos.writeInt(Role.roles[i].posX);
				dos.writeInt(Role.roles[i].posY);
				dos.writeInt(Role.roles[i].facing);
				dos.writeBoolean(Role.roles[i].active);
				dos.writeBoolean(Role.roles[i].canSelfMove);
				dos.writeInt(Role.roles[i].moveStep);
				dos.writeInt(Role.roles[i].maxHp);
				dos.writeInt(Role.roles[i].maxMp);
				dos.writeInt(Role.roles[i].hp);
				dos.writeInt(Role.roles[i].mp);
				dos.writeInt(Role.roles[i].attack);
				dos.writeInt(Role.roles[i].defense);
			}
			// Each layer goes out row by row, mapWidth bytes per row and no size header, so
			// loading depends on the reloaded map having the same dimensions.
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < TileMap.mapHeight; j++)
					dos.write(TileMap.tiles[i][j]);
			}
			// No trigger count is written; loadGame uses the length of the triggers array of the
			// map it reloads.
			for (int i = 0; i < TileMap.triggers.length; i++) {
				dos.writeByte(TileMap.triggers[i].kind);
				dos.writeBoolean(TileMap.triggers[i].active);
				dos.writeUTF(TileMap.triggers[i].scriptFileName);
			}
			data = baos.toByteArray();
		} catch (Exception e) {

			return false;
		}

		try {
			recordStore = RecordStore.openRecordStore("save", true);
		} catch (Exception error) {
			System.out.println("save error  1");
			return false;
		}
		try {
			// setRecord fails when record 1 does not exist yet, as on the first save; addRecord
			// then creates it, and the first record in a new store gets id 1, so later saves
			// overwrite it.
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception error) {
			try {
				recordStore.addRecord(data, 0, data.length);
			} catch (Exception e) {
				System.out.println("save error  4");
				return false;
			}
			// Printed after addRecord has succeeded; the method still goes on to return true.
			System.out.println("save error  2");
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception error) {
			System.out.println("save error3");
			return false;
		}
		System.gc();
		return true;
	}

	/**
	 * Collects garbage before printing the free heap, in KiB.
	 */
	public static final void logFreeMemory() {
		System.gc();
		System.out.println("free memory:" + Runtime.getRuntime().freeMemory() / 1024L);
	}

	/**
	 * Restores the state written by saveGame. A missing store or record returns before anything is
	 * cleared. After that the current world is discarded, and a read failure prints a message and
	 * returns with whatever was restored so far.
	 */
	public static final void loadGame() {
		byte data[] = null;
		System.gc();

		logFreeMemory();
		try {
			recordStore = RecordStore.openRecordStore("save", false);
			recordStore.getRecordSize(1);
			data = recordStore.getRecord(1);

			recordStore.closeRecordStore();
		} catch (Exception error) {

			System.out.println("load error");
			System.gc();
			return;
		}
		logFreeMemory();
		// Releasing the battle roles, every role slot, the map and the pack lets the collector
		// reclaim them before the start-up script loads new ones.
		BattleScreen.player = null;
		BattleScreen.enemy = null;
		clearResource();
		for (int i = 0; i < 50; i++) {
			Role.visibleRoles[i] = null;
		}
		for (int i = 0; i < Role.savedCount; i++) {
			Role.savedRoles[i] = null;
		}
		for (int i = 0; i < Role.roleCount; i++) {
			Role.roles[i] = null;
		}
		Role.roleCount = 0;
		Role.savedCount = 0;
		TileMap.tiles = null;
		TileMap.triggers = null;
		TileMap.tileImage = null;

		logFreeMemory();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			String pakName = null, mapName = null, text = null, name = null, displayName = null, deadScript = null;

			pakName = dis.readUTF();
			mapName = dis.readUTF();
			for (int i = 0; i < ScriptInterpreter.varCount; i++) {

				ScriptInterpreter.vars[i] = dis.readInt();
			}
			Role.savedCount = 0;
			// The three strings saveGame wrote for the main role (sourcePath, name, displayName)
			// are read here into name, displayName and deadScript and are spliced into the script
			// as they stand.
			name = dis.readUTF();
			displayName = dis.readUTF();
			deadScript = dis.readUTF();

			logFreeMemory();

			// The generated script loads the start pack, adds and sets up the main role, then
			// loads the saved pack and map, which recreates savedRoles[0], TileMap.tiles and
			// TileMap.triggers for the reads below to overwrite.
			text = "LoadStart()" +

			"LoadPak(/start.pak)" +

			"AddMainRole(" + name + "," + displayName + ")" +

			"SetRole(" + displayName + ",4,4,0,1,0,null,null," + deadScript
					+ ")" +

			"SetControlRole(" + displayName + ")" +

			"SCC(" + displayName + ")" +

			"LoadPak(" + pakName + ")" +

			"LoadMap(" + mapName + ")" +

			"LoadFinish()" +

			"Return()";


			// Must run before the reads that follow, because they assign fields of objects this
			// script creates.
			ScriptInterpreter.runScriptText(text);

			Role.savedRoles[0].posX = dis.readInt();

			Role.savedRoles[0].posY = dis.readInt();

			Role.savedRoles[0].facing = dis.readInt();
			Role.savedRoles[0].moveStep = dis.readInt();
			Role.savedRoles[0].level = dis.readInt();
			Role.savedRoles[0].exp = dis.readInt();
			Role.savedRoles[0].nextLevelExp = dis.readInt();

			Role.savedRoles[0].itemListId = dis.readInt();
			Role.savedRoles[0].money = dis.readInt();

			Role.savedRoles[0].weaponId = dis.readInt();
			Role.savedRoles[0].armorId = dis.readInt();
			Role.savedRoles[0].shoesId = dis.readInt();
			Role.savedRoles[0].attack = dis.readInt();
			Role.savedRoles[0].defense = dis.readInt();

			Role.savedRoles[0].attackBonus = dis.readInt();
			Role.savedRoles[0].defenseBonus = dis.readInt();
			Role.savedRoles[0].maxHp = dis.readInt();
			Role.savedRoles[0].maxMp = dis.readInt();
			Role.savedRoles[0].hp = dis.readInt();
			Role.savedRoles[0].mp = dis.readInt();
			Role.savedRoles[0].updateFrame(Role.savedRoles[0].facing, false);

			if (dis.readBoolean()) {

				// Slots go into the list named by the itemListId read just above.
				Item.slotCounts[Role.savedRoles[0].itemListId] = dis
						.readByte();
				for (int i = 0; i < Item.slotCounts[Role.savedRoles[0].itemListId]; i++) {
					Item.slots[Role.savedRoles[0].itemListId][i][0] = dis
							.readByte();
					Item.slots[Role.savedRoles[0].itemListId][i][1] = dis
							.readByte();

				}

			}

			int rolecount = dis.readInt();


			// Index 0 was not written, so restoring starts at 1; each role is added and configured
			// first, then given its stored stats in the order saveGame wrote them.
			for (int i = 1; i < rolecount; i++) {

				String roleSourcePath = dis.readUTF();
				String roleName = dis.readUTF();
				String roleDisplayName = dis.readUTF();
				String roleHitPlayerScript = dis.readUTF();
				String roleKeyActionScript = dis.readUTF();
				String roleDeadScript = dis.readUTF();
				int roleX = dis.readInt();
				int roleY = dis.readInt();
				int roleFacing = dis.readInt();
				boolean roleActive = dis.readBoolean();
				boolean roleCanSelfMove = dis.readBoolean();

				Role.addRole(roleSourcePath, roleName);
				Role.configure(roleName, roleX, roleY, roleFacing, roleActive, roleCanSelfMove,
						roleHitPlayerScript, roleKeyActionScript, roleDisplayName);
				Role.roles[i].deadScript = roleDeadScript;
				Role.roles[i].posX = roleX;
				Role.roles[i].posY = roleY;
				Role.roles[i].updateFrame(roleFacing, false);
				Role.roles[i].moveStep = dis.readInt();
				Role.roles[i].maxHp = dis.readInt();
				Role.roles[i].maxMp = dis.readInt();

				Role.roles[i].hp = dis.readInt();
				Role.roles[i].mp = dis.readInt();

				Role.roles[i].attack = dis.readInt();
				Role.roles[i].defense = dis.readInt();

			}

			logFreeMemory();
			// Rows are filled in place, in the arrays that LoadMap allocated.
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < TileMap.mapHeight; j++)
					dis.read(TileMap.tiles[i][j]);
			}
			for (int i = 0; i < TileMap.triggers.length; i++) {
				TileMap.triggers[i].kind = dis.readByte();
				TileMap.triggers[i].active = dis.readBoolean();
				TileMap.triggers[i].scriptFileName = dis.readUTF();
			}
		} catch (Exception error) {
			System.out.println("load error2");

			return;
		}

		logFreeMemory();

		return;

	}

	/**
	 * Uses the same store handling as saveGame, but in the separate "saveSetup" store, so the
	 * options are kept apart from the game save.
	 */
	public static final boolean saveSetup() {
		byte data[] = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(MainCanvas.settingFlag);
			dos.writeBoolean(MainCanvas.vibrationOn);

			data = baos.toByteArray();
		} catch (Exception e) {

			return false;
		}

		try {
			recordStore = RecordStore.openRecordStore("saveSetup", true);
		} catch (Exception error) {
			System.out.println("save error  1");
			return false;
		}
		try {
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception error) {
			try {
				recordStore.addRecord(data, 0, data.length);
			} catch (Exception e) {
				System.out.println("save error  4");
				return false;
			}
			System.out.println("save error  2");
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception error) {
			System.out.println("save error3");
			return false;
		}
		System.gc();

		return true;
	}

	/**
	 * If the store or its record is missing, both flags keep their current values.
	 */
	public static final void loadSetup() {

		boolean result = true;
		byte data[] = null;
		int recLen = 0;
		System.gc();
		try {
			recordStore = RecordStore.openRecordStore("saveSetup", false);

			recLen = recordStore.getRecordSize(1);

			data = new byte[recLen];
			data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception error) {
			result = false;
			System.out.println("load error");
			System.gc();
		}

		if (!result)
			return;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try {
			MainCanvas.settingFlag = dis.readBoolean();
			MainCanvas.vibrationOn = dis.readBoolean();

		} catch (Exception error) {
			System.out.println("load error2");
			return;
		}

	}

	/**
	 * Passes duration and strength straight to the Nokia DeviceControl vibration call.
	 */
	public static final void vibrate(int duration, int strength) {

		DeviceControl.startVibra(duration, strength);
	}

}
