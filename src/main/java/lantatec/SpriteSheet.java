/*
 * Loads a run of sprite frames from a packed, palette-indexed stream and keeps them in one of
 * three forms chosen by the format bits: raw packed bytes that fillFrame expands later, fully
 * decoded pixel arrays, or drawn images. The constructor skips the frames before startFrame, reads
 * numFrames frames with the matching reader, then trims the per-frame size, palette and
 * transparency tables to the loaded frames. Every reader sizes each frame from sizes and turns
 * pixel bytes into colours through 16-entry blocks of GameCanvas.palettes.
 */
package lantatec;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet implements Constants {
	// Low two bits: 0 means 2 bits per pixel, otherwise 4 bits per pixel.
	// Bits 2..4 select the storage: 8 = raw frame data, 16 = decoded rows, else images.
	public byte format;
	/**
	 * Width/height pairs. A table of exactly two entries gives one size for all frames; a longer
	 * table holds one pair per frame.
	 */
	public short sizes[];

	/**
	 * Palette number per frame, or one shared entry when the array has length 1; it is multiplied
	 * by 16 to index GameCanvas.palettes.
	 */
	public byte[] paletteIndices;
	/**
	 * Alpha flag passed to drawPixels per frame, or one shared flag when the array has a single
	 * entry.
	 */
	public boolean[] transparencies;

	/**
	 * Only one of frameData, images and shortFrames is filled, by the reader the format selects.
	 */
	public byte[][] frameData;
	public Image[] images;
	public short[][] shortFrames;
	
	public SpriteSheet(InputStream inputStream, String filePath, short numFrames, short startFrame, byte[] palette, boolean[] transparency, byte format, short[] frameSizes) {
		sizes = frameSizes;
		this.format = format;
		this.paletteIndices = palette;
		this.transparencies = transparency;
		try {
			// A stream passed in is used as given; otherwise the resource at filePath is opened.
			while (inputStream == null) {
				inputStream = getClass().getResourceAsStream(filePath);
			}
			// Frames before startFrame are skipped using sizes indexed from frame 0, so sizes must
			// still be the full table at this point.
			skipFrames(inputStream, startFrame);
			if ((this.format & 28) == 8) {
				readFrameData(inputStream, numFrames, startFrame);
			} else if ((this.format & 28) == 16) {
				readShortFrames(inputStream, numFrames, startFrame);
			} else {
				readImages(inputStream, numFrames, startFrame, false);
			}
			// Keep only the per-frame entries of the frames that were loaded; a single size or
			// palette entry is shared by every frame.
			if (startFrame != 0) {
				// Before this point the readers index the full tables with i + startFrame;
				// afterwards index i means the i-th loaded frame, which is what fillFrame expects.
				sizes = new short[numFrames * 2];
				paletteIndices = new byte[numFrames];
				transparencies = new boolean[numFrames];
				for (int i = 0; i < numFrames; i++) {
					int frame = frameSizes.length > 2 ? i + startFrame : 0;
					sizes[i * 2] = frameSizes[frame * 2];
					sizes[i * 2 + 1] = frameSizes[frame * 2 + 1];
					paletteIndices[i] = palette[palette.length > 1 ? i + startFrame : 0];
					if (i + startFrame < transparency.length) {
						transparencies[i] = transparency[i + startFrame];
					} else {
						transparencies[i] = transparency[0];
					}
				}
			}
			// Only a stream opened here from filePath is closed; a stream passed in stays open for
			// the caller.
			if (filePath != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			// A failed read is not rethrown, so the storage array keeps only the frames read so
			// far.
			try {
				if (filePath != null) {
					inputStream.close();
				}
			} catch (Exception closeFailed) {
			}
		}
	}
	
	/**
	 * readPos counts pixels and is turned into a byte offset. Each palette takes 16 entries in
	 * GameCanvas.palettes, so palette 2 starts at 32.
	 */
	public final void decodePixels(byte[] inputStream, short[] dest, int paletteIndex, int pixels, int readPos, int writePos ) {
		int b;
		int c;
		int i;
		int temp2;
		int temp3;
		int paletteOffset = paletteIndex * 16;
		int channel;
		int count = 0;
		if ((format & 3) == 0) {
			readPos >>= 2;
			// At 2 bits per pixel each byte holds four pixels, highest bits first, so byte 0xE4
			// (binary 11 10 01 00) yields palette entries 3, 2, 1, 0 at positions i to i+3.
			for (i = 0; i < pixels; i += 4, count++) {
				b = inputStream[readPos + count] & 255;
				c = b & 3;
				temp2 = b >> 2;
				channel = temp2 & 3;
				temp3 = temp2 >> 2;
				dest[writePos + i + 3] = GameCanvas.palettes[paletteOffset + c];
				dest[writePos + i + 2] = GameCanvas.palettes[paletteOffset + channel];
				dest[writePos + i + 1] = GameCanvas.palettes[paletteOffset + (temp3 & 3)];
				dest[writePos + i] = GameCanvas.palettes[paletteOffset + ((temp3 >> 2) & 3)];
			}
		} else {
			readPos >>= 1;
			// At 4 bits per pixel the high nibble is the left pixel, so 0x3A gives entry 3 and
			// then entry 10.
			for (i = 0; i < pixels; i +=2, count++) {
				b = inputStream[readPos + count] & 255;
				c = b & 15;
				channel = (b & 255) >> 4;
				dest[writePos + i] = GameCanvas.palettes[paletteOffset + channel];
				dest[writePos + i + 1] = GameCanvas.palettes[paletteOffset + c];
			}
		}
	}

	/**
	 * Expands one stored frame from frameData into dest. frameIdx counts among the loaded frames,
	 * and dest must hold the frame's width times height pixels.
	 */
	public final void fillFrame(short[] dest, byte frameIdx) {
		int size = sizes[0] * sizes[1];
		if (sizes.length > 2) {
			size = sizes[frameIdx * 2] * sizes[frameIdx * 2 + 1];
		}
		int b;
		int offset = paletteIndices[0] * 16;
		if (paletteIndices.length > 1) {
			offset = paletteIndices[frameIdx] * 16;
		}
		if ((this.format & 3) == 0) {
			int i = 0;
			for (int j = 0; i < size; j++) {
				b = this.frameData[frameIdx][j];
				dest[i + 3] = GameCanvas.palettes[offset + (b & 3)];
				// b is a signed byte, but each two-bit field is masked, so the sign bits that
				// shifting brings in never reach the index.
				b >>= 2;
				dest[i + 2] = GameCanvas.palettes[offset + (b & 3)];
				b >>= 2;
				dest[i + 1] = GameCanvas.palettes[offset + (b & 3)];
				b >>= 2;
				dest[i] = GameCanvas.palettes[offset + (b & 3)];
				i += 4;
			}
		} else {
			int i = 0;
			for (int j = 0; i < size; j++) {
				b = this.frameData[frameIdx][j];
				// Masking with 255 drops the sign, so the high nibble lands in 0..15.
				dest[i] = GameCanvas.palettes[offset + ((b & 255) >> 4)];
				dest[i + 1] = GameCanvas.palettes[offset + (b & 15)];
				i += 2;
			}
		}
	}
	
	private void readFrameData(InputStream inputStream, short numFrames, short startFrame) throws Exception {
		this.frameData = new byte[numFrames][];
		int div = 1;
		if ((this.format & 3) == 0) {
			div = 2;
		}

		for (int i = 0; i < numFrames; i++) {
			int size = this.sizes[0] * this.sizes[1];
			if (this.sizes.length > 2) {
				// sizes is still the full table here, so the absolute frame number i + startFrame
				// picks the pair.
				size = this.sizes[(i + startFrame) * 2] * this.sizes[((i + startFrame) * 2) + 1];
			}
			// size >> div turns pixels into bytes: a 16x16 frame of 256 pixels takes 64 bytes at 2
			// bits or 128 bytes at 4 bits.
			this.frameData[i] = new byte[size >> div];
			new DataInputStream(inputStream).readFully(this.frameData[i]);
		}
	}

	/**
	 * With arrayExists true the method redraws into existing images at index i + startFrame; the
	 * constructor always passes false.
	 */
	private void readImages(InputStream inputStream, short numFrames, short startFrame, boolean arrayExists) throws Exception {
		if (!arrayExists) {
			this.images = new Image[numFrames];
		}
		DirectGraphics directGraphics2;
		int div = 1;
		if ((this.format & 3) == 0) {
			div = 2;
		}
		for (int i = 0; i < numFrames;  ++i) {
			short w = this.sizes[0];
			short h = this.sizes[1];
			if (this.sizes.length > 2) {
				w = this.sizes[(i + startFrame) * 2];
				h = this.sizes[((i + startFrame) * 2) + 1];
			}
			if (!arrayExists) {
				// createImage with colour 0 gives a blank image of the frame's size to draw into.
				this.images[i] = DirectUtils.createImage(w, h, 0);
				directGraphics2 = DirectUtils.getDirectGraphics( this.images[i].getGraphics());
			} else {
				directGraphics2 = DirectUtils.getDirectGraphics(this.images[i + startFrame].getGraphics());
			}

			int offset = this.paletteIndices[0];
			if (this.paletteIndices.length > 1) {
				offset = this.paletteIndices[i + startFrame];
			}

			boolean alpha = this.transparencies[0];
			if (this.transparencies.length > 1) {
				alpha = this.transparencies[i + startFrame];
			}
			byte[] inputPixels = new byte[w * h >> div];
			short[] pixels = new short[w * h];
			new DataInputStream(inputStream).readFully(inputPixels);
			decodePixels(inputPixels, pixels, offset, w * h, 0, 0);
			// 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB, so palette entries are 16-bit ARGB
			// values; alpha chooses whether their alpha channel is honoured.
			directGraphics2.drawPixels(pixels, alpha, 0, w, 0, 0, w, h, 0, 4444);
		}
	}

	private void readShortFrames(InputStream inputStream, short numFrames, short startFrame) throws Exception {
		this.shortFrames = new short[numFrames][];
		int div = 1;
		if ((this.format & 3) == 0) {
			div = 2;
		}
		for (int i = 0; i < numFrames; ++i) {
			short w = this.sizes[0];
			short h = this.sizes[1];
			if (this.sizes.length > 2) {
				w = this.sizes[(i + startFrame) * 2];
				h = this.sizes[((i + startFrame) * 2) + 1];
			}
			this.shortFrames[i] = new short[w * h];
			int offset = this.paletteIndices[0];
			if (this.paletteIndices.length > 1) {
				offset = this.paletteIndices[i + startFrame];
			}
			// One buffer of w >> div bytes is reused for every row, and each row is read
			// separately, so a 12-pixel row at 2 bits takes 3 bytes.
			byte[] inputPixels = new byte[w >> div];
			// Decode one row at a time
			for (int j = 0; j < h; ++j) {
				new DataInputStream(inputStream).readFully(inputPixels);
				// writePos w * j places row j in the frame, and readPos 0 restarts at the front of
				// the row buffer.
				decodePixels(inputPixels, this.shortFrames[i], offset, w, 0, w * j);
			}
		}
	}

	private void skipFrames(InputStream inputStream, short startFrame) throws Exception {
		int div = 1;
		if ((this.format & 3) == 0) {
			div = 2;
		}
		for (int i = 0; i < startFrame; ++i) {
			int size = this.sizes[0] * this.sizes[1];
			if (this.sizes.length > 2) {
				size = this.sizes[i * 2] * this.sizes[(i * 2) + 1];
			}
			// Advances past frame i using the same byte count that the readers consume.
			inputStream.skip(size >> div);
		}
	}
}
