package unnamed;

/**
 * 观察者接口
 */
public interface Listener {
	/**
	 * 观察者执行的动作
	 * 
	 * @param ownerId 对话框的所有者标识
	 * @param button 被按下的按钮标志
	 */
	void onChange(int ownerId, int button);
}
