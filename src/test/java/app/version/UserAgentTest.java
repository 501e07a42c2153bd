/*
 * Each test registers library version components and the user agent component in a
 * ComponentRuntime. It then reads the VersionInfo that the runtime assembles from them.
 */
package app.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Job 18: library versions joined into a user agent through the components container. */
public class UserAgentTest {

    @Test
    public void readmeExample() {
        ComponentRuntime components = new ComponentRuntime(Arrays.asList(
                LibraryVersionComponent.create("maps", "17.0.0"),
                LibraryVersionComponent.create("messaging", "20.1.0"),
                UserAgentVersionInfo.getComponent()));
        VersionInfo info = components.get(VersionInfo.class);
        // Each entry is written as name/version, and the entries are joined by single spaces.
        assertEquals("maps/17.0.0 messaging/20.1.0", info.getUserAgent());
        // A second lookup returns the same instance.
        assertSame(info, components.get(VersionInfo.class)); // built once
    }

    @Test
    public void sameLibraryCountsOnceAndNoneGivesEmptyAgent() {
        ComponentRuntime twice = new ComponentRuntime(Arrays.asList(
                UserAgentVersionInfo.getComponent(),
                LibraryVersionComponent.create("maps", "17.0.0"),
                LibraryVersionComponent.create("maps", "17.0.0"),
                LibraryVersionComponent.create("maps", "18.0.0")));
        // A repeated name/version pair appears once, while two versions of one library both
        // appear. The user agent component works when it is listed first.
        assertEquals("maps/17.0.0 maps/18.0.0", twice.get(VersionInfo.class).getUserAgent());
        ComponentRuntime none = new ComponentRuntime(Collections.singletonList(UserAgentVersionInfo.getComponent()));
        // With no library components, the user agent is the empty string.
        assertEquals("", none.get(VersionInfo.class).getUserAgent());
    }
}
