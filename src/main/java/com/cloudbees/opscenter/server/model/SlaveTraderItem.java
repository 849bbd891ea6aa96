/*
 * Records which connected controller holds each lease of this trader, along with the most recent
 * executor usage set for it. The two pieces of state are independent: leasing does not change the
 * usage, and setting the usage does not touch the leases.
 */
package com.cloudbees.opscenter.server.model;

import com.cloudbees.opscenter.server.persistence.LeaseRecord;

import hudson.model.AbstractItem;
import hudson.model.ItemGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An item that leases shared executors to connected controllers.
 */
public class SlaveTraderItem extends AbstractItem {

    /**
     * LeaseRecord defines no equals or hashCode, so each record object is its own key, even when
     * two records share a lease id. getLeaseDetails returns this live map.
     */
    private final Map<LeaseRecord, ConnectedMaster> leases = new ConcurrentHashMap<>();

    /**
     * The usage stays null until setExecutorUsage is first called.
     */
    private volatile SlaveTraderExecutorUsage executorUsage;

    public SlaveTraderItem(ItemGroup<?> parent, String name) {
        super(parent, name);
    }

    /**
     * Records a lease of this trader's executors to the controller.
     */
    public void lease(LeaseRecord record, ConnectedMaster master) {
        leases.put(record, master);
    }

    public Map<LeaseRecord, ConnectedMaster> getLeaseDetails() {
        return leases;
    }

    public SlaveTraderExecutorUsage getExecutorUsage() {
        return executorUsage;
    }

    public void setExecutorUsage(SlaveTraderExecutorUsage executorUsage) {
        this.executorUsage = executorUsage;
    }
}
