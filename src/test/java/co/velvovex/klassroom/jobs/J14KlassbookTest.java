package co.velvovex.klassroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import co.velvovex.klassroom.App;
import co.velvovex.klassroom.ServedByStandIn;
import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookCreatePostActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditTextActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditingActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookPreviewActivity;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderReviewActivity;
import co.velvovex.klassroom.activity.klassbook.KRProductDetailActivity;
import co.velvovex.klassroom.activity.klassbook.KROrderTeacherShareActivity;
import co.velvovex.klassroom.activity.klassbook.devilery_address.KRAddAddressActivity;
import co.velvovex.klassroom.activity.klassbook.KRShareCongratulationsActivity;
import co.velvovex.klassroom.fragment.klassbook.create.KRDeselectPicturesFragment;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.fragment.klassbook.create.KRGeneratingBookFragment;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookPurchaseState;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRelationship;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TabIndex;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;
import co.velvovex.klassroom.views.klassbook.KRElementView;
import co.velvovex.klassroom.views.navigation.KRBottomNavigationView;
import co.velvovex.klassroom.views.switches.KRLabeledCheckBoxView;

/** J14: a teacher makes a klassbook from the klass's photos, edits its title, orders it (unpaid), shares it with the klass, finds it among the books to order and downloads its PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class J14KlassbookTest extends ServedByStandIn {

    @Test
    public void teacherMakesAndEditsABookFromTheKlassPhotos() throws Exception {
        App.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        App.nextStarted();
        App.signUp("33611140001", "Grace", "Hopper");
        String klassId = App.newKlass("CM2 Hopper");
        // a parent asks to join with her child; the teacher lets them in once the book is made (before sharing it)
        String teacher = KRClient.getInstance().getAuthToken();
        String klassKey = KRClient.getInstance().getKlasses().get(klassId).getKey();
        App.signUp("33611140002", "Ada", "Lovelace");
        KRStudent byron = new KRStudent();
        byron.setFirstName("Byron");
        byron.setLastName("Lovelace");
        byron.setRelationship(KRRelationship.mother);
        KRStudent child = App.call(h -> KRClient.getInstance().getUser().saveStudent(byron, h));
        KRJoinRequest asked = new KRJoinRequest();
        asked.setKlassKey(klassKey);
        asked.setType(KRMemberType.parentrelative);
        asked.setPosition("");
        asked.getStudents().add(child.getId());
        App.call(asked::send);
        KRJoinRequest joining = KRClient.getInstance().getRequests().values().iterator().next();
        App.signIn(teacher);
        // the klass's two photos (J5), and a copy of one that the generating step offers to leave out
        post(klassId, "Our trip to the museum", "museum-1.jpg", "museum-2.jpg");
        post(klassId, "Sports day", "museum-1-copy.jpg");

        HomeActivity home = App.home();
        KRBottomNavigationView tabs = home.findViewById(R.id.bottomNavigationView);
        tabs.menuItems.getChildAt(3).performClick();
        App.waitFor("the klassbook tab", () -> true);
        View klassbooks = home.getSupportFragmentManager().findFragmentByTag(TabIndex.TAB_KLASSBOOK.toString()).getView();
        // the first format that the discover page offers, in detail (a tall screen pages through the discover pages)
        androidx.viewpager2.widget.ViewPager2 discover = klassbooks.findViewById(R.id.vpDiscover);
        discover.setCurrentItem(2, false);
        RecyclerView[] offers = new RecyclerView[1];
        passing("the offers", () -> {
            ViewGroup pager = discover.findViewById(R.id.vpOffers);
            return pager != null && (offers[0] = (RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0) != null;
        });
        offers[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        KRProductDetailActivity product = App.open(App.nextStarted());
        assertTrue(App.texts(product).toString(), App.texts(product).containsAll(List.of("Hard cover", "24 - 100 pages")));
        product.findViewById(R.id.navigationheader_btnBack).performClick();
        klassbooks.findViewById(R.id.navigationheader_btnAction).performClick();
        KRCreateNewBookActivity create = App.open(App.nextStarted());
        passing("the photos looked at", () -> create.getSupportFragmentManager().findFragmentById(R.id.lay_createchat_container) instanceof KRDeselectPicturesFragment);
        RecyclerView unwanted = create.findViewById(R.id.recyclerViewPhotos);
        assertEquals("a heading and the copy", 2, unwanted.getAdapter().getItemCount());
        App.tap(create.getWindow().getDecorView(), "Next");
        Intent next = App.nextStarted();
        assertEquals(KRBookEditingActivity.class.getName(), next.getComponent().getClassName());

        // the editing screen moves a hand over the book until it is scrolled: its frames run only as time passes
        ShadowChoreographer.setPaused(true);
        KRBookEditingActivity editing = Robolectric.buildActivity(KRBookEditingActivity.class, next).setup().get();
        passing("the book's pages", () -> find(editing.findViewById(R.id.rvBook), "CM2 Hopper") != null);
        RecyclerView pages = editing.findViewById(R.id.rvBook);
        assertEquals("the cover, a page with the two photos, the back cover", 3, pages.getAdapter().getItemCount());
        // the title on the cover: the page zooms onto it and its options come up
        App.tap(pages, "CM2 Hopper");
        passing("the text's options", () -> editing.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && editing.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        Fragment options = editing.getSupportFragmentManager().findFragmentByTag("dialog");
        options.getView().findViewById(R.id.flEditText).performClick();
        KRBookEditTextActivity text = App.open(App.nextStarted());
        EditText editor = (EditText) ((ViewGroup) text.findViewById(R.id.createPost_txtMessage)).getChildAt(0);
        assertEquals("CM2 Hopper", editor.getText().toString());
        // an empty text can't be taken
        editor.setText("");
        assertFalse(text.findViewById(R.id.navigationheader_lblAction).isEnabled());
        editor.setText("Our year in CM2");
        assertTrue(text.findViewById(R.id.navigationheader_lblAction).isEnabled());
        App.tap(text.getWindow().getDecorView(), "Done");
        assertTrue(text.isFinishing());
        Fragment[] again = new Fragment[1];
        passing("the text's options again", () -> (again[0] = editing.getSupportFragmentManager().findFragmentByTag("dialog")) != options
                && again[0] != null && again[0].getView() != null);
        KRBook kept = KRBookManager.getInstance().getBooksList().get(editing.getBookID());
        java.util.Date savedAt = kept.getUpdatedAt();
        again[0].getView().findViewById(R.id.flSave).performClick();
        passing("the new title on the cover", () -> find(pages, "Our year in CM2") != null);
        // the title's save answered first: its answer puts the saved book back into the editor, over a change made meanwhile
        passing("the title saved", () -> !java.util.Objects.equals(savedAt, kept.getUpdatedAt()));
        // Page 1 (portrait): a photo's content deleted and a text put in its place, a klass photo chosen for the other cell; one undo
        passing("Page 1", () -> {
            laidOut(pages);
            return pages.findViewHolderForAdapterPosition(1) != null;
        });
        assertEquals("Page 1", ((TextView) pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtPageTitle)).getText().toString());
        lastSheet = editing.getSupportFragmentManager().findFragmentByTag("dialog");
        cell(pages, 0).performClick();
        sheet(editing).findViewById(R.id.flDelete).performClick();
        App.tap(App.dialog(), "Delete content");
        passing("the empty cell", () -> cell(pages, 0).element.getType() == KRElementType.BLANK);
        cell(pages, 0).performClick();
        sheet(editing).findViewById(R.id.flPutText).performClick();
        passing("the text cell", () -> cell(pages, 0).element.getType() == KRElementType.TEXT);
        cell(pages, 0).performClick();
        sheet(editing).findViewById(R.id.flEditText).performClick();
        KRBookEditTextActivity words = App.open(App.nextStarted());
        ((EditText) ((ViewGroup) words.findViewById(R.id.createPost_txtMessage)).getChildAt(0)).setText("At the museum");
        App.tap(words.getWindow().getDecorView(), "Done");
        sheet(editing).findViewById(R.id.flSave).performClick();
        passing("the text on Page 1", () -> find(cell(pages, 0), "At the museum") != null);
        String photo = photo(cell(pages, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cell(pages, 1).performClick();
        sheet(editing).findViewById(R.id.flChoosePhoto).performClick();
        passing("the klass's photos", () -> {
            Fragment photos = editing.getSupportFragmentManager().findFragmentByTag("bookElement");
            RecyclerView grid = photos == null || photos.getView() == null ? null : photos.getView().findViewById(R.id.recyclerViewPhotos);
            if (grid == null || grid.getAdapter() == null || grid.getAdapter().getItemCount() < 3) return false;
            laidOut(grid);
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            return true;
        });
        passing("the other photo on Page 1", () -> !photo.equals(photo(cell(pages, 1))));
        editing.findViewById(R.id.imgUndo).performClick();
        passing("the photo back", () -> photo.equals(photo(cell(pages, 1))));
        // the layouts that an empty page's "Browse layouts" asks for: the sheet is closed before they come, and no error shows then
        int toasts = ShadowToast.shownToastCount();
        synchronized (App.server) {
            HashMap<String, Object> emptyPage = new HashMap<>();
            emptyPage.put("pageIndex", 1);
            KRBookManager.getInstance().triggerEvent(KRBookEvent.open_select_layouts, emptyPage);
            passing("the layouts' sheet", () -> editing.getSupportFragmentManager().findFragmentByTag("new bottom sheet dialog") != null);
            ((DialogFragment) editing.getSupportFragmentManager().findFragmentByTag("new bottom sheet dialog")).getDialog().cancel();
            passing("the sheet closed", () -> editing.getSupportFragmentManager().findFragmentByTag("new bottom sheet dialog") == null);
        }
        passing("the layouts", () -> !KRBookManager.getInstance().getLayoutList().isEmpty());
        assertEquals(ShadowToast.getTextOfLatestToast(), toasts, ShadowToast.shownToastCount());

        // ordered by the teacher: no address for a printed book is refused; the digital one comes to the payment, which never succeeds
        editing.findViewById(R.id.clDoneButton).performClick();
        passing("the choice to share or order", () -> App.dialogTexts().contains("Order myself"));
        App.tap(App.dialog(), "Order myself");
        KROrderReviewActivity review = App.open(App.nextStarted());
        RecyclerView formats = review.findViewById(R.id.rvBookFormats);
        passing("the formats", () -> {
            laidOut(formats);
            return find(formats, "Digital klassbook") != null;
        });
        review.findViewById(R.id.btnProceed).performClick();
        assertTrue(App.dialogTexts().toString(), App.dialogTexts().contains("Please enter a delivery address."));
        // a delivery address, refused while a required field (the city) is empty
        review.findViewById(R.id.clAddAddress).performClick();
        Intent addressAsked = App.nextStarted();
        KRAddAddressActivity address = App.open(addressAsked);
        passing("the address form", () -> App.texts(address).contains("France"));
        String[] fields = {"Grace", "Hopper", "12 rue de la Paix", "75002", "Paris"};
        int[] ids = {R.id.fledtFirstName, R.id.fledtLastName, R.id.fledtStreetAddress, R.id.fledtPostalCode, R.id.fledtCity};
        for (int i = 0; i < 4; i++) ((KRFloatLabeledEditText) address.findViewById(ids[i])).setText(fields[i]);
        assertFalse(address.findViewById(R.id.navigationheader_lblAction).isEnabled());
        // back from the half-filled new address asks before dropping it; the teacher keeps editing
        address.findViewById(R.id.navigationheader_btnBack).performClick();
        assertTrue(App.dialogTexts().toString(), App.dialogTexts().containsAll(List.of("Leave without saving?", "Keep editing")));
        App.tap(App.dialog(), "Keep editing");
        assertFalse(address.isFinishing());
        ((KRFloatLabeledEditText) address.findViewById(ids[4])).setText(fields[4]);
        App.tap(address.getWindow().getDecorView(), "Save");
        passing("the address saved", address::isFinishing);
        shadowOf(review).receiveResult(addressAsked, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        passing("the address on the order", () -> {
            laidOut(formats);
            return App.texts(review).toString().contains("12 rue de la Paix");
        });
        App.tap(formats, "Digital klassbook");
        review.findViewById(R.id.btnProceed).performClick();
        passing("the payment form", () -> review.getSupportFragmentManager().findFragmentByTag("BookPayForm") != null
                && review.getSupportFragmentManager().findFragmentByTag("BookPayForm").getView() != null);
        View payForm = review.getSupportFragmentManager().findFragmentByTag("BookPayForm").getView();
        payForm.findViewById(R.id.btnRegister).performClick();
        View confirm = App.dialog();
        App.tap(confirm, "OK");
        assertTrue(App.dialogTexts().toString(), App.dialogTexts().contains("Please approve the PDF preview of your book."));
        for (View box : boxes(confirm, new ArrayList<>())) ((KRLabeledCheckBoxView) box).setSwitchChecked(true);
        passing("the payment customer", () -> com.stripe.android.CustomerSession.getInstance().getCachedCustomer() != null);
        App.tap(confirm, "OK");
        KRBook[] ordered = new KRBook[1];
        passing("the order", () -> {
            KRBookManager.getInstance().fetchOneKlassbook(editing.getIntent().getStringExtra("bookID"), new KRApiHandler<KRBook>() {
                @Override
                public void onSuccess(KRBook book) {
                    ordered[0] = book;
                }
            });
            return ordered[0] != null && ordered[0].getPurchases().size() == 1;
        });
        // no card was taken: the form stays, nothing is confirmed and the book is not purchased
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(payForm.isShown());
        assertFalse(ordered[0].isPurchased());
        assertEquals(KRBookPurchaseState.REQUESTED, ordered[0].getPurchases().values().iterator().next().getState());

        // then shared with the parents (the parent and her child let in first): the share screen, the post for the klass, the congratulations, then the klass's timeline
        App.call(joining::accept);
        editing.findViewById(R.id.clDoneButton).performClick();
        passing("the choice again", () -> App.dialogTexts().contains("Share with parents"));
        // the teacher has the app in French, where prices are written 19,99: the sale price is filled in and passed on
        String language = co.velvovex.klassroom.application.KRApplication.localeManager.getLanguage();
        co.velvovex.klassroom.application.KRApplication.localeManager.setNewLocale(null, "fr");
        App.tap(App.dialog(), "Share with parents");
        KROrderTeacherShareActivity share = App.open(App.nextStarted());
        passing("the share screen", () -> share.findViewById(R.id.btnNext).hasOnClickListeners());
        // the amount to collect from the klass's one child follows the sale price the teacher sets
        KRFloatLabeledEditText salePrice = share.findViewById(R.id.fledtPrice);
        String filledIn = salePrice.getText();
        salePrice.setText("30");
        String collectAt30 = collectNote(share);
        salePrice.setText("40");
        assertNotEquals(collectAt30, collectNote(share));
        salePrice.setText(filledIn);
        share.findViewById(R.id.btnNext).performClick();
        KRBookCreatePostActivity sharePost = App.open(App.nextStarted());
        co.velvovex.klassroom.application.KRApplication.localeManager.setNewLocale(null, language);
        passing("the post's text", () -> sharePost.findViewById(R.id.navigationheader_lblAction).isEnabled());
        App.tap(sharePost.getWindow().getDecorView(), "Send");
        App.tap(App.dialog(), "Yes");
        Intent[] started = new Intent[1];
        passing("the congratulations", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        KRShareCongratulationsActivity congrats = App.open(started[0]);
        passing("the congratulations", () -> App.texts(congrats).contains("Congratulations"));
        congrats.findViewById(R.id.btnNext).performClick();
        Intent timeline = App.nextStarted();
        assertEquals(KRKlassTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(klassId, timeline.getStringExtra("klass_id"));

        editing.findViewById(R.id.navigationheader_btnBack).performClick();
        assertTrue(editing.isFinishing());

        // the books to order (shared, none purchased): the klass's row shows the book under its new title once the app has saved it
        RecyclerView tabsOfBooks = klassbooks.findViewById(R.id.stvTabView).findViewById(R.id.recyclerView);
        passing("the tabs", () -> {
            laidOut(tabsOfBooks);
            return tabsOfBooks.findViewHolderForAdapterPosition(2) != null;
        });
        tabsOfBooks.findViewHolderForAdapterPosition(2).itemView.performClick();
        RecyclerView books = klassbooks.findViewById(R.id.rvProduct);
        passing("the saved book", () -> {
            laidOut(books);
            return find(books, "Our year in CM2") != null;
        });
        List<String> shown = new ArrayList<>();
        texts(books, shown);
        assertTrue(shown.toString(), shown.contains("CM2 Hopper") && shown.contains("3 pages") && shown.contains("Order"));
        // its preview shows the book's spreads, the back cover with the klass's name first
        View row = find(books, "Our year in CM2");
        while (row.getParent() != books) row = (View) row.getParent();
        row.findViewById(R.id.cvView).performClick();
        KRBookPreviewActivity preview = App.open(App.nextStarted());
        passing("the preview's pages", () -> find(preview.findViewById(R.id.bookView), "CM2 Hopper") != null);
        // its PDF from its menu (saved to the downloads): the front cover, Page 1 with its photo and words, the back cover
        java.io.ByteArrayOutputStream pdf = new java.io.ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(
                android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), () -> pdf);
        row.findViewById(R.id.cvOption).performClick();
        App.pick("Download PDF");
        passing("the PDF", () -> pdf.size() > 0);
        String[] printed = pdf.toString(StandardCharsets.ISO_8859_1).split("/Type /Page /");
        assertEquals(4, printed.length);
        assertTrue(printed[1].contains("(Our year in CM2)") && printed[2].contains("(At the museum)") && printed[2].contains("/Im1 ")
                && printed[3].contains("(CM2 Hopper)"));

        // the book saved on another device with no font settings on its texts: the preview shows them in the default font
        String token = KRClient.getInstance().getAuthToken();
        JSONObject content = new JSONObject(App.post("klassbook/book.load", token, "bookID", editing.getBookID()))
                .getJSONObject("book").getJSONObject("content");
        withoutFontSettings(content);
        App.post("klassbook/book.update2", token, "bookID", editing.getBookID(), "content", content.toString());
        row.findViewById(R.id.cvView).performClick();
        KRBookPreviewActivity plain = App.open(App.nextStarted());
        passing("the preview's texts", () -> find(plain.findViewById(R.id.bookView), "CM2 Hopper") != null);

        // with a second klass, a new book starts with the choice of the klass (as a format's "Get started" opens it); the
        // teacher picks CM2 Hopper and closes the screen before the server answers (it answers once she has)
        String ce1 = App.newKlass("CE1 Hopper", J14KlassbookTest::passing);
        boolean[] prepared = new boolean[1];
        KRClient.getInstance().addEventListener((event, data) -> prepared[0] |= event == KREvent.klassbook_updated);
        ActivityController<KRCreateNewBookActivity> closing = App.start(new Intent(RuntimeEnvironment.getApplication(), KRCreateNewBookActivity.class));
        RecyclerView klasses = closing.get().findViewById(R.id.lst_classlist_class);
        passing("the klasses", () -> App.row(klasses, "CE1 Hopper") != null);
        synchronized (App.server) {
            App.row(klasses, "CM2 Hopper").performClick();
            closing.pause().stop().destroy();
        }
        passing("the book prepared", () -> prepared[0]);
        // again, and she leaves the app while the book is prepared: back in it, the book is being prepared
        ActivityController<KRCreateNewBookActivity> picking = App.start(new Intent(RuntimeEnvironment.getApplication(), KRCreateNewBookActivity.class));
        RecyclerView klassesAgain = picking.get().findViewById(R.id.lst_classlist_class);
        passing("the klasses again", () -> App.row(klassesAgain, "CE1 Hopper") != null);
        prepared[0] = false;
        synchronized (App.server) {
            App.row(klassesAgain, "CM2 Hopper").performClick();
            picking.pause().stop().saveInstanceState(new Bundle());
        }
        passing("the book prepared again", () -> prepared[0]);
        picking.restart().resume();
        assertTrue(picking.get().getSupportFragmentManager().findFragmentById(R.id.lay_createchat_container) instanceof KRGeneratingBookFragment);
        // turned sideways and back, the book is still being prepared there, its screen's views those of the window showing it
        Fragment generating = picking.get().getSupportFragmentManager().findFragmentById(R.id.lay_createchat_container);
        Configuration upright = new Configuration(picking.get().getResources().getConfiguration()), sideways = new Configuration(upright);
        sideways.orientation = Configuration.ORIENTATION_LANDSCAPE;
        picking.configurationChange(sideways).configurationChange(upright);
        assertTrue(picking.get().getSupportFragmentManager().findFragmentById(R.id.lay_createchat_container) == generating && generating.getView().getContext() == picking.get());

        // the saved drafts: CM2 Hopper's, and one of a third klass made on another device; there CM2 Hopper's goes to the bin
        // and a book of CE1 Hopper is made: back on the klassbook tab CE1 Hopper's row takes its place, before the third klass's
        String draft = KRBookManager.getInstance().getActiveBooksList().get(0).getId();
        App.post("klassbook/book.create2", token, "klassID", App.newKlass("CP Hopper", J14KlassbookTest::passing));
        tabs.menuItems.getChildAt(0).performClick();
        tabs.menuItems.getChildAt(3).performClick();
        passing("the tabs again", () -> {
            laidOut(tabsOfBooks);
            return tabsOfBooks.findViewHolderForAdapterPosition(1) != null;
        });
        tabsOfBooks.findViewHolderForAdapterPosition(1).itemView.performClick();
        passing("the saved drafts", () -> {
            laidOut(books);
            return find(books, "CM2 Hopper") != null && find(books, "CP Hopper") != null;
        });
        App.post("klassbook/book.remove", token, "bookID", draft);
        App.post("klassbook/book.create2", token, "klassID", ce1);
        tabs.menuItems.getChildAt(0).performClick();
        tabs.menuItems.getChildAt(3).performClick();
        passing("CE1 Hopper's row in place of CM2 Hopper's", () -> {
            laidOut(books);
            return find(books, "CE1 Hopper") != null && find(books, "CM2 Hopper") == null;
        });
    }

    /** The share screen's note of the amount to collect. */
    private static String collectNote(Activity share) {
        for (String text : App.texts(share)) if (text.startsWith("Collect orders up to")) return text;
        throw new AssertionError("no amount to collect on " + App.texts(share));
    }

    private static void withoutFontSettings(Object json) throws Exception {
        if (json instanceof JSONObject) {
            ((JSONObject) json).remove("fontSettings");
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) withoutFontSettings(((JSONObject) json).get(keys.next()));
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) withoutFontSettings(((JSONArray) json).get(i));
        }
    }

    /** Lays the list out at its full height, as when the screen is scrolled along it. */
    private static void laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + list.getMeasuredHeight());
    }

    /** The element views (photos, texts, empty cells) of a page, in their order. */
    private static List<KRElementView> cells(View root, List<KRElementView> out) {
        if (root instanceof KRElementView) out.add((KRElementView) root);
        else if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) cells(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    private static Fragment lastSheet;

    private static String photo(KRElementView cell) {
        return ((KRImageComponent) cell.element.getMedia()).getImageUrl();
    }

    /** Element i (photo, text or empty cell) of Page 1 in the portrait list. */
    private static KRElementView cell(RecyclerView pages, int i) {
        laidOut(pages);
        return cells(pages.findViewHolderForAdapterPosition(1).itemView, new ArrayList<>()).get(i);
    }

    /** The options sheet that comes up next for the element being edited. */
    private static View sheet(KRBookEditingActivity editing) {
        Fragment[] sheet = new Fragment[1];
        passing("the options", () -> (sheet[0] = editing.getSupportFragmentManager().findFragmentByTag("dialog")) != lastSheet
                && sheet[0] != null && sheet[0].getView() != null);
        return (lastSheet = sheet[0]).getView();
    }

    private static List<View> boxes(View root, List<View> out) {
        if (root instanceof KRLabeledCheckBoxView) out.add(root);
        else if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) boxes(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    private static void texts(View root, List<String> out) {
        if (root.getVisibility() != View.VISIBLE) return;
        if (root instanceof TextView) out.add(String.valueOf(((TextView) root).getText()));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), out);
    }

    /** The shown text view with this text (paragraphs of a book's text end in line breaks). */
    private static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A post of the teacher with these photos, through the app's own KRPost.send. */
    private static void post(String klassId, String text, String... photos) throws Exception {
        ArrayList<KRFile> files = new ArrayList<>();
        for (String name : photos) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            KRFile krFile = new KRFile();
            krFile.setFileName(name);
            krFile.setPath(file.getPath());
            krFile.setData(jpeg(name.replace("-copy", "")));
            krFile.setMimeType("image/jpeg");
            files.add(krFile);
        }
        KRPost post = new KRPost();
        post.setKlassID(klassId);
        post.setType(KRPostType.message);
        post.setText(text);
        App.call(h -> post.send(files, h));
    }

    /** A 300 x 200 photo in a colour of its own. */
    private static byte[] jpeg(String name) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, name.hashCode() * (1 + x / 100));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Lets time pass (the app's timers run) until the condition holds. */
    private static void passing(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
