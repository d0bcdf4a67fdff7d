/*
 * Shows a join-complete screen whose Done button finishes the activity.
 */
package co.velvovex.klassroom.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.velvovex.klassroom.R;

public class CompleteJoinActivity extends BaseActivity {

    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_join);

        btnDone = (Button) findViewById(R.id.btn_completejoin_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Applied right after finish() so the screen leaves with the slide-up animation
                // instead of the default transition.
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });
    }
}
