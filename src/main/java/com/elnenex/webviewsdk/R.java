package com.elnenex.webviewsdk;

public final class R {

	public static final class attr {
		public static final int environment = 0x7f0100be;
		public static final int pollId = 0x7f0100bc;
		public static final int pollSetId = 0x7f0100bd;
		public static final int username = 0x7f0100bb;
	}

	public static final class id {
		public static final int container = 0x7f0d00f6;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030039;
	}

	public static final class string {
		public static final int pollIdUrl = 0x7f060261;
		public static final int pollSetIdUrl = 0x7f060262;
	}

	public static final class styleable {
		public static final int[] Polar = { 0x7f0100bb, 0x7f0100bc, 0x7f0100bd,
				0x7f0100be };
		public static final int Polar_environment = 3;
		public static final int Polar_pollId = 1;
		public static final int Polar_pollSetId = 2;
		public static final int Polar_username = 0;
	}
}
