/*
 * Shows a splash image, plays the splash_screen_transition animation on the root layout, and when
 * the animation ends opens the devices page and closes itself. Leaving the screen early triggers
 * onPause, which finishes the activity; the isFinishing check in the end callback then keeps the
 * devices page from being opened.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityView;

public class SplashScreenActivity extends Activity {

    private Animation mAnimation;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        ImageView splashImage = (ImageView)  findViewById(R.id.splashImage);
        CtUtilityGraphics.setImageViewImage("splash_bg_mobile", splashImage.getContext(), splashImage, null);
        startAnimating();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // mView and mAnimation are both set only in startAnimating, so a non-null mView means the
        // animation also exists and can be reset.
        if(mView != null) {
            mView.clearAnimation();
            mView.setAnimation(null);
            mAnimation.reset();
            CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    private void startAnimating(){
        mView = findViewById(R.id.layout_root);
        mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_screen_transition);

        Animation.AnimationListener animationListener = new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Hides the root view so the splash does not flash back after the animation ends
                // and before the next screen appears.
                mView.setVisibility(View.INVISIBLE);
                // Drops the listener so the finished animation no longer holds a reference to this
                // activity.
                mAnimation.setAnimationListener(null);
                if (!SplashScreenActivity.this.isFinishing()) {
                    BasicMobileActivity.showDevicesPage(SplashScreenActivity.this);
                    finish();
                }
            }
            @Override
            public void onAnimationRepeat(Animation arg0) { }
            @Override
            public void onAnimationStart(Animation arg0) { }
        };
        mAnimation.setAnimationListener(animationListener);
        mView.startAnimation(mAnimation);
    }

}
