/*
 * Lists the members of a klass who are linked to a given student's family, each as a member view,
 * with an empty-state panel and an invite button. The klass and student are pushed in through
 * setKlassStudent, which may happen before or after the view exists. reloadUI only draws once both
 * data and views are present, so whichever arrives second triggers the draw.
 */
package co.velvovex.klassroom.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.membersinvite.KRMemversInviteActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.views.avatar.KRMemberView;

public class KRStudentFamilyFragment extends Fragment {

    private LinearLayout emptyLayout;
    private TextView emptyTitle;
    private TextView emptySubTitle;
    private Button btnInvite;

    private LinearLayout membersLinearLayout;

    KRKlass klass;
    KRKlassStudent klassStudent;

    public KRStudentFamilyFragment(){

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_student_family, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getArguments();

        initVariables(view );
    }

    /**
     * Binds the views and then calls reloadUI, covering the case where setKlassStudent ran before
     * the view was created.
     */
    private void initVariables(View view){
        emptyLayout = view.findViewById(R.id.emptyLinearLayout);
        emptyTitle = view.findViewById(R.id.txtEmptyTitle);
        emptySubTitle = view.findViewById(R.id.txtEmptySubTitle);
        btnInvite = view.findViewById(R.id.btnAddMember);
        membersLinearLayout = view.findViewById(R.id.membersLinearLayout);
        reloadUI();

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on klass having been set through setKlassStudent before the button is
                // tapped.
                Intent intent = new Intent(getActivity(), KRMemversInviteActivity.class);
                intent.putExtra("klassID", klass.getId());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    /**
     * The emptyLayout check keeps this a no-op before the view is bound. Old rows are cleared
     * before rebuilding, so repeated calls do not duplicate members.
     */
    private void reloadUI(){
        if(emptyLayout != null && klass != null && klassStudent != null){

            emptySubTitle.setText(getContext().getString(R.string.opps_family_no_member, klassStudent.getFirstName()));

            membersLinearLayout.removeAllViews();
            for (KRMember member:klass.getActiveMembers().values()) {
                // A member qualifies when their students map has the student's parent ID as a key
                // and they are not the signed-in user.
                if(member.getStudents().keySet().contains(klassStudent.getParentID()) && member.getId() != KRClient.getInstance().getUser().getId()){
                    // The empty panel is only ever hidden here; if no member qualifies it keeps
                    // whatever visibility it had.
                    emptyLayout.setVisibility(View.GONE);
                    KRMemberView view = new KRMemberView(getActivity());
                    view.initWithMember(member);
                    membersLinearLayout.addView(view);
                }
            }
        }
    }

    /**
     * Stores the data and redraws; safe to call before the view exists, since reloadUI then
     * returns early.
     */
    public void setKlassStudent(KRKlass klass, KRKlassStudent student){
        this.klassStudent = student;
        this.klass = klass;

        reloadUI();
    }
}
