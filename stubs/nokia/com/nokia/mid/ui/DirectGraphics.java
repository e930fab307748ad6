// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and reads 16-bit 4444 ARGB pixels through a MIDP Graphics.
 */
public class DirectGraphics
{
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws a width x height block at (x, y), flipped and then rotated counter-clockwise as the
	 * manipulation asks; without transparency every pixel is drawn opaque.
	 */
	public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		int rotation = manipulation & 0x1ff;
		boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
		int outWidth = turned ? height : width;
		int outHeight = turned ? width : height;
		int argb[] = new int[width * height];
		for (int oy = 0; oy < outHeight; oy++)
		{
			for (int ox = 0; ox < outWidth; ox++)
			{
				int sx = ox;
				int sy = oy;
				if (rotation == ROTATE_90)
				{
					sx = width - 1 - oy;
					sy = ox;
				}
				else if (rotation == ROTATE_180)
				{
					sx = width - 1 - ox;
					sy = height - 1 - oy;
				}
				else if (rotation == ROTATE_270)
				{
					sx = oy;
					sy = height - 1 - ox;
				}
				if ((manipulation & FLIP_HORIZONTAL) != 0)
					sx = width - 1 - sx;
				if ((manipulation & FLIP_VERTICAL) != 0)
					sy = height - 1 - sy;
				int p = pixels[offset + sy * scanlength + sx] & 0xffff;
				if (!transparency)
					p |= 0xf000;
				// Each 4-bit channel n becomes the 8-bit n*17, so 0xC reads back as 0xCC.
				argb[oy * outWidth + ox] = ((p >> 12) & 0xf) * 0x11000000 + ((p >> 8) & 0xf) * 0x110000 + ((p >> 4) & 0xf) * 0x1100 + (p & 0xf) * 0x11;
			}
		}
		g.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads back, as 4444 values, what is on the Graphics' target at (x, y). MicroEmulator's
	 * Graphics implements org.microemu.device.DisplayGraphics, whose getImage() is that target, a
	 * mutable Image or the screen; it is called by name, since a MIDlet may not load that type.
	 */
	public void getPixels(short pixels[], int offset, int scanlength, int x, int y, int width, int height, int format)
	{
		Image target;
		try
		{
			target = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		int argb[] = new int[width * height];
		target.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < width; i++)
			{
				int c = argb[j * width + i];
				pixels[offset + j * scanlength + i] = (short) (((c >>> 16) & 0xf000) | ((c >>> 12) & 0xf00) | ((c >>> 8) & 0xf0) | ((c >>> 4) & 0xf));
			}
		}
	}
}
