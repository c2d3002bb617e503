/*
 * Walks the app screen by screen from its launcher activity, treating the started intents as a
 * queue. Each activity is built through setup and the main looper is idled, so its tasks and
 * posted work are done before its visible texts are printed. The activities it starts are
 * collected and queued in the order the app started them. Intents with no component, such as
 * system settings, are only printed. The last screen built is drawn to a PNG.
 */
package pellefen.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servicio.Servicio;

/**
 * The app's start in its host, Robolectric, doing Android's part and no more:
 *   mvn -q test -Dtest=Arranque
 * It starts the service stand-in (stubs/servicio, with its data folder) and points the app at it
 * with the JVM's proxy settings, gives the phone a device id (the host has network on), opens
 * the launcher activity that the manifest names and then each activity that the app starts, in
 * turn, with their handlers, tasks and posted work run. It prints each screen's name and texts
 * and writes target/pantalla.png of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Servicio servicio = new Servicio(0, new File("stubs/servicio/datos"));
		servicio.apuntar();
		// AsyncTask work runs inline on the calling thread, so a screen's downloads finish inside
		// setup or idle, before its texts are read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(Entorno.IMEI);
		Deque<Intent> pendientes = new ArrayDeque<Intent>();
		// ArrayDeque rejects null, so the manifest must declare a launcher activity for this to
		// start at all.
		pendientes.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity ultima = null;
		while (!pendientes.isEmpty()) {
			Intent i = pendientes.poll();
			// An intent that carries only an action names no class that can be built, so it is
			// listed and skipped.
			if (i.getComponent() == null) {
				System.out.println("== (Android) " + i.getAction());
				continue;
			}
			// asSubclass throws if the named component is not an Activity. setup takes it through
			// create, start and resume with the intent and its extras.
			ultima = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + ultima.getClass().getSimpleName() + " " + i.getExtras());
			// Button extends TextView, so button labels are printed too. Hidden or empty views are
			// left out.
			for (TextView t : Entorno.vistas(ultima, TextView.class))
				if (t.isShown() && t.getText().length() > 0)
					System.out.println("   " + t.getText());
			List<Intent> iniciadas = new ArrayList<Intent>();
			// The host hands back the most recently started activity first. Inserting each one at
			// index 0 restores start order; for example, A then B come back as B, A and are queued
			// as A, B.
			for (Intent n; (n = shadowOf(app).getNextStartedActivity()) != null;)
				iniciadas.add(0, n);
			pendientes.addAll(iniciadas);
		}
		View v = ultima.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so it matches what the last setup
		// produced.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream png = new FileOutputStream("target/pantalla.png");
		// PNG is lossless, so the quality argument has no effect here.
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Pantalla: target/pantalla.png (" + ultima.getClass().getSimpleName() + ")");
		servicio.parar();
	}
}
