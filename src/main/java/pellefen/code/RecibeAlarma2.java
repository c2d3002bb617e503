/*
 * Runs the boot setup again by sending an explicit broadcast to Receiver_BootCompleted. Because of
 * setClass, the action string plays no part.
 */
package pellefen.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecibeAlarma2 extends BroadcastReceiver // Extended from BroadCastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {  
		Intent i = new Intent("any string");

		i.setClass(context, Receiver_BootCompleted.class);
		context.sendBroadcast(i);
    }
}
