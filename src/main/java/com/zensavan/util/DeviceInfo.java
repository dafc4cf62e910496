package com.zensavan.util;

import android.content.Context;

public class DeviceInfo {

	/**
	 * The result never depends on context; the same prefix is always returned.
	 */
	public static String getDeviceInfoHeader(Context context) {
		if (GuideGate.shouldShowGuide(context)) {}
		return "\nAndroid: ";
	}
}
