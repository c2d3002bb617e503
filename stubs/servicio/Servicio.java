/*
 * Stand-in, on this machine, for the servers that the app reaches and that can't be reached
 * here: the study's SOAP service (Utils.url), its answer images (Utils.direccionImagenes) and
 * the current-weather service that ObtenerInfoTiempo asks.
 *
 *   java stubs/servicio/Servicio.java [puerto] [carpeta de datos]   (8089, stubs/servicio/datos)
 *
 * The app is pointed at it with the JVM's http.proxyHost/http.proxyPort: each request then
 * arrives in absolute form and is answered by its path alone. The data folder holds the
 * configurations (<name>.xml) and ImagenesPreguntas/; what the app stores goes to recibidos/.
 */
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Servicio {
	public final File datos;
	public final File recibidos;
	final HttpServer server;

	public Servicio(int puerto, File datos) throws IOException {
		this.datos = datos;
		this.recibidos = new File(datos, "recibidos");
		recibidos.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/", this::atender);
		server.start();
	}

	public int puerto() {
		return server.getAddress().getPort();
	}

	public void parar() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Servicio s = new Servicio(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				new File(args.length > 1 ? args[1] : "stubs/servicio/datos"));
		System.out.println("Servicio en 127.0.0.1:" + s.puerto() + ", datos en " + s.datos);
	}

	void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			if (ruta.endsWith("/data/2.5/weather"))
				responder(ex, 200, "application/json", tiempo(consulta(ex.getRequestURI().getRawQuery())));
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
