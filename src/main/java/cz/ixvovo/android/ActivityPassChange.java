/*
 * Lets a signed-in user set a new password. A click on the send button reads both fields and runs
 * the rule checks in a fixed order, and only if all of them pass does it post the new password to
 * the server; the reply arrives in onResponse. A text watcher, attached only while the screen is
 * resumed, flags a mismatch between the two fields as the user types. onCreate renders the four
 * requirement lines as bulleted text. Pressing back logs the user out and returns to the login
 * screen instead of simply closing.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.ParcelableSpan;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPassChange extends FragmentActivity implements KJPDAListener, DialogInterface.OnClickListener {

    private static final String TAG = ActivityPassChange.class.getSimpleName();
    /**
     * Minimum password length; it is shown in the bullet text and enforced by isLengthSatisfied,
     * so changing it keeps both in step.
     */
    private static final int MIN_LENGTH = 8;

    /**
     * Password captured at the last send click; the length, case, digit and name checks read it,
     * and onResponse stores it in settings after success, so it must be set before any of them
     * run.
     */
    private String password;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_password_change);

        ((Button) findViewById(R.id.button_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // Assigning here first is required, because the checks after passwordsEquals read
                // this field rather than the view.
                password = ((EditText) findViewById(R.id.editText_password)).getText().toString();

                // The && chain short-circuits, so the user sees only the toast of the first failed
                // rule; a mismatched pair of 'Ab1' entries reports the mismatch, not the short
                // length.
                if (passwordsEquals() && isLengthSatisfied() && isCaseSatisfied() && isDigitIncluded()
                        && isNameExcluded()) {
                    passChangeRequest();
                }
            }
        });

        // MIN_LENGTH is passed as a format argument, so the displayed limit is the same one the
        // check enforces.
        setBullet((TextView) findViewById(R.id.text_length), getString(R.string.length_requires, String.valueOf(MIN_LENGTH)));
        setBullet((TextView) findViewById(R.id.text_case), getString(R.string.mixed_case_requires));
        setBullet((TextView) findViewById(R.id.text_digit), getString(R.string.one_digit_requires));
        setBullet((TextView) findViewById(R.id.text_username), getString(R.string.name_excluded_requires));
    }

    private void setBullet(TextView view, final String requirements) {

        String flavor = BuildConfig.FLAVOR;
        int color;
        // Bullet color depends on the build flavor: two named flavors use opaque black, every
        // other flavor opaque white.
        if(flavor.equals("SecarTrack_GPS_CL")
                || flavor.equals("GPS_Celar")) {
            color = 0xFF000000;
        } else {
            color = 0xFFFFFFFF;
        }

        // Below Lollipop the view is measured at its natural size and widened by 26 pixels to
        // leave room for the bullet's leading margin, which is set to a 20-pixel gap below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.setWidth(view.getMeasuredWidth() + 26);
        }

        final SpannableStringBuilder span = new SpannableStringBuilder(requirements);
        final ParcelableSpan bulletSpan = new BulletSpan(20, color);
        // The span covers the whole string, so the TextView shows one bullet before the
        // requirement text.
        span.setSpan(bulletSpan, 0, requirements.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is reported each time it is resumed; the watcher is attached here and
        // detached in onPause, so it is never registered twice across resume cycles.
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.ZmenaHesla.toString(), null);

        ((EditText) findViewById(R.id.editText_password_confirm)).addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((EditText) findViewById(R.id.editText_password_confirm)).removeTextChangedListener(textWatcher);
    }

    /**
     * Watches the confirmation field, where s is its full current text. The warning stays hidden
     * while that text is a prefix of the password, so partial typing shows no error: with the
     * password 'Abcdef12', 'Abc' hides it, 'Abx' shows it, and an empty field hides it. INVISIBLE
     * rather than GONE keeps the layout from shifting.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String password = ((EditText) findViewById(R.id.editText_password)).getText().toString();
            if (!password.startsWith(s.toString())) {
                findViewById(R.id.text_not_equals).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.text_not_equals).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Reads both views directly instead of the cached password, and compares them exactly and
     * case-sensitively.
     */
    public boolean passwordsEquals() {
        String password = ((EditText) findViewById(R.id.editText_password)).getText().toString();
        String passwordCheck = ((EditText) findViewById(R.id.editText_password_confirm)).getText().toString();
        if (!password.equals(passwordCheck)) {
            Toast.makeText(this, R.string.passwords_not_equals, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public boolean isLengthSatisfied() {
        // Counts UTF-16 chars; with MIN_LENGTH 8, 'Abcdef1' (7) fails and 'Abcdef12' passes.
        if (password.length() < MIN_LENGTH) {
            Toast.makeText(this, getString(R.string.length_needed, MIN_LENGTH), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public boolean isCaseSatisfied() {
        // Both lookaheads sit at the search start and scan ahead with .*, so find() succeeds only
        // if some lowercase and some uppercase ASCII letter appear anywhere: 'abcdef12' fails and
        // 'aBcdef12' passes. Accented letters do not count.
        Pattern pCase = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])");
        Matcher mCase = pCase.matcher(password);
        if (!mCase.find()) {
            Toast.makeText(this, R.string.mixed_case_needed, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public boolean isDigitIncluded() {
        // find() succeeds if any digit occurs; without flags, \d means ASCII 0-9 only.
        Pattern pDigit = Pattern.compile("(?=.*\\d)");
        Matcher mDigit = pDigit.matcher(password);
        if (!mDigit.find()) {
            Toast.makeText(this, R.string.digit_needed, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public boolean isNameExcluded() {
        String name = SharedSettingsHelper.INSTANCE.getValueString(ActivityLogin.userNameSave);
        // Case-insensitive substring test against the saved login name: with the name 'Novak',
        // 'myNOVAK12' is rejected.
        if (password.toLowerCase().contains(name.toLowerCase())) {
            Toast.makeText(this, R.string.name_excluded, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Closes the soft keyboard using the window token of the confirmation field.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.editText_password_confirm).getApplicationWindowToken(), 0);
    }

    private void passChangeRequest() {

        // Shows the progress message first; onResponse dismisses it when the reply arrives.
        DialogHelper.INSTANCE.changeMessage(R.string.changing_password, getSupportFragmentManager());
        try {
            final JSONObject request = new JSONObject();

            // Reads the password from the view again; this matches the cached field because the
            // click handler has just stored it.
            request.put("heslo", ((EditText) findViewById(R.id.editText_password)).getText().toString());

            NetworkUtils.INSTANCE.makeRequest(request, this,
                    KJPDARequestType.heslozmena);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequestType reqType) {
        // Dismisses the progress dialog shown by passChangeRequest before the result is handled.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Log.d(TAG, "heslozmena response: " + response);

        switch (reqType) {
            case heslozmena:
                try {
                    // The result code is read from key 'd' and mapped through VysledekOperace; a
                    // missing or non-integer value throws JSONException, which is only logged.
                    switch (VysledekOperace.get(response.getInt("d"))) {
                        case Ok:
                            // Non-cancelable, so the user must confirm; the button opens the tab
                            // host screen and finishes this one.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.password_changed_dialog).setMessage(R.string.password_changed)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(ActivityPassChange.this, ActivityTabHost.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).show();

                            // Only when the user chose to be remembered is the stored login
                            // password replaced by the new one, so the saved credential matches
                            // the changed password.
                            if (SharedSettingsHelper.INSTANCE.getValueBoolean(ActivityLogin.rememberSave)) {
                                SharedSettingsHelper.INSTANCE.saveValueString(ActivityLogin.passwordSaveLogin, password);
                            }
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

    @Override
    public void onBackPressed() {
        // Back acts as logout: it logs the analytics action, clears the saved login flag and fires
        // the logout request with a null listener, so the reply is not handled here.
        GAHelper.sendAction(GAAction.Odhlaseni);
        Log.d("GAHelper", "GAAction.Odhlaseni");
        SharedSettingsHelper.INSTANCE.saveValueBoolean("login", false);
        Log.d(null, "odhlaseni");
        try {
            NetworkUtils.INSTANCE.makeRequest(new JSONObject(), null,
                    KJPDARequestType.odhlasit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //Zobrazi obrazovku prihlaseni
        Intent intent = new Intent(this, ActivityLogin.class);
        // CLEAR_TOP closes any activities above an existing login screen in the task instead of
        // stacking a new one over them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
