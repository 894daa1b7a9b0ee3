/*
 * Generic list entry that pairs a type code with its data; copy makes a shallow copy that shares
 * the same data reference.
 */
package com.velnodor.suregna.framework.bean;

public class LhListItem<D> {
    public int type;
    public D data;

    public LhListItem copy() {
        LhListItem item = new LhListItem();
        item.type = type;
        item.data = data;
        return item;
    }
}
