package pellefen.code;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

//Fin formulario

public class FinPreguntas extends Activity{
	LocationManager manager = null;
	LocationListener listener = null;
	/**
	 * 240000 ms is four minutes.
	 */
	int MILISEGUNDOS_ESPERA = 240000;
	boolean tiempocalculado = false;
	public  ProgressBar pb;
	double longitude,latitude;
	Context ctx;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.fondo); 
    	ctx = this;
    	// Creamos un layout relativo donde colocar el mensaje de fin de formulario y la ProgressBar
    	LinearLayout fondo = (LinearLayout) findViewById(R.id.layoutfondo);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams( new 
        		  LayoutParams( LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT ));
        rl.setPadding(5, 5, 5, 5);
        TextView tv = new TextView(this);
        tv.setText("Muchas gracias por tu colaboración");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
    	tv.setTextColor(Color.parseColor("#2C88BF"));
    	tv.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new 
        		  RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv.setLayoutParams( params );
        rl.addView(tv);
        pb = new ProgressBar(this);
       	pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#2C88BF"), PorterDuff.Mode.MULTIPLY);
        // Set the layout parameters
        RelativeLayout.LayoutParams params2 = new 
        		  RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT );
        		// Center the indicator in the parent
        params2.addRule( RelativeLayout.CENTER_IN_PARENT);
        // Apply layout parameters to indeterminate mode indicator
        pb.setLayoutParams( params2 );
        rl.addView(pb);
        fondo.addView(rl);
        
        pb.setVisibility(View.VISIBLE);
        // 2000 ms later, after the thank-you text and spinner have been drawn, guardardatos runs on
        // a worker thread, so that a slow network does not hold the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
            	new Thread(new Runnable() {
            		public void run() {
            			guardardatos();
            		}
            	}).start();
            }
        }, 2000);
    }
    
        
    /**
     * Closes the results file of the form just answered. When online, it uploads the results and
     * refreshes the configuration. Inside the study period it sets the next alarm. It finishes the
     * activity on every path, on the main thread.
     */
    protected void guardardatos(){
    	// Cerramos el último formulario respondido.
       	Utils.cerrarFicheroResultados("results2"+Receiver_BootCompleted.var.fecha);	
       	Receiver_BootCompleted.demanda = false;	
    	if (Utils.isOnline(getApplicationContext())) { //Si hay conexión almacenamos resultados
      		// setThreadPolicy only affects the calling thread, here the worker that onCreate starts.
      		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	       StrictMode.setThreadPolicy(policy);
    	       
    		Utils.almacenarResultados("results2","2");
    		Utils.descargarConf();
    		Utils.descargarimagenesfichero("confinicial");
            Utils.descargarimagenesfichero("conf");
            // The new conf is parsed before the date check, so fechainicio and fechafin come from
            // the fresh file.
            Utils.parsearficheroconfiguracion("conf",ctx);
    	}
    	Date dt = new Date();
    	// Both bounds are exclusive. Outside the period no further alarm is set and the datos file
    	// is not rewritten.
    	if (dt.after(Receiver_BootCompleted.config.fechainicio) && dt.before(Receiver_BootCompleted.config.fechafin)){
	    	// Obtenemos la hora actual para establecer la posición del contador
	    	SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
	    	String f = sdf2.format(dt);
	    	Log.d("AppDolor","Hora actual: "+f);
	    	Utils.obtenerPosicionContador(f);
	    	Log.d("AppDolor","Posicion contador: "+Receiver_BootCompleted.config.contador);
	    	
	    	// Ponemos nueva alarma para el siguiente lanzamiento de un formulario
	    	String fecha = Utils.ponerAlarma(ctx);
			Receiver_BootCompleted.var.fecha = fecha;
			Utils.UpdateResultsXML("datos");
    	}
		runOnUiThread(new Runnable() {
			public void run() {
				pb.setVisibility(View.GONE);
				finish();
			}
		});
    }    
}
