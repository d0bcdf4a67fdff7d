/*
 * Shows a completion screen whose Done button finishes the activity with a slide-back animation.
 * The congratulation text depends on whether KRClient has a signed-in user. It then goes through
 * TextUtil.strongify with the purple color before it is displayed.
 */
package co.velvovex.klassroom.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.widget.Button;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.text_view.KRTextView;

public class CompleteClassActivity extends BaseActivity {

    private KRTextView congratulationsTextView;
    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complete_class);

        btnDone = (Button) findViewById(R.id.btn_completeclass_done);
        btnDone.setOnClickListener(view -> {
            finish();
            // Called right after finish() so the exit uses these slide animations instead of the
            // default transition.
            overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
        });

        congratulationsTextView = (KRTextView)findViewById(R.id.congratulations_textView);
        KRUser user = KRClient.getInstance().getUser();
        String congratulationText = getString(R.string.str_label_congratulation);
        if(user != null)   // greet by first name only when a user is signed in
        {
            // The user's first name is the format argument of this string; with no user the plain
            // message above stays.
            congratulationText = getString(R.string.str_label_congratulation_user_name, user.getFirstName());
        }
        SpannableString ss = TextUtil.strongify(congratulationText, R.color.krPurple, true);
        congratulationsTextView.setText(ss);
    }
}
