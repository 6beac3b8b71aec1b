// Stand-in for the map SDK's overlay: something added to the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
