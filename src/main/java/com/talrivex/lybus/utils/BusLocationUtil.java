package com.talrivex.lybus.utils;

import android.util.Pair;

import cn.trinea.android.common.util.ListUtils;

import com.talrivex.lybus.model.SimpleModel;

import java.util.List;
import java.util.regex.Pattern;

public class BusLocationUtil {

    /**
     * @param models
     * @param orderBusIndex
     * @return 到当前公交位置的距离，以及预计到站的时间
     */
    public static String getBusLocationInfo(List<SimpleModel> models, int orderBusIndex, long nowtime) {
        // The first loop returns at once for a bus with diff 0. A diff of 1 otherwise marks a
        // near bus, and the last such bus in list order is the one named. A bus with a negative
        // diff has already passed the station and is not counted.
        if (!ListUtils.isEmpty(models)) {
            boolean hasNearBus = false;
            String nearBusCph = "";
            for (SimpleModel simpleModel : models) {
                if (simpleModel != null) {
                    //计算公交车离这个站点的距离
                    Pattern p = Pattern.compile("[^0-9]");
                    // Keep only the digits of xlh. Its length sets where the segment number starts
                    // in bs. For example, if xlh has 2 digits, bs is parsed from index 3. A
                    // non-numeric remainder throws NumberFormatException.
                    String xlhNumber = p.matcher(simpleModel.xlh).replaceAll("");
                    String bsSub = simpleModel.bs.substring((xlhNumber.length() + 1));
                    int busIndex = Integer.parseInt(bsSub);//公交车的段
                    int busIndexDiff = orderBusIndex - busIndex;

                    if (busIndexDiff >= 0 && busIndexDiff <= 1) {
                        if (busIndexDiff == 0) {
                            return simpleModel.cph + "已经到站";
                        } else {
                            hasNearBus = true;
                            nearBusCph = simpleModel.cph;
                        }
                    }
                }
            }

            if (hasNearBus) {
                return nearBusCph + "即将到站，请做好准备";
            } else {//展示开过来还要多久.到站时间=10*（站点-当前公交车站点）
                // Only reached when no bus has a diff of 0 or 1. The pair holds the list index
                // and diff of the smallest diff above 1 seen, with -1 meaning none yet.
                Pair<Integer, Integer> smallBusIndexDiffPair = new Pair<>(-1, -1);
                for(int i=0;i<models.size();i++){
                    SimpleModel simpleModel = models.get(i);
                    if (simpleModel != null) {
                        //计算公交车离这个站点的距离
                        Pattern p = Pattern.compile("[^0-9]");
                        String xlhNumber = p.matcher(simpleModel.xlh).replaceAll("");
                        String bsSub = simpleModel.bs.substring((xlhNumber.length() + 1));
                        int busIndex = Integer.parseInt(bsSub);//公交车的段
                        int busIndexDiff = orderBusIndex - busIndex;

                        if (busIndexDiff < 0) {
                            continue;
                        }
                        if(smallBusIndexDiffPair.first==-1){
                            smallBusIndexDiffPair =new Pair<>(i,busIndexDiff);
                        }else if(busIndexDiff<smallBusIndexDiffPair.second){
                            smallBusIndexDiffPair =new Pair<>(i,busIndexDiff);
                        }
                    }
                }
                //最小的那就是离我最近的公交车
                if (smallBusIndexDiffPair.first == -1) {
                    return "尚未发车";
                }
                int busNeedTime =smallBusIndexDiffPair.second * 10;
                SimpleModel smallSimpleModel = models.get(smallBusIndexDiffPair.first);
                return smallSimpleModel.cph +"还有"+smallBusIndexDiffPair.second+"站,"+"约"+ busNeedTime+"分";
            }
        } else {
            return "尚未发车";
        }
    }


    /**
     * Inputs are in degrees. This is the haversine great-circle distance, returned in kilometres
     * because EARTH_RADIUS is in km.
     */
    public static double getDistance(double lat1, double lng1,
                                     double lat2, double lng2) {
        double Lat1 = rad(lat1); // 纬度
        double Lat2 = rad(lat2);
        double a = Lat1 - Lat2;//两点纬度之差
        double b = rad(lng1) - rad(lng2);//经度之差
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(Lat1) * Math.cos(Lat2) * Math.pow(Math.sin(b / 2), 2)));//计算两点距离的公式
        s = s * EARTH_RADIUS;//弧长乘地球半径（半径为km）
        return s;
    }

    private static final double EARTH_RADIUS = 6378.137;//地球半径

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }
}
