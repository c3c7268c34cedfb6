// Stand-in for the ksoap2-android library (org.ksoap2), written here because that library is not
// served.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() {
		// Gives bodyIn itself; ksoap2 returns the response object's first property.
		return bodyIn;
	}
}
