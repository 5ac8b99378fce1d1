package unnamed;

/**
 * 观察者接口
 */
public interface Listener {
	/**
	 * 观察者执行的动作
	 * 
	 * @param code 动作码
	 * @param seconds 动作时间
	 */
	void onChange(int code, int seconds);
}
