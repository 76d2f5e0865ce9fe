/*
 * Persists a list of saved user accounts as one JSON string in private SharedPreferences. init
 * creates the single instance, which instance() then returns. Every read parses the whole list
 * anew, and every add or remove writes the whole list back, so callers always get a fresh copy.
 */
package com.privivia.qikulogin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privivia.qikulogin.activity.QikuMainActivity;
import com.privivia.qikulogin.model.UserAccount;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataStorage{
   private static final String  USERACCOUNT_LIST = "USERACCOUNT_LIST";

   private SharedPreferences sharedPreferences = null;

   private static DataStorage instance = null;

   private DataStorage(Context context){
      // The preference file name is the class name of QikuMainActivity.
      sharedPreferences = context.getSharedPreferences(
            QikuMainActivity.class.getName(), Context.MODE_PRIVATE);
   }

   public static final void init(Context context){
      // Later calls with another context are ignored; instance() returns null until this has run.
      if(instance == null){
         instance = new DataStorage(context);
      }
   }

   public static DataStorage instance(){
      return instance;
   }

   /**
    * get data of useraccount list
    */
   public List<UserAccount> getUseraccountList(){
      List<UserAccount> list = new ArrayList<UserAccount>();

      // With no stored entry, the empty list created above is returned.
      String userAccountString = sharedPreferences.getString(USERACCOUNT_LIST, null);
      if(userAccountString != null){
         Gson gson = new Gson();
         Type listType = new TypeToken<List<UserAccount>>() {}.getType();
         list = gson.fromJson(userAccountString,listType);
      }
      return list;
   }

   public void putUserAccount(UserAccount userAccount){
      if(userAccount != null){
         List<UserAccount> userAccountList = getUseraccountList();
         Boolean hasExist = false;
         for(int i = 0 ; i < userAccountList.size();i++){
            // Duplicates are judged by userId alone; the new account's userId must be non-null
            // because equals is called on it.
            if(userAccount.getUserId().equals(userAccountList.get(i).getUserId())){
               hasExist = true;
            }
         }
         // Nothing is written when the userId is already stored, so an existing entry is not
         // replaced by newer data.
         if(!hasExist){
            userAccountList.add(userAccount);
            setUseraccountList(userAccountList);
         }
      }
   }

   public void removeUserAccountByNickname(String nickname){
      // Null or whitespace-only nicknames return early and leave storage untouched; every account
      // whose nickname matches is removed.
      if(StringUtil.isEmpty(nickname)){
         return;
      }
      List<UserAccount> userAccountList = getUseraccountList();
      Iterator<UserAccount> it = userAccountList.iterator();
      while(it.hasNext()) {
         UserAccount lUserAccount = it.next();
         if(nickname.equals(lUserAccount.getNickname())){
            it.remove();
         };
      }
      setUseraccountList(userAccountList);
   }

   public void removeUserAccountByTemporaryUID(String temporaryUID){
      List<UserAccount> userAccountList = getUseraccountList();
      Iterator<UserAccount> it = userAccountList.iterator();
      while(it.hasNext()) {
         UserAccount lUserAccount = it.next();
         // The argument must be non-null, since equals is called on it; entries with a null
         // temporary UID never match.
         if(temporaryUID.equals(lUserAccount.getTemporaryUID())){
            it.remove();
         };
      }
      setUseraccountList(userAccountList);
   }

   public void removeUserAccountByUserId(String userId){
      List<UserAccount> userAccountList = getUseraccountList();
      Iterator<UserAccount> it = userAccountList.iterator();
      while(it.hasNext()) {
         UserAccount lUserAccount = it.next();
         if(userId.equals(lUserAccount.getUserId())){
            it.remove();
         };
      }
      setUseraccountList(userAccountList);
   }

   private void setUseraccountList(List<UserAccount> list){
      Gson gson = new Gson();
      String users = gson.toJson(list);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString(USERACCOUNT_LIST,users);
      // commit writes synchronously and blocks until the preference file is saved.
      editor.commit();
   }
}
