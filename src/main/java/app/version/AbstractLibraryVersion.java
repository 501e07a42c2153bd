package app.version;

import javax.annotation.Nonnull;

/**
 * Value type for an Android library.
 */
abstract class AbstractLibraryVersion {

  @Nonnull
  public abstract String getLibraryName();

  @Nonnull
  public abstract String getVersion();

  /** Creates a version entry for the given library name and version. */
  static AbstractLibraryVersion create(String name, String version) {
    // A null name or version throws NullPointerException from the LibraryVersion constructor.
    return new LibraryVersion(name, version);
  }
}
