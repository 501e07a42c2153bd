// Stand-in for Google Play services' task failure listener: called with the task's error.
package c.a.a.a.f;

public interface d {
    void c(Exception exception);
}
