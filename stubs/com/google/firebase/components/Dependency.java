// Stand-in for Firebase's Dependency: a component's need for the instances of a type.
package com.google.firebase.components;

public final class Dependency {

    private final Class<?> type;

    private Dependency(Class<?> type) {
        this.type = type;
    }

    /** A dependency on every component that provides the type. */
    public static Dependency setOf(Class<?> type) {
        return new Dependency(type);
    }

    public Class<?> getType() {
        return type;
    }
}
