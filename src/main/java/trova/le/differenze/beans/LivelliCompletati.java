/*
 * Serializable wrapper around the list of ImagePackage entries that Utility.salvaSessione writes
 * to session.dat and caricaSessione reads back into the application object.
 */
package trova.le.differenze.beans;

import java.io.Serializable;
import java.util.ArrayList;

public class LivelliCompletati implements Serializable {
	private static final long serialVersionUID = 454215466639103245L;
	ArrayList <ImagePackage> listaPackage = new ArrayList<ImagePackage>();
	
	public ArrayList<ImagePackage> getListaPackage() {
		return listaPackage;
	}
	public void setListaPackage(ArrayList<ImagePackage> listaPackage) {
		this.listaPackage = listaPackage;
	}
}
