package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsultaPorVoz extends Activity {

	private static final int RECONOCER_VOZ = 1234;
	// "línea 103 parada 2050" o "parada 2050 línea 103"; la línea puede tener varias palabras.
	private static final Pattern LINEA_PARADA = Pattern.compile("l[ií]nea\\s+(.+?)\\s+(?:y\\s+)?(?:la\\s+)?parada\\s+(\\S+)");
	private static final Pattern PARADA_LINEA = Pattern.compile("parada\\s+(\\S+)\\s+(?:y\\s+)?(?:la\\s+)?l[ií]nea\\s+(.+)");

	private Toolbar mToolbar;
	private Context mContext;
	private String lineaOida, paradaOida;
	private int codigoLinea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consulta_voz);

		initToolbar();

		mContext = getApplicationContext();
		DatabaseManager.init(mContext);
		Util.init(mContext);

		if (savedInstanceState == null)
			escuchar();
	}

	private void escuchar() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-AR");
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.consulta_voz_indicacion));

		if (intent.resolveActivity(getPackageManager()) == null) {
			sinReconocedor();
			return;
		}
		try {
			startActivityForResult(intent, RECONOCER_VOZ);
		} catch (ActivityNotFoundException e) {
			sinReconocedor();
		}
	}

	private void sinReconocedor() {
		Toast.makeText(mContext, R.string.consulta_voz_no_disponible, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != RECONOCER_VOZ)
			return;

		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}

		ArrayList<String> frases = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		codigoLinea = 0;
		if (frases != null) {
			for (String frase : frases) {
				if (interpretar(frase)) {
					codigoLinea = DatabaseManager.getInstance().recuperarCodLineaPorDescripcion(lineaOida);
					// "110 A" se oye separado y se guarda "110A".
					if (codigoLinea <= 0 && lineaOida.contains(" ")) {
						lineaOida = lineaOida.replace(" ", "");
						codigoLinea = DatabaseManager.getInstance().recuperarCodLineaPorDescripcion(lineaOida);
					}
					if (codigoLinea > 0)
						break;
				}
			}
		}

		if (codigoLinea <= 0) {
			Toast.makeText(mContext, R.string.consulta_voz_no_entendida, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Main.paradatmp = new Parada(0, lineaOida, paradaOida, "", "", "", codigoLinea);
		Main.seleccion_codigoLinea = codigoLinea;
		Main.seleccion_descripcionLinea = lineaOida;

		long tiempoRestanteParaConsultar = Util.tiempoRestanteParaConsultar(mContext);
		new TareaSegundoPlano(tiempoRestanteParaConsultar).execute();
	}

	// Busca la línea y la parada en una frase; las deja en mayúsculas como las guarda la base.
	private boolean interpretar(String frase) {
		if (frase == null)
			return false;
		String texto = frase.toLowerCase(new Locale("es")).replaceAll("[.,;:]", " ").trim();
		Matcher m = LINEA_PARADA.matcher(texto);
		if (m.find()) {
			lineaOida = m.group(1);
			paradaOida = m.group(2);
		} else {
			m = PARADA_LINEA.matcher(texto);
			if (!m.find())
				return false;
			paradaOida = m.group(1);
			lineaOida = m.group(2);
		}
		lineaOida = lineaOida.trim().toUpperCase(new Locale("es"));
		paradaOida = paradaOida.trim().toUpperCase(new Locale("es"));
		return true;
	}

	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.title_activity_consulta_voz));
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

	class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		int proceso = -1;
		long tiempoRestanteParaConsultar = 0;

		public TareaSegundoPlano(long tiempoRestanteParaConsultar) {
			this.tiempoRestanteParaConsultar = tiempoRestanteParaConsultar;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ConsultaPorVoz.this);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(getResources().getString(R.string.aguarde));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if ((EstadoTelefono.var_conexion3g && (EstadoTelefono.var_intSignalLevel > 9))
						|| (EstadoTelefono.checkInternetConnection(mContext))) {

					try {
						Thread.sleep(tiempoRestanteParaConsultar);
					} catch (Exception e) {
						e.printStackTrace();
					}

					Main.ListadoS = ServicioWebSoap.SWRecuperarProximosArribos(paradaOida, codigoLinea, "CORRIENTES");

					if ((Main.ListadoS != null) && (Main.ListadoS.size() > 0)) {
						String linea = Main.ListadoS.get(0).getLinea();
						if (linea.equals("-9")) {
							proceso = -9;
						} else if (linea.equals("-4")) {
							proceso = -4;
						} else if (linea.equals("-3")) {
							proceso = -3;
						} else {
							proceso = 0;
							Util.SavePreferences("FECHAHORAULTCONSULT", String.valueOf(System.currentTimeMillis()), mContext);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();

			if (proceso == -1) {
				Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion), Toast.LENGTH_LONG).show();
			} else if (proceso == -9) {
				Toast.makeText(mContext, getString(R.string.mensajedatosvacios), Toast.LENGTH_LONG).show();
			} else if (proceso == -4) {
				Toast.makeText(mContext, getString(R.string.paradainexistente), Toast.LENGTH_LONG).show();
			} else if (proceso == -3) {
				Toast.makeText(mContext, getString(R.string.mensajeparadaerronea), Toast.LENGTH_LONG).show();
			} else {
				StringBuilder mensajeStringBuilder = new StringBuilder();
				StringBuilder msjVoz = new StringBuilder(getString(R.string.consulta_voz_linea_parada, lineaOida, paradaOida));
				mensajeStringBuilder.append("\n");
				for (ProximoArribo unArribo : Main.ListadoS) {
					mensajeStringBuilder.append(unArribo.getLinea() + " " + unArribo.getBandera() + " " + unArribo.getArribo());
					mensajeStringBuilder.append("\n");
					msjVoz.append(unArribo.getBandera() + " " + unArribo.getArribo() + ". ");
				}

				Bundle b = new Bundle();
				b.putString("textoArribo", mensajeStringBuilder.toString());
				b.putString("textoParada", paradaOida);
				b.putInt("proceso", 4);
				b.putString("msjVoz", msjVoz.toString());

				Intent i = new Intent(ConsultaPorVoz.this, InfoArriboParada.class);
				i.putExtras(b);
				startActivity(i);
			}
			finish();

			super.onPostExecute(result);
		}
	}

}
