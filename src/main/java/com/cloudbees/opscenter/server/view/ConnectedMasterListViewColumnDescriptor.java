package com.cloudbees.opscenter.server.view;

import hudson.views.ListViewColumnDescriptor;

/**
 * The descriptor of a list view column that shows details of connected controllers.
 */
public abstract class ConnectedMasterListViewColumnDescriptor extends ListViewColumnDescriptor {

    /**
     * Whether the column is in the list views of controllers by default.
     */
    public boolean shownByDefaultOnControllers() {
        return true;
    }
}
