/*
 * Province with a numeric code and a name, built by ProcesaRecursos from type 6 "codigo#nombre"
 * rows.
 */
package lorverio.cuandollega.corrientes.clases;

public class Provincia {

	private int _codigo;
	private String _nombreProvincia;

	public Provincia(int codigo, String nombre) {
		this._codigo = codigo;
		this._nombreProvincia = nombre;
	}

	public int get_codigo() {
		return _codigo;
	}

	public String get_nombreProvincia() {
		return _nombreProvincia;
	}

}
