/*
 * Tests the personal-data screen, whose date is set through the calendar dialog and uploaded, and
 * the initial survey. The survey is four questions of different kinds answered in turn. Their
 * values are collected into one results file, uploaded and then removed locally, and the flow
 * moves on to the schedule. With no survey questions, the screen marks the survey done and goes
 * straight to the schedule.
 */
package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: the personal data and the initial survey. */
public class EncuestaInicialTest extends Entorno {

	@Test
	public void datosPersonalesConElCalendario() throws Exception {
		registrado();
		escribir(fichero("conf.xml"), leer(new File(servicio.datos, "AppDolor.xml")));
		Utils.parsearficheroconfiguracion("conf", app);
		Conf_inicial a = abrir(new Intent(app, Conf_inicial.class).putExtra("origen", 2));
		a.findViewById(R.id.calendar).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in updateDate, so 2 is March. The field shows day/month/year with
		// a trailing space, "5/3/1980 ".
		d.updateDate(1980, 2, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5/3/1980 ", ((EditText) a.findViewById(R.id.fecha)).getText().toString());
		a.findViewById(R.id.instalacionaceptar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IMEI + ";AppDolor;5/3/1980 \n", leer(new File(servicio.recibidos, "datos.txt")));
		Intent i = siguiente();
		assertEquals(VisorPreguntaInicial.class.getName(), i.getComponent().getClassName());
		// cont 0 opens the first initial question.
		assertEquals(0, i.getIntExtra("cont", -1));
	}

	@Test
	public void encuestaInicialGuardaYSubeLasRespuestas() throws Exception {
		registrado();
		// as the registration left it: the study parsed
		escribir(fichero("conf.xml"), leer(new File(servicio.datos, "AppDolor.xml")));
		Utils.parsearficheroconfiguracion("conf", app);
		// The ints after the type are the answer kind and then the answer values, so the slider d
		// has values 0, 5 and 10.
		escribir(fichero("confinicial.xml"), "<configuracion><inicial>" + pregunta("a", "Radio", 1, 1, 2, 3)
				+ pregunta("b", "Check", 3, 4, 5, 6) + pregunta("c", "Texto", 1) + pregunta("d", "Slider", 2, 0, 5, 10)
				+ "</inicial></configuracion>");
		VisorPreguntaInicial a = abrir(new Intent(app, VisorPreguntaInicial.class).putExtra("cont", 0));
		// OK with nothing chosen does nothing
		String antes = leer(fichero("resultsinicial.xml"));
		ok(a).performClick();
		assertNull(siguiente());
		assertEquals(antes, leer(fichero("resultsinicial.xml")));
		// Expected values: Radio's second answer gives 2, and Check's first and third give 4*6,
		// joined by '*'. The text is kept as typed. Slider progress 2 picks the third value, 10.
		responder(a, "ibuprofeno", 2);
		shadowOf(Looper.getMainLooper()).idle();
		File[] subidos = subidos("2");
		assertEquals(1, subidos.length);
		String r = leer(subidos[0]);
		assertTrue(r, r.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><imei>" + IMEI + "</imei>"));
		assertTrue(r, r.endsWith("<pregunta><id>a</id><valor>2</valor></pregunta><pregunta><id>b</id><valor>4*6</valor></pregunta>"
				+ "<pregunta><id>c</id><valor>ibuprofeno</valor></pregunta><pregunta><id>d</id><valor>10</valor></pregunta></results>"));
		assertFalse(fichero("resultsinicial.xml").exists());
		assertTrue(prefs().getBoolean("inicial", false));
		Intent i = siguiente();
		assertEquals(CambioHora.class.getName(), i.getComponent().getClassName());
		// origen 1 makes the schedule screen end with Finalizar, the setup path.
		assertEquals(1, i.getIntExtra("origen", 0));
	}

	@Test
	public void sinPreguntasPasaAlHorario() throws Exception {
		registrado();
		// No confinicial.xml is written in this test, so the survey has no questions.
		prefs().edit().putBoolean("inicial", false).commit();
		abrir(new Intent(app, VisorPreguntaInicial.class).putExtra("cont", 0));
		assertTrue(prefs().getBoolean("inicial", false));
		assertEquals(CambioHora.class.getName(), siguiente().getComponent().getClassName());
	}
}
