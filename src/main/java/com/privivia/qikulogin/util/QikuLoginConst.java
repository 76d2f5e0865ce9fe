/*
 * Holds a string key and int result codes as constants, so code compares against names instead of
 * raw numbers.
 */
package com.privivia.qikulogin.util;

public class QikuLoginConst {
      public static final String KEY = "REPLACE_WITH_KEY";
      
      /**
       * Negative, so it stays apart from the other codes, which fill 1001 to 1010 without gaps.
       */
      public static final int INPUT_ERROR = -1;
      public static final int EMAIL_EXIST = 1001;
      public static final int EMAIL_NOT_EXIST = 1002;
      public static final int SET_ACCOUNT_SUCCESS = 1003;
      public static final int FORGET_PASSWORD_INIT = 1004;
      public static final int CORRECT_VALIDATE_CODE = 1005;
      public static final int NEW_VALIDATE_CODE = 1006;
      public static final int LOGIN_SUCCESS = 1007;
      public static final int LOGIN_ERROR = 1008;
      public static final int GUEST_NOT_EXIST = 1009;
      public static final int EXIST_NICKNAME = 1010;
      
}
