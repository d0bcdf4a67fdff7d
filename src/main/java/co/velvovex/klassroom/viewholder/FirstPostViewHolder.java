/*
 * Fills the greeting row shown before a klass has posts or klasswork. The title greets the
 * logged-in user by first name, and the avatar is that user's thumbnail. The subtitle is chosen
 * from the klass's state and the user's role.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

import com.squareup.picasso.Picasso;

public class FirstPostViewHolder extends RecyclerView.ViewHolder {
    public TextView lblSubtitle;
    public TextView lblTitle;
    public ImageView imgProfile;

    public FirstPostViewHolder(View v) {
        super(v);
        lblSubtitle = (TextView) v.findViewById(R.id.lblSubtitle);
        lblTitle = (TextView) v.findViewById(R.id.lblTitle);
        imgProfile = (ImageView) v.findViewById(R.id.comment_imgUser);
    }

    public void initWithKlass(KRKlass klass) {
        // The admin subtitle is used only when the klass is open, not ghost, not disabled, and
        // isMember is false. Any other combination gets the member subtitle.
        if (!klass.isClosed() && !klass.isMember() && !klass.isGhost() && !klass.isDisabled()) {
            lblSubtitle.setText(itemView.getContext().getString(R.string.first_post_sub_admin));
        } else {
            lblSubtitle.setText(itemView.getContext().getString(R.string.first_post_sub_member));
        }


        lblTitle.setText(itemView.getContext().getString(R.string.reg_user_congrat_title, KRClient.getInstance().getUser().getFirstName()));

        // The profile drawable is shown while the thumbnail loads and again if the load fails.
        Picasso.with(itemView.getContext()).load(KRClient.getInstance().getUser().getThumbImageUrl()).fit()
                .centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .error(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .into(imgProfile);
    }

    public void initKlassworkWithKlass(KRKlass klass) {
        // Same shape as initWithKlass, but the role test is whether the klass member is a parent:
        // non-parents get the homework subtitle. The member returned by getMember is dereferenced
        // without a null check.
        if (!klass.isClosed() && !klass.getMember().isParent() && !klass.isGhost() && !klass.isDisabled()) {
            lblSubtitle.setText(itemView.getContext().getString(R.string.first_homework_sub_admin));
        } else {
            lblSubtitle.setText(itemView.getContext().getString(R.string.first_post_sub_member));
        }


        lblTitle.setText(itemView.getContext().getString(R.string.reg_user_congrat_title, KRClient.getInstance().getUser().getFirstName()));

        Picasso.with(itemView.getContext()).load(KRClient.getInstance().getUser().getThumbImageUrl()).fit()
                .centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .error(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .into(imgProfile);


    }
}
