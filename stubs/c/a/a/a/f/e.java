// Stand-in for Google Play services' task success listener: called with the task's result.
package c.a.a.a.f;

public interface e<T> {
    void d(T result);
}
