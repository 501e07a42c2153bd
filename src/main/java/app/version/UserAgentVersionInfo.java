/*
 * Builds a space-separated user agent string of name/version tokens. Versions from the component
 * container are formatted once, at construction, and the global registry's versions are appended
 * on each getUserAgent call. getComponent declares VersionInfo with a set dependency on
 * AbstractLibraryVersion and leaves creation to LibraryVersionFactory.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * A VersionInfo implementation that joins the collected library versions, plus those in the
 * global registry, into a user agent string.
 */
public class UserAgentVersionInfo implements VersionInfo {

  private final String userAgent;
  private final LibraryVersionRegistry registry;

  UserAgentVersionInfo(Set<AbstractLibraryVersion> versions, LibraryVersionRegistry versionRegistry) {
    userAgent = getVersionString(versions);
    registry = versionRegistry;
  }

  public static Component<VersionInfo> getComponent() {
      Component.Builder<VersionInfo> builder = Component.builder(VersionInfo.class);
    builder.add(Dependency.setOf(AbstractLibraryVersion.class));
    builder.factory(LibraryVersionFactory.getInstance());
    return builder.build();
  }
  
  private static String getVersionString(Set<AbstractLibraryVersion> versions) {
    StringBuilder sb = new StringBuilder();
    // For example, versions (a, 1.0) and (b, 2) give "a/1.0 b/2", and an empty set gives an empty
    // string. Token order follows the set's iteration order.
    for (Iterator<AbstractLibraryVersion> itr = versions.iterator(); itr.hasNext(); ) {
      AbstractLibraryVersion cur = itr.next();
      sb.append(cur.getLibraryName()).append('/').append(cur.getVersion());
      if (itr.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    Set<AbstractLibraryVersion> currentVersions = registry.getLibraryVersions();
    // With an empty registry the cached string is returned as is, so no trailing space is added.
    if(currentVersions.isEmpty()) {
      return userAgent;
    }

    return userAgent + ' ' + getVersionString(registry.getLibraryVersions());
  }
}
