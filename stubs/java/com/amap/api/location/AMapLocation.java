// Stand-in for the AMap location SDK (com.amap.api.location): a fix with city and province, which
// this stand-in takes from the fix's extras "city" and "province".
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	public String getCity() {
		return getExtras() == null ? null : getExtras().getString("city");
	}

	public String getProvince() {
		return getExtras() == null ? null : getExtras().getString("province");
	}
}
