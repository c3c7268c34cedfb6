/*
 * City with a numeric code and a name, built by ProcesaRecursos from type 7 "codigo#nombre" rows.
 */
package lorverio.cuandollega.corrientes.clases;

public class Ciudad {

	private int _codigo;
	private String _nombreCiudad;

	public Ciudad(int codigo, String nombre) {
		this._codigo = codigo;
		this._nombreCiudad = nombre;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_nombreCiudad() {
		return _nombreCiudad;
	}

}
