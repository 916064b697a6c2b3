/*
 * Stand-in for the third-party "Open YouTube player" activity (com.keyes.youtube), which no
 * registry serves. It takes the intent the resources page builds (data "ytv://<video id>", the
 * "com.keyes.video.msg.*" string extras and "BUNDLE_PARAM_ORIENTATION") and shows the video id
 * and those messages. It plays nothing: a video renderer is not rebuilt here.
 */
package com.keyes.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

    private static final String MSG_INIT = "com.keyes.video.msg.init";
    private static final String MSG_DETECT = "com.keyes.video.msg.detect";
    private static final String MSG_TOKEN = "com.keyes.video.msg.token";
    private static final String MSG_LO_BAND = "com.keyes.video.msg.loband";
    private static final String MSG_HI_BAND = "com.keyes.video.msg.hiband";
    private static final String MSG_ERROR_TITLE = "com.keyes.video.msg.error.title";
    private static final String MSG_ERROR_MSG = "com.keyes.video.msg.error.msg";
    private static final String BUNDLE_PARAM_ORIENTATION = "BUNDLE_PARAM_ORIENTATION";

    private String mVideoId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // "ytv://abc123" gives the id "abc123"
        if (data != null && "ytv".equals(data.getScheme())) {
            mVideoId = data.getHost();
        }
        if (mVideoId == null || mVideoId.length() == 0) {
            showText(intent.getStringExtra(MSG_ERROR_TITLE) + ": " + intent.getStringExtra(MSG_ERROR_MSG));
            return;
        }
        StringBuilder text = new StringBuilder("Video: ").append(mVideoId);
        text.append("\nOrientation: ").append(intent.getIntExtra(BUNDLE_PARAM_ORIENTATION, 0));
        for (String key : new String[] { MSG_INIT, MSG_DETECT, MSG_TOKEN, MSG_LO_BAND, MSG_HI_BAND }) {
            String msg = intent.getStringExtra(key);
            if (msg != null) {
                text.append('\n').append(msg);
            }
        }
        showText(text.toString());
    }

    private void showText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
