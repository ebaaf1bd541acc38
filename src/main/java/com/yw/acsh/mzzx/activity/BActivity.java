package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.os.Bundle;

import com.yw.util.Application;

/**
 * Base of the screens that Application.exit() finishes.
 */
public class BActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Application) getApplication()).addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ((Application) getApplication()).removeActivity(this);
        super.onDestroy();
    }
}
