package pellefen.code;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs for each scheduled form launch. It resyncs the counter and the date, then either notifies
 * the user or skips a launch whose window has passed.
 */
public class RecibeAlarma extends BroadcastReceiver // Extended from BroadCastReceiver
{
    private NotificationManager mManager;
    private Context context;
    
    /**
     * onReceive must set context and mManager before this is called.
     */
    private void Notificar(Intent intentNot){
    	Notification notification = new NotificationCompat.Builder(context).setContentIntent(
    			PendingIntent.getActivity(context,
    			                            0,intentNot,
    			                            PendingIntent.FLAG_CANCEL_CURRENT))
    	   	.setWhen(System.currentTimeMillis())
    	   	.setTicker(context.getResources().getString(R.string.ticker_notificacion))
    	   	.setContentTitle(context.getResources().getString(R.string.app_name))
    	   	.setContentText(context.getResources().getString(R.string.texto_notificacion))
    	   	.setSmallIcon(R.drawable.logo3)
    	   	.build();
    	    // sonido, vibración y luces por defecto
    	   	notification.defaults |= Notification.DEFAULT_SOUND;
    	   	notification.defaults |= Notification.DEFAULT_VIBRATE;
    	   	notification.defaults |= Notification.DEFAULT_LIGHTS;
    	    // la notificación desaparece al pulsarla
    	   	notification.flags = Notification.FLAG_AUTO_CANCEL;
    	   	try{
	    	   	// para asegurar el color de la luz
	    	   	notification.ledARGB = Color.GREEN;
	    	    // LED ON durante 300ms, OFF durante 1s
	    	   	notification.ledOnMS = 300;
	    	   	notification.ledOffMS = 1000;
	    	   	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    	   	}catch(Exception e){};
   	    
    	   	
    	// The fixed id makes each notification replace the previous one.
    	mManager.notify(Utils.APP_ID_NOTIFICATION, notification);
    }
    
  @Override
  public void onReceive(Context contexto, Intent intent) 
  {  
	  context = contexto;
	  mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	// Si hay que demandar pregunta nos cargamos la configuración ya que puede ocurrir que
	// al coger el teléfono, un cambio en el cronómetro nos deje sin los datos.
	// Obtenemos la hora actual para establecer la posición del contador
	  	Date dt = new Date();
	  	
	  	// The config is reparsed and the counter recomputed from the current HH:mm on every alarm
	  	// instead of trusting values held in memory.
	  	SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
	    String f = sdf2.format(dt);
	    	    	
	    Utils.parsearficheroconfiguracion("conf",contexto);
    	Utils.calcularposicionactualcontador(f);
	    int cont = Receiver_BootCompleted.config.contador;
	    Log.d("AppDolor","Recibe alarma posicion contador: "+cont);
    	
    	// Obtenemos la fecha
    	
        Utils.parsearfichero("datos");
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    	String fechastring = sdf.format(dt);
    	Log.d("AppDolor","Fecha del fichero: "+Receiver_BootCompleted.var.fecha);
		Log.d("AppDolor","Fecha real: "+fechastring);
		// The stored fecha is realigned to this alarm's time, so an alarm at 10:30:00 names the
		// results file "results1…_10-30-00".
		if (fechastring.compareTo(Receiver_BootCompleted.var.fecha) != 0){
			Receiver_BootCompleted.var.fecha = fechastring;
			Utils.UpdateResultsXML("datos");
			Log.d("AppDolor","Tengo que modificar la fecha del fichero: "+fechastring);
		}
    	
    	// A negative counter skips everything, including setting the next alarm.
    	if (cont > -1){
	    	Lanzamiento l = Receiver_BootCompleted.config.lanzamientos.get(cont);
	    	
	    	// Both bounds are exclusive; a launch at exactly inicio or fin goes to the skip
	    	// branch.
	    	if (dt.after(l.inicio) && dt.before(l.fin)){	    				    	
		    	Receiver_BootCompleted.demanda = false;		    		    	
		    	    	
				Utils.parsearfichero("datos");
		    	Receiver_BootCompleted.var.nombrefichero="results1"+Receiver_BootCompleted.var.fecha;
		    	// On the first alarm for this date, the results file is created and the call and
		    	// SMS counters are reset, so counts from the previous run do not carry over. fecha
		    	// is kept as fecha_inicio.
		    	if (!Utils.existefichero(Receiver_BootCompleted.var.nombrefichero)) {
		    		Utils.creaFichero1(Receiver_BootCompleted.var.nombrefichero);
		    		//Realizamos esto para que no se guarden datos de la anterior ejecución				   		    
		    		Receiver_BootCompleted.var.limpiarVariablesMovil();
		    		Receiver_BootCompleted.var.fecha_inicio = Receiver_BootCompleted.var.fecha;
			   		Utils.UpdateResultsXML("datos");
		    	}//Si no existe crear el fichero de resultados 
		    	
		    	Handler handler=new Handler();
			    // comprobartiempo is posted, so it runs after onReceive returns, on the same
			    // thread.
			    handler.post(new Runnable() {
			     public void run() {
			    	Utils.comprobartiempo(context); 
			    }});
			    
		    	// Declaramos el Intent de la actividad VisorPregunta
			   	Intent intentNot = new Intent(context, VisorPregunta.class);
			   	intentNot.putExtra("cont", cont);
			    // Mostrar la notificación en la barra de estado.
			   	
			   	Notificar(intentNot);			    
			    
				// The pending notification and its counter are saved to preferences.
				SharedPreferences settings = context.getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("notificacion",true);
				editor.putInt("contador", cont);
			    // Confirmamos los cambios
			    editor.commit();
			    
			    // Establecemos la siguiente notificación
				Utils.ponerProximaAlarma(contexto, cont+1);
	    		
	    	}else { // Aquí incluimos el caso en que no se responda a la pregunta en el tiempo marcado
	    		// The window was missed: the counter advances and a new alarm is set without
	    		// notifying.
	    		Receiver_BootCompleted.demanda = false;		    				    		
	    		Utils.avanzarContador();
	    				
	    		// Ponemos alarma para el siguiente lanzamiento de un formulario
	    		String fecha = Utils.ponerAlarma(contexto);
	    		Receiver_BootCompleted.var.fecha = fecha;
	    		Utils.UpdateResultsXML("datos");
	    					    		
	    	}
    	}
  }
}
