/*
 * Lists the user's classes from the shared client for a chooser screen; which classes appear
 * depends on the selection mode passed in. reload rebuilds the list from scratch, sorts it by last
 * activity with the newest first, and redraws. It must be called before anything is shown, because
 * the constructor leaves the list empty. The adapter also listens to a SearchView, and each query
 * change or submit stores the filter and runs reload again. Each row reports taps with its class
 * to the item click listener.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRSelectKlassActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.KRKlassViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class KRSelectKlassAdapter extends RecyclerView.Adapter<KRKlassViewHolder> implements SearchView.OnQueryTextListener{

    private final RecyclerView recyclerView;
    private Context context;
    private KRSelectKlassActivity.SelectKlassType selectType;
    private ArrayList<KRKlass> data = new ArrayList<>();
    /**
     * Search text from the SearchView; only chat mode applies it.
     */
    String filter = null;
    private KlassAdapter.OnReloadListener onReloadListener;
    private OnItemClickListener onItemClickListener;
    private LayoutInflater inflater;

    public KRSelectKlassAdapter(final Context context, RecyclerView recyclerView,KRSelectKlassActivity.SelectKlassType selectType) {
        this.selectType = selectType;
        this.context = context;
        this.recyclerView = recyclerView;
    }

    public void reload() {
        // A fresh list is built each time, so a null selection mode leaves the adapter empty.
        this.data = new ArrayList<>();
        if (this.selectType != null) {
            switch (this.selectType) {
                case subscription_process:
                    for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                        // Subscription mode keeps open classes where the user's own member is a
                        // teacher or owner.
                        if (!krKlass.isClosed() && (krKlass.getMember().isTeacher() || krKlass.getMember().isOwner())) {
                            this.data.add(krKlass);
                        }
                    }
                    break;
                case chat_create_process:
                    for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                        boolean isAdded = false;
                        // Name matching ignores case, and everything passes when the filter is
                        // null or empty: the filter "mat" keeps "Math 2".
                        if (!krKlass.isClosed() && (TextUtil.isNullOrEmpty(filter) || krKlass.getName().toLowerCase().contains(filter.toLowerCase()))) {
                            // A class needs more than one active member, at least one of whom the
                            // user's member can chat with; the loop stops at the first such
                            // member.
                            if (krKlass.getActiveMembers().size() > 1) {
                                for (KRMember member : krKlass.getActiveMembers().values()) {
                                    if (krKlass.getMember().canChat(member)) {
                                        isAdded = true;
                                        break;
                                    }
                                }
                                if (isAdded) {
                                    this.data.add(krKlass);
                                }
                            }
                        }
                    }
                    break;
                case klassbook_create_process:
                    // Class book mode takes every class, closed ones included, and ignores the
                    // filter.
                    this.data.addAll(KRClient.getInstance().getKlasses().values());
                    break;

            }
        }

        Collections.sort(this.data, new Comparator<KRKlass>() {
            @Override
            public int compare(KRKlass o1, KRKlass o2) {
                // A missing date counts as the epoch, so classes with no activity sort after those
                // with a later date.
                Date date1 = o1.getLastActivityDate() == null ? new Date(0) : o1.getLastActivityDate();
                Date date2 = o2.getLastActivityDate() == null ? new Date(0) : o2.getLastActivityDate();

                // The arguments are reversed to put the newest first: a class active yesterday
                // comes before one active last week.
                return date2.compareTo(date1);
            }
        });

        notifyDataSetChanged();
    }

    public void setOnReloadListener(KlassAdapter.OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public void setItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public KRKlassViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_class, parent, false);
        return new KRKlassViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final KRKlassViewHolder holder, final int position) {
        final KRKlass klass = this.data.get(position);

        holder.showMenuButton(false);
        // The closed marker is shown in class book mode, the only mode that lists closed classes.
        holder.showClosedImage(selectType == KRSelectKlassActivity.SelectKlassType.klassbook_create_process);
        holder.initWithKlass(klass, position, false);
        // Every row shares the same bottom title.
        holder.setBottomTitle(context.getString(R.string.choose_class));
        holder.itemView.setOnClickListener(v-> {
            if(onItemClickListener!=null) {
                onItemClickListener.onItemClicked(klass);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onViewAttachedToWindow(KRKlassViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.filter = query;
        reload();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        this.filter = newText;
        reload();
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnItemClickListener {
        void onItemClicked(KRKlass krKlass);
    }
}
