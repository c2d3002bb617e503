/*
 * Holds the study settings; the launch list starts empty and the counter at zero, other fields
 * null.
 */
package pellefen.code;

import java.util.ArrayList;
import java.util.Date;

public class Configuracion {
	public String imei;
	public int contador;
	public Lanzamiento demanda;
	public ArrayList<Lanzamiento> lanzamientos;
	public Date fechainicio;
	public Date fechafin;
	
	public Configuracion() {
		lanzamientos = new ArrayList<Lanzamiento>();
		contador=0;
	}
}
