package trova.le.differenze.beans;

/**
 * A pack found on the market and not installed: its icon and its package name.
 */
public class MarketPackage {

	/**
	 * Unlike ImagePackage this class is not Serializable, so it cannot be written into the
	 * serialized session.
	 */
	private byte[] immagine;
	private String packageName = "";

	public byte[] getImmagine() {
		return immagine;
	}

	public void setImmagine(byte[] immagine) {
		this.immagine = immagine;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
