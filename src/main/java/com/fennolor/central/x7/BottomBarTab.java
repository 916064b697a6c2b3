/*
 * Plain enum of three constants with no fields or methods.
 */
package com.fennolor.central.x7;

/**
 * The tabs of the phone and tablet bottom bars.
 */
public enum BottomBarTab {
    devices, resources, alarm
}
