/*
 * Collects a klass key for a join request from three sources: typing it, scanning a QR code in
 * LiveBarcodeScanningActivity once camera permission is granted, or an app-link URI whose first
 * query parameter is key. Setup waits for KRClient to hold a user, then _initAfter creates a fresh
 * KRJoinRequest, binds the views and installs the listeners. Every path ends in
 * goToKlassTypeActivity, which sets the member type and asks the server to check the request. If
 * the user confirms the returned message, the request goes to KRJoinKlassTypeActivity as JSON.
 */
package co.velvovex.klassroom.activity.joinklass;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.NavUtils;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.qrcodereader.LiveBarcodeScanningActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.util.ExtensionsKt;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class KRJoinKlassInfoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
	
	private EditText edtKlassPosition;
	
	private EditText edtKlassKey;
	private View blockKlassPosition;
	private Button btnNext;
	private Button btnScanQR;
	private ImageView gifQRCode;
	/**
	 * Null until _initAfter runs; joinClassManually, onActivityResult, the app-link branch of
	 * updateUI and goToKlassTypeActivity all dereference it.
	 */
	KRJoinRequest joinRequest = null;
	
	/**
	 * onActivityResult matches this code to pick out the scanner's result.
	 */
	private final int REQUEST_FOR_OPEN_QR_CODE = 1600;
	private Uri appLinkData;
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// 1112 is the code the scan button passes to EasyPermissions.requestPermissions, so
		// granting the camera opens the scanner without a second tap.
		if (requestCode == 1112)
			openQRCodeReader();
	}
	
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_klass_info);
		initVariable();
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
		
		edtKlassPosition = (EditText) findViewById(R.id.edtKlassPosition);
		edtKlassKey = (EditText) findViewById(R.id.edtKlassKey);
		blockKlassPosition = (View) findViewById(R.id.blockKlassPosition);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnScanQR = (Button) findViewById(R.id.btnScanQR);
		gifQRCode = (ImageView) findViewById(R.id.gifQRCode);
	}
	
	private void updateUI(){
		
		// One watcher serves both fields. Any edit hides the QR animation and re-evaluates Next,
		// including setText calls made from an app link or a scan.
		TextWatcher mTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				gifQRCode.setVisibility(View.GONE);
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				checkValid();
			}
		};
		
		edtKlassPosition.addTextChangedListener(mTextWatcher);
		edtKlassKey.addTextChangedListener(mTextWatcher);
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				joinClassManually();
			}
		});
		
		btnScanQR.setOnClickListener((view) -> {
			String[] perm = {android.Manifest.permission.CAMERA};
			
			if (EasyPermissions.hasPermissions(this, perm)) {
				ExtensionsKt.disableForTime(view, 1000L);
				openQRCodeReader();
			} else {
				EasyPermissions.requestPermissions(this,
						getString(R.string.str_guide_permission_camera),
						1112, perm);
			}
		});
		
		if (appLinkData != null) {
			
			// Only the first query parameter is read; it must be "key=<klass key>"
			String appLinkDataStr = appLinkData.getEncodedQuery();
			if (appLinkDataStr != null) {
				// For a query like key=Ab%20c&x=1, splitting on & gives [key=Ab%20c, x=1] and the
				// first part splits into [key, Ab%20c], so the key becomes "Ab c". A bare "key="
				// splits into just [key] and ends in invalidQrCode.
				String ar[] = appLinkDataStr.split("&");
				if (ar!=null && ar.length>0) {
					ar = ar[0].split("=");
				} else {
					ar = new String[0];
				}
				
				if (ar!=null && ar.length>1 && ar[0] != null && ar[0].equalsIgnoreCase("key")) {
					// Unlike typed and scanned keys, this key is only percent-decoded from the
					// query, with no lowercasing or trimming.
					String strKey = Uri.decode(ar[1]);
					joinRequest.setKlassKey(strKey);
					edtKlassKey.setText(strKey);
					// A key from a link is checked at once, without waiting for Next.
					joinClassAutomatically();
				} else {
					invalidQrCode();
				}
			} else {
				invalidQrCode();
			}
		}
		
		// Runs last so Next matches the key field after any app-link fill; with no link and an
		// empty field, Next starts disabled.
		checkValid();
	}
	
	private void invalidQrCode() {
		MessageDialog.showAlertMsg(this, getString(R.string.str_title_error), getString(R.string.lbl_wrond_qr_code));
	}
	
	private void openQRCodeReader() {
		Intent qrCodeReaderIntent = new Intent(this, LiveBarcodeScanningActivity.class);
		// Passes navigationName along under "navigation", the same extra this flow's other screens
		// receive.
		qrCodeReaderIntent.putExtra("navigation", navigationName);
		startActivityForResult(qrCodeReaderIntent, REQUEST_FOR_OPEN_QR_CODE);
	}
	
	public void initVariable(){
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
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent must come before initVariable, because _initAfter reads
		// getIntent().getData(); otherwise a second app link would reuse the first intent's data.
		setIntent(intent);
		initVariable();
	}
	private void _initAfter(){
		joinRequest = new KRJoinRequest();
		appLinkData = getIntent().getData();
		
		initUI();
		updateUI();
	}
	/**
	 * Only the key field decides: whitespace-only text counts as empty, and the position field has
	 * no effect here.
	 */
	public void checkValid(){
		if(edtKlassKey.getText().toString().trim().isEmpty()){
			btnNext.setEnabled(false);
			btnNext.setTextColor(Color.GRAY);
		}else{
			btnNext.setEnabled(true);
			btnNext.setTextColor(Color.WHITE);
		}
		
	}
	public void joinClassManually(){
		// Typed keys are lowercased and trimmed, so " AbC " becomes "abc".
		joinRequest.setKlassKey(edtKlassKey.getText().toString().toLowerCase().trim());
		goToKlassTypeActivity();
	}
	public void joinClassAutomatically(){
		goToKlassTypeActivity();
	}
	private void goToKlassTypeActivity(){

		// The member type is always KRMemberType.parentrelative
		joinRequest.setType(KRMemberType.parentrelative);
		// The server's message s becomes the dialog text. Only Yes moves on, carrying s as
		// check_message. Cancel or dismissing the cancelable dialog keeps the user here with the
		// key still filled in.
		joinRequest.check(new KRApiHandler<String>() {
			@Override
			public void onSuccess(String s) {
				ProgressDlg.closeprocess(KRJoinKlassInfoActivity.this);
				
				ArrayList<DialogButton> arrButtons = new ArrayList<>();
				arrButtons.add(new DialogButton(getText(R.string.str_label_yes), false, (View v) -> {
					ProgressDlg.showProcess(KRJoinKlassInfoActivity.this, getString(R.string.str_loader_sendrequest));
					Gson gson = new Gson();
					Intent intent;
					intent = new Intent(KRJoinKlassInfoActivity.this, KRJoinKlassTypeActivity.class);
					intent.putExtra("check_message", s);
					// Gson serializes the request under join_request;
					// KRJoinKlassListStudentActivity rebuilds a KRJoinRequest from that same extra
					// name.
					intent.putExtra("join_request", gson.toJson(joinRequest));
					intent.putExtra("navigation", navigationName);
					startActivity(intent);
					
					overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
					ProgressDlg.closeprocess(KRJoinKlassInfoActivity.this);
				}));
				
				arrButtons.add(new DialogButton(getText(R.string.str_btn_cancel), true, (View v) -> {
					// Cancel
				}));
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(KRJoinKlassInfoActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setDescription(s);
				builder.setButtonsVertical(arrButtons);
				builder.setCancelable(true);
				builder.show();
			}
			
			@Override
			public void onError(KRException e) {
				ProgressDlg.closeprocess(KRJoinKlassInfoActivity.this);
				MessageDialog.showAlertMsg(KRJoinKlassInfoActivity.this, getString(R.string.str_title_error), e.getMessage());
			}
		});
	}
	
	private void goBack(){
		// As task root there is no back stack to return to, so the manifest parent is started with
		// CLEAR_TOP; if getParentActivityIntent returns null, the press does nothing.
		if (isTaskRoot()){
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null){
				upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				finish();
			}
		} else {
			// Otherwise this screen is popped from the flow named navigationName.
			NavigationContoller.getInstance().pop(navigationName, this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled scans and results without a classKey are ignored. A scanned key is lowercased
		// and trimmed like a typed one, and setText also fires the watcher, which enables Next.
		if (requestCode == REQUEST_FOR_OPEN_QR_CODE && resultCode == RESULT_OK) {
			if (data != null && data.hasExtra("classKey")) {
				String strClassKey = data.getStringExtra("classKey");
				edtKlassKey.setText(strClassKey.toLowerCase().trim());
				joinRequest.setKlassKey(strClassKey.toLowerCase().trim());
                joinClassAutomatically();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same root handling as goBack, but when not root it falls back to the default back
		// behavior instead of NavigationContoller.pop.
		if (isTaskRoot()){
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null){
				upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}
}
