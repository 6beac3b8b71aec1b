/*
 * Holds one transit plan's summary as strings plus an int policy value. Each field has a plain
 * getter and setter, and the class has no logic of its own.
 */
package com.talrivex.lybus.model;

/**
 * One transit plan's summary, stored as display strings. BusLineModelComparable sorts on duration,
 * steps and walking distance by comparing the numbers in these strings.
 */
public class BusLineModel {

    private String busLineNames;
    private String busLineST, busLineED;
    /**
     * duration, together with steps and walkingStepsDistance below, must keep at least one digit
     * once BusLineModelComparable strips every character other than digits and dots. For example,
     * "40分钟" sorts as 40, but an empty or null value makes that sort throw.
     */
    private String duration, distance;
    private String busLineStationsNum,//本公交方案总共经过站点数量
            walkingStepsDistance,//总共步行的距离
            steps;//总共有多少步骤

    /**
     * The only non-string field. Its setter assigns it without "this." because the capitalized
     * field name differs from the parameter name.
     */
    private int TransitPolicy;

    public int getTransitPolicy() {
        return TransitPolicy;
    }

    public void setTransitPolicy(int transitPolicy) {
        TransitPolicy = transitPolicy;
    }

    public String getWalkingStepsDistance() {
        return walkingStepsDistance;
    }

    public void setWalkingStepsDistance(String walkingStepsDistance) {
        this.walkingStepsDistance = walkingStepsDistance;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getBusLineNames() {
        return busLineNames;
    }

    public void setBusLineNames(String busLineNames) {
        this.busLineNames = busLineNames;
    }

    public String getBusLineST() {
        return busLineST;
    }

    public void setBusLineST(String busLineST) {
        this.busLineST = busLineST;
    }

    public String getBusLineED() {
        return busLineED;
    }

    public void setBusLineED(String busLineED) {
        this.busLineED = busLineED;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getBusLineStationsNum() {
        return busLineStationsNum;
    }

    public void setBusLineStationsNum(String busLineStationsNum) {
        this.busLineStationsNum = busLineStationsNum;
    }

}
