package unnamed;

public final class WaveData {
	static {
		Assets.init();
	}

	public int frameBase;
	public int frameIndex;
	public int frameStartY;
	public int frameLeft;
	public int frameTop;
	public int pivotX;
	public int pivotY;
	public int duration;
	public int flipX;
	public int flipY;
	public int flags;

	public WaveData(int renderIndex) {
		frameIndex = renderIndex;
	}

	public final boolean readFrame(ByteReader2  paramByteReader) {
		boolean bo = true;
		paramByteReader.readUnsigned(2);
		frameLeft = paramByteReader.readByte();

		frameTop = frameBase = paramByteReader.readByte();
		frameStartY = frameTop;

		flags = paramByteReader.readUnsigned(4);
		paramByteReader.readUnsigned(2);
		paramByteReader.readUnsigned(2);
		paramByteReader.readUnsigned(2);
		paramByteReader.readByte();
		duration = paramByteReader.readByte();
		flipX = paramByteReader.readUnsigned(1);
		flipY = paramByteReader.readUnsigned(1);
		pivotX = paramByteReader.readByte();
		paramByteReader.readByte();
		pivotY = paramByteReader.readByte();

		return bo;
	}
}
