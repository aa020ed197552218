/*
 * Base activity for screens: it binds views with ButterKnife and finds the optional lock mask when
 * the layout is set, registers itself with ActivityManager from onCreate to onDestroy, and reports
 * resume and pause to MobclickAgent. Between onResume and onPause it listens for
 * system-dialog-close broadcasts, which set Public.homeKeyDown. While that flag is set, each
 * resume and pause calls showLock, which puts the lock mask up for a logged-in user with an app
 * password. Each pause also stores the current time in preferences, and helpers cover
 * null-tolerant view lookup, visibility, click binding and full-screen loading and no-data masks.
 */
package com.norrerel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.umeng.analytics.MobclickAgent;
import com.norrerel.app.R;
import com.norrerel.app.lock.LockMask;
import com.norrerel.core.manager.ActivityManager;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.QLStringUtils;

import java.util.Date;

public class BaseAppCompatActivity extends AppCompatActivity {
    public View maskLock;
    /**
     * Created only when the layout has a maskLock view; showLock and closeLock check it for null
     * before use.
     */
    public LockMask lockMask;
    /**
     * While true, showLock never shows the mask; this class only reads it.
     */
    public boolean unlock=false;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding runs after super.setContentView, because the views must be inflated before
        // ButterKnife can find them.
        ButterKnife.bind(this);

        // The lock mask is optional per layout. Without it, lockMask stays null and showLock and
        // closeLock do nothing.
        this.maskLock=this.viewById(R.id.maskLock);
        if(this.maskLock != null)
            this.lockMask =new LockMask(this,this.maskLock);
    }

    public void viewHideById(int id){
        View v=viewById(id);
        if(v!=null)
            v.setVisibility(View.GONE);
    }

    public void viewShowById(int id){
        View v=viewById(id);
        if(v!=null)
            v.setVisibility(View.VISIBLE);
    }

    public void viewInVisiblebyId(int id){
        View v=viewById(id);
        if(v!=null)
            v.setVisibility(View.INVISIBLE);
    }


    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * assigns the result, not here.
     */
    public <T extends View> T viewById(int id){
        View view=findViewById(id);
        if(view==null)
            return null;

        return (T) view;
    }

    /**
     * Returns null when the id is absent, and throws ClassCastException when the view found is not
     * a TextView; the other typed lookups behave the same.
     */
    public TextView textViewById(int id){

        View view=findViewById(id);
        if(view==null)
            return null;

        return (TextView) view;
    }

    /**
     * Searches only the given parent's subtree, not the whole window.
     */
    public TextView textViewById(View parent, int id){

        View view=parent.findViewById(id);
        if(view==null)
            return null;

        return (TextView) view;
    }

    public ImageView imageViewById(int id){

        View view=findViewById(id);
        if(view==null)
            return null;

        return (ImageView) view;
    }

    public Button buttonById(int id){

        View view=findViewById(id);
        if(view==null)
            return null;

        return (Button) view;
    }

    public EditText editTextById(int id){

        View view=findViewById(id);
        if(view==null)
            return null;

        return (EditText) view;
    }

    public ViewPager viewPagerById(int id){
        View view=findViewById(id);
        if(view==null)
            return null;

        return (ViewPager) view;
    }

    protected void toActivity(Class<?> activity){
        // self() is this activity, used as the Context that starts the new screen.
        Intent intent=new Intent(this.self(),activity);
        this.startActivity(intent);
    }

    protected void bindListener(View view, View.OnClickListener onClickListener){
        if(view != null)
            view.setOnClickListener(onClickListener);
    }

    protected void bindListener(int id, View.OnClickListener onClickListener){
        View view=findViewById(id);
        if(view!=null)
            view.setOnClickListener(onClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeActivity in onDestroy, so the manager holds the activity only while it
        // exists.
        ActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Paired with MobclickAgent.onPause in onPause, so each visible period is reported as a
        // page session.
        MobclickAgent.onResume(this);

        //监听Home按钮事件
        registerReceiver(homeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // The flag is set by homeKeyEventReceiver while the app is left, so coming back shows the
        // lock if the user has one.
        if(Public.homeKeyDown) {
            showLock();
        }

    }

    public void showMaskLoading(){
        // The layout must contain maskLoading, because the listener is set on the lookup result
        // without a null check; returning true consumes every touch so views underneath get no
        // input while loading.
        viewById(R.id.maskLoading).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 消耗事件
                return true;
            }
        });
        viewShowById(R.id.maskLoading);
    }
    public void hideMaskLoading(){
        viewHideById(R.id.maskLoading);
    }
    /**
     * An empty title keeps the text already in the layout; otherwise maskNodata must contain a
     * view with id textView.
     */
    public void showMaskNodata(String title){
        View maskNodata=viewById(R.id.maskNodata);
        if(!QLStringUtils.isEmpty(title)){
            TextView textView=maskNodata.findViewById(R.id.textView);
            textView.setText(title);
        }
        maskNodata.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewShowById(R.id.maskNodata);
    }
    public void hideMaskNodata(){
        viewHideById(R.id.maskNodata);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        // Balances the registerReceiver call in onResume; each registration must be removed before
        // the next resume registers again.
        unregisterReceiver(homeKeyEventReceiver);
        // Showing the lock while pausing means the mask is already in place when the screen is
        // next shown.
        if(Public.homeKeyDown){
            showLock();
        }

        Date date=new Date();
        // Runs on every pause, including moves between this app's own screens, so the stored time
        // is that of the latest pause.
        Public.getSp(this).put("applicationDidEnterBackground",Public.dateFormat.format(date));

    }

    public void showLock(){
        // All four checks must pass: a user is logged in, app password enabled, unlock false, and
        // a non-empty stored password; otherwise nothing changes, and this method never hides the
        // mask.
        if(UserManager.getInstance(this).isLoginUser()){

            if(UserManager.getInstance(this).isEnableAppPassword()) {
                if(!unlock) {
                    //TODO:如果没有输入过密码，显示密码页面
                    if(!QLStringUtils.isEmpty(UserManager.getInstance(this).getAppPassword())) {
                        if (this.lockMask != null)
                            this.lockMask.show();
                    }
                }
            }

        }
    }

    public void closeLock(){
        if(this.lockMask!=null)
            this.lockMask.close();
    }

    public BaseAppCompatActivity self(){
        return this;
    }


    /**
     * For any CLOSE_SYSTEM_DIALOGS broadcast the flag is set, whatever the reason extra holds,
     * since both reason branches are empty.
     */
    private BroadcastReceiver homeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";//home key
        String SYSTEM_HOME_KEY_LONG = "recentapps";//long home key
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();  //Action为：android.intent.action.CLOSE_SYSTEM_DIALOGS
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);  //取得原因信息
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //监听到HOME键

                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //长按HOME键

                }
                Public.homeKeyDown=true;
            }

        }
    };
}
