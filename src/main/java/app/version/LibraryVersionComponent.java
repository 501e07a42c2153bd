package app.version;

import com.google.firebase.components.Component;

/** Produces a component for the given library version. */
public class LibraryVersionComponent {

  /**
   * A null name or version throws NullPointerException before any component is built.
   */
  public static Component<?> create(String libraryName, String libraryVersion) {
      return Component.of(AbstractLibraryVersion.create(libraryName, libraryVersion), AbstractLibraryVersion.class);
  }
}
