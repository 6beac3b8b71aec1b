/*
 * Describes one step of a route plan and is filled by one of two constructors. The six-argument
 * form sets bus details: the flag, line text, station count, start and end text, and uid. The
 * four-argument form sets the flag, a distance and start and end RouteNodes. Fields the chosen
 * constructor skips stay null, zero or false until their setters run. Coordinates and the two
 * show-location flags are set only through setters, and equality and hashing rest on uid alone.
 */
package com.talrivex.lybus.model;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;

public class StepModel {
    private int flag;//步道信息
    private String busNo;
    private int stationNum;
    private String stepStart;

    private String stepEnd, distance;
    private RouteNode nodeStart, nodeEnd;
    private LatLng startLatLng, endLatLng;
    private boolean showStartLocation, showEndLocation;

    private String uid;

    public StepModel() {
        super();
    }

    /**
     * Takes stepStart before stepEnd but assigns stepEnd first; the order has no effect. Distance
     * and both RouteNodes are left null.
     */
    public StepModel(int flag, String busNo, int stationNum, String stepStart,
                     String stepEnd, String uid) {
        super();
        this.flag = flag;
        this.busNo = busNo;
        this.stationNum = stationNum;
        this.stepEnd = stepEnd;
        this.stepStart = stepStart;
        this.uid = uid;
    }

    /**
     * uid is left null, so any two steps built with this form are equal under equals and share
     * hash 31, even when their distances or nodes differ.
     */
    public StepModel(int flag, String distance, RouteNode nodeStart,
                     RouteNode nodeEnd) {
        super();
        this.flag = flag;
        this.distance = distance;
        this.nodeStart = nodeStart;
        this.nodeEnd = nodeEnd;
    }

    public boolean isShowEndLocation() {
        return showEndLocation;
    }

    public void setShowEndLocation(boolean showEndLocation) {
        this.showEndLocation = showEndLocation;
    }

    public boolean isShowStartLocation() {
        return showStartLocation;
    }

    /**
     * The parameter is named showLocation, but only the start flag is set; the end flag has its
     * own setter.
     */
    public void setShowStartLocation(boolean showLocation) {
        this.showStartLocation = showLocation;
    }

    public LatLng getStartLatLng() {
        return startLatLng;
    }

    public void setStartLatLng(LatLng startLatLng) {
        this.startLatLng = startLatLng;
    }

    public LatLng getEndLatLng() {
        return endLatLng;
    }

    public void setEndLatLng(LatLng endLatLng) {
        this.endLatLng = endLatLng;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getBusNo() {
        return busNo;
    }

    public void setBusNo(String busNo) {
        this.busNo = busNo;
    }

    public int getStationNum() {
        return stationNum;
    }

    public void setStationNum(int stationNum) {
        this.stationNum = stationNum;
    }

    public String getStepEnd() {
        return stepEnd;
    }

    public void setStepEnd(String stepEnd) {
        this.stepEnd = stepEnd;
    }

    public String getStepStart() {
        return stepStart;
    }

    public void setStepStart(String stepStart) {
        this.stepStart = stepStart;
    }

    public RouteNode getNodeStart() {
        return nodeStart;
    }

    public void setNodeStart(RouteNode nodeStart) {
        this.nodeStart = nodeStart;
    }

    public RouteNode getNodeEnd() {
        return nodeEnd;
    }

    public void setNodeEnd(RouteNode nodeEnd) {
        this.nodeEnd = nodeEnd;
    }

    /**
     * Hashes only uid, which matches equals. A null uid gives 31.
     */
    @Override
    public int hashCode() {
        return 31 + (uid == null ? 0 : uid.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StepModel other = (StepModel) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }
}
