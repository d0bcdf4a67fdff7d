/*
 * Renders the attachments of a klasswork, of a student's klasswork submission, or of a timeline
 * post into one inflated container, building a fresh child view for each attachment kind whenever
 * a setter runs. Each setter first empties and hides the container, then appends views in a fixed
 * order: one view per video, then one view each for images, audios and documents. Posts can also
 * get one event, checklist, poll, location or klassbook view first, or a URL view when they carry
 * no attachments. A local flag decides which views get a top margin, taps mark the owning
 * klasswork or post viewed, and download requests go through downloadImage or downloadVideo.
 */
package co.velvovex.klassroom.views.attachment;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.player.music.lib.model.SourcePlace;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentAudiosView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentDocumentView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentEventView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentImagesView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentKlassbookView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentListView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentLocationView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentPollView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentUrlView;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentVideoView;

import java.util.ArrayList;

public class KRLayoutAtachmentView extends LinearLayout {

    /**
     * Each public field holds the most recently built child of its kind. With several videos only
     * the last video view stays referenced. The setters never reset these fields, so after a later
     * call one may still point at a view that removeAllViews has detached.
     */
    public PostAttachmentUrlView postAttachmentUrlView;
    public PostAttachmentImagesView postAttachmentImageView;
    public PostAttachmentAudiosView postAttachmentAudiosView;
    public PostAttachmentDocumentView postAttachmentDocumentView;
    public PostAttachmentVideoView postAttachmentVideoView;
    public PostAttachmentEventView postAttachmentEventView;
    public PostAttachmentListView postAttachmentListView;
    public PostAttachmentPollView postAttachmentPollView;
    public PostAttachmentLocationView postAttachmentLocationView;
    public PostAttachmentKlassbookView postAttachmentKlassbookView;

    /**
     * The viewContainer found in the inflated layout. Every child view is added here, not directly
     * to this LinearLayout, and the setters toggle only this container's visibility.
     */
    private LinearLayout layoutAttachment;

    /**
     * Every constructor ends in init, so the container is bound before any setter can run.
     */
    public KRLayoutAtachmentView(Context context) {
        super(context);
        init();
    }

    public KRLayoutAtachmentView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public KRLayoutAtachmentView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    /**
     * This four-argument super constructor exists only from Android API level 21.
     */
    public KRLayoutAtachmentView(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        init();
    }

    /**
     * Builds the child views for a klasswork's own attachments. Download actions pass skip = true,
     * so they save the media without the verifyKlass check.
     */
    public void setKlasswork(final KRKlasswork klasswork) {
        // As in the two setters below, the container is cleared first, so a klasswork with no
        // attachments leaves it empty and hidden.
        layoutAttachment.removeAllViews();
        layoutAttachment.setVisibility(GONE);
        // The per-type lists are only read when getAttachments() is non-empty; otherwise the
        // container stays hidden.
        if (klasswork.getAttachments().size() > 0) {
            // False until some view has been placed, so the first rendered view sits flush at the
            // top and later ones get a top margin.
            boolean isShowMargin = false;

            if (klasswork.getVideos().size() > 0) {
                for (KRAttachment vid : klasswork.getVideos()) {
                    // Each video gets its own view, and each new one overwrites the
                    // postAttachmentVideoView field.
                    postAttachmentVideoView = new PostAttachmentVideoView(getContext());
                    layoutAttachment.setVisibility(VISIBLE);
                    // view(null) is sent only while isViewed() reports false.
                    postAttachmentVideoView.setAttachment(vid, klasswork.getKlass(), true, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!klasswork.isViewed()) {
                                klasswork.view(null);
                            }
                        }
                    });
                    postAttachmentVideoView.setOnDownloadListener(new PostAttachmentVideoView.OnDownloadListener() {
                        @Override
                        public void onDownload() {
                            // Every video view's download action passes the whole video list, not
                            // only vid.
                            downloadVideo(klasswork.getKlass(), klasswork.getVideos(), true, klasswork.getUser());
                        }
                    });
                    // The view is added before its layout params are read: a newly built view has
                    // none until LinearLayout assigns its default LinearLayout.LayoutParams on
                    // addView, which makes the cast below valid.
                    layoutAttachment.addView(postAttachmentVideoView);

                    if (isShowMargin) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentVideoView.getLayoutParams();
                        // The density is cast to int before multiplying, so a density of 2.75
                        // gives 2 * 10 = 20 px, and 1.5 gives 10 px.
                        params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                        postAttachmentVideoView.setLayoutParams(params);
                    }
                    // With three videos, the first has no margin and the second and third each get
                    // one.
                    isShowMargin = true;
                }
            }

            // All images share one view, which gets a margin only when at least one video came
            // before it.
            if (klasswork.getImages().size() > 0) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentImageView = new PostAttachmentImagesView(getContext());
                layoutAttachment.addView(postAttachmentImageView);

                postAttachmentImageView.setAttachments(klasswork.getKlass(), klasswork.getImages(), klasswork.getId(), true);
                // The images view takes a listener typed as the video view's OnDownloadListener
                // interface.
                postAttachmentImageView.setOnDownloadListener(new PostAttachmentVideoView.OnDownloadListener() {
                    @Override
                    public void onDownload() {
                        downloadImage(klasswork.getKlass(), klasswork.getImages(), true, klasswork.getUser());
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentImageView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentImageView.setLayoutParams(params);
                }
                isShowMargin = true;
            }

            // The audios block never sets isShowMargin to true afterwards. With one audio and one
            // document and nothing else, neither view gets a margin; with two audios, both do.
            if (klasswork.getAudios().size() > 0) {
                // several audio tracks always get a top margin
                if (klasswork.getAudios().size() > 1)
                    isShowMargin = true;

                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentAudiosView = new PostAttachmentAudiosView(getContext());
                layoutAttachment.addView(postAttachmentAudiosView);
                // Klasswork audio and document views use limit 0, while setPost picks 1, 2 or 3
                // depending on the other attachment kinds.
                postAttachmentAudiosView.setLimit(0);
                postAttachmentAudiosView.setAttachments(klasswork.getAudios(), SourcePlace.KLASSWORK, klasswork.getId(), null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!klasswork.isViewed()) {
                            klasswork.view(null);
                        }
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentAudiosView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentAudiosView.setLayoutParams(params);
                }
            }

            // Documents come last. They get a margin only if videos, images or several audio
            // tracks came before them.
            if (klasswork.getDocuments().size() > 0) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentDocumentView = new PostAttachmentDocumentView(getContext());
                layoutAttachment.addView(postAttachmentDocumentView);
                postAttachmentDocumentView.setLimit(0);
                postAttachmentDocumentView.setAttachments(klasswork.getDocuments(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!klasswork.isViewed()) {
                            klasswork.view(null);
                        }
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentDocumentView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentDocumentView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Shows the attachments of the submission klassworkStudent. The klass, id, user and viewed state all come
     * from klasswork, so a tap marks the klasswork viewed, not the submission.
     */
    public void setKlasswork(KRKlassworkStudent klassworkStudent, final KRKlasswork klasswork) {
        // Runs the same steps as the first setKlasswork, but every list is read from the
        // submission.
        layoutAttachment.removeAllViews();
        layoutAttachment.setVisibility(GONE);
        // The decision to render rests on the submission's attachments; the klasswork's own
        // attachments are ignored.
        if (klassworkStudent.getAttachments().size() > 0) {
            boolean isShowMargin = false;

            if (klassworkStudent.getVideos().size() > 0) {
                for (KRAttachment vid : klassworkStudent.getVideos()) {
                    postAttachmentVideoView = new PostAttachmentVideoView(getContext());
                    layoutAttachment.setVisibility(VISIBLE);
                    postAttachmentVideoView.setAttachment(vid, klasswork.getKlass(), true, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!klasswork.isViewed()) {
                                klasswork.view(null);
                            }
                        }
                    });
                    postAttachmentVideoView.setOnDownloadListener(new PostAttachmentVideoView.OnDownloadListener() {
                        @Override
                        public void onDownload() {
                            // The submission's videos are saved under the klasswork's klass and
                            // user, with the check skipped as for the klasswork itself.
                            downloadVideo(klasswork.getKlass(), klassworkStudent.getVideos(), true, klasswork.getUser());
                        }
                    });
                    layoutAttachment.addView(postAttachmentVideoView);

                    if (isShowMargin) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentVideoView.getLayoutParams();
                        params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                        postAttachmentVideoView.setLayoutParams(params);
                    }
                    isShowMargin = true;
                }
            }

            if (klassworkStudent.getImages().size() > 0) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentImageView = new PostAttachmentImagesView(getContext());
                layoutAttachment.addView(postAttachmentImageView);

                // The image view is keyed by the klasswork's id, not by any id of the submission.
                postAttachmentImageView.setAttachments(klasswork.getKlass(), klassworkStudent.getImages(), klasswork.getId(), true);
                postAttachmentImageView.setOnDownloadListener(new PostAttachmentVideoView.OnDownloadListener() {
                    @Override
                    public void onDownload() {
                        downloadImage(klasswork.getKlass(), klassworkStudent.getImages(), true, klasswork.getUser());
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentImageView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentImageView.setLayoutParams(params);
                }

                isShowMargin = true;
            }

            if (klassworkStudent.getAudios().size() > 0) {
                // several audio tracks always get a top margin
                if (klassworkStudent.getAudios().size() > 1)
                    isShowMargin = true;

                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentAudiosView = new PostAttachmentAudiosView(getContext());
                layoutAttachment.addView(postAttachmentAudiosView);
                postAttachmentAudiosView.setLimit(0);
                // The audio view is tagged with the klasswork's id and SourcePlace.KLASSWORK, as
                // in the first setter.
                postAttachmentAudiosView.setAttachments(klassworkStudent.getAudios(), SourcePlace.KLASSWORK, klasswork.getId(), null, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!klasswork.isViewed()) {
                            klasswork.view(null);
                        }
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentAudiosView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentAudiosView.setLayoutParams(params);
                }
            }

            if (klassworkStudent.getDocuments().size() > 0) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentDocumentView = new PostAttachmentDocumentView(getContext());
                layoutAttachment.addView(postAttachmentDocumentView);
                postAttachmentDocumentView.setLimit(0);
                postAttachmentDocumentView.setAttachments(klassworkStudent.getDocuments(), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!klasswork.isViewed()) {
                            klasswork.view(null);
                        }
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentDocumentView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentDocumentView.setLayoutParams(params);
                }
            }

        }
    }

    /**
     * Shows a post's one structured item, then its media attachments, or its URL when it has no
     * attachments. Downloads pass skip = false, so verifyKlass runs first.
     */
    public void setPost(final KRPost post) {
        layoutAttachment.removeAllViews();
        layoutAttachment.setVisibility(GONE);
        // The else-if chain renders at most one structured item, in the order event, checklist,
        // poll, location, klassbook. A post with both a poll and a location shows only the poll.
        if (post.getEvent() != null) {
            layoutAttachment.setVisibility(VISIBLE);
            postAttachmentEventView = new PostAttachmentEventView(getContext());
            layoutAttachment.addView(postAttachmentEventView);
            postAttachmentEventView.setPost(post);
        } else if (post.getChecklist() != null) {
            layoutAttachment.setVisibility(VISIBLE);
            postAttachmentListView = new PostAttachmentListView(getContext());
            layoutAttachment.addView(postAttachmentListView);
            postAttachmentListView.setPost(post);
        } else if (post.getPoll() != null) {
            layoutAttachment.setVisibility(VISIBLE);
            postAttachmentPollView = new PostAttachmentPollView(getContext());
            layoutAttachment.addView(postAttachmentPollView);
            postAttachmentPollView.setPost(post);
        } else if (post.getLocation() != null) {
            layoutAttachment.setVisibility(VISIBLE);
            postAttachmentLocationView = new PostAttachmentLocationView(getContext());
            layoutAttachment.addView(postAttachmentLocationView);
            postAttachmentLocationView.setPost(post);
        } else if (post.getKlassbook() != null) {
            layoutAttachment.setVisibility(VISIBLE);
            postAttachmentKlassbookView = new PostAttachmentKlassbookView(getContext());
            layoutAttachment.addView(postAttachmentKlassbookView);
            postAttachmentKlassbookView.setPost(post);
        }

        // Media views are appended below any structured item, using the same margin rules as the
        // klasswork setters.
        if (post.getAttachments().size() > 0) {
            boolean isShowMargin = false;

            if (post.getVideos().size() > 0) {
                for (KRAttachment vid : post.getVideos()) {
                    layoutAttachment.setVisibility(VISIBLE);
                    postAttachmentVideoView = new PostAttachmentVideoView(getContext());
                    // view(null) is sent only while the post reports that it is not yet viewed.
                    postAttachmentVideoView.setAttachment(vid, post.getKlass(), true, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!post.isViewed()) {
                                post.view(null);
                            }
                        }
                    });
                    postAttachmentVideoView.setOnDownloadListener(new PostAttachmentVideoView.OnDownloadListener() {
                        @Override
                        public void onDownload() {
                            // For posts, the download goes through verifyKlass, with the post's
                            // author compared against the signed-in user.
                            downloadVideo(post.getKlass(), post.getVideos(), false, post.getUser());
                        }
                    });
                    layoutAttachment.addView(postAttachmentVideoView);

                    if (isShowMargin) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentVideoView.getLayoutParams();
                        params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                        postAttachmentVideoView.setLayoutParams(params);
                    }
                    isShowMargin = true;
                }
            }

            if (post.getImages().size() > 0) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentImageView = new PostAttachmentImagesView(getContext());
                layoutAttachment.addView(postAttachmentImageView);
                // Unlike the klasswork setters, the images view is filled from the whole post
                // through setPost.
                postAttachmentImageView.setPost(post);
                postAttachmentImageView.setOnDownloadListener(new PostAttachmentVideoView.OnDownloadListener() {
                    @Override
                    public void onDownload() {
                        downloadImage(post.getKlass(), post.getImages(), false, post.getUser());
                    }
                });

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentImageView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentImageView.setLayoutParams(params);
                }
                isShowMargin = true;
            }

            if (post.getAudios().size() > 0) {
                // several audio tracks always get a top margin
                if (post.getAudios().size() > 1)
                    isShowMargin = true;

                postAttachmentAudiosView = new PostAttachmentAudiosView(getContext());
                layoutAttachment.setVisibility(VISIBLE);
                layoutAttachment.addView(postAttachmentAudiosView);
                // The limit shrinks when other file kinds share the post. Two audios plus one
                // document give limit 1; audios alone give limit 2.
                if (post.getDocuments().size() > 0 || post.getImages().size() > 0)
                    postAttachmentAudiosView.setLimit(1);
                else
                    postAttachmentAudiosView.setLimit(2);

                postAttachmentAudiosView.setPost(post);

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentAudiosView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentAudiosView.setLayoutParams(params);
                }
            }

            if (post.getDocuments().size() > 0) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentDocumentView = new PostAttachmentDocumentView(getContext());
                layoutAttachment.addView(postAttachmentDocumentView);
                // A post with only documents gets limit 3; documents alongside audios or images
                // get limit 1.
                if (post.getAudios().size() > 0 || post.getImages().size() > 0)
                    postAttachmentDocumentView.setLimit(1);
                else
                    postAttachmentDocumentView.setLimit(3);

                postAttachmentDocumentView.setPost(post);

                if (isShowMargin) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) postAttachmentDocumentView.getLayoutParams();
                    params.topMargin = (int) AppUtil.getDensity((Activity) getContext()) * 10;
                    postAttachmentDocumentView.setLayoutParams(params);
                }
            }
        } else {
            // The URL view appears only when the post has no attachments, so it can sit under an
            // event, checklist, poll, location or klassbook view but never under media.
            if (post.getUrl() != null) {
                layoutAttachment.setVisibility(VISIBLE);
                postAttachmentUrlView = new PostAttachmentUrlView(getContext());
                layoutAttachment.addView(postAttachmentUrlView);
                postAttachmentUrlView.setPost(post);
            }
        }
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view. The outer view
     * then starts GONE, and none of the setters change that.
     */
    private void init() {
        inflate(getContext(), R.layout.view_attachment_layout, this);
        layoutAttachment = findViewById(R.id.viewContainer);
        setVisibility(GONE);
    }

    /**
     * Saves the images unless skip is false and verifyKlass declines. The last verifyKlass
     * argument is true only when user is non-null and its username matches the signed-in user's,
     * ignoring case. The folder name is the klass name, or "Images" when krKlass is null.
     */
    private void downloadImage(KRKlass krKlass, ArrayList<KRAttachment> attachments, boolean skip, KRUser user) {
        if (skip || AppUtil.verifyKlass(krKlass, (Activity) getContext(), 1223, "timeline_download_image", user != null && user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
            // The files go under Constants.DOWNLOAD_DIR, and null is passed for the final
            // argument.
            KRManageMediaUtil.saveImages((Activity) getContext(), attachments, Constants.DOWNLOAD_DIR, krKlass == null ? "Images" : krKlass.getName(), null);
        }
    }

    private void downloadVideo(KRKlass krKlass, ArrayList<KRAttachment> attachments, boolean skip, KRUser user) {
        // Follows the same steps as downloadImage, with its own check key and "Videos" as the
        // folder name when krKlass is null.
        if (skip || AppUtil.verifyKlass(krKlass, (Activity) getContext(), 1223, "timeline_download_video", user != null && user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
            KRManageMediaUtil.saveVideos((Activity) getContext(), attachments, Constants.DOWNLOAD_DIR, krKlass == null ? "Videos" : krKlass.getName(), null);
        }
    }

    private void downloadAudio(KRKlass krKlass, ArrayList<KRAttachment> attachments) {
        // Always runs the check, using the verifyKlass overload without the ownership flag. Unlike
        // the other two, the folder name has no fallback, so krKlass must be non-null here.
        if (AppUtil.verifyKlass(krKlass, (Activity) getContext(), 1223, "timeline_download_audio")) {
            KRManageMediaUtil.saveAudios((Activity) getContext(), attachments, Constants.DOWNLOAD_DIR, krKlass.getName(), null);
        }
    }


}
