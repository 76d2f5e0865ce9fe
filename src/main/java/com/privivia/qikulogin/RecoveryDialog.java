/*
 * Wraps a plain dialog with one confirm button for the recovery prompt. The callback must be set
 * with setRecoveryDialogCallback before the button is tapped, because the click handler calls it
 * directly; after the callback runs, the dialog is dismissed.
 */
package com.privivia.qikulogin;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.privivia.qikulogin.util.GetItemId;

public class RecoveryDialog {
    public Context context;
    public Dialog dialog;
    public Button confirm ;
    public RecoveryDialogCallback recoveryDialogCallback;
    public RecoveryDialog(Context context) {
        this.context =context;
        dialog = new Dialog(context);
        dialog.setContentView(GetItemId.getLayoutResIDByName(context,"lib_dialog_recovery"));
        confirm = (Button) dialog.findViewById(GetItemId.getIdResIDByName(context,"lib_dialog_recovery_confirm"));
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recoveryDialogCallback.recoveryDialogConfirm();
                dialog.dismiss();
            }
        });
    }
    public void setRecoveryDialogCallback(RecoveryDialogCallback recoveryDialogCallback){
        this.recoveryDialogCallback =recoveryDialogCallback;
    }
    public void show(){
        dialog.show();
    }
    /**
     * hide only makes the window invisible and keeps the dialog attached; dismiss removes it.
     */
    public void hide(){
        dialog.hide();
    }
    public void dismiss(){
        dialog.dismiss();
    }
}
