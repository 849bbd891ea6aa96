package com.cloudbees.opscenter.server.persistence;

/**
 * The record of one lease of a shared agent.
 */
public class LeaseRecord {

    private final String leaseId;

    public LeaseRecord(String leaseId) {
        this.leaseId = leaseId;
    }

    public String getLeaseId() {
        return leaseId;
    }
}
