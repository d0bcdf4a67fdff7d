/*
 * Sets the survey title for survey number 1 and looks up the class whose id is passed in the
 * fragment arguments.
 */
package co.velvovex.klassroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

public class KRSurveyFragment extends Fragment {
    LinearLayout surveyStackView;
    TextView txtTitle;

    KRKlass klass;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_survey, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The fragment must be created with an arguments bundle; getInt gives 0 when "index" is
        // missing.
        int surveyNumber = arguments.getInt("index");
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        // Only survey 1 gets this title; other surveys keep the title set in the layout.
        if (surveyNumber == 1)
            txtTitle.setText("Kjdks ksdj flaskdf dsak faksldj fsdkfa l;dkfjkdsasdf sdkljk df ksaldjfka sdf djslfj dkfjd   jkljkj j kjl  ll;ui jlj  sl sd fksl sdfd ks lf ds lfe rsuifoau asd");
        String klassId = arguments.getString("klassID");
        KRClient client = KRClient.getInstance();
        // The class is found by the "klassID" argument in the client's shared collection of
        // classes.
        klass = client.getKlasses().get(klassId);

    }
}
