/*
 * Routes a klasswork link to the details screen. It forwards the klass, klasswork and comment IDs
 * plus this screen's navigationName, picking the phone activity when ScreenConfig.isPhone is true
 * and the tablet activity otherwise; it sets no layout of its own.
 */
package co.velvovex.klassroom.activity.klasswork;

import android.content.Intent;
import android.os.Bundle;

import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.util.ScreenConfig;

public class KRKlassworkBridgeActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when BaseActivity's onCreate
        // runs.
        this.showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        String strKlassID = getIntent().getStringExtra("klassID");
        String strKlassworkID = getIntent().getStringExtra("klassworkID");

        // commentID may be absent; the null is passed on unchanged in either branch.
        String commentID = getIntent().getStringExtra("commentID");
        if (ScreenConfig.isPhone(KRKlassworkBridgeActivity.this)) {
            Intent i = new Intent(KRKlassworkBridgeActivity.this, KRKlassworkDetailsActivity.class);
            i.putExtra("klassID", strKlassID);
            i.putExtra("klassworkID", strKlassworkID);
            i.putExtra("commentID", commentID);
            i.putExtra("navigation", navigationName);
            startActivity(i);
        } else {
            Intent i = new Intent(KRKlassworkBridgeActivity.this, KRKlassworkDetailsTabletActivity.class);
            i.putExtra("klassID", strKlassID);
            i.putExtra("klassworkID", strKlassworkID);
            i.putExtra("commentID", commentID);
            i.putExtra("navigation", navigationName);
            startActivity(i);
        }
    }

}
