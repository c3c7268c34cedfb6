// Stand-in for the ksoap2-android library (org.ksoap2), written here because that library is not
// served: the SOAP Fault a call throws.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		// Message joins code and string; ksoap2's getMessage gives only faultstring.
		super(faultcode + ": " + faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
