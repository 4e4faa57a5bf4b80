/*
 * Each index holds a single list element, so key and value lookups search the same list and
 * addItem stores only the key. getMap and setValue throw because there is no separate value side.
 */
package unnamed;

import java.util.Map;

/**
 * Wrapper that fulfills the {@link MapCollectionsBase} API for {@link WeakRefHolder}.
 */
public class ListMapCollections extends MapCollectionsBase {

    public final WeakRefHolder list;

    public ListMapCollections(WeakRefHolder list) {
        super();
        this.list = list;
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public Object getElement(int index, int column) {
        // The column is ignored, so both columns return the same element.
        return list.elements[index];
    }

    @Override
    public Map getMap() {
        throw new UnsupportedOperationException("not a map");
    }

    @Override
    public int getSize() {
        return list.size;
    }

    @Override
    public int indexOfKey(Object key) {
        return list.indexOf(key);
    }

    @Override
    public int indexOfValue(Object value) {
        return list.indexOf(value);
    }

    @Override
    public void addItem(Object key, Object value) {
        // The value argument is dropped.
        list.add(key);
    }

    @Override
    public void removeAt(int index) {
        list.removeAt(index);
    }

    @Override
    public Object setValue(int index, Object value) {
        throw new UnsupportedOperationException("not a map");
    }

}
