/*
 * Shows a full-screen, swipeable gallery of image attachments, with a row of tag views for the
 * current image and a button that saves it. onCreate builds the views, makes sure the client has a
 * user, then resolves a klass or chat from the intent and only then fills the gallery from a JSON
 * "images" extra and/or a shared cached list. The fields list and currentPosition are shared
 * state: the page listener keeps currentPosition on the visible page, and updateTagInfo and
 * saveImage both index list with it. Each picture is loaded through Picasso by the inner
 * PicassoMediaLoader.
 */
package co.velvovex.klassroom.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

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
import co.velvovex.klassroom.views.tag.KRTagView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.veinhorn.scrollgalleryview.MediaInfo;
import com.veinhorn.scrollgalleryview.ScrollGalleryView;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryActivity2 extends BaseActivity {
    private LinearLayout layoutTagChild;
    private ImageButton btnBack;
    private ImageButton btnSave;

    private KRKlass klass;
    private KRChat chat;
    int currentPosition;
    private ScrollGalleryView scrollGalleryView;

    ArrayList<KRAttachment> list = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_galery2);

        // Views are bound first because every later step, including the asynchronous callbacks,
        // uses scrollGalleryView and the buttons.
        initUI();

        // Without a loaded user the client connects first, and the rest of setup runs only from
        // the success callback.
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

    private void initUI() {
        scrollGalleryView = findViewById(R.id.scroll_gallery_view);
        // The gallery is handed the activity's fragment manager, which it needs to host its pages.
        scrollGalleryView.setThumbnailSize(100).setZoom(true)
                .setFragmentManager(getSupportFragmentManager());

        layoutTagChild = (LinearLayout) findViewById(R.id.layoutTagChild);

        btnBack = (ImageButton) findViewById(R.id.btn_mediagalery_back);
        btnSave = (ImageButton) findViewById(R.id.btn_mediagalery_save);
    }

    /**
     * Resolves the context of the images. klassID is checked before chatID, so when both extras
     * are present only the klass is looked up. Each lookup tries the client's cached map first and
     * reloads the whole list only on a miss.
     */
    void __initAfter() {
        if (getIntent().hasExtra("klassID")) {
            final String strKlassID = getIntent().getStringExtra("klassID");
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
        } else if (getIntent().hasExtra("chatID")) {
            final String strChatID = getIntent().getStringExtra("chatID");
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

    void _initAfter() {
        // A chat opened without a klass still gets its klass from the chat's klass id, so student
        // tags can be shown.
        if (chat != null && klass == null) {
            klass = KRClient.getInstance().getKlasses().get(chat.getKlassID());
        }
        Gson gson = new Gson();
        if (getIntent().hasExtra("images")) {
            String strImages = getIntent().getStringExtra("images");
            // The TypeToken keeps the element type, so Gson builds KRAttachment objects rather
            // than generic maps.
            setImages((ArrayList<KRAttachment>) gson.fromJson(strImages, new TypeToken<ArrayList<KRAttachment>>() {
            }.getType()));
        }

        if (getIntent().getBooleanExtra("list", false)) {
            setList(KlassroomManager.getInstance().cacheMedias);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaGalleryActivity2.this.finish();
                MediaGalleryActivity2.this.overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });

        // Missing "item" means the first page. The listener is registered after setCurrentItem, so
        // the explicit updateTagInfo call at the end fills the tags for this starting page.
        currentPosition = getIntent().getIntExtra("item", 0);
        scrollGalleryView.setCurrentItem(currentPosition);
        scrollGalleryView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPosition equal to the page index works because list and the
                // gallery media are built in the same order.
                currentPosition = position;
                updateTagInfo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        updateTagInfo();
    }

    /**
     * Stores the attachments and adds one MediaInfo per attachment, in list order, each pairing
     * the full URL with the thumbnail URL.
     */
    public void setImages(ArrayList<KRAttachment> images) {
        this.list = images;
        List<MediaInfo> mediaInfos = new ArrayList<>(images.size());
        for (KRAttachment attachment : this.list) {
            mediaInfos.add(MediaInfo.mediaLoader(new PicassoMediaLoader(attachment.getUrl(), attachment.getThumbUrl())));
        }

        scrollGalleryView.addMedia(mediaInfos);
    }

    /**
     * Rebuilds the tag row for the visible image: one KRTagView per student name in the klass
     * member's students map. With three students, three tag views are added. The row is left empty
     * when the image or the klass or its member is null.
     */
    void updateTagInfo() {
        layoutTagChild.removeAllViews();

        KRAttachment image = list.get(currentPosition);
        if (image == null)
            return;

        if (klass == null || klass.getMember() == null)
            return;
        for (String studentName : klass.getMember().getStudents().keySet()) {
            KRTagView tagView = new KRTagView(this);
            tagView.initWithName(klass, studentName, image);
            layoutTagChild.addView(tagView);
        }
    }

    /**
     * Same as setImages, but the attachments come from a post's images.
     */
    public void setPost(KRPost post) {
        this.list = post.getImages();
        List<MediaInfo> mediaInfos = new ArrayList<>(post.getImages().size());
        for (KRAttachment attachment : post.getImages()) {
            mediaInfos.add(MediaInfo.mediaLoader(new PicassoMediaLoader(attachment.getUrl(), attachment.getThumbUrl())));
        }

        scrollGalleryView.addMedia(mediaInfos);
    }

    public void setList(ArrayList<KRAttachment> list) {
        this.list = list;
        List<MediaInfo> mediaInfos = new ArrayList<>(list.size());
        for (KRAttachment attachment : list) {
            mediaInfos.add(MediaInfo.mediaLoader(new PicassoMediaLoader(attachment.getUrl(), attachment.getThumbUrl())));
        }

        scrollGalleryView.addMedia(mediaInfos);
    }

    /**
     * Works out who owns the visible image: every post of the image's klass whose attachments map
     * contains the image id is checked, and the last match wins. If none matches, the chat's user
     * is used. The request code 1223, the key and an is-owner flag (usernames compared ignoring
     * case) go to AppUtil.verifyKlass, and the save runs only when it returns true.
     */
    private void saveImage() {
        KRUser owner = null;
        if (list.get(currentPosition).getKlass() != null && list.get(currentPosition).getKlass().getPosts() != null) {
            for (KRPost post : list.get(currentPosition).getKlass().getPosts().values()) {
                if (post.getAttachments().containsKey(list.get(currentPosition).getId())) {
                    owner = post.getUser();
                }
            }
        }
        if (owner == null && list.get(currentPosition).getChat() != null) {
            owner = list.get(currentPosition).getChat().getUser();
        }
        if (AppUtil.verifyKlass(klass, this
                , 1223, "media_download_image"
                , owner != null && owner.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {

            // The button stays disabled until onDone, so a second save cannot start while one is
            // in progress.
            btnSave.setEnabled(false);
            final KRAttachment image = list.get(currentPosition);
            KRManageMediaUtil.saveImage(this
                    , image
                    , Constants.DOWNLOAD_DIR
                    , image.getKlass() != null ? image.getKlass().getName() : (image.getChat() != null ? image.getChat().getName() : "Klassly")
                    , new KRManageMediaUtil.OnFileSaved() {
                        @Override
                        public void onDone() {
                            btnSave.setEnabled(true);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    /**
     * Adapts Picasso to the gallery's loader interface: loadMedia fetches the full image for a
     * page, loadThumbnail the thumbnail for the strip, both showing the classroom drawable until
     * loaded.
     */
    class PicassoMediaLoader implements MediaLoader {
        private String url;
        private String thumburl;

        public PicassoMediaLoader(String url, String thumburl) {
            this.url = url;
            this.thumburl = thumburl;
        }

        @Override
        public void loadMedia(Context context, ImageView imageView, final SuccessCallback callback) {
            Picasso.with(context)
                    .load(this.url)
                    .placeholder(R.drawable.classroom)
                    .into(imageView, new ImageCallback(callback));
        }

        @Override
        public void loadThumbnail(Context context, ImageView thumbnailView, final SuccessCallback callback) {
            Picasso.with(context)
                    .load(this.thumburl)
                    .placeholder(R.drawable.classroom)
                    .into(thumbnailView, new ImageCallback(callback));
        }

        @Override
        public boolean isImage() {
            return true;
        }

        /**
         * Forwards only Picasso's success to the gallery; onError is empty, so a failed load never
         * calls the gallery's callback.
         */
        private class ImageCallback implements Callback {

            private final SuccessCallback callback;

            public ImageCallback(SuccessCallback callback) {
                this.callback = callback;
            }


            @Override
            public void onSuccess() {
                this.callback.onSuccess();
            }

            @Override
            public void onError() {
            }
        }
    }
}
