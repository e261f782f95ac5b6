/*
 * Handles a forgotten-password request. The send button validates the user name and email, then
 * posts them together with the device language to the server, and the reply in onResponse decides
 * which dialog appears. A progress message set before the request is dismissed when the reply
 * arrives. A successful request offers to close the screen, while a rejected name and email pair
 * and other failures show error dialogs.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPassResend extends FragmentActivity implements KJPDAListener,
		DialogInterface.OnClickListener {

	private static final String TAG = ActivityPassResend.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.ZapomenuteHeslo.toString(), null);

		setContentView(R.layout.activity_password_resend);

		((Button) findViewById(R.id.button_send)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();

				String name = ((EditText) findViewById(R.id.editText_name)).getText().toString();
				String email = ((EditText) findViewById(R.id.editText_email)).getText().toString();

				// The name only needs one character. The checks run in order, and the first
				// failure shows a toast and returns without sending.
				if (name.length() < 1) {
					Toast.makeText(ActivityPassResend.this, R.string.invalid_username, Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (!isValidEmail(email)) {
					Toast.makeText(ActivityPassResend.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
					return;
				}

				passResendRequest(name, email);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including right after onCreate, so each return to the screen is
		// reported.
		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.ZapomenuteHeslo.toString(), null);
	}

	/**
	 * Null returns false; otherwise the whole input must match the platform email pattern, so an
	 * address with no dot in its domain or with a trailing space fails.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	private void passResendRequest(String name, String email) {

		DialogHelper.INSTANCE.changeMessage(R.string.sending_password_request, getSupportFragmentManager());
		try {
			final JSONObject request = new JSONObject();
			// Default locale language code, such as 'cs' or 'en', sent under the key jazyk.
			final String language = Locale.getDefault().getLanguage();

			request.put("jmeno", name);
			request.put("email", email);
			request.put("jazyk", language);

			NetworkUtils.INSTANCE.makeRequest(request, this,
					KJPDARequestType.heslozapomenute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onResponse(JSONObject response, KJPDARequestType reqType) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Log.d(TAG, "heslozapomenute response: " + response);

        switch (reqType) {
            case heslozapomenute:
                try {
                    // This reply carries its result code under key 'Status'; a missing key throws
                    // JSONException, which is only logged.
                    switch (VysledekOperace.get(response.getInt("Status"))) {
                        case Ok:
                            // OK finishes the activity; Cancel only closes the dialog and leaves
                            // the form open for another try.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.forgotten_password)
                                    .setMessage(R.string.password_sent)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                            break;
                        // NeznamaChyba is reported to the user as an invalid name and email
                        // combination.
                        case NeznamaChyba:
                            DialogHelper.INSTANCE.showAlertDialog(R.string.invalid_combination, R.string.error,
                                    "invalid_combination", getSupportFragmentManager());
                            break;
                        default:
                            DialogHelper.INSTANCE.showAlertDialog(R.string.error_other, R.string.error,
                                    "error_other", getSupportFragmentManager());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
    }

    @Override
    public void onReauthenticateError() {
	}

	/**
	 * Asks the input method to hide using each field's window token, whichever of the two fields
	 * had focus.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText_email).getApplicationWindowToken(),
				0);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText_name).getApplicationWindowToken(),
				0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
