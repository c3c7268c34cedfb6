/*
 * Lists the stops of a chosen bus line and, when a stop is tapped, fetches its upcoming arrivals
 * and opens an arrival screen. The line name from the launching intent picks one of two paths. For
 * a fixed set of line names, TareaNexBondi downloads the stop list over HTTP into listaparadas and
 * m_local, and a tap runs NextBondiRecuperarArribos. For any other line, the stops arrive
 * preloaded in Main.arrayList_ParadasTmp, and a tap runs TareaSegundoPlano through
 * ServicioWebSoap. All paths share static state in Main (paradatmp, ListadoS and the selection
 * fields) and wrap their work between fijarPantalla and liberarPantalla.
 */
package lorverio.cuandollega.corrientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.LocalFavoritos;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;
import lorverio.cuandollega.corrientes.servidor.ServicioWebSoap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * Relies on the inherited setListAdapter, TAG, fijarPantalla and liberarPantalla, none of which
 * are defined in this class.
 */
public class ListaParadas extends ListaActividad {
	
	private Toolbar mToolbar;
	/**
	 * Wraps m_local, so any change to m_local followed by notifyDataSetChanged redraws the rows.
	 */
	private ArrayAdapter<LocalFavoritos> adapter; 
	private Util utilman;
	/**
	 * Row data behind the adapter; it is filled by cargarListaParadas on the UI thread or by
	 * TareaNexBondi on its background thread.
	 */
	private ArrayList<LocalFavoritos> m_local = null;
	/**
	 * Static, so it outlives this activity instance; TareaNexBondi clears and refills it in the
	 * same order as m_local, which is what lets the tap fallback look up a stop by row position.
	 */
	static List<Parada> listaparadas = new ArrayList<Parada>();
	private String appName;
	private ListView lvParadas;
	/**
	 * Row position of the last tap; TareaSegundoPlano reads it in both doInBackground and
	 * onPostExecute, so it must not change while that task runs.
	 */
	private int itemListaSeleccion = 0;
	private String identificadorLinea = "";
	private String identificadorParada = "";
	private String txt;
	private ProgressDialog dialog;
	SharedPreferences preferencias;
	Context mContext;
	/**
	 * Stop code of the tapped special-line row; it goes into the NextBondiRecuperarArribos query
	 * and is forwarded as VIENE_FAVORITO_CODIGOLINEA.
	 */
	int codigo;
	int bandera=1;
	/**
	 * Set when a parsing loop meets a token that completes a record and cleared once the record is
	 * built; both download tasks share it.
	 */
	Boolean paso=false;
	/**
	 * Scratch lists for response parsing; only index 0 of linea is read, holding the cleaned first
	 * response line.
	 */
	List<String> linea=new ArrayList<String>();
	List<String> listaid=new ArrayList<String>();
	List<String> listalinea=new ArrayList<String>();
	/**
	 * Comma-split tokens of the stop-list response built by TareaNexBondi.
	 */
	String[] arreglo1=null;
	/**
	 * Line code from the CODIGOLINEA extra, 0 when the extra is absent; both HTTP queries use it.
	 */
	private int codigoLinea;
	String lineatexto = "";
	String clasesdelineas = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initToolbar and the findViewById calls, which look up
		// views inside it.
		setContentView(R.layout.activity_lista_paradas);
		
		initToolbar();
	
		mContext = getApplicationContext();		
		m_local = new ArrayList<LocalFavoritos>();
		utilman = Util.getInstanceUtil();
		// The adapter is bound to the same m_local list that cargarListaParadas and TareaNexBondi
		// write to.
		adapter = new IconListViewAdapter(this, R.layout.iconrowparadas, m_local);
        lvParadas = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(lvParadas);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// This line name decides below between the downloaded-stop path and the preloaded-stop
		// path, and again in the tap handler's catch block.
		lineatexto = getIntent().getStringExtra("DESCRIPCIONLINEA");
        clasesdelineas = getIntent().getStringExtra("CLASES_LINEAS");
        codigoLinea = getIntent().getIntExtra("CODIGOLINEA",0);
		lvParadas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int seleccion, long arg3) {
				
				try{
					
					// Saved so TareaSegundoPlano can reread the same row after its delay.
					itemListaSeleccion = seleccion;
					
					//*** OJO AQUI ASIGNA DATOS
					
					int _codigo =0;
					// When onCreate has set Main.arrayList_ParadasTmp to null, this call throws
					// and control jumps straight to the catch block.
					String _descripcion =Main.arrayList_ParadasTmp.get(itemListaSeleccion).get_descripcion();
					String _identificador =Main.arrayList_ParadasTmp.get(itemListaSeleccion).get_identificador();
					String _nombreCalle = Main.seleccion_descripcionCalle;
					String _descripcionInterseccion = Main.seleccion_descripcionInterseccion;
					String FechaUltimaGeneracion = "";
					int _codigoLinea = Main.seleccion_codigoLinea;
					// Builds the selected stop with code 0 and an empty generation date;
					// TareaSegundoPlano.onPostExecute rebuilds it the same way.
					Main.paradatmp = new Parada(_codigo, _descripcion, _identificador, _nombreCalle, _descripcionInterseccion, FechaUltimaGeneracion, _codigoLinea);
					
					String descripcion = _identificador;

					// Example: identifier P12, street SAN MARTIN and intersection ROCA give
					// "P12\nSAN MARTIN Y ROCA"; an intersection starting with 'I' is joined with "
					// E " instead, and an empty street leaves only the identifier.
					if (!_nombreCalle.equals("") ) {
						if (_descripcionInterseccion.charAt(0) != 'I') {
	                         descripcion = descripcion + "\n"
	                                  + _nombreCalle + " Y "
	                                  + _descripcionInterseccion;
	                 } else {
	                          descripcion = descripcion + "\n"
	                                  + _nombreCalle + " E "
	                                  + _descripcionInterseccion;
	                 }
					}

					
					// Util computes this wait from mContext, and TareaSegundoPlano sleeps for it
					// before querying.
					long tiempoRestanteParaConsultar = Util.tiempoRestanteParaConsultar(mContext);
					
					new TareaSegundoPlano(tiempoRestanteParaConsultar).execute();
					 
				}
				catch(Exception e){
					e.printStackTrace();
					// In this recovery branch the tapped position indexes listaparadas, which
					// TareaNexBondi filled in step with the m_local rows, so the row maps to its
					// downloaded stop.
					if (lineatexto.equals("110B") || lineatexto.equals("110A") || lineatexto.equals("101B") || lineatexto.equals("101C") || lineatexto.equals("GRANJA") || lineatexto.equals("RIACHUELO 2") || lineatexto.equals("SAN CAYETANO"))
					{
						codigo=listaparadas.get(seleccion).get_codigo();
						// Publishes the stop, line name and line code through Main so
						// NextBondiRecuperarArribos and later screens read this line's selection.
						Main.paradatmp = listaparadas.get(seleccion);
						Main.seleccion_descripcionLinea = lineatexto; 
						Main.seleccion_codigoLinea = codigoLinea;
						Main.paradatmp.set_codigoLinea(codigoLinea);
						// Unlike TareaSegundoPlano, this task starts its query with no enforced
						// delay.
						new NextBondiRecuperarArribos().execute();
					}
					Log.e("JES", "UPSSS");
				}
			}
		});
		
		//SI LA LINEA PERECE ALGUNA DE ESTAS LINEAS ENTARA POR ACA
		if (lineatexto.equals("110B") || lineatexto.equals("110A") || lineatexto.equals("101B") || lineatexto.equals("101C") || lineatexto.equals("GRANJA") || lineatexto.equals("RIACHUELO 2") || lineatexto.equals("SAN CAYETANO"))
		{
			// Sin paradas comunes, onItemClick cae en la rama de estas líneas
			Main.arrayList_ParadasTmp = null;
			// The list stays empty until this task's onPostExecute attaches the adapter.
			new TareaNexBondi().execute();
			
		}else //SINO SIGNIFICA LA LINEA LO QUE CORRESPONDE 
		{			
			// A missing or empty preloaded list shows a toast, returns to ListaIntersecciones with
			// the backListaParada marker and finishes this activity.
			if ( Main.arrayList_ParadasTmp == null || Main.arrayList_ParadasTmp.size() == 0) {
				
				Toast.makeText(this,"No existen paradas",Toast.LENGTH_LONG).show();
				Bundle b = new Bundle();
				b.putString("backPressed", "backListaParada");
				Intent i = new Intent(this,	ListaIntersecciones.class);
				i.putExtras(b);
				this.startActivity(i);
				this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
				finish();
			}else
			{
				
				// A first entry with code -1 is an error record; its identifier holds the message
				// shown in the toast before going back.
				if (Main.arrayList_ParadasTmp != null && Main.arrayList_ParadasTmp.get(0).get_codigo()==-1)
				{
					Toast.makeText(this,
							Main.arrayList_ParadasTmp.get(0)
									.get_identificador(), Toast.LENGTH_LONG)
							.show();

					Bundle b = new Bundle();
					b.putString("backPressed", "backListaParada");
					Intent i = new Intent(this,	ListaIntersecciones.class);
					i.putExtras(b);
					this.startActivity(i);
					this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
					finish();
				}else
				{
					
					// Reached only with a non-empty list whose first entry is not an error record.
					cargarListaParadas();
					
				}
			}
				
			
			
		}
		
		
			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Copies each preloaded stop into a row: street name as title, identifier as description and
	 * stop description as name. onCreate calls it only with a non-empty list, so the placeholder
	 * branch is never taken from there.
	 */
	private void cargarListaParadas() {
		try 
		{
		
			// Clears both the adapter and m_local; the adapter was built over m_local.
			adapter.clear();
			m_local.clear();
		    
			if ( Main.arrayList_ParadasTmp.size() > 0) 
			{
				
				
				for (int i = 0; i < Main.arrayList_ParadasTmp.size(); i++) 
				{
						LocalFavoritos o1 = new LocalFavoritos();
						o1.setLocalLinea(Main.arrayList_ParadasTmp.get(i).get_nombreCalle());
						o1.setLocalDescripcion(Main.arrayList_ParadasTmp.get(i).get_identificador());
						o1.setLocalNombre(Main.arrayList_ParadasTmp.get(i).get_descripcion());

						m_local.add(o1);				
				}
				
			} 
			else 
			{
				
				LocalFavoritos o1 = new LocalFavoritos();
				o1.setLocalLinea(getString(R.string.no_existe_ninguna_parada));				
				m_local.add(o1);			

			}
		

		} catch (Exception e) {
			
			// A failure while filling is logged, and the adapter is still attached below, showing
			// whatever rows were added.
			Log.e(TAG, "" + e.getMessage());
		
		}
		
		try {
			// Attaching the adapter and then notifying makes the ListView redraw from m_local.
			setListAdapter(adapter);						
			adapter.notifyDataSetChanged();	
			
		} catch (Exception e) {
			Log.i(TAG, " " + e.getMessage());
		}
		
		
	}

	
	

	
    /** BOTON DE ATRA'S **/
	public void onBackPressed() {
    
		// The superclass call finishes this activity; afterward Main is started with the
		// backListaParada marker and the zoom animation. The toolbar icon also lands here.
		super.onBackPressed();
		Bundle b = new Bundle();
	    b.putString("backPressed", "backListaParada");
	    Intent i = new Intent(this,	Main.class);
	    i.putExtras(b);
	    this.startActivity(i);
	    this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);					
	    finish();
	}
/****************************************************/	
	
	
	
	/** TOOL BAR **/
	private void initToolbar() {
		
		// Any exception during setup, such as a missing toolbar view, is printed, and the activity
		// continues without toolbar styling.
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);

		try {
			mToolbar.setTitle(getString(R.string.title_activity_lista_paradas));
			mToolbar.setTitleTextColor(getResources().getColor(R.color.color_toolbar));
			mToolbar.setNavigationIcon(R.drawable.ic_action_bar);
			// The navigation icon behaves exactly like the back key, returning to Main.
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
/********************************************/
	
	
	
	//*****ADAPTER**************************************//	
	

	
	 public class IconListViewAdapter extends ArrayAdapter<LocalFavoritos>{

		 
		 /**
		  * Same list object as m_local in the activity.
		  */
		 private ArrayList<LocalFavoritos> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<LocalFavoritos> items) {
		        super(context, textViewResourceId, items);
		        this.items = items;
		 }
		
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View v = convertView;
		        
		        if (v == null) {
		            // Inflates a new row only when there is no recycled view to reuse.
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.iconrowparadas, null);
		       }
		        LocalFavoritos o = items.get(position);
		        if (o != null) {
		                TextView txt_title = (TextView) v.findViewById(R.id.iconrowparadas_txt_title);  
		                TextView txt_desccripcion = (TextView) v.findViewById(R.id.iconrowparadas_txt_descripcion);
		                TextView txt_desc = (TextView) v.findViewById(R.id.iconrowparadas_txt_desc);  
		      
		                txt_title.setText(o.getLocalLinea());
		                txt_desccripcion.setText(o.getLocalNombre());
		                txt_desc.setText(o.getLocalDescripcion());

		                // Sets the description only when it is present; otherwise the view is
		                // hidden. Recycled rows are made visible again.
		                if(o.getLocalDescripcion()!=null) {
		               	 
		                	txt_desc.setVisibility(View.VISIBLE);
		                	txt_desc.setText(o.getLocalDescripcion());
			            } else {
			                    txt_desc.setVisibility(View.INVISIBLE);

			            }

		                // Rows built by TareaNexBondi never set a name; for a null name the title
		                // is hidden and the middle text shows the stop code kept in ids.
		                if(o.getLocalNombre()==null) {
			                    txt_title.setVisibility(View.GONE);
			                    txt_desccripcion.setText(o.getIds()+"");
		                } else {
			                    txt_title.setVisibility(View.VISIBLE);
		                }
		            
		       
		        }
		       
		        return v;
		    }
	    
		}
	//**************************************************//
	 
	 
	 /*NEXTBONDIESPECIAL*/
	 public class NextBondiRecuperarArribos extends AsyncTask<Void, Void, Void> {

			ProgressDialog dialog;
			/**
			 * Starting at -1 makes "no connection" the result when the online check fails.
			 */
			int proceso = -1;
			boolean procesado=true;
			/**
			 * Minutes of the last parsed arrival, forwarded as the minutos extra.
			 */
			long minutos;
			String[] arreglo2;

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ListaParadas.this);
				dialog.setIcon(R.drawable.ic_launcher);
				dialog.setMessage(getResources().getString(R.string.aguarde));
				dialog.setTitle(getResources().getString(R.string.app_name));

				// The back key cancels the dialog, and returning false lets normal key handling
				// continue.
				dialog.setCancelable(true);

				DialogInterface.OnKeyListener dialog_masagechido_on_key_listener = new DialogInterface.OnKeyListener() {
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

				};
				dialog.setOnKeyListener(dialog_masagechido_on_key_listener);

				// fijarPantalla runs before the dialog appears and is paired with liberarPantalla
				// in onPostExecute.
				fijarPantalla();
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// Counts as online when the 3G flag is set with a signal level above 9, or
					// when EstadoTelefono.checkInternetConnection succeeds.
					if ((EstadoTelefono.var_conexion3g && (EstadoTelefono.var_intSignalLevel > 9))
							|| (EstadoTelefono.checkInternetConnection(getApplicationContext()))) {

						try {
							SharedPreferences prefs = getSharedPreferences("numeroseleccionado", Context.MODE_PRIVATE);
							
				            String codigolinea = String.valueOf(codigoLinea);

							HttpClient httpClient = new DefaultHttpClient();
							HttpContext localContext = new BasicHttpContext();
							
							// Query takes the stop code stored in codigo by the tap handler and
							// the line code from the intent.
							String url = "http://servicio.arribos.example/responders/consulta.aspx?PredEfi="+codigo+"&LinEfi="+codigolinea;
						
							HttpGet httpGet = new HttpGet(url);

							HttpResponse response = httpClient
									.execute(httpGet, localContext);
							HttpEntity entity = response.getEntity();
							// BufferedHttpEntity reads the whole body into memory before it is
							// read line by line.
							BufferedHttpEntity httpEntity = new BufferedHttpEntity(
									entity);
							InputStream inputStream = httpEntity.getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

							String inputLine;

							List<String> items1 = new ArrayList<String>();
							String destino="";
							while ((inputLine = reader.readLine()) != null) {
								items1.add(inputLine);

							} // end-while
							
							arreglo2 = items1.toArray(new String[items1.size()]);

							// Parsing continues after -9 is set, and any arrival parsed later
							// overwrites proceso with 1.
							if (!arreglo2[0].contains("Arribo")){
								proceso=-9;// no se puede realizar la consulta
							}
							
							listalinea.clear();
							listaid.clear();
							linea.clear();
                            
							// Only the first response line is parsed; braces, brackets, colons,
							// quotes and the listed words are stripped, leaving comma-separated
							// tokens.
							String primeraLinea = arreglo2[0].replace("{", "")
									.replace("OjosSauron", "")
									.replace("Arribo", "")
									.replace("cartel", "")
									.replace("xml:space", "")
									.replace("preserve", "")
                                    .replace("\\s", "")
                                    .replace(":", "")
                                    .replace("[", "")
                                    .replace("}", "").replaceAll("\"", "");
							
							linea.add(primeraLinea);
                            
							arreglo2 = linea.toArray(new String[linea.size()]);

							arreglo2 = arreglo2[0].split(",");

                            // Clears the shared arrival list before refilling it, so later screens
                            // see only this query's results.
                            Main.ListadoS.clear();
							
							for (int j = 0; j < arreglo2.length; j++) {

                                // A token with fkruta means the next token is the destination,
                                // which applies to every following arrival until the next fkruta.
                                if(arreglo2[j].contains("fkruta"))
                                    destino = arreglo2[j+1].replace("\"","");

                                if(arreglo2[j].contains("seg")) {

                                    // Seconds become minutes, with remainders from 32 to 59
                                    // rounded up. Example: 150 s gives 2 with remainder 30, so 2
                                    // min; 155 s gives remainder 35, so 3 min.
                                    long minutosegundo =  Long.parseLong(arreglo2[j].replace("seg", "").replace(" ",""));
                                    minutos = minutosegundo / 60;
                                    long modulo = minutosegundo % 60;

                                    if (modulo > 31 && modulo <= 59) {

                                        minutos = minutos + 1;

                                    }


                                    paso=true;

                                }

                                // Each seg token yields one ProximoArribo with the line name, stop
                                // description and current destination, and marks the run as
                                // successful.
                                if (paso){

									ProximoArribo nextbondi = new ProximoArribo(lineatexto,
											Main.paradatmp.get_descripcion(),destino, minutos, "", "", "", "");

									Main.ListadoS.add(nextbondi);

									paso = false;
									proceso = 1;
								}
							}

						} catch (Exception e) {
							e.printStackTrace();

						}

					}else
					{
						// Offline result; in the online branch an exception leaves proceso at
						// whatever value it had reached.
						proceso = -1;//no hay conexion a internet

					}

				} catch (Exception e) {
					e.printStackTrace();

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			   if (proceso == -1) {
					
					Toast.makeText(mContext,
							getString(R.string.mensajenoexisteconexion),
							Toast.LENGTH_LONG).show();
				}else if (proceso == -2) {
					
					// proceso is only ever set to -1, -9 or 1 in this task.
					Toast.makeText(mContext, Main.ListadoS.get(0).getArribo(), Toast.LENGTH_LONG).show();
					
				} else if (proceso == -9) {

					Toast.makeText(mContext,
							getString(R.string.mensajedatosvacios),
							Toast.LENGTH_LONG).show();
				}else
				{

					// Builds one text line per arrival as "line - arribo   N min", each preceded
					// by a newline.
					String descri = Main.paradatmp.get_descripcion();
					String codigoparada=String.valueOf(Main.paradatmp.get_codigo());

					StringBuilder mensajeStringBuilder = new StringBuilder();
					mensajeStringBuilder.append("\n");
					
					for (ProximoArribo unArribo : Main.ListadoS) {
						
						mensajeStringBuilder.append(
								 unArribo.getLinea()
								+" - "+
								unArribo.getArribo()
								+"   "+
								unArribo.getMinutos()+" "+"min")
								.toString();
						mensajeStringBuilder.append("\n");
					}
					
					Bundle b = new Bundle();
					b.putString("textoArribo", mensajeStringBuilder.toString());
					b.putString("textoParada", codigoparada + "\n" + descri);
					b.putLong("minutos", minutos);
					b.putString("CODIGOPARADA", codigoparada);
					// Carries the stop code in codigo under this key.
					b.putInt("VIENE_FAVORITO_CODIGOLINEA", codigo);
					
					Intent i = new Intent(ListaParadas.this,
							InfoArriboParada.class);
					i.putExtras(b);
					ListaParadas.this.startActivity(i);

					// The activity finishes only after a successful result; error toasts leave the
					// list open for another tap.
					finish();
				}
				// The dialog and screen hold are released on every outcome.
				dialog.dismiss();
				liberarPantalla();
				
				
				super.onPostExecute(result);
			}
	 }
	 /******************/
	 
	 public class TareaNexBondi extends AsyncTask<Void, Void, Void> {

			ProgressDialog dialog;
			int proceso = -1;
			int entidad = 0;
			boolean procesado=true;
			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ListaParadas.this);
				dialog.setIcon(R.drawable.ic_launcher);
				dialog.setMessage(getResources().getString(R.string.aguarde));
				dialog.setTitle(getResources().getString(R.string.app_name));

				dialog.setCancelable(true);

				DialogInterface.OnKeyListener dialog_masagechido_on_key_listener = new DialogInterface.OnKeyListener() {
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

				};
				dialog.setOnKeyListener(dialog_masagechido_on_key_listener);

				fijarPantalla();
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {

				
				try {
					
					// Same online check as the other tasks; the offline branch does nothing,
					// leaving the list empty.
					if ((EstadoTelefono.var_conexion3g && (EstadoTelefono.var_intSignalLevel > 9))
							|| (EstadoTelefono.checkInternetConnection(getApplicationContext()))) {

						try {
						
				           
				            String codigolinea = String.valueOf(codigoLinea);
							
							HttpClient httpClient = new DefaultHttpClient();
							HttpContext localContext = new BasicHttpContext();
							// ENVIAR LA CONSULTA AL SERVIDOR
							HttpGet httpGet = new HttpGet("http://servicio.arribos.example/responders/consulta.aspx?efiParadasJson=" + codigolinea);

							HttpResponse response = httpClient
									.execute(httpGet, localContext);
							HttpEntity entity = response.getEntity();
							BufferedHttpEntity httpEntity = new BufferedHttpEntity(
									entity);
							InputStream inputStream = httpEntity.getContent();
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

							String inputLine;
							String descripcion="";
							String codigoparadas="";
							List<String> items1 = new ArrayList<String>();
							
                            while ((inputLine = reader.readLine()) != null) {
								items1.add(inputLine);

							} // end-while

							if (!items1.contains("Paradas")) {
								proceso=-9;// no se puede realizar la consulta
							}
							arreglo1 = items1.toArray(new String[items1.size()]);
							
							listalinea.clear();
							listaid.clear();
                            
							// Strips braces, brackets, colons, quotes and the listed words from
							// the first response line before splitting on commas.
							String primeraLinea = arreglo1[0].replace("{", "")
									.replace("OjosSauron", "").replace("Paradas", "")
									.replace(":", "").replace("[", "")
                                    .replace("}", "").replaceAll("\"", "");
                            
							// The result is discarded; the call has no effect on primeraLinea.
							primeraLinea.split("0",1);
							linea.add(primeraLinea);
                            
							arreglo1 = linea.toArray(new String[linea.size()]);

							arreglo1 = arreglo1[0].split(",");
							
							// Both lists are cleared together here and refilled in the same order,
							// which the tap fallback's index lookup depends on.
							m_local.clear();
							listaparadas.clear();
							
							for (int j = 0; j < arreglo1.length; j++) {
								
                                                      
								// A Column1 token gives the description and triggers a record,
								// using the Code token seen before it, so each stop's Code must
								// come first. Example: "Code 123" then "Column1 AV X" give a
								// Parada with code 123 and description "AV X".
								if (arreglo1[j].contains("Column1")) {
									descripcion = arreglo1[j].replace("Column1 ", "");
																		
									paso = true;
								}
								
								if (arreglo1[j].contains("Code") &&  !arreglo1[j].contains("Column1"))
									codigoparadas =  arreglo1[j].replace("Code", "").replace(" ","");

								if (paso) {
									
									// parseInt throws on an empty or non-numeric code; the catch
									// below then ends the loop, and the stops parsed so far are
									// kept.
									Parada parada = new Parada(Integer.parseInt(codigoparadas), codigoparadas, descripcion);
									listaparadas.add(parada);
									
									LocalFavoritos nextbondi = new LocalFavoritos();
									// Row title is the line code, description is the stop text,
									// and ids is the stop code that getView shows when no name is
									// set.
									nextbondi.setLocalLinea(codigolinea);
									nextbondi.setLocalDescripcion(descripcion);
									nextbondi.setIds(Integer.parseInt(codigoparadas));
									nextbondi.setCodigo(Integer.parseInt(codigolinea));
									
									
									m_local.add(nextbondi);
									paso=false;
								}

								
							}
							
						} catch (Exception e) {
							e.printStackTrace();

						}

					}else
					{

					}

				} catch (Exception e) {
					e.printStackTrace();

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				// Runs on the UI thread, so the rows added in the background become visible here.
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();

				dialog.dismiss();
				liberarPantalla();
				
				
				super.onPostExecute(result);
			}
	 }
	 
	 /** RECUPERA LOS TIEMPOS DE ARRIBOS **/
	 public class TareaSegundoPlano extends AsyncTask<Void, Void, Void> {

		 /**
		  * Milliseconds, as passed to Thread.sleep.
		  */
		 long tiempoRestanteParaConsultar = 0;

			ProgressDialog dialog;
			int proceso = -1;
			boolean procesado=true;
			public TareaSegundoPlano(long tiempoRestanteParaConsultar){
				this.tiempoRestanteParaConsultar = tiempoRestanteParaConsultar;
			
			}

			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(ListaParadas.this);
				dialog.setIcon(R.drawable.ic_launcher);
				dialog.setMessage(getResources().getString(R.string.aguarde));
				dialog.setTitle(getResources().getString(R.string.app_name));

				dialog.setCancelable(true);

				DialogInterface.OnKeyListener dialog_masagechido_on_key_listener = new DialogInterface.OnKeyListener() {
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

				};
				dialog.setOnKeyListener(dialog_masagechido_on_key_listener);

				fijarPantalla();
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					if ((EstadoTelefono.var_conexion3g && (EstadoTelefono.var_intSignalLevel > 9))
							|| (EstadoTelefono.checkInternetConnection(getApplicationContext()))) {
						
						// Read before the sleep, using the position saved by the tap handler.
						String codigoParada = Main.arrayList_ParadasTmp.get(itemListaSeleccion).get_identificador();
						String linea = Main.seleccion_descripcionLinea; 						
						
						/**ESPERAR ANTES DE LA PROXIMA CONSULTA**/
						try {
							// Sleeps on the background thread, so the progress dialog stays up
							// during the wait.
							Thread.sleep(tiempoRestanteParaConsultar);
						} catch (Exception e) {e.printStackTrace();}
						/****************/
						SharedPreferences prefs = getSharedPreferences("datos",
				    			Context.MODE_PRIVATE);
					    // City comes from the datos preferences and defaults to CORRIENTES.
					    String ciudad = prefs.getString("ciudad", "CORRIENTES");
						
						//Llamado al protocolo de conexcion
						Main.ListadoS =  ServicioWebSoap.SWRecuperarProximosArribos(codigoParada, Main.seleccion_codigoLinea, ciudad);
						// The first arrival's line field doubles as a status: "-1" gives -2, "-9"
						// gives -9, and anything else gives 0 and saves the current time in
						// milliseconds under FECHAHORAULTCONSULT.
						if ((Main.ListadoS!=null) && (Main.ListadoS.size()>0)){
						    
							if (Main.ListadoS.get(0).getLinea().equals("-1")){
								proceso = -2; //ERROR
							}
							else
								if (Main.ListadoS.get(0).getLinea().equals("-9")){
									proceso = -9; //ERROR DATOS VACIOS
								}
								else {
									proceso = 0;
									
									/* GUARDO ULTIMO HORARIO DE CONSULTA*/
									Util.SavePreferences("FECHAHORAULTCONSULT", System.currentTimeMillis() + "", mContext);
								}
						}

					} else {

						proceso = -1;

					}

				} catch (Exception e) {
					e.printStackTrace();

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			   // Any proceso other than -1 and -9, including -2 and 0, goes on to build the
			   // arrival screen.
			   if (proceso == -1) {
					
					Toast.makeText(mContext,
							getString(R.string.mensajenoexisteconexion),
							Toast.LENGTH_LONG).show();
				} else if (proceso == -9) {

					Toast.makeText(mContext,
							getString(R.string.mensajedatosvacios),
							Toast.LENGTH_LONG).show();
				}else
				{

					// One text line per arrival: line, flag and arrival text, separated by spaces.
					StringBuilder mensajeStringBuilder = new StringBuilder();
					mensajeStringBuilder.append("\n");
					
					for (ProximoArribo unArribo : Main.ListadoS) {
						mensajeStringBuilder
								.append(
										unArribo.getLinea() + " "
												+ unArribo.getBandera() + " "
												+ unArribo.getArribo())
								.toString();
						mensajeStringBuilder.append("\n");
					}

					int _codigo =0;
					String _descripcion =Main.arrayList_ParadasTmp.get(itemListaSeleccion).get_descripcion();
					String _identificador =Main.arrayList_ParadasTmp.get(itemListaSeleccion).get_identificador();
					String _nombreCalle = Main.seleccion_descripcionCalle;
					String _descripcionInterseccion = Main.seleccion_descripcionInterseccion;
					String FechaUltimaGeneracion = "";
					int _codigoLinea = Main.seleccion_codigoLinea;
					// Rebuilds Main.paradatmp and the stop description exactly as the tap handler
					// does.
					Main.paradatmp = new Parada(_codigo, _descripcion, _identificador, _nombreCalle, _descripcionInterseccion, FechaUltimaGeneracion, _codigoLinea);
					
					String descripcion = _identificador;

					if (!_nombreCalle.equals("") ) {
						if (_descripcionInterseccion.charAt(0) != 'I') {
	                         descripcion = descripcion + "\n"
	                                  + _nombreCalle + " Y "
	                                  + _descripcionInterseccion;
	                 } else {
	                          descripcion = descripcion + "\n"
	                                  + _nombreCalle + " E "
	                                  + _descripcionInterseccion;
	                 }
					}
					
					// proc is 1 when the first arrival text contains the "query not possible"
					// string or "1|Error", and 2 otherwise; it is passed as proceso to
					// InfoArriboParada.
					int proc=0;
					
					if (Main.ListadoS.get(0).getArribo().contains(getResources().getString(R.string.no_se_puede_realizar_consulta)) || Main.ListadoS.get(0).getArribo().contains("1|Error")){
						
					    proc=1;
					}else
					{
						proc=2;
						
					}
					
					 preferencias = getSharedPreferences("datos",Context.MODE_PRIVATE);
			             // A mapa value of 0 opens the text screen; any other value opens the map
			             // screen, which receives this task's proceso value.
			             int bandera = preferencias.getInt("mapa", 0);
			            
			             if(bandera==0)
			             {
			             
							Bundle b = new Bundle();
							b.putString("textoArribo", mensajeStringBuilder.toString());
							b.putString("textoParada", descripcion);
							b.putInt("proceso", proc);
	                        
							Intent i = new Intent(ListaParadas.this,
									InfoArriboParada.class);
							i.putExtras(b);
							ListaParadas.this.startActivity(i);
			             }else
			             {
			            	 
			            	 Intent i = new Intent(ListaParadas.this, InfoArriboParadaMapa.class);
		 	                 Bundle b = new Bundle();
		 	                 b.putString("textoArribo", mensajeStringBuilder.toString());
		 	                 b.putString("textoParada", descripcion);
		 	                 b.putInt("proceso",proceso); 
		 				      
		 					 i.putExtras(b);
		 					 ListaParadas.this.startActivity(i);

			             }

				}
				// The dialog and screen hold are released on every outcome, including the error
				// toasts.
				dialog.dismiss();
				liberarPantalla();
				
				
				super.onPostExecute(result);
			}
	 }
	 
	 
}
