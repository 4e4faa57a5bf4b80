/*
 * Gives index-based subclasses the read-only parts of List, built on size() and get(). Lookups and
 * equality walk the elements by position, and iteration starts from listIterator(int). The
 * index-taking add, addAll, remove and set always throw UnsupportedOperationException. An empty
 * list shares the single EMPTY_ITERATOR instead of getting a new jn cursor.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public abstract class ImmutableListBase<E> extends in<E> implements List<E>, RandomAccess {
    /**
     * A shared cursor over mn.i at position 0, returned for every empty list so that no new
     * iterator is allocated.
     */
    public static final ListHolder<Object> EMPTY_ITERATOR = new jn(mn.i, 0);

    @Override
    public final ListHolder<E> listIterator(int i) {
        final int size = size();
        // A position equal to size() is allowed, because a cursor may sit after the last element;
        // a list of size 3 accepts 0 to 3.
        if (i >= 0 && i <= size) {
            return isEmpty() ? (ListHolder<E>) EMPTY_ITERATOR : new jn(this, i);
        }
        throw new IndexOutOfBoundsException(hh.o0(i, size, "index"));
    }

    @Override
    public int a(Object[] objArr, int i) {
        int size = size();
        for (int index = 0; index < size; index++) {
            objArr[index] = get(index);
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

    public final boolean equals(@NullableDecl Object obj) {
        boolean equal;
        if (obj == this) {
            return true;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            int size = size();
            // Elements are compared in pairs with hh.m0: by index when the other list is
            // RandomAccess, and otherwise by walking both iterators so that a linked list is not
            // indexed over and over.
            if (size == list.size()) {
                int i = 0;
                if (list instanceof RandomAccess) {
                    equal = true;
                    while (i < size) {
                        if (!hh.m0(get(i), list.get(i))) {
                            equal = false;
                            break;
                        }
                        i++;
                    }
                } else {
                    Iterator it = iterator();
                    Iterator it2 = list.iterator();
                    equal = true;
                    while (true) {
                        if (!it.hasNext()) {
                            if (it2.hasNext()) {
                                equal = false;
                            }
                            break;
                        } else if (!it2.hasNext() || !hh.m0(it.next(), it2.next())) {
                            equal = false;
                            break;
                        }
                    }
                }
                if (equal) {
                    return true;
                }
            }
        }
        return false;
    }

    public ImmutableListBase<E> subList(int fromIndex, int toIndex) {
        hh.n0(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        // For example, on a 5-element list subList(0, 5) returns this, subList(2, 2) returns the
        // shared mn.i, and subList(1, 3) returns new kn(this, 1, 2).
        if (length == size()) {
            return this;
        }
        if (length == 0) {
            return (ImmutableListBase<E>) mn.i;
        }
        return new kn(this, fromIndex, length);
    }

    public final int hashCode() {
        int size = size();
        int hash = 1;
        for (int index = 0; index < size; index++) {
            // This is the same 31-based formula as List.hashCode; for a single element x the
            // result is 31 + x.hashCode().
            hash = (hash * 31) + get(index).hashCode();
        }
        return hash;
    }

    public final int indexOf(@NullableDecl Object obj) {
        // null is never reported as present, so contains(null) is false.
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

    public final int lastIndexOf(@NullableDecl Object obj) {
        if (obj == null) {
            return -1;
        }
        int size = size();
        // Scans from the end: with size 3 it checks indexes 2, 1 and 0, and then returns -1.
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
