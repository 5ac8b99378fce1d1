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

	public final boolean readFrame(LittleEndianReader  paramByteReader) {
		paramByteReader.readUnsigned(2);
		enemyType = paramByteReader.readByte();

		count = remaining = paramByteReader.readByte();
		total = count;

		health = paramByteReader.readUnsigned(4);
		paramByteReader.readUnsigned(2);
		paramByteReader.readUnsigned(2);
		paramByteReader.readUnsigned(2);
		paramByteReader.readByte();
		speed = paramByteReader.readByte();
		reward = paramByteReader.readUnsigned(1);
		damage = paramByteReader.readUnsigned(1);
		spawnIndex = paramByteReader.readByte();
		paramByteReader.readByte();
		formation = paramByteReader.readByte();

		return true;
	}
}
