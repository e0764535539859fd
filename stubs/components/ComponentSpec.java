package components;

import java.util.Set;

// Stands in for Firebase's Component: what it provides, needs and publishes, and its factory.
public final class ComponentSpec {

    public final String name;
    public final Set interfaces;
    public final Set dependencies;
    public final int instantiation;
    public final int type;
    public final ComponentFactory factory;
    public final Set publishedEvents;

    /**
     * No checks here, while Component.Builder rejects a missing factory or self-dependency.
     */
    public ComponentSpec(String name, Set interfaces, Set dependencies, int instantiation, int type, ComponentFactory factory, Set publishedEvents) {
        this.name = name;
        this.interfaces = interfaces;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }

}
