/*
 * Bus line with a numeric code, a description and a date string. Ordenar sorts these by
 * description, comparing numerically when the description parses as an integer.
 */
package lorverio.cuandollega.corrientes.clases;

public class Linea {

	private int _codigo;
	private String _descripcion;
	private String _fecha;

	public Linea(int codigo, String descripcion, String fecha) {
		this._codigo = codigo;
		this._descripcion = descripcion;
		this._fecha = fecha;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	public String get_fecha() {
		return _fecha;
	}

}
