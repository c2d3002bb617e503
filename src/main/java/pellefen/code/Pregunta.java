/*
 * Holds one question: its id, its text, its type fields and its answer options, whose list starts
 * empty.
 */
package pellefen.code;

import java.util.ArrayList;

public class Pregunta {

	public String id;
	public String texto;
	public ArrayList<Respuesta> respuestas;

	public int numrespuestas, tiporespuesta;
	public String tipo;
    // METODO CONSTRUCTOR
	public Pregunta(){
		respuestas = new ArrayList<Respuesta>();
	}
}
