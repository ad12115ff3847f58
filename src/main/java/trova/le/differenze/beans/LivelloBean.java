/*
 * Serializable record for one level. It holds the image name that parseLivelliXml uses as an asset
 * base name, the difference rectangles read from that asset, and completion state with its date
 * and best time.
 */
package trova.le.differenze.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class LivelloBean implements Serializable {
	
	private static final long serialVersionUID = 8093826655542316864L;
	Date dateCompleted;
	/**
	 * Replaced wholesale by setListaPunti; parseLivelliXml passes in the list built by
	 * parseImageXml.
	 */
	private ArrayList<PuntoBean> listaPunti = new ArrayList<PuntoBean>();
	private String nomeImmagine = "";
	boolean completed = false;
	/**
	 * Starts at -1, below any elapsed time in milliseconds, until setTimeRecord stores one.
	 */
	long timeRecord = -1; 
	
	public long getTimeRecord() {
		return timeRecord;
	}

	public void setTimeRecord(long timeRecord) {
		this.timeRecord = timeRecord;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public Date getDateCompleted() {
		return dateCompleted;
	}

	public void setDateCompleted(Date dateCompleted) {
		this.dateCompleted = dateCompleted;
	}

	public String getNomeImmagine() {
		return nomeImmagine;
	}

	public void setNomeImmagine(String nomeImmagine) {
		this.nomeImmagine = nomeImmagine;
	}
	
	public ArrayList<PuntoBean> getListaPunti() {
		return listaPunti;
	}

	public void setListaPunti(ArrayList<PuntoBean> listaPunti) {
		this.listaPunti = listaPunti;
	}

	
}
