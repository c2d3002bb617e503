/*
 * Holds one form launch: its time, the window in which it may be answered, its questions and a
 * question counter.
 */
package pellefen.code;

import java.util.ArrayList;
import java.util.Date;

public class Lanzamiento {

	public Date hora, inicio, fin;
	public ArrayList<Pregunta> preguntas;
	public int contadorpregunta;
	
	// METODO CONSTRUCTOR
	public Lanzamiento(){
		preguntas = new ArrayList<Pregunta>();	    		    			    				
	}
}
