/*
 * Looks up a contact by account ID by passing the account URL to the parent's fetch and parse.
 */
package com.rallerex.cyphr.comm.operations;

import com.rallerex.cyphr.model.User;

public class GetContactForAccountIdOperation extends GetContactAbstractOperation {

    public GetContactForAccountIdOperation(final User user, final String accountId)
    {
        super(user, verifyContactUrlWithAccountId(accountId));
    }
}
