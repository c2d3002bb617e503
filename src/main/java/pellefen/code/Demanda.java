package pellefen.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Entry screen that only routes. No stored imei reruns setup with origen 1. Unfinished initial
 * data opens origen 2. A pending notification opens its question. Anything else starts an
 * on-demand run.
 */
public class Demanda extends Activity {
	private ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		
		//Obtenemos el imei guardado en la primera configuracion
		SharedPreferences settings = getApplicationContext().getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);
		String imei = settings.getString("imei","");
		
		boolean noti=false;
		
		//Si no se ha guardado el imei es que ocurrió algún problema en la configuracion inicial de la aplicacion y se lanza de nuevo
		if (imei.length()==0) {
			Intent intent = new Intent(Demanda.this,Conf_inicial.class);
			intent.putExtra("origen", 1);
			startActivity(intent);
			finish();
			
		} else {
			//Si es al principio de la aplicación se lanza la nueva activity notificando del tema
			boolean datosiniciales = settings.getBoolean("inicial",false);
			if (!datosiniciales) {
				Intent intent = new Intent(Demanda.this,Conf_inicial.class);
				intent.putExtra("origen", 2);
				startActivity(intent);
				finish();
			} else {
				//Si se ha llegado aqui porque el usuario hizo clic sobre una notificacion, abriremos en consecuencia
				noti = settings.getBoolean("notificacion",false);
				if (noti) {
					int contador = settings.getInt("contador", 0);
					Utils.cancelarNotificacion(getApplicationContext());
					
					//Abrimos la pregunta en la posición contador
					Intent intent = new Intent(Demanda.this,VisorPregunta.class);
					intent.putExtra("cont", contador);
					startActivity(intent);
				} else {
					//Este tipo de entrada es una notificación a demanda

					//Ponemos el parámetro demanda para que se ejecute el estudio
					Receiver_BootCompleted.demanda=true;
					File file = new File(Environment.getExternalStorageDirectory().toString()+Utils.carpeta+"conf.xml");

					//Controlar que existe el fichero de configuración     			
					if (!file.exists()) {
						Toast.makeText(this, "No existe fichero de configuración. Por favor reinicia el móvil y asegurate de tener internet", Toast.LENGTH_LONG).show();
					} else {
						Utils.parsearficheroconfiguracion("conf",getApplicationContext());
						Utils.parsearfichero("datos");
						
						Date dt = new Date();
						Lanzamiento l = Receiver_BootCompleted.config.demanda;
						// With no on-demand launch configured, the flag is reset and the
						// instructions open with origen 3.
						if (l==null) {
							Receiver_BootCompleted.demanda=false;
							Intent intent = new Intent(Demanda.this,Instrucciones.class);
							intent.putExtra("origen", 3);
							startActivity(intent);
						} else {
							// Both bounds are exclusive, so the exact start or end instant counts
							// as outside.
							if (dt.after(l.inicio) && dt.before(l.fin)) {
								SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");
								String fi = ft.format(dt);
								Receiver_BootCompleted.var.fecha = fi;
								Utils.UpdateResultsXML("datos");

								// The name is "results1" plus a stamp to the second. A run in a
								// new second gets its own file, which is only created when absent.
								Receiver_BootCompleted.var.nombrefichero = "results1"+ Receiver_BootCompleted.var.fecha;
								
								if (!Utils.existefichero(Receiver_BootCompleted.var.nombrefichero)) { 
									Utils.creaFichero1(Receiver_BootCompleted.var.nombrefichero);
									// Only the counters are cleared; fecha becomes the new fecha_inicio.
									Receiver_BootCompleted.var.limpiarVariablesMovil();
									Receiver_BootCompleted.var.fecha_inicio = Receiver_BootCompleted.var.fecha;
									Utils.UpdateResultsXML("datos");
								}
								
								
								//Comprobar si se ha superado el tiempo máximo o expiración
								Handler handler = new Handler(); 
								// Posted to this thread's queue, so the check runs after onCreate
								// has returned and VisorPregunta has been started.
								handler.post(new Runnable() { 
									public void run() { 
										Utils.comprobartiempo(getApplicationContext());
									} 
								});							
								
								//Por último abrimos la actividad
								Intent intent  = new Intent(this, VisorPregunta.class);
								startActivity(intent);   
							} else {
								Toast.makeText(this, "No tienes la opción a demanda habilitada en estas fechas", Toast.LENGTH_LONG).show();
								Receiver_BootCompleted.demanda = false;
							}
						}
					} //file
				}
			} //inicial
			// Reached on every branch with a stored imei, so this screen never stays open after
			// routing.
			finish();
		} //imei
	} //oncreate
} //class
