/*
 * Wraps a platform SearchView with a tappable hint label and forwards the query to one outside
 * listener, delaying that forward while the user types. Text edits of at least the minimum length
 * restart a timer, and the query is forwarded only when it runs out. Submitting, closing or
 * tapping the search icon forwards at once, unless a timed forward is still pending. Every forward
 * goes through the outside listener's onQueryTextChange with the full current query.
 */
package co.velvovex.klassroom.views.search_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

public class KRSearchView extends ConstraintLayout {

    private SearchView svSearch;
    private KRTitleTextView txtSearchHint;

    private SearchView.OnQueryTextListener onQueryTextListener;

    /**
     * Delay in milliseconds, read each time a text change schedules the timer, so setTypingTimeout
     * affects only changes made after it.
     */
    private int TYPING_TIMEOUT = 1000;
    private int SEARCH_CHAR_COUNT = 3;

    /**
     * True while a timed forward is pending. It blocks performSearch and the forward on a
     * search-icon tap.
     */
    private boolean isTyping;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * timeout runnable runs on that thread.
     */
    private final Handler timeoutHandler = new Handler();

    public KRSearchView(Context context) {
        super(context);
        init(context, null);
    }

    public KRSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_search, this);

        txtSearchHint = findViewById(R.id.txtSearchHint);
        svSearch = findViewById(R.id.searchView);

        // The click listener is attached in a posted runnable, after init returns, and it expands
        // the SearchView.
        svSearch.post(() -> {
            svSearch.setOnClickListener(view1 -> {
                svSearch.setIconified(false);
            });
        });

        // Tapping the hint label fires the SearchView's own click listener.
        txtSearchHint.setOnClickListener(view1 -> {
            svSearch.performClick();
        });

        svSearch.setOnSearchClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSearchHint.setVisibility(GONE);

                // signal a change in the query text when not currently typing
                if (!isTyping)
                    if (onQueryTextListener != null)
                        onQueryTextListener.onQueryTextChange(svSearch.getQuery().toString());
            }
        });

        svSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false below lets SearchView do its default close handling after the
                // hint is shown again and the query is forwarded.
                txtSearchHint.setVisibility(VISIBLE);
                isTyping = false;

                performSearch();

                return false;
            }
        });

        Runnable typingTimeout = new Runnable() {
            @Override
            public void run() {
                isTyping = false;
                performSearch();
            }
        };

        svSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                isTyping = false;
                performSearch();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every edit cancels the pending forward. With a 1000 ms timeout, typing "abc" and
                // then "abcd" 500 ms later forwards only "abcd", at about 1500 ms.
                timeoutHandler.removeCallbacks(typingTimeout);

                if (s.length() >= SEARCH_CHAR_COUNT) {
                    isTyping = true;
                    timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);
                } else {
                    // Clears the flag but forwards nothing, so text shorter than the minimum
                    // reaches the listener only on submit, close or an icon tap.
                    isTyping = false;
                }

                return false;
            }
        });
    }

    private void performSearch() {
        // Skips the forward while a timer is pending, so that pending forward stays the one that
        // delivers the query.
        if (!isTyping) {
            if (onQueryTextListener != null) {
                onQueryTextListener.onQueryTextChange(svSearch.getQuery().toString());
            }
        }
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
    }

    public void setSearchHint(@StringRes int hint) {
        txtSearchHint.setText(hint);
    }

    public void setSearchHint(String hint) {
        txtSearchHint.setText(hint);
    }

    public void setQueryHint(@StringRes int hint) {
        svSearch.setQueryHint(getContext().getString(hint));
    }

    public void setQueryHint(String hint) {
        svSearch.setQueryHint(hint);
    }

    public void setBackground(@DrawableRes int resource) {
        svSearch.setBackgroundResource(resource);
    }

    @Override
    public void setBackground(Drawable background) {
        // svSearch is still null if this runs before init has assigned it, so the background then
        // goes to the layout itself.
        if (svSearch == null) {
            super.setBackground(background);
            return;
        }
        svSearch.setBackground(background);
    }

    public void setQueryBackground(@DrawableRes int resource) {
    }

    public SearchView getSearchView() {
        return svSearch;
    }

    public void setSearchHintAlpha(float alpha) {
        txtSearchHint.setAlpha(alpha);
    }

    public void setIconified(boolean iconify) {
        svSearch.setIconified(iconify);
    }

    public void setTypingTimeout(int milliseconds) {
        TYPING_TIMEOUT = milliseconds;
    }

    public void setMinCharToSearch(int charCount) {
        SEARCH_CHAR_COUNT = charCount;
    }
}
