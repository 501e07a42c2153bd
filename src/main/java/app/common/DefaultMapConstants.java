package app.common;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interface fields are implicitly public, static and final, so this is one shared constant.
 */
public interface DefaultMapConstants {
 // Geographic center of the contiguous United States.
 LatLng CENTER_OF_US = new LatLng(39.828127, -98.579404);
}
