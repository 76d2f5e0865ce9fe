/*
 * Callback fired when the user confirms the recovery dialog.
 */
package com.privivia.qikulogin;

public interface RecoveryDialogCallback {
    public void recoveryDialogConfirm();
}
