/*
 * Shows one KRMemberView per user id in the list. The view is filled from the class's member
 * record when the id belongs to the given KRKlass, and otherwise from the client-wide user map.
 * Row taps are forwarded by position to an optional UserClickListener.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.listener.UserClickListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.viewholder.MemberViewHolder;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import java.util.ArrayList;

public class ReactionUserAdapter extends RecyclerView.Adapter<MemberViewHolder> {

    private ArrayList<String> arrMember = new ArrayList<>();
    private Context context;
    private UserClickListener userClickListener;
    private KRKlass klass;

    public ReactionUserAdapter(Context context, ArrayList<String> arrMember, KRKlass klass) {
        this.context = context;
        this.arrMember = arrMember;
        this.klass = klass;

    }

    public void setUserClickListener(UserClickListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        KRMemberView view = new KRMemberView(parent.getContext());
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, final int position) {
        // A null klass goes straight to the user map; an id in neither map passes whatever that
        // lookup yields to initWithUser.
        if (klass != null && klass.getMembers().containsKey(arrMember.get(position))) {
            holder.initWithMember(klass.getMembers().get(arrMember.get(position)), position);
        } else {
            holder.initWithUser(KRClient.getInstance().getUsers().get(arrMember.get(position)), position);
        }
        // The listener is read on each tap, so setting it after binding still takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (userClickListener != null) userClickListener.onChange(position);
        });
    }

    @Override
    public int getItemCount() {
        return arrMember.size();
    }

    @Override
    public long getItemId(int position) {
        return position ;
    }
}
