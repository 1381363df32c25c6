package com.selravan.kidsys.extra.pedometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pedometer's figures: calories from weight, height and steps; distance by stride band. */
public class StepCalculatorTest {

	@Test
	public void caloriesUseWeightThenHeightAndNeverGoNegative() {
		// 0.53 * 40 kg + 0.58 * 140 cm + 0.04 * 3000 - 135 = 87.4
		assertEquals(87.4f, StepCalculator.calculateCalories(40, 140, 3000), 0.01f);
		// These sums come out at 21.2 + 81.2 - 135 = -32.6 and -100.3; expecting 0 shows a
		// negative result is clamped to 0.
		assertEquals(0f, StepCalculator.calculateCalories(40, 140, 0), 0f);
		assertEquals(0f, StepCalculator.calculateCalories(10, 50, 10), 0f);
	}

	/**
	 * 1.6002 km = (140/7 + 140 * 3000 * 16/42) / 100000 cm.
	 */
	@Test
	public void distanceUsesTheStrideOfTheHeightBand() {
		// below 154 cm: 16/42 of the height per step, in km
		assertEquals(1.6002f, StepCalculator.calculateDistance(140, 3000), 0.0001f);
		// 154..174 cm: 11/28
		assertEquals((160 / 7f + 160f * 3000 * 11 / 28) / 100000f, StepCalculator.calculateDistance(160, 3000), 0.0001f);
		// above 174 cm: 17/42
		assertEquals((180 / 7f + 180f * 3000 * 17 / 42) / 100000f, StepCalculator.calculateDistance(180, 3000), 0.0001f);
	}
}
