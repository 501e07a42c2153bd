/*
 * Immutable library name and version pair that rejects nulls when built and compares by value with
 * any AbstractLibraryVersion, so it can be used as a set element.
 */
package app.version;

import javax.annotation.Nonnull;

/**
 * Value type for an Android library's name and version.
 */
final class LibraryVersion extends AbstractLibraryVersion {

  private final String libraryName;
  private final String version;

  /**
   * Both null checks run before the matching field is set, so every built instance has two
   * non-null fields, which equals, hashCode and toString rely on.
   */
  LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  @Nonnull
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the abstract getters, so another AbstractLibraryVersion subclass with the
    // same name and version counts as equal.
    if (o instanceof AbstractLibraryVersion) {
      AbstractLibraryVersion that = (AbstractLibraryVersion) o;
      return this.libraryName.equals(that.getLibraryName())
          && this.version.equals(that.getVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs each field in turn, so the field order affects the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

}
