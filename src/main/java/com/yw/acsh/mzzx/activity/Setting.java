package com.yw.acsh.mzzx.activity;

import android.app.Activity;

// A screen of the larger app that is not part of this source.
public class Setting extends Activity {
}
