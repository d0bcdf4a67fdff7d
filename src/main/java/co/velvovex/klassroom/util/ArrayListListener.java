/*
 * Callback contract reporting single additions, removals and general changes to a list.
 */
package co.velvovex.klassroom.util;

public interface ArrayListListener<E> {
    void onAdd(E object);
    void onRemove(E object);
    void onChange();
}
