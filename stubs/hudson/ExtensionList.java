// Stand-in for the Jenkins API: the current instance's extensions of one type.
package hudson;

import java.util.List;
import jenkins.model.Jenkins;

public final class ExtensionList {

    private ExtensionList() {
    }

    public static <T> List<T> lookup(Class<T> type) {
        return Jenkins.get().getExtensionList(type);
    }

    public static <T> T lookupSingleton(Class<T> type) {
        List<T> all = lookup(type);
        if (all.size() != 1) {
            throw new IllegalStateException("Expected one instance of " + type.getName() + " but got " + all.size());
        }
        return all.get(0);
    }
}
