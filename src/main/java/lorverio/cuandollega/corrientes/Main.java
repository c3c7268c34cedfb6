/*
 * Runs the app's home screen: onCreate either sends the user to the splash screen, when more than
 * ten minutes have passed since it was last shown, or checks location permission and then calls
 * cargarPantalla. cargarPantalla builds the drawer layout through iniciarlayout, wires the
 * news-source dialog and starts a connection check that retries on plain threads. It also empties
 * the stored lines the first time, guarded by the LIMPIEZADB preference, and through
 * seguirConOnCreate starts MyAsyncTask to refresh lines from the SOAP service at most once a day.
 * Inner AsyncTask classes fetch nearby stops, news feeds, weather and a banner message, each
 * throttled by a timestamp kept in the MisPreferencias store. MyAsyncTask picks its work from the
 * shared MODO field, and results are kept in public static lists and flags.
 */
package lorverio.cuandollega.corrientes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Actividad;
import lorverio.cuandollega.corrientes.clases.Bandera;
import lorverio.cuandollega.corrientes.clases.Calle;
import lorverio.cuandollega.corrientes.clases.Ciudad;
import lorverio.cuandollega.corrientes.clases.Favoritos;
import lorverio.cuandollega.corrientes.clases.GrupoLinea;
import lorverio.cuandollega.corrientes.clases.Interseccion;
import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.Ordenar;
import lorverio.cuandollega.corrientes.clases.Pais;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ParadaCercana;
import lorverio.cuandollega.corrientes.clases.ParadaInterseccion;
import lorverio.cuandollega.corrientes.clases.ProcesaRecursos;
import lorverio.cuandollega.corrientes.clases.Provincia;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.PuntoDeRecarga;
import lorverio.cuandollega.corrientes.clases.PuntosRuta;
import lorverio.cuandollega.corrientes.clases.ScrollTextView;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.Controlador;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.servicios.Comunicacion;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servicios.GeoloMat;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

import shares.SharedPreference;

public class Main extends Actividad {

	private ImageButton btn_recorridos;
	private LinearLayout linearLayout_btn_paradasCercanas, linearLayout_btn_linea, linearLayout_btn_paradas, linearLayout_btn_favoritas;
	private GeoloMat gps;
	/**
	 * Used only by recuperarPublicidadtarea, which stores each downloaded banner message and its
	 * expiry through it.
	 */
	private SharedPreference instancesPreference;
	private DrawerLayout drawerLayout;
	private ProgressDialog dialog;
	/**
	 * Holds the connection-check body; each attempt wraps it in a new Thread, so the same run
	 * method executes once per attempt.
	 */
	private Thread th_conexion;
	/**
	 * Set to false in cargarPantalla just before it is tested, so the setup block guarded by
	 * !isDebug runs.
	 */
	public static Boolean isDebug;
	public static String Titulo = "", Descripcion = "";
	/**
	 * News-source choices read from the rss store; the keys are the dialog labels, and "La Nación"
	 * is stored with its space while the field name drops it.
	 */
	boolean Clarín, LaNación, Infobae, Página12, TN;
	ImageButton rssconfig2;
	private Toolbar mToolbar;
	public static ArrayList<Linea> arrayList_Lineas = null;

	/**
	 * Values for MODO; MyAsyncTask switches on MODO in all three of its callbacks.
	 */
	static final int CONSUL_LINEA = 1;
	static final int UBICANDO_APLICACION = 2;
	static final int CHEQUEANDO_CONEXION = 3;

	public static List<Parada> arrayList_Paradas;
	public static List<ProximoArribo> ListadoS = new ArrayList<ProximoArribo>();
	public static List<MensajePublicidad> datospublicidad = new ArrayList<MensajePublicidad>();
	public static ArrayList<GrupoLinea> arrayList_GrupoLinea;
	public static ArrayList<PuntoDeRecarga> arrayList_puntosRecarga;
	public static List<Parada> arrayList_ParadasTmp;

	private Util utilman;
	/**
	 * Read by MyAsyncTask in each callback rather than captured at execute, so it must stay
	 * unchanged from execute until onPostExecute.
	 */
	private int MODO;
	public boolean isUbicExitosa;
	public String pais, provincia, ciudad;

	private DatabaseManager manager;
	private final String SHARED_PREFS_FILE = "MisPreferencias";
	private ArrayList<Linea> listaLineasBD = null;
	private String usId = "YOUR_USER_ID";
	public static ArrayList<ParadaInterseccion> arrayList_ParadaInterseccion;
	public Comunicacion comunicacion;
	private Controlador ctrlServidor;
	public static Parada paradatmp;
	private LinearLayout Layoutpublicidad;
	private Handler handler_conexion;
	/**
	 * Application context, set in onCreate, cargarPantalla and iniciarlayout; static members such
	 * as crearAtajoBusqVoz need it set first.
	 */
	public static Context mContext;
	public static int seleccion_codigoLinea, seleccion_codigoInter, seleccion_codigoCalle;
	public static String seleccion_descripcionLinea, seleccion_descripcionInterseccion, seleccion_descripcionCalle;
	public static boolean isLineas = true;
	/**
	 * Counts connection attempts made by th_conexion; retries stop once it reaches 5.
	 */
	private int intento = 0;
	public static boolean existeError = false;
	public static String mensaje = "";
	public static final String ACTION_NAME = "lorverio";
	public BroadcastReceiver broadcastReceiver;
	public int NOTIFICATION = android.R.string.yes;
	/**
	 * Static result of the latest connection check, written by th_conexion and read by
	 * cargarPantalla and the news dialog.
	 */
	public static Boolean conectado = false;
	private ScrollTextView txtbanner, txtMarkesina, txtMarkesina1;
	public static int return_lat, return_lon;
	public static boolean isPorComoLlegar = false;
	public static boolean isPantallaLinea;

	public static boolean maprunning = false;
	public static boolean isRunning = false;
	private String TAG = " | Main | ";
	private String nuevaMarkesina = "", nuevaMarkesina1 = "";
	private boolean procesoMarkesina = false;

	public static List<Calle> arrayList_Calles;
	public static List<Interseccion> arrayList_Interseccion;
	public static ArrayList<Favoritos> arrayList_Favoritos;

	public static ArrayList<ParadaCercana> arrayList_ParadasCercanas;
	private int     lineas_index_insert = 0;
	private int lineas_max_indexInsert = 0;
	public static final String ACTION_NAME_SELECCIONPARADA = "SELECCIONPARADA";
	private ContentResolver resolver = null;


	private TextView temperaturamax, temperaturamin,txtMarkesinaclima,txtMarkesinaclima1,txtMarkeclimasindatos;
	LinearLayout climalayout,climasindatos;
	ImageView imagenclima;
	TextView cielol, vientol;
	String weather = "", max = "", min = "";
	/**
	 * Epoch milliseconds of the last successful weather fetch, mirrored from ULTIMAHORACONSULTA; 0
	 * means none recorded.
	 */
	private long ultimahoraconsulta;
	/**
	 * Line buffers shared by recuperaryGuardarClima and the Rss source parsers; every parse
	 * overwrites arr.
	 */
	String[] arr, arr1, auxRuta, aux1, aux3, auxRuta1;
	String resp = "";


	public static ArrayList<Bandera> arrayList_Banderas;
	public static ArrayList<Provincia> arrayList_Provincia;
	public static ArrayList<Ciudad> arrayList_Ciudad;
	public static ArrayList<Pais> arrayList_Pais;

	public static ArrayList<PuntosRuta> arrayList_Ruta;

	/**
	 * The rss preference store that holds the news-source flags.
	 */
	SharedPreferences prefs;
	/**
	 * Name of the preference store that saveSharedPreferencesToFile serializes.
	 */
	public static  String sharedPrefkey = "datosAplicacionMovil";

	/**
	 * RSS parser used for the sources loaded as standard feeds; feed keeps the last feed loaded.
	 */
	RSSReader reader = new RSSReader();
	RSSFeed feed = null;

	private Linea liles= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate so the views created afterwards use it.
		setTheme(R.style.AppThemeRed);

		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("rss",Context.MODE_PRIVATE);

		mContext = getApplicationContext();

		instancesPreference = new SharedPreference(mContext);

		// 600000 ms is ten minutes between splash screens. With no stored time the default 120000
		// makes the gap nearly the whole current epoch time, so a first launch always shows the
		// splash.
		long espera = 600000 ;
		long horaActual = System.currentTimeMillis();

		SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		long ultimaHoraMostradoSplash = misPreferencias.getLong("FechaSplash", 120000);

		long tiempoDesdeUltimoSplah = horaActual - ultimaHoraMostradoSplash;

		if (tiempoDesdeUltimoSplah > espera) {

			// Example: a splash saved 11 minutes ago gives 660000 > 600000, so the splash starts,
			// the new time is saved and this activity finishes without building its screen.
			intentSplash();

			SharedPreferences.Editor editor1 = misPreferencias.edit();
			editor1.putLong("FechaSplash", horaActual);
			editor1.commit();

			// Finishing here leaves gps and broadcastReceiver null; onPause and onDestroy test
			// them before use.
			Main.this.finish();

		}else {

			// Runtime permission checks apply from API 23; either fine or coarse location is
			// enough to go on. Otherwise the request uses code 30, the case handled in
			// onRequestPermissionsResult.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					cargarPantalla();
				} else {
					ActivityCompat.requestPermissions(this, Util.INICIO_UBICACION, 30);
				}
			}else{
				// Before API 23 location permissions are granted with the install, so the screen
				// is built at once.
				cargarPantalla();

			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 30: {
				// Both permissions start as granted and are then overwritten by the returned
				// results, so a permission missing from the arrays counts as granted; an
				// interrupted request with empty arrays passes both checks.
				Map<String, Integer> perms = new HashMap<String, Integer>();
				perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				// Here both must be granted, stricter than the either-one test in onCreate; a
				// denial only adds a toast, because the screen is built either way.
				if ((perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					cargarPantalla();
				} else {
					Toast.makeText(mContext, "El permiso de ubicación es necesario.", Toast.LENGTH_SHORT).show();
					cargarPantalla();
				}
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	private void cargarPantalla(){

		// The five flags are loaded before iniciarlayout so the news test further down can use
		// them.
		Clarín		= prefs.getBoolean("Clarín", false);
		LaNación	= prefs.getBoolean("La Nación", false);
		Infobae		= prefs.getBoolean("Infobae", false);
		Página12	= prefs.getBoolean("Página12", false);
		TN			= prefs.getBoolean("TN", false);
		iniciarlayout();

		// With the news feature on, the settings button opens a multi-choice dialog over the five
		// sources; with it off the button is hidden.
		if(Util.NOTICIAS) {

			rssconfig2.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {


					// Each label doubles as its preference key, so a label must match the keys
					// read back in cargarPantalla and in Rss exactly, accents and spaces included.
					final CharSequence[] items = {"Clarín", "La Nación", "Infobae", "Página12", "TN"};

					SharedPreferences prefs = getSharedPreferences("rss", Context.MODE_PRIVATE);
					Clarín = prefs.getBoolean("Clarín", false);
					LaNación = prefs.getBoolean("La Nación", false);
					Infobae = prefs.getBoolean("Infobae", false);
					Página12 = prefs.getBoolean("Página12", false);
					TN = prefs.getBoolean("TN", false);

					boolean[] selected = {Clarín, LaNación, Infobae, Página12, TN};

					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);

					builder.setTitle("Noticias")
							.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialogInterface, int item, boolean b) {

									SharedPreferences.Editor editor;
									// A toggle is written only while conectado is true; offline
									// the checkmark changes in the dialog but the stored choice
									// stays as it was.
									if (conectado) {
										if (b) {
											SharedPreferences preferencias = getSharedPreferences("rss", MODE_PRIVATE);
											editor = preferencias.edit();
											editor.putBoolean(items[item].toString().trim(), true);
											editor.commit();
										} else {
											SharedPreferences preferencias = getSharedPreferences("rss", MODE_PRIVATE);
											editor = preferencias.edit();
											editor.putBoolean(items[item].toString().trim(), false);
											editor.commit();
										}
									}
								}
							});

					// On Aceptar, FechaRss is reset to 0 so Rss sees a gap far larger than its
					// one-minute limit and reloads the chosen feeds immediately.
					builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (conectado) {

								SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
								SharedPreferences.Editor editor1 = misPreferencias.edit();
								editor1.putLong("FechaRss", 0);
								editor1.commit();

								// Shows the stored MARKESINA text, or the loading text when none
								// is stored, while the feeds are fetched.
								txtMarkesina.startScroll();
								txtMarkesina.setText(Util.LoadPreferences("MARKESINA", "Cargando Noticias..", mContext));
								txtMarkesina.resumeScroll();

								new Rss().execute();

							} else {
								Toast.makeText(mContext, R.string.mensajedatoserroneos, Toast.LENGTH_SHORT).show();
							}
						}
					});
					builder.create().show();

				}

			});

			// conectado is a static flag written by the connection thread started further down in
			// this method; this test reads whatever value it holds at this moment.
			if (Clarín || LaNación || Infobae || Página12 || TN) {

				if (conectado) {
					new Rss().execute();
				}
			}else {
				txtMarkesina.setText("Seleccione un diario ------->");
			}
		} else{

			rssconfig2 = (ImageButton)findViewById(R.id.rssconfig2);
			rssconfig2.setVisibility(View.GONE);
		}


		mContext = getApplicationContext();

		comunicacion = new Comunicacion(mContext);
		gps = new GeoloMat(this);

		ctrlServidor = new Controlador(mContext);

		// DatabaseManager.init has to run before any getInstance call, here and in the background
		// tasks.
		DatabaseManager.init(mContext);

		Util.init(mContext);

		utilman = Util.getInstanceUtil();

		DatabaseManager.init(mContext);

		// The flag defaults to true, so the first run deletes every stored line one by one by its
		// code and then saves false; later runs skip the block.
		String limpiezaDb = Util.LoadPreferences("LIMPIEZADB", "true", mContext);
		if (limpiezaDb.equals("true")) {

			this.manager = DatabaseManager.getInstance();

			this.listaLineasBD = new ArrayList<Linea>();
			this.listaLineasBD = ordenarLineas(manager.recuperarTodasLineas());

			if (listaLineasBD.size() != 0) {
				for (Linea linea : listaLineasBD) {

					manager.eliminarLineaPorId(linea.get_codigo());

				}
			}
			Util.SavePreferences("LIMPIEZADB", "false", mContext);

		}

		Main.isDebug = false;
		// Created on the main thread without an explicit looper, so messages from th_conexion are
		// handled on the UI thread. Message 0 adds a toast; every message then tries to cancel the
		// progress dialog, ignoring the error if it is already gone.
		handler_conexion = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast.makeText(mContext, getString(R.string.chequeando_conexi_n), Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.cancel();
				} catch (Exception e) {
				}
			}
		};

		// Shown before the first attempt; handler_conexion dismisses it when the last attempt
		// ends.
		dialog = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.chequeando_conexi_n), true);
		// Each run checks the connection and waits one second on its own thread; while offline it
		// starts itself again, up to five more attempts counted in intento.
		th_conexion = new Thread() {
			public void run() {
				try {
					System.out.println(TAG + " ( check conexion servidor) - intento " + intento);
					conectado = EstadoTelefono.checkInternetConnection(mContext);
					// The one-second sleep follows the check, so every attempt lasts about a
					// second before deciding whether to retry.
					sleep(1000);
				} catch (Exception e) {
				}
				if (!conectado && intento < 5) {
					intento++;
					new Thread(th_conexion).start();
				} else {
					// The last attempt counts too, so intento passes 5 only once every attempt
					// failed. Message 2 has no branch of its own; it only reaches the shared
					// dialog dismissal.
					intento++;
					handler_conexion.sendEmptyMessage(2);
				}

				// Traced with no connection throughout: runs with intento 0 to 4 each start
				// another run; the run with intento 5 raises it to 6, sends 2 and then 0, so the
				// toast appears once after six attempts.
				if (!conectado && intento > 5) {
					handler_conexion.sendEmptyMessage(0);
				}
			}
		};
		// Wrapping th_conexion in a new Thread runs its run method without starting th_conexion
		// itself; a Thread can be started only once, so each retry needs its own wrapper.
		new Thread(th_conexion).start();

		String aux = Util.LoadPreferences("NUEVO", "false", mContext);
		Util.LoadPreferences("ISBUSQVOZ", "false", mContext);

		if (!Main.isDebug) {

			if (aux.equals("false")) {

				SharedPreferences globalSettings = getSharedPreferences(sharedPrefkey, MODE_PRIVATE);
				SharedPreferences.Editor editor = globalSettings.edit();
				editor.commit();

				Util.LoadPreferences("NUEVO", "false", mContext);

				Util.LoadPreferences("ISBUSQVOZ", "false", mContext);
			}

			aux = "true";

			// Stores usId under KEY_USERID, which obtenerParadasCercanas later reads and sends as
			// userId.
			Util.SavePreferences("KEY_USERID", Main.this.usId, mContext);

			if (aux.equals("false")) {
				if ((EstadoTelefono.var_conexion3g && EstadoTelefono.var_intSignalLevel > 9)
						|| EstadoTelefono.checkInternetConnection(mContext)) {

					double latitude = 0;
					double longitude = 0;

					List<Address> addresses = null;
					try {
						if (gps.canGetLocation()) {

							latitude = gps.getLatitude();
							longitude = gps.getLongitude();

						}

						Geocoder geocoder = new Geocoder(this, Locale
								.getDefault());
						addresses = geocoder.getFromLocation(latitude,
								longitude, 1);

						if (addresses != null && latitude != longitude) {

							if (addresses.get(0).getAddressLine(3) == null) {
								this.pais = addresses.get(0)
										.getCountryName();
								this.provincia = addresses.get(0)
										.getAddressLine(1);
								this.ciudad = addresses.get(0).getLocality();
							} else {
								this.pais = addresses.get(0)
										.getCountryName();
								this.provincia = addresses.get(0)
										.getAddressLine(2);
								this.ciudad = addresses.get(0).getAddressLine(
										1);
							}
							MODO = UBICANDO_APLICACION;
							new MyAsyncTask().execute();

						} else {

							Intent intent = new Intent();
							intent.setClass(this, Presentacion.class);
							intent.putExtra("irA", "Configuracion");
							startActivity(intent);
							overridePendingTransition(R.anim.zoom_forward_in,
									R.anim.zoom_forward_out);
							finish();

						}

					} catch (IOException e1) {

						Intent intent = new Intent();
						intent.setClass(this, Presentacion.class);
						intent.putExtra("irA", "Configuracion");
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_forward_in,
								R.anim.zoom_forward_out);
						finish();

					}

				} else {

					mensajeSinConexion();

				}

			} else {
				// seguirConOnCreate registers the broadcast receiver and starts the daily line
				// refresh in CONSUL_LINEA mode.
				seguirConOnCreate();
			}

		}

		// A second lookup on the calling thread fills pais, provincia and ciudad and sets MODO,
		// without starting a task.
		double latitude = 0;
		double longitude = 0;

		// Without a fix both coordinates stay 0; the latitude != longitude test below then rejects
		// the result, so a 0,0 position never sets a location.
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}

		List<Address> addresses = null;

		Geocoder geocoder = new Geocoder(this, Locale
				.getDefault());
		try {
			addresses = geocoder.getFromLocation(latitude,
					longitude, 1);
		} catch (IOException e1) {
			// A geocoder I/O failure leaves addresses null and skips the assignment below.
			e1.printStackTrace();
		}

		if (addresses != null && addresses.size() > 0 && latitude!= longitude) {
			if (addresses.get(0).getAddressLine(3) == null) {
				this.pais = addresses.get(0)
						.getCountryName();
				this.provincia = addresses.get(0)
						.getAddressLine(1);
				this.ciudad = addresses.get(0).getLocality();

			} else {
				this.pais = addresses.get(0)
						.getCountryName();
				this.provincia = addresses.get(0)
						.getAddressLine(2);
				this.ciudad = addresses.get(0).getAddressLine(
						1);

			}
			MODO = UBICANDO_APLICACION;
		}

		SharedPreferences misPreferencias1 = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		// Loaded here so the weather timestamp is known before any weather task runs.
		ultimahoraconsulta = misPreferencias1.getLong("ULTIMAHORACONSULTA", 0);


	}


	private void intentSplash() {

		Intent intentSplash = new Intent(this, SplashScreenActivity.class);
		this.startActivity(intentSplash);

	}


	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// gps is null when onCreate took the splash path; otherwise location use is stopped
		// through stopUsingGPS while the screen is hidden.
		if (this.gps != null) {
			gps.stopUsingGPS();
		}
	}

	/**
	 * Inflates activity_main and binds the drawer, buttons and marquee views;
	 * onConfigurationChanged calls it again, which replaces the view tree and rebinds every view
	 * field set here.
	 */
	@SuppressLint("NewApi")
	private void iniciarlayout() {

		setContentView(R.layout.activity_main);
		Log.d("BRUNO","INICIO");

		temperaturamax = (TextView)findViewById(R.id.clima_max);
		temperaturamin = (TextView)findViewById(R.id.clima_min);

		climalayout = (LinearLayout)findViewById(R.id.main_tableRoClima);
		climasindatos = (LinearLayout)findViewById(R.id.main_tableRowSinDatos);
		imagenclima = (ImageView)findViewById(R.id.imageViewClima);
		txtbanner = (ScrollTextView)findViewById(R.id.txttexto_mensaje);

		// Weather and banner views start hidden; mostrarVisibilidadlayoutClima,
		// cargadatostareabanner and mostrarMensajeBanner are what make them visible.
		this.temperaturamax.setVisibility(View.GONE);
		this.temperaturamin.setVisibility(View.GONE);
		this.imagenclima.setVisibility(View.GONE);
		this.txtbanner.setVisibility(View.GONE);
		this.climalayout.setVisibility(View.GONE);
		this.climasindatos.setVisibility(View.GONE);

		mContext = getApplicationContext();

		initToolbar();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		};

		// syncState matches the toolbar's drawer icon to whether the drawer is currently open.
		actionBarDrawerToggle.syncState();
		drawerLayout.setDrawerListener(actionBarDrawerToggle);

		final NavigationView navView = (NavigationView) findViewById(R.id.navigation_view);
		// Each Util feature flag set to false hides its drawer item; the item stays in the menu,
		// only invisible, so the switch below still lists it.
		if (navView != null) {
			// A null tint list makes the menu icons keep their own colours instead of a uniform
			// tint.
			navView.setItemIconTintList(null);

			navView.inflateHeaderView(R.layout.header);

			if (!Util.TWITTER) {
				navView.getMenu().findItem(R.id.main_tablerow3_imFav).setVisible(false);

			}

			if (!Util.PUNTOS_RECARGA) {
				navView.getMenu().findItem(R.id.main_linearLayaut_puntos_recargas).setVisible(false);

			}

			if (!Util.PARADAS_CERCANAS) {
				navView.getMenu().findItem(R.id.main_linearLayaut_parada_cercana).setVisible(false);

			}

			if (!Util.CONSULTA_PROXIMO_ARRIBO_SMS) {
				navView.getMenu().findItem(R.id.main_linearLayaut_sms).setVisible(false);

			}

			if (!Util.SUGERENCIAS) {
				navView.getMenu().findItem(R.id.main_linearLayaut_btn_denuncias).setVisible(false);

			}
			if (!Util.AYUDA) {
				navView.getMenu().findItem(R.id.main_linearLayaut_ayuda).setVisible(false);

			}

			if (!Util.CONFIGURACION) {
				navView.getMenu().findItem(R.id.main_linearLayaut_configuracion).setVisible(false);

			}

			navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

				public boolean onNavigationItemSelected(MenuItem menuItem) {

					// The item is marked and the drawer closed before the chosen action starts.
					menuItem.setChecked(true);
					drawerLayout.closeDrawers();

					switch (menuItem.getItemId()) {

						case R.id.main_linearLayaut_parada_cercana:

							// A fresh GeoloMat replaces the field, so canGetLocation and the
							// coordinates RecuperarParadasCercanas reads come from this new
							// instance.
							gps = new GeoloMat(Main.this);

							if (gps.canGetLocation()) {

								new RecuperarParadasCercanas().execute();

							} else {

								showSettingsAlert();
							}

							break;



						case R.id.main_linearLayaut_sms:
							// Opens the messaging app with a fixed number and body already filled
							// in; nothing is sent until the user sends it there. Without an app
							// for sms: links the toast reports the failure.
							String messageText = "TUP - L108 p2001";
							try {

								Intent sendIntent = new Intent(Intent.ACTION_VIEW);
								sendIntent.setData(Uri.parse("sms:5550100000"));
								sendIntent.putExtra("sms_body", messageText);
								startActivity(sendIntent);

							} catch (ActivityNotFoundException e) {
								e.printStackTrace();

								Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_anda), Toast.LENGTH_SHORT).show();
							}
							break;

						case R.id.main_linearLayaut_compartir:

							// The chooser is started from the application context, which requires
							// FLAG_ACTIVITY_NEW_TASK on the intent that is started.
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_TEXT, Util.URL_COMPARTIR_APP);
							shareIntent.setType("text/plain");
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							Intent i = Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.seleccione_aplicacion));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(i);
							overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
							break;

						case R.id.main_linearLayaut_configuracion:
							Intent intent2 = new Intent(getApplicationContext(), ConfiguracionMapa.class);
							startActivity(intent2);
							overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
							break;

						// Presentacion receives irA set to finish here, while the location flow in
						// cargarPantalla sends Configuracion.
						case R.id.main_linearLayaut_ayuda:
							Intent intent1 =  new  Intent ( );
							intent1.setClass(getApplicationContext(), Presentacion.class);
							intent1.putExtra("irA", "finish");
							startActivity(intent1);
							overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
							break;


						case R.id.main_linearLayaut_acercade:
							Intent intent3 = new Intent(getApplicationContext(), Acercade.class);
							startActivity(intent3);
							overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
							break;
					}

					return true;
				}
			});
		}

		// Bound here because cargarPantalla sets the listener on rssconfig2 and writes to
		// txtMarkesina right after calling iniciarlayout.
		rssconfig2 = (ImageButton)findViewById(R.id.rssconfig2);
		txtMarkesina = (ScrollTextView) findViewById(R.id.txtMarkesina);
		

		linearLayout_btn_linea = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_linea);
		linearLayout_btn_paradas = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_parada);
		linearLayout_btn_favoritas = (LinearLayout) findViewById(R.id.main_linearLayaut_btn_favoritas);

		this.Layoutpublicidad = (LinearLayout)findViewById(R.id.LinearLayoutpublicidad);

		btn_recorridos = (ImageButton) findViewById(R.id.btn_recorridos);
		btn_recorridos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Main.this, ListaLineaRecorridos.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		});



		linearLayout_btn_linea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Main.this, ListaLineas.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		});

		// Each button gets its colour after its listener; setColorBordeBotones changes only the
		// background drawable.
		setColorBordeBotones(linearLayout_btn_linea, R.color.color_borde_lineas);

		linearLayout_btn_paradas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent inte = new Intent();
				inte.setClass(Main.this, LineaParada.class);
				startActivity(inte);
				overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
			}
		});

		setColorBordeBotones(linearLayout_btn_paradas, R.color.color_borde_paradas);

		linearLayout_btn_favoritas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Main.this, ListaFavoritos.class);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
			}
		});



		setColorBordeBotones(linearLayout_btn_favoritas, R.color.color_borde_favoritas);

		Log.d("BRUNO","FIN");

	}


	/**
	 * Colours a button background according to its drawable type; a background of any other type
	 * is left unchanged.
	 */
	private void setColorBordeBotones(LinearLayout linearLayout, int colorBorde) {

		Drawable fondo = linearLayout.getBackground();

		// For shape, gradient and plain colour backgrounds the whole fill takes the colour;
		// getColor resolves the resource id to an ARGB value first.
		if (fondo instanceof ShapeDrawable) {

			((ShapeDrawable) fondo).getPaint().setColor(getResources().getColor(colorBorde));

		} else if (fondo instanceof GradientDrawable) {

			((GradientDrawable) fondo).setColor(getResources().getColor(colorBorde));

		} else if (fondo instanceof ColorDrawable) {

			((ColorDrawable) fondo).setColor(getResources().getColor(colorBorde));

		} else if (fondo instanceof StateListDrawable) {

			StateListDrawable stateListDr = (StateListDrawable) fondo;

			// El primer estado del selector es una capa cuyo primer elemento lleva el borde
			DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDr.getConstantState();
			Drawable[] children = drawableContainerState.getChildren();

			// The first state has to be a LayerDrawable whose layer 0 is a GradientDrawable, or
			// these casts throw ClassCastException. The stroke drawn is 4 pixels wide.
			LayerDrawable itemPasivo = (LayerDrawable) children[0];

			GradientDrawable pasivoDrawable = (GradientDrawable) itemPasivo.getDrawable(0);
			pasivoDrawable.setStroke(4, getResources().getColor(colorBorde));

		}
	}


	/**
	 * Shows the stored weather: defaults max, min and weather appear when nothing was fetched yet,
	 * and the icon depends on the weather text and the hour.
	 */
	public void mostrarClima(){

		String climashare = "";

		SharedPreferences misPreferencias1 = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);

		String maxshare = misPreferencias1.getString("MAXIMA", "max");
		String minshare = misPreferencias1.getString("MINIMA", "min");
		climashare = misPreferencias1.getString("CLIMA", "weather");

		Long fecha = System.currentTimeMillis();
		Date date = new Date(fecha);

		// The T becomes a colon so the split puts the hour in element 1: a time of 13:20:00 gives
		// the pieces date, 13, 20 and 00.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String hora = df.format(date);

		hora = hora.replace("T",":");

		String[] arrayhora = hora.split(":");

		int horario = Integer.parseInt(arrayhora[1]);


		// Hours 7 to 19 use the day icons; 20 to 6 use the night set, which differs for clear sky,
		// drizzle, partly cloudy and the fallback.
		if(horario>6 && horario<20) {

			// The text must match exactly, case included; anything else, such as the default
			// weather, gets the mostly-cloudy icon by day and the mostly-clear icon at night.
			if (climashare.equals("Nublado")) {

				imagenclima.setBackgroundResource(R.drawable.nublado);
			} else if (climashare.equals("Tormenta")) {

				imagenclima.setBackgroundResource(R.drawable.tormentascontruenosdispersas);
			} else if (climashare.equals("Despejado")) {

				imagenclima.setBackgroundResource(R.drawable.soleado);
			} else if (climashare.equals("Llovizna")) {

				imagenclima.setBackgroundResource(R.drawable.chaparronesdispersos);
			} else if (climashare.equals("Lluvia")) {

				imagenclima.setBackgroundResource(R.drawable.chubasco);
			} else if (climashare.equals("Nublado Parcial")) {

				imagenclima.setBackgroundResource(R.drawable.mayormentenublado);
			} else {

				imagenclima.setBackgroundResource(R.drawable.mayormentenublado);
			}
		}else{

			if (climashare.equals("Nublado")) {

				imagenclima.setBackgroundResource(R.drawable.nublado);
			} else if (climashare.equals("Tormenta")) {

				imagenclima.setBackgroundResource(R.drawable.tormentascontruenosdispersas);
			} else if (climashare.equals("Despejado")) {

				imagenclima.setBackgroundResource(R.drawable.despejado);
			} else if (climashare.equals("Llovizna")) {

				imagenclima.setBackgroundResource(R.drawable.chaparronesdispersosnoche);
			} else if (climashare.equals("Lluvia")) {

				imagenclima.setBackgroundResource(R.drawable.chubasco);
			} else if (climashare.equals("Nublado Parcial")) {

				imagenclima.setBackgroundResource(R.drawable.mayormente_despejado);
			} else {

				imagenclima.setBackgroundResource(R.drawable.mayormente_despejado);
			}

		}

		temperaturamax.setText(maxshare);
		temperaturamin.setText(minshare);

	}


		/**
		 * Returns maximum, minimum and weather text in that order, with the same defaults as
		 * mostrarClima, so a caller can spot an empty store by those default strings.
		 */
		public String[] recuperarDatosSharepreferences(){

			String[] datosshare = null ;
			String climashare = "";

			SharedPreferences misPreferencias1 = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);

			String maxshare = misPreferencias1.getString("MAXIMA", "max");
			String minshare = misPreferencias1.getString("MINIMA", "min");
			climashare = misPreferencias1.getString("CLIMA", "weather");

			datosshare = new String[3];

			datosshare[0] = maxshare;
			datosshare[1] = minshare;
			datosshare[2] = climashare;

			return datosshare;
		}

	/**
	 * The two rows are switched together so that just one of the no-data row and the weather row
	 * shows.
	 */
	public void mostrarVisilayoutCargandoClima(){

		this.climasindatos.setVisibility(View.VISIBLE);
		this.climalayout.setVisibility(View.GONE);
	}

	public void mostrarVisibilidadlayoutClima(){

		this.climasindatos.setVisibility(View.GONE);
		this.climalayout.setVisibility(View.VISIBLE);


	}

	/**
	 * Shows the no-data row and puts the default marquee text, four spaces and the loading message
	 * into txtMarkeclimasindatos; nuevaMarkesina1 keeps the message.
	 */
	public void mostrarMensajeCargando(){

		this.mostrarVisilayoutCargandoClima();
		String mensaje ="Clima, cargando datos . . .";

		nuevaMarkesina1 = mensaje;
		String mark1 = mContext.getResources().getString(R.string.markesina_default1) + "    " + nuevaMarkesina1;
		this.txtMarkeclimasindatos.setText(mark1);

		this.txtMarkeclimasindatos.requestFocus();

	}

	/**
	 * The stored time is what TareaSegundoPlanoRecuperarClima compares against its three-hour
	 * limit.
	 */
	public void guardarShareUltimaHoraRecuperada(){

		SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor edit1 = misPreferencias.edit();

		edit1.putLong("ULTIMAHORACONSULTA", System.currentTimeMillis());
		edit1.commit();
	}

	/**
	 * Downloads the weather page and stores CLIMA, MINIMA and MAXIMA; returns true only when the
	 * third description line was fully parsed. Any exception, network or parsing, is swallowed and
	 * yields false, while keys written before the failure stay written.
	 */
	public boolean recuperaryGuardarClima() {

		boolean resp = false;

		try {
			SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);

			URL url = new URL(Util.URL_CLIMA_CIUDAD);

			URLConnection conexion = url.openConnection();
			InputStream in = conexion.getInputStream();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(in));

			String str_line;
			List<String> items1 = new ArrayList<String>();
			// Lines are trimmed and blank ones dropped, so every index below counts non-empty
			// lines only.
			while ((str_line = buffer.readLine()) != null) {

				str_line = str_line.trim();
				if (str_line.length() != 0) {

					items1.add(str_line);
				}
			}
			arr = items1.toArray(new String[items1.size()]);

			// A first line exactly equal to this declaration skips all parsing, and the method
			// returns false.
			if(!arr[0].equals("<?xml version=1.0 encoding=ISO-8859-1?>")){

				int contadordescr = 0;
				for (int i = 0; i < arr.length; i++) {


					// The test looks one line ahead; with fewer than three description lines the
					// look-ahead passes the end of arr, and the exception ends the method with
					// false.
					if (arr[i + 1].contains("<description>")) {

						contadordescr = contadordescr + 1;

						if (contadordescr == 3) {

							// Tokens come from splitting on single spaces: when token 2 has no M,
							// the weather text is tokens 1 and 2, the maximum token 4 and the
							// minimum token 7; otherwise the text is token 1 alone and both
							// temperatures sit one token earlier.
							String[] au = arr[i + 1].split(" ");

							byte[] maximob;
							byte[] minimob;
							String ex;
							String aux1;

							if(!au[2].contains("M")){

								ex = au[7];
								// The .--- suffix is stripped from the minimum token before its
								// bytes are converted.
								aux1= ex.replace(".---", "");
								maximob = au[4].getBytes("UTF-8");

								weather = au[1]+" "+au[2];

								SharedPreferences.Editor edit = misPreferencias.edit();
								edit.putString("CLIMA", weather);
								edit.commit();

							}else{

								ex = au[6];
								aux1= ex.replace(".---", "");
								maximob = au[3].getBytes("UTF-8");

								weather =  au[1];

								SharedPreferences.Editor edit = misPreferencias.edit();
								edit.putString("CLIMA", weather);
								edit.commit();

							}

							minimob = aux1.getBytes("UTF-8");
							boolean isCambio=false;

							// Cambia el caracter de reemplazo UTF-8 (EF BF BD) por el signo "º" (C2 BA)
							byte[] data = new byte[minimob.length - 1];
							// data is one byte shorter because the three-byte sequence becomes two
							// bytes; after a swap isCambio shifts every later byte one slot left.
							// Example: the digits 25 plus the sequence are five bytes; bytes 0 and
							// 1 copy, the match at index 2 fills slots 2 and 3, and i1 skips the
							// rest. A token without the sequence runs past the end of data on its
							// last byte, and the method returns false.
							for (int i1=0; i1 < minimob.length; i1++) {

								if(minimob[i1] == (byte)-17 && minimob[i1 + 1] == (byte)-65 && minimob[i1 + 2] == (byte)-67){
									data[i1] = (byte)-62;
									data[i1 + 1] = (byte)-70;
									i1 = i1 + 2;
									isCambio= true;
								}else if(isCambio){
									data[i1 - 1] = minimob[i1];
								}else{
									data[i1] = minimob[i1];
								}

							}
							min = new String(data,"UTF-8");

							SharedPreferences.Editor edit1= misPreferencias.edit();
							edit1.putString("MINIMA", min);
							edit1.commit();

							isCambio=false;
							// The same conversion for the maximum, with isCambio reset so the
							// shift starts over.
							byte[] data1 = new byte[maximob.length - 1];
							for (int i1=0; i1 < maximob.length; i1++) {

								if(maximob[i1] == (byte)-17 && maximob[i1 + 1] == (byte)-65 && maximob[i1 + 2] == (byte)-67){

									data1[i1] = (byte)-62;
									data1[i1 + 1] = (byte)-70;
									i1 = i1 + 2;
									isCambio= true;
								}else if(isCambio){
									data1[i1 - 1] = maximob[i1];
								}else{
									data1[i1] = maximob[i1];
								}
							}

							max = new String(data1,"UTF-8");
							SharedPreferences.Editor edit2= misPreferencias.edit();
							edit2.putString("MAXIMA", max);
							edit2.commit();

							// The loop stops at the third description line; later lines are not
							// read.
							resp = true;

							break;
						}
					}
				}
			}
		} catch (Exception e) {

		}
		return resp;
	}

	/**
	 * A theme that already supplies an action bar makes setSupportActionBar throw
	 * IllegalStateException, which is only printed here.
	 */
	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			setSupportActionBar(mToolbar);

			setTitle(getString(R.string.app_name));

			mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called instead of recreating the activity only for changes the manifest declares it handles;
	 * the layout is rebuilt through iniciarlayout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		iniciarlayout();

	}

	/**
	 * The dialog's only button finishes the activity.
	 */
	private void mensajeSinConexion() {

		AlertDialog.Builder informacion = new AlertDialog.Builder(this);
		informacion.setTitle(getString(R.string.app_name));
		informacion.setMessage(getString(R.string.mensajenoexisteconexion))
				.setPositiveButton(R.string.si,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).create();

		informacion.show();

	}

	/**
	 * Marks the screen as running, registers a receiver for ACTION_NAME broadcasts that toasts
	 * their COMUNICACION extra, and starts the daily line refresh; onDestroy unregisters the
	 * receiver.
	 */
	private void seguirConOnCreate() {

		isRunning = true;

		broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without the COMUNICACION extra are ignored.
				if (intent != null && intent.getStringExtra("COMUNICACION") != null) {

					String message = intent.getStringExtra("COMUNICACION");
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

				}
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter(ACTION_NAME));

		// MODO is set before execute because onPreExecute reads it at once on the UI thread.
		MODO = CONSUL_LINEA;
		new MyAsyncTask().execute();

	}

	/**
	 * From KitKat the location mode setting decides, and a missing setting leaves locationMode at
	 * 0, which equals LOCATION_MODE_OFF, so it reads as off. Earlier versions count location as on
	 * when the allowed-providers list is non-empty.
	 */
	@SuppressLint("InlinedApi")
	public boolean locationServicesEnabled() {
		int locationMode = 0;
		String locationProviders;
		boolean var_respuesta = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			try {
				locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {

			}

			var_respuesta = !(locationMode == Settings.Secure.LOCATION_MODE_OFF);

		} else {

			locationProviders = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			var_respuesta = !TextUtils.isEmpty(locationProviders);

		}

		return var_respuesta;
	}

	/**
	 * Offers to open the system location settings; nothing waits for the user to return, so the
	 * stop search has to be started again afterwards.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setTitle(getResources().getString(R.string.app_name));
		alertDialog.setMessage(getResources().getString(R.string.mensaje_para_usar_esta_opcion_debera_permitir_algun_acceso_a_la_ubicacion));

		alertDialog.setPositiveButton(getResources().getString(R.string.configure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			}
		});

		// show throws when the activity window is no longer valid; the error is only printed.
		try {
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	protected void onDestroy() {

		// The receiver exists only if seguirConOnCreate ran, and unregisterReceiver throws for a
		// receiver that is not registered, so the error is caught.
		try {
			if (broadcastReceiver != null) {
				unregisterReceiver(broadcastReceiver);
			}

		} catch (Exception e) {

		}
		super.onDestroy();
	}



	// Busca en el servidor el pais, la provincia y la ciudad detectados y obtiene la configuracion del usuario
	private boolean ubicarAplicacionEnCiudad() {
		// Every level follows one pattern: up to three loads one second apart until one returns 0,
		// then a scan of the loaded list for the first name containing the upper-cased detected
		// name, whose code feeds the next level. A failed level returns false, and an exception
		// inside a load returns false at once.
		int proceso = 1;
		int i;

		int j;
		int l;

		// Example: a first load returning 1 waits one second, a second returning 0 breaks, so the
		// third try never runs.
		for (i = 0; i < 3; i++) {

			try {
				proceso = this.cargarRecursoPais();
				if (proceso == 0) {
					break;
				} else {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				return false;
			}
		}

		if (proceso == 0) {
			proceso = 1;
			String codPais = null;
			i = 0;
			for (Pais Paises : arrayList_Pais) {

				// Matching is containment, not equality: a detected name that is part of a longer
				// listed name also matches, and list order decides which one wins.
				if (Paises.get_nombrePais().contains(this.pais.toUpperCase())) {
					codPais = String.valueOf(Paises.get_codigo());
					proceso = 0;
					break;
				}
				i += 1;
			}

			if (proceso == 0) {
				proceso = 1;

				for (j = 0; j < 3; j++) {
					try {
						proceso = this.cargarRecursoProvincia(codPais);
						if (proceso == 0) {
							break;
						} else {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						return false;
					}
				}

				if (proceso == 0) {
					proceso = 1;
					String codProvincia = null;
					j = 0;
					for (Provincia Provincias : arrayList_Provincia) {

						if (Provincias.get_nombreProvincia().contains(
								this.provincia.toUpperCase())) {
							codProvincia = String.valueOf(Provincias
									.get_codigo());
							proceso = 0;
							break;
						}
						j += 1;
					}

					if (proceso == 0) {
						proceso = 1;

						for (int k = 0; k < 3; k++) {
							try {
								proceso = this
										.cargarRecursoCiudad(codProvincia);
								if (proceso == 0) {
									break;
								} else {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
								}
							} catch (Exception e) {
								return false;
							}
						}

						if (proceso == 0) {
							proceso = 1;
							String codCiudad = null;
							for (Ciudad Ciudades : arrayList_Ciudad) {

								if (Ciudades.get_nombreCiudad().contains(
										this.ciudad.toUpperCase())) {
									codCiudad = String.valueOf(Ciudades
											.get_codigo());
									proceso = 0;
									break;
								}
								j += 1;
							}

							if (proceso == 0) {
								proceso = 1;
								// On success NUEVO becomes true, and the stored lines and
								// favourites plus the static group, stop and line lists are
								// emptied before true is returned.
								for (l = 0; l < 3; l++) {
									try {
										proceso = this
												.RecuperarUserId(codCiudad);

										if (proceso == 0) {
											Util.SavePreferences("NUEVO",
													"true", mContext);

											this.manager = DatabaseManager
													.getInstance();
											manager.eliminarLineas();
											manager.eliminarFavoritos();

											if (arrayList_GrupoLinea != null) {
												arrayList_GrupoLinea.clear();
											}
											if (arrayList_Paradas != null) {
												arrayList_Paradas.clear();
											}
											if (arrayList_Lineas != null) {
												arrayList_Lineas.clear();
											}
											break;
										} else {
											try {
												Thread.sleep(1000);
											} catch (Exception e) {
											}
										}
									} catch (Exception e) {

										return false;

									}
								}

								if (proceso == 0) {

									return true;

								} else {

									return false;

								}

							} else {

								return false;

							}

						} else {

							return false;

						}

					} else {

						return false;

					}

				} else {

					return false;

				}

			} else {

				return false;

			}

		} else {

			return false;

		}

	}

	/**
	 * Asks for the Paises server function; names and values travel as parallel vectors, so every
	 * addElement on one needs its partner on the other. ProcesaRecursos reads the reply with kind
	 * 5, and its status, 0 for success as the caller treats it, is returned.
	 */
	private int cargarRecursoPais() {
		Vector<String> nombrePais = new Vector<String>();
		Vector<String> contenidoPais = new Vector<String>();

		nombrePais.addElement("funcion");
		contenidoPais.addElement("Paises");
		String resultadoPais = Controlador.comunicacionConServidor(
				nombrePais, contenidoPais);
		int proceso = ProcesaRecursos.procesarRecurso(resultadoPais, 5, mContext);
		return proceso;
	}

	/**
	 * Same request shape, with codigoPais added before funcion; the reply is read with kind 6.
	 */
	private int cargarRecursoProvincia(String codigoPais) {

		Vector<String> nombreProvincia = new Vector<String>();
		Vector<String> contenidoProvincia = new Vector<String>();

		nombreProvincia.addElement("codigoPais");
		contenidoProvincia.addElement(codigoPais);
		nombreProvincia.addElement("funcion");
		contenidoProvincia.addElement("Provincias");
		String resultadoProvincia = Controlador.comunicacionConServidor(nombreProvincia, contenidoProvincia);
		int proceso = ProcesaRecursos.procesarRecurso(resultadoProvincia, 6, mContext);
		return proceso;
	}

	private int cargarRecursoCiudad(String codigoProvincia) {
		Vector<String> nombreCiudad = new Vector<String>();
		Vector<String> contenidoCiudad = new Vector<String>();

		nombreCiudad.addElement("funcion");
		contenidoCiudad.addElement("Ciudades");
		nombreCiudad.addElement("codigoProvincia");
		contenidoCiudad.addElement(codigoProvincia);
		String resultadoCiudad = Controlador.comunicacionConServidor(nombreCiudad, contenidoCiudad);
		int proceso = ProcesaRecursos.procesarRecurso(resultadoCiudad, 7, mContext);
		return proceso;
	}

	/**
	 * Requests the user configuration for the chosen city; ubicarAplicacionEnCiudad treats 0 as
	 * the end of a successful location setup.
	 */
	private int RecuperarUserId(String codigoCiudad) {
		Vector<String> nombre = new Vector<String>();
		Vector<String> contenido = new Vector<String>();
		nombre.addElement("codigoCiudad");
		contenido.addElement(codigoCiudad);
		nombre.addElement("funcion");
		contenido.addElement("ConfiguracionUsuario");

		String resultado = Controlador.comunicacionConServidor(nombre, contenido);

		int proceso = ProcesaRecursos.procesarRecurso(resultado, 8, mContext);

		return proceso;
	}

	/**
	 * Asks the server for stops near lat and lon for the stored user id; returns -1 unless the
	 * reply starts with 0|, in which case the status from ProcesaRecursos is returned.
	 * arrayList_ParadasCercanas is replaced with an empty list first, even when the call then
	 * fails.
	 */
	public int obtenerParadasCercanas(String lat, String lon) {

		int proceso = -1;

		arrayList_ParadasCercanas = new ArrayList<ParadaCercana>();

		// KEY_USERID is saved in cargarPantalla; an empty string is sent when it was never saved.
		String userId = Util.LoadPreferences("KEY_USERID","",mContext);
		Vector<String> nombre = new Vector<String>();
		Vector<String> contenido = new Vector<String>();

		nombre.addElement("funcion");
		contenido.addElement("paradasCercanas");
		nombre.addElement("userId");
		contenido.addElement(userId);
		nombre.addElement("latitud");

		contenido.addElement(lat);
		nombre.addElement("longitud");
		contenido.addElement(lon);

		try {
			String resultado = Controlador
					.comunicacionConServidor(nombre,
							contenido);

			// A reply shorter than two characters makes substring throw, and a null reply throws
			// too; both land in the catch and leave -1.
			if (resultado.substring(0, 2).equals("0|")) {

				proceso = ProcesaRecursos.procesarRecurso(resultado, 12, mContext);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return proceso;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.viewExit();
	}

	/**
	 * Runs the work chosen by MODO: CONSUL_LINEA refreshes the stored lines, UBICANDO_APLICACION
	 * resolves the location on the server into isUbicExitosa. The screen is held with
	 * fijarPantalla in onPreExecute until liberarPantalla in onPostExecute.
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog mProgressDialog;
		List<Linea> misLineas = new ArrayList<Linea>();
		int prueba = 0;

		@Override
		protected void onPreExecute() {
			fijarPantalla();

			switch (MODO) {

				case CONSUL_LINEA:

					Log.d("BRUNO","inicio por preexecute  MyAsyncTask");

					mProgressDialog = ProgressDialog.show(Main.this, getResources()
							.getString(R.string.app_name),
							getResources().getString(R.string.actualizando_lineas));
					break;

				case UBICANDO_APLICACION:

					mProgressDialog = ProgressDialog.show(Main.this, getResources()
							.getString(R.string.app_name),
							getResources().getString(R.string.ubicando_aplicacion));
					break;

			}

			Log.d("BRUNO","fin por preexecute  MyAsyncTask");
		}

		@Override
		protected Void doInBackground(Void... params) {

			switch (MODO) {

				case CONSUL_LINEA:

					try {

						Log.d("BRUNO","inicio por preexecute  MyAsyncTask");

						// Example: Fecha saved 25 hours ago gives 90000000 ms, more than
						// DAY_IN_MILLIS of 86400000, so the lines are fetched; with no stored
						// Fecha the default 120000 lets the first run through at once.
						long dia = DateUtils.DAY_IN_MILLIS;
						long tiempo = System.currentTimeMillis();

						SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
						long fecha = misPreferencias.getLong("Fecha", 120000);

						long resultado = tiempo - fecha;

						// Las lineas se actualizan como maximo una vez por dia
						if (resultado > dia) {

							getSharedPreferences("datos", Context.MODE_PRIVATE);

							misLineas = ServicioWebSoap.SWRecuperarLineas();

							if (misLineas != null && misLineas.size() > 0) {

								// A first item with code -1 is treated as a message: the stored
								// lines are deleted and its description is shown, and Fecha is not
								// updated, so the next run tries again.
								if (misLineas.get(0).get_codigo() == -1) {

									manager = DatabaseManager.getInstance();
									manager.eliminarLineas();

									// Toasts have to be shown on the UI thread, hence
									// runOnUiThread from inside doInBackground.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Main.this, misLineas.get(0).get_descripcion(), Toast.LENGTH_LONG).show();
										}
									});


								} else {


									// The table is emptied before the new lines are inserted, and
									// Fecha is written only after every insert, so an exception
									// midway leaves Fecha old and the next run fetches again.
									manager = DatabaseManager.getInstance();
									manager.eliminarLineas();

									for (Linea miLinea : misLineas) {

										manager = DatabaseManager.getInstance();

										DatabaseManager.init(mContext);
										manager.agregarLinea(miLinea);

									}

									SharedPreferences.Editor misfechas = misPreferencias.edit();
									misfechas.putLong("Fecha", tiempo);
									misfechas.commit();


								}
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Main.this, getResources().getString(R.string.reintente_mas_tarde), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				case UBICANDO_APLICACION:
					isUbicExitosa = ubicarAplicacionEnCiudad();
					break;

			}

			Log.d("BRUNO","fin por doInBackground  MyAsyncTask");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			switch (MODO) {
				case CONSUL_LINEA:
					Log.d("BRUNO","inicio por onPostExecute  MyAsyncTask");
					break;
				case UBICANDO_APLICACION:
					Log.d("BRUNO","fin por onPostExecute  MyAsyncTask");
					break;

			}

			// mProgressDialog is created only for the two MODO values handled in onPreExecute.
			mProgressDialog.dismiss();
			liberarPantalla();
		}
	}

	/**
	 * Serializes the whole datosAplicacionMovil store as one map into dts; returns true once
	 * writeObject has finished, and errors while closing are only printed without changing that
	 * result.
	 */
	private boolean saveSharedPreferencesToFile(File dts) {

		boolean res = false;

		ObjectOutputStream salida = null;

		try {

			salida = new ObjectOutputStream(new FileOutputStream(dts));

			SharedPreferences pref = getSharedPreferences(sharedPrefkey, MODE_PRIVATE);

			salida.writeObject(pref.getAll());
			res = true;

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			if (salida != null) {

				try {

					salida.flush();
					salida.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}
		}

		return res;

	}


	/**
	 * Loads stops near the current GPS position through SWRecuperarParadasCercanas, copies each
	 * into the static arrayList_ParadasCercanas, then opens ListaParadasCercanas; on any failure
	 * it shows a toast instead.
	 */
	public class RecuperarParadasCercanas extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		boolean procesado = true;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(Main.this);
			dialog.setIcon(R.drawable.ic_launcher);

			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			// Touch and back do not cancel the dialog by default, but the key listener cancels it
			// on back; returning false still lets the normal key handling run.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
									 KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							dialog.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			});
			fijarPantalla();
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {


			try {

				// A latitude of exactly 0 is taken as no position yet and ends the task with the
				// failure toast.
				if (gps.getLatitude() != 0) {

					// The reply also replaces the static arrayList_Paradas; a null or empty reply
					// counts as a failure.
					arrayList_Paradas = ServicioWebSoap.SWRecuperarParadasCercanas(String.valueOf(gps.getLatitude()), String.valueOf(gps.getLongitude()));
					if (arrayList_Paradas != null && arrayList_Paradas.size() > 0) {
						arrayList_ParadasCercanas = new ArrayList<ParadaCercana>();
						for (Parada parada : arrayList_Paradas) {


							// Each stop keeps its identifier, description and street name, and the
							// fourth field is left empty.
							ParadaCercana paradaNueva = new ParadaCercana(parada.get_identificador(), parada.get_descripcion(), parada.get_nombreCalle(), "");

							arrayList_ParadasCercanas.add(paradaNueva);

						}
					} else {
						procesado = false;
					}

				} else {
					procesado = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				procesado = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!procesado) {
				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(Main.this, ListaParadasCercanas.class);
				try {
					// Position precision and GPS state travel as extras; if reading them throws,
					// the screen still opens without them.
					intent.putExtra("precision", gps.getPrecision());
					intent.putExtra("isGPSEnable", gps.getIsGPSEnable());
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(intent);

			}

			dialog.dismiss();
			liberarPantalla();

		}

	}

	/**
	 * Same flow as RecuperarParadasCercanas but through obtenerParadasCercanas, with the decimal
	 * point in each coordinate turned into a comma, so 12.5 is sent as 12,5.
	 */
	public class TareaSegundoPlanoParadasCercanas extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		/**
		 * proceso starts at 0, so opening the list needs both a 0 status from the server and
		 * procesado still true; with no position procesado turns false and the toast shows.
		 */
		int proceso = 0;
		boolean procesado = true;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(Main.this);
			dialog.setIcon(R.drawable.ic_launcher);

			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							dialog.cancel();
						} catch (Exception e) {
						}
					}
					return false;
				}
			});
			fijarPantalla();
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				if (gps.getLatitude() != 0) {

					proceso = obtenerParadasCercanas(String.valueOf(gps.getLatitude()).replace(".", ","),
							String.valueOf(gps.getLongitude()).replace(".", ","));

				} else {
					procesado = false;
				}

			} catch (Exception e) {
				procesado = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (proceso == 0) {

				if (procesado) {

					Intent intent = new Intent(Main.this, ListaParadasCercanas.class);

					try {

						intent.putExtra("precision", gps.getPrecision());
						intent.putExtra("isGPSEnable", gps.getIsGPSEnable());

					} catch (Exception e) {

						e.printStackTrace();

					}

					startActivity(intent);

				} else {

					Toast.makeText(mContext,R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();

				}

			} else {

				Toast.makeText(mContext, R.string.mensajenopodemosrecuperarlainformacion, Toast.LENGTH_SHORT).show();
			}

			dialog.dismiss();
			liberarPantalla();
		}

	}

	// Ordena las lineas numericas de menor a mayor y luego agrega las alfanumericas
	public ArrayList<Linea> ordenarLineas(ArrayList<Linea> lineas) {
		return Ordenar.ordenarLineas(lineas);
	}

	/**
	 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a voice-search icon; the
	 * method is static, so mContext must already be set by onCreate. Whether the icon appears
	 * depends on the launcher accepting that broadcast.
	 */
	public static void crearAtajoBusqVoz() {

		Intent shortcutIntent = new Intent(mContext.getApplicationContext(), ConsultaPorVoz.class);
		// NEW_TASK with CLEAR_TOP makes the shortcut open ConsultaPorVoz at the root of its task,
		// clearing activities above an existing instance.
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent intent3 = new Intent();
		intent3.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent3.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getResources().getString(R.string.busq_voz_launcher));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher_acceso_voz);
		intent3.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent3.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		try {
			mContext.getApplicationContext().sendBroadcast(intent3);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Downloads the banner when two minutes have passed since the last download, otherwise shows
	 * the cached BANNER text.
	 */
	public void cargadatostareabanner() {

		// 120000 ms is two minutes between banner downloads.
		long intervaloBanner = 120000;
		long tiempo = System.currentTimeMillis();

		SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		long fecha = misPreferencias.getLong("Fechabanner", 120000);

		long resultado = tiempo - fecha;

		// The new time is stored before the task runs, so calls in the next two minutes use the
		// cache even while the download is running or if it fails.
		if (resultado > intervaloBanner) {

			SharedPreferences.Editor editor1 = misPreferencias.edit();
			editor1.putLong("Fechabanner", tiempo);
			editor1.commit();

			new recuperarPublicidadtarea().execute();

		} else {

			String mansajebanner = misPreferencias.getString("BANNER", "bannersindatos");

			// The server text no existe mensaje means there is no banner, so the area is hidden.
			if (mansajebanner.equals("no existe mensaje")) {

				Layoutpublicidad.setVisibility(View.GONE);

			} else {

				Layoutpublicidad.setVisibility(View.VISIBLE);
				txtbanner = (ScrollTextView) findViewById(R.id.txttexto_mensaje);
				txtbanner.startScroll();
				txtbanner.setText(Util.LoadPreferences("BANNER", mansajebanner, mContext));
				txtbanner.resumeScroll();
			}
		}
	}


	/**
	 * Builds one marquee string from every enabled news source and shows it; when nothing was
	 * refreshed, the stored MARKESINA text or the default is shown instead.
	 */
	public class Rss extends AsyncTask<Void, Void, String> {

		private static final String TAG = "MAIN";
		String result = null;
		int is_actualizado = 0;
		String rssFeed = "";

		@Override
		protected String doInBackground(Void... arg0) {

			// Feeds are reloaded at most once a minute unless FechaRss was reset to 0.
			long intervaloRss = DateUtils.MINUTE_IN_MILLIS;
			long tiemporss = System.currentTimeMillis();

			int indice = 0;

			SharedPreferences misPreferencias2 = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
			long fecha = misPreferencias2.getLong("FechaRss", 120000);
			long resultadorss = tiemporss - fecha;

			SharedPreferences prefs = getSharedPreferences("rss", Context.MODE_PRIVATE);
			// The flags are read again here because the dialog may have changed them since
			// cargarPantalla loaded them.
			Clarín = prefs.getBoolean("Clarín", false);
			LaNación = prefs.getBoolean("La Nación", false);
			Infobae = prefs.getBoolean("Infobae", false);
			Página12 = prefs.getBoolean("Página12", false);
			TN = prefs.getBoolean("TN", false);

			// Each enabled source appends its part to rssFeed and stamps FechaRss; a source that
			// throws inside its try adds nothing, and the later sources still run.
			if (resultadorss > intervaloRss) {

				result = null;

				if (Clarín) {

					try {

						feed = reader.load("http://www.clarin.com/rss/lo-ultimo/");

						if (feed != null) {

							List<RSSItem> list = feed.getItems();
							rssFeed = rssFeed + " Noticias RSS Clarín:   ";
							for (RSSItem item : list) {

								rssFeed = rssFeed + item.getTitle() + "  |  ";
								indice = indice + 1;
							}
						}
					} catch (RSSReaderException e) {

						e.printStackTrace();
					}

					// The stamp and is_actualizado sit outside the try, so a Clarín load that
					// failed still counts as updated.
					this.publishProgress();

					SharedPreferences.Editor edit2 = misPreferencias2.edit();
					edit2.putLong("FechaRss", tiemporss);
					edit2.commit();

					is_actualizado = 1;

				}

				if (LaNación) {

					try {

						String contenidonacion = "";

						String str_line;
						URLConnection conexion2;

						// Reads lines from Util.URL_CLIMA_CIUDAD, the address
						// recuperaryGuardarClima also fetches.
						URL url = new URL(Util.URL_CLIMA_CIUDAD);
						List<String> items2 = new ArrayList<String>();
						InputStream in2;

						conexion2 = url.openConnection();
						in2 = conexion2.getInputStream();
						BufferedReader buffer2 = new BufferedReader(new InputStreamReader(in2));

						List<String> items1 = new ArrayList<String>();
						while ((str_line = buffer2.readLine()) != null) {

							str_line = str_line.trim();

							if (str_line.length() != 0) {

								items1.add(str_line);

							}
						}

						arr = items1.toArray(new String[items1.size()]);

						// Quote marks are stripped first, so the declaration test compares against
						// its unquoted form, with encoding=utf-8 in place of the quoted value.
						arr[0] = arr[0].replace("\"", "");


						if(arr[0].contains("?xml version=1.0 encoding=utf-8?")){

							for (int i = 0; i < arr.length; i++) {

								arr[i] = arr[i].replace("\"", "");

								if(arr[i].contains("<content type=xhtml>")){


									// Takes the text between the first and second > of the
									// following line: a line of the form <div ...>Texto<br />
									// yields Texto.
									aux3 = arr[i + 1].split(">");

									arr[i] = aux3[1].replace("<br /", "");

									items2.add(arr[i]);

								}

							}

							// Removing an empty entry moves the next entry into slot j, and that
							// entry is appended in its place.
							for (int j=0; j<items2.size(); j++){

								if(items2.get(j).equals("")){
									items2.remove(items2.get(j));
								}

								contenidonacion = contenidonacion + "  |  " + items2.get(j);
							}

						}

						// Appended even when the declaration did not match, in which case only the
						// label is added.
						rssFeed = rssFeed + " LaNación:  "+contenidonacion;

						SharedPreferences.Editor edit3 = misPreferencias2.edit();
						edit3.putLong("FechaRss", tiemporss);
						edit3.commit();

						is_actualizado = 1;


					} catch (Exception e) {

						e.printStackTrace();

					}
				}

				if (Infobae) {

					try {

						String str_line;
						URLConnection conexion2;
						String contenidoinfo ="";

						// The channel title starts contenidoinfo, each line after a CDATA opener
						// contributes its text with simple tags removed, and entries holding the
						// closing description mark are dropped below.
						URL url = new URL("http://cdn01.ib.infobae.com/adjuntos/162/rss/Infobae.xml");
						List<String> items2 = new ArrayList<String>();
						InputStream in2;

						conexion2 = url.openConnection();
						in2 = conexion2.getInputStream();
						BufferedReader buffer2 = new BufferedReader(new InputStreamReader(in2));

						List<String> items1 = new ArrayList<String>();
						while ((str_line = buffer2.readLine()) != null) {

							str_line = str_line.trim();

							if (str_line.length() != 0) {

								items1.add(str_line);

							}
						}

						arr = items1.toArray(new String[items1.size()]);

						arr[0] = arr[0].replace("\"", "");

						if(arr[0].contains("?xml version=1.0 encoding=utf-8?")){

							for (int i = 0; i < arr.length; i++) {

								if(arr[i].contains("<channel>")){

									if(arr[i + 1].contains("<title>")){

										String titulo = arr[i + 1].replace("<title>","");

										auxRuta = titulo.split("</title>");

										contenidoinfo = auxRuta[0];

									}

								}

								if(arr[i].contains("<![CDATA[")){

									items2.add(arr[i + 1].replace("<b>","").replace("</b>","").replace("</p>","").replace("<p>","").replace("<p>","").replace("<div>","").replace("</div>",""));

								}

							}

							for (int j=0; j<items2.size(); j++){

								if(items2.get(j).contains("]]></description>")){

									items2.remove(items2.get(j));

								}

								contenidoinfo = contenidoinfo + " | " + items2.get(j);

							}
						}

						rssFeed = rssFeed + contenidoinfo;

						SharedPreferences.Editor edit3 = misPreferencias2.edit();
						edit3.putLong("FechaRss", tiemporss);
						edit3.commit();
						is_actualizado = 1;

					} catch (Exception e) {

						e.printStackTrace();

					}
				}

				if (Página12) {

					try {

						String str_line;
						URLConnection conexion2;
						String contenidopagina12 = "";

						URL url = new URL("http://m.pagina12.com.ar/diario/rss/ultimas_noticias.xml");

						List<String> items2 = new ArrayList<String>();
						InputStream in2;

						conexion2 = url.openConnection();
						in2 = conexion2.getInputStream();
						BufferedReader buffer2 = new BufferedReader(new InputStreamReader(in2));

						List<String> items1 = new ArrayList<String>();
						while ((str_line = buffer2.readLine()) != null) {

							str_line = str_line.trim();

							if (str_line.length() != 0) {

								items1.add(str_line);

							}
						}

						arr = items1.toArray(new String[items1.size()]);

						arr[0] = arr[0].replace("\"", "");

						// Only a reply whose first line, unquoted, holds the ISO-8859-1
						// declaration is parsed, and only then are FechaRss and is_actualizado
						// set.
						if(arr[0].contains("<?xml version=1.0 encoding=ISO-8859-1?>")){

							for (int i = 0; i < arr.length; i++) {

								if(!arr[i].contains("<copyright>")){
									if(arr[i].contains("<![CDATA[")){
										// The line two below each CDATA opener is cleaned;
										// semicolons go first, so an entity such as &oacute;
										// becomes &oacute and is then replaced by the plain
										// letter.
										items2.add
												(
														arr[i + 2].replace
																(
																		"<p>", "").replace("</p>", "").replace(";", "").replace("&oacute","o")
																.replace("&iacute", "i").replace("&ntilde", "ñ").replace("&aacute", "a")
																.replace("&eacute", "e").replace("&uacute", "u").replace("&ordf", "ª")
																.replace("<em>", "").replace("</em>", "").replace("<br />", "").replace("&quot", "")
																.replace("<p class=margen0>", "").replace("<strong>", "").replace("</strong>", ""
																)
												);
									}
								}

							}

							for (int j=0; j<items2.size(); j++){

								contenidopagina12 = contenidopagina12 + " | " + items2.get(j);
							}
							rssFeed = rssFeed + " Pagina/12:  "+contenidopagina12;

							SharedPreferences.Editor edit3 = misPreferencias2.edit();
							edit3.putLong("FechaRss", tiemporss);
							edit3.commit();

							is_actualizado = 1;

						}

					} catch (Exception e) {

						e.printStackTrace();

					}
				}
				// Same pattern as Clarín: titles joined with |, and the stamp is written even when
				// loading failed.
				if (TN) {
					try {
						feed = reader.load("http://tn.com.ar/rss.xml");

						if (feed != null) {
							List<RSSItem> list = feed.getItems();
							indice=0;
							rssFeed = rssFeed + " Noticias RSS TN:   ";
							for (RSSItem item : list) {

								rssFeed = rssFeed + item.getTitle() + "  |  ";
								indice = indice + 1;
							}
						}
					} catch (RSSReaderException e) {
						e.printStackTrace();
					}
					publishProgress();

					SharedPreferences.Editor edit2 = misPreferencias2.edit();
					edit2.putLong("FechaRss", tiemporss);
					edit2.commit();

					is_actualizado = 1;
				}
			} else {

				is_actualizado = 0;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// An update that produced an empty rssFeed changes nothing on screen; a non-empty one
			// is saved as MARKESINA and shown.
			if (is_actualizado == 1) {
				if (rssFeed.length() > 0) {
					Util.SavePreferences("MARKESINA", rssFeed, mContext);
					txtMarkesina.startScroll();
					txtMarkesina.setText(rssFeed);
					txtMarkesina.resumeScroll();

				}
			} else {

				txtMarkesina.startScroll();
				txtMarkesina.setText(Util.LoadPreferences("MARKESINA", mContext.getResources().getString(R.string.markesina_default), mContext));
				txtMarkesina.resumeScroll();
			}

		}
	}

	public class TareaSegundoPlanoRecuperarClima extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// 10800000 ms is three hours between weather downloads; a stored time of 0 lets the
			// first run through at once.
			long esperaentreconsulta = 10800000;
			try {

				long horaActual = System.currentTimeMillis();

				SharedPreferences misPreferencias1 = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
				ultimahoraconsulta = misPreferencias1.getLong("ULTIMAHORACONSULTA", 0);

				long tiempotransultimaconsulta = horaActual - ultimahoraconsulta;

				if (tiempotransultimaconsulta > esperaentreconsulta) {

					// The timestamp advances only on success, so a failed download is tried again
					// on the next run.
					boolean ok = recuperaryGuardarClima();

					if(ok){

						guardarShareUltimaHoraRecuperada();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				// The weather row is shown whether or not new data arrived, and ultimahoraconsulta
				// is reloaded from the store.
				mostrarVisibilidadlayoutClima();

				SharedPreferences misPreferencias = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
				ultimahoraconsulta = misPreferencias.getLong("ULTIMAHORACONSULTA", 0);

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

		}
	}





	/**
	 * Downloads banner messages, saves each message and its expiry through SharedPreference, and
	 * passes the last pair to mostrarMensajeBanner.
	 */
	public class recuperarPublicidadtarea extends AsyncTask<Void, Void, Void> {

		Date date = null;
		String mensajeBanner = "";
		String fDesde = "";
		String fHasta = "";
		String fecha1 = "";
		String fechaHoraCaducidad = "";

		/**
		 * Initialised when the task object is created, so mContext must be set by then.
		 */
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				datospublicidad = ServicioWebSoap.SWRecuperarDatosPublicidad("260");

				// Every entry overwrites the same fields, so the last entry in the list wins; an
				// empty list leaves both strings empty and mostrarMensajeBanner does nothing.
				for (int i = 0; i < datospublicidad.size(); i++) {

					mensajeBanner = datospublicidad.get(i).getMensaje();


					fechaHoraCaducidad = datospublicidad.get(i).getFechaHoraHasta();

					instancesPreference.insertarMensajeBanner(mContext, mensajeBanner);
					instancesPreference.insertarFechaCaducidadBanner(mContext, fechaHoraCaducidad);


				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mostrarMensajeBanner(mensajeBanner, fechaHoraCaducidad);
		}
	}

	/**
	 * Hides or shows the banner area from the message and its expiry time; an empty message or
	 * expiry leaves the area as it is.
	 */
	private void mostrarMensajeBanner(String mensajeshare, String fechahorahasta) {

		try {

			if (!mensajeshare.equals("") && !fechahorahasta.equals("")) {

				if (mensajeshare.equals("no existe mensaje")) {

					Layoutpublicidad.setVisibility(View.GONE);

				} else {

					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

					Date convertedDatefechahasta = null;
					try {
						// The parsed value is replaced below by a date built by hand, so a parse
						// failure is only printed.
						convertedDatefechahasta = df.parse(fechahorahasta);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					Calendar cal = Calendar.getInstance();
					Date fechaDesde = new Date();

					fechaDesde = cal.getTime();


					// A value like dd/mm/yyyy 03:15:00 p.m. loses p.m and dots and has colons
					// turned into slashes, giving dd/mm/yyyy 03/15/00; the space split gives date
					// and time, and each is split on slashes.
					fechahorahasta = fechahorahasta.replace("p.m", "");
					fechahorahasta = fechahorahasta.replace(".", "");
					fechahorahasta = fechahorahasta.replace(":", "/");

					String[] array = fechahorahasta.split(" ");

					String broadcast_dt1 = array[0];
					String broadcast_dt = array[1];

					array = broadcast_dt.split("/");
					String[] array1 = broadcast_dt1.split("/");
					int dia = Integer.parseInt(array1[0]);
					int mes = Integer.parseInt(array1[1]);
					int año = Integer.parseInt(array1[2]);
					int hs = Integer.parseInt(array[0]);
					int minutos = Integer.parseInt(array[1]);
					int segundos = Integer.parseInt(array[2]);

					cal.set(Calendar.YEAR, año);
					cal.set(Calendar.MONTH, mes - 1);
					cal.set(Calendar.DAY_OF_MONTH, dia);
					// Calendar.HOUR is the 12-hour field, so the AM or PM half comes from cal,
					// which still holds the current time.
					cal.set(Calendar.HOUR, hs);
					cal.set(Calendar.MINUTE, minutos);
					cal.set(Calendar.SECOND, segundos);

					convertedDatefechahasta = cal.getTime();

					// The banner is hidden once its expiry time has come; until then it is shown.
					if (!fechaDesde.before(convertedDatefechahasta)) {

						Layoutpublicidad.setVisibility(View.GONE);

					} else {

						Layoutpublicidad.setVisibility(View.VISIBLE);
						txtbanner = (ScrollTextView) findViewById(R.id.txttexto_mensaje);
						txtbanner.startScroll();
						// The text shown is read again through Util.LoadPreferences, with the
						// downloaded message as its default.
						txtbanner.setText(Util.LoadPreferences("BANNER", mensajeshare, mContext));
						txtbanner.resumeScroll();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}


}
