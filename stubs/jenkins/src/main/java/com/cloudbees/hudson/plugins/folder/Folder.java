// Stands in for the Jenkins host: a folder of jobs and other folders.
package com.cloudbees.hudson.plugins.folder;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;

public class Folder extends AbstractFolder<TopLevelItem> {

    public Folder(final ItemGroup<? extends Item> parent, final String name) {
        super(parent, name);
    }
}
