// Stand-in for the license plug-in (not served): the executors configured on the instance it runs in.
package com.cloudbees.jenkins.plugins.license.nectar;

import jenkins.model.Jenkins;

public class ExecutorOverage {
    public int getConfigured() {
        return Jenkins.get().getNumExecutors();
    }
}
