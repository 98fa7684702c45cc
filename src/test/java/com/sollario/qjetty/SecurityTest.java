/*
 * Robolectric tests of the checks that requests pass before any servlet runs: password and refresh
 * grants, bearer tokens on remote requests, the remote access switch, the admin password rules and
 * request body validation. Requests sent as REMOTE need a token, apart from /public/info, and can
 * be switched off altogether. The password stored through /user/password is the one the password
 * grant checks.
 */
package com.sollario.qjetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.sollario.common.QbicUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Tokens, remote access, the admin password and the request body checks in front of every
 * servlet.
 */
public class SecurityTest extends ServerTestBase {

    /**
     * Token requests go out as remote with the JSON content type, as a client off the device would
     * send them.
     */
    private Response token(String grant) throws Exception {
        return send(REMOTE, "POST", "/oauth2/token", JSON, grant.getBytes(UTF_8));
    }

    private Response remoteGet(String path, String... headers) throws Exception {
        return send(REMOTE, "GET", path, null, null, headers);
    }

    @Test
    public void passwordAndRefreshGrantsGiveTheTokenThatRemoteRequestsNeed() throws Exception {
        String grant = "{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"s3cret\"}";
        assertEquals("no password is stored yet", 400, token(grant).status);
        assertEquals(200, post("/user/password", "{\"value\":\"s3cret\"}").status);
        // A wrong password is refused with 400, not 401.
        assertEquals(400, token(grant.replace("s3cret", "wrong")).status);

        JSONObject first = token(grant).json();
        assertEquals("Bearer", first.getString("token_type"));
        // With no header, or with an unknown token, a remote request gets 401.
        assertEquals(401, remoteGet("/info").status);
        assertEquals(401, remoteGet("/info", "Authorization: Bearer nonsense").status);
        assertEquals(200, remoteGet("/info", "Authorization: Bearer " + first.getString("access_token")).status);

        assertEquals(400, token("{\"grant_type\":\"refresh_token\",\"refresh_token\":\"nonsense\"}").status);
        JSONObject refreshed = token("{\"grant_type\":\"refresh_token\",\"refresh_token\":\""
                + first.getString("refresh_token") + "\"}").json();
        // Refreshing keeps the refresh token but issues a new access token, and the old access
        // token stops working at once.
        assertEquals(first.getString("refresh_token"), refreshed.getString("refresh_token"));
        assertNotEquals(first.getString("access_token"), refreshed.getString("access_token"));
        assertEquals(401, remoteGet("/info", "Authorization: Bearer " + first.getString("access_token")).status);
        assertEquals(200, remoteGet("/info", "Authorization: Bearer " + refreshed.getString("access_token")).status);

        // Only password and refresh_token grants are known, and the token endpoint takes only
        // POST.
        assertEquals(400, token("{\"grant_type\":\"client_credentials\"}").status);
        assertEquals(405, remoteGet("/oauth2/token").status);
    }

    @Test
    public void adminPasswordIsCheckedForLengthAndCanBeDeleted() throws Exception {
        // Three and seventeen characters are refused, while four is accepted and stored as given.
        assertEquals(400, post("/user/password", "{\"value\":\"abc\"}").status);
        assertEquals(400, post("/user/password", "{\"value\":\"0123456789abcdefg\"}").status);
        assertEquals(200, post("/user/password", "{\"value\":\"abcd\"}").status);
        assertEquals("abcd", QbicUtils.getSecurityPasswd(RuntimeEnvironment.getApplication()));

        // Once the password is deleted the password grant fails again; /user/name has no delete
        // handler.
        assertEquals(200, delete("/user/password").status);
        assertEquals(400, token("{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"abcd\"}").status);
        assertEquals(404, delete("/user/name").status);
    }

    @Test
    public void remoteAccessSwitchedOffRefusesRemoteRequestsOnly() throws Exception {
        // With the global switch at 0 a remote request is refused with 400 and an explanation,
        // even for /public/info, while a local one still succeeds.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "qbic_remote_control_enabled", 0);
        Response remote = remoteGet("/public/info");
        assertEquals(400, remote.status);
        assertTrue(remote.body, remote.body.contains("Remote access is disabled"));
        assertEquals(200, get("/public/info").status);
    }

    @Test
    public void bodyThatIsNotJsonIsRefused() throws Exception {
        // A text/plain body is refused with a message about the content type, and a truncated JSON
        // body with one about invalid JSON; neither value is stored.
        Response plain = send(LOCAL, "POST", "/settings/ntp_server", "text/plain", "pool.ntp.org".getBytes(UTF_8));
        assertEquals(400, plain.status);
        assertTrue(plain.body, plain.body.contains("content-type"));

        Response broken = post("/settings/ntp_server", "{\"value\":");
        assertEquals(400, broken.status);
        assertTrue(broken.body, broken.body.contains("Invalid json"));
        assertFalse(get("/settings/ntp_server").body.contains("pool"));
    }

    @Test
    public void publicInfoNeedsNoTokenAndAnswersTheChallengeKey() throws Exception {
        // The key is URL-decoded before hashing, so a%20b gives the Java hash of "a b"; other
        // parameters are ignored, and with no key hash_code is left out.
        Response info = remoteGet("/public/info?key=a%20b&other=1");
        assertEquals(200, info.status);
        JSONObject results = info.json().getJSONObject("results");
        assertEquals("a b".hashCode(), results.getInt("hash_code"));
        assertEquals(QbicUtils.getSerialNumber(), results.getString("serial_number"));
        assertFalse(remoteGet("/public/info").json().getJSONObject("results").has("hash_code"));
    }
}
