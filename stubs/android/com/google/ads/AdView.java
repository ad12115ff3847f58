// Stand-in for the legacy ad SDK (no registry serves it): an empty view that never gets an ad;
// asked for one, it tells its listener that none was received.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always reports NO_FILL at once, on the calling thread, whatever the request; the SDK fetches
	 * an ad and answers later.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
