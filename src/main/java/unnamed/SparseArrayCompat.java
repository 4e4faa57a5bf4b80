package unnamed;

/**
 * SparseArray maps integers to Objects.
 * Unlike a normal array of Objects, there can be gaps in the indices. It is intended to be more efficient than using a
 * HashMap to map Integers to Objects.
 *
 * @param <E> The type of the objects in the array.
 */
public class SparseArrayCompat<E> implements Cloneable {

	/**
	 * Marker for a deleted slot
	 */
	public static final Object DELETED = new Object();

	/**
	 * The list of keys
	 */
	public int[] keys;

	/**
	 * The list of values
	 */
	public Object[] values;

	/**
	 * The number of used elements in {@code keys} and {@code values}
	 */
	public int size;

	public SparseArrayCompat() {
		int initialCapacity = ArrayHelpers.capacityFor(10);
		this.keys = new int[initialCapacity];
		this.values = new Object[initialCapacity];
	}

	public void put(int key, E value) {
		// A miss returns ~insertionPoint. For example, keys [2,5] searched for 4 give -2, and
		// ~(-2) is 1.
		int i = ArrayHelpers.binarySearch(keys, size, key);
		if (i >= 0) {
			values[i] = value;
		} else {
			i = ~i;

			// Reusing a deleted slot at the insertion point keeps the order without shifting
			// anything.
			if (i < size && values[i] == DELETED) {
				keys[i] = key;
				values[i] = value;
				return;
			}

			//insert parameter key at given index
			if (size >= keys.length) {
				// grow both arrays
				int n = ArrayHelpers.capacityFor(size + 1);

				int[] nkeys = new int[n];
				E[] nvalues = (E[]) new Object[n];

				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			// The tail is shifted right by one to open slot i in both arrays.
			if (size - i != 0) {
				System.arraycopy(keys, i, keys, i + 1, size - i);
				System.arraycopy(values, i, values, i + 1, size - i);
			}
			keys[i] = key;
			values[i] = value;
			size++;
		}
	}

	/**
	 * Returns the number of key-value mappings that this SparseArray currently stores.
	 *
	 * @return The number of key-value mappings
	 */
	public int size() {
		return size;
	}


	public E valueAt(int index) {
		return (E) values[index];
	}


	/**
	 * The fast path applies only when the key exceeds the last key. Otherwise put keeps the keys
	 * sorted.
	 */
	public void append(int key, E value) {
		if (size != 0 && key <= keys[size - 1]) {
			put(key, value);
			return;
		}
		int pos = size;
		if (pos >= keys.length) {
			int n = ArrayHelpers.capacityFor(pos + 1);

			int[] nkeys = new int[n];
			E[] nvalues = (E[]) new Object[n];

			System.arraycopy(keys, 0, nkeys, 0, keys.length);
			System.arraycopy(values, 0, nvalues, 0, values.length);

			keys = nkeys;
			values = nvalues;
		}

		keys[pos] = key;
		values[pos] = value;
		size = pos + 1;
	}


	@Override
	public SparseArrayCompat<E> clone() {
		SparseArrayCompat<E> clone = null;
		try {

			clone = (SparseArrayCompat<E>) super.clone();
			// Both arrays are copied so the clone and the original never share storage. The stored
			// values themselves are shared.
			clone.keys = keys.clone();
			clone.values = values.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new AssertionError(cnse);
		}
		return clone;
	}


	/**
	 * @return The value associated with the specified key, or {@code null} if no value exists.
	 */
	public E get(int key) {
		return getOrDefault(key, null);
	}

	/**
	 * Returns a string representation of this SparseArray. The format of the string representation
	 * is not defined, and is subject to change.
	 */
	@Override
	public String toString() {
		if (size() <= 0) {
			return "{}";
		}

		StringBuilder buffer = new StringBuilder(size * 28);
		buffer.append('{');
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');

			Object value = valueAt(i);
			// A map containing itself is printed as "(this Map)" to avoid endless recursion.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}

	/**
	 * Returns the mapped value for the key, or valueIfKeyNotFound if missing.
	 */
	public E getOrDefault(int key, E valueIfKeyNotFound) {
		int i = ArrayHelpers.binarySearch (keys, size, key);
		// A deleted slot returns the default, just like a missing key.
		return i < 0 || values[i] == DELETED ? valueIfKeyNotFound : (E) values[i];
	}

	/**
	 *
	 * @return The key stored at {@code index}
	 */
	public int keyAt(int index) {
		return keys[index];
	}
}
