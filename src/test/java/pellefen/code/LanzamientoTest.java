/*
 * Runs the study's cycle against the local Servicio. RecibeAlarma.onReceive fires a launch that
 * opens a results file and notifies, VisorPregunta appends each answer to it, FinPreguntas closes,
 * uploads and reschedules, and the Demanda launcher picks which screen to open. The steps share
 * state through files (conf.xml, datos.xml, results…), the "notificacion" and "contador"
 * preferences and static fields of Receiver_BootCompleted such as var.fecha and demanda, so each
 * test lays these out before opening a screen. results1 files hold a launch's call and message
 * counts, results2 files its answers.
 */
package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 11: the scheduled launch, the questionnaire, its end and the launcher. */
public class LanzamientoTest extends Entorno {
	/**
	 * Four questions, one of each kind, whose answers cuestionarioGuardaCadaRespuesta expects in
	 * this order: a radio choice, a multiple choice that comes out as "1*3", free text and a
	 * slider.
	 */
	static final String PREGUNTAS = pregunta("a", "Radio", 1, 1, 2) + pregunta("b", "Check", 2, 1, 2, 3)
			+ pregunta("c", "Texto", 1) + pregunta("d", "Slider", 1, 0, 5, 10);

	/**
	 * Formats the trigger time of the i-th scheduled alarm as HH:mm:ss, so it compares directly
	 * with the strings that hora() puts in conf.xml.
	 */
	String horaAlarma(int i) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(alarmas().get(i).triggerAtTime));
	}

	@Test
	public void lanzamientoCreaResultadosYNotifica() throws Exception {
		registrado();
		minutoEntero();
		String h1 = hora(120);
		// conf.xml holds two launch times, hora(0) and h1; after the one that fires now, the alarm
		// must be rearmed for h1.
		escribir(fichero("conf.xml"), conf(PREGUNTAS, null, hora(0), h1));
		datos("2020-01-01_09-00-00", 2);
		new RecibeAlarma().onReceive(app, new Intent(app, RecibeAlarma.class));
		String fecha = Receiver_BootCompleted.var.fecha;
		// The launch stamps its own time, to the minute, instead of the 2020 date kept in
		// datos.xml, which is written as fechainicio.
		assertTrue(fecha, fecha.startsWith(new SimpleDateFormat("yyyy-MM-dd_HH-mm-").format(new Date())));
		// The file is left without </results>, because answers are appended later and FinPreguntas
		// closes it; the missed-call count 2 comes from the datos fixture.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><imei>" + IMEI + "</imei><demanda>0</demanda>"
				+ "<fechainicio>2020-01-01_09-00-00</fechainicio><fecha>" + fecha + "</fecha><llamadasperdidas>2</llamadasperdidas>"
				+ "<llamadasrecibidas>0</llamadasrecibidas><llamadasrealizadas>0</llamadasrealizadas><mensajesenviados>1</mensajesenviados>"
				+ "<mensajesrecibidos>0</mensajesrecibidos>", leer(fichero("results1" + fecha + ".xml")));
		// datos.xml starts a new period at this launch, with its missed-call count back at 0.
		assertTrue(leer(fichero("datos.xml")).contains("<fechainicio>" + fecha + "</fechainicio><llamadasperdidas>0<"));
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("AppDolor", shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.texto_notificacion), shadowOf(n).getContentText().toString());
		assertEquals(app.getString(R.string.ticker_notificacion), n.tickerText.toString());
		assertEquals(R.drawable.logo3, n.icon);
		// Tapping the notification opens the questionnaire at cont 0, the launch that just fired,
		// matching contador 0 in the preferences.
		Intent toque = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(VisorPregunta.class.getName(), toque.getComponent().getClassName());
		assertEquals(0, toque.getIntExtra("cont", -1));
		assertTrue(prefs().getBoolean("notificacion", false));
		assertEquals(0, prefs().getInt("contador", -1));
		assertEquals(h1, horaAlarma(0));
	}

	@Test
	public void lanzamientoFueraDePlazoAvanzaSinNotificar() throws Exception {
		registrado();
		// With estudioEmpezado(40) the launch is out of time: nothing is notified and no results
		// file is made, yet contador still advances to 1 and the next alarm is still h1.
		estudioEmpezado(40);
		minutoEntero();
		String h1 = hora(120);
		escribir(fichero("conf.xml"), conf(PREGUNTAS, null, hora(0), h1));
		datos("2020-01-01_09-00-00", 2);
		new RecibeAlarma().onReceive(app, new Intent(app, RecibeAlarma.class));
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertEquals(1, Receiver_BootCompleted.config.contador);
		assertEquals(h1, horaAlarma(0));
		assertTrue(leer(fichero("datos.xml")).contains("<fecha>" + sello(new Date(alarmas().get(0).triggerAtTime)) + "</fecha>"));
		assertFalse(fichero("results1" + Receiver_BootCompleted.var.fecha + ".xml").exists());
	}

	@Test
	public void cuestionarioGuardaCadaRespuesta() throws Exception {
		registrado();
		// Drops the closing tag so that a second <lanzar> at 21:00 with the four questions can be
		// appended; cont 1 then means that launch, and cont 0 means the 09:00 one with question z.
		escribir(fichero("conf.xml"), conf(pregunta("z", "Texto", 1), null, "09:00:00") .replace("</configuracion>", "")
				+ "<lanzar><hora>21:00:00</hora><duracion>30</duracion>" + PREGUNTAS + "</lanzar></configuracion>");
		datos("2026-01-01_21-00-00", 0);
		// A pending notification for launch 1; opening the questionnaire must clear the flag.
		prefs().edit().putBoolean("notificacion", true).putInt("contador", 1).commit();
		VisorPregunta a = abrir(new Intent(app, VisorPregunta.class).putExtra("cont", 1));
		assertFalse(prefs().getBoolean("notificacion", true));
		assertEquals("Pregunta a", vistas(a, TextView.class).get(0).getText().toString());
		responder(a, "me duele & mucho\n<hoy>", 0);
		assertEquals(FinPreguntas.class.getName(), siguiente().getComponent().getClassName());
		// Answers are appended as given: ids of the chosen options, several joined by *; the text
		// escaped as XML, with the newline as &#10;; and the slider's 0. fecha and fechainicio
		// both equal the date that datos() wrote.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><imei>" + IMEI + "</imei><demanda>0</demanda>"
				+ "<fechainicio>2026-01-01_21-00-00</fechainicio><fecha>2026-01-01_21-00-00</fecha>"
				+ "<pregunta><id>a</id><valor>2</valor></pregunta><pregunta><id>b</id><valor>1*3</valor></pregunta>"
				+ "<pregunta><id>c</id><valor>me duele &amp; mucho&#10;&lt;hoy&gt;</valor></pregunta><pregunta><id>d</id><valor>0</valor></pregunta>",
				leer(fichero("results22026-01-01_21-00-00.xml")));
		// closed, it is XML that gives the text back
		String cerrado = leer(fichero("results22026-01-01_21-00-00.xml")) + "</results>";
		// item(2) is the third <valor>, the answer to question c.
		assertEquals("me duele & mucho\n<hoy>", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(cerrado))).getElementsByTagName("valor").item(2).getTextContent());
	}

	@Test
	public void cuestionarioMenuYDemandaSinCuestionario() throws Exception {
		registrado();
		escribir(fichero("conf.xml"), conf(PREGUNTAS, null, "09:00:00"));
		VisorPregunta a = abrir(new Intent(app, VisorPregunta.class).putExtra("cont", 0));
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Two items, settings and instructions, each opening its screen with origen 2.
		assertEquals(2, menu.size());
		shadowOf(a).clickMenuItem(R.id.action_settings);
		Intent i = siguiente();
		assertEquals(CambioHora.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("origen", 0));
		shadowOf(a).clickMenuItem(R.id.action_instructions);
		i = siguiente();
		assertEquals(Instrucciones.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("origen", 0));
		// conf.xml has no demanda question (the second argument of conf is null), so the
		// questionnaire shows the toast, sends on a screen with origen 3 and clears the flag.
		Receiver_BootCompleted.demanda = true;
		abrir(new Intent(app, VisorPregunta.class));
		assertEquals("No tienes habilitada la opción de contestar a demanda", ShadowToast.getTextOfLatestToast());
		assertEquals(3, siguiente().getIntExtra("origen", 0));
		assertFalse(Receiver_BootCompleted.demanda);
	}

	/** A registered phone whose configuration is loaded, with the launch of 2026-01-02 09:00 answered. */
	void formularioRespondido() throws Exception {
		registrado();
		escribir(fichero("conf.xml"), conf(PREGUNTAS, null, "09:00:00"));
		// Parses conf.xml into the in-memory configuration, as a launch would have done before the
		// questionnaire ends.
		Utils.parsearficheroconfiguracion("conf", app);
		Receiver_BootCompleted.var.fecha = "2026-01-02_09-00-00";
	}

	@Test
	public void finCierraSubeYReprograma() throws Exception {
		formularioRespondido();
		String abierto = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><imei>" + IMEI + "</imei><pregunta><id>a</id><valor>1</valor></pregunta>";
		// The current launch's results2 file is still open; an older one is already closed and not
		// yet uploaded.
		escribir(fichero("results22026-01-02_09-00-00.xml"), abierto);
		escribir(fichero("results22026-01-01_21-00-00.xml"), abierto + "</results>");
		FinPreguntas a = abrir(new Intent(app, FinPreguntas.class));
		assertEquals("Muchas gracias por tu colaboración", vistas(a, TextView.class).get(0).getText().toString());
		// Nothing is uploaded when the screen opens; the work starts only after the main looper
		// runs for two seconds.
		assertEquals(0, subidos("2").length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		esperarFin(a);
		assertEquals(2, subidos("2").length);
		// Both files arrive with a single </results>, so closing leaves an already closed file
		// unchanged.
		assertEquals(abierto + "</results>", leer(subidos("2")[0]));
		assertEquals(abierto + "</results>", leer(subidos("2")[1]));
		assertFalse(fichero("results22026-01-02_09-00-00.xml").exists());
		// The end also copies the server's AppDolor.xml over conf.xml and schedules the next
		// alarm, whose stamp datos.xml records.
		assertEquals(leer(new File(servicio.datos, "AppDolor.xml")), leer(fichero("conf.xml")));
		assertTrue(leer(fichero("datos.xml")).contains("<fecha>" + sello(new Date(alarmas().get(0).triggerAtTime)) + "</fecha>"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void finSinConexionSoloCierra() throws Exception {
		formularioRespondido();
		// With no active network, the open file is still closed but kept, and nothing is uploaded.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		escribir(fichero("results22026-01-02_09-00-00.xml"), "<results>");
		FinPreguntas a = abrir(new Intent(app, FinPreguntas.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		esperarFin(a);
		assertEquals("<results></results>", leer(fichero("results22026-01-02_09-00-00.xml")));
		assertEquals(0, subidos("2").length);
	}

	@Test
	public void finConRedLentaNoDetieneElHiloPrincipal() throws Exception {
		formularioRespondido();
		escribir(fichero("results22026-01-02_09-00-00.xml"), "<results>");
		redLenta(3000);
		FinPreguntas a = abrir(new Intent(app, FinPreguntas.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the main thread is free while the upload waits
		assertFalse(a.isFinishing());
		esperarFin(a);
		assertTrue(a.isFinishing());
		// the upload failed: the closed results stay for the next time
		assertEquals("<results></results>", leer(fichero("results22026-01-02_09-00-00.xml")));
	}

	@Test
	public void lanzadorAbreElCuestionarioADemanda() throws Exception {
		registrado();
		escribir(fichero("conf.xml"), conf(PREGUNTAS, pregunta("e", "Texto", 1), "09:00:00"));
		datos("2020-01-01_09-00-00", 0);
		sinUbicacion();
		// The app's launcher intent resolves to Demanda, which finishes at once, sets the demanda
		// flag and uploads a closed results1 file marked demanda 1, with its weather block.
		Demanda a = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(a.isFinishing());
		assertTrue(Receiver_BootCompleted.demanda);
		String r = leer(subidos("1")[0]);
		assertTrue(r, r.contains("<demanda>1</demanda>") && r.contains("<clima>") && r.endsWith("</results>"));
		// On demand, the questionnaire shows the demanda question e, and its results2 file takes
		// the on-demand launch's own time for both fechainicio and fecha, not the 2020 date in
		// datos.xml.
		VisorPregunta v = abrir(siguiente());
		assertEquals("Pregunta e", vistas(v, TextView.class).get(0).getText().toString());
		vistas(v, EditText.class).get(0).setText("punzante");
		ok(v).performClick();
		String fecha = Receiver_BootCompleted.var.fecha;
		assertTrue(leer(fichero("results2" + fecha + ".xml")).contains("<demanda>1</demanda><fechainicio>" + fecha
				+ "</fechainicio><fecha>" + fecha + "</fecha><pregunta><id>e</id><valor>punzante</valor></pregunta>"));
	}

	@Test
	public void lanzadorEncaminaSegunElEstado() throws Exception {
		Intent lanzador = new Intent(app, Demanda.class);
		abrir(lanzador);
		// Each step adds one piece of state and opens the launcher again. No imei gives origen 1,
		// and an imei alone gives origen 2. A registered phone without conf.xml gets a toast, and
		// a configuration without demanda questions opens Instrucciones with origen 3.
		assertEquals(1, siguiente().getIntExtra("origen", 0));
		prefs().edit().putString("imei", IMEI).commit();
		abrir(lanzador);
		assertEquals(2, siguiente().getIntExtra("origen", 0));
		registrado();
		abrir(lanzador);
		assertTrue(ShadowToast.showedToast("No existe fichero de configuración. Por favor reinicia el móvil y asegurate de tener internet"));
		escribir(fichero("conf.xml"), conf(PREGUNTAS, null, "09:00:00"));
		abrir(lanzador);
		Intent i = siguiente();
		assertEquals(Instrucciones.class.getName(), i.getComponent().getClassName());
		assertEquals(3, i.getIntExtra("origen", 0));
		// After estudioEmpezado(40), the demanda questions are refused with a toast and nothing
		// opens.
		estudioEmpezado(40);
		escribir(fichero("conf.xml"), conf(PREGUNTAS, pregunta("e", "Texto", 1), "09:00:00"));
		abrir(lanzador);
		assertEquals("No tienes la opción a demanda habilitada en estas fechas", ShadowToast.getTextOfLatestToast());
		assertNull(siguiente());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// With a notification showing and contador 1, the launcher cancels it and opens the
		// pending questionnaire at cont 1 instead of answering on demand.
		nm.notify(0, new Notification());
		prefs().edit().putBoolean("notificacion", true).putInt("contador", 1).commit();
		abrir(lanzador);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		i = siguiente();
		assertEquals(VisorPregunta.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("cont", -1));
	}
}
