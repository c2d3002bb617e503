/*
 * Checks the weather block that a launch adds to its results1 file. lanzamiento() fires a launch,
 * posicion() feeds GPS fixes, and the local Servicio computes the weather from the coordinates.
 * The file must be uploaded with <clima> once a usable fix arrives, or with the last fix after
 * four minutes. With no network, or no weather to be had, it is only closed.
 */
package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;

/** Job 14: the weather at a launch. */
public class TiempoTest extends Entorno {

	/** A scheduled launch fires, and its posted weather check runs. */
	String lanzamiento() throws Exception {
		registrado();
		minutoEntero();
		escribir(fichero("conf.xml"), conf(pregunta("a", "Texto", 1), null, hora(0)));
		datos("2020-01-01_09-00-00", 0);
		new RecibeAlarma().onReceive(app, new Intent(app, RecibeAlarma.class));
		shadowOf(Looper.getMainLooper()).idle();
		return Receiver_BootCompleted.var.nombrefichero + ".xml";
	}

	void posicion(double latitud, double longitud) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitud);
		l.setLongitude(longitud);
		// The clock moves on a second before the fix is stamped, so each fix is newer than the one
		// before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tiempoDeLaPrimeraPosicionValida() throws Exception {
		String fichero = lanzamiento();
		posicion(0, 5);
		assertEquals(0, subidos("1").length);
		posicion(40.4168, -3.7038);
		assertEquals(1, subidos("1").length);
		String r = leer(subidos("1")[0]);
		assertTrue(r, r.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><imei>" + IMEI + "</imei>"));
		// Values from Servicio.tiempo: temperature 30 - 40.4168/3 = 16.53 gives 16.5, humidity 40
		// + 3.7038 gives 43 and pressure 1000 + 404.168 % 30 gives 1014. For the sky, |40.4168 -
		// 3.7038| = 36.7 and 36 % 3 = 0, which picks "cielo claro".
		assertTrue(r, r.endsWith("<clima><ciudad>Lugar 40.42 -3.70</ciudad><descripcion>cielo claro</descripcion><temperatura>16.5"
				+ "</temperatura><humedad>43</humedad><presion>1014</presion><viento>0.4</viento></clima></results>"));
		assertFalse(fichero(fichero).exists());
	}

	@Test
	public void sinPosicionEnCuatroMinutosUsaLaUltima() throws Exception {
		lanzamiento();
		posicion(0, 5);
		// Three minutes without a better fix upload nothing; the fourth makes the app fall back on
		// the 0, 5 fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(0, subidos("1").length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		String r = leer(subidos("1")[0]);
		assertTrue(r, r.endsWith("<clima><ciudad>Lugar 0.00 5.00</ciudad><descripcion>lluvia ligera</descripcion>"
				+ "<temperatura>30.0</temperatura><humedad>45</humedad><presion>1000</presion><viento>0.5</viento></clima></results>"));
	}

	@Test
	public void sinConexionOSinTiempoSoloCierra() throws Exception {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String fichero = lanzamiento();
		String r = leer(fichero(fichero));
		assertTrue(r, r.endsWith("<mensajesrecibidos>0</mensajesrecibidos></results>"));
		// online, but the weather can't be had
		fichero(fichero).delete();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				app.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		sinUbicacion();
		// With the server stopped the weather request fails, so the file is again closed without
		// <clima>.
		servicio.parar();
		fichero = lanzamiento();
		r = leer(fichero(fichero));
		assertTrue(r, r.endsWith("<mensajesrecibidos>0</mensajesrecibidos></results>"));
	}
}
