/*
 * Three vibration choices: with LED, ten times with LED, or without LED.
 */
package com.lanmelix.miband;

public enum VibrationMode {
	VIBRATION_WITH_LED,VIBRATION_10_TIMES_WITH_LED,VIBRATION_WITHOUT_LED;
}
