// Stand-in for AMap's AMapLocationListener: an Android LocationListener that also gets AMap locations.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
