/*
 * Fetches the current weather for a latitude and longitude on a background thread and appends it
 * to the results file named in Receiver_BootCompleted.var. It then closes that file whether or not
 * the fetch worked, and uploads the results1 files when the phone is online. The weather block is
 * always written before the closing. context is read only for the online check, so setContext is
 * expected to be called before the task runs.
 */
package pellefen.code;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

/**
 * Obtiene el tiempo actual en la latitud y longitud dadas, lo añade al fichero de resultados del
 * lanzamiento y lo cierra; con conexión sube después los ficheros results1. Si falla la descarga
 * el fichero se cierra sin bloque de clima.
 */
public class ObtenerInfoTiempo extends AsyncTask<Double, Void, Void> {
	private static final String direccionTiempo = "https://api.openweathermap.org/data/2.5/weather";
	Context context;

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	@Override
	protected Void doInBackground(Double... coordenadas) {
		// The name is read once, so the weather block and the closing go to the same file even if
		// var changes while the download runs.
		String fichero = Receiver_BootCompleted.var.nombrefichero;
		try {
			// coordenadas[0] is taken as latitude and [1] as longitude. With fewer than two values
			// the index error is caught below, and the file is still closed. Metric units give the
			// temperature in Celsius, and lang=es returns the description in Spanish.
			URL url = new URL(direccionTiempo + "?lat=" + coordenadas[0] + "&lon=" + coordenadas[1] + "&units=metric&lang=es");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String linea;
			// Lines are joined without separators, which is harmless for JSON because line breaks
			// there are only whitespace.
			while ((linea = in.readLine()) != null)
				sb.append(linea);
			in.close();
			JSONObject json = new JSONObject(sb.toString());
			JSONObject main = json.getJSONObject("main");
			// Every argument is read before the call, so any missing key throws a JSONException
			// first and nothing from this response is written. getString turns numbers into their
			// text; for example, a temp of 21.5 becomes "21.5".
			Utils.escribeTiempoFichero(fichero, json.getString("name"),
					json.getJSONArray("weather").getJSONObject(0).getString("description"),
					main.getString("temp"), main.getString("humidity"), main.getString("pressure"),
					json.getJSONObject("wind").getString("speed"));
		} catch (Exception e) {
			Log.d("AppDolor", "Error obteniendo el tiempo: " + e.getMessage());
		}
		// This sits outside the try, so the file is closed on success and on every caught failure
		// alike.
		Utils.cerrarFicheroResultados(fichero);
		// Nada más sube los ficheros results1: se suben aquí, ya cerrados.
		if (Utils.isOnline(context))
			Utils.almacenarResultados("results1", "1");
		return null;
	}
}
