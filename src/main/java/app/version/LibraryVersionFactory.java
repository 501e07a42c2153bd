/*
 * Singleton ComponentFactory that builds a UserAgentVersionInfo from the container's set of
 * AbstractLibraryVersion entries and the shared LibraryVersionRegistry.
 */
package app.version;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Component factory that returns a VersionInfo instance built from the registered library versions.
 */
final class LibraryVersionFactory implements ComponentFactory {
  private static final LibraryVersionFactory INSTANCE = new LibraryVersionFactory();

  /**
   * A private constructor makes INSTANCE the only instance.
   */
  private LibraryVersionFactory() {
  }

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer componentContainer) {
    return new UserAgentVersionInfo(componentContainer.setOf(AbstractLibraryVersion.class),
        LibraryVersionRegistry.getInstance());
  }
}
