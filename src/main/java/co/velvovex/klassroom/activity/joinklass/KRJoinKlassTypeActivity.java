/*
 * Lets a user choose the role under which they ask to join a class, working on a join request
 * passed in as JSON. onCreate decodes the request and a message from the intent, then wires the
 * buttons. The parent and relative choices hand the request on to the student-picking screen. The
 * teacher and administration choices ask for a position in a dialog and send the request from
 * here. A successful send opens the congratulation screen and closes this one, and a failure shows
 * the error message.
 */
package co.velvovex.klassroom.activity.joinklass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.DialogInput;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class KRJoinKlassTypeActivity extends BaseActivity {

  private Button btnParent;
  private Button btnRelative;
  private Button btnAdmin;
  private Button btnTeacher;

  private TextView btnToggleOther;
  private String checkMessage;
  private KRMemberType type = KRMemberType.parentrelative;
  private KRJoinRequest joinRequest;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_join_klass_type);
    // initVariable runs first so joinRequest and checkMessage are set before any button handler
    // can use them.
    initVariable();
    initUI();
  }

  private void initUI() {
    btnParent = findViewById(R.id.btn_jointype_parent);
    btnTeacher = findViewById(R.id.btn_jointype_teacher);
    btnRelative = findViewById(R.id.btn_jointype_relative);
    btnAdmin = findViewById(R.id.btn_jointype_admin);
    btnToggleOther = findViewById(R.id.btnOther);


    btnParent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KRJoinKlassTypeActivity.this.type = KRMemberType.parentrelative;
        gotoStudents();
      }
    });

    btnAdmin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KRJoinKlassTypeActivity.this.type = KRMemberType.administration;
        joinClass();
      }
    });

    btnTeacher.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KRJoinKlassTypeActivity.this.type = KRMemberType.teacher;
        joinClass();
      }
    });

    btnRelative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KRJoinKlassTypeActivity.this.type = KRMemberType.parentrelative;
        gotoStudents();
      }
    });

    btnToggleOther.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        btnAdmin.setVisibility(View.VISIBLE);
        btnRelative.setVisibility(View.VISIBLE);
        btnTeacher.setVisibility(View.VISIBLE);
        btnToggleOther.setVisibility(View.GONE);
      }
    });

    // Only the parent button shows at first; tapping btnToggleOther reveals the other three roles
    // and hides the toggle itself, so the reveal happens once per screen.
    btnAdmin.setVisibility(View.GONE);
    btnRelative.setVisibility(View.GONE);
    btnTeacher.setVisibility(View.GONE);

    navigationHeaderView = findViewById(R.id.navigationHeaderView);
    navigationHeaderView.lblTitle.setText(R.string.str_title_joinclass);
    navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
      @Override
      public void onBack() {
        goBack();
      }
    });

  }

  public void initVariable() {
    // Gson returns null for a null string, so joinRequest is null when the join_request extra is
    // missing, and joinClass needs it present.
    String strInfo = getIntent().getStringExtra("join_request");
    checkMessage = getIntent().getStringExtra("check_message");

    Gson gson = new Gson();
    joinRequest = gson.fromJson(strInfo, KRJoinRequest.class);
  }

  /**
   * Re-serializes joinRequest for the next screen. Only joinClass calls setType, so on the parent
   * and relative paths the request goes on with whatever type it arrived with.
   */
  public void gotoStudents() {
    Intent intent = new Intent(this, KRJoinKlassListStudentActivity.class);
    Gson gson = new Gson();
    intent.putExtra("join_request", gson.toJson(joinRequest));
    intent.putExtra("check_message", checkMessage);
    intent.putExtra("navigation", navigationName);

    startActivity(intent);
    overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
  }

  public void joinClass() {
    // In this class joinClass is reached only from the teacher and administration buttons, so
    // those clicks take the dialog branch.
    joinRequest.setType(type);
    if (joinRequest.getType() == KRMemberType.parentrelative) {
      sendJoinRequest();
    } else {
      // Teachers and administration staff are asked for their position first
      final String[] positionText = {null};
      ArrayList<DialogInput> dialogInputs = new ArrayList<>();
      dialogInputs.add(new DialogInput(KRApplication.getContext().getString(R.string.join_info_position_title), null, new DialogInput.OnTextChanged() {
        @Override
        public void onTextChanged(String val) {
          positionText[0] = val;
        }
      }));

      ArrayList<DialogButton> dialogButtons = new ArrayList<>();
      dialogButtons.add(new DialogButton(KRApplication.getContext().getString(R.string.str_btn_ok), false, v -> {
        ProgressDlg.showProcess(this, getString(R.string.str_loader_sendrequest));
        // A user who never types leaves positionText[0] null, which becomes an empty position;
        // otherwise spaces are trimmed, so " Head teacher " becomes "Head teacher".
        joinRequest.setPosition(positionText[0] == null ? "" : positionText[0].trim());
        sendJoinRequest();
      }));

      dialogButtons.add(new DialogButton(KRApplication.getContext().getString(R.string.str_btn_cancel), true, v -> {

      }));

      new CustomAlertDialog.Builder(this)
              .setTitle(R.string.app_name)
              .setDescription(R.string.join_info_position_title)
              .setButtonsVertical(dialogButtons)
              .setInputsVertical(dialogInputs)
              .setCancelable(true)
              .show();

    }

  }

  private void sendJoinRequest() {
    // Both outcomes close the progress dialog before moving on, so the loader does not outlive the
    // request.
    joinRequest.send(new KRApiHandler() {
      @Override
      public void onSuccess() {
        ProgressDlg.closeprocess(KRJoinKlassTypeActivity.this);
        gotoFinish();
      }

      @Override
      public void onError(KRException exception) {
        ProgressDlg.closeprocess(KRJoinKlassTypeActivity.this);
        MessageDialog.showAlertMsg(KRJoinKlassTypeActivity.this, getString(R.string.str_title_error), exception.getMessage());
      }
    });
  }

  private void gotoFinish() {
    Intent intent = new Intent(this, KRJoinKlassCongratActivity.class);
    intent.putExtra("navigation", navigationName);

    startActivity(intent);
    // finish after startActivity drops this screen from the back stack, so back from the
    // congratulation screen does not return to the role choice.
    finish();
    overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
  }

  private void goBack() {
    // Back goes through the shared navigation controller under this flow's navigationName rather
    // than a plain finish.
    NavigationContoller.getInstance().pop(navigationName, this);
  }
}
