/*
 * Callback fired when the user confirms deleting the given saved account.
 */
package com.privivia.qikulogin;

import com.privivia.qikulogin.model.UserAccount;

public interface DeleteUserAccountDialogCallback {
    public void deleteUserAccountConfirm(UserAccount userAccount);
}
