// Stand-in for the license plug-in (not served): the service a controller calls to have its license renewed.
package com.cloudbees.jenkins.plugins.license;

import java.io.Serializable;
import java.util.concurrent.Future;

public interface RenewalSource extends Serializable {
    Future<Boolean> submitRequest();
}
