/*
 * Binds one row of a klassbook page list, showing either a single page or a two-page spread in
 * pvPage1 and pvPage2. In single-page mode it also shows an action bar whose title depends on the
 * page type. The bar's delete and edit-students buttons appear only when the data manager
 * service's checks pass for the first page. Delete asks for confirmation before calling
 * removePage. Edit-students opens a separate activity with the book and klass IDs.
 */
package co.velvovex.klassroom.views.klassbook.viewholder;

import android.content.Intent;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.KREditStudentsActivity;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.klassbook.KRPageView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import java.util.ArrayList;

public class KRPageViewHolder extends RecyclerView.ViewHolder {

    private KRPageView pvPage1;
    private KRPageView pvPage2;
    private ConstraintLayout clPageActions;
    private KRTextView txtPageTitle;
    private CardView cvDeleteButton;
    private CardView cvEditStudents;

    private KRPage page;
    private KRBook book;
    private String bookID;
    private String klassID;

    private KRBookOptions bookOptions;


    public KRPageViewHolder(View itemView) {
        super(itemView);
        this.pvPage1 = itemView.findViewById(R.id.pvPage1);
        this.pvPage2 = itemView.findViewById(R.id.pvPage2);
        this.clPageActions = itemView.findViewById(R.id.clPageActions);
        this.txtPageTitle = itemView.findViewById(R.id.txtPageTitle);
        this.cvDeleteButton = itemView.findViewById(R.id.cvDeleteButton);
        this.cvEditStudents = itemView.findViewById(R.id.cvEditStudents);
    }

    /**
     * Called on every bind. A null page2 hides the second view, so a recycled holder that showed a
     * spread collapses back to one page.
     */
    public void initPage(KRPage page1, KRPage page2, int pageIndex1, int pageIndex2, KRBook book, KRBook.BookRuntime bookRuntime, KRBookOptions bookOptions) {
        this.page = page1;
        this.bookID = book.getBookID();
        this.klassID = book.getKlassID();

        this.bookOptions = bookOptions;

        pvPage1.setPage(page1, book, bookRuntime, bookOptions, pageIndex1);
        if (page2 != null) {
            pvPage2.setVisibility(View.VISIBLE);
            pvPage2.setPage(page2, book, bookRuntime, bookOptions, pageIndex2);
        }
        else pvPage2.setVisibility(View.GONE);

        // Set up only in single-page mode and only if this layout contains the bar. The listeners
        // are reattached on each bind so they act on the page currently bound.
        if (bookOptions.isSinglePageMode() && clPageActions != null) {
            clPageActions.setVisibility(View.VISIBLE);
            cvDeleteButton.setOnClickListener(v -> deleteButtonClicked());
            cvEditStudents.setOnClickListener(v -> editButtonClicked());

            updateEditStudentsButtonVisibility();
            updateDeleteButtonVisibility();

            switch (this.page.getType()) {
                case COVER_FRONT:
                    txtPageTitle.setText(this.itemView.getContext().getString(R.string.str_kb_front_cover));
                    break;
                case COVER_BACK:
                    txtPageTitle.setText(this.itemView.getContext().getString(R.string.str_kb_back_cover));
                    break;
                case BLANK_FOREVER:
                    txtPageTitle.setText(this.itemView.getContext().getString(R.string.lbl_kb_page_empty));
                    break;
                default:
                    // Other pages are labelled two below their index; e.g. pageIndex1 5 shows as
                    // page 3.
                    txtPageTitle.setText(this.itemView.getContext().getString(R.string.lbl_kb_page_value, pageIndex1-2));
            }
        }
    }

    private void editButtonClicked() {
        // The item's context must be a BaseActivity so the slide-up transition can be applied
        // after the start.
        Intent intent = new Intent(itemView.getContext(), KREditStudentsActivity.class);
        intent.putExtra("bookID", bookID);
        intent.putExtra("klassID", klassID);
        itemView.getContext().startActivity(intent);
        ((BaseActivity)this.itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }


    private void deleteButtonClicked() {
        ArrayList<DialogButton> buttons = new ArrayList<>();
        // Only Yes acts: it removes the bound page through the data manager service, passing true
        // as the second argument. No has no action.
        buttons.add(new DialogButton(itemView.getContext().getText(R.string.str_label_yes), false, v -> bookOptions.getDataManagerService().removePage(page, true)));
        buttons.add(new DialogButton(itemView.getContext().getText(R.string.str_label_no), true, null));

        new CustomAlertDialog.Builder(this.itemView.getContext())
                .setTitle(R.string.app_name)
                .setDescription(this.itemView.getContext().getString(R.string.str_kb_sure_to_delete_page))
                .setButtonsVertical(buttons)
                .setCancelable(true)
                .show();
    }

    private void updateDeleteButtonVisibility() {
        // Hides first and shows only when isPageWillRemove returns true, so a recycled holder
        // never keeps a stale visible button.
        cvDeleteButton.setVisibility(View.GONE);
        if (bookOptions != null && bookOptions.getDataManagerService() != null && bookOptions.getDataManagerService().isPageWillRemove(page)) cvDeleteButton.setVisibility(View.VISIBLE);
    }

    private void updateEditStudentsButtonVisibility() {
        // Same reset-then-show pattern, keyed on isStudentPage for the bound page.
        cvEditStudents.setVisibility(View.GONE);
        if (bookOptions != null && bookOptions.getDataManagerService() != null && bookOptions.getDataManagerService().isStudentPage(page)) cvEditStudents.setVisibility(View.VISIBLE);
    }

}
