package com.rallerex.cyphr.comm;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.operations.AuthOperation;
import com.rallerex.cyphr.comm.operations.GenerateConfirmationTokenOperation;
import com.rallerex.cyphr.comm.operations.GetContactForAccountIdOperation;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthOperationTest {

    private static User user(String email, String password) {
        User user = new User();
        user.setUserName(email);
        user.setPassword(password);
        user.setDisplayName("Auth Tester");
        return user;
    }

    @Test
    public void authenticatesConfirmedAccountOnlyWithItsPassword() {
        TestSupport.startServer();
        String email = TestSupport.newEmail();
        User user = user(email, "secret-1");
        GenerateConfirmationTokenOperation create = new GenerateConfirmationTokenOperation(user);
        create.run();
        assertTrue(create.getFailureReason(), create.isSuccessful());

        // The same user before the mailed link is opened: the login is refused with the
        // confirmation-required text.
        AuthOperation pending = new AuthOperation(user);
        pending.run();
        assertEquals(GFApplication.getInstance().getString(R.string.loginscreen_activity_confirmation_required),
                pending.getFailureReason());

        TestSupport.confirmAccount(email);
        AuthOperation auth = new AuthOperation(user);
        auth.run();
        assertTrue(auth.getFailureReason(), auth.isSuccessful());
        // The lookup below is built from this user, so it carries the account id the successful
        // login returned.
        user.setAccountId(auth.getAccountId());
        GetContactForAccountIdOperation lookup = new GetContactForAccountIdOperation(user, auth.getAccountId());
        lookup.run();
        assertEquals(email, lookup.getUserName());

        // A fresh user with the same email but a different password must fail with the
        // incorrect-credentials text.
        AuthOperation wrong = new AuthOperation(user(email, "secret-2"));
        wrong.run();
        assertFalse(wrong.isSuccessful());
        assertEquals(GFApplication.getInstance().getString(R.string.loginscreen_activity_incorrect_credentials),
                wrong.getFailureReason());
    }
}
