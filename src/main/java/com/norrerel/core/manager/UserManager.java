/*
 * Keeps the logged-in user as a JSON map under the "userInfo" preference key, and every getter
 * re-reads and re-parses that string, so saveUser and logout take effect at once. A user counts as
 * logged in whenever the key exists. Numbers read back may carry a trailing ".0", which the
 * integer getters strip or parse as double.
 */
package com.norrerel.core.manager;

import android.content.Context;
import android.content.Intent;

import com.norrerel.app.user.LoginActivity;
import com.norrerel.core.Public;

import java.util.Map;

public class UserManager {
    /**
     * Created on the first getInstance call; the context passed then is kept for all later calls.
     */
    private static UserManager instance = null;
    private Context context;

    private UserManager(Context context) {
        this.context=context;
    }

    public static UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    public boolean isLoginUser(){
        if(this.getUser()!=null){
            return true;
        }
        return false;
    }

    public void toLogin(){
        Intent intent=new Intent(context,LoginActivity.class);
        context.startActivity(intent);
    }

    public void saveUser(Map<String,Object> user){
        Public.getSp(context).put("userInfo",Public.getGson().toJson(user));
    }

    public void logout(){
        Public.getSp(context).remove("userInfo");
    }

    public Map<String,Object> getUser(){
        String userString=Public.getSp(context).get("userInfo",null);
        if(userString==null){
            return null;
        }
        return Public.jsonToMap(userString);
    }

    public String getToken(){
        if(isLoginUser()){
            Map<String,Object> user=this.getUser();

            // The stored user must contain a token, because toString is called on the lookup
            // result without a null check.
            return user.get("token").toString();
        }
        return null;
    }

    public String getAppPassword(){
        if(isLoginUser()){
            Map<String,Object> user=this.getUser();

            if(user.containsKey("appPassword"))
                return user.get("appPassword").toString();
            else
                return null;
        }
        return null;
    }

    public String getAppPasswordGuest(){
        if(isLoginUser()){
            Map<String,Object> user=this.getUser();

            if(user.containsKey("appPasswordGuest"))
                return user.get("appPasswordGuest").toString();
            else
                return null;
        }
        return null;
    }

    /**
     * Returns true when nobody is logged in; for a logged-in user it is true only when
     * enableAppPassword reads 1, and a missing key counts as "0", e.g. 1.0 becomes "1" and gives
     * true, while 0.0 gives false.
     */
    public boolean isEnableAppPassword() {
        if(isLoginUser()){
            Map<String,Object> user=this.getUser();

            if(Integer.parseInt(user.containsKey("enableAppPassword")?user.get("enableAppPassword").toString().replace(".0",""):"0")!=1) {
                return false;
            }
        }
        return true;
    }

    public int getUserId() {
        if(isLoginUser()){
            // Parsing as double accepts values like "123.0", which the cast truncates to 123; with
            // no user the result is 0.
            return (int) Double.parseDouble(this.getUser().get("id").toString());
        }
        return 0;
    }

    public boolean isAdmin() {

        if(this.isLoginUser()){
            Map<String, Object> user=this.getUser();
            // True only when accountType, after stripping ".0", parses to exactly 8; a missing
            // accountType throws rather than returning false.
            return Integer.parseInt(user.get("accountType").toString().replace(".0",""))==8;
        }
        return false;
    }
}
