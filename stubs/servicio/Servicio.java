/*
 * Stand-in, on this machine, for the servers that the app reaches and that can't be reached
 * here: the study's SOAP service (Utils.url), its answer images (Utils.direccionImagenes) and
 * the current-weather service that ObtenerInfoTiempo asks.
 *
 *   java stubs/servicio/Servicio.java [puerto] [carpeta de datos]   (8089, stubs/servicio/datos)
 *
 * The app is pointed at it with the JVM's http.proxyHost/http.proxyPort, where each request
 * arrives in absolute form and is answered by its path alone, and https.proxyHost/https.proxyPort
 * (the next port), which joins each CONNECT to its TLS server. The SOAP service answers over TLS
 * only, with a certificate for the hosts that the app names, made by the JDK's keytool; a client
 * trusts it through contexto(); apuntar() sets all three in this JVM. The data folder holds the configurations (<name>.xml) and
 * ImagenesPreguntas/; what the app stores goes to recibidos/.
 */
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Servicio {
	public final File datos;
	public final File recibidos;
	final HttpServer server;
	final HttpsServer seguro;
	final ServerSocket tunel;
	static SSLContext contexto;

	public Servicio(int puerto, File datos) throws Exception {
		this.datos = datos;
		this.recibidos = new File(datos, "recibidos");
		recibidos.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/", this::atender);
		server.start();
		seguro = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		seguro.setHttpsConfigurator(new HttpsConfigurator(contexto()));
		seguro.createContext("/", this::atender);
		seguro.start();
		tunel = new ServerSocket(puerto == 0 ? 0 : puerto + 1, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::tunelar);
		t.setDaemon(true);
		t.start();
	}

	public int puerto() {
		return server.getAddress().getPort();
	}

	public int puertoSeguro() {
		return tunel.getLocalPort();
	}

	/** Points this JVM at the stand-in: its http and https proxy settings, and trust in its certificate. */
	public void apuntar() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(puerto()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(puertoSeguro()));
		HttpsURLConnection.setDefaultSSLSocketFactory(contexto().getSocketFactory());
	}

	public void parar() {
		server.stop(0);
		seguro.stop(0);
		try {
			tunel.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		Servicio s = new Servicio(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				new File(args.length > 1 ? args[1] : "stubs/servicio/datos"));
		System.out.println("Servicio en 127.0.0.1:" + s.puerto() + " (https: " + s.puertoSeguro() + "), datos en " + s.datos);
	}

	/** The TLS key and certificate, made once with keytool; the context also trusts them. */
	public static synchronized SSLContext contexto() throws Exception {
		if (contexto == null) {
			char[] clave = "servicio".toCharArray();
			File almacen = File.createTempFile("servicio", ".p12");
			almacen.delete();
			almacen.deleteOnExit();
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", almacen.getPath(), "-storetype", "PKCS12", "-storepass", "servicio", "-alias", "servicio",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=service-host.example",
					"-ext", "SAN=dns:service-host.example,dns:api.openweathermap.org").inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool: " + p.exitValue());
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(almacen)) {
				ks.load(in, clave);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, clave);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		}
		return contexto;
	}

	/** The https proxy: answers each CONNECT and joins its connection to the TLS server. */
	void tunelar() {
		try {
			while (true) {
				Socket cliente = tunel.accept();
				Thread t = new Thread(() -> unir(cliente));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException cerrado) {
		}
	}

	void unir(Socket cliente) {
		try (Socket c = cliente; Socket s = new Socket(InetAddress.getByName("127.0.0.1"), seguro.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			// the CONNECT request, up to its empty line
			for (int fin = 0, b; fin < 4 && (b = in.read()) >= 0; )
				fin = b == '\r' || b == '\n' ? fin + 1 : 0;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread t = new Thread(() -> {
				try {
					in.transferTo(s.getOutputStream());
					s.shutdownOutput();
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
			s.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
		}
	}

	void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			// Any path ending in /data/2.5/weather is answered, whatever the host, and no API key
			// is checked, unlike OpenWeatherMap, which requires one.
			if (ruta.endsWith("/data/2.5/weather"))
				responder(ex, 200, "application/json", tiempo(consulta(ex.getRequestURI().getRawQuery())));
			else if ("POST".equals(ex.getRequestMethod()) && !(ex instanceof HttpsExchange))
				responder(ex, 403, "text/plain", "Solo https".getBytes(StandardCharsets.UTF_8));
			else if ("POST".equals(ex.getRequestMethod()))
				soap(ex);
			else {
				// Sent as octet-stream: the JVM's URL.getContent() turns image/* into an ImageProducer,
				// where Android's hands back the stream that Utils reads.
				File imagen = new File(new File(datos, "ImagenesPreguntas"), new File(ruta).getName());
				if (imagen.isFile())
					responder(ex, 200, "application/octet-stream", Files.readAllBytes(imagen.toPath()));
				else
					responder(ex, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The current weather, computed from the coordinates. */
	static byte[] tiempo(Map<String, String> q) {
		// Unlike OpenWeatherMap, which reports observed weather, this makes the answer up from lat
		// and lon alone. Other query parameters are ignored, and a missing lat or lon throws,
		// which atender answers with 500. Only name, description, temp, humidity, pressure and
		// wind speed are sent. For 0, 5: 5 % 3 = 2 gives "lluvia ligera", temperature 30.0,
		// humidity 45, pressure 1000 and wind 0.5.
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		String[] cielos = {"cielo claro", "nubes dispersas", "lluvia ligera"};
		String json = String.format(Locale.US, "{\"name\":\"Lugar %.2f %.2f\",\"weather\":[{\"description\":\"%s\"}],"
				+ "\"main\":{\"temp\":%.1f,\"humidity\":%d,\"pressure\":%d},\"wind\":{\"speed\":%.1f}}",
				lat, lon, cielos[(int) Math.abs(lat + lon) % 3], 30 - Math.abs(lat) / 3,
				(int) (40 + Math.abs(lon) % 60), (int) (1000 + Math.abs(lat * 10) % 30), Math.abs(lon) / 10);
		return json.getBytes(StandardCharsets.UTF_8);
	}

	void soap(HttpExchange ex) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody())
				.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		Element llamada = hijos(body).values().iterator().next();
		String metodo = llamada.getLocalName();
		Map<String, String> p = new LinkedHashMap<>();
		hijos(llamada).forEach((k, v) -> p.put(k, v.getTextContent()));
		String respuesta = "1";
		switch (metodo) {
		case "ObtenerConfiguracionApp":
		case "ObtenerConfiguracionInicialApp":
			File conf = new File(datos, new File(p.values().iterator().next() + ".xml").getName());
			if (!conf.isFile()) {
				responder(ex, 500, "text/xml; charset=utf-8", sobre("<soap:Fault><faultcode>soap:Server</faultcode>"
						+ "<faultstring>No existe la configuracion</faultstring></soap:Fault>"));
				return;
			}
			respuesta = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
			break;
		case "AlmacenarUsuarioAppConFecha":
			anotar("usuarios.txt", p);
			break;
		case "AlmacenarDatosUsuarioApp":
			anotar("datos.txt", p);
			break;
		case "AlmacenarObservacionesUsuarioApp":
			anotar("observaciones.txt", p);
			break;
		case "AlmacenarResultadosAppPorTipo":
			File r = File.createTempFile("resultados" + p.get("tipo") + "-", ".xml", recibidos);
			Files.write(r.toPath(), p.get("resultados").getBytes(StandardCharsets.UTF_8));
			break;
		default:
			throw new IllegalArgumentException("Metodo desconocido: " + metodo);
		}
		responder(ex, 200, "text/xml; charset=utf-8", sobre("<" + metodo + "Response xmlns=\"http://tempuri.org/\"><"
				+ metodo + "Result>" + escapar(respuesta) + "</" + metodo + "Result></" + metodo + "Response>"));
	}

	synchronized void anotar(String fichero, Map<String, String> p) throws IOException {
		Files.write(new File(recibidos, fichero).toPath(), (String.join(";", p.values()) + "\n").getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	static Map<String, Element> hijos(Node n) {
		Map<String, Element> m = new LinkedHashMap<>();
		for (Node h = n.getFirstChild(); h != null; h = h.getNextSibling())
			if (h instanceof Element)
				m.put(h.getLocalName(), (Element) h);
		return m;
	}

	static Map<String, String> consulta(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String par : q == null ? new String[0] : q.split("&")) {
			String[] kv = par.split("=", 2);
			m.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	static byte[] sobre(String cuerpo) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length);
		OutputStream os = ex.getResponseBody();
		os.write(cuerpo);
		os.close();
	}
}
