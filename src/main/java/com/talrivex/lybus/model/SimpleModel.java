/*
 * Public-field record with a name, codes, coordinates and three bus-status flags for a stop.
 * Equality and hashing use only name.
 */
package com.talrivex.lybus.model;

public class SimpleModel {
    public String cph, xlh, bs, name;
    public String Address;
    public Double startLongitude, startLatitude, endLongitude, endLatitude;
    public String index;
    public String locationDatetime = "";
    public boolean hasBus = false;//有无车子路过
    public boolean busOn = false;//当前站点有无车
    public boolean busLeft = false;//当前站点是否开走了车子
    public boolean clickAble = false;

    public String buslineId;

    /**
     * A null name hashes to 31. Equal names give equal hashes, which keeps this consistent with
     * equals.
     */
    @Override
    public int hashCode() {

        return 31 + (name == null ? 0 : name.hashCode());
    }

    /**
     * Two records with the same name are equal even if their coordinates or flags differ, and two
     * null names also count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SimpleModel other = (SimpleModel) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

}
