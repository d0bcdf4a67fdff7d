/*
 * Groups a flat list of availabilities by calendar day and shows them as an expandable list: one
 * group row per day, with all of that day's times in a single child row. setDataAvailabilities
 * stores the list and calls reloadData, which rebuilds the per-day maps, sorts the day keys and
 * publishes only the first currentPage*numberPerPage days. showMoreAvailabilities moves to the
 * next page and reloads. Expanding a day collapses every other expanded day and records those rows
 * in expandedItems, which onBindGroupViewHolder reads to draw each row open or closed. Button taps
 * inside a child row are forwarded to the OnAdaptersButtonsClickListener set by the host.
 */
package co.velvovex.klassroom.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAvailability;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.viewholder.availability_expandable.AvailabilityDayViewHolder;
import co.velvovex.klassroom.viewholder.availability_expandable.AvailabilityTimesViewHolder;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KRAvailabilitiesExpandableAdapter extends CustomExpandableRecyclerViewAdapter<AvailabilityDayViewHolder,
        AvailabilityTimesViewHolder> {

    /**
     * Read when a button is tapped, not when the row is bound, so setting it after rows are bound
     * still takes effect.
     */
    private OnAdaptersButtonsClickListener onTimeButtonCLickedListener;
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Keyed by the yyyy-MM-dd day string; after reloadData each count equals the size of the
     * matching list in availabilities.
     */
    private Map<String,Integer> availabilitiesCount = new HashMap<>();
    private Map<String,ArrayList<KRAvailability>> availabilities = new HashMap<>();
    private ArrayList<KRAvailability> dataAvailabilities = new ArrayList<>();
    private boolean isParent;
    private FragmentManager fragmentManager;
    /**
     * Paging counts days, not availabilities: totalPages = ceil(days / numberPerPage), and
     * currentPage is kept between 1 and totalPages, or at 1 when there are no days.
     */
    private int totalPages = 0;
    private int currentPage =1;
    private int numberPerPage =5;
    private String dateOpened = null;
    /**
     * Maps a group row's flat position to an opened flag. onBindGroupViewHolder reads a missing
     * key as opened, and when the map is empty it draws every row closed.
     */
    private SparseBooleanArray expandedItems = new SparseBooleanArray();
    private RecyclerView recyclerView;
    private KRKlass klass;

    /**
     * Starts with no groups, so nothing shows until setDataAvailabilities is called.
     */
    public KRAvailabilitiesExpandableAdapter(boolean isParent, FragmentManager fragmentManager, KRKlass klass) {
        super(new ArrayList<ExpandableGroup>());
        this.isParent = isParent;
        this.fragmentManager = fragmentManager;
        this.klass = klass;
    }

    public KRAvailabilitiesExpandableAdapter(List<? extends ExpandableGroup> groups, boolean isParent,
                                             FragmentManager fragmentManager, KRKlass klass) {
        super(groups);
        this.isParent = isParent;
        this.fragmentManager = fragmentManager;
        this.klass = klass;
    }

    /**
     * The list is kept by reference and reordered in place when reloadData sorts it.
     */
    public void setDataAvailabilities(ArrayList<KRAvailability> dataAvailabilities) {
        this.dataAvailabilities = dataAvailabilities;
        reloadData();
    }

    /**
     * Sorts dataAvailabilities itself by start date and returns that same list, so the
     * availabilities inside each day end up in start-date order.
     */
    private List<KRAvailability> getSortedAvailabilities() {
        List<KRAvailability> sorted = new ArrayList<>();
        Collections.sort(dataAvailabilities, new Comparator<KRAvailability>() {
            @Override
            public int compare(KRAvailability o1, KRAvailability o2) {
                return o1.getStartDate().compareTo(o2.getStartDate());
            }
        });
        return dataAvailabilities;
    }

    public void reloadData() {
        // Both maps are rebuilt from scratch so that availabilities no longer in the data do not
        // linger.
        availabilitiesCount.clear();
        availabilities.clear();

        for (KRAvailability avail : getSortedAvailabilities()) {
            // Availabilities on the same day share one key whatever their time of day.
            String dateKey = DateUtil.formatDateToPrettyString(avail.getDay(), "yyyy-MM-dd");
            if (availabilitiesCount.containsKey(dateKey))
                availabilitiesCount.put(dateKey, availabilitiesCount.get(dateKey) + 1);
            else
                availabilitiesCount.put(dateKey, 1);

            if (!availabilities.containsKey(dateKey))
                availabilities.put(dateKey, new ArrayList<KRAvailability>());
            availabilities.get(dateKey).add(avail);
        }

        // Keys are zero-padded yyyy-MM-dd strings, so text order matches date order: day 09 sorts
        // before day 10 because both have two digits.
        ArrayList<String> dates = new ArrayList<String>(availabilitiesCount.keySet());
        Collections.sort(dates, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        // With 12 days this gives ceil(12/5.0) = 3 pages. With 0 days it gives 0, and the clamp
        // below then yields max(1, min(0, n)) = 1.
        totalPages = (int)Math.ceil(dates.size()*1.0/numberPerPage);
        currentPage = Math.max(1,Math.min(totalPages,currentPage));
        // Only the days of the pages loaded so far are shown
        ArrayList<ExpandableGroup> newGroups = new ArrayList<>();
        // i holds the 1-based number of the next group. With currentPage 2 the loop breaks after
        // the 10th day, because i becomes 11, which is greater than 2*5.
        int i=1;
        for (String date : dates) {
            newGroups.add(new ListAvailability(date, availabilities.get(date)));
            i++;
            if (i>currentPage*numberPerPage)
                break;
        }
        // The groups are swapped in before the notifications below, so the rows rebind against the
        // new days.
        this.expandableList.groups = newGroups;

        notifyGroupDataChanged();
        notifyDataSetChanged();

    }

    /**
     * Never goes past totalPages, so calling this on the last page only reloads the same days.
     */
    public boolean showMoreAvailabilities() {
        currentPage = Math.max(1,Math.min(totalPages,currentPage+1));
        reloadData();
        // True while pages remain. With 12 days, going to page 2 returns true and going to page 3
        // returns false. With no days totalPages is 0, so this returns false.
        return currentPage < totalPages;
    }

    @Override
    public AvailabilityDayViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_availability_item, parent, false);
        return new AvailabilityDayViewHolder(view);
    }

    @Override
    public AvailabilityTimesViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_availability_expand_item, parent, false);
        return new AvailabilityTimesViewHolder(view);    }

    @Override
    public void onBindChildViewHolder(AvailabilityTimesViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // Each child row gets the whole day's list, which matches the single child per day
        // declared in ListAvailability.
        holder.onBind(((ListAvailability)group).getItems(), isParent);
        // A new forwarding listener is attached on every bind. Each of its callbacks does nothing
        // while no OnAdaptersButtonsClickListener is set.
        holder.setAddClickLIstener(new AvailabilityTimesViewHolder.OnAddButtonClickedListener() {

            @Override
            public void onAddButtonClicked(KRAvailability currentAvail) {
                if (onTimeButtonCLickedListener != null)
                    onTimeButtonCLickedListener.onNewAvailsAddListener(currentAvail);
            }

            @Override
            public void onDeleteButtonClicked(KRAvailability currentAvail) {
                if (onTimeButtonCLickedListener != null)
                    onTimeButtonCLickedListener.onDeleteAvail(currentAvail);
            }

            @Override
            public void onButtonClicked(KRAvailability currentAvail) {
                if (onTimeButtonCLickedListener != null)
                    onTimeButtonCLickedListener.onTimeSelectButtonCLicked(currentAvail);
            }

        });

    }
    @Override
    public void onGroupCollapsed(int flatPos, int groupIndex) {
        super.onGroupCollapsed(flatPos,groupIndex);
        // flatPos - 1 is taken as the group row's own position, the same position onGroupExpanded
        // skips.
        ExpandableListPosition pos = expandableList.getUnflattenedPosition(flatPos - 1);
        // Clears dateOpened when the collapsed day's title matches it, ignoring case.
        if (expandableList.groups.get(pos.groupPos).getTitle().equalsIgnoreCase(dateOpened))
            dateOpened = null;

    }
    
    @Override
    public void onGroupExpanded(int flatPos, int groupIndex) {
        super.onGroupExpanded(flatPos,groupIndex);
        ExpandableListPosition pos = expandableList.getUnflattenedPosition(flatPos - 1);
        // Reset on every expand, so it marks only the rows this call collapses.
        expandedItems = new SparseBooleanArray();
        // Collapse every other expanded group (view type 2 is a group row)
        for(int i = getItemCount() -1 ;i >=0 ; i--){
            if(i <= getItemCount() && i != flatPos -1 ){
                if(getItemViewType(i) == ExpandableListPosition.GROUP){
                    if(isGroupExpanded(i)){
                        toggleGroup(i);
                        // Stored as false so that the rebind triggered by notifyItemChanged draws
                        // this row closed.
                        expandedItems.put(i, false);
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        // If super returns false, the clicked row is recorded as opened. Otherwise expandedItems
        // stays empty and every row draws closed until the next expand.
        boolean expanded = super.onGroupClick(flatPos);
        expandedItems = new SparseBooleanArray();
        if(!expanded){
            expandedItems.put(flatPos , true);
        }
        return expanded;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindGroupViewHolder(AvailabilityDayViewHolder holder, int flatPosition, ExpandableGroup group) {
        // The title is the yyyy-MM-dd key built in reloadData. If it fails to parse, the raw title
        // is shown instead.
        String date = group.getTitle();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = sdf.parse(date);
            holder.setTxtDateTime(DateUtil.convertDateToShortPrettyString(d));
        } catch (ParseException e) {
            holder.setTxtDateTime(date);
        }
        // A day missing from the count map shows 0.
        holder.setTxtCount(availabilitiesCount.containsKey(date) ? availabilitiesCount.get(date) : 0);
        // The row is drawn closed unless the map is non-empty and the row is expanded. In that
        // case it is drawn open unless it was stored as false.
        holder.setOpened(false);
        if (expandedItems.size() > 0) {
            if(isGroupExpanded(flatPosition)) {
                holder.setOpened(expandedItems.get(flatPosition , true));
            }
        }

    }

    public void setOnTimeButtonCLickedListener(OnAdaptersButtonsClickListener onTimeButtonCLickedListener) {
        this.onTimeButtonCLickedListener = onTimeButtonCLickedListener;
    }

    public interface OnAdaptersButtonsClickListener{
        void onTimeSelectButtonCLicked(KRAvailability currentKrAvailability);
        void onNewAvailsAddListener(KRAvailability currentKrAvailability);
        void onDeleteAvail(KRAvailability currentKrAvailability);
    }

    private class ListAvailability extends ExpandableGroup<KRAvailability> {

        public ListAvailability(String title, ArrayList<KRAvailability> items) {
            super(title, items);
        }


        /**
         * The cast holds because reloadData always builds each group from an ArrayList.
         */
        @Override
        public ArrayList<KRAvailability> getItems() {
            return (ArrayList<KRAvailability>)super.getItems();
        }


        // A day shows all its times in a single child row
        @Override
        public int getItemCount() {
            return getItems().size() > 0 ? 1 : 0;
        }
    }

}
