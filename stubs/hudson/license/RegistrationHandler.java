// Stand-in for the license plug-in (not served): the registration screen served while the instance has no license.
package hudson.license;

import javax.servlet.ServletContext;

public class RegistrationHandler {
    private final ServletContext context;

    public RegistrationHandler(ServletContext context) {
        this.context = context;
    }
}
