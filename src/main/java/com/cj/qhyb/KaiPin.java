package com.cj.qhyb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cj.qhyb.lib.ExitApplication;

public class KaiPin extends Activity {
	SharedPreferences pre;
	private Context context;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {
    	ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);  
         
        View startView = View.inflate(this, R.layout.splash, null);  
        setContentView(startView);  
        
        context = this;
        
        pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
        
        //渐变展示启动屏  
        AlphaAnimation fadeIn = new AlphaAnimation(0.3f,1.0f);  
        fadeIn.setDuration(1000);  
        startView.setAnimation(fadeIn);  
        fadeIn.setAnimationListener(new Animation.AnimationListener() {  
          
            @Override  
            public void onAnimationStart(Animation animation) {  
                 
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {  
                 
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {  
                 
                redirectto();  
                       
            }  
        });  

    }  
      
    @Override  
    public void onResume() {  
        super.onResume();  
    }  
  
    @Override  
    public void onPause() {  
        super.onPause();  
    }  
      
    /** 
     * 跳转到引导页或主页
     */  
    private void redirectto(){  
    	Intent intent;
    	if(pre.getString("guide", "").equals("")){
    		intent = new Intent(this,GuidePage.class);
    		intent.putExtra("action", "GuidePage");
			
		}else{
    		intent = new Intent(this,MainActivityTab.class);
    	}
	   	startActivity(intent);
	   	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	   	this.finish();
    }  
  
}
