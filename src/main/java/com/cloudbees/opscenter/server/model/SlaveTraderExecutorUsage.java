package com.cloudbees.opscenter.server.model;

/**
 * How many executors an agent trader has provisioned, and whether they are building.
 */
public class SlaveTraderExecutorUsage {

    private final int provisioned;

    private final boolean building;

    public SlaveTraderExecutorUsage(int provisioned, boolean building) {
        this.provisioned = provisioned;
        this.building = building;
    }

    public int getProvisioned() {
        return provisioned;
    }

    public boolean isBuilding() {
        return building;
    }
}
