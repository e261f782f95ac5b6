/*
 * Calls the network layer directly, with no screens, against the stub server. The login helper
 * sends the same fields as the app and maps the reply to PrihlaseniVysledek. Vehicle calls then go
 * through Vozidlo with a Replies listener, and the tests check the session id kept by Utils, the
 * one repeat after an expired session, and how NetworkUtils.parse turns replies into typed
 * objects.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallStav;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private static PrihlaseniVysledek login(String jmeno, String heslo) throws Exception {
        // Fields go in as alternating key and value.
        JSONObject reply = Replies.request(KJPDARequestType.login, "jmeno", jmeno, "heslo", heslo,
                "verze_aplikace", 4, "token", "", "typ_aplikace", 0);
        // The integer result is mapped to its enum, so the tests compare enum constants.
        return PrihlaseniVysledek.get(reply.getInt("PrihlaseniVysledek"));
    }

    private static Vozidlo vehicle(int id) {
        Vozidlo vozidlo = new Vozidlo();
        vozidlo.ID = id;
        return vozidlo;
    }

    @Test
    public void loginChecksNameAndPassword() throws Exception {
        assertEquals(PrihlaseniVysledek.SpatneHeslo, login("demo", "wrong"));
        assertEquals(PrihlaseniVysledek.UzivatelNeexistuje, login("nobody", "Demo1234"));
        // The failed logins before this point leave no session id stored.
        assertEquals("", Utils.getSessionId(RuntimeEnvironment.getApplication()));
        assertEquals(PrihlaseniVysledek.OK, login("demo", "Demo1234"));
        assertFalse(Utils.getSessionId(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void laterRequestsCarryTheSession() throws Exception {
        login("demo", "Demo1234");
        // no saved credentials, so only the session itself can let this through
        Replies replies = new Replies();
        vehicle(101).getStavTachometru(null, replies);
        // A Status of 0 is what these tests treat as success.
        assertEquals(0, replies.await().response.getInt("Status"));
    }

    @Test
    public void anExpiredSessionLogsInAgainOnceAndRepeatsTheRequest() throws Exception {
        // Stored credentials let the network layer log in again by itself when the session has
        // expired.
        SharedSettingsHelper.INSTANCE.saveValueString("userNameSave", "demo");
        SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", "Demo1234");
        login("demo", "Demo1234");
        String session = Utils.getSessionId(RuntimeEnvironment.getApplication());
        stub.server.expireSessions();

        Replies repeated = new Replies();
        vehicle(101).getStavNadrze(null, repeated);
        assertEquals(0, repeated.await().response.getInt("Status"));
        // The repeated request succeeded under a new session id.
        assertNotEquals(session, Utils.getSessionId(RuntimeEnvironment.getApplication()));

        // With the stored password now wrong, the new login fails and the listener gets a
        // reauthenticate error instead of a reply, so the repeat happens only once rather than
        // looping.
        SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", "changed");
        stub.server.expireSessions();
        Replies refused = new Replies();
        vehicle(101).getStavNadrze(null, refused);
        assertTrue(refused.await().reauthenticateError);
        assertNull(refused.response);
    }

    @Test
    public void aNewOdometerValueIsReadBack() throws Exception {
        login("demo", "Demo1234");
        Replies set = new Replies();
        vehicle(101).setTachometr(null, set, 54321.5);
        assertEquals(0, set.await().response.getInt("Status"));

        Replies read = new Replies();
        vehicle(101).getStavTachometru(null, read);
        // The read-back is parsed into CallStav and compared within 0.001.
        assertEquals(54321.5, NetworkUtils.INSTANCE.parse(read.await().response, CallStav.class).Stav, 0.001);
    }

    @Test
    public void repliesParseIntoTheirClassAndGarbageGivesNull() throws Exception {
        CallStav stav = NetworkUtils.INSTANCE.parse(new JSONObject("{\"Status\":0,\"Stav\":12.5}"), CallStav.class);
        assertEquals(12.5, stav.Stav, 0);
        // Values whose types do not fit the class, text for Status and an array for Stav, make
        // parse return null instead of throwing.
        assertNull(NetworkUtils.INSTANCE.parse(new JSONObject("{\"Status\":\"none\",\"Stav\":[1]}"), CallStav.class));
    }
}
