package pellefen.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servicio.Servicio;

/**
 * What every test starts from: the host as a phone has it (a device id, network on), the app's
 * static state as a fresh process has it, and the service stand-in from stubs/, reached through
 * the JVM's proxy settings (Servicio.apuntar).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Entorno {
	/**
	 * The device id handed to the telephony shadow. It also starts every line the tests expect the
	 * service to receive.
	 */
	static final String IMEI = "356938035643809";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Servicio servicio;
	Application app;
	File carpeta;

	@Before
	public void preparar() throws Exception {
		// The stand-in with the data that it ships; a test may write its own configuration there.
		File datos = tmp.newFolder("datos");
		Path origen = Paths.get("stubs/servicio/datos");
		try (Stream<Path> s = Files.walk(origen)) {
			// Any path containing "recibidos" is skipped, so uploads from other runs never count
			// as received here. The stream is cast to Iterable so that a for loop can walk it, and
			// try closes the walk.
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).filter(p -> !p.toString().contains("recibidos"))::iterator) {
				Path d = datos.toPath().resolve(origen.relativize(p));
				Files.createDirectories(d.getParent());
				Files.copy(p, d);
			}
		}
		servicio = new Servicio(0, datos);
		servicio.apuntar();
		// AsyncTask work runs in order on the calling thread, so a test sees it done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app keeps its study, variables and flags in statics. These are replaced so that
		// nothing set by an earlier test leaks in.
		Receiver_BootCompleted.var = new Variables();
		Receiver_BootCompleted.config = new Configuracion();
		Receiver_BootCompleted.demanda = false;
		Utils.tiempocalculado = false;
		Utils.latitude = Utils.longitude = 0;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		// The app's folder on external storage. fichero resolves every app file against it.
		carpeta = new File(Environment.getExternalStorageDirectory(), "AppDolor");
	}

	@After
	public void parar() {
		servicio.parar();
		// All four properties are cleared, including a port that redLenta replaced, so a later
		// test never reaches a stopped proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** A network that stalls: the https proxy takes each connection and answers none, then closes after the given time. */
	static void redLenta(long ms) throws Exception {
		ServerSocket lenta = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		System.setProperty("https.proxyPort", String.valueOf(lenta.getLocalPort()));
		// A daemon timer, so a pending close never keeps the JVM alive.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				try {
					lenta.close();
				} catch (Exception e) {
				}
			}
		}, ms);
	}

	/** Waits for FinPreguntas's worker thread, running on the main thread what it posts there. */
	static void esperarFin(Activity a) throws Exception {
		// At most 1000 rounds of 10 ms, about 10 s. On timeout it returns silently, and the test's
		// own asserts then fail.
		for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A date as the app stamps its files. */
	static String sello(Date d) {
		// For example, 1 January 2020 at 09:00 becomes "2020-01-01_09-00-00", the form that
		// datos.xml holds.
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(d);
	}

	/** The study as started the given days ago. */
	void estudioEmpezado(int diasAtras) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -diasAtras);
		// Stored as dd/MM/yyyy, the form the app reads for the study start.
		prefs().edit().putString("fecha_inicio", new SimpleDateFormat("dd/MM/yyyy").format(c.getTime())).commit();
	}

	static String hora(int minutos) {
		// The seconds are forced to 00. For example, at 10:15:42 hora(2) gives "10:17:00". The
		// long multiplier keeps large minute counts from overflowing int.
		return new SimpleDateFormat("HH:mm:00").format(new Date(System.currentTimeMillis() + minutos * 60000L));
	}

	/** A study configuration with a launch at each given time, all asking the given questions. */
	static String conf(String preguntas, String demanda, String... horas) {
		// Every launch lasts 30 and the whole study allows at most 30. The demand block is added
		// only when demanda is not null.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuracion><maxduracion>30</maxduracion>");
		for (String h : horas)
			sb.append("<lanzar><hora>").append(h).append("</hora><duracion>30</duracion>").append(preguntas).append("</lanzar>");
		if (demanda != null)
			sb.append("<demanda><duracion>30</duracion>").append(demanda).append("</demanda>");
		return sb.append("</configuracion>").toString();
	}

	/**
	 * numeroRespuestas always equals the number of values. Each value v gives the text Rv, the
	 * image carav.png and the value v; for example, pregunta("p1", "Radio", 1, 1, 2) has two
	 * answers valued 1 and 2.
	 */
	static String pregunta(String id, String tipo, int tiporespuesta, int... valores) {
		StringBuilder sb = new StringBuilder("<pregunta><id>" + id + "</id><texto>Pregunta " + id + "</texto><numeroRespuestas>"
				+ valores.length + "</numeroRespuestas><tiporespuesta>" + tiporespuesta + "</tiporespuesta><tipo>" + tipo + "</tipo>");
		for (int v : valores)
			sb.append("<respuesta><textorespuesta>R").append(v).append("</textorespuesta><imagenrespuesta>cara")
				.append(v).append(".png</imagenrespuesta><valor>").append(v).append("</valor></respuesta>");
		return sb.append("</pregunta>").toString();
	}

	void escribir(File f, String texto) throws Exception {
		// Parent folders are created first. Existing ones are left as they are.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
	}

	static String leer(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	File fichero(String nombre) {
		return new File(carpeta, nombre);
	}

	/** Registered phone with its initial survey done, as after setup. */
	void registrado() {
		// Both keys are set because the app checks the device id for registration and the inicial
		// flag for the finished survey.
		prefs().edit().putString("imei", IMEI).putBoolean("inicial", true).commit();
	}

	/** Opens an activity as Android would from this intent, with its posted work run. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T abrir(Intent i) throws Exception {
		// The cast is unchecked, so a mismatched type surfaces only as a ClassCastException where
		// the caller assigns the result.
		T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The activity started last, as the host hands it on (last started first). */
	Intent siguiente() {
		// Returns null when nothing more was started. Each call consumes one intent.
		return shadowOf(app).getNextStartedActivity();
	}

	File[] subidos(String tipo) {
		// listFiles returns null while the folder does not exist yet, which becomes an empty array
		// here.
		File[] r = servicio.recibidos.listFiles((d, n) -> n.startsWith("resultados" + tipo + "-"));
		return r == null ? new File[0] : r;
	}

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, under the same name the app uses.
		return app.getSharedPreferences(Utils.appname, 0);
	}

	/** A datos file as the app keeps it, with the given date and missed calls. */
	void datos(String fecha, int perdidas) throws Exception {
		// Apart from the missed calls, the counters are fixed: 0 received, 0 made, 1 sent and 0
		// received messages.
		escribir(fichero("datos.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><config><fecha>" + fecha + "</fecha><fechainicio>"
				+ fecha + "</fechainicio><llamadasperdidas>" + perdidas + "</llamadasperdidas><llamadasrecibidas>0</llamadasrecibidas>"
				+ "<llamadasrealizadas>0</llamadasrealizadas><mensajesenviados>1</mensajesenviados><mensajesrecibidos>0</mensajesrecibidos></config>");
	}

	/**
	 * With both providers off the app finds no location source.
	 */
	void sinUbicacion() {
		ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	List<ScheduledAlarm> alarmas() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	/** Waits out the last seconds of a minute, so that a launch at this minute stays at this minute. */
	static void minutoEntero() throws InterruptedException {
		// s is the second within the current minute. For example, s = 55 sleeps 6 s and lands at
		// second 1 of the next minute; up to s = 50 nothing happens.
		long s = System.currentTimeMillis() / 1000 % 60;
		if (s > 50)
			Thread.sleep((61 - s) * 1000);
	}

	/** The views of a class that an activity shows, in order. */
	static <T extends View> List<T> vistas(Activity a, Class<T> clase) {
		List<T> r = new ArrayList<T>();
		// Depth-first from the decor view, parents before children, so the list follows the view
		// tree's order.
		buscar(a.getWindow().getDecorView(), clase, r);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void buscar(View v, Class<T> clase, List<T> r) {
		// A matching ViewGroup is added and is still searched for matching children.
		if (clase.isInstance(v))
			r.add((T) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				buscar(((ViewGroup) v).getChildAt(i), clase, r);
	}

	/**
	 * Answers a Radio (its second answer), a Check (its first and third), a Texto and a Slider
	 * question, each screen opened from the one before.
	 */
	void responder(Activity a, String texto, int deslizador) throws Exception {
		// Each OK starts the next question, which siguiente hands back and abrir opens. After the
		// last OK nothing is opened, so the caller idles to finish.
		vistas(a, ToggleButton.class).get(1).performClick();
		ok(a).performClick();
		a = abrir(siguiente());
		vistas(a, ToggleButton.class).get(0).performClick();
		vistas(a, ToggleButton.class).get(2).performClick();
		ok(a).performClick();
		a = abrir(siguiente());
		vistas(a, EditText.class).get(0).setText(texto);
		ok(a).performClick();
		a = abrir(siguiente());
		vistas(a, SeekBar.class).get(0).setProgress(deslizador);
		ok(a).performClick();
	}

	/** The "OK" button of a question screen. */
	static android.widget.Button ok(Activity a) {
		// Returns the first button labelled exactly "OK", or null when the screen has none.
		for (android.widget.Button b : vistas(a, android.widget.Button.class))
			if ("OK".equals(b.getText().toString()))
				return b;
		return null;
	}
}
