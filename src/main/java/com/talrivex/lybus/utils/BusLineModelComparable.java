/*
 * Orders BusLineModel objects by one numeric field chosen through static flags that every instance
 * shares. If more than one flag is true, duration wins over steps, and steps wins over walking
 * distance. sortASC false negates the result for descending order. With no flag set, every pair
 * compares as 0, and the sort keeps the input order.
 */
package com.talrivex.lybus.utils;

import com.talrivex.lybus.model.BusLineModel;

import java.util.Comparator;

public class BusLineModelComparable implements Comparator<BusLineModel> {

    public static boolean sortByDur = false;
    public static boolean sortByWalking = false;
    public static boolean sortBySteps =false;
    /**
     * These flags are static, so setting them before a sort affects every comparator instance, not
     * just one.
     */
    public static boolean sortASC = true;

    @Override
    public int compare(BusLineModel lhs, BusLineModel rhs) {
        int flag = 0;
        if(sortASC){
            //有可能是首要排序条件的被选择
            if(sortByDur ){
                String s1 = lhs.getDuration();
                String s2 = rhs.getDuration();
                // The strings carry numbers such as "40分钟", which are compared by value.
                flag = compareNumbers(s1, s2);
            }else if(sortBySteps){
                String s1 = lhs.getSteps();
                String s2 = rhs.getSteps();
                flag = compareNumbers(s1, s2);
            }else if(sortByWalking){
                String s1 = lhs.getWalkingStepsDistance();
                String s2 = rhs.getWalkingStepsDistance();
                flag = compareNumbers(s1, s2);
            }
        }else{
            if(sortByDur ){
                String s1 = lhs.getDuration();
                String s2 = rhs.getDuration();
                flag = -compareNumbers(s1, s2);
            }else if(sortBySteps){
                String s1 = lhs.getSteps();
                String s2 = rhs.getSteps();
                flag = -compareNumbers(s1, s2);
            }else if(sortByWalking){
                String s1 = lhs.getWalkingStepsDistance();
                String s2 = rhs.getWalkingStepsDistance();
                flag = -compareNumbers(s1, s2);
            }
        }


        return flag;
    }

    /**
     * Strips everything except digits and dots, then parses the rest. For example, "1.2公里" gives
     * 1.2 and "850米" gives 850, so units are dropped, and values in different units compare by
     * their bare numbers. A result that is empty or has two dots throws NumberFormatException.
     */
    private static int compareNumbers(String s1, String s2) {
        return Double.compare(Double.parseDouble(s1.replaceAll("[^0-9.]", "")),
                Double.parseDouble(s2.replaceAll("[^0-9.]", "")));
    }
}
