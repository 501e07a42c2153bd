package com.talratia;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Test shadow for the framework Geocoder's name lookup (Robolectric's own shadow keeps its
 * answers per Geocoder instance, which the app makes inside its background task): places known
 * by name, an unknown name finds nothing, "No Service" answers null. Use with @Config(shadows = GeocoderShadow.class).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Static, so every Geocoder sees these places, including one the app makes on a background
     * thread.
     */
    public static final Map<String, double[]> PLACES = new HashMap<>();

    static {
        PLACES.put("Toronto", new double[] {43.6532, -79.3832});
        PLACES.put("Bloor West Village", new double[] {43.6496, -79.4840});
        PLACES.put("Vancouver", new double[] {49.2827, -123.1207});
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        if (name.equals("No Service")) {
            return null; // a Geocoder with no backend
        }
        // An unknown name gives an empty list rather than null, which keeps it distinct from the
        // "No Service" case.
        List<Address> found = new ArrayList<>();
        double[] place = PLACES.get(name);
        if (place != null) {
            // At most one address is returned, whatever maxResults asks for.
            Address address = new Address(Locale.US);
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            found.add(address);
        }
        return found;
    }
}
