/*
 * Lets the user pick a bus line from a spinner and type a stop identifier, then fetches the next
 * arrivals for that stop and opens a screen that lists them. On create, the line list is reused
 * from Main or loaded from the local database, and a TareaSegundoPlano in PROCESA_LINEAS mode
 * sorts it and fills the spinner. The consult button validates the input, builds Main.paradatmp
 * and runs either TareaSegundoPlano in PROCESA_PARADA mode, which calls the SOAP service, or
 * NextBondiRecuperarArribos, which reads an HTTP response for seven named lines. Both tasks write
 * their results into Main.ListadoS and hand formatted text to the arrivals screen. The static modo
 * field picks the task's branch, so it must be set before execute is called.
 */
package lorverio.cuandollega.corrientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.Ordenar;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LineaParada extends Activity
{
  /**
   * Values for modo: the first fills the spinner, the second queries arrivals for a stop.
   */
  private static final int PROCESA_LINEAS = 1;
  private static final int PROCESA_PARADA = 2;
  /**
   * Spinner labels, filled in the background from Main.arrayList_Lineas in the same order, so
   * spinner position i matches list index i.
   */
  private String[] array_linea = null;
  private ImageButton btnConsultar;
  private long codigoSeleccionItemCmbLineas;
  private String txt;
  private DatabaseManager manager;
  private Handler handler_pideLineas;
  private Spinner sp_linea;
  private Context mContext;
  private int codigoLinea;
  private ArrayList<Linea> listaLineasBD;
  SharedPreferences preferencias;
  private Toolbar mToolbar = null;
  private int selelccion_codigoLinea = 0;
  protected static final String TAG = " | LINEAPARADA | ";
  private String identificadorLinea = "";
  private String identificadorParada = "";
  /**
   * Static, so it is shared by every instance of this screen; onCreate resets it and the consult
   * button switches it to PROCESA_PARADA before starting the task.
   */
  private static int modo = PROCESA_LINEAS;
  private Util utilman;
  private EditText textParada;
  private String appName;
  private Thread th_pideLineas;
  private ArrayList<Linea> m_locals;
  private View btnConsultar2;

  /**
   * Holds the cleaned first line of the HTTP response before it is split into tokens.
   */
  List<String> linea = new ArrayList<>();
  List<String> listaid = new ArrayList<>();

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.linea_parada2);

    initToolbar();
    Main.isPantallaLinea = false;

    this.mContext = getApplicationContext();
    // Both singletons are initialised with the application context before their instances are
    // fetched on the next lines.
    DatabaseManager.init(this.mContext);
    Util.init(this.mContext);
    this.utilman = Util.getInstanceUtil();
    this.manager = DatabaseManager.getInstance();

    this.btnConsultar = ((ImageButton)findViewById(R.id.btnConsultar));
    this.textParada = ((EditText)findViewById(R.id.editTextParada));

    modo = PROCESA_LINEAS;
    this.sp_linea = ((Spinner)findViewById(R.id.spinner_linea_parada));

    // A list already held in Main is reused; only an empty or missing list triggers the database
    // load.
    if ((Main.arrayList_Lineas != null) && (Main.arrayList_Lineas.size() > 0)) {
    }
    else
    {
      cargarListaDB();
    }

    // modo was just set to PROCESA_LINEAS, so this task only builds the spinner; the remaining
    // wait is passed but only the stop branch sleeps on it.
    long tiempoRestanteParaConsultar = Util.tiempoRestanteParaConsultar(this.mContext);
    new TareaSegundoPlano(tiempoRestanteParaConsultar).execute();

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    this.sp_linea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
      {
        // Position 0 leaves no line chosen, so a later consult with nothing else picked reports
        // missing input.
        if (position == 0)
        {
          LineaParada.this.identificadorLinea = "";
        }
        else
        {
          LineaParada.this.codigoSeleccionItemCmbLineas = LineaParada.this.sp_linea.getSelectedItemId();
          try
          {
            // Spinner positions match indexes of Main.arrayList_Lineas because the adapter was
            // built from that list in order.
            LineaParada.this.identificadorLinea = Main.arrayList_Lineas.get(position)
              .get_descripcion();
            LineaParada.this.codigoLinea = Main.arrayList_Lineas.get(position)
              .get_codigo();

            // The code stored in Main is what NextBondiRecuperarArribos later sends, so it comes
            // from the last spinner selection.
            Main.seleccion_codigoLinea = LineaParada.this.codigoLinea;
            Main.seleccion_descripcionLinea = Main.arrayList_Lineas.get(position)
              .get_descripcion();
          }
          catch (IndexOutOfBoundsException e)
          {
            Main.seleccion_descripcionLinea = "TODOS";
            LineaParada.this.codigoLinea = 0;
            LineaParada.this.identificadorLinea = "TODOS";
          }
        }
      }

      public void onNothingSelected(AdapterView<?> arg0)
      {
      }
    });
    this.btnConsultar2 = findViewById(R.id.btnConsultar);
    this.btnConsultar2.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (!EstadoTelefono.checkInternetConnection(LineaParada.this.mContext)) {
          Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.mensajenoexisteconexion), Toast.LENGTH_SHORT).show();
        }
        else {
          // For an ArrayAdapter the item id equals the position, so this is used directly as a
          // list index.
          LineaParada.this.codigoSeleccionItemCmbLineas = LineaParada.this.sp_linea.getSelectedItemId();
          try
          {
            LineaParada.this.identificadorLinea = Main.arrayList_Lineas.get((int)LineaParada.this.codigoSeleccionItemCmbLineas)
              .get_descripcion();
            LineaParada.this.codigoLinea = Main.arrayList_Lineas.get((int)LineaParada.this.codigoSeleccionItemCmbLineas)
              .get_codigo();
            Main.seleccion_descripcionLinea = Main.arrayList_Lineas.get((int)LineaParada.this.codigoSeleccionItemCmbLineas)
              .get_descripcion();
          }
          catch (IndexOutOfBoundsException e)
          {
            if (LineaParada.this.sp_linea.getSelectedItem().equals("TODOS")) {
              Main.seleccion_descripcionLinea = "TODOS";
              LineaParada.this.identificadorLinea = "TODOS";

              LineaParada.this.codigoLinea = 0;
            } else {
              LineaParada.this.identificadorLinea = "";
            }
          }

          // At most 49 characters are allowed; the check runs on the untrimmed text, so
          // surrounding spaces count toward the limit.
          if (LineaParada.this.textParada.getText().length() > 49)
          {
            Toast.makeText(LineaParada.this.mContext, LineaParada.this.getResources().getString(R.string.el_texto_supera_los_50_caracteres_), Toast.LENGTH_LONG).show();
          }
          else if ((LineaParada.this.textParada.getText().length() == 0) || (LineaParada.this.identificadorLinea.equals("")))
          {
            Toast.makeText(LineaParada.this.mContext, LineaParada.this.getResources().getString(R.string.ingresarParada), Toast.LENGTH_LONG).show();
          }
          else
          {
            // The stop is upper-cased and trimmed, so an input of " 12a " is sent as "12A".
            LineaParada.this.identificadorParada = LineaParada.this.textParada.getText().toString().toUpperCase();

            LineaParada.this.identificadorParada = LineaParada.this.identificadorParada.trim();
            // modo must be switched here, before a task starts, because doInBackground branches on
            // it.
            LineaParada.modo = PROCESA_PARADA;

            int _codigo = 0;
            String _descripcion = LineaParada.this.identificadorLinea;
            String _identificador = LineaParada.this.identificadorParada;
            String _nombreCalle = "";
            String _descripcionInterseccion = "";
            String FechaUltimaGeneracion = "";

            // A placeholder stop with code 0 and blank street fields, carrying only the line
            // description, the typed stop and the line code.
            Main.paradatmp = new Parada(_codigo, _descripcion, _identificador, _nombreCalle, _descripcionInterseccion, FechaUltimaGeneracion, LineaParada.this.codigoLinea);

            // These lines are queried through the external arrivals service instead of the SOAP one
            if ((!LineaParada.this.identificadorLinea.equals("110B")) && (!LineaParada.this.identificadorLinea.equals("110A")) && (!LineaParada.this.identificadorLinea.equals("101B")) && (!LineaParada.this.identificadorLinea.equals("101C")) && (!LineaParada.this.identificadorLinea.equals("GRANJA")) && (!LineaParada.this.identificadorLinea.equals("RIACHUELO 2")) && (!LineaParada.this.identificadorLinea.equals("SAN CAYETANO")))
            {
              // The SOAP path waits out the remaining interval returned by Util before querying,
              // and the task sleeps for it in the background.
              long tiempoRestanteParaConsultar = Util.tiempoRestanteParaConsultar(LineaParada.this.mContext);
              new TareaSegundoPlano(tiempoRestanteParaConsultar).execute();
            }
            else {
              new NextBondiRecuperarArribos().execute();
            }
          }
        }
      }
    });
  }

  /**
   * Runs either the spinner fill or the SOAP arrivals query, chosen by modo, behind a progress
   * dialog; procesado turns false on an exception and proceso carries the status shown afterwards.
   */
  class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {
    /**
     * Stays -1 when the service returns a null or empty list, so that case shows the no-connection
     * message just like a missing connection.
     */
    int proceso = -1;
    boolean procesado = true;

    private ProgressDialog dialog = null;
    long tiempoRestanteParaConsultar = 0L;

    public TareaSegundoPlano(long tiempoRestanteParaConsultar) {
      this.tiempoRestanteParaConsultar = tiempoRestanteParaConsultar;
    }

    protected void onPreExecute()
    {
      this.dialog = new ProgressDialog(LineaParada.this);
      this.dialog.setIcon(R.drawable.ic_launcher);
      this.dialog.setMessage(LineaParada.this.getResources().getString(R.string.aguarde));
      this.dialog.setTitle(LineaParada.this.getResources().getString(R.string.app_name));
      this.dialog.setCancelable(true);
      // The back key cancels the dialog; returning false lets the key event continue to other
      // handlers.
      this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // The back key cancels the dialog; returning false lets the event continue.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
              dialog.cancel();
            }
            catch (Exception e) {
            }
          }
          return false;
        }

      });
      // Paired with Util.liberarPantalla in onPostExecute, which runs after the dialog is
      // dismissed.
      Util.fijarPantalla(LineaParada.this);
      this.dialog.show();

      super.onPreExecute();
    }

    protected Void doInBackground(Void... params)
    {
      switch (LineaParada.modo) {
      case PROCESA_LINEAS:
        try {
          // The list is sorted before labels are copied, so spinner order follows Ordenar and not
          // the database order; an empty list gives an empty label array.
          Main.arrayList_Lineas = Ordenar.ordenarLineasCombo(Main.arrayList_Lineas);
          if (Main.arrayList_Lineas.size() > 0)
            LineaParada.this.array_linea = new String[Main.arrayList_Lineas.size()];
          else {
            LineaParada.this.array_linea = new String[Main.arrayList_Lineas.size()];
          }
          for (int i = 0; i < Main.arrayList_Lineas.size(); i++) {
            LineaParada.this.array_linea[i] = Main.arrayList_Lineas.get(i)
              .get_descripcion();
          }
        }
        catch (Exception e) {
          this.procesado = false;
        }

        // Reassigned to the same branch so onPostExecute takes the matching case.
        LineaParada.modo = PROCESA_LINEAS;
        break;
      case PROCESA_PARADA:
        try
        {
          // The query is skipped only when there is neither a 3G link with a signal level above 9
          // nor a working connection; for example, 3G at level 12 passes even if the connection
          // check fails.
          if (((!EstadoTelefono.var_conexion3g) || (EstadoTelefono.var_intSignalLevel <= 9))
            && (!EstadoTelefono.checkInternetConnection(LineaParada.this.getApplicationContext())))
          {
            this.proceso = -1;
            break;
          }
          try {
            // Sleeping on the background thread spaces consecutive queries without blocking the
            // UI.
            Thread.sleep(this.tiempoRestanteParaConsultar);
          } catch (Exception e) {
            e.printStackTrace();
          }
          SharedPreferences prefs = LineaParada.this.getSharedPreferences("datos", Context.MODE_PRIVATE);
          // The city comes from the "datos" preferences, with CORRIENTES when none is stored.
          String ciudad = prefs.getString("ciudad", "CORRIENTES");
          String IdentificadorParadaTmp = LineaParada.this.identificadorParada;
          int codigolinea = LineaParada.this.codigoLinea;
          Main.ListadoS = ServicioWebSoap.SWRecuperarProximosArribos(IdentificadorParadaTmp, codigolinea, ciudad);

          // The first entry's line field doubles as a status: -1, -4, -3 and -9 are mapped to
          // error codes, and anything else counts as a real result.
          if ((Main.ListadoS != null) && (Main.ListadoS.size() > 0))
            if (Main.ListadoS.get(0).getLinea().equals("-1")) {
              this.proceso = -2;
            } else if (Main.ListadoS.get(0).getLinea().equals("-4"))
            {
              this.proceso = -4;
            } else if (Main.ListadoS.get(0).getLinea().equals("-3"))
            {
              this.proceso = -3;
            } else if (Main.ListadoS.get(0).getLinea().equals("-9"))
            {
              this.proceso = -9;
            } else {
              this.proceso = 0;
              // Only a successful query records the current time under FECHAHORAULTCONSULT.
              Util.SavePreferences("FECHAHORAULTCONSULT", String.valueOf(System.currentTimeMillis()), LineaParada.this.mContext);
            }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          this.procesado = false;
        }

        LineaParada.modo = PROCESA_PARADA;
        break;
      }

      return null;
    }

    protected void onPostExecute(Void result)
    {
      // Runs in both modes, so even the spinner fill overwrites Main's selected description with
      // the current line identifier.
      Main.seleccion_descripcionLinea = LineaParada.this.identificadorLinea;

      switch (LineaParada.modo) {
      case PROCESA_LINEAS:
        LineaParada.this.sp_linea.setEnabled(true);
        // On failure the spinner keeps its previous adapter and only a toast is shown.
        if (!this.procesado)
        {
          Toast.makeText(LineaParada.this.mContext, R.string.mensajedatosvacios, Toast.LENGTH_SHORT).show();
        }
        else {
          ArrayAdapter adaptador = new ArrayAdapter(LineaParada.this, R.layout.spinner_item, LineaParada.this.array_linea);

          adaptador.setDropDownViewResource(R.layout.spinner_dropdown_item);

          LineaParada.this.sp_linea.setAdapter(adaptador);

          LineaParada.this.sp_linea.setEnabled(true);
        }
        break;
      case PROCESA_PARADA:
        if (this.proceso == -1) {
          Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.mensajenoexisteconexion), Toast.LENGTH_LONG).show();
          this.dialog.dismiss();
          break;
        }if (this.proceso == -2) {
          // For code -2 the text shown comes from the first entry's arrival field, as returned by
          // the service.
          Toast.makeText(LineaParada.this.mContext, Main.ListadoS.get(0).getArribo(), Toast.LENGTH_LONG).show();
          break;
        }if (this.proceso == -4) {
          Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.paradainexistente), Toast.LENGTH_LONG).show();
          break;
        }if (this.proceso == -3) {
          Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.mensajeparadaerronea), Toast.LENGTH_LONG).show();
          break;
        }if (this.proceso == -9) {
          Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.mensajedatosvacios), Toast.LENGTH_LONG).show();
          break;
        }

        // Each arrival becomes one line of "line flag arrival", after a leading blank line.
        StringBuilder mensajeStringBuilder = new StringBuilder();
        mensajeStringBuilder.append("\n");
        if ((Main.ListadoS != null) && (Main.ListadoS.size() > 0)) {
          for (ProximoArribo unArribo : Main.ListadoS) {
            mensajeStringBuilder.append(unArribo.getLinea() + " " +
              unArribo.getBandera() + " " +
              unArribo.getArribo());
            mensajeStringBuilder.append("\n");
          }
        }

        // This local value shadows the task's field, so the next screen always receives 0 on this
        // path.
        int proceso = 0;

        int _codigo = 0;
        String _descripcion = LineaParada.this.identificadorLinea;
        String _identificador = LineaParada.this.identificadorParada;
        String _nombreCalle = "";
        String _descripcionInterseccion = "";
        String FechaUltimaGeneracion = "";

        Main.paradatmp = new Parada(_codigo, _descripcion, _identificador, _nombreCalle, _descripcionInterseccion, FechaUltimaGeneracion, LineaParada.this.codigoLinea);

        String descripcion = _identificador;
        // The street name is blank here, so the description is just the stop identifier.
        if (!_nombreCalle.equals("")) {
          descripcion = descripcion + "\n" + _nombreCalle + "," + _descripcionInterseccion;
        }

        LineaParada.this.preferencias = LineaParada.this.getSharedPreferences("datos", Context.MODE_PRIVATE);
        // A "mapa" preference of 0 opens the list screen; any other value opens the map screen.
        // Either way this activity finishes, so back does not return here.
        int chequeado = LineaParada.this.preferencias.getInt("mapa", 0);

        if (chequeado == 0)
        {
          Bundle b = new Bundle();
          b.putString("textoArribo", mensajeStringBuilder.toString());
          b.putString("textoParada", descripcion);
          b.putInt("proceso", proceso);
          Intent i = new Intent(LineaParada.this, InfoArriboParada.class);
          i.putExtras(b);

          LineaParada.this.startActivity(i);
          LineaParada.this.finish();
        } else {
          Intent i = new Intent(LineaParada.this, InfoArriboParadaMapa.class);
          Bundle b = new Bundle();
          b.putString("textoArribo", mensajeStringBuilder.toString());
          b.putString("textoParada", descripcion);
          b.putInt("proceso", proceso);
          i.putExtras(b);

          LineaParada.this.startActivity(i);
          LineaParada.this.finish();
        }
        break;
      }
      // Reached after every case, including the error toasts, so the dialog closes and the screen
      // is released.
      this.dialog.dismiss();
      Util.liberarPantalla(LineaParada.this);

      super.onPostExecute(result);
    }
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning false keeps the options menu from being shown.
    return false;
  }

  public void onBackPressed() {
    super.onBackPressed();
    // Back navigation plays the zoom animation; the toolbar's navigation icon also routes here.
    overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onRestart() {
    super.onRestart();
    // The line is cleared on return to this screen; the consult button rebuilds it from the
    // spinner before using it.
    this.identificadorLinea = "";
  }

  private void cargarListaDB()
  {
    Main.arrayList_Lineas = new ArrayList<>();
    try
    {
      this.listaLineasBD = new ArrayList<>();
      this.listaLineasBD = this.manager.recuperarTodasLineas();
    }
    catch (Exception e)
    {
    }
    Main.arrayList_Lineas = this.listaLineasBD;
  }

  /**
   * Sets up the toolbar title, colour and a navigation icon that acts as back; any failure, such
   * as a missing toolbar view, is only printed.
   */
  private void initToolbar() {
    this.mToolbar = ((Toolbar)findViewById(R.id.miToolbar));
    try {
      this.mToolbar.setTitle(getString(R.string.title_activity_linea_parada));
      this.mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));
      this.mToolbar.setNavigationIcon(R.drawable.ic_action_bar);
      this.mToolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          LineaParada.this.onBackPressed();
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Queries the external HTTP arrivals responder for one stop and line, turns each seconds token
   * in the reply into a ProximoArribo in Main.ListadoS, and opens InfoArriboParada.
   */
  public class NextBondiRecuperarArribos extends AsyncTask<Void, Void, Void>
  {
    int proceso = -1;
    ProgressDialog dialog;
    boolean procesado = true;
    String[] arreglo2;
    /**
     * Set when a seconds token is parsed and cleared once the matching arrival is added, so each
     * token yields exactly one entry.
     */
    boolean paso = false;
    long minutos;
    String descripcionParada;
    String lineatexto;

    protected void onPreExecute()
    {
      this.dialog = new ProgressDialog(LineaParada.this);
      this.dialog.setIcon(R.drawable.ic_launcher);
      this.dialog.setMessage(LineaParada.this.getResources().getString(R.string.aguarde));
      this.dialog.setTitle(LineaParada.this.getResources().getString(R.string.app_name));
      this.dialog.setCancelable(true);
      this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
              dialog.cancel();
            }
            catch (Exception e) {
            }
          }
          return false;
        }

      });
      this.dialog.show();
      super.onPreExecute();
    }

    protected Void doInBackground(Void... params)
    {
      try
      {
        String codigolinea;
        String codigoParada;
        try
        {
          // Same connectivity rule as the SOAP path: without strong 3G and without a connection
          // the task ends with -1.
          if (((!EstadoTelefono.var_conexion3g) || (EstadoTelefono.var_intSignalLevel <= 9))
            && (!EstadoTelefono.checkInternetConnection(LineaParada.this.getApplicationContext())))
          {
            this.proceso = -1; return null;
          }
          LineaParada.this.getSharedPreferences("numeroseleccionado", Context.MODE_PRIVATE);
          codigolinea = String.valueOf(Main.seleccion_codigoLinea);
          codigoParada = LineaParada.this.identificadorParada;
        } catch (Exception e) {
          return null;
        }
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        // The stop is URL-encoded as UTF-8 and the line code is appended as a plain number.
        String url = "http://www.bondicom.com.ar/responders/bondicomaefisat.aspx?PredEfi=" + URLEncoder.encode(codigoParada, "UTF-8") + "&LinEfi=" + codigolinea;

        HttpGet httpGet = new HttpGet(url);
        try {
          HttpResponse response = httpClient.execute(httpGet, localContext);
          HttpEntity entity = response.getEntity();
          // The entity is buffered and read fully, but only the first line is parsed below.
          BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
          InputStream input = bufHttpEntity.getContent();
          BufferedReader reader = new BufferedReader(new InputStreamReader(input));
          String line = "";
          List<String> listado = new ArrayList<>();
          do
          {
            line = reader.readLine();
            if (line == null) break; listado.add(line); }
          while (line != null);
          this.arreglo2 = listado.toArray(new String[listado.size()]);

          // A first line without "Arribo" sets -9, yet parsing continues; if an arrival is still
          // found, proceso becomes 1 and overrides it. An empty reply throws here, is caught below
          // and leaves -1.
          if (!this.arreglo2[0].contains("Arribo")) {
            this.proceso = -9;
          }
          LineaParada.this.listaid.clear();
          LineaParada.this.linea.clear();

          // Strip the JSON markup so the response can be split into plain comma separated tokens
          String primeraLinea = this.arreglo2[0].replace("{", "")
            .replace("OjosSauron", "")
            .replace("Arribo", "")
            .replace("cartel", "")
            .replace("xml:space", "")
            .replace("preserve", "")
            .replace("\\s", "")
            .replace(":", "")
            .replace("[", "")
            .replace("}", "")
            .replaceAll("\"", "");

          LineaParada.this.linea.add(primeraLinea);
          // The cleaned line is passed through the shared list and then split on commas into
          // tokens.
          this.arreglo2 = LineaParada.this.linea.toArray(new String[LineaParada.this.linea.size()]);
          this.arreglo2 = this.arreglo2[0].split(",");

          String destino = "";
          // Earlier results are dropped so the list holds only this reply's arrivals.
          Main.ListadoS.clear();

          for (int j = 0; j < this.arreglo2.length; j++)
          {
            // The token after fkruta is the destination; it applies to every arrival that follows
            // until the next fkruta token.
            if (this.arreglo2[j].contains("fkruta")) {
              destino = this.arreglo2[(j + 1)].replace("\"", "");
            }

            if (this.arreglo2[j].contains("seg")) {
              // Seconds are turned into whole minutes and rounded up when the remainder is 32 to
              // 59: "95seg" gives 1 minute plus a remainder of 35, so 2 minutes, while "90seg"
              // stays at 1.
              long minutosegundo = Long.parseLong(this.arreglo2[j].replace("seg", "").replace(" ", ""));
              this.minutos = (minutosegundo / 60L);
              long modulo = minutosegundo % 60L;
              if ((modulo > 31L) && (modulo <= 59L))
                this.minutos += 1L;
              this.paso = true;
            }

            if (this.paso)
            {
              // Every entry uses the typed stop and the selected line description rather than
              // values from the reply.
              this.descripcionParada = LineaParada.this.identificadorParada;

              this.lineatexto = LineaParada.this.identificadorLinea;
              ProximoArribo nextbondi = new ProximoArribo(this.lineatexto, this.descripcionParada, destino, this.minutos, "", "", "", "");

              Main.ListadoS.add(nextbondi);
              this.paso = false;
              // Marks success once at least one arrival has been added.
              this.proceso = 1;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    protected void onPostExecute(Void result)
    {
      if (this.proceso == -1)
      {
        Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.mensajenoexisteconexion), Toast.LENGTH_LONG).show();
      }
      else if (this.proceso == -2)
      {
        Toast.makeText(LineaParada.this.mContext, Main.ListadoS.get(0).getArribo(), Toast.LENGTH_LONG).show();
      }
      else if (this.proceso == -9)
      {
        Toast.makeText(LineaParada.this.mContext, LineaParada.this.getString(R.string.mensajedatosvacios), Toast.LENGTH_LONG).show();
      }
      else
      {
        StringBuilder mensajeStringBuilder = new StringBuilder();
        mensajeStringBuilder.append("\n");
        // Each arrival becomes one line of "line - arrival minutes min.".
        if ((Main.ListadoS != null) && (Main.ListadoS.size() > 0)) {
          for (ProximoArribo unArribo : Main.ListadoS) {
            mensajeStringBuilder.append(unArribo.getLinea() + " - " + unArribo.getArribo() + " " + unArribo.getMinutos() + " min.");
            mensajeStringBuilder.append("\n");
          }
        }

        Bundle b = new Bundle();
        String textoArribo = mensajeStringBuilder.toString();
        // descripcionParada is only set once an arrival is parsed; if none was, the text below is
        // "null" and has no number for the int extra.
        String descripcionParadaBondiNext = this.descripcionParada;
        mensajeStringBuilder.append("\n");
        descripcionParadaBondiNext = "" + descripcionParadaBondiNext;

        b.putString("textoArribo", textoArribo);
        // The stop text is parsed as an int for this extra; a stop identifier with letters has no
        // such number, and InfoArriboParada then falls back to the line selected in Main.
        try {
          b.putInt("VIENE_FAVORITO_CODIGOLINEA", Integer.parseInt(descripcionParadaBondiNext));
        } catch (NumberFormatException e) {
        }
        b.putString("textoParada", descripcionParadaBondiNext);
        // On this path the value is 1 after a parsed arrival, unlike the constant 0 sent by the
        // SOAP path.
        b.putInt("proceso", this.proceso);

        Intent i = new Intent(LineaParada.this, InfoArriboParada.class);
        i.putExtras(b);

        // Unlike the SOAP path, this always opens the list screen, whatever the "mapa" preference
        // is, and leaves this activity open.
        LineaParada.this.startActivity(i);
      }

      this.dialog.dismiss();

      super.onPostExecute(result);
    }
  }
}
