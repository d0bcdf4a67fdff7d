/*
 * Feeds a RecyclerView with a class's klasswork timeline. Position 0 is a cover row, then one row
 * per klasswork, then a trailing row that shows a loader, an empty message or a first-post prompt.
 * loadMore asks the klass for history matching the selected menu and merges the result by id into
 * klassworks. updateItems then filters and sorts that map and swaps the visible list in on the
 * next animation frame. Scrolling to the last row starts the next load, while menu changes, search
 * text and app events reset or refilter the shared state, and a generation counter drops answers
 * to loads started before a menu change.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkFilter;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudentWork;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.viewholder.CoverViewHolder;
import co.velvovex.klassroom.viewholder.EmptyPostViewHolder;
import co.velvovex.klassroom.viewholder.FirstPostViewHolder;
import co.velvovex.klassroom.viewholder.KRInformationalViewHolder;
import co.velvovex.klassroom.viewholder.KlassworkViewHolder;
import co.velvovex.klassroom.viewholder.LoaderViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;

public class KRKlassworkAdapter extends KRBaseTimelineAdapter {
    private static final int VIEW_COVER = 0;
    private static final int VIEW_POST = 1;
    private static final int VIEW_LOADER = 2;
    private static final int VIEW_EMPTY = 4;
    private static final int VIEW_FIRST = 5;
    private static final int VIEW_INFORMATIONAL = 6;

    private Context context;
    /**
     * Drives both the server filter chosen in loadMore and the local filter applied in
     * updateItems; it is only changed to a value contained in menu.
     */
    public KRPostMenu selectedMenu = KRPostMenu.homework;
    /**
     * Reference date passed to klassworkHistory. updateItems moves it to the earliest due date
     * seen, or for the scheduled menu to the latest scheduled date, so each load continues from
     * where the listed items end.
     */
    public Date refDate = new Date();
    public LoaderViewHolder loaderViewHolder = null;
    public EmptyPostViewHolder emptyPostViewHolder = null;
    public KRInformationalViewHolder informationalViewHolder = null;
    public FirstPostViewHolder firstPostViewHolder = null;
    private RecyclerView mRecyclerView;
    /**
     * Maps keyed by post; nothing shown here reads or fills them.
     */
    HashMap<KRPost, Handler> handlerViewCache = new HashMap<>();
    HashMap<KRPost, Runnable> runnableViewCache = new HashMap<>();
    private String searchFilter;
    /**
     * Every klasswork loaded so far for the current menu, keyed by id. Pages accumulate here until
     * onChange clears it.
     */
    private HashMap<String, KRKlasswork> klassworks = new HashMap<>();
    /**
     * The filtered, sorted list the rows show. It is replaced as a whole in updateItems rather
     * than changed in place.
     */
    private ArrayList<KRKlasswork> data = new ArrayList<>();
    private String filter;
    /**
     * isLoading starts true because the constructor starts a load at once, which keeps the scroll
     * listener from starting a second one. isFirstTime keeps the trailing row a loader until the
     * first answer arrives.
     */
    private boolean reloadMore = true, isLoading = true, isFirstTime = true;
    private boolean isPhotoRowVisible = true;
    /**
     * Incremented on every menu change. Each load captures the value it started with and ignores
     * its own callback if the value has moved on.
     */
    private int loadGeneration = 0;

    /**
     * Sets refDate one year ahead of now, builds the menu list and then loads at once. It needs a
     * klass with a member, because initMenus reads the member type.
     */
    public KRKlassworkAdapter(Context c, KRKlass klass) {
        super(klass);
        context = c;
        refDate = new DateTime().plusYears(1).toDate();
        initMenus();
        loadMore();
    }

    /**
     * Rebuilds menu from the klass's role and the member type. setKlass calls it again after
     * switching class, so the list matches the new class.
     */
    private void initMenus() {
        if (klass.isAdmin() || klass.isOwner() || klass.isModerator()) {
            if (klass.getMember().getType() != KRMemberType.parentrelative || klass.getMember().getType() != KRMemberType.parentrelative) {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.homework,
                        KRPostMenu.klasswork_to_correct,
                        KRPostMenu.klasswork_draft,
                        KRPostMenu.klasswork_scheduled));

            } else {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.homework,
                        KRPostMenu.klasswork_to_do,
                        KRPostMenu.klasswork_to_read));
            }
        } else {
            if (klass.getMember().getType() != KRMemberType.parentrelative || klass.getMember().getType() != KRMemberType.parentrelative) {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.homework,
                        KRPostMenu.klasswork_to_correct,
                        KRPostMenu.klasswork_draft,
                        KRPostMenu.klasswork_scheduled));

            } else {
                menu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.homework,
                        KRPostMenu.klasswork_to_do,
                        KRPostMenu.klasswork_to_read));
            }
        }
    }

    /**
     * A null argument clears the map. Otherwise it merges by id: an incoming klasswork replaces
     * any entry with the same id, and nothing is removed. Two pages holding ids a,b and b,c
     * therefore leave a,b,c.
     */
    public void setKlassworks(HashMap<String, KRKlasswork> it) {
        if (it == null)
            klassworks.clear();
        else {
            for (KRKlasswork k : it.values()) {
                klassworks.put(k.getId(), k);
            }
        }
    }

    /**
     * Reports the current menu to the listener first. It then acts only when the klass id differs
     * (ignoring case) or isReset is true, and only if the requested menu is in the current list.
     * If so it switches class, rebuilds the menus, resets the cover spinners and forces a full
     * reload through onChange.
     */
    @Override
    public void setKlass(KRPostMenu menu, boolean isReset, KRKlass klass) {
        if (onNewMenuSelectListener != null) {
            onNewMenuSelectListener.onNewMenuSelected(selectedMenu, null);
        }
        if ((this.klass != null && klass != null && !this.klass.getId().equalsIgnoreCase(klass.getId())) || isReset) {
            if (this.menu.contains(menu)) {
                selectedMenu = menu;
                super.setKlass(menu, isReset, klass);
                initMenus();
                if (this.coverViewHolder != null) {
                    coverViewHolder.cleanSpinners(selectedMenu == null ? KRPostMenu.homework : selectedMenu);
                    coverViewHolder.initWithKlassHomework(this.klass, this);
                }
                onChange(selectedMenu, null, true);
            }
        }
    }

    /**
     * Returns the live map, so callers that change it affect the next updateItems.
     */
    public HashMap<String, KRKlasswork> getKlassworks() {
        return klassworks;
    }

    public ArrayList<KRKlasswork> getData() {
        return data;
    }

    /**
     * Rebuilds the visible list from klassworks. It keeps items whose text contains the search
     * text (ignoring case) and that pass the rule for the selected menu, and it moves refDate as
     * items are kept.
     */
    @Override
    public void updateItems() {
        Date now = new Date();
        // Despite its name, this holds an absolute time 30 seconds from now. The scheduled menu
        // keeps only items whose scheduledAt is at least this far ahead, so an item due in 10
        // seconds is left out.
        long thirtySeconds = now.getTime() + (30 * 1000);
        ArrayList<KRKlasswork> tempRows = new ArrayList<>();
        for (KRKlasswork w : klassworks.values()) {
            if ((TextUtil.isNullOrEmpty(searchFilter) || w.getText().toLowerCase().contains(searchFilter.toLowerCase()))) {
                switch (selectedMenu) {
                    case homework:
                        if (w.getStatus() == KRKlassworkStatus.confirmed) {
                            tempRows.add(w);
                            if (w.getDueDate().getTime() <= refDate.getTime()) {
                                refDate = w.getDueDate();
                            }
                        }
                        break;
                    case klasswork_draft:
                        if (!w.isScheduled() && w.getStatus() == KRKlassworkStatus.draft) {
                            tempRows.add(w);
                            if (w.getDueDate().getTime() <= refDate.getTime()) {
                                refDate = w.getDueDate();
                            }
                        }
                        break;
                    case klasswork_to_correct:
                        if (!w.isScheduled() && w.getSentCount() > w.getCorrectedCount()) {
                            tempRows.add(w);
                            if (w.getDueDate().getTime() <= refDate.getTime()) {
                                refDate = w.getDueDate();
                            }
                        }
                        break;
                    case klasswork_to_do:
                        // An item stays in the to-do list while fewer works exist than the member
                        // has students. For example, 1 work for a member with 2 students keeps it
                        // listed.
                        if (!w.isScheduled() && w.getWorks().size() < klass.getMember().getStudents().size()) {
                            tempRows.add(w);
                            if (w.getDueDate().getTime() <= refDate.getTime()) {
                                refDate = w.getDueDate();
                            }
                        }
                        break;
                    case klasswork_to_read:
                        if (!w.isScheduled()) {
                            // An item is kept once any single student's last status is corrected.
                            boolean found = false;
                            for (KRKlassworkStudentWork s : w.getWorks().values()) {
                                if (s.getLastStatus() == KRKlassworkStudentStatus.corrected) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                tempRows.add(w);
                                if (w.getDueDate().getTime() <= refDate.getTime()) {
                                    refDate = w.getDueDate();
                                }
                            }
                        }
                        break;
                    case klasswork_scheduled:
                        if (w.getScheduledAt() != null && w.getScheduledAt().getTime() >= thirtySeconds) {
                            tempRows.add(w);
                            if (w.getDate().getTime() >= refDate.getTime()) {
                                refDate = w.getDate();
                            }
                        }
                        break;
                }
            }
        }

        // First orders by subject name, with null names placed last. The date sort that follows is
        // stable, so items with equal dates keep this subject order.
        Collections.sort(tempRows, new Comparator<KRKlasswork>() {
            @Override
            public int compare(KRKlasswork o1, KRKlasswork o2) {
                if (o1.getSubject().getName() == null && o2.getSubject().getName() == null) {
                    return 0;
                } else if (o1.getSubject().getName() == null) {
                    return 1;
                } else if (o2.getSubject().getName() == null) {
                    return -1;
                }
                return o1.getSubject().getName().compareTo(o2.getSubject().getName());
            }
        });

        // Scheduled items are listed from the earliest due date to the latest; every other menu
        // lists the latest due date first.
        if (selectedMenu == KRPostMenu.klasswork_scheduled) {
            Collections.sort(tempRows, new Comparator<KRKlasswork>() {
                @Override
                public int compare(KRKlasswork o1, KRKlasswork o2) {
                    return o1.getDueDate().compareTo(o2.getDueDate());
                }
            });
        } else {
            Collections.sort(tempRows, new Comparator<KRKlasswork>() {
                @Override
                public int compare(KRKlasswork o1, KRKlasswork o2) {
                    return o2.getDueDate().compareTo(o1.getDueDate());
                }
            });
        }
        // The new list is swapped in and the rows are refreshed together on the next animation
        // frame. Until an attached RecyclerView exists, data is not replaced at all.
        if (mRecyclerView != null) {
            mRecyclerView.postOnAnimation(() -> {
                data = tempRows;
                notifyDataSetChanged();
            });
        }
    }

    @Override
    public ArrayList<KRKlasswork> getItems() {
        return data;
    }

    @Override
    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Rows are shifted by one because the cover holds position 0, so list index 2 refreshes
     * adapter position 3.
     */
    @Override
    public void updateItem(KRKlasswork obj) {
        int pos = data.indexOf(obj);
        if (pos >= 0)
            updateItem(++pos);
    }

    /**
     * Keeps the RecyclerView so updateItems can post to it, and starts a load when the last row is
     * visible and no load is running. The layout manager must be a VerticalMenuLayoutManager for
     * the cast to succeed.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                VerticalMenuLayoutManager llm = (VerticalMenuLayoutManager) mRecyclerView.getLayoutManager();
                if (llm.findLastVisibleItemPosition() == getItemCount() - 1) {
                    if (!isLoading) {
                        isLoading = true;
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Position mapping: 0 is the cover, 1 through data.size() are posts, and the next position is
     * the trailing row. With 3 items, positions 1–3 are posts and 4 is a loader. With no items and
     * a finished first load, position 1 is the first-post prompt only on the homework menu with no
     * filter and no search text; otherwise it is the empty message.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_COVER;
        } else if (data.size() != 0 && position <= data.size()) {
            return VIEW_POST;
        } else if (data.size() == 0 && !isFirstTime) {
            if (selectedMenu == KRPostMenu.homework && filter == null && TextUtil.isNullOrEmpty(searchFilter))
                return VIEW_FIRST;
            else
                return VIEW_EMPTY;
        }
        return VIEW_LOADER;
    }

    /**
     * The cover, loader, empty and first holders are created once and kept in fields, so other
     * methods can reach them directly. Later calls return the same holder and leave the newly
     * inflated view unused.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case VIEW_COVER:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_klassdeatails_post_cover, parent, false);
                if (coverViewHolder == null) {
                    coverViewHolder = new CoverViewHolder(v, klass, selectedMenu);
                }
                vh = coverViewHolder;
                break;
            case VIEW_LOADER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_progressbar, parent, false);
                if (loaderViewHolder == null) {
                    loaderViewHolder = new LoaderViewHolder(v);
                }
                vh = loaderViewHolder;
                break;
            case VIEW_POST:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_homework_container, parent, false);
                vh = new KlassworkViewHolder(v, this, true);
                break;

            case VIEW_EMPTY:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_post_empty, parent, false);
                if (emptyPostViewHolder == null) {
                    emptyPostViewHolder = new EmptyPostViewHolder(v);
                }
                vh = emptyPostViewHolder;
                break;
            case VIEW_FIRST:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_post_first, parent, false);
                if (firstPostViewHolder == null) {
                    firstPostViewHolder = new FirstPostViewHolder(v);
                }
                vh = firstPostViewHolder;
                break;
        }
        return vh;
    }

    /**
     * Adds the cover and the trailing row. An empty list still gives 2, so the loader, empty or
     * first row can show.
     */
    @Override
    public int getItemCount() {
        if (data.size() == 0)
            return 2;
        return data.size() + 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_COVER:
                ((CoverViewHolder) holder).initWithKlassHomework(klass, this);
                break;
            case VIEW_EMPTY:
                if (TextUtil.isNullOrEmpty(searchFilter))
                    emptyPostViewHolder.initWithMenu(selectedMenu);
                else
                    emptyPostViewHolder.initWithSearchText(searchFilter);
                break;
            case VIEW_POST:
                // Subtracting one turns the adapter position into a list index, because the cover
                // sits at position 0.
                if (data.get(position - 1) instanceof KRKlasswork) {
                    KlassworkViewHolder vh = (KlassworkViewHolder) holder;
                    KRKlasswork kw = data.get(position - 1);
                    vh.initWithHomework(kw, kw.getKlass());
                }
                break;
            case VIEW_FIRST:
                firstPostViewHolder.initKlassworkWithKlass(klass);
                break;
            case VIEW_INFORMATIONAL:
                ((KRInformationalViewHolder) holder).initWithKlass(klass);
                break;
        }
    }

    /**
     * Runs only for a different menu or when forced. A menu missing from the list leaves all state
     * alone, although the listener is still told about it.
     */
    @Override
    public void onChange(KRPostMenu menu, String filter, boolean force) {
        if (selectedMenu != menu || force) {
            if (this.menu.contains(menu)) {
                isLoading = true;
                // Bumping the generation before anything else means a load still in flight for the
                // old menu is discarded when it answers.
                loadGeneration++;
                selectedMenu = menu;
                // The scheduled menu moves forward from now, while every other menu moves backward
                // from a year ahead, matching how updateItems moves refDate.
                refDate = selectedMenu == KRPostMenu.klasswork_scheduled ? new Date() : new DateTime().plusYears(1).toDate();
                klass.resetKlassworks();
                setKlassworks(null);
                isFirstTime = true;
                this.filter = filter;
                if (this.loaderViewHolder != null && this.loaderViewHolder.itemLoader != null)
                    this.loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                // A forced change refilters the now-empty map at once, so old rows disappear
                // before the new load answers.
                if (force)
                    updateItems();
                loadMore();
            }
            if (onNewMenuSelectListener != null) {
                onNewMenuSelectListener.onNewMenuSelected(menu, filter);
            }
        }
    }

    /**
     * Search only refilters the items already loaded and does not call the server. Returning false
     * lets the search view run its default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchFilter = query;
        updateItems();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchFilter = newText;
        updateItems();
        return false;
    }

    /**
     * Maps the selected menu onto the server filter, with all as the fallback, and sends filter
     * and refDate with the request. It does nothing when the selected menu is missing from the
     * list.
     */
    public void loadMore() {
        if (menu.contains(selectedMenu)) {
            KRKlassworkFilter klassworkFilter;
            switch (selectedMenu) {
                case homework:
                    klassworkFilter = KRKlassworkFilter.all;
                    break;
                case klasswork_draft:
                    klassworkFilter = KRKlassworkFilter.draft;
                    break;
                case klasswork_to_correct:
                    klassworkFilter = KRKlassworkFilter.correct;
                    break;
                case klasswork_to_do:
                    klassworkFilter = KRKlassworkFilter.todo;
                    break;
                case klasswork_to_read:
                    klassworkFilter = KRKlassworkFilter.read;
                    break;
                case klasswork_scheduled:
                    klassworkFilter = KRKlassworkFilter.scheduled;
                    break;
                default:
                    klassworkFilter = KRKlassworkFilter.all;
                    break;
            }
            final int generation = loadGeneration;
            klass.klassworkHistory(klassworkFilter, filter, refDate, new KRApiDoubleHandler<HashMap<String, KRKlasswork>, Boolean>() {
                @Override
                public void onSuccess(HashMap<String, KRKlasswork> result, Boolean moreData) {
                    // Answers from a load that began before a menu change are dropped, so they
                    // cannot mix into the new menu's items.
                    if (generation != loadGeneration)
                        return;
                    isLoading = false;
                    reloadMore = moreData;
                    isFirstTime = false;
                    if (loaderViewHolder != null) {
                        // The loader stays visible only while the server reports more data. Once
                        // it says no more, the trailing row is hidden.
                        if (!moreData) {
                            loaderViewHolder.itemLoader.setVisibility(View.GONE);
                        } else {
                            loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                        }
                    }
                    setKlassworks(result);
                    updateItems();
                    if (onAdapterLoadedListener != null)
                        onAdapterLoadedListener.onAdapterLoaded();
                }

                @Override
                public void onError(KRException e) {
                    if (generation != loadGeneration)
                        return;
                    // Clearing isLoading with the loader still shown lets the next scroll to the
                    // last row retry the same request.
                    isLoading = false;
                    if (loaderViewHolder != null)
                        loaderViewHolder.itemLoader.setVisibility(View.VISIBLE);
                    if (onAdapterLoadedListener != null)
                        onAdapterLoadedListener.onAdapterLoaded();
                }
            });
        }
    }

    /**
     * Counts the klass's students who have no work, no status, or only a none or viewed status.
     * With 4 students where one work is corrected and one viewed, the result is 3.
     */
    private int getNotReceivedCount(KRKlasswork w) {
        int result = 0;
        for (KRStudent s : klass.getStudents().values()) {
            KRKlassworkStudentWork sw = w.getWorks().get(s.getId());
            if (sw == null || sw.getLastStatus() == null || sw.getLastStatus() == KRKlassworkStudentStatus.none || sw.getLastStatus() == KRKlassworkStudentStatus.viewed) {
                result++;
            }
        }
        return result;
    }

    @Override
    public void onAppEvent(KRAppEvent event, HashMap<String, Object> meta) {
        // A menu-change event is applied only once the cover exists. It looks up the target klass
        // by the klassID in meta, so meta must carry selectedMenu and klassID.
        if (event == KRAppEvent.timeline_change_menu_klasswork) {
            if (coverViewHolder != null) {
                setKlass((KRPostMenu) meta.get("selectedMenu"), false, KRClient.getInstance().getKlasses().get((String) meta.get("klassID")));
            }
        }
        if (event == KRAppEvent.timeline_load_klasswork) {
            // A load event forces a full reload, falling back to homework when meta has no menu.
            KRPostMenu menu = (KRPostMenu) meta.get("selectedMenu");
            onChange(menu == null ? KRPostMenu.homework : menu, null, true);
        }
        super.onAppEvent(event, meta);
    }
}
