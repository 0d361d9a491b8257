/*
 * Builds a contact lookup for one user by passing the parent class a request URL that
 * verifyContactByUsernameUrl makes from the email.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.model.User;

/**
 * Looks up a contact via "/accounts?username={email}".
 */
public class GetContactForEmailOperation extends GetContactAbstractOperation {

    public GetContactForEmailOperation(final User user, final String email)
    {
        super(user, verifyContactByUsernameUrl(email));
    }
}
