/*
 * Serializable sound and vibration switches, both on by default. Utility.salvaPreferenze stores
 * them in the private file preferenze.dat, and caricaPreferenze reads them back or returns a fresh
 * default.
 */
package trova.le.differenze.common;

import java.io.Serializable;

public class Preferenze implements Serializable {

	private static final long serialVersionUID = 2590991941014009674L;
	
	private boolean soundON = true;
	private boolean vibrationOn = true;
	
	
	public boolean isVibrationOn() {
		return vibrationOn;
	}
	public void setVibrationOn(boolean vibrationOn) {
		this.vibrationOn = vibrationOn;
	}
	public boolean isSoundON() {
		return soundON;
	}
	public void setSoundON(boolean soundON) {
		this.soundON = soundON;
	}

}
