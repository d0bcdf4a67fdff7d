/*
 * Shows a dismissible presale card for a class's book and routes the user's choices onward.
 * Constructors inflate the layout and look up the child views. initWithKlass must then be called
 * to pick role-specific texts and attach the click handlers. Tapping the close icon opens a
 * remind-me list, and the chosen option reaches the OnCloseListener as a day count. The open
 * button starts the onboarding activity for the class, reading the klass stored by initWithKlass.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassbook.onboarding.KRBookOnboardingActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;

public class KRKlassbookPresaleView extends RelativeLayout {
    private KRKlass klass;
    private CardView llKlassbookPresaleContainer;

    /**
     * Receives the day count chosen in the remind list; it may stay null, in which case choices
     * are dropped.
     */
    private OnCloseListener onCloseListener;

    private TextView txtTitle;
    private TextView txtSubtitle;
    private TextView txtMessage;
    private Button btnPresaleOpen;

    private KRColorImageView imgClosePresale;

    public KRKlassbookPresaleView(Context context) {
        super(context);
        init();
    }

    public KRKlassbookPresaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRKlassbookPresaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRKlassbookPresaleView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all constructors, so every creation path inflates the layout into this view and
     * caches the child views before any setter runs.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.klassbook_presale_view, this);

        llKlassbookPresaleContainer = findViewById(R.id.ll_klassbook_presale_container);
        txtTitle = findViewById(R.id.txt_title);
        txtSubtitle = findViewById(R.id.txtSubtitle);
        txtMessage = findViewById(R.id.txtMessage);
        btnPresaleOpen = findViewById(R.id.btn_presale_open);
        imgClosePresale = findViewById(R.id.img_close_presale);

    }

    /**
     * Must be called before the buttons do anything, since their listeners are attached only here;
     * calling it again replaces the klass and reattaches the listeners.
     */
    public void initWithKlass(KRKlass klass) {
        this.klass = klass;
        initPresalePoster();
    }

    private void initPresalePoster() {
        // Administrators and teachers get one set of title, subtitle and message strings; every
        // other member gets the parent variants.
        if (klass.getMember().isAdministration() || klass.getMember().isTeacher()) {
            txtTitle.setText(getContext().getString(R.string.kbi_print));
            txtSubtitle.setText(getContext().getString(R.string.kbi_turn));
            txtMessage.setText(getContext().getString(R.string.kbi_coming_spring));

        } else {
            txtTitle.setText(getContext().getString(R.string.kbi_print_parent));
            txtSubtitle.setText(getContext().getString(R.string.kbi_turn_parent));
            txtMessage.setText(getContext().getString(R.string.kbi_coming_spring_parent));
        }

        imgClosePresale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        btnPresaleOpen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPresaleWebView();
            }
        });
    }

    /**
     * Builds the options in display order; the dialog's item index is later used to look them up
     * in this same list, so the order here decides which action a row triggers.
     */
    private void actionClose() {
        final ArrayList<DialogOptionsItem> options = new ArrayList<>();
        // Tomorrow, next week, next month and never map to 1, 7, 30 and 0 days respectively.
        options.add(new DialogOptionsItem(getContext().getString(R.string.tomorrow_actionsheet_items),
                0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(1);
            }
        }));
        options.add(new DialogOptionsItem(getContext().getString(R.string.next_week_actionsheet_items),
                0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(7);
            }
        }));
        options.add(new DialogOptionsItem(getContext().getString(R.string.next_month_actionsheet_items),
                0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(30);
            }
        }));
        options.add(new DialogOptionsItem(getContext().getString(R.string.never_actionsheet_items),
                0, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                remind(0);
            }
        }));
        // The cancel entry passes R.color.krRed where the others pass 0, and its listener is
        // empty, so choosing it only closes the list.
        options.add(new DialogOptionsItem(getContext().getString(R.string.cancel_actionsheet_items),
                0, R.color.krRed, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
            }
        }));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.remind_me_actionsheet_items));

        builder.setAdapter(new DialogOptionsAdaper(getContext(), options), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the row position in the adapter; for example, 2 selects the next-month
                // entry and leads to remind(30).
                final DialogOptionsItem item = options.get(which);

                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });

        builder.show();

    }

    /**
     * Forwards the chosen day count to the listener, or drops it if none is set.
     */
    private void remind(int days) {
        if (onCloseListener != null) {
            onCloseListener.onClose(days);
        }
    }

    /**
     * Opens the onboarding activity for this class, so klass must already be set by initWithKlass.
     * The cast below requires the view's context to be an Activity, so the slide-up transition can
     * be applied.
     */
    private void openPresaleWebView() {
        Intent intent = new Intent(getContext(), KRBookOnboardingActivity.class);
        intent.putExtra("navigation_root", "kb_onboarding");
        intent.putExtra("klassID", klass.getId());
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public interface OnCloseListener {
        public void onClose(int days);
    }

}
