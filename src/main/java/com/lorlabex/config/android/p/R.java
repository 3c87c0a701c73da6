package com.lorlabex.config.android.p;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class R {

	private R() {
	}

	public static final class xml {
		private xml() {
		}

		public static final int network_security_config = 0x7f120008;
	}
}
