package com.talratia.model;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.StoreMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable description of one map marker. Tags are copied at construction.
 */
public class StoreMarker {

    public final LatLng position;
    public final String subtitle;
    public final List<String> tags;
    public final StoreMapFragment.StoreStatus type;
    public final String title;
    public final MarkerStyle translator;
    public final boolean highlighted;
    public final int index;


    public StoreMarker(LatLng position, StoreMapFragment.StoreStatus type, boolean highlighted, String title,
                       String subtitle, MarkerStyle translator, List<String> tags, int index)
    {
        this.position = position;
        this.type = type;
        this.highlighted = highlighted;
        this.title = title;
        this.subtitle = subtitle;
        this.translator = translator;
        // tags must not be null here, so the null checks on tags in equals and hashCode never
        // apply.
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.index = index;
    }
    @Override
    public boolean equals(Object obj)
    {
        StoreMarker obj1;
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(!(obj instanceof StoreMarker))
            return false;
        obj1 = (StoreMarker)obj;
        if(highlighted != ((StoreMarker) (obj1)).highlighted)
            return false;
        if(subtitle == null)
        {
            if(((StoreMarker) (obj1)).subtitle != null)
                return false;
        } else
        if(!subtitle.equals(((StoreMarker) (obj1)).subtitle))
            return false;
        // translator is compared by identity, not with equals.
        if(translator != ((StoreMarker) (obj1)).translator)
            return false;
        if(position == null)
        {
            if(((StoreMarker) (obj1)).position != null)
                return false;
        } else
        if(!position.equals(((StoreMarker) (obj1)).position))
            return false;
        if(type != ((StoreMarker) (obj1)).type)
            return false;
        if(tags == null)
        {
            if(((StoreMarker) (obj1)).tags != null)
                return false;
        } else
        if(!tags.equals(((StoreMarker) (obj1)).tags))
            return false;
        if(title == null)
        {
            if(((StoreMarker) (obj1)).title != null)
                return false;
        } else
        if(!title.equals(((StoreMarker) (obj1)).title))
            return false;
        return true;
    }
    /**
     * index is left out of both equals and hashCode, so markers differing only in index are equal.
     */
    @Override
    public int hashCode()
    {
        int i;
        int k;
        boolean flag = highlighted;
        int l = 0;
        if(flag)
            i = 1231;
        else
            i = 1237;
        i = (i + 31) * 31;
        if(subtitle == null)
            k = 0;
        else
            k = subtitle.hashCode();
        // translator and type must be non-null here, or this throws.
        k = ((i + k) * 31 + translator.hashCode()) * 31;
        if(position == null)
            i = 0;
        else
            i = position.hashCode();
        i = ((i + k) * 31 + type.ordinal()) * 31;
        if(tags == null)
            k = 0;
        else
            k = tags.hashCode();
        i = (i + k) * 31;
        k = l;
        if(title != null)
            k = title.hashCode();
        return i + k;
    }

}
