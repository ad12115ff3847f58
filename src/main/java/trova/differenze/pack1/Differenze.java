/*
 * Keeps one LivelliCompletati object on the Android application instance, so components reaching
 * that instance read and replace the same state.
 */
package trova.differenze.pack1;

import android.app.Application;

import trova.le.differenze.beans.LivelliCompletati;

public class Differenze extends Application {
	
	/**
	 * Created eagerly, so the getter returns non-null unless the setter was given null.
	 */
	LivelliCompletati livelliCompletati = new LivelliCompletati();

	public LivelliCompletati getLivelliCompletati() {
		return livelliCompletati;
	}

	public void setLivelliCompletati(LivelliCompletati livelliCompletati) {
		this.livelliCompletati = livelliCompletati;
	}
}
