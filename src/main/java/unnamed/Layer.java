/*
 * Keeps an ordered list of drawables, which can include nested layers, plus an optional selected
 * index. paint flattens nested layers into their leaf drawables, sorts them by top edge so items
 * lower on the screen are drawn later, and then draws them according to a mode that treats
 * soldiers specially. A selected index of -1 means nothing is selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Layer extends Drawable {
	public ObjectPool items;
	/**
	 * Index into items of the selected drawable, or -1 for none.
	 */
	public int selectedIndex;
	private boolean sorted;

	public Layer() {
		this(50);
	}

	public Layer(int startSize) {
		this.selectedIndex = -1;
		this.sorted = true;
		this.items = new ObjectPool(startSize);
	}

	public final int count() {
		return this.items.size;
	}

	public final Drawable get(int index) {
		if (index >= this.items.size)
			return null;
		return (Drawable) this.items.get(index);
	}

	public final void paint(Graphics g) {
	}

	/**
	 * drawMode 1 paints only class 3 soldiers, and only for tactic types 0 and 6. drawMode 2 draws
	 * everything else in three passes. Any other mode draws nothing.
	 */
	public final void paint(Graphics g, int drawMode, int tacticType) {
		Drawable[] items = null;
		if (this.sorted) {
			ObjectPool tmpItems = new ObjectPool(50);
			this.collectLeaves(tmpItems);

			Object[] leaves = new Object[tmpItems.size];
			System.arraycopy(tmpItems.data, 0, leaves, 0, tmpItems.size);

			if (leaves.length == 0) {
				items = null;
			} else {
				items = new Drawable[leaves.length];
				System.arraycopy(leaves, 0, items, 0, items.length);
				// The empty check above leaves at least one element, so the upper bound is never
				// -1.
				this.sortByY(items, 0, tmpItems.size - 1);
			}

		}
		if ((items == null) || (items.length == 0))
			return;

		int itemIndex;

		switch (drawMode) {
		case 1:
			for (itemIndex = 0; itemIndex < items.length; itemIndex++) {
				if ((items[itemIndex] instanceof Soldier)
						&& (tacticType == 0 || tacticType == 6)
						&& ((Soldier) items[itemIndex]).unitClass == 3)
					items[itemIndex].paint(g);
			}

			return;
		case 2:
			// Draw dead soldiers first
			for (itemIndex = 0; itemIndex < items.length; itemIndex++) {
				if (items[itemIndex] instanceof Soldier) {
					if (((Soldier) items[itemIndex]).isDead) {
						items[itemIndex].paint(g);
					}
				}
			}

			// Draw the rest
			for (itemIndex = 0; itemIndex < items.length; itemIndex++) {
				// Dead soldiers only get their background here, because their bodies came from the
				// first pass. Under tactic types 0 and 6, class 3 bodies are left to mode 1. Class
				// 2 soldiers are handled in the last pass so they end up on top.
				if (items[itemIndex] instanceof Soldier) {
					if (((Soldier) items[itemIndex]).unitClass != 2) {
						if (((Soldier) items[itemIndex]).isDead) {
							items[itemIndex].drawBackground(g);
						} else if (tacticType == 0 || tacticType == 6) {
							if (((Soldier) items[itemIndex]).unitClass != 3) {
								items[itemIndex].paint(g);
								items[itemIndex].drawBackground(g);
							} else {
								items[itemIndex].drawBackground(g);
							}
						} else {
							items[itemIndex].paint(g);
							items[itemIndex].drawBackground(g);
						}
					}
				} else {
					items[itemIndex].paint(g);
				}
			}

			// Draw type 2 units last
			for (itemIndex = 0; itemIndex < items.length; itemIndex++) {
				if (items[itemIndex] instanceof Soldier) {
					if (((Soldier) items[itemIndex]).unitClass == 2) {
						items[itemIndex].paint(g);
						items[itemIndex].drawBackground(g);
					}
				}
			}

			return;
		default:
			return;
		}

	}

	public final void add(Drawable item) {
		if (item == null) {
			return;
		}

		this.items.add(item);
	}

	/**
	 * Matches by identity and shifts the later entries down one slot, so the drawing order of the
	 * rest is kept; a null or absent item is ignored.
	 */
	public final void remove(Object item) {
		if (item == null) {
			return;
		}

		// Find the item and shift the following ones down.
		ObjectPool pool = this.items;
		int found = -1;
		for (int i = 0; i < pool.size; i++) {
			if (pool.data[i] == item) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			return;
		}
		for (int i = found + 1; i < pool.size; i++) {
			pool.data[i - 1] = pool.data[i];
		}
		pool.size--;
	}

	public final void removeAll() {
		this.items.clear();
		this.selectedIndex = -1;
	}

	/**
	 * A nested layer child runs its own translate, so the move reaches every leaf.
	 */
	public final void translate(int x, int y) {
		for (int i = 0; i < this.count(); i++) {
			this.get(i).translate(x, y);
		}
	}

	public final Drawable getSelected() {
		// An index past the end, for example after removals, is reset to -1 here rather than read.
		if (this.selectedIndex == -1
				|| this.selectedIndex >= this.items.size) {
			this.selectedIndex = -1;
			return null;
		} else {
			return (Drawable) this.items.get(this.selectedIndex);
		}
	}

	public final void clearSelection() {
		this.selectedIndex = -1;
	}

	public final void select(Drawable item) {
		if (item == null) {
			this.selectedIndex = -1;
			return;
		}
		this.selectedIndex = this.items.indexOf(item);
	}

	/**
	 * Depth first, so leaves are collected in tree order before sorting.
	 */
	private void collectLeaves(ObjectPool collector) {
		for (int i = 0; i < this.count(); i++) {
			if (this.get(i) instanceof Layer) {
				((Layer) this.get(i)).collectLeaves(collector);
			} else {
				collector.add(this.get(i));
			}
		}
	}

	// Quicksort by bounds.y
	private void sortByY(Drawable[] arr, int lo0, int hi0) {
		// Hoare-style partition around the middle element; the lo < hi0 and hi > lo0 guards keep
		// both scans inside the range, and equal y values may change order. Example: y values 30,
		// 10, 20 take pivot 10 and swap 30 with 10, then the right part 30, 20 sorts, giving 10,
		// 20, 30.
		int lo = lo0;
		int hi = hi0;

		int mid = (lo + hi) / 2;
		int pivot = arr[mid].bounds.y;
		while (lo <= hi) {
			while ((arr[lo].bounds.y < pivot) && lo < hi0) {
				++lo;
			}

			while ((arr[hi].bounds.y > pivot) && hi > lo0) {
				--hi;
			}

			if (lo <= hi) {
				Drawable tmp = arr[lo];
				arr[lo] = arr[hi];
				arr[hi] = tmp;
				++lo;
				--hi;
			}
		}
		if (lo0 < hi) {
			this.sortByY(arr, lo0, hi);
		}
		if (hi0 > lo) {
			this.sortByY(arr, lo, hi0);
		}
	}
}
