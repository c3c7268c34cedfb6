package lorverio.cuandollega.corrientes.clases;

/**
 * One row of a stop list. Texts not set stay null; ListaParadas' adapter uses that to hide them.
 */
public class LocalFavoritos {

	private String localLinea;
	private String localDescripcion;
	private String localNombre;
	/**
	 * ids and codigo are 0 until set, so a real 0 looks the same as one never set.
	 */
	private int ids;
	private int codigo;

	public String getLocalLinea() {
		return localLinea;
	}

	public void setLocalLinea(String localLinea) {
		this.localLinea = localLinea;
	}

	public String getLocalDescripcion() {
		return localDescripcion;
	}

	public void setLocalDescripcion(String localDescripcion) {
		this.localDescripcion = localDescripcion;
	}

	public String getLocalNombre() {
		return localNombre;
	}

	public void setLocalNombre(String localNombre) {
		this.localNombre = localNombre;
	}

	public int getIds() {
		return ids;
	}

	public void setIds(int ids) {
		this.ids = ids;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

}
