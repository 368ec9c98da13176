package map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a point to the device's map app.
 */
public class MapLauncher {

	/**
	 * @param latLng {latitude, longitude}
	 */
	public static void openMap(Context context, double[] latLng) {
		Uri uri = Uri.parse("geo:" + latLng[0] + "," + latLng[1] + "?q=" + latLng[0] + "," + latLng[1]);
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
