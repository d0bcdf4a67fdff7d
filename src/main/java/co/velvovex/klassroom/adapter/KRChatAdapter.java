/*
 * Builds the rows of a ListView of chats taken from the KlassroomClient singleton. reload takes a
 * snapshot of every chat not marked new and sorts it by latest activity. getCount, getItem and
 * getView then read that snapshot by position. getView reuses a recycled row when it is given one
 * and first resets the optional avatar slots. It then fills in the name, last message, class,
 * avatars, mute and closed markers and the unread badge. Taps on a row's menu button are forwarded
 * to the parent ListView as item clicks.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRChatMember;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.MaterialBadgeTextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KRChatAdapter extends BaseAdapter {

    /**
     * Snapshot read by position. It stays empty until reload is called, so the list shows no rows
     * before then.
     */
    private ArrayList<KRChat> data = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;
    /**
     * Colour resources cycled by row position modulo 4 in getView.
     */
    int[] colors = { R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise };

    public KRChatAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds a new list instead of clearing the old one, then sorts it and notifies the view.
     */
    public void reload() {
        data = new ArrayList<>();
        for (KRChat chat : KlassroomClient.getInstance().getChats().values())
        {
            if(!chat.isNew()) {
                data.add(chat);
            }
        }

        // Newest activity comes first. A null last-activity date is treated as Date(0), so undated
        // chats sort after every dated one. For example, with A at 10:00 and B null, B counts as
        // the epoch and compare(A, B) is negative, so A comes first.
        Collections.sort(data, new Comparator<KRChat>() {
            @Override
            public int compare(KRChat krChat, KRChat krChat2) {
                Date mChatDate, otherChatDate;

                if (krChat.getLastActivityDate() == null) {
                    mChatDate = new Date(0);
                } else {
                    mChatDate = krChat.getLastActivityDate();
                }

                if (krChat2.getLastActivityDate() == null) {
                    otherChatDate = new Date(0);
                } else {
                    otherChatDate = krChat2.getLastActivityDate();
                }

                // Comparing the second date to the first reverses natural order, which gives a
                // descending sort.
                return otherChatDate.compareTo(mChatDate);
            }
        });


        // Makes the ListView query getCount and getView again against the new snapshot.
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a chat's id changes whenever reload re-sorts the
        // list.
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {

        KRChat krChat = (KRChat) getItem(position);

        View rowView;
        if (convertView == null) {
            // Inflating with a null root means the row layout's own layout_* attributes are not
            // applied by inflate.
            rowView = inflater.inflate(R.layout.row_chat, null);
        }
        else  {
            rowView = convertView;
        }

        FrameLayout frm_attachimage_overlay = rowView.findViewById(R.id.frm_attachimage_overlay);
        TextView txt_attachimage_count = rowView.findViewById(R.id.txt_attachimage_count);
        ImageView img_attachimage_1 = rowView.findViewById(R.id.img_attachimage_1);
        ImageView img_attachimage_2 = rowView.findViewById(R.id.img_attachimage_2);
        ImageView img_attachimage_3 = rowView.findViewById(R.id.img_attachimage_3);
        LinearLayout lay_attachimage_2 = rowView.findViewById(R.id.lay_attachimage_2);
        FrameLayout frm_attachimage_3 = rowView.findViewById(R.id.frm_attachimage_3);

        ImageView img_rowclass_thumb = rowView.findViewById(R.id.img_rowclass_thumb);
        TextView txt_rowclass_name = rowView.findViewById(R.id.txt_rowclass_name);
        TextView txt_rowclass_klassname = rowView.findViewById(R.id.txt_rowclass_klassname);
        TextView txt_rowclass_owner = rowView.findViewById(R.id.txt_rowclass_owner);
        TextView txt_rowclass_member = rowView.findViewById(R.id.txt_rowclass_member);
        ImageView btn_unmute = rowView.findViewById(R.id.btn_unmute);
        // The unmute icon is tinted grey on every bind, whether the row is new or recycled.
        btn_unmute.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP);
        ImageView btn_rowclass_menu = rowView.findViewById(R.id.btn_rowclass_menu);
        FrameLayout lay_rowclass_closed = rowView.findViewById(R.id.lay_rowclass_closed);
        FrameLayout viewColor = rowView.findViewById(R.id.viewColor);
        MaterialBadgeTextView txt_rowclass_badge = rowView.findViewById(R.id.txt_rowclass_badge);
        LinearLayout layout_rowclass_menu = rowView.findViewById(R.id.layout_rowclass_menu);
        layout_rowclass_menu.setClickable(false);

        txt_rowclass_name.setText(krChat.getName());
        // With no last message both texts are cleared, so a recycled row does not keep another
        // chat's preview or date.
        if (krChat.getLastMessage() != null) {
            txt_rowclass_owner.setText(krChat.getLastMessage().getShortDescription(context));
            txt_rowclass_member.setText(DateUtil.convertDateToPrettyString(krChat.getLastMessage().getDate()));
        } else {
            txt_rowclass_owner.setText(null);
            txt_rowclass_member.setText(null);
        }
        txt_rowclass_klassname.setText(krChat.getKlass().getName());


        // A recycled row may still show slots from its previous chat, so every optional slot is
        // hidden here. The group branch below then reveals only as many slots as the member count
        // needs.
        lay_attachimage_2.setVisibility(View.GONE);
        frm_attachimage_3.setVisibility(View.GONE);
        frm_attachimage_overlay.setVisibility(View.GONE);
        txt_attachimage_count.setVisibility(View.GONE);
        // For example, position 5 gives 5 % 4 = 1, which selects krRed.
        viewColor.setBackgroundColor(ContextCompat.getColor(context, colors[position % 4 ]));

        // Group chats show up to three member thumbnails, taken in the iteration order of the
        // members map's values. Other chats show the single user's thumbnail in the first slot.
        if (krChat.isGroupChat()) {
            if (krChat.getMembers().size()>0) {
                // The profile drawable is used both while loading and when the load fails.
                Picasso.with(context)
                        .load(((KRChatMember) krChat.getMembers().values().toArray()[0]).getUser().getThumbImageUrl())
                        .fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.img_profile)
                        .fit()
                        .centerCrop()
                        .into(img_attachimage_1);
            }
            if (krChat.getMembers().size()>1) {
                lay_attachimage_2.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(((KRChatMember) krChat.getMembers().values().toArray()[1]).getUser().getThumbImageUrl())
                        .fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.img_profile)
                        .fit()
                        .centerCrop()
                        .into(img_attachimage_2);
            }
            if (krChat.getMembers().size()>2) {
                frm_attachimage_3.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(((KRChatMember) krChat.getMembers().values().toArray()[2]).getUser().getThumbImageUrl())
                        .fit().centerCrop()
                        .placeholder(R.drawable.img_profile)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.img_profile)
                        .fit()
                        .centerCrop()
                        .into(img_attachimage_3);
            }
            // Past three members, a count of the hidden ones is shown. For example, 7 members
            // gives three avatars and "+4".
            if (krChat.getMembers().size()>3) {
                frm_attachimage_overlay.setVisibility(View.VISIBLE);
                txt_attachimage_count.setVisibility(View.VISIBLE);
                txt_attachimage_count.setText("+" + (krChat.getMembers().size() -3));
            }
        } else {

            Picasso.with(context)
                    .load(krChat.getUser().getThumbImageUrl())
                    .fit().centerCrop()
                    .placeholder(R.drawable.img_profile)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.img_profile)
                    .fit()
                    .centerCrop()
                    .into(img_attachimage_1);
        }


        // The listener from any earlier bind is dropped and one capturing this position is
        // attached. performItemClick hands the tap to the ListView's item-click handling, passing
        // the button as the view and 0 as the id. The cast requires the parent to be a ListView.
        btn_rowclass_menu.setOnClickListener(null);
        btn_rowclass_menu.setSoundEffectsEnabled(false);
        btn_rowclass_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, position, 0);
            }
        });


        // Setting a listener makes the layout clickable again. Its empty listener therefore
        // absorbs taps in the menu area instead of letting them reach the row.
        layout_rowclass_menu.setOnClickListener(null);
        layout_rowclass_menu.setSoundEffectsEnabled(false);
        layout_rowclass_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {;}
        });

        // Mute and closed markers are set on every bind, so recycled rows never carry over another
        // chat's state.
        btn_unmute.setVisibility(krChat.getMember().isMute() ? View.VISIBLE : View.GONE);
        lay_rowclass_closed.setVisibility(krChat.isClosed() ? View.VISIBLE : View.GONE);
        // The badge is given the chat's unread message count directly.
        txt_rowclass_badge.setBadgeCount(krChat.getUnreadMessages());

        return rowView;
    }


}
