/**
 * Shows a list of text pages one by one on a timer. The inherited kind field is used as a
 * countdown in the same units as dt. Each page index can hold a text slot, an optional Creature in
 * sprites and a value in delays. Event 0 lays the pages out hidden and starts the countdown. Each
 * reveal sends event 1501 to the parent with that page's value, and once all pages are shown and
 * the countdown runs out, event 1502 is sent on every update.
 */
public final class SpriteChain extends SlotLayout {

	protected Creature[] sprites = new Creature[16];
	protected int[] delays = new int[16];
	// widest slot and sprite extents
	protected int leftExtent, rightExtent;

	public SpriteChain(Sprite parent) {
		super(
				36875,
				-1,
				parent
			);
		flags &= ~0x200000;
	}

	public final void showPageAt(int index, int delay) {

		String str = RICApp.readString(index);

		addPage(str, delay);

	}// end showPageAt()

	public final void addPage(String text, int delay) {
		// The value is stored at slotCount as read before addSlot runs. The arrays hold 16
		// entries, so a seventeenth page overflows delays.
		delays[slotCount] = delay;
		addSlot(text, 0);

	}// end addPage()

	/**
	 * The action argument is ignored. All remaining pages are revealed and reported in one call,
	 * and a 3000 countdown then delays event 1502.
	 */
	public final void performAction(int action) {

		// reveal all remaining pages at once
		while (index < slotCount) {
			if (slots[index] != null) {
				slots[index].show(2);
			}

			if (sprites[index] != null) {
				sprites[index].show(2);
			}

			if (parent != null) {
				parent
						.handleEvent(
								this,
								1501,
								this, delays[index]);
			}

			kind = (int) 3000;
			index++;
		}

	}// end performAction()

	public final void update(int dt) {
		kind -= dt;

		if (kind <= 0) {
			if (index < slotCount) {
				if (slots[index] != null) {
					slots[index].show(2);
				}

				if (sprites[index] != null) {
					sprites[index].show(2);
				}

				if (parent != null) {
					parent
							.handleEvent(
									this,
									1501,
									this, delays[index]);
				}

				index++;
				kind = (int) 1500;

				// After the last page the wait is 3000 rather than 1500.
				if (index >= slotCount) {
					kind = (int) 3000;
				}

			} else {
				if (parent != null) {
					parent.handleEvent(this,
							1502, this, 0);
				}

			}
		}

		super.update(dt);
	}

	public final boolean handleEvent(Sprite s, int id, Object data, int val) {

		switch (id) {

		case 0:

			// leftExtent and rightExtent keep the largest extent seen in any call, shifted into
			// the 12-bit fixed point used for positions.
			for (int i = 16; --i >= 0;) {

				int extent = 0;

				if (slots[i] != null) {

					extent = slots[i].getExtent();
					extent <<= 12;

					if (extent > leftExtent) {
						leftExtent = extent;
					}
				}

				if (sprites[i] != null) {
					extent = sprites[i].getExtent();
					extent <<= 12;

					if (extent > rightExtent) {
						rightExtent = extent;
					}
				}

			} // end for 16

			// For example, extents of 40 and 20 give 62 units. If the usable width is 50 units the
			// limit is 48, so 14 units are cut from contentWidth and leftExtent.
			int linkSize = leftExtent + rightExtent + (2 << 12);

			if (linkSize > contentWidth) {
				contentWidth = linkSize;

				int centerX = RICApp.getInstance().getUsableWidthFixed();

				int totalWidth = centerX - (2 << 12);

				if (contentWidth > totalWidth) {
					int diffWidth = contentWidth - totalWidth;

					contentWidth -= diffWidth;

					leftExtent -= diffWidth;
				}

			} // end if linkSize

			break;
		}// end switch ID

		boolean handled = super.handleEvent(s, id, data, val);

		switch (id) {

		case 0:

			int h = 0;

			if (header != null) {
				h += header.height;
			}

			// Pages stack downward under the header. Each row's height comes from its sprite if
			// present, otherwise from its slot.
			for (int i = 0; i < slotCount; i++) {
				if (slots[i] != null) {
					slots[i].setPosition(
							1 << 12,
							h,
							0
						);

					slots[i].setSize(
							leftExtent,
							slots[i].height,
							0
						);

					slots[i].hide(2);
				}

				if (sprites[i] != null) {
					sprites[i].setPosition(
							1 << 12,
							h,
							0
						);

					sprites[i].setSize(
							contentWidth,
							sprites[i].height,
							0
						);

					sprites[i].hide(2);
				}

				if (slots[i] != null || sprites[i] != null) {
					h += (sprites[i] != null ? sprites[i] : slots[i]).height;
				}
			}

			kind = (int) 1500;
			index = 0;

			break;

		case 301:

			if (((Sprite) data).kind != 100) {
				Creature page = (Creature) data;
				int kind = page.kind;

				// Kind 60 becomes the header, and kinds 101 to 116 map to page indexes 0 to 15. A
				// page sprite is kept only if that page's delay is non-zero; otherwise it gets
				// flag bit 1.
				if (kind == 60) {
					super.header = page;
				} else if ((100 < kind && kind <= 116)) {
					kind -= 101;

					if (delays[kind] != 0) {
						sprites[kind] = page;
						page.setValue((int) delays[kind]);
					} else {
						page.flags |= 1;
					}
				}
			}
			break;
		}// end switch id

		return handled;

	}

}
