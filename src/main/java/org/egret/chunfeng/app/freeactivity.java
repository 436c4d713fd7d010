/*
 * An Activity that adds nothing beyond the default onCreate.
 */
package org.egret.chunfeng.app;

import android.app.Activity;
import android.os.Bundle;

public class freeactivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
