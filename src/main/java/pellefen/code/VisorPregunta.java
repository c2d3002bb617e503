package pellefen.code;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one question of a launch per screen. After each answer it starts a new copy of itself for
 * the next question and finishes, so the question position lives in the Lanzamiento object and not
 * in this activity.
 */
public class VisorPregunta extends ActionBarActivity {
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// pantalla completa, sin barras
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// quitamos el título de la action bar y la ponemos de color gris oscuro.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#333333"));
		actionBar.setBackgroundDrawable(colorDrawable);
		
		setContentView(R.layout.fondo);
		
		// asignamos el layout en el que meteremos todos los elementos
		final LinearLayout fondo=(LinearLayout) findViewById(R.id.layoutfondo);
		
		Log.d("AppDolor", "Demanda: "+Receiver_BootCompleted.demanda);
		// parseamos los ficheros de configuración y datos si no se ha hecho antes
		if (Receiver_BootCompleted.config.lanzamientos.size()==0 && Receiver_BootCompleted.config.demanda==null) {
			Utils.parsearficheroconfiguracion("conf", this.getApplicationContext());
			Utils.parsearfichero("datos");
		}
		
		final Lanzamiento lanzamiento;
		// The static demanda flag chooses the source. When it is set, the launch is the on-demand
		// questionnaire; otherwise it is the scheduled launch whose index comes in the intent.
		if (Receiver_BootCompleted.demanda) {
			// entramos si queremos contestar a cuestionarios bajo demanda
			lanzamiento = Receiver_BootCompleted.config.demanda;
		} else {
			// borramos indicador de notificación activa de la memoria
			SharedPreferences preferences = getApplicationContext().getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);
			// Opening a question clears the pending-notification flag and its counter. commit()
			// writes synchronously, before the screen is built.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("notificacion", false);
	        editor.putInt("contador", 0);
			editor.commit();
			
			// sacamos el contador de preguntas del intent
			int cont = getIntent().getExtras().getInt("cont", 0);
			// Stored so that every relaunch of this screen (the "cont" extras below) reuses the
			// same launch index.
			Receiver_BootCompleted.config.contador=cont;
			
			// cogemos el lanzamiento al que va enfocado este callback
			lanzamiento = Receiver_BootCompleted.config.lanzamientos.get(cont);
		}
		
		// In the on-demand branch this is null when the configuration defines no on-demand
		// questionnaire.
		if (lanzamiento==null) {
			// entramos cuando no hay cuestionario bajo demanda
			Toast.makeText(VisorPregunta.this, "No tienes habilitada la opción de contestar a demanda", Toast.LENGTH_SHORT).show();
			// Cleared so that the next opening of this screen goes back to the scheduled path.
			Receiver_BootCompleted.demanda=false;
			// volvemos a la activity de instrucciones
			Intent intent = new Intent(VisorPregunta.this, Instrucciones.class);
            // origen 3 tells Instrucciones that it was opened from this no-on-demand case, as
            // opposed to 2 from the menu.
            intent.putExtra("origen", 3);
            startActivity(intent);
            finish();
		} else {
			// creamos el fichero de resultados si no existe
			if (!Utils.existefichero("results2"+Receiver_BootCompleted.var.fecha))
				Utils.creaFichero2("results2"+Receiver_BootCompleted.var.fecha);
			
			// sacamos el contador de preguntas del lanzamiento activo
			final int pregunta = lanzamiento.contadorpregunta;
			// cogemos la pregunta que vamos a visualizar
			final Pregunta p = lanzamiento.preguntas.get(pregunta);
			final LinearLayout ll;
			
			if (p.tipo.equals("Radio")) {
				TextView tv = new TextView(VisorPregunta.this);
				tv.setText(p.texto);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				tv.setTextColor(Color.parseColor("#676767"));
				fondo.addView(tv);
				
				TextView tv2 = new TextView(VisorPregunta.this);
				tv2.setText("SELECCIONE UNA OPCIÓN");
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				tv2.setTextColor(Color.parseColor("#a1a9ab"));
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params2.setMargins(0, 10, 0, 20);
				tv2.setLayoutParams(params2);
				fondo.addView(tv2);

				// creamos una vista con scroll
				ScrollView sv = new ScrollView(VisorPregunta.this);
				sv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				sv.setScrollbarFadingEnabled(false);
				
				// creamos un layout lineal
				ll = new LinearLayout(VisorPregunta.this);
				ll.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ll.setPadding(5,5,5,5);
				ll.setOrientation(LinearLayout.VERTICAL);
				
				// declaramos los botones que vamos a utilizar, uno por respuesta
				final ToggleButton[] botones = new ToggleButton[p.numrespuestas];
				
				// definimos el tamaño de las imagenes a mostrar
				DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				float aspectRatio = 6.779661f;
				// Button image height from screen width, for example 1080 px / 6.779661 ≈ 159.3,
				// rounded to 159 px.
				final int altoboton = Math.round(width/aspectRatio);
				
				// creamos tantos botones como numero de respuestas
				for(int i=0;i<p.respuestas.size();i++){
					
					botones[i] = new ToggleButton(VisorPregunta.this);
					
					if (p.tiporespuesta==1) {
						// caso texto
						botones[i].setText(p.respuestas.get(i).texto);
						// ToggleButton replaces its label with textOn/textOff whenever it toggles.
						// Setting both to the answer text keeps the label unchanged.
						botones[i].setTextOff(p.respuestas.get(i).texto);
						botones[i].setTextOn(p.respuestas.get(i).texto);
					}
					if (p.tiporespuesta==2) {
						// caso imagen
						ImageSpan image = new ImageSpan(VisorPregunta.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen, altoboton));
						// Add the ImageSpan to the Spannable
						SpannableString ss = new SpannableString("X"); // X de pueba para la imagen
						// The ImageSpan covers the single placeholder character 0..1, so only the
						// image is drawn in place of "X".
						ss.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// ponemos el spannablestring en el boton
						botones[i].setText(ss);
						botones[i].setTextOff(ss);
						botones[i].setTextOn(ss);
					}
					if (p.tiporespuesta==3) {
						// caso mixto
						// ponemos los iconos que hemos simulado (poniendo una X en el boton)
						ImageSpan image = new ImageSpan(VisorPregunta.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen, altoboton));
						// Add the ImageSpan to the Spannable
						SpannableString ss = new SpannableString("X "+p.respuestas.get(i).texto);
						// Only the leading "X" is covered by the image, and the space keeps the
						// answer text apart from it.
						ss.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// ponemos el spannablestring en el boton
						botones[i].setText(ss);
						botones[i].setTextOff(ss);
						botones[i].setTextOn(ss);
					}
					// cambiamos el fondo del boton
					botones[i].setBackgroundResource(R.drawable.botones_style);
					
					// cambiamos el tamaño del texto
					botones[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					// cambiamos el color del texto
					botones[i].setTextColor(Color.parseColor("#676767"));
					
					// asignamos id manualmente
					botones[i].setId(i);
					// centramos el texto verticalmente y lo ponemos a la izquierda
					botones[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					// colocamos padding a izquierda y derecha
					botones[i].setPadding(20, 0, 75, 0);
					
					// agregamos el boton al layout
					ll.addView(botones[i]);
					
					// cuando se pulsa el boton
					botones[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							
							if (isChecked) { // ha cambiado el estado de no checkeado a checkeado
								int indice = buttonView.getId(); // obtenemos el indice del boton checkeado
								// Checking one button unchecks all the others, so at most one
								// answer is ever selected.
								botones[indice].setTextColor(Color.parseColor("#2C88BF")); // azul
								// borramos el resto de seleccionados (si es tipo radio)
								for(int c=0;c<botones.length;c++) {
									if (c != indice) { // para el resto de botones menos el pulsado
										// This fires the other buttons' listener with isChecked
										// false, which also resets their colour to grey.
										botones[c].setChecked(false); // no checkeados
										botones[c].setTextColor(Color.parseColor("#676767")); // gris
									}
								}
							} else { // ha cambiado el estado de checkeado a no checkeado
								int indice = buttonView.getId(); // obtenemos el indice del boton deschekeado
								botones[indice].setTextColor(Color.parseColor("#676767")); // gris
							}
						}
					});
				} // for de botones
				
				// damos ok y comprobamos si hay alguno checkeado. En cuyo caso lo guardamos en el fichero y cambiamos de pantalla.
				final Button salir = new Button(VisorPregunta.this);
				salir.setText("OK");
				// cambiamos el tamaño del texto
				salir.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				ll.addView(salir);
				salir.setBackgroundResource(R.drawable.botonazul);
				// cambiamos el color del texto
				salir.setTextColor(Color.WHITE);
				// ponemos el boton abajo
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params3.setMargins(0, 50, 0, 0);
				salir.setLayoutParams(params3);
				
				salir.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// obtenemos el id de la pregunta actual
						String id = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).id;
						
						// With the single-selection rule at most one button is checked. If none
						// is, OK does nothing and the screen stays as it is.
						int cual=-1; // -1 si no hay ninguno seleccionado
						
		        		for(int c=0;c<botones.length;c++) {
		        			if (botones[c].isChecked()) {
		        				cual=c;	
		        			}
		        		}
		        		
		        		// Nothing is written and the question does not advance until an option is
		        		// chosen.
		        		if (cual!=-1) {
		        			// escribir el valor en el fichero de resultados
							int valor = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).respuestas.get(cual).valor;
							Log.d("AppDolor", "valor seleccionado: "+valor);
							// escribimos en el fichero
							Utils.escribeRespuestaFichero("results2"+Receiver_BootCompleted.var.fecha, id, valor);
							
							// incremento contador de preguntas
							lanzamiento.contadorpregunta++;
							// si todavía quedan preguntas, continuar
							if (lanzamiento.contadorpregunta<lanzamiento.preguntas.size()) {
								// reinicializar la misma pantalla con la nueva pregunta
								Intent intent2 = new Intent(VisorPregunta.this, VisorPregunta.class);
								// Passes back the same launch index this screen was opened with,
								// so the next instance picks the same Lanzamiento from
								// config.lanzamientos and shows its next question.
								intent2.putExtra("cont", Receiver_BootCompleted.config.contador);
								startActivity(intent2);
								// finish() removes this instance so Back does not return to an
								// already answered question.
								finish();
							} else {
								// Resetting to 0 makes the next time this launch fires start again
								// at its first question.
								lanzamiento.contadorpregunta=0;
								// si ya no hay más, pasar a otra pantalla
								final Intent intent3 = new Intent(VisorPregunta.this, FinPreguntas.class);
								startActivity(intent3);
								// borrar la actual
								finish();
							}
		        		}
						
					}
		        });

				// metemos el layout a la vista con scroll
				sv.addView(ll);
				// metemos la vista con scroll al layout lineal de fondo
				fondo.addView(sv);
				
			} // radio
			
			else if (p.tipo.equals("Texto")) {
				// creamos un layout relativo
				RelativeLayout rl=new RelativeLayout(VisorPregunta.this);
				// que ocupen todo lo que puedan
				rl.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				// ponemos padding al textview (izda,arriba,derecha,abrajo)
				rl.setPadding(5,5,5,5);

				// definimos el textview que muestra el enunciado
				TextView tv = new TextView(VisorPregunta.this);
				tv.setText(p.texto);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				tv.setTextColor(Color.parseColor("#676767"));
				
				// agregamos el textview al layout
				rl.addView(tv);
				
				// definimos el editview
				final EditText et = new EditText(VisorPregunta.this);
				et.setSingleLine(false); // para que se vea más texto de golpe
				et.setGravity(Gravity.TOP|Gravity.LEFT); // que escriba desde la esquina izda arriba
				et.setBackgroundResource(R.drawable.cuadrotextog);
				et.setVerticalScrollBarEnabled(true);
				et.setTextColor(Color.parseColor("#b6b6b6")); // gris bajito
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				et.setLayoutParams(params);
				
				rl.addView(et);
				
				// añadimos el boton ok
				Button bt = new Button(VisorPregunta.this);
				bt.setText("OK");
				// cambiamos el tamaño del texto
				bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				bt.setBackgroundResource(R.drawable.botonazul);
				// cambiamos el color del texto
				bt.setTextColor(Color.WHITE);
				// ponemos el boton abajo
				params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 40, 0, 10); // llft, top, right, bottom
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bt.setLayoutParams(params);
				rl.addView(bt);
				
				// cuando pulsemos el ok
				bt.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// obtenemos el id de la pregunta actual
						String id = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).id;
						
						// obtenemos el texto escrito
						String valor = et.getText().toString();
						Log.d("AppDolor", "texto escrito: "+valor);
						// escribimos en el fichero
						Utils.escribeRespuestaFichero("results2"+Receiver_BootCompleted.var.fecha, id, valor);
						
						// incremento contador de preguntas
						lanzamiento.contadorpregunta++;
						// si todavía quedan preguntas, continuar
						if (lanzamiento.contadorpregunta<lanzamiento.preguntas.size()) {
							// reinicializar la misma pantalla con la nueva pregunta
							final Intent intent3 = new Intent(VisorPregunta.this, VisorPregunta.class);
							intent3.putExtra("cont", Receiver_BootCompleted.config.contador);
							startActivity(intent3);
							// borrar la actual
							finish();
						} else {
							lanzamiento.contadorpregunta=0;
							// si ya no hay más, pasar a otra pantalla
							final Intent intent2 = new Intent(VisorPregunta.this, FinPreguntas.class);
							startActivity(intent2);
							// borrar la actual
							finish();
						}
					}
				});

				// metemos el layout relativo al layout de fondo
				fondo.addView(rl);
				
			} // texto
			
			else if (p.tipo.equals("Slider")) {
				
				// creamos un layout relativo
				final RelativeLayout rl=new RelativeLayout(VisorPregunta.this);
				// que ocupen todo lo que puedan
				rl.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				// ponemos padding al textview (izda,arriba,derecha,abrajo)
				rl.setPadding(5,5,5,5);

				// definimos el textview que muestra el enunciado
				TextView tv = new TextView(VisorPregunta.this);
				// Manual ids 1 to 8 are used only as anchors for the RelativeLayout BELOW rules
				// inside rl, so they must stay distinct from each other.
				tv.setId(1);
				tv.setText(p.texto);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				tv.setTextColor(Color.parseColor("#676767"));
				// agregamos el textview al layout
				rl.addView(tv);
				
				// textview para mostrar el valor asociado al slider
				final TextView tv_value = new TextView(getApplicationContext());
				tv_value.setId(5);
				tv_value.setText("");
				tv_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tv_value.setTextColor(Color.parseColor("#2C88BF"));
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params3.setMargins(0, 50, 0, 10); // llft, top, right, bottom
				params3.addRule(RelativeLayout.BELOW, tv.getId());
				params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
				tv_value.setLayoutParams(params3);

				// agregamos el textview con el valor seleccionado al layout
				rl.addView(tv_value);
				
				// seekbar
				final SeekBar sb= new SeekBar(VisorPregunta.this);
				sb.setId(2);
				// Progress runs 0..numrespuestas-1, which is exactly the index range of respuestas
				// used in onProgressChanged and onClick.
				sb.setMax(p.numrespuestas-1);
				// Starts at the middle answer, for example 5 answers gives index 2, and 4 answers
				// also gives 2. Because this runs before the listener is set, tv_value stays empty
				// until the slider is moved. OK without moving records the middle answer.
				sb.setProgress(p.numrespuestas/2);
				sb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
				// The end labels are the first and last answers, and the seekbar sits below the
				// left label.
				if (p.tiporespuesta==1) {
					// agregamos el texto 1 (izda)
					TextView tv1 = new TextView(VisorPregunta.this);
					tv1.setId(3);
					tv1.setText(p.respuestas.get(0).texto);
					tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv1.setTextColor(Color.parseColor("#676767"));
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params1.setMargins(0, 40, 0, 10); // llft, top, right, bottom
					params1.addRule(RelativeLayout.BELOW, tv_value.getId());
					params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					tv1.setLayoutParams(params1);
					rl.addView(tv1);
					
					// agregamos el texto 2 (dcha)
					TextView tv2 = new TextView(VisorPregunta.this);
					tv2.setId(4);
					tv2.setText(p.respuestas.get(p.numrespuestas-1).texto);
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv2.setTextColor(Color.parseColor("#676767"));
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params2.setMargins(0, 40, 0, 10); // llft, top, right, bottom
					params2.addRule(RelativeLayout.BELOW, tv_value.getId());
					params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					tv2.setLayoutParams(params2);
					rl.addView(tv2);
					
					// colocamos la seekbar abajo
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 10, 0, 10); // llft, top, right, bottom
					params.addRule(RelativeLayout.BELOW, tv1.getId());
					sb.setLayoutParams(params);
				}
				if (p.tiporespuesta==2) {
					
					// definimos el tamaño de las imagenes a mostrar
					DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
					int width = metrics.widthPixels;
					// Image side from screen width, kept within 50..250 px. For example 1080 gives
					// 360-150=210, 720 gives 90, and 1440 gives 330, capped to 250.
					int altoimagen=width/3;
					altoimagen=altoimagen-150;
					if (altoimagen>250) altoimagen=250;
					if (altoimagen<50) altoimagen=50;
					
					ImageView iv1 = new ImageView(VisorPregunta.this);
					iv1.setId(6);
					iv1.setImageDrawable(Utils.LoadImageFromFile(p.respuestas.get(0).imagen));
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(altoimagen, altoimagen);
					params1.setMargins(0, 40, 0, 10); // llft, top, right, bottom
					params1.addRule(RelativeLayout.BELOW, tv_value.getId());
					params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					iv1.setLayoutParams(params1);
					rl.addView(iv1);
					
					ImageView iv2 = new ImageView(VisorPregunta.this);
					iv2.setId(7);
					// The middle image uses the same index, numrespuestas/2, as the initial
					// progress, so the three images mark start, initial position and end.
					iv2.setImageDrawable(Utils.LoadImageFromFile(p.respuestas.get(p.numrespuestas/2).imagen));
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(altoimagen, altoimagen);
					params2.setMargins(0, 40, 0, 10); // llft, top, right, bottom
					params2.addRule(RelativeLayout.BELOW, tv_value.getId());
					params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
					iv2.setLayoutParams(params2);
					rl.addView(iv2);
					
					ImageView iv3 = new ImageView(VisorPregunta.this);
					iv3.setId(8);
					iv3.setImageDrawable(Utils.LoadImageFromFile(p.respuestas.get(p.numrespuestas-1).imagen));
					RelativeLayout.LayoutParams params3b = new RelativeLayout.LayoutParams(altoimagen, altoimagen);
					params3b.setMargins(0, 40, 0, 10); // llft, top, right, bottom
					params3b.addRule(RelativeLayout.BELOW, tv_value.getId());
					params3b.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					iv3.setLayoutParams(params3b);
					rl.addView(iv3);
					
					// colocamos la seekbar abajo
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 10, 0, 10); // llft, top, right, bottom
					params.addRule(RelativeLayout.BELOW, iv2.getId());
					sb.setLayoutParams(params);
					
				}
				rl.addView(sb);
				
				// cuando desplacemos el slider
				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// borramos el valor que habia antes
						rl.removeView(tv_value);

						// mostramos el valor que nos da este seekbar
						int valor = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).respuestas.get(progress).valor;
						tv_value.setText("Valor seleccionado: "+valor);
						
						// incluimos en el layout el nuevo valor
						rl.addView(tv_value);
				}});
				
				// añadimos el boton ok
				final Button bt = new Button(VisorPregunta.this);
				bt.setText("OK");
				// cambiamos el tamaño del texto
				bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				bt.setBackgroundResource(R.drawable.botonazul);
				// cambiamos el color del texto
				bt.setTextColor(Color.WHITE);
				// ponemos el boton abajo
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params2.setMargins(0, 40, 0, 10); // llft, top, right, bottom
				params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bt.setLayoutParams(params2);
				rl.addView(bt);
				
				// cuando pulsemos el ok
				bt.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// obtenemos el id de la pregunta actual
						String id = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).id;
						
						// obtenemos el valor seleccionado
						int valorsb = sb.getProgress();
						// The recorded value is the answer's valor at the slider index, not the
						// raw progress.
						int valor = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).respuestas.get(valorsb).valor;
						Log.d("AppDolor", "slider seleccionado: "+valor);
						// escribimos en el fichero
						Utils.escribeRespuestaFichero("results2"+Receiver_BootCompleted.var.fecha, id, valor);
						
						// incremento contador de preguntas
						lanzamiento.contadorpregunta++;
						// si todavía quedan preguntas, continuar
						if (lanzamiento.contadorpregunta<lanzamiento.preguntas.size()) {
							// reinicializar la misma pantalla con la nueva pregunta
							final Intent intent3 = new Intent(VisorPregunta.this, VisorPregunta.class);
							intent3.putExtra("cont", Receiver_BootCompleted.config.contador);
							startActivity(intent3);
							// borrar la actual
							finish();
						} else {
							lanzamiento.contadorpregunta=0;
							// si ya no hay más, pasar a otra pantalla
							final Intent intent2 = new Intent(VisorPregunta.this, FinPreguntas.class);
							startActivity(intent2);
							// borrar la actual
							finish();
						}
					}
				});

				fondo.addView(rl);
				
			} // slider
			
			else if (p.tipo.equals("Check")) {
				TextView tv = new TextView(VisorPregunta.this);
				tv.setText(p.texto);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				tv.setTextColor(Color.parseColor("#676767"));
				fondo.addView(tv);
				
				TextView tv2 = new TextView(VisorPregunta.this);
				tv2.setText("SELECCIONE LAS OPCIONES");
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				tv2.setTextColor(Color.parseColor("#a1a9ab"));
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params2.setMargins(0, 10, 0, 20);
				tv2.setLayoutParams(params2);
				fondo.addView(tv2);

				// creamos una vista con scroll
				ScrollView sv = new ScrollView(VisorPregunta.this);
				sv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				sv.setScrollbarFadingEnabled(false);
				
				// creamos un layout lineal
				ll = new LinearLayout(VisorPregunta.this);
				ll.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				ll.setPadding(5,5,5,5);
				ll.setOrientation(LinearLayout.VERTICAL);
				
				// declaramos los botones que vamos a utilizar, uno por respuesta
				final ToggleButton[] botones = new ToggleButton[p.numrespuestas];
				
				// definimos el tamaño de las imagenes a mostrar
				DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
				int width = metrics.widthPixels;
				float aspectRatio = 6.779661f;
				final int altoboton = Math.round(width/aspectRatio);
				
				// creamos tantos botones como numero de respuestas
				for(int i=0;i<p.respuestas.size();i++){
					
					botones[i] = new ToggleButton(VisorPregunta.this);
					
					if (p.tiporespuesta==1) {
						// caso texto
						botones[i].setText(p.respuestas.get(i).texto);
						botones[i].setTextOff(p.respuestas.get(i).texto);
						botones[i].setTextOn(p.respuestas.get(i).texto);
					}
					if (p.tiporespuesta==2) {
						// caso imagen
						ImageSpan image = new ImageSpan(VisorPregunta.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen, altoboton));
						// Add the ImageSpan to the Spannable
						SpannableString ss = new SpannableString("X"); // X de pueba para la imagen
						ss.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// ponemos el spannablestring en el boton
						botones[i].setText(ss);
						botones[i].setTextOff(ss);
						botones[i].setTextOn(ss);
					}
					if (p.tiporespuesta==3) {
						// caso mixto
						// ponemos los iconos que hemos simulado (poniendo una X en el boton)
						ImageSpan image = new ImageSpan(VisorPregunta.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen, altoboton));
						// Add the ImageSpan to the Spannable
						SpannableString ss = new SpannableString("X "+p.respuestas.get(i).texto);
						ss.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// ponemos el spannablestring en el boton
						botones[i].setText(ss);
						botones[i].setTextOff(ss);
						botones[i].setTextOn(ss);
					}
					// cambiamos el fondo del boton
					botones[i].setBackgroundResource(R.drawable.botones_style);
					
					// cambiamos el tamaño del texto
					botones[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					// cambiamos el color del texto
					botones[i].setTextColor(Color.parseColor("#676767"));
					
					// asignamos id manualmente
					botones[i].setId(i);
					// centramos el texto verticalmente y lo ponemos a la izquierda
					botones[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					// colocamos padding a izquierda y derecha
					botones[i].setPadding(20, 0, 75, 0);
					
					// agregamos el boton al layout
					ll.addView(botones[i]);
					
					// cuando se pulsa el boton
					botones[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							
							if (isChecked) { // ha cambiado el estado de no checkeado a checkeado
								int indice = buttonView.getId(); // obtenemos el indice del boton checkeado
								// Unlike Radio, other buttons are not unchecked, so any number of
								// options can be selected at once.
								botones[indice].setTextColor(Color.parseColor("#2C88BF")); // azul
								// aquí no borramos las demás respuestas, se van acumulando.
							} else { // ha cambiado el estado de checkeado a no checkeado
								int indice = buttonView.getId(); // obtenemos el indice del boton deschekeado
								botones[indice].setTextColor(Color.parseColor("#676767")); // gris
							}
						}
					});
				} // for de botones
				
				// damos ok y comprobamos si hay alguno checkeado. En cuyo caso lo guardamos en el fichero y cambiamos de pantalla.
				final Button salir = new Button(VisorPregunta.this);
				salir.setText("OK");
				// cambiamos el tamaño del texto
				salir.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				ll.addView(salir);
				salir.setBackgroundResource(R.drawable.botonazul);
				// cambiamos el color del texto
				salir.setTextColor(Color.WHITE);
				// ponemos el boton abajo
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params3.setMargins(0, 50, 0, 0);
				salir.setLayoutParams(params3);
				
				salir.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// obtenemos el id de la pregunta actual
						String id = lanzamiento.preguntas.get(lanzamiento.contadorpregunta).id;
						
						List<Integer> listaseleccionados = new ArrayList<Integer>();
						
		        		for(int c=0;c<botones.length;c++) {
		        			if (botones[c].isChecked()) {
		        				listaseleccionados.add(c);	
		        			}
		        		}
		        		
		        		// With no option checked, OK does nothing and the question is not
		        		// answered.
		        		if (listaseleccionados.size()>0) {
		        			// escribir el valor en el fichero de resultados, los valores separados por *
		        			String valor="";
		        			for (int cual : listaseleccionados) {
		        				if (valor.isEmpty())
		        					valor=Integer.toString(lanzamiento.preguntas.get(lanzamiento.contadorpregunta).respuestas.get(cual).valor);
		        				else
		        					valor+="*"+Integer.toString(lanzamiento.preguntas.get(lanzamiento.contadorpregunta).respuestas.get(cual).valor);
		        			}
		        			
							Log.d("AppPruebaUsabilidad", "valor seleccionado: "+valor);
							// escribimos en el fichero
							Utils.escribeRespuestaFichero("results2"+Receiver_BootCompleted.var.fecha, id, valor);
							// incremento contador de preguntas
							lanzamiento.contadorpregunta++;
							// si todavía quedan preguntas, continuar
							if (lanzamiento.contadorpregunta<lanzamiento.preguntas.size()) {
								// reinicializar la misma pantalla con la nueva pregunta
								Intent intent2 = new Intent(VisorPregunta.this, VisorPregunta.class);
								intent2.putExtra("cont", Receiver_BootCompleted.config.contador);
								startActivity(intent2);
								finish();
							} else {
								lanzamiento.contadorpregunta=0;
								// si ya no hay más, pasar a otra pantalla
								Intent intent3 = new Intent(VisorPregunta.this, FinPreguntas.class);
								startActivity(intent3);
								// borrar la actual
								finish();
							}
		        		}
						
					}
		        });

				// metemos el layout a la vista con scroll
				sv.addView(ll);
				// metemos la vista con scroll al layout lineal de fondo
				fondo.addView(sv);
				
			} // check
		} // else
	} // fin oncreate
	
	// metodo que crea el menu de configuración de la aplicación
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preguntas, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Both menu entries leave this screen with finish(). contadorpregunta is left as it is, so a
     * later opening of the same launch resumes at the unanswered question.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		final Intent intent;
		switch (item.getItemId()){
		case R.id.action_settings:
			intent = new Intent(this, CambioHora.class);
	   	    // origen 2 tells the target activity that it was opened from the question screen.
	   	    intent.putExtra("origen", 2); // en qué activity estamos cuando llamamos
	   	    startActivity(intent);
	   	    finish();
			done = true;
			break;
		case R.id.action_instructions:
			intent = new Intent(this, Instrucciones.class);
	   	    intent.putExtra("origen", 2); // en qué activity estamos cuando llamamos
	   	    startActivity(intent);
	   	    finish();
			done = true;
			break;
		default:
			// Items not handled here go to the default handling, whose result is returned
			// unchanged.
			done = super.onOptionsItemSelected(item);
		}
		return done;
    }
} // fin
