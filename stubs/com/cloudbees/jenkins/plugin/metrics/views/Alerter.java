// Stand-in for the monitoring plug-in (not served): evaluates every condition of every condition source each minute,
// reports its name and status, and alerts once a condition has stayed active for longer than its alertAfter.
package com.cloudbees.jenkins.plugin.metrics.views;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.model.AsyncPeriodicWork;
import hudson.model.Descriptor;
import hudson.model.TaskListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Extension
public class Alerter extends AsyncPeriodicWork {
    private final Map<Condition, Long> activeSince = new ConcurrentHashMap<>();

    public Alerter() {
        super("Alerter");
    }

    @Override
    public long getRecurrencePeriod() {
        return TimeUnit.MINUTES.toMillis(1);
    }

    @Override
    protected void execute(TaskListener listener) {
        long now = System.currentTimeMillis();
        for (ConditionSource source : ExtensionList.lookup(ConditionSource.class)) {
            for (Condition condition : source.getConditions()) {
                boolean active = condition.isActive();
                String state = "OK";
                if (!active) {
                    activeSince.remove(condition);
                } else {
                    long since = activeSince.computeIfAbsent(condition, c -> now);
                    state = now - since >= condition.getAlertAfterMillis() ? "ALERT" : "ACTIVE";
                }
                listener.getLogger().printf("%s: %s (%s)%n", condition.getName(), state, condition.getStatus());
            }
        }
    }

    /** Someone an alert is sent to. */
    public interface Recipient {
    }

    public abstract static class Condition {
        private final String name;
        private final List<Recipient> recipients;
        private final String alertAfter;

        protected Condition(String name, List<Recipient> recipients, String alertAfter) {
            this.name = name;
            this.recipients = recipients;
            this.alertAfter = alertAfter;
        }

        public String getName() {
            return name;
        }

        public List<Recipient> getRecipients() {
            return recipients;
        }

        /** alertAfter is a number followed by s, m or h. */
        long getAlertAfterMillis() {
            long amount = Long.parseLong(alertAfter.substring(0, alertAfter.length() - 1));
            char unit = alertAfter.charAt(alertAfter.length() - 1);
            return (unit == 'h' ? TimeUnit.HOURS : unit == 'm' ? TimeUnit.MINUTES : TimeUnit.SECONDS).toMillis(amount);
        }

        protected abstract boolean isActive();

        public String getStatus() {
            return "";
        }
    }

    public abstract static class ConditionDescriptor extends Descriptor<Condition> {
        public abstract boolean isApplicable(Class<? extends ConditionSource> targetType);
    }

    public abstract static class ConditionSource implements ExtensionPoint {
        public abstract List<Condition> getConditions();
    }
}
