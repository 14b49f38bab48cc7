/*
 * Declares one no-argument callback, handleSlide, for objects notified of slides.
 */
package com.lanmelix.bluetooth;

public interface SlideButtonListener {

	void handleSlide();
}
