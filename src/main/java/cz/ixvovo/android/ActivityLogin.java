/*
 * Runs the login screen: it restores remembered credentials and switch states from
 * SharedSettingsHelper, sends a login request built from the fields, and on success walks a chain
 * of requests before leaving. The chain is handleLogin, which asks for the vehicle list and user
 * settings; then onResponse, which hands the vehicle list to a SaveTask; then onSaveTaskEnd, which
 * asks for the default vehicle; and finally the default-vehicle branch of onResponse, which opens
 * the next screen. The isPassValid field and several preference keys carry state between these
 * steps. On pre-Lollipop devices of certain build flavors the screen also checks for a root
 * certificate and can install it, and on Android M and later it requests runtime permissions.
 */
package cz.ixvovo.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.CallVychoziVozidloIDResult;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.ToggleSwitcher;
import cz.ixvovo.android.view.ToggleSwitcherStay;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network reply comes back through onResponse and is routed by its request type. SaveTask
 * completion and header events arrive through the other two interfaces.
 */
public class ActivityLogin extends FragmentActivity implements KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, FragHeader.HeaderListener {

    /**
     * Preference key for the remember switch, read by checkFields and written by saveData.
     */
    public static final String rememberSave = "checkedState";
    /**
     * The passwordSave and userNameSave keys are written only after a successful login. The
     * ...Login keys below are written by saveData on every attempt, and only they are used to
     * refill the form.
     */
    public static final String passwordSave = "passwordSave";
    public static final String userNameSave = "userNameSave";
    public static final String passwordSaveLogin = "passwordSaveLogin";
    public static final String userNameSaveLogin = "userNameSaveLogin";
    public final String TAG = "ActivityLogin";
    public EditText etPass, etEmail;
    /**
     * Boxed, so it stays null until a login succeeds. It is set in handleLogin and read when the
     * default-vehicle reply arrives, to choose between the main screen and the password-change
     * screen.
     */
    Boolean isPassValid;
    private Button login;
    private FragHeader header;
    private ToggleSwitcher cbRemember;
    private ToggleSwitcherStay stayRemember;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");

        // After recreation the header fragment is still in the manager, so it is reused instead of
        // being replaced by a second instance.
        FragmentManager fm = getSupportFragmentManager();
        header = (FragHeader) fm.findFragmentById(R.id.header);
        if (header == null) {
            header = FragHeader.newInstance();
            fm.beginTransaction().replace(R.id.header, header).commit();
        }

        // An intent whose UNLOG extra is true makes this screen finish.
        if (getIntent().getBooleanExtra("cz.ixvovo.android.UNLOG", false)){
            finish();
        }
        setContentView(R.layout.login);

        // Shows the installed version name, prefixed with a space. A failed lookup of the app's
        // own package is only printed.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = " " + pInfo.versionName;
            ((TextView) findViewById(R.id.txtVersion)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A lookup or cast failure is printed and leaves the field null.
        try {
            cbRemember = (ToggleSwitcher) findViewById(R.id.rememberMe);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            stayRemember = (ToggleSwitcherStay) findViewById(R.id.stayLogin);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // nastavi funkci na tlacitko
        login = (Button) findViewById(R.id.buttonLog);
        // The button and the Enter key in the password field both start the same login.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        EditText password = (EditText) findViewById(R.id.editTextLogInPassword);
        password.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event counts, so one Enter press sends one request instead of
                // two. Returning false lets the field still handle the key itself.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        doLogin();
                    }
                }
                return false;
            }
        });

        TextView privacyPolicy = (TextView) findViewById(R.id.textview_privacy_policy);
        // The underline bit is ORed into the existing flags, so flags already set stay as they
        // are.
        privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.setText(getString(R.string.privacyPolicy));
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicyUrl)));
                startActivity(browserIntent);
            }
        });

        TextView forgottenPassword = (TextView) findViewById(R.id.textview_forgotten_password);
        forgottenPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityLogin.this, ActivityPassResend.class);
                startActivity(intent);
            }
        });

        // Build flavors whose backend needs the extra root certificate checked below.
        boolean isCzechTracker =    BuildConfig.FLAVOR.equals("SecarTrack_GPS_CL") ||
                                    BuildConfig.FLAVOR.equals("Claro_GPS_PA") ||
                                    BuildConfig.FLAVOR.equals("ESTO") ||
                                    BuildConfig.FLAVOR.equals("Test_CZ") ||
                                    BuildConfig.FLAVOR.equals("O2CC_CZ") ||
                                    BuildConfig.FLAVOR.equals("SherlogTrace_CZ");
        // This applies only below Lollipop and only when the certificate is missing from the
        // system store. OK starts installCertificate and Cancel just closes the dialog, so the
        // prompt returns on every onCreate until the certificate is installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isCzechTracker) {
            if (!isCertificateInstalled()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.connection_certificate)
                        .setMessage(R.string.certificate_description)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        installCertificate();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel_dialog, null)
                        .create().show();
            }
        }
        askForPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,"onResume");
        // Reports this screen to analytics as the login screen.
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.Prihlaseni.toString(), null);
        // Reset to false every time the login screen is shown.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("nostaylogin", false);
        // False keeps whatever is typed when remember is off; only a true argument would clear the
        // fields.
        checkFields(false);
    }

    /**
     * ukladani, nastaveni checkboxu, doplneni pokud ma remember checkbox zaskrtnuty
     *
     * @param pResumed pri true se pole vymazou, pokud remember checkbox neni zaskrtnuty
     */
    private void checkFields(boolean pResumed) {

        // The switches are restored first, because the empty-field check at the end may override
        // both of them.
        boolean lRemember = SharedSettingsHelper.INSTANCE.getValueBoolean(rememberSave);
        cbRemember.setChecked(lRemember);
        boolean lStayRemember = SharedSettingsHelper.INSTANCE.getValueBoolean("savelogin");
        stayRemember.setChecked(lStayRemember);

        EditText lUsername = (EditText) findViewById(R.id.editTextLogInEmail);
        EditText lPassword = (EditText) findViewById(R.id.editTextLogInPassword);
        if (lRemember) {
            lUsername.setText(SharedSettingsHelper.INSTANCE.getValueString(userNameSaveLogin));
            lPassword.setText(SharedSettingsHelper.INSTANCE.getValueString(passwordSaveLogin));
        } else if (pResumed) {
            lUsername.setText(null);
            lPassword.setText(null);
        }

        // When both fields end up empty, as on a first launch with nothing saved, both switches
        // are forced on as defaults, even if they were saved as off.
        if (lUsername.getText().toString().equals("") && lPassword.getText().toString().equals("")) {
            cbRemember.setChecked(true);
            stayRemember.setChecked(true);
        }
    }

    private void doLogin() {
        // The progress dialog opened here is closed by the error paths of handleLogin,
        // onVolleyError, onSaveTaskEnd, or by the default-vehicle reply.
        DialogHelper.INSTANCE.changeMessage(R.string.logingIn, getSupportFragmentManager());
        Utils.saveSessionId("", KJPda.getApplication());
        // The remember choices and typed values are stored before the request, so they persist
        // even if the login then fails.
        saveData();

        hideKeyboard();

        String jmeno = ((EditText) findViewById(R.id.editTextLogInEmail)).getText().toString();
        String heslo = ((EditText) findViewById(R.id.editTextLogInPassword)).getText().toString();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("jmeno", jmeno);
            jsonData.put("heslo", heslo);
            // Fixed application version 4 and application type 0, plus the stored push
            // registration token. The reply arrives in onResponse as the login type.
            jsonData.put("verze_aplikace", 4);
            jsonData.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
            jsonData.put("typ_aplikace", 0);

            NetworkUtils.INSTANCE.makeRequest(jsonData, this, KJPDARequest.KJPDARequestType.login);
        } catch (JSONException e) {
            Log.e(TAG, "doLogin: ", e);
        }

    }

    /**
     * With remember off, empty strings are stored, which also erases credentials saved earlier.
     * The stay switch is stored under savelogin.
     */
    void saveData() {
        etPass = (EditText) findViewById(R.id.editTextLogInPassword);
        etEmail = (EditText) findViewById(R.id.editTextLogInEmail);

        SharedSettingsHelper.INSTANCE.saveValueString(passwordSaveLogin, cbRemember.getChecked() ? etPass.getText().toString() : "");
        SharedSettingsHelper.INSTANCE.saveValueString(userNameSaveLogin, cbRemember.getChecked() ? etEmail.getText().toString() : "");
        SharedSettingsHelper.INSTANCE.saveValueBoolean(rememberSave, cbRemember.getChecked());
        SharedSettingsHelper.INSTANCE.saveValueBoolean("savelogin", stayRemember.getChecked());
    }

    /**
     * skryje klavesnici
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the email field's window token; any view in this window would give the same token.
        imm.hideSoftInputFromWindow(findViewById(R.id.editTextLogInEmail).getApplicationWindowToken(), 0);
    }

    /**
     * nastavi remember checkbox
     */
    public void checked(View view) {
        // The View argument is ignored; each call flips the remember switch.
        cbRemember.setChecked(!cbRemember.getChecked());
    }

    public void stayChecked(View view) {
        // Flips the stay-logged-in switch the same way.
        stayRemember.setChecked(!stayRemember.getChecked());
    }

    @Override
    public void onResponse(JSONObject pResponse, KJPDARequest.KJPDARequestType pRequestType) {
        switch (pRequestType) {
            case login:
                Log.d("FCM", "login response received");
                handleLogin(pResponse);
                break;
            case seznamVozidel:
                // The vehicle list is saved in the background through the content resolver, and
                // completion is reported to onSaveTaskEnd.
                new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.vozidla).execute(pResponse);
                break;
            case vychoziVozidlo:
                DialogHelper.INSTANCE.dismissProgressDialog();

                CallVychoziVozidloIDResult lVychoziVozidlo = NetworkUtils.INSTANCE.parse(pResponse, CallVychoziVozidloIDResult.class);
                // Falls back to the first stored vehicle when the server sends no usable id or
                // setVychozi returns false. For example, VozidloID 0 skips setVychozi entirely and
                // picks the first id.
                if (lVychoziVozidlo.VozidloID <= 0 || !VozidloMeta.setVychozi(getContentResolver(), lVychoziVozidlo.VozidloID)) {
                    VozidloMeta.setVychozi(getContentResolver(), VozidloMeta.getFirstId(getContentResolver()));
                }

                SharedSettingsHelper.INSTANCE.saveValueBoolean("freshlyLogged", true);
                SharedSettingsHelper.INSTANCE.saveValueBoolean("login", true);
                // isPassValid false sends the user to the password-change screen. Finishing
                // removes the login screen from the back stack.
                Intent intent = new Intent(this, isPassValid ? ActivityTabHost.class : ActivityPassChange.class);
                startActivity(intent);
                finish();
                break;
            case nastaveniUzivatele:
                Log.e("NastaveniUzivatele", pResponse.toString());
                try {
                    JSONObject lCallJSONObectNastaveni = pResponse.optJSONObject("Nastaveni");
                    if (lCallJSONObectNastaveni != null) {
                        // Each array is read as a pair: index 0 is the middle threshold and index
                        // 1 the maximum. A missing array leaves the stored values untouched.
                        JSONArray lCallJSONArrayRychlost = lCallJSONObectNastaveni.optJSONArray("limity_rychlosti");
                        if (lCallJSONArrayRychlost != null) {
                            SharedSettingsHelper.INSTANCE.saveSpeedMidRange((Integer) lCallJSONArrayRychlost.get(0));
                            SharedSettingsHelper.INSTANCE.saveSpeedMaxRange((Integer) lCallJSONArrayRychlost.get(1));
                        }
                        JSONArray lCallJSONArrayDobaNecinosti = lCallJSONObectNastaveni.optJSONArray("doba_necinosti_jednotky");
                        if (lCallJSONArrayDobaNecinosti != null) {
                            SharedSettingsHelper.INSTANCE.saveTimeInactiveMid((Integer) lCallJSONArrayDobaNecinosti.get(0));
                            SharedSettingsHelper.INSTANCE.saveTimeInactiveMax((Integer) lCallJSONArrayDobaNecinosti.get(1));
                        }
                        // Every key starting with Pristup is stored as a boolean under the same
                        // name. A non-boolean value throws JSONException, which ends the loop and
                        // is logged.
                        for (Iterator<String> keys = lCallJSONObectNastaveni.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if (key.startsWith("Pristup")) {
                                SharedSettingsHelper.INSTANCE.saveValueBoolean(key, lCallJSONObectNastaveni.getBoolean(key));
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.e("NastaveniUzivatele", "parse error", e);
                }
                break;
        }
    }

    private void handleLogin(JSONObject pResponse) {
        // Every result except OK falls through to the shared error dialog at the end. SpatneHeslo
        // and KomunikacniChyba share one message, and AplikaceNedostupna leaves the message empty.
        CallPrihlaseniResult result = NetworkUtils.INSTANCE.parse(pResponse, CallPrihlaseniResult.class);
        String errorMessage = "";
        switch (PrihlaseniVysledek.get(result.PrihlaseniVysledek)) {
            case AplikaceNedostupna:
                break;
            case SpatneHeslo:
            case KomunikacniChyba:
                errorMessage = getResources().getString(R.string.badPassword);
                break;
            case ZadnyTarif:
                errorMessage = getResources().getString(R.string.loginUserNoTarif);
                break;
            case ZadnyTarifRozsireni:
                errorMessage = getResources().getString(R.string.error_missing_permissions);
                break;
            case FirmaBlokovana:
                errorMessage = getResources().getString(R.string.loginFirmBlocked);
                break;
            case UzivatelBlokovan:
                errorMessage = getResources().getString(R.string.loginUserBlocked);
                break;
            case UzivatelNeexistuje:
                errorMessage = getResources().getString(R.string.unexisting_user);
                break;
            case OK:
                GAHelper.sendAction(GAAction.Prihlaseni);
                Log.e("GAHelper","GAAction.Prihlaseni");
                // A stored distance of 0 is treated as unset and replaced with 5000.
                if (SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser() == 0)
                    SharedSettingsHelper.INSTANCE.setTrafficDistanceForUser(5000);
                etPass = (EditText) findViewById(R.id.editTextLogInPassword);
                etEmail = (EditText) findViewById(R.id.editTextLogInEmail);
                SharedSettingsHelper.INSTANCE.saveValueString(userNameSave, etEmail.getText().toString());
                // The username is always kept. The password is kept only if either switch is on,
                // otherwise an empty string is stored.
                SharedSettingsHelper.INSTANCE.saveValueString(passwordSave, cbRemember.getChecked() || stayRemember.getChecked() ? etPass.getText().toString() : "");

                // Defaults to true, so a reply without ValidniHeslo counts as a valid password and
                // leads to the main screen.
                isPassValid = true;
                try {
                    isPassValid = pResponse.getBoolean("ValidniHeslo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "handleLogin: isPassValid: " + isPassValid);
                // The local database is wiped before the vehicle list is fetched, so the list that
                // SaveTask stores replaces the old one.
                Utils.wipeDB(KJPda.getApplication());

                SharedSettingsHelper.INSTANCE.saveValueBoolean("login", true);
                Vozidlo.getSeznamVozidel(getSupportFragmentManager(), this);

                try {
                    JSONObject lDataObject = new JSONObject();
                    // The settings request runs alongside the vehicle-list chain. Navigation waits
                    // only on that chain, so settings may be stored after the next screen has
                    // opened.
                    NetworkUtils.INSTANCE.makeRequest(lDataObject, this, KJPDARequest.KJPDARequestType.nastaveniUzivatele);
                } catch (JSONException e) {
                    Log.e("NastaveniUzivatele", "Chyba", e);
                }
                // Returning here skips the dismissal below, so the progress dialog stays up until
                // the chain finishes.
                return;
            default:
                errorMessage = getResources().getString(R.string.error_other);
                break;
        }

        DialogHelper.INSTANCE.dismissProgressDialog();
        // Yields the login-error prefix, a colon and the message; with the empty
        // AplikaceNedostupna message, only the prefix and colon are shown.
        String longMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errorMessage);
        Rtns.ShowAlertDialog(R.string.error, longMessage, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG,"onStart");
        // The listener is registered on every start, and the header layout variant is chosen by
        // the o2Header boolean resource.
        header.setHeaderListener(this);
        if (getResources().getBoolean(R.bool.o2Header)) {
            header.setupForLogino2();
        } else {
            header.setupForLogin();
        }
    }

    @Override
    public void onSaveTaskEnd(Object pResult, SaveTask.SaveTaskType pType) {

        // pResult is expected to be a Boolean saying whether the vehicle list was stored. On
        // false, the chain stops with an error dialog.
        if (!((Boolean) pResult)) {
            DialogHelper.INSTANCE.dismissProgressDialog();
            Rtns.ShowAlertDialog(R.string.error, R.string.cannotloadVehicleList, this);
            return;
        }

        // Stores the current time in milliseconds under time, then asks for the default vehicle,
        // whose reply reaches the vychoziVozidlo branch.
        long unixTime = new Date().getTime();
        SharedSettingsHelper.INSTANCE.saveValueLong("time", unixTime);
        Vozidlo.getVychoziVozidlo(this);
    }

    @Override
    public void onVolleyError(VolleyError pError) {
        // A failure of any request type ends the progress dialog and shows the same connection
        // error.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }

    private void askForPermissions() {

        // Runtime permissions exist only from Android M, so older versions request nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        List<String> permissionsNeeded = new ArrayList<>();

        final List<String> permissionsList = new ArrayList<>();
        if (!addPermission(permissionsList, android.Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Phone");
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, android.Manifest.permission.GET_ACCOUNTS))
            permissionsNeeded.add("SMS");
        if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("External storage");

        // All missing permissions go out in one system request with code 1; nothing is requested
        // when all are already granted.
        if (permissionsList.size() > 0) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
        }
    }

    /**
     * The lint suppression relies on the only caller returning early below Android M.
     */
    @SuppressLint("NewApi")
    private boolean addPermission(List<String> permissionsList, String permission) {
        // Returns true for a permission already granted. Otherwise it adds the permission to the
        // list and returns whether the system suggests showing a rationale.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);

            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Every permission starts out marked granted, and the entries the system returned
                // then overwrite those defaults.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The header and reauthentication callbacks that the interfaces require do nothing on this
     * screen.
     */
    @Override
    public void onReauthenticateError() {
    }

    @Override
    public void onHeaderSmallBtnClick() {
    }


    public boolean isCertificateInstalled() {

        boolean found = false;
        try {
            // Opens the system trust store and scans its aliases for a certificate whose issuer
            // name contains the string below. Any failure is printed and leaves the result false.
            final KeyStore trustedCAs = KeyStore.getInstance("AndroidCAStore");

            if (trustedCAs != null) {
                trustedCAs.load(null, null);

                Enumeration<String> certificates = trustedCAs.aliases();

                while (certificates.hasMoreElements()) {
                    String alias = certificates.nextElement();

                    final X509Certificate cert = (X509Certificate) trustedCAs.getCertificate(alias);

                    if (cert.getIssuerDN().getName().contains("DigiCert Global Root G2")) {
                        found = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "'DigiCert Global Root G2' found: " + Boolean.toString(found));
        return found;
    }

    private void installCertificate() {
        Log.d(TAG, "installCertificate()");
        Intent installIntent = KeyChain.createInstallIntent();

        try {
            // The length comes from one stream and the bytes are read from a second stream of the
            // same resource. The parsed certificate's encoded form and display name go to the
            // system install screen, and failures are only printed.
            int size = getResources().openRawResource(R.raw.digi_cert_global_root_g2).available();
            InputStream certificate = getResources().openRawResource(R.raw.digi_cert_global_root_g2);
            byte[] ca = new byte[size];
            certificate.read(ca);
            javax.security.cert.X509Certificate cert = javax.security.cert.X509Certificate.getInstance(ca);
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
            installIntent.putExtra(KeyChain.EXTRA_NAME, "DigiCert Global Root G2");
            startActivityForResult(installIntent, 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (javax.security.cert.CertificateException e) {
            e.printStackTrace();
        }
    }
}
