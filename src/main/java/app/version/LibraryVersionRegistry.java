/*
 * Process-wide holder of a set of library versions. getInstance creates it lazily, and
 * UserAgentVersionInfo reads its set on each getUserAgent call.
 */
package app.version;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Global registry for library version info components.
 */
public class LibraryVersionRegistry {
    private static volatile LibraryVersionRegistry instance;
    private final Set<AbstractLibraryVersion> libraryVersions = new HashSet<>();

    LibraryVersionRegistry() {
    }

    public static LibraryVersionRegistry getInstance() {
        // Double-checked locking. Reading the volatile field into a local skips the lock once the
        // instance exists, and the second read inside the lock stops two threads from each
        // creating one.
        LibraryVersionRegistry registryInstance = instance;
        if (registryInstance == null) {
            synchronized (LibraryVersionRegistry.class) {
                registryInstance = instance;
                if (registryInstance == null) {
                    registryInstance = new LibraryVersionRegistry();
                    instance = registryInstance;
                }
            }
        }
        return registryInstance;
    }

    Set<AbstractLibraryVersion> getLibraryVersions() {
        Set<AbstractLibraryVersion> set;
        synchronized (this.libraryVersions) {
            // Returns a read-only view, not a copy, so callers see later changes to the backing
            // set.
            set = Collections.unmodifiableSet(this.libraryVersions);
        }
        return set;
    }
}
