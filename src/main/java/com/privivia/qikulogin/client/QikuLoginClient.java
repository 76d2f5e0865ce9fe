/*
 * Wraps each account endpoint of a remote login service in one blocking HTTP call. The calls go
 * through one RestTemplate held by an eagerly created singleton, whose base URL comes from the
 * qikulogin.rootUrl system property. Each method builds its request from named URI template
 * variables, a form map or an account bean, sends it, and returns the deserialized response body.
 * Any Spring nested runtime exception from the call is logged at info level and turned into null.
 * The uid and recovery code of a temporary account are passed back into sendValidateCode and the
 * four-argument isValidateCode.
 */
package com.privivia.qikulogin.client;

import android.util.Log;

import com.privivia.qikulogin.model.Message;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.EncryptUtil;
import com.privivia.qikulogin.util.QikuLoginUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Android客戶端QikULoginClient 核心類，提供統一接口訪問服務端
 * sample：</br>
 * <pre>
 * QikuLoginClient qikuLoginClient=QikuLoginClient.getInstance();
 * //注冊會員可以輸入用戶ID+用戶密碼進行登陸
 * UserAccount userAccount=qikuLoginClient.login("登陸用戶ID","用戶密碼");
 * //創建免費臨時會員
 * userAccount=qikuLoginClient.addTemporaryAccount("唯一标识ID");
 * //將免費臨時會員升級成為注册會员
 * userAccount=qikuLoginClient.upgradeUser(userAccount);
 * </pre></br>
 */
public class QikuLoginClient{
    private static final String TAG="QikuLoginClient_";
    /**
     * Read once, when the singleton is built, so setting the property later does not affect this
     * instance. Every path below starts with a slash and is appended directly, so a base ending in
     * a slash would produce a double slash.
     */
    private String rootUrl=System.getProperty("qikulogin.rootUrl","https://accounts.example/api");
    /**
     * The true argument registers the template's default message converters, which the form posts
     * and typed bean responses below depend on. This single instance is shared by every call.
     */
    private RestTemplate restTemplate=new RestTemplate(true);

    private QikuLoginClient(){}
    /**
     * Created during class initialization, so getInstance never returns null and needs no locking.
     */
    private static QikuLoginClient instance=new QikuLoginClient();
    /**
     * @return 返回QikuLoginClient唯一实例
     */
    public static QikuLoginClient getInstance(){
        return instance;
    }

    /**
     * 如果用戶忘记密码则需要先调用此方法，请求服务端给用戶绑定的邮箱发送验证码
     * @param email 需要绑定的邮箱
     */
    public Message forgetPasswordInit(String email){
        try{
            // Looked up on every call rather than cached, and sent beside the address as a query
            // parameter.
            String lang=QikuLoginUtil.getCurrentLanguage();
            Map<String,String> urlVariables=new HashMap<String,String>();
            urlVariables.put("email",email);
            urlVariables.put("lang",lang);
            // The map keys must match the {email} and {lang} placeholders, because the template
            // fills them in by name when it builds the URI.
            ResponseEntity<Message> responseEntity=
                    restTemplate.getForEntity(rootUrl+"/account/forget_password_init?email={email}&lang={lang}",Message.class,urlVariables);
            // getBody is null when the response has no body, so a null result can mean either an
            // empty success or a caught failure.
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG,e.getMessage());
            return null;
        }
    }

    /**
     * 用于检验邮箱验证是否有效
     * @param email 绑定邮箱
     * @param validateCode 验证码
     * @param temporaryUID 临时账号的uid
     * @param recoveryCode 临时账号的recoveryCode
     * @return 验证结果
     */
    public Message isValidateCode(String email, String validateCode,String temporaryUID,String recoveryCode){
        try {
            Map<String, String> urlVariables = new HashMap<String, String>();
            urlVariables.put("validateCode", validateCode);
            urlVariables.put("email", email);
            urlVariables.put("temporaryUID", temporaryUID);
            urlVariables.put("recoveryCode", recoveryCode);
            // All four values go into path segments of a GET with no request body, and each of
            // them needs an entry in the map.
            ResponseEntity<Message> responseEntity =
                    restTemplate.exchange(rootUrl.concat("/account/upgrade/isValidateCode/{email}/{validateCode}/{temporaryUID}/{recoveryCode}"), HttpMethod.GET, null, Message.class, urlVariables);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 用于登陆平台的入口，</br>
     * http请求是post方式：请求路径：/account/login，邮箱和密码在表单中
     *
     * @param email 登陆的用戶ID/邮箱
     * @param password 用戶密码
     * @return 登陆后的用户账号信息，失败时为null
     */
    public UserAccount login(String email,String password){
        try {
            MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
            formData.add("email", email);
            formData.add("password", password);
            // Posting a MultiValueMap makes the template send an application/x-www-form-urlencoded
            // form, so the email and password travel in the body rather than in the URL.
            ResponseEntity<UserAccount> responseEntity =
                    restTemplate.postForEntity(rootUrl.concat("/account/login"), formData, UserAccount.class);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 游客模式登陆，请求路径：/account/guestLogin/{uid}/{recoveryCode}
     * @param uid       临时账号的uid
     * @param recoveryCode  临时账号的recoveryCode
     * @return  该uid对应的用户账号userAccount
     */
    public UserAccount guestLogin(String uid,String recoveryCode){
        try {
            Map<String,String> urlVariables = new HashMap<String,String>();
            urlVariables.put("uid",uid);
            urlVariables.put("recoveryCode",recoveryCode);
            // The uid and the recovery code both become path segments, and the reply is read
            // directly as a UserAccount.
            ResponseEntity<UserAccount> responseEntity =
                    restTemplate.exchange(rootUrl.concat("/account/guestLogin/{uid}/{recoveryCode}"), HttpMethod.GET, null, UserAccount.class,urlVariables);
            return responseEntity.getBody();
        } catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 用于检验邮箱验证是否有效
     * @param email 绑定邮箱
     * @param validateCode 验证码
     * @return 验证结果
     */
    public Message isValidateCode(String email,String validateCode){
        try {
            Map<String,String> urlVariables = new HashMap<String,String>();
            urlVariables.put("validateCode",validateCode);
            urlVariables.put("email",email);
            // This check passes its two values as query parameters on a separate endpoint from the
            // four-argument check.
            ResponseEntity<Message> responseEntity =
                    restTemplate.getForEntity(rootUrl+"/account/is_validate_code?email={email}&validateCode={validateCode}", Message.class,urlVariables);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 用于检测某个邮箱是否已经存在平臺中。<strong>用於判斷注冊會員時的防重機制</strong>
     * @param email 要注冊的邮箱地址
     * @return 检测结果
     */
    public Message isExistEmail(String email){
        try {
            Map<String,String> urlVariables = new HashMap<String,String>();
            urlVariables.put("email", email);
            // The single email value fills the {email} query placeholder, and the answer comes
            // back as a Message.
            ResponseEntity<Message> responseEntity =
                    restTemplate.getForEntity(rootUrl.concat("/account/check_email?email={email}"),Message.class,urlVariables);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 用戶升級操作->將临时会员更新为注册会员
     * @param userAccount 用戶账号对象，需包含临时账号的uuid和recoveryCode
     * @return 会员信息更新后的UserAccount
     */
    public UserAccount upgradeUser(UserAccount userAccount){
        try {
            // A raw HttpEntity with no headers, so the template picks the body converter from the
            // bean type. The caller's object is sent as given, with whatever uid and recovery code
            // it holds.
            HttpEntity httpEntity=new HttpEntity(userAccount);
            ResponseEntity<UserAccount> responseEntity =
                    restTemplate.exchange(rootUrl.concat("/account/upgrade/add"), HttpMethod.POST, httpEntity, UserAccount.class);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 创建一个免费临时会员，返回免费临时会员的uuid和recoveryCode
     * @param installId  设备的唯一标识
     * @return 临时账号的信息，从中可以获取到临时账号的uuid和recoveryCode
     */
    public UserAccount addTemporaryAccount(String installId){
        try {
            Map<String,String> urlVariables = new HashMap<String,String>();
            // The install id is stored under the key idfa because that is the placeholder name in
            // the path. A null entity means the POST has no body.
            urlVariables.put("idfa",installId);
            ResponseEntity<UserAccount> responseEntity =
                    restTemplate.exchange(rootUrl.concat("/account/addTemporaryAccount/{idfa}"), HttpMethod.POST, null, UserAccount.class, urlVariables);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 用於发送验证邮箱
     * @param email  要发送验证的email
     * @param temporaryUID 临时账号的uid
     * @param recoveryCode 临时账号的recoveryCode
     * @return 发送结果
     */
    public Message sendValidateCode(String email,String temporaryUID,String recoveryCode){
        try {
            // These values travel in a form body together with the current language, not in the
            // URL.
            String lang=QikuLoginUtil.getCurrentLanguage();
            MultiValueMap<String,String> formData=new LinkedMultiValueMap<String,String>();
            formData.add("email",email);
            formData.add("temporaryUID",temporaryUID);
            formData.add("recoveryCode",recoveryCode);
            formData.add("lang",lang);

            // The path ends with a slash, and the form is posted to exactly that URL.
            ResponseEntity<Message> responseEntity=
                    restTemplate.postForEntity(rootUrl+"/account/upgrade/send_validate_code/",formData,Message.class);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG,e.getMessage());
            return null;
        }
    }

    /**
     * 新用戶註冊接口
     * @param userAccount 包含email字段的bean
     * @return 返回注冊後的用戶账号信息
     */
    public UserAccount addUser(UserAccount userAccount){
        try {
            // The bean is the whole request body, without extra headers. The server's reply is
            // read back as the registered account.
            HttpEntity requestEntity=new HttpEntity(userAccount);
            ResponseEntity<UserAccount> responseEntity=
                restTemplate.exchange(rootUrl.concat("/account/add"),HttpMethod.POST,requestEntity,UserAccount.class);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG,e.getMessage());
            return null;
        }
    }

    /**
     * 设置用戶的新密码，请求带有时间戳和MD5签名
     * @param email 用戶的Email
     * @param password 新的密码
     * @return 返回用戶账号信息
     */
    public UserAccount setNewPassword(String email,String password){
        try {
            // Seconds since the epoch. Integer division drops the milliseconds, so 1234567 ms
            // becomes 1234.
            long time=new Date().getTime()/1000;
            String sign=EncryptUtil.MD5(email+password+time+"<SIGN_SALT>");

            MultiValueMap<String,String> formData=new LinkedMultiValueMap<String,String>();
            formData.add("email",email);
            formData.add("password",password);
            // Long.toString produces the same decimal digits that string concatenation put into
            // the signed text, so the time sent matches the time that was signed.
            formData.add("time",new Long(time).toString());
            formData.add("sign",sign);

            ResponseEntity<UserAccount> responseEntity=
                    restTemplate.postForEntity(rootUrl+"/account/set_new_password/",formData,UserAccount.class);
            return responseEntity.getBody();
        }catch (NestedRuntimeException e) {
            Log.i(TAG,e.getMessage());
            return null;
        }
    }
}
