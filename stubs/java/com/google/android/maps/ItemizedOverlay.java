/*
 * Stand-in for Maps v1 (com.google.android.maps): an overlay of items that the subclass creates; populate() reads
 * them through size() and createItem(i).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Maps v1, which draws the default marker for items without their own, this stub ignores
 * it.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected static Drawable boundCenter(Drawable balloon) {
        balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight() / 2,
                balloon.getIntrinsicWidth() - balloon.getIntrinsicWidth() / 2,
                balloon.getIntrinsicHeight() - balloon.getIntrinsicHeight() / 2);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }
}
