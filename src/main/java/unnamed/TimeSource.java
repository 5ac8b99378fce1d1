/*
 * Lazily created singleton whose only other member is a static wrapper around
 * System.currentTimeMillis, so reading the time does not need getInstance.
 */
package unnamed;

/**
 * 时间源
 */
public final class TimeSource {
	/**
	 * 设备时间的实例化
	 */
	private static TimeSource instance = null;

	private TimeSource() {
	}

	/**
	 * 获取设备时间实例
	 *
	 * @return 实例
	 */
	public static TimeSource getInstance() {
		if (instance == null) {
			instance = new TimeSource();
		}
		return instance;
	}

	/**
	 * 获取当前时间的时间戳（毫秒，13位）
	 *
	 * @return 当前时间的时间戳
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

}
