/*
 * Returns an installation identifier: a random UUID created on first use, stored in private shared
 * preferences, and reused after that.
 */
package prayer.times;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class aDeviceID {

	public String  aDeviceID(Context mActivity){
		String mDeviceID;
		SharedPreferences settings = mActivity.getSharedPreferences(
				"MyPrefs", Context.MODE_PRIVATE);
		mDeviceID = settings.getString("mDeviceIDw", null);
		if (mDeviceID == null) {
			mDeviceID = UUID.randomUUID().toString();
			settings.edit().putString("mDeviceIDw", mDeviceID).apply();
		}
	
		return mDeviceID;
		
	}
	
}
