/*
 * Lets the user pick students for a join request that arrives as JSON under join_request, then
 * sends it. The rows come from the current KRClient user's getStudentsWithoutSelf(). That list is
 * shown at setup, refreshed from the server by reloadStudentList, and reread from the local user
 * on every resume. arrCheckedIDs is handed to StudentAdapter, and checkValid enables Next only
 * while it is non-empty. After a successful send, the screen opens KRJoinKlassCongratActivity and
 * finishes.
 */
package co.velvovex.klassroom.activity.joinklass;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.student.KREditStudentActivity;
import co.velvovex.klassroom.adapter.StudentAdapter;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.ListViewUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class KRJoinKlassListStudentActivity extends BaseActivity {
	
	private ArrayList<KRStudent> arrStudent;
	/**
	 * The same list object is given to StudentAdapter and later to joinRequest.setStudents;
	 * checkValid reads only its size.
	 */
	private ArrayList<String> arrCheckedIDs;
	
	private String checkMessage;
	private KRJoinRequest joinRequest;
	private StudentAdapter adpStudent;

	private ListView lstStudent;
	private KRStudent krStudent;
	private Button btnNext;
	private LinearLayout viewAddStudent;
	
	/**
	 * Fixed to parentrelative, the same type the info screen sets before its check; joinClass
	 * applies it again before sending.
	 */
	private KRMemberType type = KRMemberType.parentrelative;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_klass_liststudent);
		initVariable();
		// Must follow initVariable, because the adapter is built from the arrays created there;
		// checkValid comes after so btnNext is already bound.
		initUI();
		checkValid();
	}
	public void initVariable() {
		krStudent = new KRStudent();
		arrStudent = new ArrayList<>();
		arrCheckedIDs = new ArrayList<>();

		String strJoinRequestJson = getIntent().getStringExtra("join_request");
		checkMessage = getIntent().getStringExtra("check_message");
		// Rebuilds the request the info screen serialized, keeping the key and type it held.
		joinRequest = new Gson().fromJson(strJoinRequestJson, KRJoinRequest.class);
	}
	
	private void initUI(){
		navigationHeaderView = (KRNavigationHeaderView) findViewById(R.id.navigationHeaderView);
		navigationHeaderView.lblTitle.setText(R.string.str_title_joinclass);
		navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
			@Override
			public void onBack() {
				goBack();
			}
		});
		viewAddStudent = (LinearLayout) findViewById(R.id.viewAddStudent);
		btnNext = (Button) findViewById(R.id.btnNext);
		adpStudent = new StudentAdapter(this, arrStudent, arrCheckedIDs);
		adpStudent.setOnClickListener(new StudentAdapter.OnClickListener() {
			@Override
			public void onEdit(KRStudent student) {
				
			}
		});
		lstStudent = (ListView) findViewById(R.id.lst_joininfo_student);
		lstStudent.setAdapter(adpStudent);
		// The height is computed from the rows present now, so this call is repeated wherever the
		// student data changes.
		ListViewUtil.setListViewHeightBasedOnChildren(lstStudent);
		lstStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Re-checks Next only when the clicked view's id is the row checkbox id; other
				// clicks leave the button as it is.
				if (view.getId() == R.id.chk_rowstudent_selection) {
					checkValid();
				}
			}
		});
		lstStudent.setSoundEffectsEnabled(false);
		viewAddStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addStudent();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinClass();
			}
		});
		
		// The list is filled only once a user exists, since _initAfter reads getUser().
		if (KRClient.getInstance().getUser() == null){
			KRClient.getInstance().connect(new KRApiHandler() {
				@Override
				public void onSuccess() {
					_initAfter();
				}
			});
		} else {
			_initAfter();
		}
	}

	private void _initAfter(){
		// Shows the students already held locally, then reloadStudentList fetches fresh ones from
		// the server.
		adpStudent.setStudents(KRClient.getInstance().getUser().getStudentsWithoutSelf());
		reloadStudentList();
	}

	public void addStudent(){
		Intent intent = new Intent(this, KREditStudentActivity.class);
		intent.putExtra("navigation", navigationName);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
	}
	public void reloadStudentList(){
		adpStudent.reload();
		ProgressDlg.showProcess(KRJoinKlassListStudentActivity.this, "");
		// On success the adapter gets the refreshed list, the list height is recomputed, the
		// spinner closes and Next is re-evaluated. On error the spinner closes and the message is
		// shown.
		KRClient.getInstance().getUser().loadStudents(new KRApiHandler() {
			@Override
			public void onSuccess() {
				super.onSuccess();
					adpStudent.setStudents(KRClient.getInstance().getUser().getStudentsWithoutSelf());
					adpStudent.reload();
					ListViewUtil.setListViewHeightBasedOnChildren(lstStudent);
					ProgressDlg.closeprocess(KRJoinKlassListStudentActivity.this);
					checkValid();
			}
			@Override
			public void onError(KRException e) {
				ProgressDlg.closeprocess(KRJoinKlassListStudentActivity.this);
				MessageDialog.showAlertMsg(KRJoinKlassListStudentActivity.this, getString(R.string.str_title_error), e.getMessage());
			}
		});
		// Runs right away, before loadStudents answers; the success callback checks again after
		// the data changes.
		checkValid();
	}
	public void checkValid() {
		if(arrCheckedIDs.size() == 0){
			btnNext.setEnabled(false);
			btnNext.setTextColor(Color.GRAY);
		}else{
			btnNext.setEnabled(true);
			btnNext.setTextColor(Color.WHITE);
		}
	}
	public void joinClass() {
		joinRequest.setStudents(arrCheckedIDs);
		joinRequest.setType(type);
		
		// Closes any progress dialog still up, such as the reload spinner, before the send spinner
		// opens.
		ProgressDlg.closeprocess(this);
		ProgressDlg.showProcess(KRJoinKlassListStudentActivity.this, getString(R.string.str_loader_sendrequest));
		joinRequest.send(new KRApiHandler() {
			@Override
			public void onSuccess() {
				ProgressDlg.closeprocess(KRJoinKlassListStudentActivity.this);
				gotoFinish();
			}
			@Override
			public void onError(KRException e) {
				ProgressDlg.closeprocess(KRJoinKlassListStudentActivity.this);
				MessageDialog.showAlertMsg(KRJoinKlassListStudentActivity.this, getString(R.string.str_title_error), e.getMessage());
			}
		});
	}
	private void gotoFinish(){
		Intent intent = new Intent(this, KRJoinKlassCongratActivity.class);
		intent.putExtra("navigation", navigationName);
		startActivity(intent);
		// Finishing removes the selection screen, so back from the congratulation screen does not
		// return here.
		finish();
		overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
	}
	private void goBack(){
		NavigationContoller.getInstance().pop(navigationName, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first after onCreate. It rereads the user's local
		// students without a server call, so the list reflects whatever the user object holds
		// after returning from KREditStudentActivity. It does not call checkValid.
		if (KRClient.getInstance().getUser() == null){
			KRClient.getInstance().connect(new KRApiHandler() {
				@Override
				public void onSuccess() {
					initOnResume();
				}
			});
		} else {
			initOnResume();
		}
	}

	private void initOnResume() {
		adpStudent.setStudents(KRClient.getInstance().getUser().getStudentsWithoutSelf());
		adpStudent.reload();
		ListViewUtil.setListViewHeightBasedOnChildren(lstStudent);
	}
}
