/*
 * Estimates walking distance and calories from body size and step count with fixed linear
 * formulas.
 */
package com.selravan.kidsys.extra.pedometer;

public class StepCalculator {

	/**
	 * 计算距离
	 */
	public static float calculateDistance(float height, int count) {
		// Heights below 154 use a factor of 16/42 per step, and heights above 174 use 17/42. The
		// band in between, limits included, uses 11/28.
		if (height < 154) {
			return (height / 7 + (height * count * 16 / 42)) / 100000f;
		} else if (height > 174) {
			return (height / 7 + (height * count * 17 / 42)) / 100000f;
		} else {
			return (height / 7 + (height * count * 11 / 28)) / 100000f;
		}
	}

	/**
	 * 计算卡路里
	 */
	public static float calculateCalories(int weight, int height, int stepCount) {
		if (stepCount == 0){
			return 0;
		}
		float calories = 0.53f * weight + 0.58f * height + 0.04f * stepCount
				- 135;
		// Negative results clamp to 0. For example, weight 30, height 130 and 1000 steps give 15.9
		// + 75.4 + 40 - 135 = -3.7, so the result is 0.
		if (calories < 0) {
			return 0;
		}
		return calories;
	}
}
