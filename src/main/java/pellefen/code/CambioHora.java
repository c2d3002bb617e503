/*
 * Lets the user shift each scheduled launch time by up to two hours and pick a study length of 26,
 * 28 or 30 days, then applies both to the shared configuration. onCreate builds one row per entry
 * of Receiver_BootCompleted.config.lanzamientos, each pairing a stored start time with an offset
 * spinner, then adds one duration spinner and a button. The button saves the spinner positions to
 * preferences, rewrites each launch's hora and all end dates in the shared configuration, and
 * starts Wait2. Wait2 sends the duration in the background, then either reschedules the alarm and
 * closes (origen 1) or returns to VisorPregunta (origen 2).
 */
package pellefen.code;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CambioHora extends ActionBarActivity {
	/**
	 * Number of launches. It sizes the spinner and time arrays and bounds both loops in the click
	 * handler, so lanzamientos must keep this size while the screen is open.
	 */
	int numerolanzamientos;
	/**
	 * Caller mode taken from the intent extra. The values 1 and 2 pick the button label, the menu
	 * and the path after saving; any other value leaves the button without text and inflates no
	 * menu.
	 */
	int origen;
	ProgressBar pb;
	/**
	 * Study length in days, set on the UI thread when saving and read by Wait2 in the background;
	 * it stays 0 until a save happens.
	 */
	int duracion=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));

		Bundle params = getIntent().getExtras();
		// getExtras() is used without a check, so the launching intent must carry extras.
		origen = params.getInt("origen", 0);

		setContentView(R.layout.activity_cambio_hora);
		LinearLayout fondo = (LinearLayout) findViewById(R.id.layouthora);
		pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setVisibility(View.GONE);
		numerolanzamientos = Receiver_BootCompleted.config.lanzamientos.size();

		// Spinner positions map to offsets: 0 is -2 h, 1 is -1 h, 2 is no change, 3 is +1 h and 4
		// is +2 h. The switch in the click handler relies on this order.
		List<String> listahoras = new ArrayList<String>();
		listahoras.add("- 2 horas");
		listahoras.add("- 1 hora");
		listahoras.add("No cambiar");
		listahoras.add("+ 1 hora");
		listahoras.add("+ 2 horas");
		
		final Spinner[] ddls = new Spinner[numerolanzamientos];
		final String[] horasorigen = new String[numerolanzamientos];
		
		final SharedPreferences settings = getApplicationContext().getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);
		// Combo horas
		for (int i = 0; i < numerolanzamientos; i++) {
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			ll.setPadding(5, 10, 5, 5);
			ll.setOrientation(LinearLayout.HORIZONTAL);

			// The base time comes from preference hora+i, not from the launch's current hora, so
			// the offset always applies to this stored value. Saving +1 twice therefore still
			// gives the base plus one hour.
			horasorigen[i] = settings.getString("hora"+i,"");
			TextView tv= new TextView(this);
			tv.setText("A las " + horasorigen[i] + " horas");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setTextColor(Color.parseColor("#676767"));
			tv.setPadding(0, 0, 15, 0);

			ll.addView(tv);

			ddls[i] = new Spinner(this);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listahoras);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ddls[i].setMinimumWidth(220);
			ddls[i].setAdapter(spinnerArrayAdapter);

			// Restores the last saved offset position for this row, defaulting to 2 (no change).
			int opcionhora = settings.getInt("opcionhora"+i,2);
			ddls[i].setSelection(opcionhora);

			ll.addView(ddls[i]);
			fondo.addView(ll);
		}
		
		//Combo dias
		List<String> listadias = new ArrayList<String>();
		// Positions 0, 1 and 2 map to 26, 28 and 30 days in the click handler; the default saved
		// position 2 selects 30.
		listadias.add("26 días");
		listadias.add("28 días");
		listadias.add("30 días");

		LinearLayout ll2 = new LinearLayout(this);
		ll2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll2.setGravity(Gravity.CENTER_HORIZONTAL);
		ll2.setPadding(5, 10, 5, 5);
		ll2.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv2 = new TextView(this);
		tv2.setText("Duración del estudio");
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv2.setTextColor(Color.parseColor("#676767"));
		tv2.setPadding(0, 0, 15, 0);

		ll2.addView(tv2);

		final Spinner ddl = new Spinner(this);
		ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listadias);
		spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ddl.setMinimumWidth(220);
		ddl.setAdapter(spinnerArrayAdapter2);

		int opciondia = settings.getInt("opciondias", 2);
		ddl.setSelection(opciondia);

		ll2.addView(ddl);
		fondo.addView(ll2);
		
		// Boton salir
		final Button salir = new Button(this);
		if (origen == 1) salir.setText("Finalizar");
		if (origen == 2) salir.setText("Guardar");
		
		salir.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		salir.setBackgroundResource(R.drawable.botonazul);
		salir.setTextColor(Color.WHITE);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.setMargins(10, 40, 10, 10);
		salir.setLayoutParams(params2);

		fondo.addView(salir);
		
		salir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.edit();
				Calendar cal;
				int i=0;
				// For each row, the chosen position is stored, the base time is parsed as HH:mm:ss
				// and then shifted. For example, base 09:00:00 with position 0 becomes 07:00:00.
				// Calendar.add rolls across midnight, so 01:00:00 minus two hours becomes 23:00:00
				// on the previous day.
				for (i=0;i<numerolanzamientos;i++) {
					int seleccionado = ddls[i].getSelectedItemPosition();
					editor.putInt("opcionhora"+i,seleccionado);
					SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
					
					cal = Calendar.getInstance();
					// If parsing fails, the stack trace is printed and cal keeps the current date
					// and time, which is then shifted and stored.
					try {
						cal.setTime(dateFormat.parse(horasorigen[i]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					switch (seleccionado) {
					case 0:
						cal.add(Calendar.HOUR_OF_DAY, -2);
						break;
					case 1:
						cal.add(Calendar.HOUR_OF_DAY, -1);
						break;
					case 3:
						cal.add(Calendar.HOUR_OF_DAY, +1);
						break;
					case 4:
						cal.add(Calendar.HOUR_OF_DAY, +2);
						break;
					default:
						break;
					}
					
					// A value parsed with only HH:mm:ss lands on the formatter's epoch day, so
					// hora carries a time of day rather than a real calendar date.
					Receiver_BootCompleted.config.lanzamientos.get(i).hora = cal.getTime();
				}
			
				// One Calendar serves every end-date calculation below; setTime overwrites it each
				// time.
				cal = Calendar.getInstance();
				int seleccionado = ddl.getSelectedItemPosition();
				editor.putInt("opciondias", seleccionado);
				
				switch (seleccionado) {
				case 0:
					duracion=26;
					break;
				case 1:
					duracion=28;
					break;
				case 2:
					duracion=30;
					break;
				default:
					break;
				}
				
				// Each launch ends duracion days after its own inicio, for example inicio plus 28
				// days when position 1 is chosen. The overall fechafin is derived from fechainicio
				// in the same way.
				for (i=0;i<numerolanzamientos;i++) {
					cal.setTime(Receiver_BootCompleted.config.lanzamientos.get(i).inicio);
					cal.add(Calendar.DATE, duracion);
					Receiver_BootCompleted.config.lanzamientos.get(i).fin = cal.getTime();
				}
				cal.setTime(Receiver_BootCompleted.config.fechainicio);
				cal.add(Calendar.DATE, duracion);
				Receiver_BootCompleted.config.fechafin = cal.getTime();
				
				// Preferences are committed synchronously before the background task starts, so
				// the saved positions are in place whatever the task does next.
				editor.commit();

				// Starts the upload and the follow-up navigation. This activity closes from
				// Wait2.onPostExecute, not here.
				new Wait2().execute(""); 
			}
		});
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource depends on origen. Returning true shows whatever was inflated, which
		// may be nothing.
		if (origen==1) getMenuInflater().inflate(R.menu.horas1, menu);
		if (origen==2) getMenuInflater().inflate(R.menu.horas2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = true;
		switch (item.getItemId()) {
		case R.id.action_exit:
			finish();
			break;
		// Returns to the question viewer at the current counter position, then closes this screen.
		case R.id.action_back:
			Intent intent = new Intent(this ,VisorPregunta.class);
			intent.putExtra("cont", Receiver_BootCompleted.config.contador);
			startActivity(intent);
			finish();
			break;
		default:
			val = super.onOptionsItemSelected(item);
		}
		return val;
	}
	
	/**
	 * Sends the chosen duration off the UI thread, then picks the next screen based on origen.
	 */
	private class Wait2 extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {}

		/*
		 * Realizamos la tarea en segundo plano
		 */
		@Override
		protected Integer doInBackground(String... definicion) {
			//Almacenamos la duración del estudio elegida
			Utils.almacenarObservacionesUsuario(Receiver_BootCompleted.config.imei,String.valueOf(duracion));
			return null;
		}

		/*
		 * Este método se ejecuta cuando finaliza el método anterior
		 */
		@Override
		protected void onPostExecute(Integer valor) {
			// In first-setup mode, work is done only when now lies strictly between fechainicio
			// and fechafin. In that case the question counter is recomputed from the current
			// HH:mm:ss, the alarm is rescheduled and its returned string is stored in var.fecha,
			// and then the datos results are rewritten. The screen closes either way.
			if (origen==1) {
				Date dt = new Date();
				if (dt.after(Receiver_BootCompleted.config.fechainicio) && dt.before(Receiver_BootCompleted.config.fechafin)) {
					SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");  
					String f = format.format(dt);
					Log.d("AppDolor", "Hora actual: " + f);
					Utils.obtenerPosicionContador(f);
					Log.d("AppDolor", "Posicion contador: " + Receiver_BootCompleted.config.contador);

					// Clears the on-demand flag that Demanda sets, before the alarm is scheduled.
					Receiver_BootCompleted.demanda=false;
					String fecha = Utils.ponerAlarma(getApplicationContext());

					Receiver_BootCompleted.var.fecha = fecha;
					Utils.UpdateResultsXML("datos");
				}
				finish();
			}

			// In settings mode, returns to the question viewer at the current counter.
			if (origen==2) {
				Intent intent = new Intent(CambioHora.this,VisorPregunta.class);
				intent.putExtra("cont", Receiver_BootCompleted.config.contador);
				startActivity(intent);
				finish();
			}
		}
	}
}
