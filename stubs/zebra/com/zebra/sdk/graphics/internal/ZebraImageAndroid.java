// Stand-in for the Zebra printer SDK (the printer is a device): a bitmap to print.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ZebraImageAndroid {
	private final Bitmap bitmap;

	public ZebraImageAndroid(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The image scaled to width x height dots as hex, one bit a dot (1 = black), each row padded
	 * to whole bytes. Dark, mostly opaque pixels are black.
	 */
	public String toHex(int width, int height) {
		StringBuilder hex = new StringBuilder();
		for (int row = 0; row < height; row++) {
			for (int b = 0; b < (width + 7) / 8; b++) {
				int bits = 0;
				for (int i = 0; i < 8; i++) {
					int col = b * 8 + i;
					if (col < width) {
						int p = bitmap.getPixel(col * bitmap.getWidth() / width, row * bitmap.getHeight() / height);
						if (Color.alpha(p) >= 128 && (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000 < 128)
							bits |= 0x80 >> i;
					}
				}
				hex.append(String.format("%02X", bits));
			}
		}
		return hex.toString();
	}
}
