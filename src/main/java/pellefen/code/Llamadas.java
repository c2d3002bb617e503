/*
 * Counts outgoing, answered and missed calls from call broadcasts. Before each increment it
 * reloads the stored counters from the datos file, and after it writes them back.
 */
package pellefen.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Llamadas extends BroadcastReceiver {
	/**
	 * These flags are static, so they keep their values between broadcasts. Ringing sets
	 * incomingFlag, going off-hook after a ring marks the call as accepted, and going idle after a
	 * ring that was never answered counts a missed call.
	 */
	private static boolean incomingFlag = false;
	private static boolean incoming_accepted = false;
	
		 
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
			Utils.parsearfichero("datos");
			incomingFlag = false;
			incoming_accepted = false;
			Receiver_BootCompleted.var.llamadasrealizadas++;			
			Log.d("AppDolor","LLamadas realizadas: "+Receiver_BootCompleted.var.llamadasrealizadas);
			Utils.UpdateResultsXML("datos");
		}
	    else if (action.equals("android.intent.action.PHONE_STATE")){
	    	
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			 
			switch(tm.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					incomingFlag = true;
					incoming_accepted = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Off-hook with no ring before it is an outgoing call, which the
					// NEW_OUTGOING_CALL branch already counted, so only a call that rang counts as
					// received.
					if(incomingFlag){
						Utils.parsearfichero("datos");
						incoming_accepted = true;
						incomingFlag = false;
						Receiver_BootCompleted.var.llamadasrecibidas++;
						Log.d("AppDolor","LLamadas recibidas: "+Receiver_BootCompleted.var.llamadasrecibidas);
						Utils.UpdateResultsXML("datos");
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// After an answered call incomingFlag is already false, so hanging up later
					// does not also count it as missed.
					if (incomingFlag && !incoming_accepted){
						Utils.parsearfichero("datos");
						incomingFlag = false;
						Receiver_BootCompleted.var.llamadasperdidas++;
						Log.d("AppDolor","LLamadas perdidas: "+Receiver_BootCompleted.var.llamadasperdidas);
						Utils.UpdateResultsXML("datos");
					}
					break;
			}
		}
	}
	
}
