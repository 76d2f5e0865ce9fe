package com.privivia.qikulogin.game;

/**
 * Login callbacks. onExit is also fired by the floating window's exit entry.
 */
public interface OnQikuLoginListener {
   /**
    * 登录回调
    * 
    * @param userId
    *           用户ID
    */
   public void onSuccess(String userId);

   /**
    * 完成登录前回调
    */
   public void onFinish();

   /**
    * 退出
    */
   public void onExit();
}
