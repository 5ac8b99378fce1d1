/*
 * Reads little-endian unsigned integers and length-prefixed strings of 16-bit little-endian chars
 * from a byte array. Each successful read advances one shared offset, so calls must follow the
 * data's layout in order.
 */
package unnamed;

/**
 * 从字节流中按字节读取数据
 */
public final class LittleEndianReader {
	/**
	 * 用于保存输入的字节流
	 */
	byte[] data = null;
	/**
	 * 用于保存字节流读取到的位置
	 */
	int offset = 0;

	/**
	 * 输入字节流信息
	 *
	 * @param data 字节流信息
	 */
	public LittleEndianReader(byte[] data) {
		this.data = data;
	}

	/**
	 * @return 字节流中下一个字节的值
	 */
	public final byte readByte() {
		return data[offset++];
	}

	/**
	 * @param count 读取的字节数（低位在前）
	 * @return 无符号数的值，越界时返回0
	 */
	public final int readUnsigned(int count) {
		// 越界了
		if (offset + count > data.length) {
			// On overrun it returns 0 without moving offset, so a failed read looks the same as a
			// stored zero.
			return 0;
		}
		int value = 0;
		// Byte i lands at bit 8*i, so bytes 0x34, 0x12 read with count 2 give 0x1234.
		for (int i = 0; i < count; i++) {
			// & 0xff 防止用0x80和0xff或0xffff或0xffffff与运算时，0x80会把高2位、高3位、高4位都置为1,2进制0x80=1000 0000，0xff=1111 1111或0xffff=1111 1111 1111 1111或0xffffff=1111 1111 1111 1111 1111 1111
			value |= (0xff & data[offset + i]) << (i << 3);// *** (i << 3)等同于(i * 8)
		}
		offset += count;
		return value;
	}

	/**
	 * @return 字节流中数据间隔[offset, offset + count)、转换并去除\0的字符串
	 */
	public final String readString() {
		// The two-byte length counts itself, so a prefix of 8 leaves 6 bytes, which is three
		// chars.
		int count = readUnsigned(2);
		return getString(count - 2);
	}

	/**
	 * @param count 从字节流中截取指定长度的字符串，并去除\0
	 * @return 字节流中一段数据转换并去除\0的字符串
	 */
	private String getString(int count) {
		// 越界了
		if (this.offset + count > this.data.length)
			return null;
		try {
			int cnt = 0;
			// Scans in pairs and stops at the first 0x0000 unit, so cnt is the byte length before
			// it, while offset still moves by the full count.
			for (int i = 0; i < count && this.offset + i + 1 <= this.data.length; i += 2) {
				// 遇到两个连续的0字节（字符串结束符）则停止计数，否则计数器加2
				if ((this.data[this.offset + i] == 0) && (this.data[this.offset + i + 1] == 0))
					break;
				cnt += 2;
			}
			// cnt 为 0 表示字符串为空，将读取位置更新成下一个数据的位置，并返回空
			if (cnt == 0) {
				this.offset += count;
				return null;
			}
			byte[] bytes = this.data;
			int start = this.offset;
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < cnt; i++) {
				// Each odd i joins byte i-1 as the low byte with byte i as the high byte.
				if (i % 2 != 0)
					buf.append((char)((bytes[start + i - 1] & 0xff) | ((bytes[start + i] & 0xff) << 8)));
			}
			String str = buf.toString();
			this.offset += count;
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
