/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request body as .NET expects it
 * (the method in its namespace, each property a child element) and holds the parsed answer.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * Ignored: the body is always written the .NET way.
	 */
	public boolean dotNet;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Returns bodyIn itself; ksoap2 returns its first property.
	 */
	public Object getResponse() {
		return bodyIn;
	}

	public String toXml() {
		SoapObject o = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		sb.append('<').append(o.name).append(" xmlns=\"").append(o.namespace).append("\">");
		for (java.util.Map.Entry<String, Object> p : o.properties.entrySet())
			sb.append('<').append(p.getKey()).append('>').append(escapar(String.valueOf(p.getValue())))
				.append("</").append(p.getKey()).append('>');
		sb.append("</").append(o.name).append("></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
