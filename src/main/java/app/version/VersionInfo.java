package app.version;

/**
 * Exposes the versions of the libraries running in the client app as a user agent string.
 */
public interface VersionInfo {
  /**
   * The shown implementation returns name/version pairs separated by spaces.
   */
  String getUserAgent();
}
