/*
 * Represents one selectable service with an id, a display name and a primary flag. fromJson builds
 * it from JSON, preferring a localized name inside productInfo over the plain name, and reads the
 * id from the nested objectId.idSnapshot object. Options sort primary first, then by name, while
 * equality and hashing use only id and name.
 */
package com.talratia.model;

import app.common.Updatable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOption implements Comparable<ServiceOption>, Updatable<ServiceOption> {

    private final long id;
    private final String name;
    private final boolean primary;

    public ServiceOption(long id, String name, boolean primary) {
        this.id = id;
        this.name = name;
        this.primary = primary;
    }

    /**
     * primary, name and the nested id are required and throw JSONException when missing;
     * productInfo is optional.
     */
    public static ServiceOption fromJson(JSONObject obj) throws JSONException {
        Boolean primary = obj.getBoolean("primary");
        String name = obj.getString("name");

        String displayName = parseProductName(obj);
        obj = Utils.getNestedObject(obj, "objectId.idSnapshot");
        long id = obj.getLong("id");

        return new ServiceOption(id, displayName != null ? displayName : name, primary);
    }

    /**
     * productInfo holds JSON as a string; an absent, JSON null or unparsable value gives null, as
     * does a localized l equal to JSONObject.NULL.
     */
    private static String parseProductName(JSONObject jsonObject) {
        Object object = jsonObject.opt("productInfo");
        if (object == null || object == JSONObject.NULL)
            return null;

        String productInfo = (String) object;
        try {
            jsonObject = new JSONObject(productInfo);
        } catch (JSONException ex) {
            return null;
        }

        object = Utils.getLocalizedValue(Locale.getDefault(), jsonObject, "l");
        if (object == JSONObject.NULL)
            return null;
        return (String) object;
    }

    @Override
    public int compareTo(ServiceOption another) {
        // Negating Boolean.compare puts primary options first. compareTo ignores id, so two
        // options with the same name and flag compare as 0 even when equals says they differ.
        int result = -Boolean.compare(primary, another.primary);
        return (result != 0) ? result : name.compareTo(another.name);
    }

    public String getName() {return name;}

    public long getId() {return id;}

    /**
     * Always false: the fields are final, so an update never changes this option.
     */
    @Override
    public boolean update(ServiceOption obj)
    {
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        ServiceOption other;
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(!(obj instanceof ServiceOption))
            return false;
        other = (ServiceOption)obj;
        if(id != other.id)
            return false;
        if(name == null)
        {
            if(other.name != null)
                return false;
        } else
        if(!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the two 32-bit halves of id together, then mixes in the name; for example, id 5
        // with a null name gives (5 + 31) * 31 = 1116.
        int i = (int)id;
        int j = (int)(id >>> 32);
        j = (i ^ j) + 31;
        i = name == null ? 0 : name.hashCode();
        return j * 31 + i;
    }

    @Override
    public String toString()
    {
        return getName();
    }


}
