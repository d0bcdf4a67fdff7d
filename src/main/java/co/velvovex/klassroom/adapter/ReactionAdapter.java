/*
 * Binds a list of KRReaction values to image cells, each showing that reaction's icon, with a
 * status frame visible only on the cell whose position equals the active index. Animated reactions
 * are drawn through GifDrawable and the rest as static drawables. Tapping a cell makes it active,
 * redraws every cell so the old frame disappears, and then reports the position to an optional
 * ReactionMenuListener. The active index can also be set from outside through setActiveIndex; both
 * paths write the same field, so the last writer wins.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.ReactionMenuListener;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRReaction;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ReactionAdapter extends RecyclerView.Adapter<ReactionAdapter.ViewHolder> {

    private Context context;
    private ArrayList<KRReaction> arrReactions;
    /**
     * Position of the selected cell, not a reaction value; a value outside 0..size-1 leaves no
     * cell marked.
     */
    private int nActiveIndex = 0;
    private ReactionMenuListener reactionMenuListener;

    /**
     * The list is kept by reference, so later changes to it show after a notify call; nActiveIndex
     * chooses the cell marked at first.
     */
    public ReactionAdapter(Context context, ArrayList<KRReaction> arrReactions, int nActiveIndex)
    {
        this.arrReactions = arrReactions;
        this.context = context;
        this.nActiveIndex = nActiveIndex;
    }

    /**
     * Optional; while it is null, taps still move the selection but report nothing.
     */
    public void setReactionMenuListener(ReactionMenuListener reactionMenuListener) {
        this.reactionMenuListener = reactionMenuListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_reaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Picks the icon by comparing the reaction at this position with each constant in turn;
        // smile, cry and love use a static drawable and the other matched kinds try GifDrawable
        // first.
        if(arrReactions.get(position) == KRReaction.clap)
        {
            // GifDrawable decodes the resource as a GIF and can throw; on any exception the same
            // resource is loaded as an ordinary drawable, so the cell still shows an image.
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_clap_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_clap_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.smile)
        {
            holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_smile));
        }
        else if(arrReactions.get(position) == KRReaction.lol)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_lol_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_lol_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.cry)
        {
            holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_cry));
        }
        else if(arrReactions.get(position) == KRReaction.love)
        {
            holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_love));
        }
        else if(arrReactions.get(position) == KRReaction.thankyou)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_thankyou_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_thankyou_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.thumbup)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_thumbup_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_thumbup_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.blueheart)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_blueheart_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_blueheart_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.magic)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_magic_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_magic_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.waouh)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_waouh_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_waouh_gif));
            }
        }
        else if(arrReactions.get(position) == KRReaction.superklass)
        {
            try {
                GifDrawable gifDrawable = new GifDrawable( context.getResources(), R.drawable.icon_mood_superklass_gif );
                holder.imgReaction.setImageDrawable(gifDrawable);
            } catch (Exception ex) {
                holder.imgReaction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_mood_superklass_gif));
            }
        }

        // Recycled holders keep their last visibility, so both branches set it on every bind.
        if(position == nActiveIndex)
        {
            holder.frmStatus.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.frmStatus.setVisibility(View.GONE);
        }

        holder.imgReaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured at bind time. For example, tapping cell 3 while cell 1 is
                // active sets the index to 3, and notifyDataSetChanged rebinds all cells so cell 1
                // gets GONE and cell 3 VISIBLE; the listener then receives 3.
                nActiveIndex = position;
                notifyDataSetChanged();
                if(reactionMenuListener != null)
                {
                    reactionMenuListener.onChange(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrReactions.size();
    }

    /**
     * Moves the selection without calling the listener, and redraws every cell so only the cell at
     * the new index shows its frame.
     */
    public void setActiveIndex(int nActiveIndex) {
        this.nActiveIndex = nActiveIndex;
        notifyDataSetChanged();
    }

    /**
     * Ids equal positions, so an id names a slot, not a reaction.
     */
    @Override
    public long getItemId(int position) {
        return position ;
    }

    /**
     * Holds the two views each cell needs, looked up once when the cell is inflated from
     * column_reaction.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        FrameLayout frmStatus;
        GifImageView  imgReaction;

        public ViewHolder(View itemView) {
            super(itemView);
            frmStatus = (FrameLayout) itemView.findViewById(R.id.frm_column_status);

            // Cast to GifImageView so it can play a GifDrawable; the layout must declare that view
            // type under this id or the cast throws.
            imgReaction = (GifImageView) itemView.findViewById(R.id.column_newpost_imgThumbnail);
        }

    }

}
