/*
 * Shows the splash image, runs one transition animation over the root layout, and opens the
 * devices page when the animation ends. It finishes itself either at that point or on its first
 * pause.
 */
package com.fennolor.central.x7.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityGraphics;

/**
 * Tablet splash: plays the splash animation once, then opens the tablet devices page.
 */
public class SplashScreenActivity extends Activity {

    private Animation mAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
        // The image is loaded by the name splash_bg_mobile through CtUtilityGraphics, not taken
        // from the layout.
        CtUtilityGraphics.setImageViewImage("splash_bg_mobile", splashImage.getContext(), splashImage, null);

        final View view = findViewById(R.id.layout_root);
        mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_screen_transition);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                // Removing the listener makes sure the end callback cannot run again for this
                // animation.
                mAnimation.setAnimationListener(null);
                // isFinishing is already true if onPause has called finish. A splash left before
                // the animation ended therefore does not open the devices page.
                if (!isFinishing()) {
                    BasicTabletActivity.showDevicesPage(SplashScreenActivity.this);
                    finish();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationStart(Animation animation) { }
        });
        view.startAnimation(mAnimation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause ends the splash, so it is never resumed.
        finish();
    }
}
