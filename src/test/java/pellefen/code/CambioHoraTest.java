/*
 * Tests the schedule screen CambioHora against a study with launches at 09:00:00 and 21:00:00. The
 * first test checks the rows it builds. The second checks that Finalizar stores the spinner
 * choices, shifts the launch times, sets the study length, reports it to the service and schedules
 * the alarm. The third shows that origin 2 goes back to the question screens through Guardar or
 * the back menu item, and that exit stores nothing.
 */
package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** Job 5: the schedule settings. */
public class CambioHoraTest extends Entorno {
	/**
	 * The formatter is not thread-safe. Here it is used only from the test thread.
	 */
	static final SimpleDateFormat HORA = new SimpleDateFormat("HH:mm:ss");

	/**
	 * The screen is opened only after the configuration is written and parsed into
	 * Receiver_BootCompleted.config, because it builds one row per launch from that config. A null
	 * demand adds no demand block.
	 */
	CambioHora abrirHorario(int origen) throws Exception {
		registrado();
		escribir(fichero("conf.xml"), conf(pregunta("p1", "Radio", 1, 1, 2), null, "09:00:00", "21:00:00"));
		Utils.parsearficheroconfiguracion("conf", app);
		return abrir(new Intent(app, CambioHora.class).putExtra("origen", origen));
	}

	@Test
	public void origen1MuestraFilasYFinalizar() throws Exception {
		CambioHora a = abrirHorario(1);
		LinearLayout fondo = (LinearLayout) a.findViewById(R.id.layouthora);
		// the progress bar, two launch rows, the length row, the button
		assertEquals(5, fondo.getChildCount());
		// Each launch row holds its label as its first child; rows 1 and 2 follow the progress bar
		// in launch order.
		assertEquals("A las 09:00:00 horas", ((TextView) ((ViewGroup) fondo.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals("A las 21:00:00 horas", ((TextView) ((ViewGroup) fondo.getChildAt(2)).getChildAt(0)).getText().toString());
		assertEquals("Finalizar", ((Button) fondo.getChildAt(4)).getText().toString());
	}

	@Test
	public void finalizarGuardaDesplazaYProgramaLaAlarma() throws Exception {
		CambioHora a = abrirHorario(1);
		// Spinners come back in view order: the first launch's offset, the second launch's offset,
		// then the study length.
		List<Spinner> s = vistas(a, Spinner.class);
		// The asserts below pin what these positions mean: position 3 turns 09:00:00 into
		// 10:00:00, position 0 turns 21:00:00 into 19:00:00, and length position 1 gives 28 days.
		s.get(0).setSelection(3);
		s.get(1).setSelection(0);
		s.get(2).setSelection(1);
		((LinearLayout) a.findViewById(R.id.layouthora)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, prefs().getInt("opcionhora0", -1));
		assertEquals(0, prefs().getInt("opcionhora1", -1));
		assertEquals(1, prefs().getInt("opciondias", -1));
		Configuracion c = Receiver_BootCompleted.config;
		assertEquals("10:00:00", HORA.format(c.lanzamientos.get(0).hora));
		assertEquals("19:00:00", HORA.format(c.lanzamientos.get(1).hora));
		// The one-hour delta lets the 28 days span a daylight-saving change.
		assertEquals(28L * 86400000, c.lanzamientos.get(1).fin.getTime() - c.lanzamientos.get(1).inicio.getTime(), 3600000);
		assertEquals(28L * 86400000, c.fechafin.getTime() - c.fechainicio.getTime(), 3600000);
		// The service receives one line of device id, app name and chosen number of days.
		assertEquals(IMEI + ";AppDolor;28\n", leer(new File(servicio.recibidos, "observaciones.txt")));
		Date alarma = new Date(alarmas().get(0).triggerAtTime);
		// The alarm is set for the launch that config.contador points at, so it is compared with
		// that launch's time only.
		assertEquals(HORA.format(c.lanzamientos.get(c.contador).hora), HORA.format(alarma));
		// datos.xml stamps the same alarm time in the app's file format.
		assertTrue(leer(fichero("datos.xml")).contains("<fecha>" + sello(alarma) + "</fecha>"));
		assertTrue(a.isFinishing());
		// Finalizar ends the flow and opens no other activity.
		assertNull(siguiente());
	}

	@Test
	public void guardarYMenuVuelvenALasPreguntas() throws Exception {
		CambioHora a = abrirHorario(2);
		// The counter is set after the screen opens but before the click. The Guardar handler
		// reads it at click time and passes it on as cont.
		Receiver_BootCompleted.config.contador = 1;
		Button guardar = (Button) ((LinearLayout) a.findViewById(R.id.layouthora)).getChildAt(4);
		// With origin 2 the last child is labelled Guardar instead of Finalizar.
		assertEquals("Guardar", guardar.getText().toString());
		guardar.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = siguiente();
		assertEquals(VisorPregunta.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("cont", -1));

		// The RoboMenu only checks that the back item is inflated. The click itself goes through a
		// freshly opened screen.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_back));
		a = abrir(new Intent(app, CambioHora.class).putExtra("origen", 2));
		shadowOf(a).clickMenuItem(R.id.action_back);
		assertEquals(1, siguiente().getIntExtra("cont", -1));
		// exit stores nothing
		a = abrir(new Intent(app, CambioHora.class).putExtra("origen", 1));
		vistas(a, Spinner.class).get(2).setSelection(0);
		shadowOf(a).clickMenuItem(R.id.action_exit);
		assertTrue(a.isFinishing());
		// 2 is the value already saved by the earlier Guardar click. Had exit saved anything, the
		// 0 chosen on the length spinner would show here.
		assertEquals(2, prefs().getInt("opciondias", -1));
	}
}
