/*
 * Lists the bus lines stored in the local database and sends a tapped line onward. Seven lines
 * matched by description in onListItemClick go straight to their stop list, and every other line
 * goes to a street list first. onCreate builds the toolbar, the singletons and the adapter, then
 * calls cargarListaDB, which also runs from onResume and onRestart. Each load rebuilds the rows
 * from the sorted database lines and publishes them in Main.arrayList_Lineas. It then writes seven
 * fixed lines into the database and appends them to that shared list. The chosen line is left in
 * the static codigoLinea and in Main.seleccion_descripcionLinea for the next screen.
 */
package lorverio.cuandollega.corrientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.Date;
import java.util.List;

public class ListaLineas extends ListaActividad implements Comparator<Linea> {




    private ArrayList<Linea> m_locals = null;

    private Context mContext;
    private Toolbar mToolbar;
    private String TAG = "| historico |";
    private Intent intent;
    private Util				utilman;
    private DatabaseManager 	manager;

    private IconListViewAdapter m_adapter;

    private String 		appName;
    private String		txt;
    private ListView 	lista;
    private String [] 	listaLineas 			= null;
    private String 		descripcionLinea 		= "";
    private String 		clasesLineas 			= "";
    private List <Parada> listaParadasBD;


    private ControladorLineas ctrlLineas;

    private ArrayList<Linea>	 listaLineasBD		= null;
    private Handler				hParadas;
    private Thread 				tParadas;

    private ProgressDialog		progressDialog_insert;
    private Thread				t_insert;
    private Handler  			h_insert;

    /**
     * Static, so the last chosen code is still readable after this activity finishes.
     */
    public static 	int codigoLinea = 0;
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
        // The adapter keeps this first list as its backing store. Later loads clear and refill it
        // through m_adapter, not through m_locals.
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
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home id is consumed without acting. Toolbar back goes through the listener
                // set in initToolbar.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Without a connection only a toast appears, and nothing is stored or opened.
        if(!EstadoTelefono.checkInternetConnection(mContext))
        {
            Toast.makeText(mContext, getString(R.string.mensajenoexisteconexion),Toast.LENGTH_SHORT).show();
        }
        else
        {

            // An empty shared list means the load found nothing, so the tap is ignored. The tapped
            // Linea comes from the adapter row, not from the shared list.
            if (Main.arrayList_Lineas.size() > 0) {

                Linea local = (Linea) l.getItemAtPosition(position);

                // Estas líneas van directo a la lista de paradas, sin pasar por las calles
                if(local.get_descripcion().equals("110B") || local.get_descripcion().equals("110A") || local.get_descripcion().equals("101B") || local.get_descripcion().equals("101C") || local.get_descripcion().equals("GRANJA") || local.get_descripcion().equals("RIACHUELO 2") || local.get_descripcion().equals("SAN CAYETANO")  )
                {
                    // equals is an exact, case-sensitive match, so only these seven descriptions,
                    // spelled as the fixed lines in cargarListaDB, skip ListaCalles. The Bundle
                    // carries the same CODIGOLINEA and DESCRIPCIONLINEA keys that the other branch
                    // puts on the Intent.
                    codigoLinea 		= local.get_codigo();
                    descripcionLinea 	= local.get_descripcion();
                    intent = new Intent(this, ListaParadas.class) ;

                    Bundle bun = new Bundle() ;
                    bun.putInt("CODIGOLINEA", codigoLinea);
                    bun.putString("DESCRIPCIONLINEA", descripcionLinea);

                    intent.putExtras(bun);

                    Main.seleccion_descripcionLinea = descripcionLinea;
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                    finish();

                }else
                {

                    codigoLinea 		= local.get_codigo();
                    descripcionLinea 	= local.get_descripcion();
                    intent = new Intent();
                    intent.putExtra("CODIGOLINEA", codigoLinea);
                    intent.putExtra("DESCRIPCIONLINEA", descripcionLinea);
                    intent.setClass(this, ListaCalles.class);
                    startActivity(intent);
                    // Setting the shared description after startActivity still happens before the
                    // new screen's onCreate, because the launch is processed later on the main
                    // thread.
                    Main.seleccion_descripcionLinea = descripcionLinea;

                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                    // finish() drops this list from the back stack, so backing out of the next
                    // screen does not return here.
                    finish();

                }

            }
        }
    }




    /**
     * Clears the adapter, reads and sorts all stored lines, and copies each line's code and
     * description into a fresh Linea with an empty third argument. It then saves the seven fixed
     * lines and adds the copies to the adapter. The whole rebuild repeats on every create, resume
     * and restart.
     */
    private void cargarListaDB() {


        m_locals = new ArrayList<>();
        m_adapter.clear();
        Main.arrayList_Lineas  = new ArrayList<>();

        try{

            // If the read or the sort throws, the exception is swallowed and this empty list
            // remains. The screen then shows no rows, and the fixed lines are still appended
            // below.
            listaLineasBD 	= new ArrayList<>();
            listaLineasBD 	= Ordenar.ordenarLineas(manager.recuperarTodasLineas() );


        }
        catch(Exception e){

        }


        Main.arrayList_Lineas = listaLineasBD;

        try
        {

            // Main.arrayList_Lineas is the same object as listaLineasBD, so the appends below also
            // change listaLineasBD.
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

            // Líneas fijas que se guardan en la base y se agregan a la lista global
            Linea linea110A			= new Linea(1120280 ,"110A" ,String.valueOf(new Date("08/16/1981").getTime()) );
            // Each fixed line is saved with agregarLinea and appended to the shared list, but not
            // to m_locals. On this load the rows therefore come only from the database read above,
            // and a fixed line becomes a row only when recuperarTodasLineas returns it on a later
            // load. The appends also land after the sorted entries, so the shared list ends with
            // these seven in this order.
            manager.agregarLinea(linea110A);
            Main.arrayList_Lineas.add(linea110A);

            Linea linea110B			= new Linea(1130280 ,"110B" ,String.valueOf(new Date("08/16/1981").getTime()) );
            manager.agregarLinea(linea110B);
            Main.arrayList_Lineas.add(linea110B);

            Linea linea101B			= new Linea(1100280 ,"101B" ,String.valueOf(new Date("08/16/1981").getTime()) );
            manager.agregarLinea(linea101B);
            Main.arrayList_Lineas.add(linea101B);

            Linea linea101C			= new Linea(1110280 ,"101C" ,String.valueOf(new Date("08/16/1981").getTime()) );
            manager.agregarLinea(linea101C);
            Main.arrayList_Lineas.add(linea101C);

            Linea lineaGranja			= new Linea(1200280 ,"GRANJA" ,String.valueOf(new Date("08/16/1981").getTime()) );
            manager.agregarLinea(lineaGranja);
            Main.arrayList_Lineas.add(lineaGranja);

            Linea lineaRiachuelo2			= new Linea(1300280 ,"RIACHUELO 2" ,String.valueOf(new Date("08/16/1981").getTime()) );
            manager.agregarLinea(lineaRiachuelo2);
            Main.arrayList_Lineas.add(lineaRiachuelo2);

            Linea lineaSanCayetano			= new Linea(1400280 ,"SAN CAYETANO" ,String.valueOf(new Date("08/16/1981").getTime()) );
            manager.agregarLinea(lineaSanCayetano);
            Main.arrayList_Lineas.add(lineaSanCayetano);


        } catch(Exception e){
// An exception anywhere in the block, such as a null shared list or a failing agregarLinea, skips
// the remaining steps but still lets the adapter fill below run.
e.printStackTrace();
        }





        // m_locals is a fresh staging list here. Adding through m_adapter refills the adapter's
        // own list, cleared above, so repeated loads do not duplicate rows.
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
         * Reuses the recycled row when one is given and inflates iconrowpro only otherwise. Only
         * the title text and its size are set.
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
				// setTextSize(float) is in scaled pixels, so 16 follows the user's font scale. It
				// is applied on every bind, recycled rows included.
				txt_title.setTextSize(16f);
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
        // "110A" and "GRANJA" before "RIACHUELO 2".
        return lhs.get_descripcion().compareTo(rhs.get_descripcion());
    }

    /**
     * The navigation icon calls onBackPressed, so toolbar back shares the zoom-back animation. Any
     * exception while styling the toolbar is printed, and the screen opens without that styling.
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
