package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.StoreMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable description of one map marker. Wait time lines are copied at construction.
 */
public class StoreMarker {

    public final LatLng position;
    public final String statusText;
    public final List<String> waitTimeLines;
    public final StoreMapFragment.StoreStatus status;
    public final String title;
    public final MarkerStyle style;
    public final boolean appointmentBased;
    public final int offsetDirection;


    public StoreMarker(LatLng position, StoreMapFragment.StoreStatus status, boolean appointmentBased, String title,
                       String statusText, MarkerStyle style, List<String> waitTimeLines, int offsetDirection)
    {
        this.position = position;
        this.status = status;
        this.appointmentBased = appointmentBased;
        this.title = title;
        this.statusText = statusText;
        this.style = style;
        // waitTimeLines must not be null here, so the null checks on it in equals and hashCode
        // never apply.
        this.waitTimeLines = Collections.unmodifiableList(new ArrayList<String>(waitTimeLines));
        this.offsetDirection = offsetDirection;
    }
    @Override
    public boolean equals(Object obj)
    {
        StoreMarker other;
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(!(obj instanceof StoreMarker))
            return false;
        other = (StoreMarker)obj;
        if(appointmentBased != other.appointmentBased)
            return false;
        if(statusText == null)
        {
            if(other.statusText != null)
                return false;
        } else
        if(!statusText.equals(other.statusText))
            return false;
        // style is compared by identity, not with equals.
        if(style != other.style)
            return false;
        if(position == null)
        {
            if(other.position != null)
                return false;
        } else
        if(!position.equals(other.position))
            return false;
        if(status != other.status)
            return false;
        if(waitTimeLines == null)
        {
            if(other.waitTimeLines != null)
                return false;
        } else
        if(!waitTimeLines.equals(other.waitTimeLines))
            return false;
        if(title == null)
        {
            if(other.title != null)
                return false;
        } else
        if(!title.equals(other.title))
            return false;
        return true;
    }
    /**
     * offsetDirection is left out of both equals and hashCode, so markers differing only in it
     * are equal.
     */
    @Override
    public int hashCode()
    {
        int i;
        int k;
        if(appointmentBased)
            i = 1231;
        else
            i = 1237;
        i = (i + 31) * 31;
        if(statusText == null)
            k = 0;
        else
            k = statusText.hashCode();
        // style and status must be non-null here, or this throws.
        k = ((i + k) * 31 + style.hashCode()) * 31;
        if(position == null)
            i = 0;
        else
            i = position.hashCode();
        i = ((i + k) * 31 + status.ordinal()) * 31;
        if(waitTimeLines == null)
            k = 0;
        else
            k = waitTimeLines.hashCode();
        i = (i + k) * 31;
        k = 0;
        if(title != null)
            k = title.hashCode();
        return i + k;
    }

}
