/*
 * Base fragment with the same lookup, visibility, click and mask helpers as BaseAppCompatActivity,
 * but scoped to a content view that subclasses pass to setContentView. All lookups except the
 * parent overload go through contentView, so it must be set before any of them is called. onCreate
 * also caches the display size in pixels for subclasses to use.
 */
package com.norrerel.core;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norrerel.app.R;
import com.norrerel.core.utils.QLStringUtils;

public class BaseFragment extends Fragment {

    /**
     * Stays null until setContentView is called; the lookup and bindListener(int) methods
     * dereference it directly.
     */
    public View contentView;

    public void setContentView(View contentView){
        this.contentView=contentView;
    }

    /**
     * Display size in pixels, filled in onCreate, e.g. 1080 for mWidth and 1920 for mHeight on a
     * 1080x1920 portrait screen.
     */
    protected int mHeight;
    protected int mWidth;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        // The fragment is attached to its activity by onCreate, so getActivity provides the window
        // manager here.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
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
     * Returns a plain View, so callers cast to subtypes themselves or use the typed lookups below.
     */
    public View viewById(int id){
        View view=contentView.findViewById(id);
        if(view==null)
            return null;

        return view;
    }

    public TextView textViewById(int id){

        View view=contentView.findViewById(id);
        if(view==null)
            return null;

        return (TextView) view;
    }

    /**
     * Searches only inside the given parent, such as an inflated row, rather than contentView.
     */
    public TextView textViewById(View parent, int id){

        View view=parent.findViewById(id);
        if(view==null)
            return null;

        return (TextView) view;
    }

    public ImageView imageViewById(int id){

        View view=contentView.findViewById(id);
        if(view==null)
            return null;

        return (ImageView) view;
    }

    public Button buttonById(int id){

        View view=contentView.findViewById(id);
        if(view==null)
            return null;

        return (Button) view;
    }

    public EditText editTextById(int id){

        View view=contentView.findViewById(id);
        if(view==null)
            return null;

        return (EditText) view;
    }

    public ViewPager viewPagerById(int id){
        View view=contentView.findViewById(id);
        if(view==null)
            return null;

        return (ViewPager) view;
    }

    protected void bindListener(View view, View.OnClickListener onClickListener){
        if(view != null)
            view.setOnClickListener(onClickListener);
    }

    protected void bindListener(int id, View.OnClickListener onClickListener){
        View view=contentView.findViewById(id);
        if(view!=null)
            view.setOnClickListener(onClickListener);
    }

    public void showMaskLoading(){
        // The content view must contain maskLoading; the always-true touch listener keeps taps
        // from reaching views underneath while loading.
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
     * An empty title leaves the layout's text; a non-empty one needs a textView inside maskNodata.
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


    public BaseFragment self(){
        return this;
    }

}
