/*
 * Shows a single-button prompt in the same style as the delete-account dialog, with its layout,
 * title and button resolved by resource name. The confirm button runs the callback set through
 * setShiWanDialogCallback and then dismisses the dialog, so that setter must be called before the
 * user can tap.
 */
package com.privivia.qikulogin;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.privivia.qikulogin.util.GetItemId;

public class ShiWanDialog {
    public Context context;
    public Dialog dialog;
    public Button confirm ;
    public ShiWanDialogCallback shiWanDialogCallback;
    public ShiWanDialog(Context context) {
        this.context =context;
        dialog = new Dialog(context, GetItemId.getStyleResIDByName(context,"DeleteUserAccountDialog"));
        dialog.setContentView(GetItemId.getLayoutResIDByName(context, "lib_dialog_shiwan"));
        // The title is given as a string resource id resolved by name, like the layout and the
        // button.
        dialog.setTitle(GetItemId.getStringResIDByName(context,"lib_dialog_shiwan_title"));
        confirm = (Button) dialog.findViewById(GetItemId.getIdResIDByName(context,"lib_dialog_shiwan_confirm"));
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shiWanDialogCallback.ShiWanDialogConfirm();
                dialog.dismiss();
            }
        });
    }
    public void setShiWanDialogCallback(ShiWanDialogCallback shiWanDialogCallback){
        this.shiWanDialogCallback =shiWanDialogCallback;
    }
    public void show(){
        dialog.show();
    }
    public void hide(){
        dialog.hide();
    }
    public void dismiss(){
        dialog.dismiss();
    }
}
