/*
 * Holds one enemy wave, filled from a binary record by readFrame, which reads the fields in a
 * fixed order.
 */
package unnamed;

public final class WaveData {

	public int remaining;
	public int id;
	public int total;
	public int enemyType;
	public int count;
	public int spawnIndex;
	public int formation;
	public int speed;
	public int reward;
	public int damage;
	public int health;

	public WaveData(int index) {
		id = index;
	}

	public final boolean readFrame(LittleEndianReader reader) {
		reader.readUnsigned(2);
		enemyType = reader.readByte();

		// count, remaining and total start equal; reads without assignments skip unused bytes, and
		// the method always returns true.
		count = remaining = reader.readByte();
		total = count;

		health = reader.readUnsigned(4);
		reader.readUnsigned(2);
		reader.readUnsigned(2);
		reader.readUnsigned(2);
		reader.readByte();
		speed = reader.readByte();
		reward = reader.readUnsigned(1);
		damage = reader.readUnsigned(1);
		spawnIndex = reader.readByte();
		reader.readByte();
		formation = reader.readByte();

		return true;
	}
}
