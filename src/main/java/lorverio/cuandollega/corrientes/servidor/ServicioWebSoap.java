/*
 * Wraps a SOAP web service that supplies transit data: bus lines, their streets and intersections,
 * stops, nearby stops, upcoming arrivals, route points and advertising messages. Every public
 * method is static and follows the same path: it builds a SoapObject request, sends it in a SOAP
 * 1.1 envelope through HttpTransportSE, reads the reply as a JSON string, parses it with Gson into
 * PrincipalJson, and maps the inner array to app model objects. The only shared state is the
 * static Context, which the constructor sets. On any failure, including parsing, a null array or a
 * bad number, the methods return null instead of throwing.
 */
package lorverio.cuandollega.corrientes.servidor;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import lorverio.cuandollega.corrientes.MensajePublicidad;
import lorverio.cuandollega.corrientes.clases.ArribosJson;
import lorverio.cuandollega.corrientes.clases.Calle;
import lorverio.cuandollega.corrientes.clases.CallesJson;
import lorverio.cuandollega.corrientes.clases.Interseccion;
import lorverio.cuandollega.corrientes.clases.JsonLineas;
import lorverio.cuandollega.corrientes.clases.Linea;
import lorverio.cuandollega.corrientes.clases.ObjetoRecorrido;
import lorverio.cuandollega.corrientes.clases.Parada;
import lorverio.cuandollega.corrientes.clases.ParadaJson;
import lorverio.cuandollega.corrientes.clases.PrincipalJson;
import lorverio.cuandollega.corrientes.clases.ProximoArribo;
import lorverio.cuandollega.corrientes.clases.PuntosJson;
import lorverio.cuandollega.corrientes.clases.Util;
import lorverio.cuandollega.corrientes.controlador.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServicioWebSoap {
	
	/**
	 * Log tag used only by the advertising method; the other methods drop their exceptions without
	 * logging.
	 */
	private static String TAG = "SOAP";
	/**
	 * Static, so every instance shares one Context, and the most recently constructed instance
	 * replaces it; none of the static web-service methods read it.
	 */
	private static Context context;
	
	/**
	 * Stores the context and initialises DatabaseManager with it, so constructing one instance
	 * prepares both before other code uses them.
	 */
	public ServicioWebSoap(Context context){
		setContext(context);
		DatabaseManager.init(context);
	}
	
	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		ServicioWebSoap.context = context;
	}

	/**
	 * Returns a one-element list: either the placeholder "no existe mensaje" with an empty date,
	 * or the service's message text with its FechaHoraHasta value; it returns null on any error.
	 */
	public static List<MensajePublicidad> SWRecuperarDatosPublicidad(String listacodigoempresa){
		
		List<MensajePublicidad> listamensaje = new ArrayList<MensajePublicidad>();
		
		SoapObject request = new SoapObject(
				"http://ws.transit.example/", "RecuperarMensajes");
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");
		request.addProperty("listaCodigosEmpresa", listacodigoempresa);
		

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// dotNet makes ksoap2 serialise the request in the form .NET web services expect, which
		// every method here relies on.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// The second argument is the timeout in milliseconds, so a stalled call fails after about
		// 30 seconds and the catch returns null.
		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);

		try {
			// Blocking network I/O; on Android's main thread this throws, and the catch here would
			// turn that into a null result.
			ht.call("http://ws.transit.example/RecuperarMensajes", envelope);

			
			String json = ((SoapPrimitive) envelope.getResponse()).toString();
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			String mensaje= gsonObj.getMensajeEstado();
			
			// Calls equals on the status string, so a reply without a status gives a
			// NullPointerException, which the catch turns into a null list.
			if (mensaje.equals("no existe mensaje")){

				MensajePublicidad publicidad = new MensajePublicidad("no existe mensaje","");
				listamensaje.add(publicidad);
				
			}else{
				
				// The raw JSON is parsed a second time with org.json to read the nested "mensaje"
				// object; getJSONObject throws if that key is absent, which yields null.
				JSONObject js = new JSONObject(json);
				JSONObject jsonMensaje = js.getJSONObject("mensaje");
				String fechaHoraHasta;
				String textoMensaje;
				
				// Solo se toma un único mensaje
				if (js.length() > 0) {
					fechaHoraHasta = jsonMensaje.getString("FechaHoraHasta");
					textoMensaje = jsonMensaje.getString("Mensaje");
					
					MensajePublicidad publicidad = new MensajePublicidad(textoMensaje,fechaHoraHasta);
					listamensaje.add(publicidad);
				}
								
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			listamensaje = null;
		}
		
		return listamensaje;
	}

	/**
	 * Fetches the lines for a fixed locality, province and country, each mapped to a Linea with an
	 * empty third field; null means failure, while an empty list means the service returned zero
	 * lines.
	 */
	public static List<Linea> SWRecuperarLineas(){
		ArrayList<Linea> listaLinea = new ArrayList<Linea>();
		
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarLineaPorLocalidad");
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");
		request.addProperty("localidad", "CORRIENTES");
		request.addProperty("provincia", "CORRIENTES");
		request.addProperty("pais", "ARGENTINA");
		request.addProperty("isSublinea", Util.IS_SUBLINEA);

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);

		try {
			ht.call("http://ws.transit.example/RecuperarLineaPorLocalidad",
					envelope);
			String json = ((SoapPrimitive) envelope.getResponse()).toString();
			
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			// If the reply has no lines array, this is null, array.length throws, and the method
			// returns null rather than an empty list.
			JsonLineas[] array = gsonObj.getLineas();
			
			for (int i = 0; i < array.length; i++) {
				// The code arrives as a string; a non-numeric value such as "12A" throws
				// NumberFormatException, and every line already parsed is discarded with the null
				// result.
				Linea unaLinea = new Linea(Integer.parseInt(array[i].getCodigoLineaParada()),
						array[i].getDescripcion(), "");
				listaLinea.add(unaLinea);
			}
		} catch (Exception e) {
				listaLinea = null;
		}
		return listaLinea;
	}
	
	/**
	 * Maps the service's calles array to Calle objects for one line, using the same
	 * null-on-failure rule as the other lookups.
	 */
	public static List<Calle> SWRecuperarCallesPorLinea(int codLinea, String localidad){
		List<Calle> listaCalles = new ArrayList<Calle>();
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarCallesPrincipalPorLinea");
		request.addProperty("codigoLineaParada", codLinea);
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);
		

		try {
			ht.call("http://ws.transit.example/RecuperarCallesPrincipalPorLinea",
					envelope);
			String json = ((SoapPrimitive) envelope.getResponse()).toString();
			
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			CallesJson[] array = gsonObj.getCalles();
			
			for (int i = 0; i < array.length; i++) {
				Calle unaCalle = new Calle(Integer.parseInt(array[i].getCodigo()),
						array[i].getDescripcion(), "", "");
				listaCalles.add(unaCalle);
			}
		} catch (Exception e) {
				listaCalles = null;
		}
		return listaCalles;
	}
	
	/**
	 * Reads the same calles array as the street lookup, but each entry becomes an Interseccion,
	 * the cross street for the chosen line and street.
	 */
	public static List<Interseccion> SWRecuperarInterseccionPorLineaYCalle(int codLinea, int codCalle, String localidad){
		List<Interseccion> listaIntersecciones = new ArrayList<Interseccion>();
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarInterseccionPorLineaYCalle");
		request.addProperty("codigoLineaParada", codLinea);
		request.addProperty("codigoCalle", codCalle);
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);

		try {
			ht.call("http://ws.transit.example/RecuperarInterseccionPorLineaYCalle",
					envelope);
			String json = ((SoapPrimitive) envelope.getResponse()).toString();
			
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			CallesJson[] array = gsonObj.getCalles();
			
			for (int i = 0; i < array.length; i++) {
				Interseccion unaInterseccion = new Interseccion(Integer.parseInt(array[i].getCodigo()),
						array[i].getDescripcion(), "");
				listaIntersecciones.add(unaInterseccion);
			}
		} catch (Exception e) {
				listaIntersecciones = null;
		}
		return listaIntersecciones;
	}
	
	/**
	 * Completes the line, street, intersection sequence by returning the stops at that corner.
	 */
	public static List<Parada> SWRecuperarParadasPorLineaCalleEInterseccion(int codLinea,int codCalle,int codInterseccion){
		List<Parada> listaParadas = new ArrayList<Parada>();
		
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarParadasPorLineaCalleEInterseccion");
		request.addProperty("codigoLinea", codLinea);
		request.addProperty("codigoCalle", codCalle);
		request.addProperty("codigoInterseccion", codInterseccion);
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);

		try {
			ht.call("http://ws.transit.example/RecuperarParadasPorLineaCalleEInterseccion",
					envelope);
			String json = ((SoapPrimitive) envelope.getResponse()).toString();
			
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			ParadaJson[] array = gsonObj.getParada();
			
			for (int i = 0; i < array.length; i++) {
				// Passes code, identifier and description in that order; the five-argument call in
				// the nearby-stops method puts description before identifier, so each call must
				// match the order of the constructor it uses.
				Parada unaParada = new Parada(array[i].getCodigo(), array[i].getIdentificador(),
						array[i].getDescripcion());
				listaParadas.add(unaParada);
			}
		} catch (Exception e) {
				listaParadas = null;
		}
		return listaParadas;
	}
	
	/**
	 * Turns the service reply into a list of arrivals, or into one marker entry whose first field
	 * holds a status code; the caller tells the two apart by that first field.
	 */
	public static List<ProximoArribo> SWRecuperarProximosArribos(String idParada,int codLineaParada , String localidad){
		List<ProximoArribo> listaProximosArribos 	= new ArrayList<ProximoArribo>();
	 
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarProximosArribos");
		request.addProperty("identificadorParada", idParada);
		request.addProperty("codigoLineaParada", codLineaParada);
		request.addProperty("codigoAplicacion", 24);
		request.addProperty("localidad", localidad);
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);
		
		try {
			ht.call("http://ws.transit.example/RecuperarProximosArribos",
					envelope);
						
			String json= ((SoapPrimitive) envelope.getResponse()).toString();
						
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			// Read before the status checks, but used only in the final branch, so a null array
			// with an error status does not throw.
			ArribosJson[] array 	= gsonObj.getArribos();
			
			String mensaje = gsonObj.getMensajeEstado();
			
			// Códigos de estado: -9 sin datos, -4 parada inexistente, -3 la parada no corresponde, -1 error
			if (mensaje.contains("Sin datos")){
		
				ProximoArribo unProximoArribo = new ProximoArribo("-9", "", "", "","");
				listaProximosArribos.add(unProximoArribo);
		
			}else{
				
				if(mensaje.equals("Parada inexistente")){
					ProximoArribo unProximoArribo = new ProximoArribo("-4", "", "", "","");
					listaProximosArribos.add(unProximoArribo);	
				}
				else{
					if (mensaje.contains("La parada no corresponde")){
						ProximoArribo unProximoArribo = new ProximoArribo("-3", "", "", "","");
						listaProximosArribos.add(unProximoArribo);	
					}
					else{
						// A normal status with zero arrivals is reported like "Sin datos", as a
						// single -9 marker.
						if (array.length > 0) {
				
							for (int i = 0; i < array.length; i++) {
								// Real arrivals use the seven-argument constructor: line, flag
								// description, arrival, the bus coordinates and the stop
								// coordinates.
								ProximoArribo unProximoArribo = new ProximoArribo(array[i].getDescripcionLinea(),
										array[i].getDescripcionBandera(), array[i].getArribo(),array[i].getLatitud(),
										array[i].getLongitud(),array[i].getLatParada(), array[i].getLongParada() );
								listaProximosArribos.add(unProximoArribo);
							}
						}else{
							ProximoArribo unProximoArribo = new ProximoArribo("-9", "", "", "","");
							listaProximosArribos.add(unProximoArribo);	
						}
					}								
				}
			}
		
		} catch (Exception e) {
				// The -1 entry is added, but the next line replaces the list with null, so a
				// caller sees null on any exception.
				ProximoArribo unProximoArribo = new ProximoArribo("-1", "", "", "","");
				listaProximosArribos.add(unProximoArribo);
				listaProximosArribos = null;
		}	 

		return listaProximosArribos;
	} 
	
	private static String validarAnyType(String dato) {
		if (dato.equals("anyType{}"))
			dato = "Sin datos";
		return dato;
	}
	
	/**
	 * Uses the same status-to-code mapping as SWRecuperarProximosArribos, but sends a fixed
	 * company list and locality to the nearby-stops operation.
	 */
	public static List<ProximoArribo> SWRecuperarProximosArribosDesdeParadasCercanas(String idParada,int codLineaParada , String localidad){
		List<ProximoArribo> listaProximosArribos 	= new ArrayList<ProximoArribo>();
	 
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarProximosArribosParaParadasCercanas");
							
		request.addProperty("identificadorParada", idParada);
		request.addProperty("listaCodigosEmpresas", "260");
		request.addProperty("codigoAplicacion", 24);
		request.addProperty("localidad", "CORRIENTES");
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);
		
		try {
			ht.call("http://ws.transit.example/RecuperarProximosArribosParaParadasCercanas",
					envelope);
						
			String json= ((SoapPrimitive) envelope.getResponse()).toString();
						
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			ArribosJson[] array 	= gsonObj.getArribos();
			
			String mensaje = gsonObj.getMensajeEstado();
			
			// Same order of checks as the single-stop method: "Sin datos" gives -9, an exact
			// "Parada inexistente" gives -4, "La parada no corresponde" gives -3, and otherwise
			// the arrivals, or -9 if there are none.
			if (mensaje.contains("Sin datos")){
		
				ProximoArribo unProximoArribo = new ProximoArribo("-9", "", "", "","");
				listaProximosArribos.add(unProximoArribo);
		
			}else{
				
				if(mensaje.equals("Parada inexistente")){
					ProximoArribo unProximoArribo = new ProximoArribo("-4", "", "", "","");
					listaProximosArribos.add(unProximoArribo);	
				}else{
						if (mensaje.contains("La parada no corresponde")){
							ProximoArribo unProximoArribo = new ProximoArribo("-3", "", "", "","");
							listaProximosArribos.add(unProximoArribo);	
						}else{
								if (array.length > 0) {
				
									for (int i = 0; i < array.length; i++) {
										
										ProximoArribo unProximoArribo = new ProximoArribo(array[i].getDescripcionLinea(),
												array[i].getDescripcionBandera(), array[i].getArribo(),array[i].getLatitud(),
												array[i].getLongitud(),array[i].getLatParada(), array[i].getLongParada() );
										listaProximosArribos.add(unProximoArribo);
									}
								}else{
										ProximoArribo unProximoArribo = new ProximoArribo("-9", "", "", "","");
										listaProximosArribos.add(unProximoArribo);	
								     }
						     }								
				     }
			}
		
		} catch (Exception e) {
					ProximoArribo unProximoArribo = new ProximoArribo("-1", "", "", "","");
					listaProximosArribos.add(unProximoArribo);
					listaProximosArribos = null;
		}	 

		return listaProximosArribos;
	} 
	
	
	/**
	 * Latitude and longitude are sent as strings exactly as given; the stops come back with their
	 * main and cross streets for display.
	 */
	public static List<Parada> SWRecuperarParadasCercanas(String latitud,String longitud){
		List<Parada> listaParadas = new ArrayList<Parada>();
		
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarParadasMasCercanasPorLocalidadProvinciaPais");
		request.addProperty("latitud", latitud);
		request.addProperty("longitud", longitud);
		request.addProperty("listaCodigosEmpresa", "260");
		request.addProperty("descripcionProvincia", "CORRIENTES");
		request.addProperty("descripcionPais", "ARGENTINA");
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);
		try {
			ht.call("http://ws.transit.example/RecuperarParadasMasCercanasPorLocalidadProvinciaPais",
					envelope);
			String json= ((SoapPrimitive) envelope.getResponse()).toString();
			
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			
			ParadaJson[] array 	= gsonObj.getParada();
			
			for (int i = 0; i < array.length; i++) {
				Parada unaParada = new Parada(array[i].getCodigo(),
						array[i].getDescripcion(), array[i].getIdentificador(),
						array[i].getCallePrincipal(), array[i].getCalleInterseccion());
				listaParadas.add(unaParada);
			}
		} catch (Exception e) {
				listaParadas = null;
		}
		return listaParadas;
	}
	
	/**
	 * Returns route points in the order the service lists them, each with a description and
	 * numeric coordinates.
	 */
	public static List<ObjetoRecorrido> SWRecuperarRecorridos(int codLinea){
		
		List<ObjetoRecorrido> listaRecorridos = new ArrayList<ObjetoRecorrido>();
		
		SoapObject request = new SoapObject("http://ws.transit.example/",
				"RecuperarRecorridoParaMapaAbrevYAmpliPorEntidadYLinea");
		request.addProperty("codigoLineaParada", codLinea);
		request.addProperty("usuario", "USUARIO_WS");
		request.addProperty("clave", "CLAVE_WS");

		HttpTransportSE ht = null;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		ht = new HttpTransportSE("https://paradas.transit.example/ModuloParadas/SWParadas.asmx", 30000);

		try {
			ht.call("http://ws.transit.example/RecuperarRecorridoParaMapaAbrevYAmpliPorEntidadYLinea",
					envelope);
			String json = ((SoapPrimitive) envelope.getResponse()).toString();
			Gson gson = new Gson();
			PrincipalJson gsonObj = gson.fromJson(new String(json), PrincipalJson.class);
			PuntosJson[] array = gsonObj.getPuntos();
			for (int i = 0; i < array.length; i++) {
				// Coordinates arrive as strings; a null or non-numeric value, such as "-27,46"
				// with a decimal comma, makes parseDouble throw, and the whole route is returned
				// as null.
				ObjetoRecorrido recorrido = new ObjetoRecorrido(
					array[i].getDescripcion(), Double.parseDouble(array[i].getLatitud()),
					Double.parseDouble(array[i].getLongitud()));
				listaRecorridos.add(recorrido);
			}
		} catch (Exception e) {
				listaRecorridos = null;
		}
		return listaRecorridos;
	}
	
}
