// Stand-in for the Jenkins API: work that the instance runs every recurrence period.
package hudson.model;

import hudson.ExtensionPoint;

public abstract class PeriodicWork implements ExtensionPoint, Runnable {
    public abstract long getRecurrencePeriod();
}
