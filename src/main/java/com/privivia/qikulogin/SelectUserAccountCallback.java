/*
 * Callback fired when the user picks a saved account from the list.
 */
package com.privivia.qikulogin;

import com.privivia.qikulogin.model.UserAccount;

public interface SelectUserAccountCallback {
    public void selectUserAccount(UserAccount userAccount);
}
