/*
 * Sorts Wi-Fi scan results by signal level, strongest first.
 */
package com.zensadex.wifire.util;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ScanLevelComparator implements Comparator<ScanResult>
{
    public int compareLevels(ScanResult lhs, ScanResult rhs)
    {
        Float l1 = (float) lhs.level;
        Float l2 = (float) rhs.level;
        // Comparing l2 with l1 reverses the order: -40 dBm comes before -70 dBm.
        return l2.compareTo(l1);
    }

    @Override
    public int compare(ScanResult lhs, ScanResult rhs)
    {
        return compareLevels(lhs, rhs);
    }
}
