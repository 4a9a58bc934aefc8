/*
 * Groups small Label subclasses used as ready-made pieces: a blank spacer 10 pixels wide, captions
 * styled h1, h2 and small, and a horizontal rule rendered as XHTML.
 */
package com.melnenix.echos.installer.ui;

import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Label;

public class SmallUI {
	
	public static class Space extends Label {
		public Space() {
			super("");
			this.setWidth(10, Sizeable.UNITS_PIXELS);
		}
	}

	public static class H1 extends Label {
		public H1(String caption) {
			super(caption);
			// Undefined size lets the label take the width of its text instead of filling its
			// container.
			this.setSizeUndefined();
			this.setStyleName("h1");
		}
	}

	public static class H2 extends Label {
		public H2(String caption) {
			super(caption);
			this.setSizeUndefined();
			this.setStyleName("h2");
		}
	}

	public static class SmallText extends Label {
		public SmallText(String caption) {
			super(caption);
			this.setSizeUndefined();
			this.setStyleName("small");
		}
	}

	public static class Ruler extends Label {
		public Ruler() {
			super("<hr />", Label.CONTENT_XHTML);
		}
	}
}
