/*
 * Takes the first position fix with nonzero coordinates, stores it in Utils, stops location
 * updates and starts a weather lookup with it.
 */
package pellefen.code;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class MyLocationListener implements LocationListener {
    double longitude,latitude;
	Context context;
    
    public MyLocationListener(Context ctx){
    	this.context = ctx;
    }
  
    @Override
    public void onLocationChanged(Location location) {
    	// Once Utils.tiempocalculado is set, every later fix is ignored.
    	if (!Utils.tiempocalculado){
    		longitude = location.getLongitude();
    	   	latitude = location.getLatitude();
    	   	// La última posición conocida, con la que Utils pide el tiempo si no llega otra
    	   	Utils.latitude = latitude;
    	   	Utils.longitude = longitude;
    	   	// A fix with latitude or longitude exactly 0 is still stored but does not start the
    	   	// lookup, so updates keep arriving.
    	   	if (latitude!=0 && longitude!=0){
    	   		Utils.tiempocalculado = true;
    	   		// Updates are removed through the listener held in Utils, not through this
    	   		// instance.
    	   		Utils.manager.removeUpdates(Utils.listener);
    	   		ObtenerInfoTiempo t = new ObtenerInfoTiempo();
    	   		t.setContext(context);
    	   		t.execute(new Double[] {latitude,longitude});
    	   	}
    	}
    }
    @Override
    public void onProviderDisabled(String provider) {    	
    }
  
    @Override
    public void onProviderEnabled(String provider) {
    }
  
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
