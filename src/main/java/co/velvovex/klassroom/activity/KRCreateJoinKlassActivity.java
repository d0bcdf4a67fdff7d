/*
 * Offers a first-step choice between creating a klass and joining one with a class key. Tapping
 * either card starts the matching activity with a right-slide transition and finishes this one, so
 * going back from the next screen does not return here. The close button finishes with a slide-up
 * exit instead. initUI binds the views and click listeners, then builds each card's description by
 * joining two strings with a space and styling the first phrase bold and black.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.createklass.KRCreateKlassInfoActivity;
import co.velvovex.klassroom.activity.joinklass.KRJoinKlassInfoActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

public class KRCreateJoinKlassActivity extends BaseActivity {

    RelativeLayout viewJoin;
    RelativeLayout viewCreate;
    LinearLayout orSeparator;

    TextView txtCreate;
    TextView txtJoin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_join_klass);

        initVariable();
        initUI();
    }

    public void initUI() {

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.my_first_steps);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {

                goBack();

            }
        });

        viewJoin = (RelativeLayout) findViewById(R.id.viewJoin);
        viewCreate = (RelativeLayout) findViewById(R.id.viewCreate);
        orSeparator = (LinearLayout) findViewById(R.id.orSeparator);

        txtCreate = (TextView) findViewById(R.id.txtCreate);
        txtJoin = (TextView) findViewById(R.id.txtJoin);

        viewCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                createClass();

            }
        });

        viewJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                joinClass();

            }
        });

        int IRLocation[] = new int[2];

        viewJoin.getLocationInWindow(IRLocation);

        int loc[] = new int[2];
        viewJoin.getLocationInWindow(loc);

        makeDescriptionStyling();
    }

    public void createClass() {

        startActivity(new Intent(KRCreateJoinKlassActivity.this, KRCreateKlassInfoActivity.class));
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        // Finishing after the start removes this screen from the back stack.
        KRCreateJoinKlassActivity.this.finish();

    }

    public void joinClass() {

        Intent intent = new Intent(KRCreateJoinKlassActivity.this, KRJoinKlassInfoActivity.class);
        // The join path marks its launch with navigation_root set to "join"; the create path sends
        // no extra.
        intent.putExtra("navigation_root", "join");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
        KRCreateJoinKlassActivity.this.finish();

    }

    public void initVariable() {

    }

    private void makeDescriptionStyling() {
        // The two phrases are joined with one space, for example "X" and "Y" give "X Y". Only the
        // first phrase is then styled bold and black, leaving the rest in the view's default look.
        String descCreate = TextUtils.join(" ", new String[] { getString(R.string.i_whish_to_create_a_klass), getString(R.string.and_invite_some_members) });
        SpannableString descCreateStyled = new SpannableString(descCreate);
        descCreateStyled = TextUtil.styleText(descCreateStyled, getString(R.string.i_whish_to_create_a_klass), Typeface.BOLD, ContextCompat.getColor(this, R.color.black), 0);
        txtCreate.setText(descCreateStyled);

        // Same construction for the join card, with the class-key phrase emphasised.
        String descJoin = TextUtils.join(" ", new String[] { getString(R.string.i_received_a_class_key), getString(R.string.and_i_wish_to_join_klass) });
        SpannableString descJoinStyled = new SpannableString(descJoin);
        descJoinStyled = TextUtil.styleText(descJoinStyled, getString(R.string.i_received_a_class_key), Typeface.BOLD, ContextCompat.getColor(this, R.color.black), 0);
        txtJoin.setText(descJoinStyled);
    }

    private  void goBack( ) {

        KRCreateJoinKlassActivity.this.finish();
        // Called right after finish so that the exit uses the slide-up animation with no enter
        // animation.
        KRCreateJoinKlassActivity.this.overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }
}
