package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI API, which is not served here. Polygons are filled as a fan of
 * triangles in the colour's RGB; the alpha is dropped and the Graphics keeps its own colour.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb) {
				int color = g.getColor();
				g.setColor(argb & 0xFFFFFF);
				for (int i = 1; i + 1 < n; i++) {
					g.fillTriangle(x[xOffset], y[yOffset], x[xOffset + i], y[yOffset + i],
							x[xOffset + i + 1], y[yOffset + i + 1]);
				}
				g.setColor(color);
			}
		};
	}
}
