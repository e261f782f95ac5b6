/*
 * Starts loading reports: shows the shared progress dialog with the loading text, then sends an
 * hlaseniNacist request whose reply goes to the given listener.
 */
package cz.ixvovo.android.common;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import cz.ixvovo.android.R;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests about reports.
 */
public class HlaseniMetody {

    public static void nacistHlaseni(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        // Nothing in this method dismisses the dialog again; the reply side has to.
        DialogHelper.INSTANCE.changeMessage(R.string.loading, fm);
        try {
            // An empty JSONObject is the whole request body.
            NetworkUtils.INSTANCE.makeRequest(new JSONObject(), listener, KJPDARequest.KJPDARequestType.hlaseniNacist);
        } catch (JSONException e) {
            Log.e("HlaseniMetody", "nacistHlaseni", e);
        }
    }
}
