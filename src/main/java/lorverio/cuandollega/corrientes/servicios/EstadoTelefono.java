/*
 * Reports through a static check whether the device has a network that is connected now, and holds
 * two public static fields with default values.
 */
package lorverio.cuandollega.corrientes.servicios;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EstadoTelefono {

	public static boolean var_conexion3g = false;
	public static int var_intSignalLevel = 0;

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conectividad = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = conectividad.getActiveNetworkInfo();
		// No active network gives null, and an active one can still be connecting, so both
		// conditions are needed. Reading this state needs the ACCESS_NETWORK_STATE permission.
		return red != null && red.isConnected();
	}

}
