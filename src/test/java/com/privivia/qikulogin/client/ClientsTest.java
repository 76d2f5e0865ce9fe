/*
 * Runs the account service and the HTTP helpers against the local account server started through
 * TestSupport. The service tests chain real requests: register an email, log in, reset a password
 * through a mailed validation code, and upgrade a guest to an email account. Mailed codes are
 * printed by the server, so those calls run inside printed and the code is parsed from the output
 * with mailedCode. The server is started once and kept between tests, so every email and device id
 * is made unique with System.nanoTime.
 */
package com.privivia.qikulogin.client;

import static com.privivia.qikulogin.TestSupport.mailedCode;
import static com.privivia.qikulogin.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privivia.qikulogin.TestSupport;
import com.privivia.qikulogin.model.Message;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.HttpClientUtil;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QikuLoginClientService and HttpClientUtil against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    private QikuLoginClientService service;
    private String rootUrl;

    @Before
    public void reset() throws Exception {
        TestSupport.resetSdk();
        // startServer returns the root URL set up by resetSdk, since it starts the server only
        // once.
        rootUrl = TestSupport.startServer();
        service = QikuLoginClientService.getInstance();
    }

    @Test
    public void serviceRegistersResetsPasswordAndLogsIn() throws Exception {
        String email = "service" + System.nanoTime() + "@mail.example.com";
        // 1002 is the code for an unknown email, as the JSON body in the HTTP test shows; after
        // registration the same check must return 1001.
        assertEquals(1002, service.isExistEmail(email).getCode());
        // The nickname is taken from the email's hash so it differs with each unique email.
        UserAccount made = service.addUser(new UserAccount(email, "service" + email.hashCode(), "pw/1"));
        assertEquals(1003, made.getMessage().getCode());
        assertEquals(1001, service.isExistEmail(email).getCode());
        assertEquals(1008, service.login(email, "wrong").getMessage().getCode());
        // An empty password is rejected with the same code as a wrong one.
        assertEquals(1008, service.login(email, "").getMessage().getCode());
        assertEquals(1007, service.login(email, "pw/1").getMessage().getCode());

        String[] sent = new String[1];
        // The reset call runs inside printed so its mailed code is captured; the one-element array
        // carries its result out of the lambda.
        String mail = printed(() -> sent[0] = String.valueOf(service.forgetPasswordInit(email).getCode()));
        assertEquals("1004", sent[0]);
        // A code of "x" is answered with -1 rather than a server error.
        assertEquals(-1, service.isValidateCode(email, "x").getCode());
        assertEquals(1005, service.isValidateCode(email, mailedCode(mail, email)).getCode());
        Message set = service.setNewPassword(email, "pw/2");
        assertEquals(1003, set.getCode());
        UserAccount login = service.login(email, "pw/2");
        assertEquals(1007, login.getMessage().getCode());
        // After the password reset, the new password logs into the same user id the registration
        // returned.
        assertEquals(made.getUserId(), login.getUserId());
    }

    @Test
    public void serviceUpgradesAGuestKeepingItsUserId() throws Exception {
        UserAccount guest = service.addTemporaryAccount("device" + System.nanoTime());
        assertEquals(1007, service.guestLogin(guest.getTemporaryUID(), guest.getRecoveryCode()).getMessage().getCode());
        // A wrong recovery code for an existing temporary UID is refused with 1009.
        assertEquals(1009, service.guestLogin(guest.getTemporaryUID(), "wrong").getMessage().getCode());

        String email = "upgrade" + System.nanoTime() + "@mail.example.com";
        String[] sent = new String[1];
        String mail = printed(() -> sent[0] = String.valueOf(
                service.sendValidateCode(email, guest.getTemporaryUID(), guest.getRecoveryCode()).getCode()));
        assertEquals("1006", sent[0]);
        // The four-argument check ties the mailed code to the guest's temporary UID and recovery
        // code as well as the email.
        assertEquals(1005, service.isValidateCode(email, mailedCode(mail, email), guest.getTemporaryUID(),
                guest.getRecoveryCode()).getCode());
        UserAccount upgraded = service.upgradeUser(new UserAccount(email, "pw", "upgraded" + System.nanoTime(),
                guest.getTemporaryUID(), guest.getRecoveryCode()));
        assertEquals(1003, upgraded.getMessage().getCode());
        // The upgrade keeps the guest's user id; afterwards the old guest credentials are refused
        // with 1009.
        assertEquals(guest.getUserId(), upgraded.getUserId());
        assertEquals(1009, service.guestLogin(guest.getTemporaryUID(), guest.getRecoveryCode()).getMessage().getCode());
    }

    @Test
    public void httpHelpersReturnTheBodyDirectlyAndThroughTheProxy() {
        String check = "/account/check_email?email=nobody@mail.example.com";
        String notExist = "{\"code\":1002,\"message\":\"email not exist\"}";
        // Each helper returns the raw response body, so the JSON text is compared exactly.
        assertEquals(notExist, HttpClientUtil.doGet(rootUrl + check));
        assertEquals(notExist, HttpClientUtil.doPost(rootUrl + "/account/check_email",
                new NameValuePair[]{new NameValuePair("email", "nobody@mail.example.com")}));
        // This overload sends the form already encoded as a string instead of name-value pairs.
        assertEquals(notExist, HttpClientUtil.doPost(rootUrl + "/account/check_email", "email=nobody@mail.example.com"));
        // Through the proxy setting, which points at the stand-in, to the given server's address.
        assertEquals(notExist, HttpClientUtil.doGet("http://accounts.example/api" + check, true));
        // The proxy set by startServer also carries this POST, and the null argument sends it with
        // no parameters; the body returned for a new temporary account includes a temporaryUID
        // key.
        assertTrue(HttpClientUtil.doPost("http://accounts.example/api/account/addTemporaryAccount/device", null,
                true, 3000).contains("\"temporaryUID\""));
    }
}
