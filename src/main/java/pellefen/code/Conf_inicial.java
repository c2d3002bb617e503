/*
 * Runs first-time setup in one of two modes chosen by the origen extra. With origen 1 it shows the
 * first layout and starts Wait. Wait reads or registers the device id in the background, starts
 * the SMS service, downloads and parses the configuration, and, inside the study window, schedules
 * the alarm and initialises the datos results. It then opens Instrucciones and prompts for
 * location if that is off. With origen 2 it shows the second layout, where the user picks a date
 * in a dialog; the continue button starts Wait2, which uploads that text and opens
 * VisorPreguntaInicial at question 0.
 */
package pellefen.code;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Conf_inicial extends Activity {
	/**
	 * Device id, read from preferences or obtained fresh inside Wait on the background thread.
	 */
	String imei;
	Button btncontinuar;
	Context ctx;
	ProgressBar pb;
	ImageButton calendario;
	EditText fecha;
	ProgressBar pb2;
	RelativeLayout rl1,rl2;

	private StringBuilder sb = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ctx=this;
		setContentView(R.layout.conf_inicial);
		
		Bundle params = getIntent().getExtras();
		// getExtras() is used without a check, so callers must pass extras. Demanda passes 1 when
		// no id is stored and 2 when the initial data is still missing.
		int origen = params.getInt("origen", 0);
		
		btncontinuar = (Button)findViewById(R.id.instalacionaceptar);
		// The listener is attached in both modes. Pressing the button uploads the date field's
		// text and moves on to the initial questions.
		btncontinuar.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Wait2().execute(""); 
			}
		});
		
		fecha = (EditText) this.findViewById(R.id.fecha);
		calendario = (ImageButton) this.findViewById(R.id.calendar);
		calendario.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {   
				// Process to get Current Date
				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				System.out.println("the selected " + mDay);
				// The dialog opens at year 1970 with today's month and day; mDateSetListener
				// writes the chosen date back into the field.
				DatePickerDialog dialog = new DatePickerDialog(Conf_inicial.this,new mDateSetListener(), 1970, mMonth, mDay);
				dialog.show();
			}
		});
		
		rl1 = (RelativeLayout)findViewById(R.id.layoutinstalacion1);
		rl2 = (RelativeLayout)findViewById(R.id.layoutinstalacion2);
		pb = (ProgressBar)findViewById(R.id.pbinstalacion);
		pb2 = (ProgressBar)findViewById(R.id.pbinstalacion2);
		
		// Mode 1 starts the setup task at once. Mode 2 waits for the user, with both progress bars
		// hidden. Any other value starts no task.
		if (origen==1) {
			rl1.setVisibility(View.VISIBLE);
			rl2.setVisibility(View.GONE);
			new Wait().execute(""); 
		}
		if (origen==2) {
			pb.setVisibility(View.GONE);
			rl1.setVisibility(View.GONE);
			rl2.setVisibility(View.VISIBLE);
			pb2.setVisibility(View.GONE);
		}
	}

	private class Wait extends AsyncTask<String, Void, Integer> {
		/*
		 * Ponemos en funcionamiento la espera
		 */
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		/*
		 * Realizamos la tarea en segundo plano
		 */
		@Override
		protected Integer doInBackground(String... definicion) {
			//Obtenemos el imei guardado o, si no lo hay, lo pedimos y registramos al usuario
			SharedPreferences settings = getApplicationContext().getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);
			// An empty stored id means registration has not yet succeeded. The id is then fetched
			// and registered with today's date as dd/MM/yyyy, and it is saved only when
			// almacenarUsuario returns 1, so a failed registration is tried again on a later run.
			imei=settings.getString("imei","");
			if (imei.length()==0) {
				imei = Utils.getIMEI(getApplicationContext());

				Date fechainstalacion = new Date();
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");  
				String fech = format.format(fechainstalacion);

				int r = Utils.almacenarUsuario(imei,fech);  
				if (r==1) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("imei",imei);
					editor.commit();
				}
			}

			//Iniciamos el servicio de SMS
			Intent servicio = new Intent();
			// The service is started by action name. A null ComponentName means no matching
			// service was found, and that case is only logged.
			servicio.setAction("pellefen.code.SMS");
			ComponentName cn = ctx.startService(servicio);
			if (cn == null)
				Log.d("AppDolor","No se ha podido iniciar el servicio de SMS");
			else
				Log.d("AppDolor","Servicio SMS iniciado correctamente");

			//Si hay conexión descargamos la configuración y sus imágenes
			try {
				// Downloads happen only when online. Any exception is logged, and setup continues
				// with whatever conf.xml is already on storage.
				if (Utils.isOnline(ctx)) {
					Utils.descargarConfInicial("DolorG1");
					Utils.descargarConf();
					Utils.descargarimagenesfichero("confinicial");
					Utils.descargarimagenesfichero("conf");
				}
			} catch (Exception e) {
				Log.d("AppDolor","Error almacenando resultados al iniciar aplicación"+e.getMessage());
			}	

			// conf.xml must exist in the app folder on external storage. Without it, the task only
			// shows a toast, and the parsing, alarm and results steps are skipped.
			File file = new File(Environment.getExternalStorageDirectory().toString()+Utils.carpeta+"conf.xml");
			// testear si se ha podido descargar fichero de configuración
			if (!file.exists()) {
				// Los Toast se muestran desde el hilo principal
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, "No existe fichero de configuración", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				try {
					Log.d("AppDolor","Parseo fichero configuracion");
					Utils.parsearficheroconfiguracion("conf",ctx);

					Date dt = new Date();            				
					// Counter and alarm setup apply only strictly inside the study window; outside
					// it, the configuration is still parsed but nothing is scheduled.
					if (dt.after(Receiver_BootCompleted.config.fechainicio) && dt.before(Receiver_BootCompleted.config.fechafin)) {
						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");  
						String f = format.format(dt);
						Log.d("AppDolor","Hora actual: " + f);
						Utils.obtenerPosicionContador(f);
						Log.d("AppDolor","Posicion contador: " + Receiver_BootCompleted.config.contador);
						String fecha = Utils.ponerAlarma(ctx);
						
						// The shared results are cleared first, so an existing datos file loads
						// into a clean state and is then updated with the new alarm string. When
						// no file exists, a new record starts with that alarm string and a start
						// stamp in yyyy-MM-dd_HH-mm-ss format.
						Receiver_BootCompleted.var.limpiarVariables();
						if (Utils.existefichero("datos")) { 
							Utils.parsearfichero("datos");
							
							Receiver_BootCompleted.var.fecha = fecha;
							Utils.UpdateResultsXML("datos");
						} else {
							SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");
							String fi = ft.format(dt);
							
							Receiver_BootCompleted.var.fecha = fecha;
							Receiver_BootCompleted.var.fecha_inicio = fi;
							
							Utils.UpdateResultsXML("datos");
							
						} 
					}
				} catch (Exception e) {
					// Any parsing or scheduling error is logged, and onPostExecute still runs.
					Log.d("AppDolor","Exception:"+e.getMessage());
				}
			}
			return null;
		}

		/*
		 * Este método se ejecuta cuando finaliza el método anterior
		 */
		@Override
		protected void onPostExecute(Integer valor) {
			// Instrucciones opens with origen 1 whatever happened in the background. The location
			// check runs afterwards and can send the user to the system location settings.
			pb.setVisibility(View.GONE);
			Intent intent = new Intent(Conf_inicial.this,Instrucciones.class);
			intent.putExtra("origen", 1);
			startActivity(intent);
			
			//Comprobamos que el GPS y la ubicacion por red esté activo
			if (!Utils.getGPSStatus(ctx)) {
				String aviso = "Localización por red y GPS desactivado.";
				sb.append(aviso);
				sb.append("\nPor favor active al menos una opción.");
				Toast.makeText(Conf_inicial.this, sb.toString(), Toast.LENGTH_LONG).show();
				Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivityForResult(settingsIntent, 0);
			}

			// This activity closes in every case.
			finish();
		}
	}

	/**
	 * Uploads the entered date text under config.imei, the id from the parsed configuration rather
	 * than this activity's imei field, then opens the initial questions at index 0.
	 */
	private class Wait2 extends AsyncTask<String, Void, Integer> {
		/*
		 * Ponemos en funcionamiento la espera
		 */
		@Override
		protected void onPreExecute() {
			pb2.setVisibility(View.VISIBLE);
		}

		/*
		 * Realizamos la tarea en segundo plano
		 */
		@Override
		protected Integer doInBackground(String... definicion) {
			//Obtenemos la fecha introducida
			String valordatos=fecha.getText().toString();

			//Almacenamos los datos del usuario
			Utils.almacenarDatosUsuario(Receiver_BootCompleted.config.imei,valordatos);
			return null;
		}

		/*
		 * Este método se ejecuta cuando finaliza el método anterior
		 */
		@Override
		protected void onPostExecute(Integer valor) {
			pb2.setVisibility(View.GONE);
			Intent intent = new Intent(Conf_inicial.this,VisorPreguntaInicial.class);
			intent.putExtra("cont", 0);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Writes the picked date as day/month/year with a trailing space, adding 1 because DatePicker
	 * months start at 0. For example, month index 2 and day 5 give 5/3/ followed by the year.
	 */
	class mDateSetListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
			fecha.setText(new StringBuilder().append(dayOfMonth).append("/").append(monthOfYear + 1).append("/").append(year).append(" "));
		}
	}    
}
