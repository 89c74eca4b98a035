package com.selmemex.max.helper;

import kankan.wheel.widget.WheelView;

public class WheelHelper {

	/** Turns the wheel to the item equal to value; a value not in the array leaves it as it is. */
	public static void setWheelCurrentItem(String value, String[] array, WheelView wheel) {
		for (int i = 0; i < array.length; i++) {
			// equals is false for a null value, so null also leaves the wheel unchanged.
			if (array[i].equals(value)) {
				wheel.setCurrentItem(i);
				return;
			}
		}
	}
}
