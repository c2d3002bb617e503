/*
 * Runs as a service that watches the SMS content provider and counts sent and received messages in
 * the shared Variables. Before each increment it reloads the counters from the datos file, and
 * after it saves them.
 */
package pellefen.code;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class SMS extends Service {
	
	@Override
		public IBinder onBind(Intent arg0) {
		    return null;
		}
	/**
	 * Registered once per service instance in onCreate and removed in onDestroy, which stops
	 * onChange calls after the service is gone.
	 */
	SMSObserver myObserver = null ;
	/**
	 * Id of the last row handled, so several change notifications for the same message count it
	 * only once. The value 0 means no row has been handled yet.
	 */
	int lastId = 0;

		@Override
		public void onCreate() {
		    super.onCreate();
		    Handler handler = new Handler() ;
		    if(myObserver == null){
		        myObserver = new SMSObserver(handler);
		        ContentResolver contentResolver = getContentResolver();
		        // Because notifyForDescendants is true, changes under any sms sub-URI also call
		        // onChange.
		        contentResolver.registerContentObserver(Uri.parse("content://sms"), true, myObserver);

		        lastId = 0;
		    }

		}

		@Override
		public void onDestroy() {
		    if(myObserver != null){
		        getContentResolver().unregisterContentObserver(myObserver);
		    }

		    super.onDestroy();
		}

		private class SMSObserver extends ContentObserver {
		    public SMSObserver(Handler handler) {
		    super(handler);
		}
		    @Override
		    public void onChange(boolean selfChange) {
		        super.onChange(selfChange);
		        
		        Uri uriSMSURI = Uri.parse("content://sms");
		        Cursor cur = getContentResolver().query(uriSMSURI, null, null, null,null);
		        // Only the first row returned is examined; with no rows left there is nothing to count.
		        if (!cur.moveToNext()) {
		        	cur.close();
		        	return;
		        }
		    	int id = Integer.parseInt(cur.getString(cur.getColumnIndex("_id")));
		    	Log.d("AppDolor", "Mensaje Id: "+id);
		    	// A row is recorded in lastId even when its type matches neither branch, so it is
		    	// skipped on later notifications.
		    	if (lastId != id){
		    		lastId = id;
		    		
			    	String tipo = cur.getString(cur.getColumnIndexOrThrow("type"));
		            String protocol = cur.getString(cur.getColumnIndex("protocol"));
		            int type = Integer.valueOf(tipo);
		            // Type 4 (outbox) with a null protocol counts as sent. For example, three sent
		            // messages become four. Type 1 (inbox) with a protocol set counts as received.
		            if ( protocol == null && type == 4 ){
		            	//Enviado
		            	Utils.parsearfichero("datos");
	    		    	Receiver_BootCompleted.var.mensajesenviados++;
	    		    	Log.d("AppDolor","Mensajes enviados: "+Receiver_BootCompleted.var.mensajesenviados);
	    		    	Utils.UpdateResultsXML("datos");
		            }				           
	    		    if (protocol != null && type == 1){
						//Recibido
						Utils.parsearfichero("datos");
						Receiver_BootCompleted.var.mensajesrecibidos++;
						Log.d("AppDolor","Mensajes recibidos: "+Receiver_BootCompleted.var.mensajesrecibidos);
						Utils.UpdateResultsXML("datos");
					}
		    	}
		    	cur.close();
		    }
		}
}
