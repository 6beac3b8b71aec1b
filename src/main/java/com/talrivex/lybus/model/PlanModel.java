/*
 * Holds one plan entry: an int flag, text for the entry and for its bus, Baidu RouteNode start and
 * end points, and a distance. The constructor sets everything except distance, which stays null
 * until setDistance is called.
 */
package com.talrivex.lybus.model;

import com.baidu.mapapi.search.core.RouteNode;

public class PlanModel {
    private String info;
    private RouteNode start;
    private String distance;

    private RouteNode end;
    private String busNo;
    private int flag;
    private String busInfo;

    /**
     * Arguments come in a different order from the fields, with flag first and busInfo last, so
     * callers must match this order rather than the field order.
     */
    public PlanModel(int flag, String info, RouteNode start, RouteNode end,
                     String busNo, String busInfo) {
        super();
        this.flag = flag;
        this.info = info;
        this.start = start;
        this.end = end;
        this.busNo = busNo;
        this.busInfo = busInfo;
    }

    public String getBusInfo() {
        return busInfo;
    }

    public void setBusInfo(String busInfo) {
        this.busInfo = busInfo;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public RouteNode getStart() {
        return start;
    }

    public void setStart(RouteNode start) {
        this.start = start;
    }

    public RouteNode getEnd() {
        return end;
    }

    public void setEnd(RouteNode end) {
        this.end = end;
    }

    public String getBusNo() {
        return busNo;
    }

    public void setBusNo(String busNo) {
        this.busNo = busNo;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

}
