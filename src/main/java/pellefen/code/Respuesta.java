/*
 * Holds one answer option: an image reference, its text and an integer value.
 */
package pellefen.code;

public class Respuesta {

	public String imagen;
	public String texto;
	public int valor;

	// METODO CONSTRUCTOR
	public Respuesta(){
	}		
}
