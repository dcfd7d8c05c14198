/**
 * Holds a catalogue of at most 50 items parsed from a text resource, and ten inventory slots, each
 * a list of up to 50 byte pairs of item id and count with its length in slotCounts. getItemAt uses
 * a stored id directly as a position in items. load must run before slots are read, and counts
 * live in bytes, so values wrap past 127.
 */
public final class Item
{
	private Item(int id, int price, String name, String description, String note)
	{
		this.id = id;
		this.price = price;
		this.name = name;
		this.description = description;
		this.note = note;
	}
	public final static void add(int id, int price, String name, String description, String note)
	{
		items[count] = new Item(id, price, name, description, note);
		count ++;
	}
	public final static void load(String source)
	{
		// Resetting count makes load rebuild the catalogue from position 0.
		count = 0;
		String text = GameSaver.getString(source);
		int pos;
		int start = 0;
		String fields[] = new String[5];
		// Each record ends with '#', so text after the last '#' is ignored; "1,10,Herb,Heals,x#"
		// yields id 1 and price 10.
		for(;(pos = text.indexOf('#', start)) != -1;)
		{
			String entry = text.substring(start, pos);
			start = pos + 1;
			int fieldStart = 0, fieldIndex = 0;
			// Stops after four commas so the fifth field keeps any later commas.
			for(;(pos = entry.indexOf(',', fieldStart)) != -1 && fieldIndex != 4;)
			{
				fields[fieldIndex] = entry.substring(fieldStart, pos);
				fieldStart = pos + 1;
				fieldIndex ++;
			}
			fields[fieldIndex] = entry.substring(fieldStart, entry.length());
			add(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), fields[2], fields[3], fields[4]);
		}
	}
	public final static void addToSlot(int slot, int id, int count)
	{
		int i = 0;
		// Finds the id's entry; when it is absent, a new entry is added at the end with count 0
		// before the count is increased.
		for(;i < slotCounts[slot] && slots[slot][i][0] != id;i ++);
		if(i == slotCounts[slot])
		{
			slotCounts[slot] ++;
			slots[slot][i][1] = 0;
		}
		slots[slot][i][0] = (byte)id;
		slots[slot][i][1] += (byte)count;
	}
	public final static void appendToSlot(int slot, int id, int count)
	{
		// Appends without searching, so the same id can appear twice.
		slots[slot][slotCounts[slot]][0] = (byte)id;
		slots[slot][slotCounts[slot]][1] = (byte)count;
		slotCounts[slot] ++;
	}
	public final static void removeFromSlot(int slot, int id)
	{
		int i = 0;
		for(;i < slotCounts[slot] && slots[slot][i][0] != id;i ++);
		if(i == slotCounts[slot])
			return;
		// Removes one unit; at zero the last entry is moved into the gap, so the order of entries
		// changes.
		slots[slot][i][1] --;
		if(slots[slot][i][1] <= 0)
		{
			slotCounts[slot] --;
			slots[slot][i][0] = slots[slot][slotCounts[slot]][0];
			slots[slot][i][1] = slots[slot][slotCounts[slot]][1];
		}
	}
	public final static void clearSlot(int slot)
	{
		slotCounts[slot] = 0;
	}
	public final static Item getItemAt(int slot, int index)
	{
		return items[slots[slot][index][0]];
	}
	public final static int getCountAt(int slot, int index)
	{
		return slots[slot][index][1];
	}
	public int id;
	public int price;
	public String name;
	public String description;
	public String note;
	public static int count = 0;
	public static Item items[] = new Item[50];
	public static byte slots[][][] = new byte[10][50][2];
	public static byte slotCounts[] = new byte[10];
}
