// Stand-in for Firebase's Component: the type it provides, its dependencies and the factory
// that makes its instance.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Component<T> {

    private final Class<T> type;
    private final List<Dependency> dependencies;
    private final ComponentFactory factory;

    private Component(Class<T> type, List<Dependency> dependencies, ComponentFactory factory) {
        this.type = type;
        this.dependencies = Collections.unmodifiableList(new ArrayList<>(dependencies));
        this.factory = factory;
    }

    /** A builder for a component that provides the type. */
    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    /** A component that provides the given value as the type. */
    public static <T> Component<T> of(final T value, Class<T> type) {
        return new Component<>(type, Collections.<Dependency>emptyList(), container -> value);
    }

    public Class<T> getType() {
        return type;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public ComponentFactory getFactory() {
        return factory;
    }

    public static final class Builder<T> {

        private final Class<T> type;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory factory;

        private Builder(Class<T> type) {
            this.type = type;
        }

        /**
         * Firebase throws when a component depends on the type it provides; this stub accepts
         * that.
         */
        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory factory) {
            this.factory = factory;
            return this;
        }

        /** The component; a factory is required. */
        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing component factory");
            }
            return new Component<>(type, dependencies, factory);
        }
    }
}
