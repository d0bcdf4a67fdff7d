/*
 * Lists a post's attachments. Audio attachments get an audio player view, and everything else gets
 * a file row with name, extension and readable size. Tapping a file row builds a viewing URL and
 * asks the system to open it; when no app handles it, PDFs fall back to the in-app PdfViewActivity
 * and other types show an alert. Audio views receive the source place, klasswork id and post id
 * from the setters, so those setters must be called before rows are bound. The optional click
 * listener runs after each file tap and is passed to audio views.
 */
package co.velvovex.klassroom.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.PdfViewActivity;
import co.velvovex.klassroom.player.music.lib.model.SourcePlace;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.attachment.post.PostAttachmentAudioViewKt;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int VIEW_DOCUMENT = 0;
    private final static int VIEW_AUDIO = 1;
    private Context context;
    private ArrayList<KRAttachment> arrItems;
    private View.OnClickListener clickListener;
    private int max;

    /**
     * These defaults apply when the setters are not called: KLASS as the source, and null ids.
     */
    private SourcePlace sourcePlace = SourcePlace.KLASS;
    private String klassworkID = null;
    private String postID = null;

    public void setSourcePlace(SourcePlace sourcePlace) {
        this.sourcePlace = sourcePlace;
    }

    public void setKlassworkID(String klassworkID) {
        this.klassworkID = klassworkID;
    }

    public void setPostID(String postID) {
        this.postID = postID;
    }

    /**
     * clickListener may be null; file taps check for that before calling it.
     */
    public FileAdapter(Context c, ArrayList<KRAttachment> items, View.OnClickListener clickListener) {
        context = c;
        arrItems = items;
        this.clickListener = clickListener;
    }

    /**
     * The listener marks the post viewed, but only while isViewed reports it has not been viewed
     * yet.
     */
    public FileAdapter(Context c, ArrayList<KRAttachment> items, KRPost post) {
        this(c, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!post.isViewed()) {
                    post.view(null);
                }
            }
        });
    }

    /**
     * Zero means no cap. Any other value limits the count to min(size, max), so 5 attachments with
     * max 3 show 3 rows. The list is redrawn right away.
     */
    public void setMax(int max) {
        this.max = max;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is chosen per attachment, so audio and documents can be mixed in one list
        // and recycled in separate pools.
        return arrItems.get(position).getType() == KRAttachmentType.audio
                ? VIEW_AUDIO
                : VIEW_DOCUMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_AUDIO: {
                PostAttachmentAudioViewKt audioView = new PostAttachmentAudioViewKt(context);
                // The layout params are set in code because this view is built directly instead of
                // being inflated against the parent.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                audioView.setLayoutParams(layoutParams);

                return new AudioViewHolder(audioView);
            }
            case VIEW_DOCUMENT: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attach_file, parent, false);

                return new FileViewHolder(view);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        KRAttachment attachment = arrItems.get(position);
        // The holder's own view type is used, so the cast below always matches the holder created
        // for it.
        int type = holder.getItemViewType();
        switch (type) {
            case VIEW_AUDIO: {
                PostAttachmentAudioViewKt audioView = (PostAttachmentAudioViewKt) ((AudioViewHolder) holder).itemView;

                audioView.setAttachment(attachment, sourcePlace, klassworkID, postID, clickListener);
                break;
            }
            case VIEW_DOCUMENT: {
                final FileViewHolder fHolder = (FileViewHolder) holder;
                fHolder.txtFileName.setText(attachment.getName());
                fHolder.txtExtension.setText(attachment.getExension());
                fHolder.txtSize.setText(TextUtil.humanReadableByteCount(attachment.getSize(), true));
                fHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        String url = null;
                        if (attachment.getUrl() != null && attachment.getUrl().indexOf("/asset/") < 0) {
                            url = attachment.getUrl().toLowerCase().replace("." + attachment.getExension().toLowerCase(), "/" + attachment.getName());
                        } else {
                            url = attachment.getUrl();
                        }
                        if (url != null) {
                            try {
                                myIntent.setData(Uri.parse(url));
                                // startActivity throws ActivityNotFoundException when no installed
                                // app handles ACTION_VIEW for this URI.
                                view.getContext().startActivity(myIntent);
                            } catch (ActivityNotFoundException e) {
                                // openPdf does nothing for non-PDF files, so the alert below
                                // covers those.
                                openPdf(view, url, attachment);

                                if (!attachment.getExension().equalsIgnoreCase("pdf")) {
                                    MessageDialog.showAlertMsg(view.getContext(),
                                            view.getContext().getString(R.string.app_name),
                                            view.getContext().getString(R.string.str_cant_open_files));
                                }

                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception ex) {
                                // Any other failure also tries the PDF viewer, but shows no
                                // message for non-PDF files; the exception is still logged to
                                // Crashlytics.
                                openPdf(view, url, attachment);

                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        } else {
                            MessageDialog.showAlertMsg(view.getContext(),
                                    view.getContext().getString(R.string.app_name),
                                    view.getContext().getString(R.string.str_err_something_wrong));
                        }

                        // This runs after every tap, whether opening succeeded, failed or the URL
                        // was null.
                        if (clickListener != null) {
                            clickListener.onClick(view);
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Opens the in-app viewer only when the extension is "pdf" in any letter case, passing the URL
     * and file name as the extras "pdfUrl" and "pdfFileName".
     */
    private void openPdf(View view, String url, KRAttachment attachment) {
        if (attachment.getExension().equalsIgnoreCase("pdf")) {
            Intent intent = new Intent(view.getContext(), PdfViewActivity.class);
            intent.putExtra("pdfUrl", url);
            intent.putExtra("pdfFileName", attachment.getName());
            view.getContext().startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // max is 0 until setMax is called, so by default every attachment is shown.
        if (max == 0) {
            return arrItems.size();
        } else {
            return Math.min(arrItems.size(), max);
        }

    }

    /**
     * Holds no fields; binding reaches the audio view by casting itemView.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder {
        public AudioViewHolder(View view) {
            super(view);
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        TextView txtFileName;
        TextView txtSize;
        TextView txtExtension;

        public FileViewHolder(View view) {
            super(view);
            txtFileName = view.findViewById(R.id.txt_rowattachfile_name);
            txtSize = view.findViewById(R.id.txt_rowattachfile_size);
            txtExtension = view.findViewById(R.id.txt_rowattachfile_extension);
        }
    }
}
