package pellefen.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
Creamos un broadcast receiver que se lanza cuando el móvil se arranca.
 */

public class Receiver_BootCompleted extends BroadcastReceiver{
	// Clase de variables usadas durante la ejecucion de la aplicacion
	public static Variables var = new Variables();
	// Clase de configuracion de los lanzamientos de los formularios
	public static Configuracion config= new Configuracion();
	// Si se ha respondido un formulario en tiempo de demanda
	public static boolean demanda = false;
	String imei = "";

    @Override
    public void onReceive(Context context, Intent intent) {
		Log.d("AppDolor","Inciando servicios AppContextual");

    	/*
    	 * Comprobamos si tenemos guardado el IMEI, si no lo tenemos lanzamos
    	 * un activity para que lo inserte el usuario.
    	 */
		SharedPreferences settings = context.getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);
		String imei = settings.getString("imei","");

		// No stored imei means first-time setup, so Conf_inicial opens instead of starting
		// services.
		if (imei.length() == 0){
			Intent i = new Intent(context, Conf_inicial.class);
			i.putExtra("origen", 1);
			// NEW_TASK is required to start an activity from a receiver's context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else{

			// ********* Arranco servicio para recibir SMS y contar cuantos recibo y envío
			Intent servicio = new Intent();
			// The SMS counting service is started by action name.
			servicio.setAction("pellefen.code.SMS");
            if (context.startService(servicio) == null)
            	Log.d("AppDolor","No se ha podido iniciar el servicio de SMS");
            else
            	Log.d("AppDolor","Servicio SMS iniciado correctamente");
            // *************************************************

            // The download, the parse and the scheduling run on a worker thread, so that a slow
            // network does not hold the main thread; goAsync keeps the broadcast open until they end.
            final PendingResult resultado = goAsync();
            new Thread(new Runnable() { public void run() {
            try{ // Si hay conexión descargamos la configuración
    		if (Utils.isOnline(context)) {
    			// setThreadPolicy only affects the calling thread, here the worker. Any failure is
    			// logged and boot continues with whatever conf.xml is already stored.
    			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
              	 StrictMode.setThreadPolicy(policy);
              	 Utils.descargarConf();}
    		}catch(Exception e){Log.d("AppDolor","Error almacenando resultados al iniciar aplicación"+e.getMessage());}

    		// Miramos si existe el fichero de configuración
        	File file = new File(Environment.getExternalStorageDirectory().toString()+Utils.carpeta+"conf.xml");
        	if(!file.exists()){
        		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
        		Toast.makeText(context, "No existe fichero de configuración", Toast.LENGTH_SHORT).show();
        		}});
        	}else{
        		try{
            		Log.d("AppDolor","Parseo fichero configuracion");
	            	Utils.parsearficheroconfiguracion("conf",context);
	            	// Obtenemos la hora actual para establecer la posición del contador
	        		Date dt = new Date();
	        		// Before fechainicio nothing is scheduled. After fechafin the uninstall prompt
	        		// opens.
	        		if (dt.after(config.fechainicio) && dt.before(config.fechafin)){ // Si la fecha en la que nos encontramos esta dentro del periodo de AppDolor
	        			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
	    	            String f = sdf2.format(dt);
	    	            	Log.d("AppDolor","Hora actual: "+f);
	    	            	Utils.obtenerPosicionContador(f);
	    	            	Log.d("AppDolor","Posicion contador: "+config.contador);

	    	            	// Ponemos alarma para el siguiente lanzamiento de un formulario
	    	            	String fecha = Utils.ponerAlarma(context);
	    	            	// Comprobación diaria: RecibeAlarma2 vuelve a lanzar estos pasos
	    	            	Utils.ponerAlarmaDiaSiguiente(context);
	    	            	// All counters and dates are wiped. If datos exists, parsearfichero
	    	            	// restores the saved values, and fecha is set after the parse so it is
	    	            	// not overwritten.
	    	            	var.limpiarVariables();
	    	            	if (Utils.existefichero("datos")) {
		    	               	 Utils.parsearfichero("datos");
		    	               	 var.fecha = fecha;
		    			   		Utils.UpdateResultsXML("datos");
	    	            	} else {
	    	                	// A new datos file records the boot time as fecha_inicio; for
	    	                	// example, 09:05:03 gives the suffix "_09-05-03".
	    	                	SimpleDateFormat ft =
	    	                	new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");
	    	                	String fi = ft.format(dt);
	    	                	var.fecha = fecha;
	    	                	var.fecha_inicio = fi;
	    	            		Utils.UpdateResultsXML("datos");
	    	            	}
	        		}else if (dt.after(config.fechafin)) {
	        			// Este mensaje sale cuando finaliza el periodo de AppDolor.
	                	Log.d("AppDolor","Fin periodo AppDolor. Intento desinstalar");
	                	// ACTION_DELETE only opens the system uninstall screen; the user must
	                	// confirm.
	                	Uri packageUri = Uri.parse("package:pellefen.code");
	                	Intent uninstallIntent =
	                	new Intent(Intent.ACTION_DELETE, packageUri);
	                	uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	context.startActivity(uninstallIntent);
	        		}
	        	}catch (Exception e){
	        		// Any exception while parsing or scheduling is logged and the rest of the boot
	        		// work is skipped.
	        		Log.d("EMA","Exception:"+e.getMessage());
	        	}
        	}
            resultado.finish();
            }}).start();
		}
    }
}
