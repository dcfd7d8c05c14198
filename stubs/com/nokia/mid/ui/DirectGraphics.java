package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which is not served here: the one drawing call the game
 * makes.
 */
public interface DirectGraphics {
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
