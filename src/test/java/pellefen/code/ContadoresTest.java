/*
 * Tests the call counters, which are driven by phone-state broadcasts, and the SMS counters, which
 * are driven by a provider registered under the sms authority. Both read their totals back from
 * datos.xml. ProveedorSms serves whatever rows the test puts in its static list. sms() adds a row
 * and fires the change notification that the SMS service observes.
 */
package pellefen.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 12 and 13: counting calls and SMS. */
public class ContadoresTest extends Entorno {

	/**
	 * The shadow state is set before the broadcast, so the receiver reads the new call state.
	 * Idling delivers the broadcast.
	 */
	void estado(int estado) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(estado);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void llamadasSegunElEstadoDelTelefono() throws Exception {
		// All three call counts start at 0, so each expected 1 below comes from a single sequence.
		datos("2020-01-01_09-00-00", 0);
		// An outgoing call followed by offhook then idle is the sequence expected to count as one
		// call made.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		estado(TelephonyManager.CALL_STATE_OFFHOOK);
		estado(TelephonyManager.CALL_STATE_IDLE);
		// answered
		estado(TelephonyManager.CALL_STATE_RINGING);
		estado(TelephonyManager.CALL_STATE_OFFHOOK);
		estado(TelephonyManager.CALL_STATE_IDLE);
		// missed, then one more idle broadcast, which counts nothing
		estado(TelephonyManager.CALL_STATE_RINGING);
		estado(TelephonyManager.CALL_STATE_IDLE);
		estado(TelephonyManager.CALL_STATE_IDLE);
		String datos = leer(fichero("datos.xml"));
		assertTrue(datos, datos.contains("<llamadasperdidas>1</llamadasperdidas><llamadasrecibidas>1</llamadasrecibidas>"
				+ "<llamadasrealizadas>1</llamadasrealizadas>"));
	}

	/** The phone's SMS provider: its rows, newest first. */
	public static class ProveedorSms extends ContentProvider {
		/**
		 * The list is static so the provider instance that Robolectric creates and the test share
		 * it. The test clears it before registering the provider.
		 */
		static final List<Object[]> filas = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Each row must give three values in this column order: id, type, protocol.
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "type", "protocol"});
			for (Object[] f : filas)
				c.addRow(f);
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * A new row goes to the front, so row 0 is always the newest. With no arguments the same
	 * newest row is notified again, which is a duplicate. On an empty list get(0) throws.
	 */
	void sms(Object... fila) {
		if (fila.length > 0)
			ProveedorSms.filas.add(0, fila);
		app.getContentResolver().notifyChange(Uri.parse("content://sms/" + ProveedorSms.filas.get(0)[0]), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsEnviadosYRecibidosUnaVezCadaUno() throws Exception {
		datos("2020-01-01_09-00-00", 0);
		// Checks that the manifest resolves the action pellefen.code.SMS to this service before
		// the test drives it.
		assertEquals(SMS.class.getName(), app.getPackageManager().resolveService(new Intent("pellefen.code.SMS"), 0).serviceInfo.name);
		ProveedorSms.filas.clear();
		Robolectric.setupContentProvider(ProveedorSms.class, "sms");
		Robolectric.buildService(SMS.class).create();
		// Trace: datos starts with 1 sent and 0 received. Rows 1 and 3 (type 4, null protocol)
		// raise sent to 3. Row 2 (type 1, protocol "0") raises received to 1. The repeated notify
		// adds nothing.
		sms(1, 4, null);
		sms();
		sms(2, 1, "0");
		sms(3, 4, null);
		// the last messages deleted: the provider has no rows left
		ProveedorSms.filas.clear();
		app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		shadowOf(Looper.getMainLooper()).idle();
		String datos = leer(fichero("datos.xml"));
		assertTrue(datos, datos.contains("<mensajesenviados>3</mensajesenviados><mensajesrecibidos>1</mensajesrecibidos>"));
	}
}
