package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 7 and 15: the boot, the registration and the daily re-check. */
public class InicioTest extends Entorno {

	void arrancar() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		esperarArranque();
	}

	/** Runs the main thread, then waits for the boot's worker thread and runs what it posts. */
	void esperarArranque() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The first receiver registered for boot is taken. If it went async, this waits on its
		// pending result for up to 30 s, and a timeout fails the test. The second idle then runs
		// what the worker posted to the main thread.
		BroadcastReceiver r = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
		if (shadowOf(r).wentAsync())
			((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(r).getOriginalPendingResult())).getFuture().get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks the alarm whose PendingIntent targets the given receiver class, or null when none is
	 * scheduled.
	 */
	ScheduledAlarm alarma(Class<?> receptor) {
		for (ScheduledAlarm a : alarmas())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receptor.getName()))
				return a;
		return null;
	}

	@Test
	public void arranqueSinRegistroAbreLaInscripcion() throws Exception {
		arrancar();
		Intent i = siguiente();
		assertEquals(Conf_inicial.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("origen", 0));
	}

	@Test
	public void inscripcionRegistraDescargaYProgramaLaAlarma() throws Exception {
		Conf_inicial a = abrir(new Intent(app, Conf_inicial.class).putExtra("origen", 1));
		String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// usuarios.txt receives device id, app name and today's date, dd/MM/yyyy.
		assertEquals(IMEI + ";AppDolor;" + hoy + "\n", leer(new File(servicio.recibidos, "usuarios.txt")));
		assertEquals(IMEI, prefs().getString("imei", ""));
		// The SMS counter service is started by action, not by class.
		assertEquals("pellefen.code.SMS", shadowOf(app).getNextStartedService().getAction());
		assertEquals(leer(new File(servicio.datos, "AppDolor.xml")), leer(fichero("conf.xml")));
		assertEquals(leer(new File(servicio.datos, "DolorG1.xml")), leer(fichero("confinicial.xml")));
		for (String imagen : new String[] {"cara1.png", "cara2.png", "cara3.png"})
			assertTrue(imagen, fichero(imagen).length() > 0);
		// a new datos file: the alarm's date and the start stamp
		String datos = leer(fichero("datos.xml"));
		// datos.xml must carry the same time the launch alarm fires at.
		ScheduledAlarm alarma = alarma(RecibeAlarma.class);
		String fecha = sello(new Date(alarma.triggerAtTime));
		assertTrue(datos, datos.contains("<fecha>" + fecha + "</fecha>"));
		assertTrue(datos, datos.contains("<fechainicio>" + new SimpleDateFormat("yyyy-MM-dd_").format(new Date())));
		// location is off on a new phone: its settings open last, on top of the instructions
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, siguiente().getAction());
		// siguiente returns the last started first, so after the settings intent comes the
		// instructions screen.
		Intent i = siguiente();
		assertEquals(Instrucciones.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("origen", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void inscripcionSinServicioNoGuardaElImei() throws Exception {
		servicio.parar();
		abrir(new Intent(app, Conf_inicial.class).putExtra("origen", 1));
		assertEquals("", prefs().getString("imei", ""));
		assertFalse(fichero("conf.xml").exists());
		assertTrue(ShadowToast.showedToast("No existe fichero de configuración"));
		// The first intent, the location settings, is discarded.
		siguiente();
		assertEquals(Instrucciones.class.getName(), siguiente().getComponent().getClassName());
	}

	@Test
	public void arranqueRegistradoDescargaYConservaLosContadores() throws Exception {
		registrado();
		// Three missed calls and an old start stamp. The boot must keep both and rewrite only
		// fecha.
		datos("2020-01-01_09-00-00", 3);
		arrancar();
		assertEquals("pellefen.code.SMS", shadowOf(app).getNextStartedService().getAction());
		assertEquals(leer(new File(servicio.datos, "AppDolor.xml")), leer(fichero("conf.xml")));
		String fecha = sello(new Date(alarma(RecibeAlarma.class).triggerAtTime));
		String datos = leer(fichero("datos.xml"));
		assertTrue(datos, datos.contains("<fecha>" + fecha + "</fecha><fechainicio>2020-01-01_09-00-00</fechainicio><llamadasperdidas>3<"));
	}

	@Test
	public void arranqueConRedLentaNoDetieneElHiloPrincipal() throws Exception {
		registrado();
		escribir(fichero("conf.xml"), leer(new File(servicio.datos, "AppDolor.xml")));
		// The https proxy is held for 3 s, longer than the first idle takes.
		redLenta(3000);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// This idle returns while the worker thread is still blocked on the download, so no launch
		// alarm is set yet.
		shadowOf(Looper.getMainLooper()).idle();
		// the main thread is free while the download waits
		assertNull(alarma(RecibeAlarma.class));
		esperarArranque();
		// the download failed: the boot goes on with the stored configuration
		assertNotNull(alarma(RecibeAlarma.class));
	}

	@Test
	public void arranqueTrasElEstudioAbreLaDesinstalacion() throws Exception {
		registrado();
		// A start 40 days back puts the boot after the study's end, so it asks to uninstall and
		// schedules no launch.
		estudioEmpezado(40);
		arrancar();
		Intent i = siguiente();
		assertEquals(Intent.ACTION_DELETE, i.getAction());
		assertEquals("package:pellefen.code", i.getDataString());
		assertEquals(null, alarma(RecibeAlarma.class));
	}

	@Test
	public void arranqueSinConfiguracionAvisa() throws Exception {
		registrado();
		// Deleted from the per-test copy, so the shipped stubs stay intact.
		new File(servicio.datos, "AppDolor.xml").delete();
		arrancar();
		assertFalse(fichero("conf.xml").exists());
		assertEquals("No existe fichero de configuración", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void comprobacionDiariaVuelveAArrancar() throws Exception {
		registrado();
		arrancar();
		ScheduledAlarm diaria = alarma(RecibeAlarma2.class);
		Calendar manana = Calendar.getInstance();
		manana.add(Calendar.DAY_OF_MONTH, 1);
		// The daily check is due at the next midnight.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(manana.getTime()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(diaria.triggerAtTime)));
		// conf.xml is deleted so that its return proves the alarm re-ran the boot's download.
		fichero("conf.xml").delete();
		shadowOf(app.getSystemService(android.app.AlarmManager.class)).fireAlarm(diaria);
		// Waits through the boot receiver's pending result, just as after the first boot.
		esperarArranque();
		assertTrue(fichero("conf.xml").exists());
	}
}
