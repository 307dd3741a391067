package com.fennorix.engine.world.stage.sprite;

/**
 * A growing list whose backing array may be shifted in place by its user.
 */
public class SpriteList {

	private Object[] elements;
	private int size;

	public SpriteList(int capacity) {
		elements = new Object[capacity];
	}

	public int size() {
		return size;
	}

	public Object get(int index) {
		return elements[index];
	}

	public void set(int index, Object element) {
		elements[index] = element;
	}

	public void add(Object element) {
		add(size, element);
	}

	/**
	 * Inserts the element at the index, shifting the following elements.
	 */
	public void add(int index, Object element) {
		if(size == elements.length) {
			// Doubling plus one lets a list made with capacity 0 grow: 0 becomes 1, and 4 becomes
			// 9.
			Object[] grown = new Object[size * 2 + 1];
			System.arraycopy(elements, 0, grown, 0, size);
			elements = grown;
		}
		// Moves the size - index elements from index up by one, so index must lie in 0..size.
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = element;
		size++;
	}

	/**
	 * @return The backing array itself.
	 */
	public Object[] getElements() {
		return elements;
	}

	public void clear() {
		for(int i = 0; i < size; i++) {
			elements[i] = null;
		}
		size = 0;
	}
}
