/*
 * Stand-in for ksoap2's HttpTransportSE: posts the envelope as SOAP 1.1 over HTTP and parses
 * the answer. A failed call or a SOAP fault throws.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
	String url;
	int timeout;
	/**
	 * Never read here; ksoap2 keeps requestDump and responseDump when debug is set.
	 */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		SoapSerializationEnvelope e = (SoapSerializationEnvelope) envelope;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		OutputStream os = c.getOutputStream();
		os.write(e.toXml().getBytes("UTF-8"));
		os.close();
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		if (is == null)
			throw new IOException("HTTP " + c.getResponseCode());
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(is)
				.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
		Element respuesta = primerElemento(body);
		if (respuesta == null || "Fault".equals(respuesta.getLocalName()))
			throw new IOException("SOAP fault: " + (respuesta == null ? "" : respuesta.getTextContent()));
		Element resultado = primerElemento(respuesta);
		e.bodyIn = new SoapPrimitive(resultado == null ? "" : resultado.getTextContent());
	}

	static Element primerElemento(Node n) {
		for (Node h = n == null ? null : n.getFirstChild(); h != null; h = h.getNextSibling())
			if (h instanceof Element)
				return (Element) h;
		return null;
	}
}
