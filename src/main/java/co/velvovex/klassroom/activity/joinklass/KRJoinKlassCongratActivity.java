/*
 * Shows the last screen of the join flow. Once KRClient holds a user, either already or after
 * connect() succeeds, initUI greets that user by first name and the Go button dismisses the flow
 * named navigationName through NavigationContoller.
 */
package co.velvovex.klassroom.activity.joinklass;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.NavigationContoller;

public class KRJoinKlassCongratActivity extends BaseActivity {

	private TextView lblTitle;
	private Button btnNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_klass_congrat);
		
		initVariable();
	}
	public void initVariable(){

		// initUI reads getUser().getFirstName(), so with no user the views are bound only from the
		// connect success callback, not during onCreate.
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
		initUI();
	}
	public void initUI(){
		
		btnNext = (Button) findViewById(R.id.btnGo);
		lblTitle = (TextView) findViewById(R.id.lblTitle);
		// The first name fills the format argument of str_label_congratulation_user_name.
		lblTitle.setText(getString(R.string.str_label_congratulation_user_name, KRClient.getInstance().getUser().getFirstName()));
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationContoller.getInstance().dismiss(navigationName, KRJoinKlassCongratActivity.this);
			}
		});
	}
}
