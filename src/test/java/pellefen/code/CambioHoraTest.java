package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

public class CambioHoraTest extends Entorno {

	@Test
	public void origen1MuestraFilasYFinalizar() throws Exception {
		registrado();
		escribir(fichero("conf.xml"), conf(pregunta("p1", "Radio", 1, 1, 2), null, "09:00:00", "21:00:00"));
		Utils.parsearficheroconfiguracion("conf", app);
		CambioHora a = abrir(new Intent(app, CambioHora.class).putExtra("origen", 1));
		LinearLayout fondo = (LinearLayout) a.findViewById(R.id.layouthora);
		// the progress bar, two launch rows, the length row, the button
		assertEquals(5, fondo.getChildCount());
		assertEquals("A las 09:00:00 horas", ((TextView) ((ViewGroup) fondo.getChildAt(1)).getChildAt(0)).getText().toString());
		assertEquals("A las 21:00:00 horas", ((TextView) ((ViewGroup) fondo.getChildAt(2)).getChildAt(0)).getText().toString());
		assertEquals("Finalizar", ((Button) fondo.getChildAt(4)).getText().toString());
	}
}
