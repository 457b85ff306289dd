// Stands in for the Jenkins host: an item that holds other items.
package com.cloudbees.hudson.plugins.folder;

import hudson.model.AbstractItem;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractFolder<I extends TopLevelItem> extends AbstractItem implements ItemGroup<I>, TopLevelItem {

    private final List<I> items = new CopyOnWriteArrayList<>();

    protected AbstractFolder(final ItemGroup<? extends Item> parent, final String name) {
        super(parent, name);
    }

    @Override
    public List<I> getItems() {
        return new ArrayList<>(items);
    }

    public <T extends I> T createProject(final Class<T> type, final String name) throws IOException {
        final T item = AbstractItem.create(this, type, name);
        // Items are kept only in this in-memory list; Jenkins also rejects a duplicate name and
        // saves the new item.
        items.add(item);
        return item;
    }
}
