/*
 * Lets a user write a new homework post for a class, or edit an existing one, with a title,
 * assignment text, due date, optional schedule and file attachments, and sends it with
 * KRPost.send. onCreate calls initVariables, which picks the homework from the intent extras or
 * the KlassroomManager cache and looks up the class, fetching the class list first if it is
 * missing. Then _initAfter binds an edited post, builds the UI and fills it. Text watchers and
 * attachment callbacks keep the fields, the attachment lists and the Save button in step through
 * checkValid, and for new posts they store title and assignment drafts under per-class keys.
 * Saving runs through sendPost (schedule and confirmation), then _sendPost (reminder choice), then
 * __sendPost (fills the homework and uploads).
 */
package co.velvovex.klassroom.activity.posthomework;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRKlassAdvancedSettingsActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.listener.KRPostMessageAttachmentViewListener;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostHomework;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KRPostHomeworkActivity extends BaseActivity {

    public final static String POST_TYPE = "post_type";
    public final static String POST_HOMEWORK = "post_homework";

    /**
     * Homework being built. Each source replaces the one before it, in order: the "homework"
     * extra, the cached homework, then an edited post's homework. __sendPost writes the title,
     * assignment, due date and files into it just before sending.
     */
    private KRPostHomework homework = new KRPostHomework();

    /**
     * Parallel lists: the thumbnail at each index of thumbAttachments belongs to the KRFile or
     * KRAttachment at the same index of attachments. updateUI fills them first, and the attachment
     * view's onUpdateAttachments later replaces both. checkValid reads the size of attachments.
     */
    ArrayList<Object> attachments = new ArrayList<>();
    ArrayList<Object> thumbAttachments = new ArrayList<>();

    KRKlass klass;
    /**
     * Null means the post is published immediately. It is set from the advanced settings result or
     * from an edited post's scheduledAt, and sendPost reads it.
     */
    Date scheduleDate;
    /**
     * Must be non-null for checkValid to show Save. It comes from the homework's existing due date
     * or from the date picker.
     */
    Date dueDate;
    KRPost editPost;
    KRColorImageView imgSchedule;
    TextView txtDueDate;
    EditText txtTitle;
    EditText txtMessage;
    KRPostMessageAttachmentView postMessageAttachmentView;
    LinearLayout viewDate;

    /**
     * Gives the date picker its initial day and holds the picked due date. updateUI moves it to an
     * existing due date and then to an edited post's schedule date, so when both exist the picker
     * opens on the schedule date, which is set last.
     */
    final Calendar myCalendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be in place before initVariables, because initUI can run synchronously
        // from there and looks up its views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_homework);
        initVariables();
    }

    /**
     * The "homeworkcache" check comes second, so a cached homework wins over a serialized
     * "homework" extra when both are present. If the class ID is not yet in the client's class
     * map, the class list is fetched and _initAfter runs from onSuccess, so no views are bound
     * until then.
     */
    private void initVariables() {
        if (this.getIntent().hasExtra("homework")) {
            homework = (KRPostHomework) AppUtil.unserializeObject(this.getIntent().getStringExtra("homework"), KRPostHomework.class);
        }

        if (this.getIntent().hasExtra("homeworkcache")) {
            homework = KlassroomManager.getInstance().cacheHomework;
        }
        final String klassID = this.getIntent().getStringExtra("klassID");
        klass = KRClient.getInstance().getKlasses().get(klassID);
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(klassID);
                    _initAfter();
                }
            });
        } else {
            this._initAfter();
        }
    }


    /**
     * An edited post's homework replaces anything taken from the extras. editPost must be set
     * before initUI, because the header title and both text watchers' draft saving check it.
     */
    public void _initAfter() {
        if (this.getIntent().hasExtra("postID")) {
            editPost = klass.getPosts().get(this.getIntent().getStringExtra("postID"));
            homework = editPost.getHomework();
        }
        initUI();
        this.updateUI();
    }

    private void initUI() {

        navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);

        // Back closes the screen, and the header action is the Save button that starts sendPost.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRPostHomeworkActivity.this.onBack();
            }

        });
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                KRPostHomeworkActivity.this.sendPost();
            }

        });
        if (editPost!=null) {
            navigationHeaderView.lblTitle.setText(R.string.edit_homework);
        }else {
            navigationHeaderView.lblTitle.setText(R.string.new_homework);
        }
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setActionText(R.string.str_btn_save);


        txtMessage = (EditText) findViewById(R.id.createPost_txtMessage);
        txtTitle = (EditText) findViewById(R.id.edtTitle);
        postMessageAttachmentView = (KRPostMessageAttachmentView) findViewById(R.id.createPost_postMessageAttachmentView);

        txtDueDate = (TextView) findViewById(R.id.createPost_txtDueDate);

        imgSchedule = (KRColorImageView) findViewById(R.id.imgSchedule);
        viewDate = (LinearLayout) findViewById(R.id.viewDate);

        // The schedule icon starts in the disabled colour. updateUI or a schedule result recolours
        // it.
        this.setImagesChecked(imgSchedule, false);

        // Fixes the picked day at 10:00:00.000 local time before it becomes the due date, so the
        // due date never carries the current time of day. For example, year Y, month index 2 and
        // day 5 give the 5th of the third month of Y at 10:00, because Calendar months start at 0.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                myCalendar.set(Calendar.HOUR_OF_DAY, 10);
                myCalendar.set(Calendar.MINUTE, 0);
                myCalendar.set(Calendar.SECOND, 0);
                myCalendar.set(Calendar.MILLISECOND, 0);

                updateDueTextFieldSchedule();
            }

        };
        // The tapped view is passed to disableForTime with 1000 ms before the advanced settings
        // screen is launched. The screen gets the class ID, the homework post type and, if one is
        // set, the current schedule in epoch milliseconds. Its result comes back under request
        // code 1209 and is read in onActivityResult.
        imgSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtensionsKt.disableForTime(v, 1000L);
                Intent previewIntent = new Intent(KRPostHomeworkActivity.this, KRKlassAdvancedSettingsActivity.class);
                previewIntent.putExtra("klassID", klass.getId());
                previewIntent.putExtra("post_type", KRPostType.homework);
                if (scheduleDate != null) {
                    previewIntent.putExtra("scheduleDate", scheduleDate.getTime());
                }
                startActivityForResult(previewIntent, 1209);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

        // The picker opens on myCalendar's current year, month and day, which is the existing due
        // date or schedule date when there is one.
        viewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(KRPostHomeworkActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Each change rechecks Save. Only for new posts is the assignment draft stored, so
        // updateUI can restore it next time; edits to an existing post are never cached.
        txtMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
                if (editPost == null) {
                    saveCachePostAssignment();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        // Same as the message watcher, but it stores the title draft under the title key.
        txtTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
                if (editPost == null) {
                    saveCachePostTitle();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });
        // Mixing is turned on, and the more, location and video buttons are hidden, so only the
        // attachment view's other buttons stay available.
        postMessageAttachmentView.setCanMix(true);
        postMessageAttachmentView.btnMore.setVisibility(View.GONE);
        postMessageAttachmentView.btnLocation.setVisibility(View.GONE);
        postMessageAttachmentView.btnVideo.setVisibility(View.GONE);
        postMessageAttachmentView.listener = new KRPostMessageAttachmentViewListener() {

            @Override
            public void onRemoveAttachments(Object attachment) {
                // Only KRAttachment items, which updateUI loads from an edited post, are queued by
                // ID in the homework's toRemove list. Other removed items leave no record here.
                if (attachment instanceof KRAttachment) {
                    KRAttachment file = (KRAttachment) attachment;
                    KRPostHomeworkActivity.this.homework.getToRemove().add(file.getId());
                }
            }

            @Override
            public void onUpdateAttachments(ArrayList<Object> attachments, ArrayList<Object> thumbAttachments) {
                // The view's lists replace the activity's, so checkValid counts exactly what the
                // view now holds.
                KRPostHomeworkActivity.this.attachments = attachments;
                KRPostHomeworkActivity.this.thumbAttachments = thumbAttachments;
                checkValid();

            }

        };
        postMessageAttachmentView.setOnSelectListener(new KRPostMessageAttachmentView.OnSelectListener() {

            @Override
            public void onShowOptions() {

                // lock focus
                navigationHeaderView.requestFocus();
                // Focus moves to the header so the message field gives it up while the attachment
                // options are shown.
                txtMessage.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            }

            @Override
            public void onHideOptions() {

                // lock focus
                navigationHeaderView.clearFocus();
                // Focus returns to the message field before the keyboard is requested, because
                // showSoftInput is given that field.
                txtMessage.requestFocus();

                // Smooth display keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtMessage, InputMethodManager.SHOW_IMPLICIT);

            }

        });
        // Runs once so Save starts hidden until there is text or an attachment, and a due date.
        checkValid();
    }

    private String getCachePostTitle() {
        // Title drafts are stored per class under "homeworkT" followed by the class ID. A null
        // result means there is no draft.
        String key = "homeworkT" + klass.getId();
        return KRUtils.getObjectForKey(key);
    }

    private String getCachePostAssignment() {
        // Assignment drafts use "homeworkA" followed by the class ID.
        String key = "homeworkA" + klass.getId();
        return KRUtils.getObjectForKey(key);
    }

    private void saveCachePostTitle() {
        String key = "homeworkT" + klass.getId();
        KRUtils.setObjectForKey(key, txtTitle.getText().toString());
    }

    private void saveCachePostAssignment() {
        String key = "homeworkA" + klass.getId();
        KRUtils.setObjectForKey(key, txtMessage.getText().toString());
    }

    /**
     * Deletes both draft keys for this class; __sendPost calls it after a successful send.
     */
    private void resetCache() {
        String key = "homeworkT" + klass.getId();
        KRUtils.removeObjectForKey(key);
        key = "homeworkA" + klass.getId();
        KRUtils.removeObjectForKey(key);
    }

    /**
     * Fills the form from the homework and, for edits, from the post. It appends to the attachment
     * lists instead of replacing them, so it expects them empty, as they are on the first run.
     */
    public void updateUI() {

        if (homework.getDueDate() != null) {
            txtDueDate.setText(DateUtil.convertDateToShortPrettyString(this,homework.getDueDate()));
            dueDate = homework.getDueDate();
            myCalendar.setTime(dueDate);
        }
        for (KRFile file : homework.getFiles()) {
            // A homework file uses its own thumbnail when it has one, otherwise the generic
            // attach-file icon.
            thumbAttachments.add(file.getThumb()!=null?file.getThumb():BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_file));
            attachments.add(file);
        }
        // Only edits load the title and text from the homework, and their setText calls only rerun
        // checkValid. New posts restore the cached drafts; setting them fires the watchers, which
        // write the same draft back and run checkValid.
        if (editPost != null) {
            txtTitle.setText(homework.getTitle());
            txtMessage.setText(homework.getAssignment());
            // Existing server attachments always get the generic attach-file icon as their
            // thumbnail.
            for (KRAttachment ka : editPost.getAttachments().values()) {
                thumbAttachments.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_attach_file));
                attachments.add(ka);
            }
            // A scheduled edit turns the icon on and moves myCalendar to the schedule date, after
            // any due date set above.
            if (editPost.getScheduledAt()!=null) {
                this.setImagesChecked(imgSchedule, true);

                scheduleDate = editPost.getScheduledAt();
                myCalendar.setTime(scheduleDate);
            }

        } else {
            if (getCachePostTitle()!=null) {
                txtTitle.setText(getCachePostTitle());
            }
            if (getCachePostAssignment()!=null) {
                txtMessage.setText(getCachePostAssignment());
            }

        }
        // The view gets the collected entries through addAll and then redraws its attachment list.
        postMessageAttachmentView.attachments.addAll(attachments);
        postMessageAttachmentView.thumbAttachments.addAll(thumbAttachments);
        postMessageAttachmentView.reloadAttachment();
    }

    /**
     * Closes the screen with a slide-up exit animation.
     */
    private void onBack() {
        this.finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    private void checkValid() {

        // Save shows only when there is non-blank text or at least one attachment, and also a due
        // date; the title is never checked. Example: text of only spaces, one attachment and a due
        // date shows Save. Text with no due date hides it.
        if (txtMessage.getText().toString().trim().isEmpty() && attachments.size()==0 ) {
            //disable post button
            navigationHeaderView.setActionButtonVisible(View.GONE);
        } else if (dueDate == null) {
            //disable post button
            navigationHeaderView.setActionButtonVisible(View.GONE);
        } else {
            //enable post button
            navigationHeaderView.setActionButtonVisible(View.VISIBLE);
        }
    }

    /**
     * Copies the picked day, fixed at 10:00, into dueDate and the label, then rechecks Save, which
     * may now appear.
     */
    private void updateDueTextFieldSchedule() {
        dueDate = myCalendar.getTime();
        txtDueDate.setText(DateUtil.convertDateToShortPrettyString(this,myCalendar.getTime()));
        checkValid();
    }

    /**
     * Puts the placeholder text back and drops the due date. It does not call checkValid, so
     * callers run it afterwards.
     */
    private void cleatDueTextField() {
        dueDate = null;
        txtDueDate.setText(this.getString(R.string.str_guide_newhomework_date));
    }

    /**
     * Clears the schedule and greys the icon.
     */
    private void clearSchedule() {
        scheduleDate = null;
        this.setImagesChecked(imgSchedule, false);
    }

    private void sendPost() {
        // For edits this new post is replaced by editPost, so the class ID and empty text set here
        // are dropped and the edited post keeps its own values.
        KRPost post = new KRPost();
        post.setKlassID(klass.getId());
        post.setText("");
        if (editPost != null) {
            post = editPost;
        }
        // The scheduled flag and time always follow scheduleDate, and reply and signature are
        // always turned off.
        if (scheduleDate != null) {
            post.setScheduled(true);
            post.setScheduledAt(scheduleDate);
        } else {
            post.setScheduled(false);
            post.setScheduledAt(null);

        }
        post.setRequireReply(false);
        post.setRequireSignature(false);

        // A scheduled post first shows a confirmation that includes the schedule date. Only the
        // positive button goes on to _sendPost; the other button does nothing.
        if (post.isScheduled()) {
            final KRPost finalPost = post;

            MessageDialog.showAlertMsg(KRPostHomeworkActivity.this,
                    KRPostHomeworkActivity.this.getString(R.string.app_name),
                    KRPostHomeworkActivity.this.getString(R.string.str_dialog_content_post_schedule, DateUtil.convertDateToPrettyString(post.getScheduledAt())),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KRPostHomeworkActivity.this._sendPost(finalPost);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            this._sendPost(post);
        }

    }

    /**
     * Both branches ask the same yes or no question with a different message for edits and new
     * posts. Yes sends with a reminder and no sends without one, so either answer sends the post.
     */
    private void _sendPost(final KRPost finalPost) {

        if (editPost!=null) {
            MessageDialog.showAlertMsg(this,
                    this.getString(R.string.app_name),
                    this.getString(R.string.remind_update_post),
                    R.string.str_label_yes,
                    R.string.str_label_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KRPostHomeworkActivity.this.__sendPost(finalPost, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KRPostHomeworkActivity.this.__sendPost(finalPost, false);
                        }
                    });
        }else {
            MessageDialog.showAlertMsg(this,
                    this.getString(R.string.app_name),
                    this.getString(R.string.remind_add_homework),
                    R.string.str_label_yes,
                    R.string.str_label_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KRPostHomeworkActivity.this.__sendPost(finalPost, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KRPostHomeworkActivity.this.__sendPost(finalPost, false);
                        }
                    });
        }

    }

    private void __sendPost(KRPost post, final boolean remind) {
        // remind true sets the remind type to homework, and false clears it.
        if (remind) {
            post.setRemindType(KRPostType.homework);
        }else {
            post.setRemindType(null);
        }
        // The list given to send is taken here, and the homework gets its own list from a second
        // getFiles call.
        ArrayList<KRFile> files = postMessageAttachmentView.getFiles();

        // The homework is refreshed from the current fields right before sending, so nothing typed
        // after the confirmation dialogs opened is lost.
        homework.setDueDate(dueDate);
        homework.setTitle(txtTitle.getText().toString());
        homework.setAssignment(txtMessage.getText().toString());
        homework.setFiles(postMessageAttachmentView.getFiles());
        post.setHomework(homework);

        // Shows a 0–100 progress dialog when there are files to upload, or when the post has an
        // event with a cover image. Otherwise it shows a plain busy dialog.
        if (files.size() > 0) {
            ProgressDlg.showProgressProcess(this, this.getString(R.string.str_guide_upload_files));
            ProgressDlg.pd.setMax(100);
        } else if (post.getEvent()!=null && post.getEvent().getCoverImage()!=null) {
            ProgressDlg.showProgressProcess(this, this.getString(R.string.str_guide_upload_event));
            ProgressDlg.pd.setMax(100);
        }
        else {
            ProgressDlg.showProcess(this, "");
        }
        // Save stays disabled until onSuccess or onError turns it back on, which blocks a second
        // send while one is running.
        this.navigationHeaderView.setActionButtonEnabled(false);
        post.send(files, new KRApiHandler() {

            @Override
            public void onSuccess() {
                // Drafts and the app cache are cleared on every success. Edits, and new posts sent
                // without a reminder, close the screen. A new post sent with a reminder clears the
                // form for another homework and resets the calendar to now. Its schedule ends off
                // and its due date null, so checkValid hides Save.
                ProgressDlg.closeprocess(KRPostHomeworkActivity.this);
                AppUtil.clearCache(KRPostHomeworkActivity.this);
                KRPostHomeworkActivity.this.resetCache();
                if (KRPostHomeworkActivity.this.editPost!=null) {
                    KRPostHomeworkActivity.this.finish();
                }else {
                    if (remind) {
                        txtMessage.setText(null);
                        txtTitle.setText(null);
                        KRPostHomeworkActivity.this.clearSchedule();
                        KRPostHomeworkActivity.this.cleatDueTextField();
                        myCalendar.setTime(new Date());
                        postMessageAttachmentView.attachments.clear();
                        postMessageAttachmentView.thumbAttachments.clear();
                        postMessageAttachmentView.reloadAttachment();
                        checkValid();
                    }else {
                        KRPostHomeworkActivity.this.finish();
                    }
                }
                KRPostHomeworkActivity.this.navigationHeaderView.setActionButtonEnabled(true);
            }

            @Override
            public void onError(KRException e) {
                // The form keeps its contents, so the user can retry after reading the error.
                ProgressDlg.closeprocess(KRPostHomeworkActivity.this);
                KRPostHomeworkActivity.this.navigationHeaderView.setActionButtonEnabled(true);
                MessageDialog.showErrorAlert(KRPostHomeworkActivity.this, e);
            }

            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {

                // The update is posted to the UI thread before it touches the dialog. The
                // percentage is bytesWritten divided by totalSize times 100, truncated: 512 of
                // 2048 bytes gives 25, and 2047 of 2048 gives 99.
                KRPostHomeworkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressDlg.pd != null) {
                            int progress = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                            int lastProgress = 0;
                            ProgressDlg.pd.setProgress(lastProgress);
                            ProgressDlg.pd.setProgress(progress);
                        }
                    }
                });
            }
        });

    }

    /**
     * The primary colour marks a schedule as set, and the disabled colour marks it as unset.
     */
    private void setImagesChecked(KRColorImageView imgView, boolean isChecked) {
        if (isChecked) {

            imgView.setImgColor(ContextCompat.getColor(this, R.color.krPrimary));

        } else {
            imgView.setImgColor(ContextCompat.getColor(this, R.color.krDisabled));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Each request code is handed to its
        // attachment-view method, while 1209 is the advanced settings result started from the
        // schedule icon.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1116) {
                List<String> pathImgs = Matisse.obtainPathResult(data);
                postMessageAttachmentView.didSelectImagesFromGallery(pathImgs);
            } else if (requestCode == 1119) {
                // The edited picture's path arrives in the "image_path" extra.
                Bundle b =  data.getExtras();
                String iImage = b.getString("image_path");
                postMessageAttachmentView.didEditPicture(iImage);
            } else if (requestCode == 1123) {
                postMessageAttachmentView.didFinishRecordAudio();
            } else if (requestCode == 1112) {
                postMessageAttachmentView.didFinishTakingPicture();
            }else if (requestCode == 1122) {
                postMessageAttachmentView.didSelectAudio(data.getData());
            }else if (requestCode == 1115) {
                postMessageAttachmentView.didSelectFile(data.getData());
            }
            else if (requestCode == 1209) {
                // A missing or zero "scheduleDate" extra clears the schedule, and any other value
                // is read as epoch milliseconds. Example: 0 gives a null schedule and a grey icon,
                // while a positive value gives that instant and the primary colour.
                long timeInterval = data.getLongExtra("scheduleDate", 0);
                if (timeInterval == 0) {
                    scheduleDate = null;
                } else {
                    scheduleDate = new Date();
                    scheduleDate.setTime(timeInterval);
                }
                setImagesChecked(imgSchedule, scheduleDate != null);
            }else if  (requestCode ==   CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped image's file path, taken from the result URI, is passed to
                // didEditPicture.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    postMessageAttachmentView.didEditPicture(result.getUri().getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to EasyPermissions with the attachment view as the receiver, so
        // the view gets the granted or denied callbacks for permissions it requested.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, postMessageAttachmentView);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


}
