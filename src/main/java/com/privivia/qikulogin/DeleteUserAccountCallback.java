/*
 * Callback through which a saved account is handed over for deletion.
 */
package com.privivia.qikulogin;

import com.privivia.qikulogin.model.UserAccount;

public interface DeleteUserAccountCallback {
    public void deleteUserAccount(UserAccount userAccount);
}
