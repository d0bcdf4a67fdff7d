/*
 * Shows a full-screen slider of attachment images, with tag views for each student on the image
 * shown and a button to save that image to the device. After connecting the client if needed,
 * __initAfter resolves either a class or a chat from the extras, fetching it when it is not
 * cached. _initAfter then fills the slider from a JSON "images" extra or the shared cacheMedias
 * list, wires the buttons and jumps to the start item. list and currentPosition are shared: page
 * changes move currentPosition, and updateTagInfo and saveImage read the attachment at that
 * position.
 */
package co.velvovex.klassroom.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.KRSliderView;
import co.velvovex.klassroom.views.tag.KRTagView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MediaGalleryActivity extends BaseActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener  {

    private KRKlass klass;
    private KRChat chat;

    private SliderLayout sliderLayout;
    private LinearLayout layoutTagChild;
    ArrayList<KRAttachment> list = null;
    private ImageButton btnBack;
    private ImageButton btnSave;
    int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_galery);

        if (KRClient.getInstance().getUser() == null) {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    __initAfter();
                }
            });
        } else {
            __initAfter();
        }
    }

    void __initAfter(){
        // klassID wins over chatID; when both are given only the class is resolved. A class or
        // chat still missing after the fetch does not close the screen, and setup goes on with the
        // field null.
        if(getIntent().hasExtra("klassID")) {
            String strKlassID = getIntent().getStringExtra("klassID");
            klass = KRClient.getInstance().getKlasses().get(strKlassID);
            if (klass == null) {
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(strKlassID);
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else if(getIntent().hasExtra("chatID")) {
            String strChatID = getIntent().getStringExtra("chatID");
            chat = KRClient.getInstance().getChats().get(strChatID);

            if (chat == null) {
                KRClient.getInstance().getChats(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        chat = KRClient.getInstance().getChats().get(strChatID);
                        _initAfter();
                    }
                });
            } else {
                _initAfter();
            }
        } else {
            _initAfter();
        }
    }
    void _initAfter(){
        // When the screen was opened for a chat, its class is taken from the cache by the chat's
        // class id, without a fetch, so tags can still be shown.
        if(chat != null && klass == null){
            klass = KRClient.getInstance().getKlasses().get(chat.getKlassID());
        }

        sliderLayout = (SliderLayout)findViewById(R.id.sliderLayout);
        layoutTagChild = (LinearLayout)findViewById(R.id.layoutTagChild);

        Gson gson = new Gson();
        // Either extra fills the slider; list keeps whatever the last of these calls set, and
        // currentPosition indexes into it.
        if (getIntent().hasExtra("images")) {
            String json = getIntent().getStringExtra("images");
            setImages((ArrayList<KRAttachment>) gson.fromJson(json, new TypeToken<ArrayList<KRAttachment>>() {}.getType()));
        }

        if(getIntent().getBooleanExtra("list", false)){
            setList(KlassroomManager.getInstance().cacheMedias);
        }

        this.btnBack = this.findViewById(R.id.btn_mediagalery_back);
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        this.btnSave = this.findViewById(R.id.btn_mediagalery_save);
        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });

        // Start index from the "item" extra, 0 when absent.
        currentPosition = getIntent().getIntExtra("item", 0);
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setCustomAnimation(new DescriptionAnimation());
        // 4000 ms is the auto-cycle interval, but stopAutoCycle below means slides only change by
        // swiping.
        sliderLayout.setDuration(4000);
        sliderLayout.addOnPageChangeListener(this);
        sliderLayout.stopAutoCycle();
        sliderLayout.setCurrentPosition(currentPosition, true);

        // Called directly so the tags match the start item.
        updateTagInfo();
    }

    /**
     * Rebuilds the tag row for the current attachment, with one KRTagView for each student id in
     * the class member's students. Without a class or a member, the row is left empty.
     */
    void updateTagInfo(){
        layoutTagChild.removeAllViews();
        KRAttachment att = list.get(currentPosition);
        if(att != null && klass != null){
            if(klass.getMember() != null){
                for(String strStudent : klass.getMember().getStudents().keySet()){
                    KRTagView view = new KRTagView(this);
                    view.initWithName(klass, strStudent, att);
                    layoutTagChild.addView(view);
                }
            }
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    /**
     * Builds one slide per attachment, showing its URL and using its name as the description. The
     * name is also kept in each slide's bundle under "extra".
     */
    public void setImages(ArrayList<KRAttachment> imgs) {
        list = imgs;

        ArrayList<String> listUrl = new ArrayList<>(imgs.size());
        for(KRAttachment item : imgs) {
            String description = item.getName();
            KRSliderView textSliderView = new KRSliderView(this);
            textSliderView
                    .description(description)
                    .image(item.getUrl())
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                    .setOnSliderClickListener(this);

            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", description);
            sliderLayout.addSlider(textSliderView);
        }
    }

    /**
     * Same slide building as setImages, but a null list adds no slides.
     */
    public void setList(ArrayList<KRAttachment> list) {
        this.list = list;
        if(list != null) {
            for(KRAttachment item : list){
                String description = item.getName();
                KRSliderView textSliderView = new KRSliderView(this);
                textSliderView
                        .description(description)
                        .image(item.getUrl())
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                        .setOnSliderClickListener(this);

                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", description);
                sliderLayout.addSlider(textSliderView);
            }
        }
    }

    /**
     * The image's owner is the user of a class post whose attachments contain this attachment's
     * id, and the last match wins. Failing that, it is the user of the attachment's chat.
     * AppUtil.verifyKlass gets whether that owner is the signed-in user (usernames compared
     * ignoring case), along with request code 1223 and the key "media_download_image".
     */
    private void saveImage() {
        KRUser mUser = null;
        if(list.get(currentPosition).getKlass() != null && list.get(currentPosition).getKlass().getPosts() != null) {
            for (KRPost post : list.get(currentPosition).getKlass().getPosts().values()) {
                if (post.getAttachments().containsKey(list.get(currentPosition).getId())) {
                    mUser = post.getUser();
                }
            }
        }
        if(mUser == null && list.get(currentPosition).getChat() != null) {
            mUser = list.get(currentPosition).getChat().getUser();
        }

        if(AppUtil.verifyKlass(this.klass, MediaGalleryActivity.this, 1223, "media_download_image", mUser != null && (mUser.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername())))) {
            // Disabled until the save callback re-enables it, so repeated taps cannot start
            // overlapping saves of the same image.
            btnSave.setEnabled(false);
            KRAttachment att = list.get(currentPosition);
            // Folder name: the class name, else the chat name, else "Klassly".
            KRManageMediaUtil.saveImage(this, att, Constants.DOWNLOAD_DIR, att.getKlass() != null ? att.getKlass().getName() : att.getChat() != null ? att.getChat().getName() : "Klassly", new KRManageMediaUtil.OnFileSaved() {
                @Override
                public void onDone() {
                    btnSave.setEnabled(true);
                }
            });
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Maps the slider position into the bounds of list; with 5 images, position 7 gives 7 % 5
        // = 2.
        currentPosition = position % list.size();
        updateTagInfo();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
