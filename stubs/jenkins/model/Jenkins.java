// Stand-in for the Jenkins API (the host program): one instance per Jenkins; Jenkins.get() is the operations center's,
// except inside a channel call, where it is that controller's own instance.
package jenkins.model;

import com.google.inject.Guice;
import com.google.inject.Injector;
import hudson.Extension;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.PeriodicWork;
import hudson.remoting.Callable;
import hudson.security.ACL;
import hudson.security.Permission;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import jenkins.util.Timer;
import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;
import org.jenkinsci.plugins.variant.OptionalExtension;

public class Jenkins implements ItemGroup<Item> {
    public static final Permission ADMINISTER = new Permission("Jenkins.ADMINISTER");

    private static final ThreadLocal<Jenkins> CURRENT = new ThreadLocal<>();
    private static volatile Jenkins theInstance;
    private static List<Class<?>> extensionClasses;

    private final String instanceId = UUID.randomUUID().toString();
    private final Map<Class<?>, Object> extensions = new HashMap<>();
    private final List<Item> items = new CopyOnWriteArrayList<>();
    private final Set<String> administrators = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile int numExecutors;
    private volatile boolean started;
    private Injector injector;

    /** The web app's context (javax), over the same attributes as {@link #getServletContext()}. */
    public final javax.servlet.ServletContext servletContext = context(javax.servlet.ServletContext.class);

    public Jenkins(int numExecutors) {
        this.numExecutors = numExecutors;
    }

    /**
     * Null before any instance starts, unlike Jenkins, where get() throws IllegalStateException.
     */
    public static Jenkins get() {
        Jenkins current = CURRENT.get();
        return current != null ? current : theInstance;
    }

    public static Jenkins getInstance() {
        return get();
    }

    public static Jenkins getInstanceOrNull() {
        return get();
    }

    public static Jenkins getActiveInstance() {
        return get();
    }

    /** Runs the callable with this instance current, as code running inside this Jenkins. */
    public <V, T extends Throwable> V act(Callable<V, T> callable) throws T {
        Jenkins previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return callable.call();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** Starts the instance as the web app does: the JVM's own instance unless started inside a channel call. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (CURRENT.get() == null) {
            theInstance = this;
        }
        getExtensionList(Object.class);
        attributes.put("app", this);
        for (PeriodicWork work : getExtensionList(PeriodicWork.class)) {
            long period = work.getRecurrencePeriod();
            // Each periodic work runs on the shared timer at its period, the first run after one
            // period, with this instance current.
            Timer.get().scheduleAtFixedRate(() -> act(() -> {
                work.run();
                return null;
            }), period, period, TimeUnit.MILLISECONDS);
        }
    }

    private static synchronized List<Class<?>> extensionClasses() {
        if (extensionClasses == null) {
            List<Class<?>> found = new ArrayList<>();
            ClassLoader loader = Jenkins.class.getClassLoader();
            try {
                for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, loader)) {
                    found.add((Class<?>) item.element());
                }
                for (IndexItem<OptionalExtension, Object> item : Index.load(OptionalExtension.class, Object.class, loader)) {
                    found.add((Class<?>) item.element());
                }
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            }
            extensionClasses = found;
        }
        return extensionClasses;
    }

    /** Every indexed extension of the given type, each created once for this instance. */
    public <T> List<T> getExtensionList(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Class<?> c : extensionClasses()) {
            if (type.isAssignableFrom(c)) {
                result.add(type.cast(extension(c)));
            }
        }
        return result;
    }

    private Object extension(Class<?> c) {
        synchronized (extensions) {
            Object instance = extensions.get(c);
            if (instance == null) {
                try {
                    var constructor = c.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    instance = act(() -> constructor.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create extension " + c.getName(), e);
                }
                extensions.put(c, instance);
            }
            return instance;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<Descriptor<T>> getDescriptorList(Class<T> type) {
        List<Descriptor<T>> result = new ArrayList<>();
        for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
            if (d.clazz != null && type.isAssignableFrom(d.clazz)) {
                result.add((Descriptor<T>) d);
            }
        }
        return result;
    }

    public Descriptor<?> getDescriptorOrDie(Class<?> type) {
        for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
            if (d.clazz == type) {
                return d;
            }
        }
        throw new AssertionError(type + " is missing its descriptor");
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    @Override
    public Collection<Item> getItems() {
        return items;
    }

    public void putItem(Item item) {
        items.add(item);
    }

    public void remove(Item item) {
        items.remove(item);
    }

    /** Every item of the type in the tree, nested item groups included. */
    public <T extends Item> List<T> getAllItems(Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(this, type, result);
        return result;
    }

    private static <T extends Item> void collect(ItemGroup<?> group, Class<T> type, List<T> result) {
        for (Item item : group.getItems()) {
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
            if (item instanceof ItemGroup) {
                collect((ItemGroup<?>) item, type, result);
            }
        }
    }

    public void addAdministrator(String user) {
        administrators.add(user);
    }

    /** With no administrators named everyone holds every permission, as on an unsecured Jenkins. */
    public boolean hasPermission(Permission permission) {
        String user = ACL.current();
        // Passes for any administrator, for SYSTEM, or for everyone while no administrator is
        // named; unlike Jenkins, no authorization strategy is consulted.
        return administrators.isEmpty() || ACL.SYSTEM.equals(user) || administrators.contains(user);
    }

    public jakarta.servlet.ServletContext getServletContext() {
        return context(jakarta.servlet.ServletContext.class);
    }

    private <C> C context(Class<C> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    if (args[1] == null) {
                        attributes.remove(args[0]);
                    } else {
                        attributes.put((String) args[0], args[1]);
                    }
                    return null;
                case "removeAttribute":
                    attributes.remove(args[0]);
                    return null;
                default:
                    // Only the attribute methods act on the shared map; any other method returns
                    // null, or a label for toString.
                    return method.getName().equals("toString") ? "ServletContext of " + this : null;
            }
        }));
    }

    public synchronized Injector getInjector() {
        if (injector == null) {
            injector = Guice.createInjector();
        }
        return injector;
    }

    public int getNumExecutors() {
        return numExecutors;
    }

    public void setNumExecutors(int numExecutors) {
        this.numExecutors = numExecutors;
    }

    public String getLegacyInstanceId() {
        return instanceId;
    }
}
