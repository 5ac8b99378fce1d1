/*
 * Accumulates bytes in an in-memory stream, writing ints big-endian and counting the bytes written
 * in index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * 该类是直接提供了一些写数据的方法，该类提供写数据的方法比DataOutputStream更加简洁
 * 采用直接写字节的方法
 */
public final class DataWriter {

	//已写的byte数
	private int index = 0;
	
	//ByteArrayOutputStream主要的功能实现
	public ByteArrayOutputStream out = null;

	/**
	 * 构造函数，创建ByteArrayOutputStream
	 */
	public DataWriter() {
		out = new ByteArrayOutputStream();
	}

	/**
	 * 写入一个int值，即4byte（高位在前）
     * @param value 需要写入的int值
	 */
	public final void writeInt(int value) {
        final int byteCount = 4;
		
        final long l = value;
		
		try {
			byte[] bytes = new byte[byteCount];
			
			for (int i = byteCount - 1; i >= 0; i--) {
				// i=3 takes bits 0-7 and i=0 takes bits 24-31, so 258 becomes {0, 0, 1, 2}.
				bytes[i] = (byte) ((l >> ( ((byteCount - i - 1) << 3) ) ) & 0xFF);
			}
			
			writeBytes(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void writeBytes(byte[] b) {
		try {
			out.write(b);
			// Counted only after write returns, so a failed write leaves index unchanged.
			index += b.length;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
