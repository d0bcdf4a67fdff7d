/*
 * Lets the user resolve a student entry that may duplicate existing students, by walking through
 * the candidates one at a time and either linking to one or choosing to create a new one. The
 * entered student and the candidate list arrive as serialized strings in the launching intent.
 * `current` and `selectedStudent` track which candidate is shown, and `updateUI` redraws from
 * them; a null `selectedStudent` switches the screen to create mode. The outcome goes back to the
 * caller as a RESULT_OK intent whose boolean extra "create" tells whether to create a new student
 * or whether linking already succeeded.
 */
package co.velvovex.klassroom.activity.student;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class KRCheckStudentActivity extends BaseActivity{
	private ImageView imgProfile;

    private TextView txtStudentInfo, txtMessage;
    private TextView txtMessageGuide;
    private TextView txtMessage2;
    private Button btnCreate;  
    private Button btnYes, btnNo;
    private LinearLayout layDuplicates;
    private LinearLayout layButtons;
    /**
     * Stays empty when the "students" extra is absent. `current` is the index of the shown entry,
     * and -1 means none has been shown yet.
     */
    private ArrayList<KRStudent> data = new ArrayList<KRStudent>();
    /**
     * Null means no candidate is left to offer, and `updateUI` then shows the create button
     * instead of the candidate.
     */
    private KRStudent selectedStudent = null;
    private KRStudent student = null;
    private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_studentcheck); 
		// Must run before `initUI`, because `initUI` reads `data` to pick the first candidate.
		initVariable();
		initUI();
	}	

	public void initVariable() {
		if(getIntent().hasExtra("student")){
			// The student being entered; the create-mode branch of `updateUI` reads its name and
			// relationship.
			student = AppUtil.unserializeObject(getIntent().getStringExtra("student"), KRStudent.class);
		}
		
		if(getIntent().hasExtra("students")){
			data = AppUtil.unserializeObject(getIntent().getStringExtra("students"), new TypeToken<ArrayList<KRStudent>>(){}.getType());
		}
	}

	public void initUI() {
		navigationHeaderView = (KRNavigationHeaderView)findViewById(R.id.navigationHeaderView);
		imgProfile = (ImageView)findViewById(R.id.comment_imgUser);
        txtStudentInfo = (TextView)findViewById(R.id.txtStudentInfo);
        txtMessage = (TextView)findViewById(R.id.txtMessage);
        txtMessageGuide = (TextView)findViewById(R.id.txtMessageGuide);
        txtMessage2 = (TextView)findViewById(R.id.txtMessage2);
        btnCreate = (Button)findViewById(R.id.btnCreate);
        btnYes = (Button)findViewById(R.id.btnYes);
        btnNo = (Button) findViewById(R.id.btnNo);
        layDuplicates = (LinearLayout)findViewById(R.id.layDuplicates);
        layButtons = (LinearLayout)findViewById(R.id.layoutButtons);
     
      
        navigationHeaderView.enableCloseButton();
		navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

    		@Override
    		public void onBack() {
    			goBack();
    		}

    	});

		navigationHeaderView.lblTitle.setText(getString(R.string.title_child_information));
        btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savingStudent();
			}
		});
        
        btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Linking starts only from this dialog's listener, after the user confirms; the
				// last argument passes no listener for the other choice.
				MessageDialog.showAlertMsg(KRCheckStudentActivity.this, getString(R.string.str_dialog_title_student_create), getString(R.string.str_dialog_content_student_link), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						linkingStudent();
					}
				}, null);
			}
		});
        
        btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Show the next possible duplicate, or fall back to creating a new student
				if(data.size() > current + 1){
					
					current = current + 1;
					selectedStudent = data.get(current);
					
					// Alpha is reset to opaque, then the panel fades in over one second so the
					// swap to the next candidate is visible; fill-after keeps the final opaque
					// state.
					layDuplicates.setAlpha(1);
		            AlphaAnimation anim = new AlphaAnimation(0, 1);
		            anim.setDuration(1000);
		            anim.setFillAfter(true);
		            layDuplicates.startAnimation(anim);
				}
				else{
					selectedStudent = null;
				}
				updateUI();
			}
		});
        
        // With an empty list selectedStudent stays null, so the first `updateUI` opens directly in
        // create mode.
        if(data.size() > 0){
        	selectedStudent = data.get(0);
        	current = 0;
        }
        
    	updateUI();
	}

	public void updateUI()
	{
	    // The count shown is the total number of candidates, not how many remain.
	    txtMessage.setText(getString(R.string.str_msg_studentcheck, data.size()));
	    
	    if(selectedStudent != null){
	    	
	    	layDuplicates.setVisibility(View.VISIBLE);
	    	btnCreate.setVisibility(View.GONE);
	    	
	    	txtStudentInfo.setText(getString(R.string.str_guide_relation, selectedStudent.getFullName(), selectedStudent.getRelated()));
	    	Picasso.with(this).load(selectedStudent.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.photo_placeholder).fit().centerCrop().error(R.drawable.photo_placeholder).fit().centerCrop().into(imgProfile);
	    	
	    }
	    else{
	    	// This branch hides the yes/no row, so No cannot be pressed again, and no path makes
	    	// these views visible again.
	    	txtStudentInfo.setText(getString(R.string.str_guide_relation, student.getFullName(), student.getRelationship().toString()));
	    	imgProfile.setVisibility(View.GONE);
	    	layButtons.setAlpha(0);
	    	layButtons.setVisibility(View.GONE);
	    	
	    	txtMessage2.setVisibility(View.GONE);
	    	txtMessage.setVisibility(View.GONE);
	    	txtMessageGuide.setVisibility(View.GONE);
	    	
	    	btnCreate.setVisibility(View.VISIBLE);
	    }
	}
	
	public void goBack() {
		finish();
    	overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
	}
	
	public void savingStudent(){
		Intent intent = new Intent();
		// True asks the caller to create the student itself; the successful link path returns
		// false instead.
		intent.putExtra("create", true);
		
		setResult(RESULT_OK, intent);
		
		goBack();

	}
	
	public void linkingStudent(){
		
		ProgressDlg.showProcess(this, getString(R.string.str_guide_linkstudent));
		// Both buttons stay disabled while the request runs, so a second link or a skip cannot
		// start; only the error path enables them again.
		btnYes.setEnabled(false);
		btnNo.setEnabled(false);
		
		// Links the shown candidate, by its id, with the entered student.
		KRClient.getInstance().getUser().linkStudent(selectedStudent.getId(), student, new KRApiHandler() {

			@Override
			public void onSuccess() {
				super.onSuccess();
				ProgressDlg.closeprocess(KRCheckStudentActivity.this);
				
				Intent intent = new Intent();
				intent.putExtra("create", false);
				
				setResult(RESULT_OK, intent);
				
				goBack();
			}
			
			@Override
			public void onError(KRException error) {
				ProgressDlg.closeprocess(KRCheckStudentActivity.this);
				btnYes.setEnabled(true);
				btnNo.setEnabled(true);
				
				// The buttons were re-enabled above, so the user can retry or skip after
				// dismissing this error.
				MessageDialog.showAlertMsg(KRCheckStudentActivity.this, getString(R.string.str_title_error), error.getMessage());
			}
		});
	}
}
