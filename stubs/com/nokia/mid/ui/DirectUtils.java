/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Images keep their
 * alpha in an ARGB buffer that MicroEmulator's graphics draw like its own mutable images;
 * 4444 pixels and the flips and rotations are handed on to MIDP 2.0's Image and drawRegion.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Creates images whose alpha is kept, and draws Nokia-style pixel arrays and images through MIDP's
 * drawRegion on a MicroEmulator Graphics. drawPixels reads every short as 4444 ARGB and ignores
 * the format argument, unlike Nokia's DirectGraphics, which also accepts other pixel formats.
 */
public class DirectUtils {
	public static Image createImage(int width, int height, int argb) {
		return new AlphaImage(width, height, argb);
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int c = (p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15);
						argb[row * width + col] = transparency ? c * 17 : c * 17 | 0xff000000;
					}
				}
				draw(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT, manipulation);
			}

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				draw(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor, manipulation);
			}

			private void draw(Image img, int x, int y, int anchor, int manipulation) {
				// Nokia flips are bits 8192 (horizontal) and 16384 (vertical); rotations are
				// counter-clockwise degrees.
				int flip = manipulation & 24576;
				int rotation = manipulation & 511;
				int transform = Sprite.TRANS_NONE;
				if (rotation == 90) {
					transform = Sprite.TRANS_ROT270;
				} else if (rotation == 180 || flip == 24576) {
					transform = Sprite.TRANS_ROT180;
				} else if (rotation == 270) {
					transform = Sprite.TRANS_ROT90;
				} else if (flip == 8192) {
					transform = Sprite.TRANS_MIRROR;
				} else if (flip == 16384) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}

	private static class AlphaImage extends J2SEMutableImage {
		private final BufferedImage argbImage;

		AlphaImage(int width, int height, int argb) {
			super(width, height);
			argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			if (argb != 0) {
				Graphics2D g = argbImage.createGraphics();
				g.setColor(new java.awt.Color(argb, true));
				g.fillRect(0, 0, width, height);
			}
		}

		public Graphics getGraphics() {
			Graphics2D g = argbImage.createGraphics();
			g.setClip(0, 0, getWidth(), getHeight());
			return new J2SEDisplayGraphics(g, this);
		}

		public java.awt.Image getImage() {
			return argbImage;
		}

		public int getWidth() {
			return argbImage.getWidth();
		}

		public int getHeight() {
			return argbImage.getHeight();
		}
	}
}
