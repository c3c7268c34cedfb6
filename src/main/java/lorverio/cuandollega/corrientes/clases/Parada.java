/*
 * Bus stop record with three constructors. The seven-argument one chains to the five-argument one
 * and then adds the date and line code. Text fields start as "", so text that a constructor does
 * not set stays "" rather than null. _codigoLinea stays 0 unless the seven-argument constructor or
 * set_codigoLinea supplies it.
 */
package lorverio.cuandollega.corrientes.clases;

public class Parada {

	private int _codigo;
	private String _descripcion = "";
	private String _identificador = "";
	private String _nombreCalle = "";
	private String _interseccionCalle = "";
	private String _fechaUltimaGeneracion = "";
	private int _codigoLinea;

	public Parada(int codigo, String descripcion, String identificador, String nombreCalle,
			String interseccionCalle, String fechaUltimaGeneracion, int codigoLinea) {
		// The five-argument constructor has to run first because the seven-argument one only adds
		// the last two fields.
		this(codigo, descripcion, identificador, nombreCalle, interseccionCalle);
		this._fechaUltimaGeneracion = fechaUltimaGeneracion;
		this._codigoLinea = codigoLinea;
	}

	public Parada(int codigo, String descripcion, String identificador, String nombreCalle,
			String interseccionCalle) {
		this._codigo = codigo;
		this._descripcion = descripcion;
		this._identificador = identificador;
		this._nombreCalle = nombreCalle;
		this._interseccionCalle = interseccionCalle;
	}

	// Ojo: aqui el identificador va antes que la descripcion
	public Parada(int codigo, String identificador, String descripcion) {
		this._codigo = codigo;
		this._identificador = identificador;
		this._descripcion = descripcion;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	public String get_identificador() {
		return _identificador;
	}

	public String get_nombreCalle() {
		return _nombreCalle;
	}

	public String get_interseccionCalle() {
		return _interseccionCalle;
	}

	public int get_codigoLinea() {
		return _codigoLinea;
	}

	/**
	 * The only setter, so the line code can be attached after a Parada has been built with a
	 * shorter constructor.
	 */
	public void set_codigoLinea(int codigoLinea) {
		this._codigoLinea = codigoLinea;
	}

}
