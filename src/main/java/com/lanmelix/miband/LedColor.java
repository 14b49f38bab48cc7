package com.lanmelix.miband;

/**
 * 定义LED四种颜色
 * <br/>Definition of four different colors of LED
 */
public enum LedColor {
	/**
	 * Ordinal order is red, blue, orange, green, so reordering changes any ordinal-based use.
	 */
	RED,BLUE,ORANGE,GREEN;
}
