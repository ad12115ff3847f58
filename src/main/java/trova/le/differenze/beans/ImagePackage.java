package trova.le.differenze.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One installed pack: its icon, its package name, its levels and its best score. It is stored
 * inside the serialized session.
 */
public class ImagePackage implements Serializable {

	/**
	 * Keep this value: a session file written with a different one no longer deserializes into
	 * this class, so saved progress would be lost.
	 */
	private static final long serialVersionUID = 6302574915537034511L;
	private byte[] immagine;
	private String packageName = "";
	/**
	 * Starts empty rather than null, so callers can add levels through getListaLivelli() straight
	 * away.
	 */
	private ArrayList<LivelloBean> listaLivelli = new ArrayList<LivelloBean>();
	private int record = 0;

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

	public ArrayList<LivelloBean> getListaLivelli() {
		return listaLivelli;
	}

	public void setListaLivelli(ArrayList<LivelloBean> listaLivelli) {
		this.listaLivelli = listaLivelli;
	}

	public int getRecord() {
		return record;
	}

	public void setRecord(int record) {
		this.record = record;
	}
}
