package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableListBase<E> extends in<E> implements List<E>, RandomAccess {
    public static final ListHolder<Object> EMPTY_ITERATOR = new jn(mn.i, 0);

    /**
     * Accepts 0 through size() inclusive. Any empty list gets the shared EMPTY_ITERATOR instead of
     * a new one.
     */
    @Override
    public final ListHolder<E> listIterator(int i) {
        final int size = size();
        if (i >= 0 && i <= size) {
            return isEmpty() ? (ListHolder<E>) EMPTY_ITERATOR : new jn(this, i);
        }
        throw new IndexOutOfBoundsException(hh.o0(i, size, "index"));
    }

    /**
     * Copies elements into objArr from slot 0 and returns how many were copied. objArr needs at
     * least size() slots.
     */
    @Override
    public int a(Object[] objArr, int i) {
        int size = size();
        for (int i3 = 0; i3 < size; i3++) {
            objArr[i3] = get(i3);
        }
        return size;
    }

    @Deprecated
    public final void add(int i, E e) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final boolean addAll(int i, Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    public final boolean contains(@NullableDecl Object obj) {
        return indexOf(obj) >= 0;
    }

    /**
     * Equal only to a List of the same size whose elements match pairwise under hh.m0.
     * RandomAccess lists are compared by index, others by walking both iterators.
     */
    public final boolean equals(@NullableDecl Object obj) {
        boolean z;
        if (obj == this) {
            return true;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            int size = size();
            if (size == list.size()) {
                int i = 0;
                if (list instanceof RandomAccess) {
                    z = true;
                    while (i < size) {
                        if (!hh.m0(get(i), list.get(i))) {
                            z = false;
                            break;
                        }
                        i++;
                    }
                } else {
                    Iterator it = iterator();
                    Iterator it2 = list.iterator();
                    z = true;
                    while (true) {
                        if (!it.hasNext()) {
                            if (it2.hasNext()) {
                                z = false;
                            }
                            break;
                        } else if (!it2.hasNext() || !hh.m0(it.next(), it2.next())) {
                            z = false;
                            break;
                        }
                    }
                }
                if (z) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * hh.n0 sees the bounds before they are used. The full range returns this, an empty one
     * returns mn.i, and anything else returns a kn view, e.g. subList(2, 5) gives kn(this, 2, 3).
     */
    public ImmutableListBase<E> subList(int i, int i2) {
        hh.n0(i, i2, size());
        int i3 = i2 - i;
        if (i3 == size()) {
            return this;
        }
        if (i3 == 0) {
            return (ImmutableListBase<E>) mn.i;
        }
        return new kn(this, i, i3);
    }

    /**
     * Same fold as List.hashCode: for [a, b] the result is 31 * (31 + a.hashCode()) +
     * b.hashCode().
     */
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    /**
     * Null is never found, so contains(null) is false.
     */
    public final int indexOf(@NullableDecl Object obj) {
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final Iterator iterator() {
        return listIterator(0);
    }

    /**
     * Scans from the end, and an empty list returns -1 straight away.
     */
    public final int lastIndexOf(@NullableDecl Object obj) {
        if (obj == null) {
            return -1;
        }
        int size = size();
        do {
            size--;
            if (size < 0) {
                return -1;
            }
        } while (!obj.equals(get(size)));
        return size;
    }

    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Deprecated
    public final E remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public final E set(int i, E e) {
        throw new UnsupportedOperationException();
    }
}
