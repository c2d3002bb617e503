package pellefen.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one question of the initial survey per activity instance. Answering starts a new instance
 * with "cont" raised by one and finishes this one, so the question index travels only through that
 * extra. Answers pile up in the "resultsinicial" file.
 */
public class VisorPreguntaInicial extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.fondo);

		LinearLayout fondo = (LinearLayout) findViewById(R.id.layoutfondo);

		//Parrseo el fichero con la configuracion (preguntas, respuestas lanamientos...)
		final Lanzamiento l=Utils.parsearficheroconfiguracioninicial("confinicial",getApplicationContext());

		// If the configuration cannot be parsed, the initial survey is still marked as answered
		// ("inicial" = true) and the flow goes on to CambioHora, so a bad file never blocks
		// startup.
		if (l==null) {
			//error de parseo
			SharedPreferences app_preferences = getApplicationContext().getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);		
			SharedPreferences.Editor editor = app_preferences.edit();
			// commit() writes synchronously, so the flag is stored before the next activity reads
			// it.
			editor.putBoolean("inicial", true);
			editor.commit();

			Intent intent = new Intent(VisorPreguntaInicial.this,CambioHora.class);
			intent.putExtra("origen", 1);
			startActivity(intent);

			// Finishing removes this screen from the back stack, so Back cannot return to it.
			VisorPreguntaInicial.this.finish();

		} else {

			//si se ha parseado el fichero pero no hay preguntas
			if (l.preguntas.size()==0) {
				// A parsed file with no questions is handled the same way as a parse failure.
				SharedPreferences app_preferences = getApplicationContext().getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);		
				SharedPreferences.Editor editor = app_preferences.edit();
				editor.putBoolean("inicial", true);
				editor.commit();

				Intent intent = new Intent(VisorPreguntaInicial.this,CambioHora.class);
				intent.putExtra("origen", 1);
				startActivity(intent);
				VisorPreguntaInicial.this.finish();

			}
			else {
				//si hay preguntas leo que pregunta hay que representar
				int cont=VisorPreguntaInicial.this.getIntent().getExtras().getInt("cont", 0);
				// getExtras() returns null when the launching intent has no extras, so every
				// launch must carry a bundle. "cont" must lie in 0..preguntas.size()-1, because it
				// indexes preguntas directly below.
				l.contadorpregunta=cont;

				//comprobamos si exixte el fichero de resultados iniciales. Si no existe lo creo.
				if (!Utils.existefichero("resultsinicial")) Utils.creaFicheroInicial("resultsinicial");

				// tipo is compared by exact, case-sensitive match against "Radio", "Texto",
				// "Slider" and "Check". Any other value leaves the screen with no answer controls
				// and no OK button.
				final int pregunta=l.contadorpregunta;

				//leo la pregunta que hay que representar
				Pregunta p=l.preguntas.get(pregunta);

				//comprobamos que tipo de pregunta es para representarlo
				if (p.tipo.equals("Radio")) {

					//representamos el texto de la pregunta
					TextView tv=new TextView(VisorPreguntaInicial.this);
					tv.setText(p.texto);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
					tv.setTextColor(Color.parseColor("#676767"));
					fondo.addView(tv);

					//representamos el texto "seleccionar una opcion"
					TextView tv2=new TextView(VisorPreguntaInicial.this);
					tv2.setText("SELECCIONE UNA OPCIÓN");
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv2.setTextColor(Color.parseColor("#a1a9ab"));
					LinearLayout.LayoutParams params4=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params4.setMargins(0, 10, 0, 20);
					tv2.setLayoutParams(params4);
					fondo.addView(tv2);

					//añado una scroll view al layout
					ScrollView sv=new ScrollView(VisorPreguntaInicial.this);
					sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					sv.setScrollbarFadingEnabled(false);

					final LinearLayout ll=new LinearLayout(VisorPreguntaInicial.this);
					ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					ll.setPadding(5, 5, 5, 5);
					ll.setOrientation(LinearLayout.VERTICAL);

					//representamos las posibles respuestas uno por uno
					final ToggleButton[] botones=new ToggleButton[p.numrespuestas];

					//altura prefijada de las imagenes para que estén todas igual
					DisplayMetrics dm =getApplicationContext().getResources().getDisplayMetrics(); 
					int width = dm.widthPixels;
					float aspectRatio = 6.779661f;
					// Fixed image height from the screen width, so every answer image has the same
					// height. For example, width 1080 px gives 1080/6.779661 = 159.3, rounded to
					// 159 px.
					int alto = Math.round(width/aspectRatio);

					// The array is sized by numrespuestas but filled from respuestas.size(). The
					// two must be equal, or the loop overruns the array or leaves null slots that
					// the listeners and the OK handler then dereference.
					for (int i=0;i<p.respuestas.size();i++) {

						botones[i]=new ToggleButton(VisorPreguntaInicial.this);

						//si no hay imagen lo ponemos solo texto
						if (p.tiporespuesta==1) {
							botones[i].setText(p.respuestas.get(i).texto);
							botones[i].setTextOff(p.respuestas.get(i).texto);
							botones[i].setTextOn(p.respuestas.get(i).texto);
						}

						//si solo hay imagen lo añadimos a la respuesta
						if (p.tiporespuesta==2) {
							ImageSpan imageSpan=new ImageSpan(VisorPreguntaInicial.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen,alto));
							// "X" is a one-character placeholder. The ImageSpan over range 0..1
							// draws the image in its place.
							SpannableString content=new SpannableString("X");
							content.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
							botones[i].setText(content);
							botones[i].setTextOff(content);
							botones[i].setTextOn(content);
						}

						//si hay imagen y texto añadimos la X en el propio texto para poner la imageSpan y luego el resto del texto
						if (p.tiporespuesta==3) {
							ImageSpan imageSpan=new ImageSpan(VisorPreguntaInicial.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen,alto));
							String cadena=p.respuestas.get(i).texto;
							// Only the leading "X" is covered by the span. The space keeps the
							// image apart from the answer text.
							SpannableString content=new SpannableString("X "+cadena);
							content.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
							botones[i].setText(content);
							botones[i].setTextOff(content);
							botones[i].setTextOn(content);
						}

						botones[i].setBackgroundResource(R.drawable.botones_style);
						botones[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						botones[i].setTextColor(Color.parseColor("#676767"));
						// The id must equal the array index, because the listeners use getId() to
						// find the button in botones.
						botones[i].setId(i);
						botones[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						botones[i].setPadding(20, 0, 75, 0);
						ll.addView(botones[i]);

						// Radio behaviour: checking one button unchecks all the others. Each
						// setChecked(false) fires that button's own listener with isChecked false,
						// which repaints it grey again.
						botones[i].setOnCheckedChangeListener(
								new OnCheckedChangeListener() {

									public void onCheckedChanged(
											CompoundButton buttonView, boolean isChecked) {
										//si el boton esta checkeado repinto a azul su texto
										if (isChecked) {
											int indice=buttonView.getId();
											botones[indice].setTextColor(Color.parseColor("#2C88BF"));

											//desactivo otro posible valor seleccionado
											for (int i=0;i<botones.length;i++) {
												if (i!=indice) {
													botones[i].setChecked(false);
													botones[i].setTextColor(Color.parseColor("#676767"));
												}
											}
										} 
										//si esta deselecionado vuelvo a pintar su texto a gris oscuro
										else {
											int indice=buttonView.getId();
											botones[indice].setTextColor(Color.parseColor("#676767"));
										}
									}

								});
					}

					//añado el boton OK para contestar a la respuesta
					Button salir=new Button(VisorPreguntaInicial.this);
					salir.setText("OK");
					salir.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					salir.setBackgroundResource(R.drawable.botonazul);
					salir.setTextColor(Color.WHITE);
					LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					params2.setMargins(0, 50, 0, 0);
					salir.setLayoutParams(params2);
					ll.addView(salir);

					salir.setOnClickListener(
							new OnClickListener() {

								public void onClick(View v) {

									//funcion que al pulsar ok se graba la respuesta
									String preguntaid=l.preguntas.get(l.contadorpregunta).id;
									int valor;

									//miramos que botón está seleccionado
									int marcado=-1;
									// The listener keeps at most one button checked. If several
									// were checked, the last index would win.
									for (int i=0;i<botones.length;i++) {
										if (botones[i].isChecked()) {marcado=i;}
									}

									// With nothing selected, OK does nothing and the question
									// stays on screen.
									if (marcado!=-1) {
										valor=l.preguntas.get(l.contadorpregunta).respuestas.get(marcado).valor;

										Log.d("AppDolor","valor seleccionado: "+valor);

										//guardo la respuesta en el fichero
										Utils.escribeRespuestaFichero("resultsinicial",preguntaid,valor);

										//paso a la siguiente pregunta
										l.contadorpregunta=l.contadorpregunta+1;

										// Each remaining question gets a fresh activity that
										// parses the configuration again. Only "cont" carries
										// progress.
										if (l.contadorpregunta<l.preguntas.size())  {
											//si quedan más preguntas
											Intent intent=new Intent(VisorPreguntaInicial.this,VisorPreguntaInicial.class);
											intent.putExtra("cont", l.contadorpregunta);
											VisorPreguntaInicial.this.startActivity(intent);
											VisorPreguntaInicial.this.finish();
										}
										else {
											//si no quedan mas preguntas
											l.contadorpregunta=0;

											// Wait2 closes the results file, marks the survey as
											// done, tries to upload, and then moves to CambioHora.
											new Wait2().execute("");

										}
									}								
								}


							});

					//añado los botones y el boton OK al scroll y este al layout
					sv.addView(ll);
					fondo.addView(sv);

				}

				if (p.tipo.equals("Texto")) {

					//creo el layout vertical donde añadir todos los componentes
					final RelativeLayout rl=new RelativeLayout(VisorPreguntaInicial.this);
					rl.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					rl.setPadding(5, 5, 5, 5);

					//añado el texto de la pregunta
					TextView tv=new TextView(VisorPreguntaInicial.this);
					tv.setText(p.texto);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
					tv.setTextColor(Color.parseColor("#676767"));
					rl.addView(tv);

					//añado el editext para que introduzca el texto
					final EditText et=new EditText(VisorPreguntaInicial.this);
					et.setSingleLine(false);
					et.setGravity(Gravity.LEFT | Gravity.TOP);

					et.setBackgroundResource(R.drawable.cuadrotextog);
					et.setVerticalScrollBarEnabled(true);
					et.setTextColor(Color.parseColor("#b6b6b6"));
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);

					et.setLayoutParams(params);
					rl.addView(et);

					//creo el boton ok
					Button bt=new Button(VisorPreguntaInicial.this);
					bt.setText("OK");
					bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					bt.setBackgroundResource(R.drawable.botonazul);
					bt.setTextColor(Color.WHITE);
					RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					params2.setMargins(0, 40, 0, 10);
					params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bt.setLayoutParams(params2);
					rl.addView(bt);

					bt.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							//guardamos el texto en el fichero
							String preguntaid=l.preguntas.get(l.contadorpregunta).id;
							String valor;	

							// An empty text is saved as-is; OK is accepted without any input.
							valor=et.getText().toString();

							Log.d("AppDolor","texto escrito: "+valor);							

							//guardo la respuesta en el fichero
							Utils.escribeRespuestaFichero("resultsinicial",preguntaid,valor);

							//paso a la siguiente pregunta
							l.contadorpregunta=l.contadorpregunta+1;

							if (l.contadorpregunta<l.preguntas.size())  {
								//si quedan más preguntas
								Intent intent=new Intent(VisorPreguntaInicial.this,VisorPreguntaInicial.class);
								intent.putExtra("cont", l.contadorpregunta);
								VisorPreguntaInicial.this.startActivity(intent);
								VisorPreguntaInicial.this.finish();
							}
							else {
								//si no quedan mas preguntas
								l.contadorpregunta=0;

								new Wait2().execute("");

							}

						} });

					//añado todo al layout
					fondo.addView(rl);
				}

				if (p.tipo.equals("Slider")) {

					// Progress runs from 0 to numrespuestas-1 and indexes respuestas directly. For
					// example, 5 answers give progress 0..4.
					int max = p.numrespuestas-1; // Maximum value of the seek bar.

					//creo el layout vertical donde añadir todos los componentes
					final RelativeLayout rl=new RelativeLayout(VisorPreguntaInicial.this);
					rl.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					rl.setPadding(5, 5, 5, 5);

					//añado el texto de la pregunta
					final TextView tv=new TextView(VisorPreguntaInicial.this);
					// These numeric ids (1 to 8) exist only so RelativeLayout rules can refer to
					// views. They must stay distinct within rl.
					tv.setId(1);
					tv.setText(p.texto);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
					tv.setTextColor(Color.parseColor("#676767"));
					rl.addView(tv);

					//añado el valor del slider
					final TextView tv3=new TextView(getApplicationContext());
					tv3.setId(5);
					tv3.setText("");
					tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					tv3.setTextColor(Color.parseColor("#2C88BF"));
					RelativeLayout.LayoutParams paramstv3=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					paramstv3.setMargins(0, 50, 0, 10);
					paramstv3.addRule(RelativeLayout.BELOW, tv.getId());
					paramstv3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					tv3.setLayoutParams(paramstv3);
					rl.addView(tv3);

					//añado el slider
					final SeekBar sb=new SeekBar(VisorPreguntaInicial.this);
					sb.setId(2);
					sb.setMax(max);
					// Starts at the middle answer: 5 answers give 2, and 4 answers give 2. The
					// listener is attached later, so tv3 stays empty until the slider moves.
					sb.setProgress(p.numrespuestas/2);
					sb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));

					//las respuestas se representan debajo
					if (p.tiporespuesta==1) {
						//añado 2 textviews para poner en cada punta una de las 2 posibles respuestas
						final TextView tv1=new TextView(VisorPreguntaInicial.this);
						tv1.setId(3);
						// The left label is the first answer and the right label is the last one,
						// matching progress 0 and max.
						tv1.setText(p.respuestas.get(0).texto);
						tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						tv1.setTextColor(Color.parseColor("#676767"));
						RelativeLayout.LayoutParams paramstv1=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						paramstv1.setMargins(0, 40, 0, 10);
						paramstv1.addRule(RelativeLayout.BELOW, tv3.getId());
						paramstv1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						tv1.setLayoutParams(paramstv1);
						rl.addView(tv1);

						final TextView tv2=new TextView(VisorPreguntaInicial.this);
						tv2.setId(4);
						tv2.setText(p.respuestas.get(p.numrespuestas-1).texto);
						tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						tv2.setTextColor(Color.parseColor("#676767"));
						RelativeLayout.LayoutParams paramstv2=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
						paramstv2.setMargins(0, 40, 0, 10);
						paramstv2.addRule(RelativeLayout.BELOW, tv3.getId());
						paramstv2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						tv2.setLayoutParams(paramstv2);
						rl.addView(tv2);

						RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						params3.setMargins(0, 10, 0, 10);
						params3.addRule(RelativeLayout.BELOW, tv1.getId());
						sb.setLayoutParams(params3);

					}

					//las imagenes se representan debajo
					if (p.tiporespuesta==2) {
						//calculo el tamaño de cada imagen para que hagan 3 en caso de haya que colocar 3
						DisplayMetrics dm =getApplicationContext().getResources().getDisplayMetrics(); 
						int width = dm.widthPixels;
						// Each image gets a third of the width minus 150 px, clamped to 50..250.
						// For example, 1080 px gives 360-150 = 210. 720 px gives 90. 1440 px gives
						// 330, which is capped at 250.
						int tamaño = width/3;
						tamaño=tamaño-150;
						if (tamaño>250) tamaño=250;
						if (tamaño<50) tamaño=50;

						final ImageView iv1=new ImageView(VisorPreguntaInicial.this);
						iv1.setId(6);
						iv1.setImageDrawable(Utils.LoadImageFromFile(p.respuestas.get(0).imagen));
						RelativeLayout.LayoutParams paramsiv1=new RelativeLayout.LayoutParams(tamaño,tamaño);
						paramsiv1.setMargins(0, 40, 0, 10);
						paramsiv1.addRule(RelativeLayout.BELOW, tv3.getId());
						paramsiv1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						iv1.setLayoutParams(paramsiv1);
						rl.addView(iv1);

						final ImageView iv2=new ImageView(VisorPreguntaInicial.this);
						iv2.setId(7);
						// The centre image is the answer at numrespuestas/2, the same index the
						// slider starts on.
						iv2.setImageDrawable(Utils.LoadImageFromFile(p.respuestas.get(p.numrespuestas/2).imagen));
						RelativeLayout.LayoutParams paramsiv2=new RelativeLayout.LayoutParams(tamaño,tamaño);
						paramsiv2.setMargins(0, 40, 0, 10);
						paramsiv2.addRule(RelativeLayout.BELOW, tv3.getId());
						paramsiv2.addRule(RelativeLayout.CENTER_HORIZONTAL);
						iv2.setLayoutParams(paramsiv2);
						rl.addView(iv2);

						final ImageView iv3=new ImageView(VisorPreguntaInicial.this);
						iv3.setId(8);
						iv3.setImageDrawable(Utils.LoadImageFromFile(p.respuestas.get(p.numrespuestas-1).imagen));
						RelativeLayout.LayoutParams paramsiv3=new RelativeLayout.LayoutParams(tamaño,tamaño);
						paramsiv3.setMargins(0, 40, 0, 10);
						paramsiv3.addRule(RelativeLayout.BELOW, tv3.getId());
						paramsiv3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						iv3.setLayoutParams(paramsiv3);
						rl.addView(iv3);

						RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						params3.setMargins(0, 10, 0, 10);
						// In image mode the slider is placed under the centre image.
						params3.addRule(RelativeLayout.BELOW, iv2.getId());
						sb.setLayoutParams(params3);
					}

					//añado el slider al layout
					rl.addView(sb);

					//añado el listener al slider para que muestre el valor seleccionado
					sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
							// mostramos el texto calculando su valor
							rl.removeView(tv3);
							int valor=l.preguntas.get(l.contadorpregunta).respuestas.get(progress).valor;
							tv3.setText("Valor seleccionado: "+valor);
							rl.addView(tv3);
						}
					});

					//creo el boton ok
					Button bt=new Button(VisorPreguntaInicial.this);
					bt.setText("OK");
					bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					bt.setBackgroundResource(R.drawable.botonazul);
					bt.setTextColor(Color.WHITE);
					RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					params2.setMargins(0, 40, 0, 10);
					params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bt.setLayoutParams(params2);
					rl.addView(bt);

					bt.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							//guardamos el valor del slider en el fichero
							String preguntaid=l.preguntas.get(l.contadorpregunta).id;
							// The progress value is used directly as the answer index, which
							// relies on max being numrespuestas-1.
							int valorsb=sb.getProgress();
							int valor=l.preguntas.get(l.contadorpregunta).respuestas.get(valorsb).valor;

							Log.d("AppDolor","slider seleccionado: "+valor);							

							//guardo la respuesta en el fichero
							Utils.escribeRespuestaFichero("resultsinicial",preguntaid,valor);

							//paso a la siguiente pregunta
							l.contadorpregunta=l.contadorpregunta+1;

							if (l.contadorpregunta<l.preguntas.size())  {
								//si quedan más preguntas
								Intent intent=new Intent(VisorPreguntaInicial.this,VisorPreguntaInicial.class);
								intent.putExtra("cont", l.contadorpregunta);
								VisorPreguntaInicial.this.startActivity(intent);
								VisorPreguntaInicial.this.finish();
							}
							else {
								//si no quedan mas preguntas
								l.contadorpregunta=0;

								new Wait2().execute("");

							}

						} });

					//añado todo al layout
					fondo.addView(rl);
				}

				if (p.tipo.equals("Check")) {

					//representamos el texto de la pregunta
					TextView tv=new TextView(VisorPreguntaInicial.this);
					tv.setText(p.texto);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
					tv.setTextColor(Color.parseColor("#676767"));
					fondo.addView(tv);

					//representamos el texto "seleccionar las opciones"
					TextView tv2=new TextView(VisorPreguntaInicial.this);
					tv2.setText("SELECCIONE LAS OPCIONES");
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv2.setTextColor(Color.parseColor("#a1a9ab"));
					LinearLayout.LayoutParams params5=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params5.setMargins(0, 10, 0, 20);
					tv2.setLayoutParams(params5);
					fondo.addView(tv2);

					//añado una scroll view al layout
					ScrollView sv=new ScrollView(VisorPreguntaInicial.this);
					sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					sv.setScrollbarFadingEnabled(false);

					final LinearLayout ll=new LinearLayout(VisorPreguntaInicial.this);
					ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					ll.setPadding(5, 5, 5, 5);
					ll.setOrientation(LinearLayout.VERTICAL);

					//representamos las posibles respuestas uno por uno en un array de botones
					final ToggleButton[] botones=new ToggleButton[p.numrespuestas];

					//altura por defecto de las imagenes para que estén todas igual
					DisplayMetrics dm =getApplicationContext().getResources().getDisplayMetrics(); 
					int width = dm.widthPixels;
					float aspectRatio = 6.779661f;
					int alto = Math.round(width/aspectRatio);

					for (int i=0;i<p.respuestas.size();i++) {

						botones[i]=new ToggleButton(VisorPreguntaInicial.this);

						//si no hay imagen lo ponemos solo texto
						if (p.tiporespuesta==1) {
							botones[i].setText(p.respuestas.get(i).texto);
							botones[i].setTextOff(p.respuestas.get(i).texto);
							botones[i].setTextOn(p.respuestas.get(i).texto);
						}

						//si solo hay imagen lo añadimos al boton
						if (p.tiporespuesta==2) {
							ImageSpan imageSpan=new ImageSpan(VisorPreguntaInicial.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen,alto));

							SpannableString content=new SpannableString("X");
							content.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
							botones[i].setText(content);
							botones[i].setTextOff(content);
							botones[i].setTextOn(content);
						}

						//si hay imagen y texto añadimos la X en el propio texto para poner la imageSpan y luego el resto del texto
						if (p.tiporespuesta==3) {
							ImageSpan imageSpan=new ImageSpan(VisorPreguntaInicial.this, Utils.LoadBitmapFromFileWithDimensions(p.respuestas.get(i).imagen,alto));
							String cadena=p.respuestas.get(i).texto;
							SpannableString content=new SpannableString("X "+cadena);
							content.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);				
							botones[i].setText(content);
							botones[i].setTextOff(content);
							botones[i].setTextOn(content);
						}

						botones[i].setBackgroundResource(R.drawable.botones_style);
						botones[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
						botones[i].setTextColor(Color.parseColor("#676767"));
						botones[i].setId(i);
						botones[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						botones[i].setPadding(20, 0, 75, 0);
						ll.addView(botones[i]);

						// Check behaviour: buttons toggle independently, and the listener only
						// recolours the button that changed.
						botones[i].setOnCheckedChangeListener(
								new OnCheckedChangeListener() {

									public void onCheckedChanged(
											CompoundButton buttonView, boolean isChecked) {
										//si el boton esta checkeado repinto a azul su texto
										if (isChecked) {
											int indice=buttonView.getId();
											botones[indice].setTextColor(Color.parseColor("#2C88BF"));

										} 
										//si esta deselecionado vuelvo a pintar su texto a gris oscuro
										else {
											int indice=buttonView.getId();
											botones[indice].setTextColor(Color.parseColor("#676767"));
										}
									}

								});
					}

					//añado el boton OK para contestar a la respuesta
					Button salir=new Button(VisorPreguntaInicial.this);
					salir.setText("OK");
					salir.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					salir.setBackgroundResource(R.drawable.botonazul);
					salir.setTextColor(Color.WHITE);
					LinearLayout.LayoutParams params6=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					params6.setMargins(0, 50, 0, 0);
					salir.setLayoutParams(params6);
					ll.addView(salir);

					salir.setOnClickListener(
							new OnClickListener() {

								public void onClick(View v) {

									//al pulsarse se guardan los valores de los botones marcados y se contesta a la pregunta
									String preguntaid=l.preguntas.get(l.contadorpregunta).id;

									//monto un array con las posiciones de los botones marcados
									List<Integer> marcado=new ArrayList<Integer>();
									// Checked indices are collected in ascending order, so the
									// stored values follow the answer order.
									for (int i=0;i<botones.length;i++) {
										if (botones[i].isChecked()) marcado.add(i);
									}

									//si hay algun boton marcado
									if (marcado.size()>0) {

										//guardo las respuestas marcadas, van separadas por *
										String valor="";
										for (int marc:marcado) {
											// The values of the checked answers are joined with
											// "*". For example, if answers 0 and 2 have valor 3
											// and 7, the result is "3*7". A single checked answer
											// gives just "3".
											if (valor.isEmpty()) valor=Integer.toString(l.preguntas.get(l.contadorpregunta).respuestas.get(marc).valor);
											else valor=valor+"*"+Integer.toString(l.preguntas.get(l.contadorpregunta).respuestas.get(marc).valor);
										}

										Log.d("AppPruebaUsabilidad","valor seleccionado: "+valor);

										//guardo la respuesta en el fichero
										Utils.escribeRespuestaFichero("resultsinicial",preguntaid,valor);

										//paso a la siguiente pregunta
										l.contadorpregunta=l.contadorpregunta+1;

										if (l.contadorpregunta<l.preguntas.size())  {
											//si quedan más preguntas
											Intent intent=new Intent(VisorPreguntaInicial.this,VisorPreguntaInicial.class);
											intent.putExtra("cont", l.contadorpregunta);
											VisorPreguntaInicial.this.startActivity(intent);
											VisorPreguntaInicial.this.finish();
										}
										else {
											//si no quedan mas preguntas
											l.contadorpregunta=0;

											new Wait2().execute("");

										}
									}								
								}


							});

					//añado los botones y el boton OK al scroll y este al layout
					sv.addView(ll);
					fondo.addView(sv);

				}

			}	
		}
	} //fin on create	

	/**
	 * Finishes the survey off the UI thread. onPreExecute and onPostExecute run on the UI thread,
	 * and doInBackground runs on a worker thread.
	 */
	private class Wait2 extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {

			//cierro el fichero de resultados y marco la encuesta inicial como contestada
			Utils.cerrarFicheroResultados("resultsinicial");
			SharedPreferences app_preferences = VisorPreguntaInicial.this.getApplicationContext()
					.getSharedPreferences(Utils.appname, Context.MODE_PRIVATE);		
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putBoolean("inicial", true);
			editor.commit();
		}

		@Override
		protected Integer doInBackground(String... urls) { 

			//si hay conexion almaceno los resultados
			if(Utils.isOnline(VisorPreguntaInicial.this.getApplicationContext())) {
				// setThreadPolicy only affects the calling thread, here the AsyncTask worker.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				Utils.almacenarResultados("resultsinicial", "2");
			}

			// The result is not used by onPostExecute.
			return null;			 
		}

		@Override
		protected void onPostExecute(Integer valor){

			// Runs after the upload attempt. It leads to the same destination with the same
			// "origen" value as the early exits in onCreate.
			Intent intent=new Intent(VisorPreguntaInicial.this,CambioHora.class);
			intent.putExtra("origen", 1);
			VisorPreguntaInicial.this.startActivity(intent);
			VisorPreguntaInicial.this.finish();

		}
	}

} //fin de clase
