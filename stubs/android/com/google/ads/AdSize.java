// Stand-in for the legacy ad SDK (no registry serves it): the banner size, a name only.
package com.google.ads;

public class AdSize {
	/**
	 * Carries no width or height, unlike the SDK's 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
