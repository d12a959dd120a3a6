/*
 * Orders HotSpot objects by their distance from the device, nearest first.
 */
package com.zensadex.wifire.util;

import android.content.Context;

import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.models.HotSpot;

import java.util.Comparator;

public class DistanceComparator implements Comparator<HotSpot>
{
    @Override
    public int compare(HotSpot lhs, HotSpot rhs)
    {
        Context context = WiFire.getContext();
        // Each call looks up the device location again; a hotspot with no known distance gets -1
        // and sorts ahead of every real distance.
        double distance1 = GeoUtils.distanceFromDevice(lhs.getL().get(0), lhs.getL().get(1), context);
        double distance2 = GeoUtils.distanceFromDevice(rhs.getL().get(0), rhs.getL().get(1), context);
        return Float.valueOf((float) distance1).compareTo((float) distance2);
    }
}
