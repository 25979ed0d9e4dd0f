/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the
 * game calls. DirectUtils.getDirectGraphics gives the working one.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
