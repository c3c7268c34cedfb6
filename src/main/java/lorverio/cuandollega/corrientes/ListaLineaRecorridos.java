/*
 * Shows the bus lines stored in the local database as a tappable list. When a line is tapped and a
 * network connection is available, it opens the route map for that line. onCreate sets up the
 * toolbar, the Util and DatabaseManager singletons and the row adapter, then calls cargarListaDB.
 * The same load runs again from onResume and onRestart, so each return to the screen rebuilds the
 * list from the database. The loaded lines are also published in the static Main.arrayList_Lineas,
 * which onListItemClick checks before navigating.
 */
package lorverio.cuandollega.corrientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.ListaActividad;
import lorverio.cuandollega.corrientes.clases.Ordenar;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.ControladorLineas;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;
import lorverio.cuandollega.corrientes.servicios.EstadoTelefono;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ListaLineaRecorridos extends ListaActividad implements Comparator<Linea> {
	/**
	 * Static, so the code of the last tapped line remains readable from other classes after this
	 * activity finishes.
	 */
	public static 	int codigoLinea = 0;

	private ArrayList<Linea> m_locals = null;

	private Context mContext;	 
	private String TAG = "| historico |";
	private Intent intent;
	private Util				utilman;
	private DatabaseManager 	manager;
    private Toolbar mToolbar;
	private IconListViewAdapter m_adapter;

	private String 		appName;
	private String		txt;
	private ListView 	lista;
	private String [] 	listaLineas 			= null;
	private String 		descripcionLinea 		= "";
	private List <Parada> listaParadasBD;

 
	private ControladorLineas ctrlLineas;

	private ArrayList<Linea>	 listaLineasBD		= null;
	private Handler				hParadas;
	private Thread 				tParadas;

	private ProgressDialog		progressDialog_insert;
	private Thread				t_insert;
	private Handler  			h_insert;

     
	private int		MAXTIME				= 900;
	private int 	tiempoThread;
	private int 	index_insert		= 0;
	private int		max_indexInsert 	= 0;

	private Drawable 	img_point;
 
	

 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
			setContentView(R.layout.activity_lista_lineas);
			initToolbar();
		mContext = getApplicationContext();
		ctrlLineas = new ControladorLineas(mContext);
		DatabaseManager.init(mContext);
		Util.init(mContext);
		utilman = Util.getInstanceUtil();
		manager = DatabaseManager.getInstance();
		 
		Main.isPantallaLinea = true;

		appName = mContext.getResources().getString(R.string.app_name);
		txt 	= mContext.getResources().getString(R.string.aguarde);
 
		m_locals = new ArrayList<>();
		// The adapter keeps this first list as its backing store. Later loads clear and refill the
		// rows through m_adapter, not through m_locals.
		m_adapter = new IconListViewAdapter(this, R.layout.iconrowpro, m_locals);
		setListAdapter(m_adapter);
		
		lista = (ListView) findViewById(android.R.id.list); 
		lista.requestFocus();
		
		cargarListaDB();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		cargarListaDB();	 
	}

	@Override
	protected void onPause()
	{
		// Cundo se pausa la aplicación
		super.onPause();


	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		cargarListaDB();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
 
			case android.R.id.home:
				// Returns to the parent activity declared for this one in the manifest.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Without a connection only a toast is shown. With one, the tapped row's code and description
	 * are sent as the CODIGOLINEA and DESCRIPCIONLINEA extras to MapaSoloRecorrido, and finish()
	 * removes this list from the back stack.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		if(!EstadoTelefono.checkInternetConnection(mContext))
		{

			Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion),Toast.LENGTH_SHORT).show();

		}else
		{

			// An empty shared list means the load found nothing, so the tap is ignored.
			if (Main.arrayList_Lineas.size() > 0) {

				Linea local = (Linea) l.getItemAtPosition(position);


				codigoLinea 		= local.get_codigo();
				descripcionLinea 	= local.get_descripcion();

				intent = new Intent();
				intent.putExtra("CODIGOLINEA", codigoLinea);
				intent.putExtra("DESCRIPCIONLINEA", descripcionLinea);
				intent.setClass(this, MapaSoloRecorrido.class);
				startActivity(intent);

				overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
				finish();
			}
		}
	}




	/**
	 * Reads all lines through the database manager and sorts them with Ordenar. It then stores the
	 * result in Main.arrayList_Lineas and copies each line's code and description into a fresh
	 * Linea with an empty third argument. Finally it adds those copies to the adapter.
	 */
	private void cargarListaDB() {


		m_locals = new ArrayList<>();
		m_adapter.clear();
		Main.arrayList_Lineas  = new ArrayList<>();

		try{

			// If the read or the sort throws, the exception is swallowed and this empty list
			// stays, so the screen shows no rows instead of failing.
			listaLineasBD 	= new ArrayList<>();
			listaLineasBD 	= Ordenar.ordenarLineas(manager.recuperarTodasLineas() );


		}
		catch(Exception e){

		}


		Main.arrayList_Lineas = listaLineasBD;

		try
		{

			if(  Main.arrayList_Lineas != null && Main.arrayList_Lineas.size() > 0 )
			{	
				for (Linea lineas : Main.arrayList_Lineas) 
				{



					int codigo 				= lineas.get_codigo();
					String descripcion 		= lineas.get_descripcion();
					String updated 			= "";

					Linea o1  = new Linea(codigo ,descripcion ,updated );

					if (o1 == null)
					{

						o1 = new Linea(0, "Sin Lineas", "");

					}

					m_locals.add(o1);

				}
			}

		}	catch(Exception e){ } 


		// m_locals is a fresh staging list here. Adding through m_adapter is what fills the
		// adapter's own list, cleared above, so three stored lines give three rows even after
		// repeated loads.
		if ( m_locals != null && m_locals.size() > 0  ){
			for (int i = 0; i < m_locals.size(); i++) {
				m_adapter.add(m_locals.get(i));
			}
		}
		m_adapter.notifyDataSetChanged();
	}




	public class IconListViewAdapter extends ArrayAdapter<Linea>{
		private ArrayList<Linea> items;

		public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<Linea> itemsaux) {
			super(context, textViewResourceId, itemsaux);
			items = itemsaux;
		}

		/**
		 * Reuses the recycled row when the ListView supplies one and inflates iconrowpro only
		 * otherwise. Only the title is filled, from the line's description.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.iconrowpro, null);
			}

			Linea o = items.get(position);
			if (o != null) {

				TextView	txt_title = (TextView) v.findViewById(R.id.iconrowpro_txt_title);
				txt_title.setText(o.get_descripcion());
				
			}
			return v;
		}
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Placed after super.onBackPressed() so the zoom-back animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
	}

	@Override
	public int compare(Linea lhs, Linea rhs) {
        // Orders by description with case-sensitive String.compareTo, so "101B" comes before
        // "110A".
        return lhs.get_descripcion().compareTo(rhs.get_descripcion());
	}

    /**
     * The navigation icon calls onBackPressed, so toolbar back uses the same animation. Any
     * exception while styling the toolbar is printed, and the screen continues without that
     * styling.
     */
    private void initToolbar(){
        mToolbar = (Toolbar) findViewById(R.id.miToolbar);
              try {
                   mToolbar.setTitle(getString(R.string.title_activity_lista_lineas));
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

}
