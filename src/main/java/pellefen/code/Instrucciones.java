/*
 * Shows a fullscreen instructions screen under a dark action bar, and the integer extra "origen"
 * decides where the OK button and the menu lead. With origin 1, OK goes on to Conf_inicial and
 * passes it origen 2. With origin 2, OK opens VisorPregunta at the shared question counter. With
 * origin 3, OK only closes this screen. Each of these paths calls finish, so the instructions
 * screen does not stay on the back stack.
 */
package pellefen.code;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

public class Instrucciones extends ActionBarActivity{
	int origen;
	Button ok;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	final ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayShowTitleEnabled(false);
	        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
	    	setContentView(R.layout.instrucciones);
	    	
	    	Bundle extras = getIntent().getExtras();
	        // With no "origen" extra the default 0 applies. In that case OK does nothing and no
	        // menu file is inflated.
	        origen = extras.getInt("origen", 0);
	    	ok = (Button) findViewById(R.id.instruccionesok);
	    	ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The three checks are separate ifs, but origen does not change after
					// onCreate, so at most one of them runs per tap.
					if (origen == 1){
						Intent intent = new Intent(Instrucciones.this, Conf_inicial.class);
				   		intent.putExtra("origen", 2);
				   		Instrucciones.this.startActivity(intent);
						Instrucciones.this.finish();
					}
					if (origen == 2){
						Intent intent = new Intent(Instrucciones.this,VisorPregunta.class);
				    	// The question index is read from the shared config counter at the moment
				    	// of the tap, not when the screen opened.
				    	intent.putExtra("cont", Receiver_BootCompleted.config.contador);    		    	
				    	Instrucciones.this.startActivity(intent);
						Instrucciones.this.finish();
					}
					if (origen == 3){
						Instrucciones.this.finish();
					}
				}
			});
		}
	 
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
		 	if (origen == 1) getMenuInflater().inflate(R.menu.instrucciones1, menu);
		 	if (origen == 2) getMenuInflater().inflate(R.menu.instrucciones2, menu);
		 	if (origen == 3) getMenuInflater().inflate(R.menu.instrucciones3, menu);
			// Returning true shows the menu even when origen matched no file, and that menu then
			// has no items.
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			// Each handled item calls finish, so this screen is never the one left behind when
			// another activity opens.
			case R.id.action_settings:	    	
				 Intent intent1 = new Intent(Instrucciones.this, CambioHora.class);
				 intent1.putExtra("origen", 1);
				 startActivity(intent1);
				 finish();
				 return true;
			case R.id.action_exit:
				 finish();
				 return true;
			// action_back does the same as OK with origin 2: it opens the question viewer at the
			// current counter, whatever origin started this screen.
			case R.id.action_back:
				 Intent intent = new Intent(Instrucciones.this,VisorPregunta.class);
		    	 intent.putExtra("cont", Receiver_BootCompleted.config.contador);    		    	
		    	 startActivity(intent);
				 finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
}
