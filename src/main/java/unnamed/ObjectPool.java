/*
 * Stores objects in an array that grows when full, with size counting the filled slots from index
 * 0. add appends an object, get and indexOf look only within the first size slots, and clear nulls
 * those slots so the objects can be collected while the array keeps its capacity.
 */
package unnamed;

/**
 * 可增长的对象数组
 */
public final class ObjectPool {
	public Object[] data;
	public int size;
	private int growBy;

	public ObjectPool() {
		this(10);
	}

	public ObjectPool(int capacity) {
		this(capacity, 0);
	}

	/**
	 * @param capacity 初始容量
	 * @param growBy   满时增加的容量，0 表示加倍
	 */
	public ObjectPool(int capacity, int growBy) {
		this.data = new Object[capacity];
		this.growBy = growBy;
	}

	public final void add(Object item) {
		if (this.size == this.data.length) {
			// With growBy 0 the new capacity is 2*size+1, so 10 grows to 21; the +1 also lets a
			// zero-capacity pool grow to 1.
			Object[] bigger = new Object[this.size + (this.growBy > 0 ? this.growBy : this.size + 1)];
			System.arraycopy(this.data, 0, bigger, 0, this.size);
			this.data = bigger;
		}
		this.data[this.size++] = item;
	}

	/**
	 * @return 该位置的对象，位置无效时为 null
	 */
	public final Object get(int index) {
		return index >= 0 && index < this.size ? this.data[index] : null;
	}

	/**
	 * @return 对象的位置（按引用比较），没有时为 -1
	 */
	public final int indexOf(Object item) {
		for (int i = 0; i < this.size; i++) {
			if (this.data[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public final void clear() {
		for (int i = 0; i < this.size; i++) {
			this.data[i] = null;
		}
		this.size = 0;
	}
}
