/*
 * Feeds a list view with saved accounts, one row per account showing a platform icon, the nickname
 * and a delete icon. Rows are recycled through a ViewHolder stored in the row view's tag. Tapping
 * the delete icon hands the row's account to the delete callback; tapping anywhere else on the row
 * hands it to the select callback. The adapter keeps a reference to the caller's list and reads it
 * on each call.
 */
package com.privivia.qikulogin;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.GetItemId;

import java.util.List;

public class UserAccountAdapter extends BaseAdapter {
    private Context context;
    private List<UserAccount> userAccountsList;
    private SelectUserAccountCallback selectUserAccountCallback;
    private DeleteUserAccountCallback deleteUserAccountCallback;

    public UserAccountAdapter(Context context,List<UserAccount> userAccounts, SelectUserAccountCallback selectUserAccountCallback, DeleteUserAccountCallback deleteUserAccountCallback){
        this.context =context;
        this.userAccountsList = userAccounts;
        this.selectUserAccountCallback =selectUserAccountCallback;
        this.deleteUserAccountCallback = deleteUserAccountCallback;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if(userAccountsList ==null ||userAccountsList.size()==0 ){
            return 0;
        }
        return userAccountsList.size();
    }

    @Override
    public Object getItem(int position) {
        return userAccountsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the order or contents of the list change.
        return position;
    }
    public class ViewHolder {
        ImageView platformTip;//不同平台不同图片
        TextView name;
        ImageView deleteImage;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The position must lie within the list, because getItem indexes it directly.
        final UserAccount userAccount=(UserAccount)getItem(position);
        ViewHolder viewHolder =null;
        // Only a fresh row is inflated and has its child views looked up; recycled rows reuse the
        // holder from their tag, which avoids repeated findViewById calls.
        if (convertView == null ) {
            Log.d("MyBaseAdapter", "新建convertView,position=" + position);
            convertView = LayoutInflater.from(context).inflate(GetItemId.getLayoutResIDByName(context, "lib_item_myaccount"), null);
            viewHolder = new ViewHolder();
            viewHolder.platformTip = (ImageView) convertView.findViewById(GetItemId.getIdResIDByName(context, "lib_platform_tip"));
            viewHolder.name = (TextView) convertView.findViewById(GetItemId.getIdResIDByName(context, "lib_name"));
            viewHolder.deleteImage = (ImageView) convertView.findViewById(GetItemId.getIdResIDByName(context, "lib_delete"));
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
            Log.d("MyBaseAdapter", "旧的convertView,position=" + position);
        }

        //根据用户类型显示不同的平台图标图片
        if(userAccount.getEmail()!=null&&!userAccount.getEmail().equals("")){
            viewHolder.platformTip.setImageResource(GetItemId.getDrawableResIDByName(context, "lib_platform_tip_privivia"));
        }else{
            viewHolder.platformTip.setImageResource(GetItemId.getDrawableResIDByName(context, "lib_nick_icon_temp"));
        }
        viewHolder.name.setText(userAccount.getNickname());
        viewHolder.deleteImage.setImageResource(GetItemId.getDrawableResIDByName(context, "lib_delete"));
        // Listeners are set again on every bind, since a recycled row may have shown another
        // account; each one captures the account for this position.
        viewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteUserAccountCallback.deleteUserAccount(userAccount);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectUserAccountCallback.selectUserAccount(userAccount);
            }
        });
        return convertView;
    }
}
