/*
 * Callback fired when the user confirms the ShiWanDialog prompt.
 */
package com.privivia.qikulogin;

public interface ShiWanDialogCallback {
    public void ShiWanDialogConfirm();
}
