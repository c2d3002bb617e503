/*
 * Holds the shared call and message counters together with the results file name and two date
 * strings. limpiarVariables resets the counters and both dates, while limpiarVariablesMovil resets
 * only the counters.
 */
package pellefen.code;

public class Variables {
	
    /**
     * Neither reset method clears nombrefichero.
     */
    public String nombrefichero, fecha, fecha_inicio;
    public int llamadasrealizadas ;
    public int llamadasrecibidas ; //llamadas recibidas
    public int llamadasperdidas; //llamadas perdidas
    public int mensajesrecibidos;
    public int mensajesenviados;
    
    // METODO CONSTRUCTOR
    public Variables(){
    	llamadasrealizadas = 0;
    	llamadasrecibidas = 0;
    	llamadasperdidas = 0;	    	
    	mensajesrecibidos = 0;
    	mensajesenviados = 0;
    }
    /*
     * Limpiar todas las variables
     */
    public void limpiarVariables(){
    	llamadasperdidas = 0;
    	llamadasrealizadas = 0;
    	llamadasrecibidas = 0;	    	
    	mensajesenviados = 0;
    	mensajesrecibidos = 0;
    	fecha = null;
    	fecha_inicio = null;
    }
    /*
     * Limpiar las variables de llamadas y mensajes
     */
    public void limpiarVariablesMovil(){
    	llamadasperdidas = 0;
    	llamadasrealizadas = 0;
    	llamadasrecibidas = 0;	    	
    	mensajesenviados = 0;
    	mensajesrecibidos = 0;
    }
}
