package lantatec;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoMap implements Constants {
	
	private int[] entries;					// 5 ints per entry: x, y, z, info, links
	private byte[] cellHeads;				// contains entry indexes for each cell
	private Image[] images;					// contains entry images
	private short[] imageKeys;				// maps entry types to entry images
	private byte[] offsetX;					// x offset of image
	private byte[] offsetY;					// y offset of image
	private byte[] entryActive;				// indexes for entry slots
	private byte[] resourceBytes = null;
	private short[] imageSizes = null;
	private short originX, originY;
	private byte sizeX, sizeY, sizeZ;		// map dimensions
	private byte tileW, tileH, tileD;		// size of base img
	private byte[] groundLevels;			// ground level of each cell's subcells
	private int[] palette;					// colour palette
	private Image backImage = null;
	
	
	public IsoMap() {
		this.entries = null;
		this.entryActive = null;
		this.images = null;
		this.imageKeys = null;
		this.cellHeads = null;
		this.offsetX = null;
		this.offsetY = null;
		this.groundLevels = null;
		this.palette = null;
	}

	public final void resetImages() {
		this.images = new Image[30];
		this.imageKeys = new short[30];
		
		for (int i=0; i < this.imageKeys.length; i++) {
			this.imageKeys[i] = -1;
		}
	}
	
	private int allocImageSlot(int type, boolean gfc, SpriteSheet ss, byte x, byte y) {
		int slot = 0;
		// Mirrored gfc images get their own key, 1000 above the plain type.
		int key = (gfc) ? type+1000 : type;

		// placeholder tile, reserve a slot without an image
		if (type == -1) {
			slot = findFreeImageSlot();
			// Key 30 marks the slot as taken. No image is stored, so drawEntry skips it.
			this.imageKeys[slot] = 30;
			this.offsetX[slot] = x;
			this.offsetY[slot] = y;
			return slot;
		}

		// no image at all, the slot lies outside the image table
		if (type == -2) {
			// Index 30 survives the & 0xFF in addEntry and fails drawEntry's bounds check, so the
			// entry is never painted.
			return this.images.length;
		}
		
		// norm. tile. check if type already in use, use
		// original slot
		for (slot=0; slot < this.imageKeys.length; slot++) {
			if (this.imageKeys[slot] == key) break;
		}
		
		// An existing slot is shared by every entry with that key; its offsets stay as first set.
		if (slot < this.imageKeys.length) {
			this.imageKeys[slot] = (short)key;
			return slot;
		}			

		slot = findFreeImageSlot();				// tile not defd, find free slot
		this.imageKeys[slot] = (short)key;
		this.offsetX[slot] = x;
		this.offsetY[slot] = y;
		this.images[slot] = createEntryImage(type, type, gfc, ss);

		return slot;
	}	
	
	private byte findFreeEntry() {
		byte i;

		// just search through indexes till u find a free one
		for (i = 0; i < this.entryActive.length && this.entryActive[i] != -1; i++);
		return (i < this.entryActive.length) ? i : -1;
	}

	private int findFreeImageSlot() {
		int i;
		
		for (i=0; i < 30 && this.imageKeys[i] != -1; i++);
		// With all 30 slots taken, slot 29 is returned and its contents are overwritten.
		return (i < 30) ? i : 29;
	}

	public final void cacheImage(Image img, short id, byte ox, byte oy) {
		int i;
		
		// The slot already holding id is reused, otherwise a free one is taken.
		for (i=0; i < this.imageKeys.length && this.imageKeys[i] != id; i++);

		if (i == this.imageKeys.length) {
			i = findFreeImageSlot();
		}

		this.imageKeys[i] = id;
		this.images[i] = img;
		this.offsetX[i] = ox;
		this.offsetY[i] = oy;
	}
	
	
	/**
	 * Adds a new entry to the map and returns the index of the slot it is placed into.
	 * When draw is set the entry is only painted onto the background buffer and -1 is returned.
	 */
	public final byte addEntry(int x, int y, int z, int type, boolean gfc, SpriteSheet ss,
		byte tileType, byte offX, byte offY, boolean draw) {

		byte dest = -1;

		if (draw) {
			
			int key;
			int slot;
			int tx, ty, tz;
			short sx, sy;
			Image img = null;
			
			key = (gfc) ? type+1000 : type;
			for (slot = 0; slot < imageKeys.length; slot++) {
				
				if (imageKeys[slot] == key) {
					break;
				}
			}
			
			if (slot == imageKeys.length) {
				// An image that is not cached is built for this one paint and not stored.
				img = createEntryImage(type, type, gfc, ss);
			}
			else {
				img = images[slot];
			}
			
			tx = (x-0x10000) * tileW;
			ty = y * tileH;
			tz = (z-0x10000) * tileD;
			
			// Same projection as drawEntry, with the origin at the buffer's horizontal centre and
			// sizeY*tileH down, matching where draw places backImage. createBuffer must run first.
			sx = (short) (backImage.getWidth()/2 + ((tx - tz) * 2 >> 16) - offX);
			sy = (short) (sizeY*tileH + (tx + tz - ty >> 16) - offY);
			backImage.getGraphics().drawImage(img, sx, sy, Graphics.TOP|Graphics.HCENTER);
			dest = -1;
		}
		else if (this.entries == null) {
			return -1;
		}
		else if ((dest = findFreeEntry()) != -1) {
			
			// An active slot holds its own index; -1 marks it free.
			this.entryActive[dest] = dest;		// flag entry as active
	
			this.entries[dest*5 + 0] = x;		// x, y and z
			this.entries[dest*5 + 1] = y;
			this.entries[dest*5 + 2] = z;
			
			this.entries[dest*5 + 3] =
				allocImageSlot(type, gfc, ss, offX, offY) & 0xFF;

			setLevel(dest, tileType);
	
			// unlinkEntry leaves the link word of a freed slot as it was, so all four channels are
			// reset before setHidden and linkEntry read them.
			setChannel(dest, (byte)-1, 0xFF);			// first linked entry
			setChannel(dest, (byte)-1, 0xFF00);			// second linked entry
			setChannel(dest, (byte)-1, 0xFF0000);		// next entry in cell
			setChannel(dest, (byte)-1, 0xFF000000);		// previous entry in cell
			// true clears the hidden bit, so new entries start visible. With the links cleared,
			// only this entry is touched.
			this.setHidden(dest, true);
			linkEntry(dest, x, y, z);
		}
		return dest;
	}

	public final void setEntryImage(byte index, Image img, byte ox, byte oy) {
		if (index < 0 || this.entryActive[index] == -1) return;

		int slot = this.entries[index*5 + 3] & 0xFF;
		
		if (this.images[slot] != null) {
			this.images[slot] = null;
			System.gc();
		}
		
		// The slot is shared by every entry with the same key, so all of them change image.
		this.images[slot] = img;
		this.offsetX[slot] = ox;
		this.offsetY[slot] = oy;
	}

	private void setLevel(byte index, byte level) {
		// The level lives in bits 16 to 23 of the info word.
		this.entries[index*5 + 3] = (level << 16 & 0xFF0000) |
			(this.entries[index*5 + 3] & ~0xFF0000);
	}

	public final void setOrigin(short x, short y) {

		this.originX = x;
		this.originY = y;
	}

	public final byte[] findNeighbors(int x, int y, int z, byte[] ignore) {
		
		byte index = -1;
		byte[] indexes = new byte[this.entryActive.length];
		int i;
		byte[] neighbours = null;

		i = 0;
	
		int slot;
		slot = 0;
		
		// check if coords are out of bounds
		if (x < 0 || x >> 16 >= this.sizeX ||
			y < 0 || y >> 16 >= this.sizeY ||
			z < 0 || z >> 16 >= this.sizeZ) {

			index = -1;
		}
		else {
			index = this.cellHeads[cellIndex(x, y, z)];
		}

		while (index != -1) {

			boolean ok = true;
	
			for (i=0; ok && ignore != null && i < ignore.length; i++) {
				if (index != ignore[i]) continue;
				ok = false;
			}

			if (ok) {
				indexes[slot] = index;
				slot++;
			}

			index = (byte)getChannel(index, 0xFF0000);
		}

		if (slot > 0) {			// check it's bigger than 0
			neighbours = new byte[slot];
			for (i=0; i < slot; i++) {
				neighbours[i] = indexes[i];
			}
		}

		// null, not an empty array, when out of bounds or when nothing is left after filtering.
		return neighbours;
	}

	/**
	 * Returns all the entries in the cells touching an entry and its linked entries.
	 *
	 */	
	public final byte[] getConnected(byte index) {

		boolean[] links = new boolean[this.entryActive.length];
		byte[] neighbours = null, result = null;
		int total = 0, i, j;
		byte[] ignore = new byte[1];

		for (i=0; i < this.entryActive.length; i++) links[i] = false;

		while (index != -1 && index >= 0 && this.entryActive[index] != -1) {
			ignore[0] = index;

			// 32768 is half a cell, so the four probes hit the cells under the corners of a
			// one-cell footprint centred on the entry. The -1 keeps the high corner inside: x =
			// 0x18000 probes 0x10000 and 0x1FFFF, both cell 1.
			if ((neighbours = findNeighbors(this.entries[index*5 + 0]-32768,
				this.entries[index*5 + 1], this.entries[index*5 + 2]-32768,
				ignore)) != null) {

				for (i=0; i < neighbours.length; i++) {
					links[neighbours[i]] = true;
				}
			}

			if ((neighbours = findNeighbors(this.entries[index*5 + 0]+32768-1,
				this.entries[index*5 + 1], this.entries[index*5 + 2]-32768,
				ignore)) != null) {

				for (i=0; i < neighbours.length; i++) {
					links[neighbours[i]] = true;
				}
			}

			if ((neighbours = findNeighbors(this.entries[index*5 + 0]-32768,
				this.entries[index*5 + 1], this.entries[index*5 + 2]+32768-1,
				ignore)) != null) {

				for (i=0; i < neighbours.length; i++) {
					links[neighbours[i]] = true;
				}
			}

			if ((neighbours = findNeighbors(this.entries[index*5 + 0]+32768-1,
				this.entries[index*5 + 1], this.entries[index*5 + 2]+32768-1,
				ignore)) != null) {

				for (i=0; i < neighbours.length; i++) {
					links[neighbours[i]] = true;
				}
			}

			// Only the first-link channel is followed; the second link is not visited.
			index = (byte)getChannel(index, 0xFF);
		}
		
		// Each entry counts once, however many probes found it.
		for (i=0; i < links.length; i++) {
			if (links[i]) total++;
		}

		if (total > 0) {
			j = 0;
			result = new byte[total];
	
			for (i=0; i < this.entryActive.length; i++) {
				if (links[i] == true) {
					result[j] = (byte)i;
					j++;
				}
			}
		}

		return result;
	}

	public final Image createEntryImage(int type, int frame, boolean gfc, SpriteSheet ss) {

			int transOffset = 0;
			// 8192 is DirectGraphics.FLIP_HORIZONTAL, so gfc images are mirrored; 4444 below is
			// the ARGB 4444 pixel type.
			if (gfc) transOffset = 8192;
			
			// imageSizes holds a width and height pair per type.
			int width = this.imageSizes[type << 1];		
			int height = this.imageSizes[(type << 1) + 1];
			Image img = null;
			
			// Format bit 8 decodes packed frame data, bit 0x10 uses ready pixels and bit 4 copies
			// a ready image. With none of these, null is returned.
			if ((ss.format & 8) == 8) {
				
				DirectGraphics drawer;
				
				short[] pixels = new short[width*height];
				img = DirectUtils.createImage(width, height, 0);
				drawer = DirectUtils.getDirectGraphics(img.getGraphics());
				
				ss.decodePixels(ss.frameData[frame], pixels,
					resourceBytes[type], width*height, 0, 0);
					
				drawer.drawPixels(pixels, ss.transparencies[0], 0,
					width, 0, 0, width, height, transOffset, 4444); 
			}
			else if ((ss.format & 0x10) == 16) {
				
				DirectGraphics drawer;
				
				img = DirectUtils.createImage(width, height, 0);
				drawer = DirectUtils.getDirectGraphics(img.getGraphics());
				
				drawer.drawPixels(ss.shortFrames[type],
					ss.transparencies[0], 0, width, 0, 0, width, height,
					transOffset, 4444); 
			}
			else if ((ss.format & 4) == 4) {
				
				img = Image.createImage(ss.images[type]);
			}

			return img;
	}
	
	public final void removeImage(short id) {
		
		int i;
		
		for (i=0; i < this.imageKeys.length && this.imageKeys[i] != id; i++);
		
		if (i != this.imageKeys.length) {
			
			this.imageKeys[i] = -1;
			this.images[i] = null;
			this.offsetX[i] = 0;
			this.offsetY[i] = 0;
		}
	}
	
	public final void unlinkEntry(byte index) {

		if (index >= 0 && this.entryActive[index] != -1) {
			
			// The entry is marked free first, so a linked entry that links back stops at the check
			// above.
			this.entryActive[index] = -1;

			int i;
			// The cell comes from the stored coordinates, so they must still be the ones the entry
			// was linked with. moveEntry unlinks before overwriting them.
			i = cellIndex(this.entries[index*5 + 0], 
				this.entries[index*5 + 1], this.entries[index*5 + 2]);

			byte prev, next, a_link, b_link;
			byte holder;
			
			if ((holder = this.cellHeads[i]) == -1) {

				// cell doesn't contain any entries
			}
			else {

				// search for the entry
				for (; holder != -1 && holder != index; holder = (byte)
					getChannel(holder, 0xFF0000));

				if (holder != -1) {
					
					// entry found, unlink it
					next = (byte)getChannel(holder, 0xFF0000);
					prev = (byte)getChannel(holder, 0xFF000000);
					a_link = (byte)getChannel(holder, 0xFF);
					b_link = (byte)getChannel(holder, 0xFF00);

					if (prev == -1) this.cellHeads[i] = next;
					else setChannel(prev, next, 0xFF0000);
					if (next != -1) setChannel(next, prev, 0xFF000000);

					// remove linked entries
					if (a_link != -1) unlinkEntry(a_link);
					// Linked entries are removed along with this one. This entry's own link word
					// is left as it is.
					if (b_link != -1) unlinkEntry(b_link);
				}
			}
		}
	}

	public final void clear() {
		this.entries = null;
		this.entryActive = null;
		this.images = null;
		this.imageKeys = null;
		this.cellHeads = null;
		this.groundLevels = null;
		this.palette = null;
		this.backImage = null;
		
		System.gc();
	}

	public final int getEntryField(byte index, byte field) {
		if (index < 0 || this.entryActive[index] == -1) return -1;
		return this.entries[index*5 + field];
	}

	public final int getHeightAt(int x, int y, int z, byte[] ignore) {

		// height starts at 127, so out-of-bounds coordinates report 127<<13.
		byte subcell, level, lv, height = 127;
		byte[] neighbours = null;	
		boolean found = false;

		subcell = getSubcell(x, z);
		
		if (x < 0 || x >= this.sizeX<<16 || y < 0 || y >= this.sizeY<<16 ||
			z < 0 || z >= this.sizeZ<<16) {

			// coordinates out of bounds
		}
		else {
			// find level of ground you're looking for
			int cellIndex = cellIndex(x, 0, z);
			// The cell layer is turned into levels, 8 per cell; level<<13 below turns a level back
			// into 16.16.
			level = (byte)((y >> 16 & 0xFF) << 3);
			// groundLevels holds the ground level of each subcell, and the search never starts below
			// it.
			lv = this.groundLevels[cellIndex*4 + subcell];

			if (lv > level) level = lv;
			height = lv;

			// climb while there is ground at this level
			while ((neighbours = findNeighbors(x, level<<13, z, ignore)) != null) {
				height = (byte)(level + this.getPaletteChannel(neighbours[0], subcell));
				level += 8;
			}
			
			// otherwise search for ground below, every 8 levels
			for (; !found && level >= lv; level -= 8) {

				if ((neighbours = findNeighbors(x, level<<13, z, ignore)) != null) {
		
					found = true;
					height = (byte)(level + this.getPaletteChannel(neighbours[0], subcell));
				}
			}
		}
			
		return height<<13;
	}

	public final int getEntryHeight(byte index) {
		byte[] ignore = new byte[1];
		
		ignore[0] = index;
		
		return getHeightAt(this.entries[index*5 + 0], this.entries[index*5 + 1],
			this.entries[index*5 + 2], ignore); 
	}

	/**
	 * Quadrant of the cell: bit 0 is set in the upper half of x, bit 1 in the upper half of z. x =
	 * 0x18000 with z = 0x10000 gives 1.
	 */
	private static byte getSubcell(int x, int z) {
		int index = 0, tx, ty;
		
		tx = x >> 16;
		ty = z >> 16;

		if (x >= (tx<<16)+32768) index = 1;
		if (z >= (ty<<16)+32768) index += 2;
		return (byte)index;
	}

	/**
	 * Link word bytes: 0xFF first linked entry, 0xFF00 second linked entry,
	 * 0xFF0000 next entry in cell, 0xFF000000 previous entry in cell.
	 */
	private int getChannel(byte index, int ch) {
		int tmpData;
		int result;
		
		tmpData = this.entries[index*5 + 4];

		// Returns 0 to 255. Callers cast to byte, so 0xFF reads as -1, no entry.
		if (ch == 0xFF) result = tmpData & 0xFF;
		else if (ch == 0xFF00) result = (tmpData & 0xFF00) >> 8 & 0xFF;
		else if (ch == 0xFF0000) result = (tmpData & 0xFF0000) >> 16 & 0xFF;
		else if (ch == 0xFF000000) result = (tmpData & 0xFF000000) >> 24 & 0xFF;
		else result = -1;

		return result;
	}

	private byte getPaletteChannel(byte index, byte colIndex) {
		int result;
		int pIndex, pValue;

		// The palette index lives in bits 8 to 15 of the info word. A colIndex outside 0 to 3
		// yields 16.
		pIndex = this.entries[index*5 + 3] >> 8 & 0xFF;
		pValue = this.palette[pIndex];
		
		if (colIndex == 0) result = pValue & 0xFF;
		else if (colIndex == 1) result = pValue >> 8 & 0xFF;
		else if (colIndex == 2) result = pValue >> 16 & 0xFF;
		else if (colIndex == 3) result = pValue >> 24 & 0xFF;
		else result = 16;

		return (byte)result;
	}

	public final byte getLevel(byte index) {
		return (byte)((this.entries[index*5 + 3] & 0xFF0000) >> 16);
	}
	
	public final boolean hasColorIndex(byte index) {
		if (index < 0 || this.entryActive[index] == -1) return false;
		else {
			// Palette slot 0 counts as no colour.
			if ((this.entries[index*5 + 3] & 0xFF00) >> 8 != 0x00)
				return true;
		}
		
		return false;
	}

	/**
	 * Arguments come as sizeY, sizeX, sizeZ and tileW, tileD, tileH, unlike the field order. Sizes
	 * are set before allocate, which sizes the grids from them.
	 */
	public final void init(byte sizeY, byte sizeX, byte sizeZ, byte tileW,
		byte tileD, byte tileH, int entries, int files)
	{
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sizeZ = sizeZ;
		this.tileW = tileW;
		this.tileH = tileH;
		this.tileD = tileD;

		this.cellHeads = null;
		this.images = null;
		this.imageKeys = null;
		this.offsetX = null;
		this.offsetY = null;
		System.gc();
		
		allocate(entries);
		
		this.images = new Image[30];
		this.imageKeys = new short[30];
		this.offsetX = new byte[30];
		this.offsetY = new byte[30];
		
		// set all tiles to be undefined
		for (int i=0; i < 30; i++) {
			this.imageKeys[i] = -1;
		}

		DataInputStream is = null;
		try {
			// The first pass opens tables.bin. The second reads files resource bytes, then files
			// width and height pairs. Any exception is swallowed, which may leave the tables unset
			// or partly read.
			do {
				if (is == null)
					is = new DataInputStream(this.getClass().getResourceAsStream("/lantatec/Resources/tables.bin"));
				else {
					this.resourceBytes = new byte[files];
					is.readFully(this.resourceBytes);
					this.imageSizes = new short[files*2];
					for (int i=0; i < this.imageSizes.length; i++) {
						this.imageSizes[i] = is.readShort();
					}
					is.close();
					break;
				}
			}
			while (true);
		}
		catch (Exception e) {
			// a short file still closes the stream
			try { is.close(); } catch (Exception closeFailed) { }
		}
		
	}

	private void setChannel(byte index, byte value, int ch) {
		int result;
		// Masking stores -1 as 0xFF.
		result = (int)(value & 0xFF);
		
		if (ch == 0xFF) {
			result = result | (this.entries[index*5 + 4] & ~0xFF);
		}
		else if (ch == 0xFF00) {
			result = (result << 8) |
				(this.entries[index*5 + 4] & ~0xFF00);
		}
		else if (ch == 0xFF0000) {
			result = (result << 16) |
				(this.entries[index*5 + 4] & ~0xFF0000);
		}
		else if (ch == 0xFF000000) {
			result = (result << 24) |
				(this.entries[index*5 + 4] & 0x00FFFFFF);
		}
		else result = this.entries[index*5 + 4];

		this.entries[index*5 + 4] = result;
	}

	public final void setGroundLevels(byte[] values) {
		
		int i;
		
		// A shorter array is ignored whole; a longer one is cut to groundLevels's size.
		if (values.length < this.groundLevels.length) return;
		else {
			for (i=0; i < this.groundLevels.length; i++) {
				this.groundLevels[i] = values[i];
			}
		}
	}

	/**
	 * There is no bounds check, so callers keep each coordinate in range. The layout is y layers,
	 * then z rows, then x. With sizeX = sizeZ = 10, cell (2,1,3) is 100 + 30 + 2 = 132.
	 */
	private int cellIndex(int x, int y, int z) {
		return (y>>16)*this.sizeX*this.sizeZ + (z>>16)*this.sizeX + (x>>16);
	}

	/**
	 * Bit 24 of the info word hides an entry; passing true clears it,
	 * false sets it. Linked entries follow.
	 */
	public final void setHidden(byte index, boolean visible) {
		
		if (index < 0 || this.entryActive[index] == -1) return;

		byte prev, next;
		
		if (visible) this.entries[index*5 + 3] &= 0xFEFFFFFF;
		else this.entries[index*5 + 3] |= 0x1000000;

		// Linked entries must not form a cycle; this recursion has no visited check.
		prev = (byte)getChannel(index, 0xFF);
		next = (byte)getChannel(index, 0xFF00);

		if (prev != -1) setHidden(prev, visible);
		if (next != -1) setHidden(next, visible);
	}
	
	public final void moveEntry(byte index, int x, int y, int z) {
		if (index < 0 || this.entryActive[index] == -1) return;

		byte prev, next;
		
		unlinkEntry(index);			// remove it from the collision grid

		// move subentries; unlinkEntry freed them too, so each is marked active again first
		prev = (byte)getChannel(index, 0xFF);

		if (prev != -1) {
			this.entryActive[prev] = prev;
			moveEntry(prev, x + (this.entries[prev*5 + 0] -
				this.entries[index*5 + 0]), y + (this.entries[prev*5 + 1] -
				this.entries[index*5 + 1]), z + (this.entries[prev*5 + 2] -
				this.entries[index*5 + 2]));
		}

		next = (byte)getChannel(index, 0xFF00);

		if (next != -1) {
			this.entryActive[next] = next;
			moveEntry(next, x + (this.entries[next*5 + 0] -
				this.entries[index*5 + 0]), y + (this.entries[next*5 + 1] -
				this.entries[index*5 + 1]), z + (this.entries[next*5 + 2] -
				this.entries[index*5 + 2]));
		}

		this.entries[index*5 + 0] = x;	// x
		this.entries[index*5 + 1] = y;	// y
		this.entries[index*5 + 2] = z;	// z

		// unlinkEntry cleared the active flag; it is set again before relinking.
		this.entryActive[index] = index;
		linkEntry(index, x, y, z);
	}
	
	private void linkEntry(byte index, int x, int y, int z) {
		int cell;
		
		cell = this.cellIndex(x, y, z);
	
		if (this.cellHeads[cell] != -1) {
			
			// find last entry
			byte holder = this.cellHeads[cell];
			
			while ((byte)getChannel(holder, 0xFF0000) != -1) {
				holder = (byte)getChannel(holder, 0xFF0000);
			}

			// append after the last entry
			setChannel(index, (byte)getChannel(holder, 0xFF0000), 0xFF0000);
			setChannel(index, holder, 0xFF000000);
			setChannel(holder, index, 0xFF0000);
		}
		else {
			this.cellHeads[cell] = index;
			setChannel(index, (byte)-1, 0xFF0000);
			setChannel(index, (byte)-1, 0xFF000000);
		}
	}
	
	private void drawEntry(Graphics g, int index) {

		int imgIndex;
		int tx, ty, tz;
		short x, y;
		boolean draw;
		
		// Coordinates are 16.16. One cell is taken off x and z before scaling by the tile size,
		// and >>16 below gives pixels. Each x or z step moves 2 pixels sideways per pixel down.
		tx = (this.entries[index*5 + 0] -
			65536) * this.tileW;
		ty = this.entries[index*5 + 1] * this.tileH;
		tz = (this.entries[index*5 + 2] -
			65536) * this.tileD;
		
		imgIndex = this.entries[index*5 + 3] & 0xFF;
		// Bit 24 set means hidden.
		draw = (this.entries[index*5 + 3] & 0x1000000) == 0;

		if (imgIndex >= 0 && imgIndex < this.images.length && 
			this.images[imgIndex] != null && draw)
		{
			// isometric transformation of x to 2d
			x = (short)(this.originX + ((tx -
				tz) * 2 >> 16) - this.offsetX[imgIndex]);

			y = (short)(this.originY + ((tx + tz -
				ty) >> 16) - this.offsetY[imgIndex]);
			
			g.drawImage(this.images[imgIndex], x, y, Graphics.TOP|Graphics.HCENTER);
		}
		
		// draw the next entry in the same cell
		if ((byte)getChannel((byte)index, 0xFF0000) != -1) {
			// Recurses once per further entry in the cell.
			drawEntry(g, getChannel((byte)index, 0xFF0000));
		}
	}

	public final void draw(Graphics g) {

		int normal, row, col;
		short cellStartX, cellStartY;

		
		cellStartX = this.originX;
		cellStartY = (short)(this.originY - sizeY*this.tileH);
		
		if (this.backImage != null) {
			g.drawImage(this.backImage, cellStartX, cellStartY, Graphics.TOP|Graphics.HCENTER);
		}

		// Diagonals are col + row, from 0 to sizeX + sizeZ - 2, so cells higher on screen are
		// painted first.
		normal = sizeX + sizeZ - 2;
		
		if (this.cellHeads != null) {
	
			// draw cells diagonal by diagonal, each layer from the bottom up
			for (int d=0; d <= normal; d++) {

				int y = 0;
				for (; y < sizeY; y++) {

					col = 0;
					for (; col <= d; col++) {

						row = d-col;
						
						if (col >= sizeX || row >= sizeZ) {
							// cell index out of range
						}
						
						else if (this.cellHeads[col + y * sizeX *
							sizeZ + row * sizeX] == -1) {
						
							// cell doesn't contain tile
						}
						else {
									
							// Same layout as cellIndex, with col as x and row as z.
							drawEntry(g, this.cellHeads[col + y * sizeX *
							 	sizeZ + row * sizeX]);											
						}													
					}
				}
			}
		}
	}
	
	public final void createBuffer() {
		int width, height;

		// With sizeX = sizeZ = 10, tileW = tileD = 16, sizeY = 4 and tileH = 8, the buffer is 512
		// wide and 256 + 32 = 288 high.
		width = (this.sizeZ-2)*this.tileD*2 + (this.sizeX-2)*this.tileW*2;
		height = width/2 + this.sizeY*this.tileH; 
		backImage = DirectUtils.createImage(width, height,0x00000000);
	}
	
	public final void allocate(int entries) {
		
		this.entries = new int[entries*5];
		this.entryActive = new byte[entries];

		int i;
		
		for (i=0; i < this.entryActive.length; i++) {
			this.entryActive[i] = -1;
		}

		this.cellHeads = new byte[sizeX*sizeY*sizeZ];

		for (i=0; i < this.cellHeads.length; i++) {
			this.cellHeads[i] = -1;
		}

		// Four subcells per x/z column.
		this.groundLevels = new byte[(this.sizeX)*(this.sizeZ)*4];
		for (i=0; i < this.groundLevels.length; i++) {
			this.groundLevels[i] = 0;
		}

		// Slot 0 stays the all-zero colour, plus one slot per entry.
		this.palette = new int[entries+1];
		for (i=0; i < this.palette.length; i++) {
			this.palette[i] = 0x00000000;
		}
	}
	
	public final void updateShading(byte index, byte tl, byte tr, byte bl, byte br) {

		if (index < 0 || this.entryActive[index] == -1) return;
		
		int i, slot, base;
		int eX, eY, eZ;

		eY = this.entries[index*5 + 1];
		byte[] maxCh;
		maxCh = new byte[4];
		base = eY>>16 << 16;

		maxCh[0] = tl;
		maxCh[1] = tr;
		maxCh[2] = bl;
		maxCh[3] = br;
		
		byte[] col = new byte[4];				// new colour
		// Levels are eighths of a cell, 1<<13 in 16.16. For eY = 0x24000, base is 0x20000, top is
		// 6 levels up to the next cell and lowest is -2 down to this cell's floor.
		byte top = (byte)(base + (1<<16) - eY >> 13);
		byte lowest = (byte)(base - eY >> 13);
		
		for (i=0; i < maxCh.length; i++) {
	
			// convert +/- altitude to shading value
			col[i] = (byte)Math.max(Math.min(maxCh[i], top), lowest);

			if (col[i] < 0) {

				col[i] = (byte)-col[i];
			}
			else col[i] -= lowest;
		}
		
		// try to find existing colour
		int colour;

		// One byte per corner with tl in the low byte, the same order as the subcells 0 to 3 read
		// by getPaletteChannel.
		colour = col[3] << 24 & 0xFF000000 | col[2] << 16 & 0x00FF0000 |
			col[1] << 8 & 0x0000FF00 | col[0] & 0xFF;
		
		slot = 0;
		// Slot 0 is kept for the all-zero colour. The search stops at a match or at the first
		// empty slot, so used slots stay contiguous.
		if (colour != 0) {
			for (slot=1; slot < this.palette.length && this.palette[slot] != colour &&
				this.palette[slot] != 0;	slot++);
		}		// ^ only search for colour if it contains some shade info

		// With a full palette the entry keeps its old palette index.
		if (slot < this.palette.length) {
			if (this.palette[slot] == 0x00000000) {
				this.palette[slot] = colour;
			}
			
			// save colour info
			this.entries[index*5 + 3] = ((slot << 8) & 0xFF00) |
				(this.entries[index*5 + 3] & ~0xFF00);
		}

		// add upper layers
		if (tl > top || tr > top || bl > top || br > top) {

			// Corners above this cell carry only their excess into an imageless entry one cell up,
			// which is shaded the same way.
			col[0] = (byte)Math.max((tl-top), 0);
			col[1] = (byte)Math.max((tr-top), 0);
			col[2] = (byte)Math.max((bl-top), 0);
			col[3] = (byte)Math.max((br-top), 0);

			eX = this.entries[index*5 + 0];
			eY = this.entries[index*5 + 1] + 65536;
			eZ = this.entries[index*5 + 2];
			
			if (eY < this.sizeY << 16) {
				// addEntry returns -1 when no entry slot is free; the recursive call then returns
				// at its guard. index stays this entry's, which the lower layers below read.
				updateShading(addEntry(eX, eY, eZ, -2, false, null,
					getLevel(index), (byte)0, (byte)0, false), col[0], col[1], col[2], col[3]);
			}
		}

		if (tl < lowest || tr < lowest || bl < lowest || br < lowest) {

			// find highest point to be brought down
			byte depth;
			int minCh;
			minCh = Math.min(tl, tr);
			minCh = Math.min(minCh, bl);
			minCh = Math.min(minCh, br);

			// Levels to whole cells: a lowest corner of -20 gives -20>>3 = -3, so depth is 3.
			depth = (byte)-(minCh >> 3);

			// make sure levels will not go below zero
			byte maxDepth;
			// Capped at the base cell's number so the new entry's y stays at or above zero.
			maxDepth = (byte)(base >> 16);

			if (depth > maxDepth) depth = maxDepth;

			// bring the whole cell under ground
			eX = this.entries[index*5 + 0];
			eY = base - (depth << 16);
			eZ = this.entries[index*5 + 2];
			
			if (!(eY < 0 || depth <= 0)) {

				// Every corner gets depth<<3, e.g. 24 for depth 3. The recursive call's top is 8,
				// so the excess spills upward and fills each cell in between.
				updateShading(addEntry(eX, eY, eZ, -2, false, null,
					getLevel(index), (byte)0, (byte)0, false),
					(byte)(depth<<3), (byte)(depth<<3),
					(byte)(depth<<3), (byte)(depth<<3));
			}
		}
	}
}
