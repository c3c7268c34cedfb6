/*
 * Shows bus arrival predictions for a stop chosen elsewhere in the app. It reads the stop, line
 * and arrival list from static fields of Main (paradatmp, seleccion_codigoLinea,
 * seleccion_descripcionLinea, ListadoS) and the first texts from the launching intent's extras.
 * Buttons let the user share the shown text, save the stop as a favorite (which then offers a
 * home-screen shortcut), refresh the predictions and stop speech. A refresh runs one of two
 * AsyncTasks: NextBondiRecuperarArribos for a fixed set of line descriptions, which parses a plain
 * HTTP reply, or TareaSegundoPlano for the rest, which waits out a delay and calls the SOAP
 * service. Both tasks rebuild Main.ListadoS, which is shared with the rest of the app, and then
 * write their result into the arrival TextView.
 */
package lorverio.cuandollega.corrientes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Favoritos;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Activity whose layout and buttons depend on the "proceso" extra. Its refresh tasks are inner
 * classes so they can reach its views and fields directly.
 */
@SuppressLint("NewApi")
public class InfoArriboParada extends FragmentActivity {
	
	/**
	 * title and arribo start as the "textoParada" and "textoArribo" extras; arribo is replaced by
	 * the text built after a successful SOAP refresh.
	 */
	private String title,arribo;
	/**
	 * Mode taken from the "proceso" extra; the switch at the end of onCreate uses it to choose
	 * which buttons are shown and where.
	 */
	private int proceso;
	private Context mContext;
	/**
	 * Static, so every instance of the activity uses the same DatabaseManager reference; it is set
	 * again in onCreate and in the favorites dialog.
	 */
	private static DatabaseManager manager;
	private Util utilman;
	private TextView infoArriboTitle, infoArriboText;
	boolean viene_parada_cercana, viene_favoritos, viene_linea_parada;
	private ImageButton imb_com, imb_actualizar = null;
	private ProgressBar pb_cargando = null;
	private ImageButton imb_fav, imb_sonido = null;
	private int codigo;
	private static Intent intentBro;
	/**
	 * Last favorite name typed in the dialog, already trimmed and upper-cased;
	 * agregarAccesoDirecto reads it later as the shortcut label and as a bundle extra.
	 */
	private static String nombreFav = "";
	public static Dialog customDialog, customDialogNombre;
	/**
	 * Scratch lists for the HTTP task. It clears all three, but only linea is used, to hold the
	 * cleaned first line of the reply.
	 */
	List<String> linea = new ArrayList<String>();
	List<String> listaid = new ArrayList<String>();
	List<String> listalinea = new ArrayList<String>();
	private String descripcion;
	String lineatexto;
	private TextToSpeech tts;
	private StringBuilder msjArriboAcualizado = null;
	/**
	 * Holds at most the first arrival. The same list object is given to TapFragmentManager, so
	 * later clear and add calls change what the adapter sees.
	 */
	private List<ProximoArribo> primerosArribosXbandera = new ArrayList<ProximoArribo>();

	private ViewPager mPager;
	private TapFragmentManager fragmentManger;
	private ActionBar actionBar;
	private Toolbar mToolbar;
	/**
	 * Line code sent as the first query parameter by NextBondiRecuperarArribos. It is -1 when the
	 * extra is absent and then falls back to Main.seleccion_codigoLinea.
	 */
	int coidgolinea_favorito = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_parada);

		initToolbar();

		mContext = getApplicationContext();

		// init must run before getInstance so the singleton has a context to open the database
		// with.
		DatabaseManager.init(mContext);
		manager = DatabaseManager.getInstance();
		utilman = Util.getInstanceUtil();

		Intent intent = getIntent();
		infoArriboTitle = (TextView) findViewById(R.id.activity_info_parada_title);
		infoArriboText = (TextView) findViewById(R.id.activity_info_parada_text);
		imb_fav = (ImageButton) findViewById(R.id.activity_info_boton_favoritos);
		imb_com = (ImageButton) findViewById(R.id.activity_info_boton_compartir);
		imb_actualizar = (ImageButton) findViewById(R.id.activity_info_parada_boton_actualizar);
		imb_sonido = (ImageButton) findViewById(R.id.activity_info_parada_bboton_sonido);
		pb_cargando = (ProgressBar) findViewById(R.id.activity_pb_cargando);
		mPager = (ViewPager) findViewById(R.id.pager_pa2);
		
		// Assumes the intent carries extras; getString yields null for a missing key, and that
		// null text is shown as is.
		Bundle bundle = intent.getExtras();		
		title = bundle.getString("textoParada");
		arribo = bundle.getString("textoArribo");
		proceso = bundle.getInt("proceso");
		viene_parada_cercana = intent.getBooleanExtra("viene_parada_cercana",
				false);
		// -1 is the sentinel for "not launched from a favorite", so the line currently selected in
		// Main is used instead.
		coidgolinea_favorito = bundle.getInt("VIENE_FAVORITO_CODIGOLINEA", -1);
		if(coidgolinea_favorito == -1)
			coidgolinea_favorito = Main.seleccion_codigoLinea; 
		infoArriboTitle.setText(title);		
		infoArriboText.setText(arribo);
		
		if (primerosArribosXbandera.size() > 0)
			primerosArribosXbandera.clear();
		// The first arrival is copied and the rating prompt is counted only when Main already
		// holds arrivals.
		if(Main.ListadoS != null && Main.ListadoS.size() > 0){
			primerosArribosXbandera.add(Main.ListadoS.get(0));
			SharedPreferences prefs = mContext.getSharedPreferences(
					"MisPreferencias", Context.MODE_PRIVATE);
			boolean yaValoreApp = prefs.getBoolean("isValorado", false);
			int cantidadAvisoValorarApp = prefs.getInt("cuentaParaValorar", 0);
			
			// The prompt appears once the visit counter has reached Util.CANT_OK_VALORAR_APP and
			// the app is not yet marked as rated. Showing the prompt does not change the counter,
			// and "Ahora no" only closes the dialog. So after the threshold is reached the prompt
			// returns on every such visit until the user accepts.
			if (!yaValoreApp
					&& cantidadAvisoValorarApp >= Util.CANT_OK_VALORAR_APP) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						InfoArriboParada.this);
				builder.setMessage(R.string.titulo_valoracion)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(
								getResources().getString(R.string.app_name))
						.setCancelable(false)
						.setPositiveButton("Aceptar, ir a Google Play",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();

										// ir a google play y marcar como
										// valorada.
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(Util.URL_VALORAR_APP)));

										Toast.makeText(InfoArriboParada.this.mContext,
												R.string.gracias_valoracion,
												Toast.LENGTH_SHORT).show();
										// guardar en app
										SharedPreferences prefs = mContext
												.getSharedPreferences(
														"MisPreferencias",
														Context.MODE_PRIVATE);
										// commit writes synchronously, so isValorado is stored
										// before this handler returns and later visits skip the
										// prompt.
										SharedPreferences.Editor editor = prefs
												.edit();
										editor.putBoolean("isValorado", true);
										editor.commit();
									}
								})
						.setNegativeButton("Ahora no",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				builder.create().show();

			} else {
				// Example: with the counter stored at 0, each visit with arrivals adds 1. When the
				// counter equals the threshold, the next visit shows the prompt instead of
				// counting.
				++cantidadAvisoValorarApp;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("cuentaParaValorar", cantidadAvisoValorarApp);
				editor.commit();
			}
		}
		
		// The adapter is built over the shared first-arrival list, but this method never sets it
		// on mPager, and the pager is hidden.
		fragmentManger = new TapFragmentManager(getSupportFragmentManager(),
				primerosArribosXbandera);

		mPager.setVisibility(View.GONE);

		//compartir
		imb_com.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// detiene todo tipo de reproduccion de tarea en segundo plano
				try {
					// Stops any speech started from the favorites list before leaving for the
					// share chooser.
					ListaFavoritos.silenciar();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				String shareBody = infoArriboText.getText().toString();
				String title = infoArriboTitle.getText().toString();
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The shared text is the stop title, a newline, then the arrival text currently on
				// screen. Later refreshes change this text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + shareBody);
				sendIntent.setType("text/plain");
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Intent i = Intent.createChooser(sendIntent,
						getResources().getString(R.string.seleccione_aplicacion));
				// The flag is also put on the chooser intent because that is the one actually
				// started.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});

		imb_fav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mode 1 adds a new favorite, so no existing Favoritos is passed.
				dialogAgregarNombre(InfoArriboParada.this, 1, null).show();
			}

		});

		imb_actualizar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String identificadorParada_param = Main.paradatmp.get_identificador();
				String descripcionLinea_param = Main.seleccion_descripcionLinea;
				// detiene todo tipo de reproduccion de tarea en segundo plano
				ListaFavoritos.silenciar();
				// The remaining wait is computed from preferences before the branch, but only
				// TareaSegundoPlano uses it; the other service is queried at once.
				long tiempoRestanteParaConsultar = Util
						.tiempoRestanteParaConsultar(mContext);
				// estas lineas se consultan a un servicio distinto
				if(descripcionLinea_param.equals("110B") ||
						descripcionLinea_param.equals("110A") ||
						descripcionLinea_param.equals("101B") ||
						descripcionLinea_param.equals("101C") ||
						descripcionLinea_param.equals("GRANJA") ||
						descripcionLinea_param.equals("RIACHUELO 2") ||
						descripcionLinea_param.equals("SAN CAYETANO")){
					codigo = Main.paradatmp.get_codigo();
					new NextBondiRecuperarArribos().execute();
				}else{	
					new TareaSegundoPlano(tiempoRestanteParaConsultar)
							.execute();
				}

			}

		});

		imb_sonido.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is switched to "off" on every tap. The engine is shut down only if it
				// is speaking at that moment.
				imb_sonido.setImageResource(R.drawable.sonido_off_60);

				if (tts != null && tts.isSpeaking()) {
					tts.shutdown();
					tts = null;
				}

			}

		});

		// -2 hides favorite, share and refresh. 1 hides favorite and moves the spinner and refresh
		// button to the parent's left edge. 4 does the same as 1, also speaks the "msjVoz" extra
		// and shows the sound button. Any other value keeps the layout as inflated.
		switch (proceso) {
		case -2:
			imb_fav.setVisibility(View.GONE);
			imb_com.setVisibility(View.GONE);
			imb_actualizar.setVisibility(View.GONE);

			break;
		case 1:
			imb_fav.setVisibility(View.GONE);
			RelativeLayout.LayoutParams paramsCargando = (RelativeLayout.LayoutParams) pb_cargando
					.getLayoutParams();
			paramsCargando.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			pb_cargando.setLayoutParams(paramsCargando);
			RelativeLayout.LayoutParams paramsActualizar = (RelativeLayout.LayoutParams) imb_actualizar
					.getLayoutParams();
			paramsActualizar.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			imb_actualizar.setLayoutParams(paramsActualizar);

			break;
		case 4:
			String msjVoz = bundle.getString("msjVoz");
			reproducirMensaje(msjVoz);

			imb_fav.setVisibility(View.GONE);
			RelativeLayout.LayoutParams paramsCargandoVoz = (RelativeLayout.LayoutParams) pb_cargando
					.getLayoutParams();
			paramsCargandoVoz.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			pb_cargando.setLayoutParams(paramsCargandoVoz);
			RelativeLayout.LayoutParams paramsActualizarVoz = (RelativeLayout.LayoutParams) imb_actualizar
					.getLayoutParams();
			paramsActualizarVoz.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			imb_actualizar.setLayoutParams(paramsActualizarVoz);
			imb_sonido.setVisibility(View.VISIBLE);

			break;

		}

	}// ----------------oncreate terminado-----------------------

	/**
	 * Asks whether to create a home-screen shortcut for the current stop. Both answers finish the
	 * activity, so this is the last step after a favorite is saved.
	 */
	public void agregarAccesoDirecto(final Context context) {
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(context);
		dialogo1.setIcon(R.drawable.ic_launcher);
		dialogo1.setTitle(context.getResources().getString(R.string.app_name));
		dialogo1.setMessage(context.getResources().getString(
				R.string.crear_acceso_directo));
		dialogo1.setCancelable(false);

		dialogo1.setPositiveButton(R.string.si,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						String identificadorParada_param = Main.paradatmp
								.get_identificador();
						String descripcioLinea_param = Main.seleccion_descripcionLinea;
						String calle = Main.paradatmp.get_nombreCalle();
						String interseccion = Main.paradatmp
								.get_interseccionCalle();

						Intent shortcutIntent = new Intent(context
								.getApplicationContext(), AccesoDirecto.class);
						shortcutIntent
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						shortcutIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// The stored user id, or an empty string, goes into the shortcut so
						// AccesoDirecto receives it.
						String userId = Util.LoadPreferences("KEY_USERID", "",
								mContext);
						Bundle b = new Bundle();
						b.putString("nombreFav", nombreFav);
						b.putString("id", identificadorParada_param);
						b.putString("linea", descripcioLinea_param);
						b.putString("userId", userId);
						// The grouped line code is looked up in the database from the line
						// description, not taken from the stop.
						b.putInt("codigoLineaGrupo", manager.recuperarCodLineaPorDescripcion(descripcioLinea_param));
						
						// Street and intersection are added only when both are non-empty;
						// otherwise neither key is present in the shortcut extras.
						if (calle.length() > 0 && interseccion.length() > 0) {
							b.putString("calle", calle);
							b.putString("interseccion", interseccion);
						}

						// ACTION_MAIN with NEW_TASK and CLEAR_TOP lets the launcher start
						// AccesoDirecto directly from the home screen.
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						shortcutIntent.putExtras(b);
						Intent intent = new Intent();
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
								shortcutIntent);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nombreFav);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource
										.fromContext(context,
												R.drawable.ic_launcher_acc_directo));
						// Uses the launcher's INSTALL_SHORTCUT broadcast, carrying the target
						// intent, label and icon resource as extras.
						intent
								.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

						// The activity finishes before the broadcast; sending through the
						// application context means the broadcast does not depend on the finishing
						// activity.
						finish();
						try {
						context.getApplicationContext().sendBroadcast(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		dialogo1.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						finish();
					}
				});
		dialogo1.show();

	}

	/**
	 * Builds, but does not show, the favorite-name dialog and stores it in the static
	 * customDialogNombre. With proceso 2 the field is prefilled from f, so f must then be
	 * non-null.
	 */
	public Dialog dialogAgregarNombre(final Context context, final int proceso,
			final Favoritos f) {
		customDialogNombre = new Dialog(context);
		customDialogNombre.setContentView(R.layout.dialog_nombre_favorito);
		customDialogNombre.setTitle(context.getResources().getString(
				R.string.title_dialog_agregar_nombre));

		final EditText txt_nombre = (EditText) customDialogNombre
				.findViewById(R.id.editText1);
		// A single-line field with its own scroller and movement method lets long names scroll
		// inside the box.
		txt_nombre.setScroller(new Scroller(context));
		txt_nombre.setMaxLines(1);
		txt_nombre.setSingleLine();
		txt_nombre.setVerticalScrollBarEnabled(true);
		txt_nombre.setMovementMethod(new ScrollingMovementMethod());

		if (proceso == 2)
			txt_nombre.setText(f.get_nombre().toString());

		final Button botAgregar = (Button) customDialogNombre
				.findViewById(R.id.buttonAgregar);
		final Button botCancelar = (Button) customDialogNombre
				.findViewById(R.id.buttonCancelar);

		botAgregar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The database is initialised again here because this handler can run on a dialog
				// built for a different context.
				DatabaseManager.init(mContext);
				manager = DatabaseManager.getInstance();
				int _idFavorito = 0;
				int _codigoLinea = Main.paradatmp.get_codigoLinea();
				int _codigoBandera = 0;
				int _codigoParada = Main.paradatmp.get_codigo();
				String _descripcionBandera = "";
				String _descripcionLinea = Main.seleccion_descripcionLinea;
				String _identificador = Main.paradatmp.get_identificador();
				// A new favorite gets id 0, bandera 0, empty bandera description, empty
				// coordinates and an empty photo path; only the stop, line, street data and name
				// are filled in.
				String _latitud = "", _longitud = "";
				String _descripcion = Main.paradatmp.get_descripcion();
				String _rutaFoto = "";

				String _calle = Main.paradatmp.get_nombreCalle();
				String _interseccion = Main.paradatmp.get_interseccionCalle();

				String _nombre = txt_nombre.getText().toString().trim()
						.toUpperCase();
				// The static name is set before validation, so even a rejected or empty entry
				// replaces the previous value.
				nombreFav = _nombre;
				if (!(nombreFav.length() == 0) && !nombreFav.equals("")) {

					switch (proceso) {
					case 1:
						// Result codes: 0 means no clash, 1 means the name is already used, 2
						// means the stop is already a favorite.
						int resul = manager.VerificarExistenciaFavorito(
								_codigoLinea, _identificador, _nombre);
						switch (resul) {
						case 0:
							Favoritos favLocal = new Favoritos(_idFavorito,
									_codigoLinea, _codigoBandera,
									_codigoParada, _descripcionLinea,
									_descripcionBandera, _identificador,
									_latitud, _longitud, _rutaFoto, _calle,
									_interseccion, _nombre);
							manager.agregarFavoritos(favLocal);
							Toast.makeText(context,
									R.string.se_agrega_parada_a_fav,
									Toast.LENGTH_LONG).show();
							// envia comando para actualizar lista de
							// favoritos en actividad ListaFavoritos
							enviarComandosPS("CLOSE", "SELECCIONPARADA",
									"SELECCIONPARADA", context);
							customDialogNombre.dismiss();
							// The name dialog is closed first, then the shortcut question is
							// asked.
							agregarAccesoDirecto(context);
							break;
						case 1:
							Toast.makeText(context,
									R.string.mismo_nombre_esta_en_fav,
									Toast.LENGTH_LONG).show();
							// The dialog stays open on a duplicate name so the user can type
							// another one.
							break;
						case 2:
							Toast.makeText(context,
									R.string.la_parada_ya_esta_en_fav,
									Toast.LENGTH_LONG).show();
							customDialogNombre.dismiss();
							break;
						}
						break;
					case 2:

						break;
					}

				} else
					Toast.makeText(context, R.string.ingresar_nombre_favorita,
							Toast.LENGTH_SHORT).show();

			}

		});

		botCancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialogNombre.dismiss();
			}

		});

		return customDialogNombre;
	}

	/**
	 * Creates a new TextToSpeech each call, replacing the tts field. The message is spoken from
	 * onInit once the engine is ready. Any exception during construction only produces a toast.
	 */
	public void reproducirMensaje(final String mensaje) {

		try {

			tts = new TextToSpeech(InfoArriboParada.this,
					new TextToSpeech.OnInitListener() {

						@Override
						public void onInit(int status) {

							// Speech starts inside onInit, because the engine cannot speak before
							// it has finished starting up. The language and status are checked
							// only afterwards, to show a toast; speak is still called on an error.
							int idioma = tts.setLanguage(Locale.getDefault());

							// The message is lower-cased before speaking.
							String msjReproductor = mensaje.toLowerCase();
							tts.speak(msjReproductor, TextToSpeech.QUEUE_FLUSH,
									null);

							if (idioma == TextToSpeech.LANG_NOT_SUPPORTED) {
								Toast.makeText(
										InfoArriboParada.this,
										getResources().getString(
												R.string.busq_voz_no_idioma),
										Toast.LENGTH_SHORT).show();
							} else if (status == TextToSpeech.ERROR) {
								Toast
										.makeText(
												InfoArriboParada.this,
												getResources()
														.getString(
																R.string.err_msj_inesperado),
												Toast.LENGTH_SHORT).show();
							}

						}
					});

		} catch (Exception e) {
			Toast.makeText(
					InfoArriboParada.this,
					getResources().getString(R.string.err_msj_inesperado),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the speech engine so it does not outlive the activity.
		if (tts != null) {
			tts.shutdown();
		}
		super.onDestroy();
	}

	// -----------

	public class NextBondiRecuperarArribos extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		String[] arreglo2;
		private int proceso = -1;
		private boolean procesado = true;
		long minutos;
		boolean paso = false;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(InfoArriboParada.this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(true);
			// Back cancels only the dialog; returning false keeps the key from being consumed, and
			// the task keeps running.
			dialog.setOnKeyListener(new OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							dialog.cancel();
						} catch (Exception e) {
						}
					}
					return false;
				}
			});
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				try {
					// && binds tighter than ||, so this reads as (3G and signal level above 9) or
					// a working internet connection.
					if (EstadoTelefono.var_conexion3g
							&& EstadoTelefono.var_intSignalLevel > 9
							|| EstadoTelefono
									.checkInternetConnection(getApplicationContext())) {
						String destino = "";

						SharedPreferences prefs = getSharedPreferences(
								"numeroseleccionado", MODE_PRIVATE);

						String codigolinea = String
								.valueOf(coidgolinea_favorito);

						HttpClient httpClient = new DefaultHttpClient();
						HttpContext localContext = new BasicHttpContext();
						// parametros de retorno linea y minutos
						String url = "http://www.bondicom.com.ar/responders/bondicomaefisat.aspx?PredEfi="
								+ codigolinea
								+ "&LinEfi="
								+ Main.seleccion_codigoLinea;

						HttpGet httpGet = new HttpGet(url);
						try {
							HttpResponse response = httpClient.execute(httpGet,
									localContext);
							HttpEntity entity = response.getEntity();
							// The entity is buffered so its whole body can be read line by line.
							BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
									entity);
							InputStream inputStream = bufHttpEntity
									.getContent();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(inputStream));
							String line = null;

							List<String> items1 = new ArrayList<String>();
							while ((line = reader.readLine()) != null) {
								items1.add(line);
							}
							arreglo2 = items1.toArray(new String[items1.size()]);
							// A first line without "Arribo" marks the reply as empty data (-9),
							// but parsing still goes on. If a seconds token is found later,
							// proceso is overwritten with 1.
							if (!arreglo2[0].contains("Arribo"))
								proceso = -9;

							listalinea.clear();
							listaid.clear();
							linea.clear();

							// The reply is treated as one JSON-like line. Wrapper words, braces,
							// brackets, colons and quotes are stripped so that only
							// comma-separated tokens are left.
							String primeraLinea = arreglo2[0];
							primeraLinea = primeraLinea.replace("{", "");
							primeraLinea = primeraLinea.replace("OjosSauron", "");
							primeraLinea = primeraLinea.replace("Arribo", "");
							primeraLinea = primeraLinea.replace("cartel", "");
							primeraLinea = primeraLinea.replace("xml:space", "");
							primeraLinea = primeraLinea.replace("preserve", "");
							primeraLinea = primeraLinea.replace("\\s", "");
							primeraLinea = primeraLinea.replace(":", "");
							primeraLinea = primeraLinea.replace("[", "");
							primeraLinea = primeraLinea.replace("}", "");
							primeraLinea = primeraLinea.replaceAll("\"", "");
							linea.add(primeraLinea);
							arreglo2 = linea.toArray(new String[linea.size()]);

							arreglo2 = arreglo2[0].split(",");

							long minutosegundo = 0L;
							// The app-wide arrival list is emptied here, so other screens see the
							// new data, or an empty list, once this loop runs.
							Main.ListadoS.clear();
							for (int j = 0; j < arreglo2.length; j++) {

								// A token containing "fkruta" marks the next token as the
								// destination. The destination is kept for every later arrival
								// until another such token appears.
								if (arreglo2[j].contains("fkruta")) {
									destino = arreglo2[j + 1];
									destino = destino.replace("\"", "");
								}

								if (arreglo2[j].contains("seg")) {

									// Seconds are turned into whole minutes, rounding up only when
									// the remainder exceeds 31. Example: 152 s gives 2 min
									// remainder 32, so 3 min; 150 s gives remainder 30, so 2 min.
									minutosegundo = Long
											.parseLong(arreglo2[j].replace(
													"seg", "").replace(" ", ""));

									minutos = minutosegundo / 60;
									long modulo = minutosegundo % 60;
									if (modulo > 31L && modulo <= 59L)
										minutos++;

									paso = true;

								}
								// Each seconds token adds exactly one arrival, using the
								// destination seen most recently. proceso becomes 1 once at least
								// one arrival was added.
								if (paso) {

									lineatexto = Main.seleccion_descripcionLinea;
									ProximoArribo nextbondi = new ProximoArribo(
											lineatexto,
											Main.paradatmp.get_descripcion(),
											destino, minutos,"","","","");

									Main.ListadoS.add(nextbondi);
									paso = false;
									proceso = 1;
								}

							}

						}

						catch (Exception e) {
							e.printStackTrace();

						}
					} else {
						proceso = -1;

					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// -1 reports no connection and -9 reports empty data. The last branch lists each
			// arrival as "line - arribo   N min" on its own line, after a leading newline.
			if (proceso == -1) {
				Toast.makeText(mContext,
						getString(R.string.mensajenoexisteconexion),
						Toast.LENGTH_LONG).show();

			} else if (proceso == -2) {
				Toast.makeText(mContext, Main.ListadoS.get(0).getArribo(),
						Toast.LENGTH_LONG).show();
			} else if (proceso == -9) {
				Toast.makeText(mContext,
						getString(R.string.mensajedatosvacios),
						Toast.LENGTH_LONG).show();
			} else {
				String titleParada = Main.paradatmp.get_descripcion();
				String id_parada = String.valueOf(Main.paradatmp.get_codigo());

				StringBuilder mensajeStringBuilder = new StringBuilder();
				mensajeStringBuilder.append("\n");
				for (ProximoArribo unArribo : Main.ListadoS) {
					mensajeStringBuilder.append(unArribo.getLinea() + " - "
							+ unArribo.getArribo() + "   "
							+ unArribo.getMinutos() + " min");
					mensajeStringBuilder.append("\n");


				}
						
				infoArriboTitle.setText(title);
				infoArriboText.setText(mensajeStringBuilder.toString());
			}
			// The progress dialog is dismissed on every outcome.
			dialog.dismiss();
			super.onPostExecute(result);
		}

	}

	/**
	 * Pager adapter that makes one Reloj fragment per entry of the list it was given.
	 */
	public class TapFragmentManager extends FragmentStatePagerAdapter {

		private Fragment f = null;
		private List<ProximoArribo> primerosArribos = new ArrayList<ProximoArribo>();

		public TapFragmentManager(FragmentManager fm,
				List<ProximoArribo> primerosArribos) {
			super(fm);
			this.primerosArribos = primerosArribos;
		}

		@Override
		public Fragment getItem(int posicion) {

			f = new Reloj(primerosArribos.get(posicion));
			// Remembers the fragment built last in the static field, so getFragmentPagerArribo
			// returns it.
			fPagerArribo = f;
			return f;
		}

		@Override
		public int getCount() {
			return primerosArribos.size();

		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so changes
			// to the shared list show up.
			return POSITION_NONE;
		}

	}

	/**
	 * Sends a broadcast with the given action and a single string extra stored under Key. Failures
	 * are only printed. The intent is kept in the static intentBro field.
	 */
	private static void enviarComandosPS(String message, String Key,
			String action, Context context) {
		try {
			intentBro = new Intent(action);
			intentBro.putExtra(Key, message);
			context.sendBroadcast(intentBro);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last fragment made by TapFragmentManager.getItem; it is null until the pager asks for a
	 * page.
	 */
	private static Fragment fPagerArribo = null;

	public static Fragment getFragmentPagerArribo() {
		return fPagerArribo;
	}

	 /**
	  * Sets the toolbar title, colour and navigation icon. The navigation icon acts like the back
	  * button. Any failure, such as a missing toolbar view, is printed and the screen still loads.
	  */
	 private void initToolbar() {

		 this.mToolbar = (Toolbar) findViewById(R.id.miToolbar);
			 
			 try {
	         mToolbar.setTitle(getString(R.string.proximos_arribos_1));
	         mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));
	         mToolbar.setNavigationIcon(R.drawable.ic_action_bar);

	        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	             
	            	onBackPressed();

	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
		}

	    }
	 
	 /**
	  * Refreshes arrivals through the SOAP service. onPreExecute hides and disables the refresh
	  * button, so a second refresh cannot start until onPostExecute restores it.
	  */
	 class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

			/**
			 * Result code read by onPostExecute: 0 for success, -1 for no connection or an empty
			 * result, -2, -3 and -9 for the service's status rows, and -5 for an exception.
			 */
			private int proceso = -1;
			private boolean procesado = true;
			private String descripcionLinea;
			private String identificadorParada;
			private Context ctx;
			long tiempoRestanteParaConsultar = 0;

			public TareaSegundoPlano(long tiempoRestanteParaConsultar_param) {
				
				tiempoRestanteParaConsultar = tiempoRestanteParaConsultar_param;
				
			}

			public TareaSegundoPlano(String descripcionLinea_param,
					String identificadorParada_param, Context context,
					long tiempoRestanteParaConsultar_param) {
				descripcionLinea = descripcionLinea_param;
				identificadorParada = identificadorParada_param;
				ctx = context;
				
				tiempoRestanteParaConsultar = tiempoRestanteParaConsultar_param;
			}

			@Override
			protected void onPreExecute() {

				if (pb_cargando.getVisibility() == View.GONE)
					pb_cargando.setVisibility(View.VISIBLE);

				if (imb_actualizar.getVisibility() == View.VISIBLE)
					imb_actualizar.setVisibility(View.GONE);
				imb_actualizar.setEnabled(false);

				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(final Void... params) {
				try {
					if (EstadoTelefono.var_conexion3g
							&& EstadoTelefono.var_intSignalLevel > 9
							|| EstadoTelefono
									.checkInternetConnection(getApplicationContext())) {

						try {
							// The sleep runs on the background thread, so the screen stays
							// responsive while the minimum gap between queries passes.
							Thread.sleep(tiempoRestanteParaConsultar);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// recuperamos los datos de shared preferences
						String ciudadSP = getSharedPreferences("datos",
								MODE_PRIVATE).getString("ciudad", "CORRIENTES");
						
						// The service result replaces the app-wide list. A null or empty result
						// leaves proceso at -1, which is shown as the no-connection message.
						Main.ListadoS = ServicioWebSoap.SWRecuperarProximosArribos(Main.paradatmp.get_identificador(),Main.seleccion_codigoLinea,ciudadSP);
									
						if (Main.ListadoS != null && Main.ListadoS.size() > 0) {
							// The first entry's line field carries a status code: "-1" maps to -2,
							// "-9" to -9, "-3" to -3, and any other value means real arrivals.
							if (Main.ListadoS.get(0).getLinea().equals("-1"))
								proceso = -2;
							else {
								if(Main.ListadoS.get(0).getLinea().equals("-9"))
									proceso = -9;
								else {
									if(Main.ListadoS.get(0).getLinea().equals("-3"))
										proceso = -3;
								else{
									proceso = 0;//OK
									// The time of the last successful query is saved only on
									// success, under FECHAHORAULTCONSULT.
									Util.SavePreferences("FECHAHORAULTCONSULT", String.valueOf(System.currentTimeMillis()), mContext);
								}
							}
							}
						}
					} else {
						proceso = -1;
					}
				} catch (Exception e) {
					// Any exception in the background work, including from the service call, is
					// reported as -5, the wrong-data message.
					procesado = false;
					proceso = -5;

				} 
				

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// The spinner and refresh button are restored before the result is handled, so
				// every outcome leaves refresh usable again.
				if (pb_cargando.getVisibility() == View.VISIBLE)
					pb_cargando.setVisibility(View.GONE);

				if (imb_actualizar.getVisibility() == View.GONE)
					imb_actualizar.setVisibility(View.VISIBLE);
				imb_actualizar.setEnabled(true);

				if (proceso == -1) {

					infoArriboText.setText(R.string.mensajenoexisteconexion);

				} else if (proceso == -5) {

					infoArriboText.setText(R.string.mensajedatoserroneos);

				} else if (proceso == -2) {
					// For -2 the service's own text is shown, taken from the first entry's arribo
					// field.
					infoArriboText.setText(Main.ListadoS.get(0).getArribo());
				} else if (proceso == -3) {

					infoArriboText.setText(R.string.parada_no_corresponde);

				} else if (proceso == -9) {

					// -9 only shows a toast and leaves the previous arrival text on screen.
					Toast.makeText(getApplicationContext(),
							getString(R.string.mensajesindatosdisponibles),
							Toast.LENGTH_LONG).show();

				} else {
					msjArriboAcualizado = new StringBuilder();
					msjArriboAcualizado.append("\n");
					if (Main.ListadoS != null && Main.ListadoS.size() > 0) {
						// On success the shared first-arrival list is swapped for the new first
						// entry. Each arrival is written as "line bandera arribo" on its own line,
						// and the result is also kept in arribo.
						primerosArribosXbandera.clear();
						primerosArribosXbandera.add(Main.ListadoS.get(0));
						for (ProximoArribo unArribo : Main.ListadoS) {
							msjArriboAcualizado.append(unArribo.getLinea() + " "
									+ unArribo.getBandera() + " " + unArribo.getArribo());
							msjArriboAcualizado.append("\n");
						}
						arribo = msjArriboAcualizado.toString();
						infoArriboText.setText(msjArriboAcualizado);
					}

				}

			}

		}

}
