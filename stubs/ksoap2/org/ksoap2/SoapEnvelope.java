/*
 * Stand-in for ksoap2's SoapEnvelope, which no registry reachable here serves: only the
 * members that the app calls. SOAP 1.1 only.
 */
package org.ksoap2;

/**
 * Holds only the version; ksoap2's also holds bodies and headers.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
