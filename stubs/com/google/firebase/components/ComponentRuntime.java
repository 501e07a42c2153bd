// Stand-in for Firebase's component runtime: a small container that builds each component once,
// from its factory; the factory gets the sets of the types it declared as dependencies.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentRuntime implements ComponentContainer {

    private final List<Component<?>> components;
    private final Map<Component<?>, Object> instances = new HashMap<>();
    private final Set<Component<?>> building = new HashSet<>();

    public ComponentRuntime(List<Component<?>> components) {
        this.components = new ArrayList<>(components);
    }

    /** The instance of the one component that provides the type, or null when none does. */
    public synchronized <T> T get(Class<T> type) {
        T found = null;
        for (Component<?> component : components) {
            if (component.getType() == type) {
                if (found != null) {
                    throw new IllegalStateException("More than one component provides " + type.getName());
                }
                found = type.cast(instanceOf(component));
            }
        }
        return found;
    }

    @Override
    public synchronized <T> Set<T> setOf(Class<T> type) {
        Set<T> set = new LinkedHashSet<>();
        for (Component<?> component : components) {
            if (component.getType() == type) {
                set.add(type.cast(instanceOf(component)));
            }
        }
        return Collections.unmodifiableSet(set);
    }

    private Object instanceOf(Component<?> component) {
        if (instances.containsKey(component)) {
            return instances.get(component);
        }
        // Firebase's runtime rejects a cycle when it is constructed; this stub finds one only when
        // an instance in it is built.
        if (!building.add(component)) {
            throw new IllegalStateException("Dependency cycle at " + component.getType().getName());
        }
        try {
            Object instance = component.getFactory().create(dependenciesOf(component));
            instances.put(component, instance);
            return instance;
        } finally {
            building.remove(component);
        }
    }

    /** A container that answers only the types the component declared as its dependencies. */
    private ComponentContainer dependenciesOf(final Component<?> component) {
        return new ComponentContainer() {
            @Override
            public <T> Set<T> setOf(Class<T> type) {
                for (Dependency dependency : component.getDependencies()) {
                    if (dependency.getType() == type) {
                        return ComponentRuntime.this.setOf(type);
                    }
                }
                throw new IllegalArgumentException(component.getType().getName()
                        + " did not declare a dependency on " + type.getName());
            }
        };
    }
}
