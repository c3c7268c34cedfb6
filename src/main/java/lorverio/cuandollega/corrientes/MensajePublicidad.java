/*
 * Holds a message text and a fechaHoraHasta string, both set once in the constructor and only read
 * afterwards.
 */
package lorverio.cuandollega.corrientes;

public class MensajePublicidad {

	private String mensaje;
	private String fechaHoraHasta;

	public MensajePublicidad(String mensaje, String fechaHoraHasta) {
		this.mensaje = mensaje;
		this.fechaHoraHasta = fechaHoraHasta;
	}

	public String getMensaje() {
		return mensaje;
	}

	public String getFechaHoraHasta() {
		return fechaHoraHasta;
	}

}
