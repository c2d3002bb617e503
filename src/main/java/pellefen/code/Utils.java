/*
 * Static helpers for an Android app that exchanges XML with a SOAP web service, keeps XML files in
 * one folder on external storage, and schedules its own alarms. Server configuration is downloaded
 * to a file by descargarConf or descargarConfInicial, then parsed into the shared
 * Receiver_BootCompleted.config, whose list of lanzamientos and whose contador drive ponerAlarma
 * and ponerProximaAlarma. A results file is opened by one of the creaFichero methods, grows
 * through the escribe methods, is closed by cerrarFicheroResultados, and is later uploaded and
 * deleted by almacenarResultados. Counters in Receiver_BootCompleted.var are saved with
 * UpdateResultsXML and read back with parsearfichero. Weather lookup waits for a location fix in
 * comprobartiempo before handing coordinates to ObtenerInfoTiempo.
 */
package pellefen.code;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {
	
	/**
	 * Notification id that cancelarNotificacion removes; a notification posted under any other id
	 * is left alone.
	 */
	public static final int APP_ID_NOTIFICATION=0;
    /**
     * Coordinates handed to ObtenerInfoTiempo by comprobartiempo and terminaraplicacion. As static
     * doubles they hold 0.0 until other code assigns them.
     */
    static double latitude;
    static double longitude;
    
    private static final String namespace = "http://tempuri.org/";
    private static final String url = "https://service-host.example/Service.asmx";
    /**
     * Connection timeout in milliseconds for every SOAP call: 300000 ms is 5 minutes.
     */
    private static final int timeout = 300000;
	/**
	 * Kept static so terminaraplicacion can unregister the listener that comprobartiempo
	 * registered. terminaraplicacion therefore depends on comprobartiempo having run first.
	 */
	static LocationManager manager=null;
    static LocationListener listener=null;
    /**
     * Wait before giving up on a location fix: 4*60*1000 = 240000 ms, which is 4 minutes.
     */
    static int MILISEGUNDOS_ESPERA=4*60*1000;
    /**
     * Reset to false by comprobartiempo before it starts listening. If it is still false when the
     * delayed check runs, the weather lookup proceeds with the last known coordinates.
     */
    static boolean tiempocalculado=false;
    public static String appname="AppDolor";
    /**
     * Every file path in this class is the external storage root followed by this folder and a
     * file name, so all reads and writes share the folder "/AppDolor/".
     */
    public static String carpeta="/"+appname+"/";
    /**
     * Prefix joined to each imagenrespuesta name to form the download address in
     * descargarimagenesfichero.
     */
    public static String direccionImagenes="http://service-host.example/ImagenesPreguntas/";
    
    /**
     * Returns the telephony device id. This id is sent as "imei" in the user calls and written
     * into each results file through config.imei.
     */
    public static String getIMEI(Context ctx)
    {
    	TelephonyManager telephony = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
    	return telephony.getDeviceId();
    }
    
    /**
     * A missing active network gives null, which is reported as offline. A network that is still
     * connecting already counts as online.
     */
    public static boolean isOnline(Context ctx) {
    	boolean conectado=false;
    	ConnectivityManager cm =
            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      	  conectado=true;
    	}
    	return conectado;
    }
    
    /**
     * Uploads every stored file whose name contains cadena and deletes it once the server accepts
     * it. A file the server rejects (result 0 or -1) stays on disk for the next call. Nothing
     * happens if the folder is missing. Any exception stops the scan, so the files after the
     * failing one wait for the next call.
     */
    public static void almacenarResultados(String cadena,String tipo)
    {
    	try
    	{
    	File directorio=new File(Environment.getExternalStorageDirectory().toString()+carpeta);
    	if (directorio.exists())
    	{
    		String[] fileList = directorio.list();
    		if (fileList.length>0)
    		{
    			for (int i=0;i<fileList.length;i++)
    			{
    				String fich=fileList[i];
    				// The match is a substring test. For example, cadena "res" selects both
    				// "res1.xml" and "prueba_res.xml".
    				if (fich.contains(cadena))
    				{
    					File file=new File(Environment.getExternalStorageDirectory().toString()+carpeta+fich);
    					if (file.exists())
    					{
    						BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(file)));       
    						// Only the first line is read; the writers in this class never insert
    						// line breaks. readLine returns null for an empty file, so an empty
    						// file counts as having nothing to send and is deleted without an
    						// upload.
    						String xml=fin.readLine();
    						fin.close();
    						if (xml==null)
    							file.delete();
    						else
    						{
    							// Only a reply of exactly 1 removes the file. An error (-1) or any
    							// other reply (0) keeps it.
    							int result=subirficheroresultados(xml,tipo);
    							if (result==1)
    								file.delete();
    						}
    					}
    				}
    			}
    		}
    	}
    	}
    	catch (Exception e)
    	{
    		Log.e(appname,"Error accediendo a ficheros de resultados");
    	}
    }
    
    /**
     * Sends one results document together with its tipo and turns the reply into a code. The code
     * is 1 when the reply text is exactly "1", 0 for any other reply, and -1 when the call, the
     * cast to SoapPrimitive or toString throws. almacenarResultados treats only 1 as success.
     */
    public static int subirficheroresultados(String xml,String tipo)
    {
    	int result=0;
    	String Metodo="AlmacenarResultadosAppPorTipo";
    	String accionSoap=namespace+Metodo;
    	try
    	{
            SoapObject request = new SoapObject(namespace, Metodo);
            request.addProperty("resultados", xml);
            request.addProperty("tipo", tipo);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The ksoap2 dotNet flag makes the envelope use the element qualification that ASMX
            // services expect for the parameters.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transporte = new HttpTransportSE(url,timeout);
            transporte.debug = true;
            // The SOAP action is the namespace followed by the method name. The envelope receives
            // the response in place.
            transporte.call(accionSoap, envelope);
            SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
            Log.d(appname,"RESULTADO: "+resultado.toString());
            if (resultado.toString().equals("1"))
            	result=1;
    	}
    	catch (Exception ex)
    	{
    		Log.d(appname,"Error almacenando resultado");
    		result=-1;
    	}
    	return result;
    }
    
    /**
     * Registers this device with the service, sending imei, the app name and fecha. It returns 1,
     * 0 or -1 by the same reply rule as subirficheroresultados.
     */
    public static int almacenarUsuario(String imei,String fecha)
    {
    	int result=0;
    	String Metodo="AlmacenarUsuarioAppConFecha";
    	String accionSoap=namespace+Metodo;
    	try
    	{
            SoapObject request = new SoapObject(namespace, Metodo);
            request.addProperty("imei", imei);
            request.addProperty("app", appname);
            request.addProperty("fecha", fecha);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transporte = new HttpTransportSE(url,timeout);
            transporte.debug = true;
            transporte.call(accionSoap, envelope);
            SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
            Log.d(appname,"RESULTADO: "+resultado.toString());
            if (resultado.toString().equals("1"))
            	result=1;
    	}
    	catch (Exception ex)
    	{
    		Log.d("AppContextual","Error almacenando resultado");
    		result=-1;
    	}
    	return result;
    }
    
    /**
     * Sends a free-form datos string for the device under the app name. Return codes follow the
     * same reply rule: 1 accepted, 0 other reply, -1 failure.
     */
    public static int almacenarDatosUsuario(String imei,String datos)
    {
    	int result=0;
    	String Metodo="AlmacenarDatosUsuarioApp";
    	String accionSoap=namespace+Metodo;
    	try
    	{
            SoapObject request = new SoapObject(namespace, Metodo);
            request.addProperty("imei", imei);
            request.addProperty("app", appname);
            request.addProperty("datos", datos);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transporte = new HttpTransportSE(url,timeout);
            transporte.debug = true;
            transporte.call(accionSoap, envelope);
            SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
            Log.d(appname,"RESULTADO: "+resultado.toString());
            if (resultado.toString().equals("1"))
            	result=1;
    	}
    	catch (Exception ex)
    	{
    		Log.d(appname,"Error almacenando resultado");
    		result=-1;
    	}
    	return result;
    }
    
    /**
     * Sends observaciones for the device under the app name, with the same 1, 0 and -1 return
     * codes as the other upload calls.
     */
    public static int almacenarObservacionesUsuario(String imei,String observaciones)
    {
    	int result=0;
    	String Metodo="AlmacenarObservacionesUsuarioApp";
    	String accionSoap=namespace+Metodo;
    	try
    	{
            SoapObject request = new SoapObject(namespace, Metodo);
            request.addProperty("imei", imei);
            request.addProperty("app", appname);
            request.addProperty("observaciones", observaciones);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transporte = new HttpTransportSE(url,timeout);
            transporte.debug = true;
            transporte.call(accionSoap, envelope);
            SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
            Log.d(appname,"RESULTADO: "+resultado.toString());
            if (resultado.toString().equals("1"))
            	result=1;
    	}
    	catch (Exception ex)
    	{
    		Log.d(appname,"Error almacenando resultado");
    		result=-1;
    	}
    	return result;
    }
    
    /**
     * Fetches the app configuration and saves it as conf.xml through toXML. toXML runs only after
     * a successful reply, so a failed call leaves any earlier conf.xml in place for
     * parsearficheroconfiguracion.
     */
    public static void descargarConf()
    {
    	String Metodo="ObtenerConfiguracionApp";
    	String accionSoap=namespace+Metodo;
    	try
    	{
        	SoapObject request = new SoapObject(namespace, Metodo);
        	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	request.addProperty("app", appname);
        	envelope.dotNet = true;
        	envelope.setOutputSoapObject(request);
        	HttpTransportSE transporte = new HttpTransportSE(url,timeout);
        	transporte.call(accionSoap, envelope);
        	SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
        	toXML(resultado.toString(),"conf");     	
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Fetches the initial question set named by conjuntoinicial and saves it as confinicial.xml.
     * parsearficheroconfiguracioninicial reads that file. A failure leaves the previous file
     * untouched.
     */
    public static void descargarConfInicial(String conjuntoinicial)
    {
    	String Metodo="ObtenerConfiguracionInicialApp";
    	String accionSoap=namespace+Metodo;
    	try
    	{
        	SoapObject request = new SoapObject(namespace, Metodo);
        	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        	request.addProperty("nombreconjuntoinicial",conjuntoinicial);
        	envelope.dotNet = true;
        	envelope.setOutputSoapObject(request);
        	HttpTransportSE transporte = new HttpTransportSE(url,timeout);
        	transporte.call(accionSoap, envelope);
        	SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
        	toXML(resultado.toString(),"confinicial");     	
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Creates the folder when it is missing, then overwrites nombreFichero.xml with the text as
     * received. Errors are logged, which can leave a partly written file.
     */
    private static void toXML(String xml,String nombreFichero)
    {
    	try
    	{
    		String extStore = Environment.getExternalStorageDirectory().toString();
    		File ff=new File(extStore+carpeta);
    		if (!ff.exists())
    			ff.mkdirs();
    		File f = new File(extStore + carpeta + nombreFichero+".xml");
    		OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
    		fout.write(xml);
    		fout.flush();
    		fout.close();
    	}
        catch (Exception e)
        {
            Log.e(appname, "Error al escribir fichero a tarjeta SD");
        }
    }
    
    /**
     * Rebuilds the counter file from Receiver_BootCompleted.var. Deleting the file first means no
     * earlier content survives. The tag names here must match the ones parsearfichero looks for,
     * or the values are not restored.
     */
    public static void UpdateResultsXML(String nombreFichero)
    {
      try
      {
        String extStore = Environment.getExternalStorageDirectory().toString();
        File file=new File(extStore+carpeta + nombreFichero+".xml");
        if (file.exists())
        	file.delete();
        File ff=new File(extStore+carpeta);
        if (!ff.exists())
        	ff.mkdirs();
        File f = new File(extStore+carpeta+nombreFichero+".xml");
        f.createNewFile();
        String log="<?xml version=\"1.0\" encoding=\"UTF-8\"?><config>";
        log=log+"<fecha>"+Receiver_BootCompleted.var.fecha+"</fecha>";
        log=log+"<fechainicio>"+Receiver_BootCompleted.var.fecha_inicio+"</fechainicio>";
        log=log+"<llamadasperdidas>"+Receiver_BootCompleted.var.llamadasperdidas+"</llamadasperdidas>";
        log=log+"<llamadasrecibidas>"+Receiver_BootCompleted.var.llamadasrecibidas+"</llamadasrecibidas>";
        log=log+"<llamadasrealizadas>"+Receiver_BootCompleted.var.llamadasrealizadas+"</llamadasrealizadas>";
        log=log+"<mensajesenviados>"+Receiver_BootCompleted.var.mensajesenviados+"</mensajesenviados>";
        log=log+"<mensajesrecibidos>"+Receiver_BootCompleted.var.mensajesrecibidos+"</mensajesrecibidos>";
        log=log+"</config>";
        OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
        fout.write(log);
        fout.flush();
        fout.close();
      }
      catch (Exception e)
      {
    	  e.printStackTrace();
      }
    }
    
    /**
     * Reads the counter file written by UpdateResultsXML back into Receiver_BootCompleted.var. A
     * missing file leaves var unchanged. A non-numeric counter throws, the exception is caught,
     * and fields parsed before it keep their new values while later ones keep their old values.
     */
    public static void parsearfichero(String nombrefichero)
    {
    	String extStore = Environment.getExternalStorageDirectory().toString();
    	File file=new File(extStore+carpeta+nombrefichero+".xml");
    	boolean exists = file.exists();
        try
        {
        	if (exists)
        	{
        		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        		XmlPullParser xpp = factory.newPullParser();
        		FileInputStream fis = new FileInputStream(file);
        		xpp.setInput(new InputStreamReader(fis));
        		int event = xpp.getEventType();
        		while (event != XmlPullParser.END_DOCUMENT)
        		{    
        			// getName gives null for events that are not tags, so name is compared only
        			// inside the START_TAG case.
        			String name=xpp.getName();
        			switch (event)
        			{
        				case XmlPullParser.START_TAG:
        					
        					if(name.equals("fecha"))
        					{
        						// nextText reads the element text and leaves the parser on the
        						// matching end tag. The next() call at the bottom of the loop then
        						// moves past it.
        						Receiver_BootCompleted.var.fecha=xpp.nextText();
        					}
        					
        					if(name.equals("fechainicio"))
        					{
        						Receiver_BootCompleted.var.fecha_inicio=xpp.nextText();
        					}
        					
        					if(name.equals("llamadasperdidas"))
        					{
        						Receiver_BootCompleted.var.llamadasperdidas=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("llamadasrecibidas"))
        					{
        						Receiver_BootCompleted.var.llamadasrecibidas=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("llamadasrealizadas"))
        					{
        						Receiver_BootCompleted.var.llamadasrealizadas=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("mensajesenviados"))
        					{
        						Receiver_BootCompleted.var.mensajesenviados=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("mensajesrecibidos"))
        					{
        						Receiver_BootCompleted.var.mensajesrecibidos=Integer.parseInt(xpp.nextText());
        					}
        					break;
        				
        				case XmlPullParser.END_TAG:										
        					break;
        			}
        		    event = xpp.next();
        		}
        		fis.close();
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }      
    }
    
    /**
     * Builds a fresh Receiver_BootCompleted.config from the configuration file. It then shifts
     * each launch time by the user's hour option and sets every end date by the user's day option.
     * The start date is fixed in shared preferences the first time the method runs. A missing file
     * leaves the old config in place. An exception during parsing leaves a partly filled config.
     */
    public static void parsearficheroconfiguracion(String nombrefichero,Context ctx)
    {
    	String extStore = Environment.getExternalStorageDirectory().toString();
    	File file=new File(extStore+carpeta+nombrefichero+".xml");
    	boolean exists = file.exists();
        try
        {
        	if (exists)
        	{
        		SharedPreferences settings = ctx.getSharedPreferences(appname, Context.MODE_PRIVATE);
        		String fechainicio=settings.getString("fecha_inicio","");
        		Calendar cal=Calendar.getInstance();
        		SimpleDateFormat ft=new SimpleDateFormat ("dd/MM/yyyy");
        		// On the first run, today's date in dd/MM/yyyy is stored as fecha_inicio. Later
        		// runs reuse the stored date, so every duration counts from the same day.
        		if (fechainicio.length()==0)
        		{
        			fechainicio=ft.format(cal.getTime());
        			SharedPreferences.Editor editor = settings.edit();
      				editor.putString("fecha_inicio", fechainicio);
      				editor.commit();
        		}
        		
        		// Replacing config on every call keeps launches from piling up across repeated
        		// parses.
        		Receiver_BootCompleted.config= new Configuracion();
        		String imei=settings.getString("imei","");
        		Receiver_BootCompleted.config.imei=imei;
        		
        		// Current launch, question and answer. Start tags create or fill them. End tags
        		// attach an answer to its question, a question to its launch, and a launch to
        		// config, so the file must nest them in that order.
        		Lanzamiento l= new Lanzamiento();
        		Pregunta p=new Pregunta();
        		Respuesta r=new Respuesta();
        		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        		XmlPullParser xpp = factory.newPullParser();
        		FileInputStream fis = new FileInputStream(file);
        		xpp.setInput(new InputStreamReader(fis));
        		int event = xpp.getEventType();
        		while (event != XmlPullParser.END_DOCUMENT)
        		{    
        			String name=xpp.getName();
        			switch (event)
        			{
        				case XmlPullParser.START_TAG:
        					
        					// fechafin becomes the start day plus maxduracion days at 23:59:59.
        					// For example, a start on the 1st with 10 gives the 11th at 23:59:59.
        					// The value is replaced after parsing by the opciondias rule.
        					if(name.equals("maxduracion"))
        					{
        						int duracion=Integer.parseInt(xpp.nextText());
        						try
        						{
        							Receiver_BootCompleted.config.fechainicio=ft.parse(fechainicio);
        							cal.setTime(ft.parse(fechainicio));
        						}
        						catch (ParseException e)
        						{
        							e.printStackTrace();
        						}
        						cal.add(Calendar.DAY_OF_MONTH, duracion);
        						cal.set(Calendar.HOUR_OF_DAY, 23);
            				    cal.set(Calendar.MINUTE, 59);
            				    cal.set(Calendar.SECOND, 59);
        						Receiver_BootCompleted.config.fechafin=cal.getTime();
        					}
        					
        					// Both lanzar and demanda begin a new Lanzamiento. The end tag decides
        					// where it goes: a lanzar block is appended to lanzamientos, while a
        					// demanda block replaces config.demanda.
        					if(name.equals("lanzar"))
        					{
        						l= new Lanzamiento();
        					}
        					
        					if(name.equals("demanda"))
        					{
        						l= new Lanzamiento();
        					}
        					
        					if(name.equals("hora"))
        					{
        						// Only the time of day is parsed, so hora falls on the epoch day.
        						// All later time comparisons in this class rely on that. If
        						// parsing fails, hora keeps the current date and time from new
        						// Date().
        						String hora=xpp.nextText();
        						SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        						Date convertedDate = new Date();
        						try
        						{
        							convertedDate=dateFormat.parse(hora);
        						}
        						catch (ParseException e)
        						{
        							e.printStackTrace();
        						}
        						l.hora=convertedDate; 
        					}
        					
        					// Sets this launch's inicio to the start date and fin to inicio plus
        					// duracion days at 23:59:59. fin is recomputed after parsing.
        					if(name.equals("duracion"))
        					{
        						int duracion=Integer.parseInt(xpp.nextText());
        						try
        						{
        							l.inicio=ft.parse(fechainicio);
        							cal.setTime(ft.parse(fechainicio));
        						}
        						catch (ParseException e)
        						{
        							e.printStackTrace();
        						}
        						cal.add(Calendar.DAY_OF_MONTH, duracion);
        						cal.set(Calendar.HOUR_OF_DAY, 23);
            				    cal.set(Calendar.MINUTE, 59);
            				    cal.set(Calendar.SECOND, 59);
        						l.fin=cal.getTime();
        					}
        					
        					if(name.equals("pregunta"))
        					{
        						p=new Pregunta();
        					}
        					
        					// id, texto and the other question fields go to whatever question is
        					// current. A field that appears before any pregunta tag fills the
        					// placeholder created above, which is never attached.
        					if(name.equals("id"))
        					{		
        						p.id=xpp.nextText();
        					}
        					
        					if(name.equals("texto"))
        					{		
        						p.texto=xpp.nextText();
        					}
        					
        					if(name.equals("numeroRespuestas"))
        					{
        						p.numrespuestas=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("tiporespuesta"))
        					{
        						p.tiporespuesta=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("tipo"))
        					{
        						p.tipo=xpp.nextText();
        					}
        					
        					if(name.equals("respuesta"))
        					{
        						r=new Respuesta();
        					}
        					
        					if(name.equals("textorespuesta"))
        					{
        						r.texto=xpp.nextText();
        					}
        					
        					if(name.equals("imagenrespuesta"))
        					{
        						r.imagen=xpp.nextText();
        					}
        					
        					if(name.equals("valor"))
        					{
        						r.valor=Integer.parseInt(xpp.nextText());
        					}
        					
        					break;
        				
        				case XmlPullParser.END_TAG:	
        					
        					if(name.equals("lanzar"))
        					{
        						Receiver_BootCompleted.config.lanzamientos.add(l);
        					}
        					
        					if(name.equals("demanda"))
        					{
        						Receiver_BootCompleted.config.demanda=l;
        					}
        					
        					// A question joins the current launch, so questions outside a lanzar
        					// or demanda block end up on the previous launch or on the unattached
        					// placeholder.
        					if(name.equals("pregunta"))
        					{
        						l.preguntas.add(p);
        					}
        					
        					if(name.equals("respuesta"))
        					{
        						p.respuestas.add(r);
        					}
        					
        					break;
        					
        				default:
        					
        					break;
        			}
        		    event = xpp.next();
        		}
        		fis.close();
        		
        		//Cargar las opciones
        		for (int j=0;j<Receiver_BootCompleted.config.lanzamientos.size();j++)
      			{
      			  // For each launch, the unshifted time is saved as "hora"+j before the shift is
      			  // applied. Because config is rebuilt from the file on every call, the shift
      			  // never stacks.
      			  SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    		      String horaorigen=dateFormat.format(Receiver_BootCompleted.config.lanzamientos.get(j).hora);
    		      SharedPreferences.Editor editor = settings.edit();
                  editor.putString("hora"+j,horaorigen);
                  editor.commit();
                	
			      Calendar cal2=Calendar.getInstance();
			      cal2.setTime(Receiver_BootCompleted.config.lanzamientos.get(j).hora);
			      // opcionhora defaults to 2, which means no shift. 0 and 1 move the launch 2 and
			      // 1 hours earlier; 3 and 4 move it 1 and 2 hours later. For example, 10:00:00
			      // with option 3 becomes 11:00:00.
			      int opcionhora=settings.getInt("opcionhora"+j,2);
			      switch (opcionhora)
			      {
			      case 0:
			         cal2.add(Calendar.HOUR_OF_DAY, -2);
			         break;
			      case 1:
			    	 cal2.add(Calendar.HOUR_OF_DAY, -1);
				     break;
			         
			      case 3:
				     cal2.add(Calendar.HOUR_OF_DAY, 1);
				     break;
				     
				  case 4:
				     cal2.add(Calendar.HOUR_OF_DAY, 2);
				     break;	 
				      
				  default:
					  break;
			      }
			      Receiver_BootCompleted.config.lanzamientos.get(j).hora=cal2.getTime();
      			}
          
      			// opciondias defaults to 2. 0, 1 and 2 give 26, 28 and 30 days. Any other value
      			// gives 0, so every end date equals its start date.
      			int opciondias=settings.getInt("opciondias",2);
      			int duracion=0;
      			switch (opciondias)
      			{
      			case 0:
      				duracion=26;
      				break;
      			
      			case 1:
      				duracion=28;
      				break;
      				
      			case 2:
      				duracion=30;
      				break;
      				
      			default:
      				break;
      			}
      			
      			// Each launch's fin is overwritten by inicio plus the chosen days. inicio was
      			// parsed at midnight, so fin also falls at midnight. For example, a start on the
      			// 1st with 28 days gives the 29th at 00:00.
      			for (int j=0;j<Receiver_BootCompleted.config.lanzamientos.size();j++)
      			{
      			  Calendar cal2=Calendar.getInstance();
  				  cal2.setTime(Receiver_BootCompleted.config.lanzamientos.get(j).inicio);
				  cal2.add(Calendar.DAY_OF_MONTH, duracion);
				  Receiver_BootCompleted.config.lanzamientos.get(j).fin=cal2.getTime();
      			}
      			
      			// The overall end date follows the same rule, replacing the maxduracion value set
      			// during parsing.
      			Calendar cal3=Calendar.getInstance();
				cal3.setTime(Receiver_BootCompleted.config.fechainicio);
				cal3.add(Calendar.DAY_OF_MONTH, duracion);
				Receiver_BootCompleted.config.fechafin=cal3.getTime();	
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }      
    }
    
    /**
     * Parses the initial question set into a single Lanzamiento and returns it. It never touches
     * shared config. A missing file returns an empty Lanzamiento. A parse error returns whatever
     * was collected up to that point.
     */
    public static Lanzamiento parsearficheroconfiguracioninicial(String nombrefichero,Context ctx)
    {
    	 Lanzamiento l= new Lanzamiento();
    	 String extStore = Environment.getExternalStorageDirectory().toString();
    	 File file=new File(extStore+carpeta+nombrefichero+".xml");
    	 
    	 if (file.exists())
    	 {
    		try
    	    {
    			Pregunta p=new Pregunta();
    			Respuesta r=new Respuesta();
    			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    	        XmlPullParser xpp = factory.newPullParser();
    	        FileInputStream fis = new FileInputStream(file);
    	        xpp.setInput(new InputStreamReader(fis));
    	        int event = xpp.getEventType();
    	        while (event != XmlPullParser.END_DOCUMENT)
        		{    
        			String name=xpp.getName();
        			switch (event)
        			{
        				case XmlPullParser.START_TAG:
        					
        					// An inicial tag starts a new Lanzamiento, so if the file holds
        					// several blocks, only questions from the last one are returned.
        					if(name.equals("inicial"))
        					{
        						l=new Lanzamiento();
        					}
        					
        					if(name.equals("pregunta"))
        					{
        						p=new Pregunta();
        					}
        					
        					if(name.equals("id"))
        					{		
        						p.id=xpp.nextText();
        					}
        					
        					if(name.equals("texto"))
        					{		
        						p.texto=xpp.nextText();
        					}
        					
        					if(name.equals("numeroRespuestas"))
        					{
        						p.numrespuestas=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("tiporespuesta"))
        					{
        						p.tiporespuesta=Integer.parseInt(xpp.nextText());
        					}
        					
        					if(name.equals("tipo"))
        					{
        						p.tipo=xpp.nextText();
        					}
        					
        					if(name.equals("respuesta"))
        					{
        						r=new Respuesta();
        					}
        					
        					if(name.equals("textorespuesta"))
        					{
        						r.texto=xpp.nextText();
        					}
        					
        					if(name.equals("imagenrespuesta"))
        					{
        						r.imagen=xpp.nextText();
        					}
        					
        					if(name.equals("valor"))
        					{
        						r.valor=Integer.parseInt(xpp.nextText());
        					}
        					
        					break;
        				
        				case XmlPullParser.END_TAG:	
        					if(name.equals("pregunta"))
        					{
        						l.preguntas.add(p);
        					}
        					
        					if(name.equals("respuesta"))
        					{
        						p.respuestas.add(r);
        					}
        					
        					break;
        					
        				default:
        					
        					break;
        			}
        		    event = xpp.next();
        		}
        		fis.close();
    	    }
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	 }
    	 return l;
    }
    
    /**
     * Finds the first launch, in list order, whose hora is strictly later than the time f given as
     * HH:mm:ss, and stores its index in config.contador, or -1 when none is later. Both sides sit
     * on the epoch day, so only the time of day counts. For example, launches at 09:00, 14:00 and
     * 20:00 with f "15:30:00" give 2.
     */
    public static void obtenerPosicionContador(String f)
    {
      boolean encontrado=false;
      int i=0;
      while (!encontrado && i<Receiver_BootCompleted.config.lanzamientos.size())
  	  {
  		Date fechalanzamiento=Receiver_BootCompleted.config.lanzamientos.get(i).hora;
		SimpleDateFormat format=new SimpleDateFormat("HH:mm:ss");
		Date fechaactual=new Date();
		try
		{
			// If f cannot be parsed, fechaactual stays at the current instant. That is later than
			// every epoch-day launch time, so contador ends at -1.
			fechaactual=format.parse(f);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
			
		if (fechalanzamiento.after(fechaactual))
		{
			encontrado=true;
			Receiver_BootCompleted.config.contador=i;
		}
		i++;
  	  }
      if (!encontrado)
     	 Receiver_BootCompleted.config.contador=-1;
    }
    
    /**
     * Looks for a launch whose hora equals f (HH:mm) exactly and stores its index in contador, or
     * -1 when there is none. A launch time with nonzero seconds never matches. For example,
     * "14:00" matches 14:00:00 but not 14:00:30.
     */
    public static void calcularposicionactualcontador(String f)
    {
      boolean encontrado=false;
      int i=0;
      while (!encontrado && i<Receiver_BootCompleted.config.lanzamientos.size())
  	  {
  		Date fechalanzamiento=Receiver_BootCompleted.config.lanzamientos.get(i).hora;
		SimpleDateFormat format=new SimpleDateFormat("HH:mm");
		Date fechaactual=new Date();
		try
		{
			fechaactual=format.parse(f);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
			
		if (fechalanzamiento.compareTo(fechaactual)==0)
		{
			encontrado=true;
			Receiver_BootCompleted.config.contador=i;
		}
		i++;
  	  }
      if (!encontrado)
     	 Receiver_BootCompleted.config.contador=-1;
    }
    
    /**
     * Moves contador to the next launch, or to -1 past the last one. From -1 it goes to 0. With
     * three launches, 2 becomes -1.
     */
    public static void avanzarContador()
    {
    	int contador=Receiver_BootCompleted.config.contador+1;
    	if (contador<Receiver_BootCompleted.config.lanzamientos.size())
      		Receiver_BootCompleted.config.contador=contador;
      	else
      		Receiver_BootCompleted.config.contador=-1;
    }
    
    /**
     * Reports whether nombrefichero.xml is in the folder. Any exception counts as not found.
     */
    public static boolean existefichero(String nombrefichero)
    {
    	boolean existe=false;
    	try
    	{
    		String extStore = Environment.getExternalStorageDirectory().toString();
	        File file=new File(extStore+carpeta+nombrefichero+".xml");
	        if (file.exists())
	        	existe=true;
	    }
	    catch (Exception e)
	    {
        }
		return existe;
    }
    
    /**
     * Renames fecha.xml to fi.xml inside the folder. The boolean returned by renameTo is not used.
     */
    public static void renombrarfichero(String fecha,String fi)
    {
    	try
    	{
    		String extStore = Environment.getExternalStorageDirectory().toString();
    		File file=new File(extStore+carpeta+fecha+".xml");
    		File file2 = new File(extStore+carpeta+fi+".xml");
    		file.renameTo(file2);
    	}
    	catch (Exception e)
    	{
    		Log.d("AppContextual","Error renombrando fichero: "+fecha);
    	}
    }
    
    /**
     * Opens a results document only when the file does not exist yet. It writes the root tag, the
     * device id, a 1 or 0 demanda flag, both dates and all counters from var. The root stays open,
     * so escribe calls append inside it and cerrarFicheroResultados must close it before upload.
     */
    public static void creaFichero1(String nombrefichero)
    {
      try
      {
        String extStore = Environment.getExternalStorageDirectory().toString();
        File file=new File(extStore+carpeta+nombrefichero+".xml");
        if (!file.exists())
        {
          File f = new File(extStore+carpeta+nombrefichero+".xml");
          f.createNewFile();
          String log="<?xml version=\"1.0\" encoding=\"UTF-8\"?><results>";
          log=log+"<imei>"+Receiver_BootCompleted.config.imei+"</imei>";
          if (Receiver_BootCompleted.demanda)
            log=log+"<demanda>1</demanda>";
        else
            log=log+"<demanda>0</demanda>";
          log=log+"<fechainicio>"+Receiver_BootCompleted.var.fecha_inicio+"</fechainicio>";
        log=log+"<fecha>"+Receiver_BootCompleted.var.fecha+"</fecha>";
        log=log+"<llamadasperdidas>"+Receiver_BootCompleted.var.llamadasperdidas+"</llamadasperdidas>";
        log=log+"<llamadasrecibidas>"+Receiver_BootCompleted.var.llamadasrecibidas+"</llamadasrecibidas>";
        log=log+"<llamadasrealizadas>"+Receiver_BootCompleted.var.llamadasrealizadas+"</llamadasrealizadas>";
        log=log+"<mensajesenviados>"+Receiver_BootCompleted.var.mensajesenviados+"</mensajesenviados>";
        log=log+"<mensajesrecibidos>"+Receiver_BootCompleted.var.mensajesrecibidos+"</mensajesrecibidos>";
          OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
          fout.write(log);
          fout.flush();
          fout.close();
        }
      }
      catch (Exception e)
      {
        Log.d(appname,"Error creando fichero: "+nombrefichero);
      }
    }
    
    /**
     * Same header as creaFichero1 without the call and message counters. The file is likewise
     * created only if it is absent and left open for appends.
     */
    public static void creaFichero2(String nombrefichero)
    {
      try
      {
        String extStore = Environment.getExternalStorageDirectory().toString();
        File file=new File(extStore+carpeta+nombrefichero+".xml");
        if (!file.exists())
        {
          File f = new File(extStore+carpeta+nombrefichero+".xml");
          f.createNewFile();
          String log="<?xml version=\"1.0\" encoding=\"UTF-8\"?><results>";
          log=log+"<imei>"+Receiver_BootCompleted.config.imei+"</imei>";
          if (Receiver_BootCompleted.demanda)
            log=log+"<demanda>1</demanda>";
        else
            log=log+"<demanda>0</demanda>";
          log=log+"<fechainicio>"+Receiver_BootCompleted.var.fecha_inicio+"</fechainicio>";
        log=log+"<fecha>"+Receiver_BootCompleted.var.fecha+"</fecha>";
          OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
          fout.write(log);
          fout.flush();
          fout.close();
        }
      }
      catch (Exception e)
      {
        Log.d(appname,"Error creando fichero: "+nombrefichero);
      }
    }
    
    /**
     * Writes the same counter-free header as creaFichero2, skipped when the file already exists.
     * The root is left open for the answers and the closing tag.
     */
    public static void creaFicheroInicial(String nombrefichero)
    {
      try
      {
        String extStore = Environment.getExternalStorageDirectory().toString();
        File file=new File(extStore+carpeta+nombrefichero+".xml");
        if (!file.exists())
        {
          File f = new File(extStore+carpeta+nombrefichero+".xml");
          f.createNewFile();
          String log="<?xml version=\"1.0\" encoding=\"UTF-8\"?><results>";
          log=log+"<imei>"+Receiver_BootCompleted.config.imei+"</imei>";
          if (Receiver_BootCompleted.demanda)
            log=log+"<demanda>1</demanda>";
        else
            log=log+"<demanda>0</demanda>";
          log=log+"<fechainicio>"+Receiver_BootCompleted.var.fecha_inicio+"</fechainicio>";
        log=log+"<fecha>"+Receiver_BootCompleted.var.fecha+"</fecha>";
          OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
          fout.write(log);
          fout.flush();
          fout.close();
        }
      }
      catch (Exception e)
      {
        Log.d(appname,"Error creando fichero: "+nombrefichero);
      }
    }
    
    /**
     * Appends one pregunta element with a numeric valor to the open results file. FileWriter in
     * append mode creates the file if it is missing.
     */
    public static void escribeRespuestaFichero(String nombrefichero,String preguntaid,int valor)
    {
      String extStore = Environment.getExternalStorageDirectory().toString();
      File file=new File(extStore+carpeta+nombrefichero+".xml");
      try
      {
        FileWriter f = new FileWriter(file,true);
        String log="<pregunta><id>"+preguntaid+"</id>";
        log=log+"<valor>"+valor+"</valor></pregunta>";
        f.write(log);
        f.flush();
        f.close();
      }
      catch (IOException e)
      {
        Log.d("AppContextual","Error escribiendo fichero: "+nombrefichero);
      }
    }
    
    /**
     * Text-answer variant of the method above. The answer text is escaped before it is appended.
     */
    public static void escribeRespuestaFichero(String nombrefichero,String preguntaid,String respuesta)
    {
      String extStore = Environment.getExternalStorageDirectory().toString();
      File file=new File(extStore+carpeta+nombrefichero+".xml");
      try
      {
        FileWriter f = new FileWriter(file,true);
        String log="<pregunta><id>"+preguntaid+"</id>";
        // Escaped, and line breaks kept as &#10;: the file is XML, uploaded as its one line.
        log=log+"<valor>"+TextUtils.htmlEncode(respuesta).replace("\n","&#10;")+"</valor></pregunta>";
        f.write(log);
        f.flush();
        f.close();
      }
      catch (IOException e)
      {
        Log.d("AppContextual","Error escribiendo fichero: "+nombrefichero);
      }
    }
    
    /**
     * Appends one clima element with the weather values written as received. It is meant to sit
     * between the answers and the closing tag.
     */
    public static void escribeTiempoFichero(String nombrefichero,String wname,String description,String temp,String humidity,String pressure,String speed)
    {
      String extStore = Environment.getExternalStorageDirectory().toString();
      File file=new File(extStore+carpeta+nombrefichero+".xml");
      try
      {
        FileWriter f = new FileWriter(file,true);
        String log="<clima><ciudad>"+wname+"</ciudad>";
        log=log+"<descripcion>"+description+"</descripcion>";
        log=log+"<temperatura>"+temp+"</temperatura>";
        log=log+"<humedad>"+humidity+"</humedad>";
        log=log+"<presion>"+pressure+"</presion>";
        log=log+"<viento>"+speed+"</viento></clima>";
        f.write(log);
        f.flush();
        f.close();
      }
      catch (IOException e)
      {
        Log.d("AppContextual","Error escribiendo fichero: "+nombrefichero);
      }
    }
    
    /**
     * Appends the closing root tag. Anything appended after this call lands outside the root
     * element.
     */
    public static void cerrarFicheroResultados(String nombrefichero)
    {
      String extStore = Environment.getExternalStorageDirectory().toString();
      File file=new File(extStore+carpeta+nombrefichero+".xml");
      try
      {
        FileWriter f = new FileWriter(file,true);
        String log="</results>";
        f.write(log);
        f.flush();
        f.close();
      }
      catch (IOException e)
      {
        Log.d(appname,"Error escribiendo fichero: "+nombrefichero);
      }
    }
    
    /**
     * Deletes nombrefichero.xml from the folder if it is present.
     */
    public static void borrarFichero(String nombrefichero)
    {
      String extStore = Environment.getExternalStorageDirectory().toString();
      File file=new File(extStore+carpeta+nombrefichero+".xml");
      if (file.exists())
      {
        file.delete();
      }
    }
    
    /**
     * Schedules the RecibeAlarma broadcast for the launch at config.contador. The time of day
     * comes from that launch's hora and the date from today. When contador is -1, it resets to 0
     * and the first launch is used tomorrow. For example, a first launch at 09:00:00 gives
     * tomorrow 09:00:00. Returns that moment as yyyy-MM-dd_HH-mm-ss.
     */
    public static String ponerAlarma(Context ctx)
    {
      Calendar fecha=Calendar.getInstance();
	  Calendar hoy=Calendar.getInstance();
	  Date fechalanzamiento=new Date();
	  if (Receiver_BootCompleted.config.contador==-1)
	  {
		Receiver_BootCompleted.config.contador=0;
		fechalanzamiento=Receiver_BootCompleted.config.lanzamientos.get(0).hora;  
		fecha.setTime(fechalanzamiento);
		// Setting year, month and day keeps the hour, minute and second that setTime copied from
		// hora.
		fecha.set(hoy.get(Calendar.YEAR),hoy.get(Calendar.MONTH),hoy.get(Calendar.DAY_OF_MONTH));
		// Adding one day of the year relies on Calendar's default leniency, which carries the date
		// into the next year after the last day.
		fecha.set(Calendar.DAY_OF_YEAR, fecha.get(Calendar.DAY_OF_YEAR)+1);
	  }
	  else
	  {
	    fechalanzamiento=Receiver_BootCompleted.config.lanzamientos.get(Receiver_BootCompleted.config.contador).hora;
  		fecha.setTime(fechalanzamiento);
  		fecha.set(hoy.get(Calendar.YEAR),hoy.get(Calendar.MONTH),hoy.get(Calendar.DAY_OF_MONTH));
	  }
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	  String fechastring=sdf.format(fecha.getTime());
      Log.d("AppContextual","Fecha de alarma: "+fechastring);
      AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(ctx,RecibeAlarma.class);
      // Request code 1 with FLAG_CANCEL_CURRENT replaces any pending RecibeAlarma broadcast, so
      // only one such alarm is ever pending. An alarm time already in the past fires at once.
      PendingIntent pendingIntent1 = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  	  alarmManager.set(AlarmManager.RTC_WAKEUP,fecha.getTime().getTime(),pendingIntent1);
      return fechastring;
    }
    
    /**
     * Schedules RecibeAlarma2 for 00:00:00 tomorrow. Milliseconds keep their current value.
     * Returns the moment formatted as yyyy-MM-dd_HH-mm-ss.
     */
    public static String ponerAlarmaDiaSiguiente(Context ctx)
    {
      Calendar fecha=Calendar.getInstance();
  	  Calendar hoy=Calendar.getInstance();
  	  fecha.set(Calendar.HOUR_OF_DAY, 0);
  	  fecha.set(Calendar.MINUTE, 0);
  	  fecha.set(Calendar.SECOND, 0);
  	  fecha.set(hoy.get(Calendar.YEAR),hoy.get(Calendar.MONTH),hoy.get(Calendar.DAY_OF_MONTH));
  	  fecha.set(Calendar.DAY_OF_YEAR, fecha.get(Calendar.DAY_OF_YEAR)+1);
  	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
  	  String fechastring=sdf.format(fecha.getTime());
      Log.d("AppContextual","Proxima vez comprobar fechas: "+fechastring);
      AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(ctx,RecibeAlarma2.class);
      PendingIntent pendingIntent1 = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  	  alarmManager.set(AlarmManager.RTC_WAKEUP,fecha.getTime().getTime(),pendingIntent1);
  	  return fechastring;
    }
    
    /**
     * Schedules RecibeAlarma for launch cont today. When cont equals the number of launches, it
     * wraps to the first launch tomorrow. Unlike ponerAlarma, contador is left unchanged. It
     * shares request code 1 with ponerAlarma, so it replaces that alarm.
     */
    public static void ponerProximaAlarma(Context ctx,int cont)
    {
      Calendar fecha=Calendar.getInstance();
	  Calendar hoy=Calendar.getInstance();
	  Date fechalanzamiento=new Date();
	  if (cont==Receiver_BootCompleted.config.lanzamientos.size())
	  {
		fechalanzamiento=Receiver_BootCompleted.config.lanzamientos.get(0).hora;
		fecha.setTime(fechalanzamiento);
		fecha.set(hoy.get(Calendar.YEAR),hoy.get(Calendar.MONTH),hoy.get(Calendar.DAY_OF_MONTH));
		fecha.set(Calendar.DAY_OF_YEAR, fecha.get(Calendar.DAY_OF_YEAR)+1);
	  }
	  else
	  {
	    fechalanzamiento=Receiver_BootCompleted.config.lanzamientos.get(cont).hora;
  		fecha.setTime(fechalanzamiento);
  		fecha.set(hoy.get(Calendar.YEAR),hoy.get(Calendar.MONTH),hoy.get(Calendar.DAY_OF_MONTH));
	  }
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	  String fechastring=sdf.format(fecha.getTime());
      Log.d("AppContextual","Fecha de proxima alarma: "+fechastring);
      AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(ctx,RecibeAlarma.class);
      PendingIntent pendingIntent1 = PendingIntent.getBroadcast(ctx, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  	  alarmManager.set(AlarmManager.RTC_WAKEUP,fecha.getTime().getTime(),pendingIntent1);
    }
    
    /**
     * When offline, it only closes the results file, so no clima block is written. When online, it
     * listens on every enabled location provider and waits 4 minutes; if tiempocalculado is still
     * false by then, terminaraplicacion runs the weather lookup. With no provider enabled, the
     * lookup starts at once with the stored coordinates. new Handler needs a Looper on the calling
     * thread.
     */
    public static void comprobartiempo(final Context context)
    {
    	boolean conectado=Utils.isOnline(context);
    	if (conectado)
    	{
    		boolean encontrado=false;
    		// Cleared before listening, so a true left over from an earlier run cannot suppress
    		// this run's timeout.
    		Utils.tiempocalculado=false;
    		try
    		{			
    			manager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    			listener=new MyLocationListener(context);
    			if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    				// Updates are requested every 100 ms with no minimum distance, so the first
    				// available fix arrives as soon as possible.
    				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0.0F, listener);
    				Log.d(Utils.appname,"gps");
    				encontrado=true;
    			}
    			if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100L, 0.0F, listener);
    				Log.d(Utils.appname,"network");
    				encontrado=true;
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		if (encontrado)
    		{
    			Log.d(Utils.appname, "Esperar 4 minutos");
    			Handler handler = new Handler();
    			handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    						if (!Utils.tiempocalculado)
    						{
    						    Utils.terminaraplicacion(context);
    						}
    			     }
    			}, MILISEGUNDOS_ESPERA);
    		}
    		else//No tengo posibilidad de saber coordenadas
      		{	
    			Log.d(Utils.appname, "No disponemos del servicio de geolocalización");
    			ObtenerInfoTiempo t=new ObtenerInfoTiempo();
    			t.setContext(context);
    			t.execute(new Double[]{latitude, longitude});
    		}
    	}
    	else
    	{
    		cerrarFicheroResultados(Receiver_BootCompleted.var.nombrefichero);
    	}
    }
    
    /**
     * Stops the location updates registered by comprobartiempo, then starts the weather lookup
     * with whatever latitude and longitude hold.
     */
    public static void terminaraplicacion(Context context)
    {
    	Log.d(appname,"Termino porque han pasado 4 minutos y no tengo coordenadas");
    	manager.removeUpdates(listener);
  	    //Lanzo la descarga del tiempo con la ultima posicion conocida
  	    ObtenerInfoTiempo t=new ObtenerInfoTiempo();
  	    t.setContext(context);
  	    t.execute(new Double[]{latitude, longitude});
    }
    
	/**
	 * Reads the allowed-providers setting as a string and checks it for network or gps. A missing
	 * setting becomes an empty string, which gives false.
	 */
	public static boolean getGPSStatus(Context ctx)
	{
		String gpsProvider=Settings.System.getString(ctx.getContentResolver(),"location_providers_allowed");
		if (gpsProvider==null)
			gpsProvider="";
	    return (gpsProvider.contains("network") || gpsProvider.contains("gps"));
	}
	
	/**
	 * Removes the notification posted under APP_ID_NOTIFICATION.
	 */
	public static void cancelarNotificacion(Context ctx)
	{
	  NotificationManager mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	  mNotificationManager.cancel(APP_ID_NOTIFICATION);
	}
	
	/**
	 * Downloads and decodes an image on the calling thread. Any failure is logged and null is
	 * returned.
	 */
	public static Drawable LoadImageFromWebOperations(String url)
	{
	    Drawable d=null;
		try 
	    {
	       InputStream is = (InputStream) new URL(url).getContent();
	        d = Drawable.createFromStream(is, "src name");
	        is.close();
	    } 
	    catch (Exception e) {
	    	Log.e(appname,"Error cargando imagen: "+url+" "+e);
	    }
	    return d;
	}
	
	/**
	 * Decodes an image from the folder. It returns null when the file is missing or cannot be
	 * decoded.
	 */
	public static Drawable LoadImageFromFile(String nombreimagen)
	{
		Drawable d=null;
		try
		{
		  String extStore=Environment.getExternalStorageDirectory().toString();
	      d=Drawable.createFromPath(extStore+carpeta+nombreimagen);
		}
		catch (Exception e)
		{}
		return d;
	}
	
	/**
	 * Decodes a bitmap from the folder, giving null when the file is missing or cannot be decoded.
	 */
	public static Bitmap LoadBitmapFromFile(String nombreimagen)
	{
		Bitmap d=null;
		try
		{
		  String extStore=Environment.getExternalStorageDirectory().toString();
	      d=BitmapFactory.decodeFile(extStore+carpeta+nombreimagen);
		}
		catch (Exception e)
		{}
		return d;
	}
	
	/**
	 * Scales the image to the given height and keeps its proportions. For example, an 800x600
	 * image with height 300 gives a ratio of 1.333 and a width of 400. A missing file makes
	 * decodeFile return null, getWidth then throws, and null is returned.
	 */
	public static Bitmap LoadBitmapFromFileWithDimensions(String nombreimagen,int height)
	{
		Bitmap d=null;
		try
		{
		  String extStore=Environment.getExternalStorageDirectory().toString();
		  Bitmap b=BitmapFactory.decodeFile(extStore+carpeta+nombreimagen);
		  float aspectRatio = b.getWidth() / (float) b.getHeight(); 
   		  int width = Math.round(height * aspectRatio);
   		  d = Bitmap.createScaledBitmap(b, width, height, false);
		}
		catch (Exception e)
		{}
		return d;
	}
	
	/**
	 * Downloads an image into the folder under nombreimagen and re-encodes it as JPEG at quality
	 * 100, whatever its source format. A name that resolves outside the folder, for example one
	 * containing "..", is skipped without a message.
	 */
	public static void SaveImageFromWebOperations(String url,String nombreimagen)
	{
		try
		{
		  String extStore = Environment.getExternalStorageDirectory().toString();
		  File destino = new File(extStore+carpeta+nombreimagen);
		  if (!estaDentroDeCarpeta(new File(extStore+carpeta), destino))
		    return;
		  InputStream is = (InputStream) new URL(url).getContent();
		  Bitmap image_saved=BitmapFactory.decodeStream(is);
		  is.close();
		  FileOutputStream fOut = new FileOutputStream(destino);
		  try {
		  image_saved.compress(Bitmap.CompressFormat.JPEG, 100, fOut);  
		  fOut.flush();
		  } finally {
		  fOut.close();
		  }
		}
		catch (Exception e)
		{
		  Log.e(appname,"Error descargando imagen: "+url+" "+e);
		}
	}
	
	/**
	 * Compares canonical paths after adding a trailing separator to the base. That stops a sibling
	 * folder from passing the prefix test: a base of /x/AppDolor becomes /x/AppDolor/, so
	 * /x/AppDolorX/a.jpg is rejected.
	 */
	private static boolean estaDentroDeCarpeta(File base, File fichero) throws IOException
	{
		String rutaBase = base.getCanonicalPath();
		if (!rutaBase.endsWith(File.separator))
			rutaBase = rutaBase + File.separator;
		return fichero.getCanonicalPath().startsWith(rutaBase);
	}
	
	/**
	 * Scans a question file for imagenrespuesta names and downloads each image not already in the
	 * folder. Downloads run one after another on the calling thread. A failed download is logged
	 * inside SaveImageFromWebOperations and the scan continues.
	 */
	public static void descargarimagenesfichero(String nombrefichero)
	{
		String extStore = Environment.getExternalStorageDirectory().toString();
    	File file=new File(extStore+carpeta+nombrefichero+".xml");
    	boolean exists = file.exists();
        try
        {
        	if (exists)
        	{
        		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        		XmlPullParser xpp = factory.newPullParser();
        		FileInputStream fis = new FileInputStream(file);
        		xpp.setInput(new InputStreamReader(fis));
        		int event = xpp.getEventType();
        		while (event != XmlPullParser.END_DOCUMENT)
        		{    
        			String name=xpp.getName();
        			switch (event)
        			{
        				case XmlPullParser.START_TAG:
        					
        					if(name.equals("imagenrespuesta"))
        					{
        						String imagen=xpp.nextText();
        						File fileimagen=new File(extStore+carpeta+imagen);
        						// Checking for the file first means an image already on disk is
        						// not downloaded again.
        						if (!fileimagen.exists())
        						{
        						  SaveImageFromWebOperations(direccionImagenes+imagen,imagen);
        						}
        					}
        					break;
        				
        				default:
        					
        					break;
        			}
        		    event = xpp.next();
        		}
        		fis.close();
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }      
	}
}
