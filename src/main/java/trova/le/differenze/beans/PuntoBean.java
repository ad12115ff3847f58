package trova.le.differenze.beans;

import java.io.Serializable;

/**
 * One difference area of a level, in the coordinates of the original image, and whether it has
 * been found. It is stored inside the serialized session.
 */
public class PuntoBean implements Serializable {

	/**
	 * Keep this value, or sessions saved earlier can no longer be read back.
	 */
	private static final long serialVersionUID = 1953418823405157306L;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * A new area starts as not found; the coordinates and sizes are stored as given, with no
	 * checks.
	 */
	private boolean selezionato = false;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isSelezionato() {
		return selezionato;
	}

	public void setSelezionato(boolean selezionato) {
		this.selezionato = selezionato;
	}
}
