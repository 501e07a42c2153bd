// Stand-in for Firebase's ComponentContainer: what a factory asks for its dependencies.
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {

    /** The instances of every component that provides the type. */
    <T> Set<T> setOf(Class<T> type);
}
