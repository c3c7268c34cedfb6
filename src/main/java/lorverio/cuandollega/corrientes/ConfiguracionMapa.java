/*
 * Lets the user choose whether arrival results appear as a list or on the map, storing the choice
 * as the integer "mapa" in the private preferences file "datos". The radio group is set from the
 * stored value when the screen opens. The save button writes 1 for the map option and 0 for
 * anything else, confirms with a toast and closes the screen.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Util;

public class ConfiguracionMapa extends Activity {

	private RadioGroup grupo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion_mapa);

		Util.iniciarBarra(this, getString(R.string.title_activity_configuracion_mapa));

		// "mapa" en "datos": 0 muestra los arribos en lista (InfoArriboParada), 1 en el mapa.
		final SharedPreferences preferencias = getSharedPreferences("datos", Context.MODE_PRIVATE);

		grupo = (RadioGroup) findViewById(R.id.configuracion_mapa_grupo);
		// Any stored value other than 0 checks the map option.
		grupo.check(preferencias.getInt("mapa", 0) == 0 ? R.id.configuracion_mapa_lista : R.id.configuracion_mapa_mapa);

		Button btnGuardar = (Button) findViewById(R.id.configuracion_mapa_guardar);
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferencias.edit();
				editor.putInt("mapa", grupo.getCheckedRadioButtonId() == R.id.configuracion_mapa_mapa ? 1 : 0);
				// commit writes synchronously, so the value is on disk before the toast and finish
				// run.
				editor.commit();
				Toast.makeText(getApplicationContext(), R.string.configuracion_mapa_guardada, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

}
