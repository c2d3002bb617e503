/*
 * Opens Instrucciones with each "origen" extra and checks where its OK button and its menu send
 * the user. On OK, origin 1 goes on to Conf_inicial, origin 2 goes to VisorPregunta, and origin 3
 * only finishes; the second test traces settings, back and exit per origin.
 */
package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** Job 6: the instructions. */
public class InstruccionesTest extends Entorno {

	/**
	 * Every screen in these tests is built through this helper, so the origen extra is always
	 * present.
	 */
	Instrucciones instrucciones(int origen) throws Exception {
		return abrir(new Intent(app, Instrucciones.class).putExtra("origen", origen));
	}

	@Test
	public void okSegunElOrigen() throws Exception {
		// Set first because the origin-2 click must carry this same count as its cont extra.
		Receiver_BootCompleted.config.contador = 1;
		Instrucciones a = instrucciones(1);
		a.findViewById(R.id.instruccionesok).performClick();
		Intent i = siguiente();
		assertEquals(Conf_inicial.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("origen", 0));
		assertTrue(a.isFinishing());
		instrucciones(2).findViewById(R.id.instruccionesok).performClick();
		i = siguiente();
		assertEquals(VisorPregunta.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("cont", -1));
		a = instrucciones(3);
		a.findViewById(R.id.instruccionesok).performClick();
		// Origin 3 starts no activity, so siguiente() gives null, yet the screen still finishes.
		assertNull(siguiente());
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuAbreElHorarioOVuelve() throws Exception {
		Instrucciones a = instrucciones(3);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));
		// Settings opens CambioHora with origen 1, even though this screen came from origin 3.
		shadowOf(a).clickMenuItem(R.id.action_settings);
		Intent i = siguiente();
		assertEquals(CambioHora.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("origen", 0));
		a = instrucciones(2);
		shadowOf(a).clickMenuItem(R.id.action_back);
		assertEquals(VisorPregunta.class.getName(), siguiente().getComponent().getClassName());
		a = instrucciones(1);
		shadowOf(a).clickMenuItem(R.id.action_exit);
		assertTrue(a.isFinishing());
		assertNull(siguiente());
	}
}
