/*
 * Builds a styled confirmation dialog for removing one saved account, looking up its style, layout
 * and button ids by name at runtime. Confirm closes the dialog and then passes the account
 * captured at construction to the callback; cancel only closes it. Nothing appears until show is
 * called.
 */
package com.privivia.qikulogin;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.GetItemId;

public class DeleteUserAccountDialog {
    public Context context;
    public Dialog dialog;
    public Button confirm;
    public Button cancel;
    public UserAccount userAccount;
    public DeleteUserAccountDialogCallback deleteUserAccountDialogCallback;
    public DeleteUserAccountDialog(Context context, final UserAccount _userAccount, final DeleteUserAccountDialogCallback callback) {
        this.context =context;
        userAccount =_userAccount;
        deleteUserAccountDialogCallback =callback;
        // The style, layout and button names given here must match names in the app's resources,
        // since ids are resolved by name rather than through generated constants.
        dialog = new Dialog(context, GetItemId.getStyleResIDByName(context,"DeleteUserAccountDialog"));
        dialog.setContentView(GetItemId.getLayoutResIDByName(context, "lib_dialog_delete_account"));
        confirm = (Button) dialog.findViewById(GetItemId.getIdResIDByName(context, "positiveButton"));
        cancel = (Button) dialog.findViewById(GetItemId.getIdResIDByName(context, "negativeButton"));
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closed if the
                // callback opens other UI or throws.
                dialog.dismiss();
                callback.deleteUserAccountConfirm(_userAccount);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void show(){
        dialog.show();
    }

    public void hide(){
        dialog.hide();
    }

}
