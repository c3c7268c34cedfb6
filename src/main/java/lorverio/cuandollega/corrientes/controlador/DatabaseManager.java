/*
 * Wraps one SQLite file through the private BaseDatos helper, which creates both tables the first
 * time the database is opened. Callers run init with any Context and then use getInstance, which
 * is null before init. Each method opens the database on demand. Lines are keyed by codigo, so
 * adding one again replaces it. Favourites get ids from the database, and agregarFavoritos does
 * not look for duplicates: VerificarExistenciaFavorito is the check to run first.
 */
package lorverio.cuandollega.corrientes.controlador;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lorverio.cuandollega.corrientes.clases.Favoritos;
import lorverio.cuandollega.corrientes.clases.Linea;

import java.util.ArrayList;

/**
 * Local SQLite store of the lines and the favourite stops.
 */
public class DatabaseManager {

	private static final String NOMBRE_BD = "cuandollega.db";
	/**
	 * A schema change needs a higher number here and matching statements in onUpgrade; onCreate
	 * runs only when the file does not yet exist.
	 */
	private static final int VERSION_BD = 1;

	/**
	 * Null until init; tests read it straight after calling init.
	 */
	private static DatabaseManager instance = null;
	private Context context;
	private BaseDatos baseDatos;

	private DatabaseManager(Context context) {
		this.context = context;
		this.baseDatos = new BaseDatos(context);
	}

	// A new application context (a new process, or a new test) gets its own manager.
	public static void init(Context context) {
		// Compared by reference with the application context, so an Activity and its Application
		// map to the same manager. Only the application context is kept, never the caller's
		// activity.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DatabaseManager(context.getApplicationContext());
		}
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	// ---- Lineas ----

	// Una linea con el mismo codigo se reemplaza
	public void agregarLinea(Linea linea) {
		ContentValues valores = new ContentValues();
		valores.put("codigo", linea.get_codigo());
		valores.put("descripcion", linea.get_descripcion());
		valores.put("fecha", linea.get_fecha());
		// replace is SQLite's INSERT OR REPLACE: with codigo as primary key, adding 2601 twice
		// leaves one row with the latest descripcion and fecha. The returned row id is discarded.
		baseDatos.getWritableDatabase().replace("lineas", null, valores);
	}

	public ArrayList<Linea> recuperarTodasLineas() {
		ArrayList<Linea> lineas = new ArrayList<Linea>();
		Cursor cursor = baseDatos.getReadableDatabase().rawQuery(
				"SELECT codigo, descripcion, fecha FROM lineas ORDER BY codigo", null);
		while (cursor.moveToNext()) {
			lineas.add(new Linea(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		return lineas;
	}

	public void eliminarLineaPorId(int codigo) {
		// Deleting a code that is not stored changes nothing and raises no error.
		baseDatos.getWritableDatabase().delete("lineas", "codigo = ?", new String[]{String.valueOf(codigo)});
	}

	public void eliminarLineas() {
		baseDatos.getWritableDatabase().delete("lineas", null, null);
	}

	// 0 cuando no existe una linea con esa descripcion
	public int recuperarCodLineaPorDescripcion(String descripcion) {
		int codigo = 0;
		Cursor cursor = baseDatos.getReadableDatabase().rawQuery(
				"SELECT codigo FROM lineas WHERE descripcion = ?", new String[]{descripcion});
		if (cursor.moveToFirst()) {
			codigo = cursor.getInt(0);
		}
		cursor.close();
		return codigo;
	}

	// ---- Favoritos ----

	// El idFavorito lo asigna la base
	public void agregarFavoritos(Favoritos favorito) {
		// Values are stored as given, with no trimming or case change.
		ContentValues valores = new ContentValues();
		valores.put("codigoLinea", favorito.get_codigoLinea());
		valores.put("codigoBandera", favorito.get_codigoBandera());
		valores.put("codigoParada", favorito.get_codigoParada());
		valores.put("descripcionLinea", favorito.get_descripcionLinea());
		valores.put("descripcionBandera", favorito.get_descripcionBandera());
		valores.put("identificador", favorito.get_identificador());
		valores.put("latitud", favorito.get_latitud());
		valores.put("longitud", favorito.get_longitud());
		valores.put("rutaFoto", favorito.get_rutaFoto());
		valores.put("calle", favorito.get_calle());
		valores.put("interseccion", favorito.get_interseccion());
		valores.put("nombre", favorito.get_nombre());
		// The -1 that insert returns on failure is ignored.
		baseDatos.getWritableDatabase().insert("favoritos", null, valores);
	}

	/**
	 * 1 when a favourite already has that name, 2 when the stop of that line is already saved,
	 * 0 when it can be added. The name is checked first.
	 */
	public int VerificarExistenciaFavorito(int codigoLinea, String identificador, String nombre) {
		int resultado = 0;
		SQLiteDatabase db = baseDatos.getReadableDatabase();

		// SQLite compares TEXT with = case-sensitively, so "CASA" and "Casa" count as different
		// names here.
		Cursor cursor = db.rawQuery("SELECT idFavorito FROM favoritos WHERE nombre = ?",
				new String[]{nombre});
		if (cursor.moveToFirst()) {
			resultado = 1;
		}
		cursor.close();

		// The second query runs only if the name is free, which keeps 1 ahead of 2 when both would
		// apply.
		if (resultado == 0) {
			cursor = db.rawQuery("SELECT idFavorito FROM favoritos WHERE codigoLinea = ? AND identificador = ?",
					new String[]{String.valueOf(codigoLinea), identificador});
			if (cursor.moveToFirst()) {
				resultado = 2;
			}
			cursor.close();
		}

		return resultado;
	}

	public void eliminarFavoritos() {
		baseDatos.getWritableDatabase().delete("favoritos", null, null);
	}

	/**
	 * idFavorito comes from AUTOINCREMENT and only grows, so this order is the insertion order.
	 * Coordinates come back as strings because the columns are TEXT.
	 */
	public ArrayList<Favoritos> recuperarTodosFavoritos() {
		ArrayList<Favoritos> favoritos = new ArrayList<Favoritos>();
		Cursor cursor = baseDatos.getReadableDatabase().rawQuery(
				"SELECT idFavorito, codigoLinea, codigoBandera, codigoParada, descripcionLinea, descripcionBandera, "
						+ "identificador, latitud, longitud, rutaFoto, calle, interseccion, nombre "
						+ "FROM favoritos ORDER BY idFavorito", null);
		while (cursor.moveToNext()) {
			// Column positions follow the SELECT list, so the two must change together.
			favoritos.add(new Favoritos(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
					cursor.getString(12)));
		}
		cursor.close();
		return favoritos;
	}

	private static class BaseDatos extends SQLiteOpenHelper {

		BaseDatos(Context context) {
			super(context, NOMBRE_BD, null, VERSION_BD);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// codigo INTEGER PRIMARY KEY is the row id itself, which is what makes replace
			// overwrite a line.
			db.execSQL("CREATE TABLE lineas (codigo INTEGER PRIMARY KEY, descripcion TEXT, fecha TEXT)");
			db.execSQL("CREATE TABLE favoritos (idFavorito INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "codigoLinea INTEGER, codigoBandera INTEGER, codigoParada INTEGER, "
					+ "descripcionLinea TEXT, descripcionBandera TEXT, identificador TEXT, "
					+ "latitud TEXT, longitud TEXT, rutaFoto TEXT, calle TEXT, interseccion TEXT, nombre TEXT)");
		}

		/**
		 * Left empty, so a higher VERSION_BD would leave existing tables as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
		}

	}

}
