/*
 * Shows the client's chats in a RecyclerView below a fixed toolbar row at position 0, so every
 * data index is the adapter position minus one. reload pulls all chats from KRClient, filters them
 * by chat type and search text, and sorts them newest first. For class sorting it then builds a
 * header followed by chat rows for each class. Finally it sends range notifications, calls the
 * load listener and fires a chats_loaded app event. The search callbacks, setSelectedChat and the
 * shorter reload overloads all rerun reload with the stored settings. Binding also tracks the
 * selected chat and the one row that is swiped open.
 */
package co.velvovex.klassroom.adapter.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.model.chat.ChatSortType;
import co.velvovex.klassroom.model.chat.ChatType;
import co.velvovex.klassroom.model.chat.ChatViewType;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMember;
import co.velvovex.klassroom.viewholder.chat.KRChatSectionHeaderViewHolder;
import co.velvovex.klassroom.viewholder.chat.KRChatToolbarViewHolder;
import co.velvovex.klassroom.viewholder.chat.KRChatViewHolder;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"Convert2Diamond"})
public class KRChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SearchView.OnQueryTextListener {
   // Called after each reload with the row count, excluding the toolbar, and whether a non-empty
   // filter was active.
   public interface OnLoadListener {
      void onLoaded(int size, boolean withSearch);
   }

   // View types: comfortable or compact chat rows, class headers, and the toolbar at position 0.
   private static final int COMFORT_ITEM = 1;
   private static final int COMPACT_ITEM = 2;
   private static final int HEADER_ITEM = 3;
   private static final int TOOLBAR_ITEM = 4;

   private Context context;

   // Chats that pass the filters, newest first; under MOST_RECENT, rows read this list directly.
   private ArrayList<KRChat> data = new ArrayList<KRChat>();
   // Class ID to that class's chats in date order; filled only under BY_CLASS.
   private HashMap<String, ArrayList<KRChat>> chatsByCklass = new HashMap<String, ArrayList<KRChat>>();
   // The same groups held as a list and sorted, so headers come out in class-name order.
   private List<List<KRChat>> chatsByKlassList = new ArrayList<List<KRChat>>();
   // Flattened header and chat items, used whenever the sort is not MOST_RECENT; each header item
   // holds its group's first chat.
   private ArrayList<ListItem> chatItems = new ArrayList<ListItem>();
   // The chat drawn as selected; it is compared by reference when binding.
   private KRChat selectedChat = null;
   // Search text; null means no filtering.
   private String filter;

   private ChatSortType sortType;
   private ChatViewType viewType;
   private ChatType chatType;
   private boolean isCollapsed;

   // The row currently swiped open, or null; it is closed when another row opens.
   private SwipeLayout previousLayout = null;
   private OnLoadListener onLoadListener;

   public KRChatAdapter(Context context) {
      super();

      this.context = context;
   }

   @Override
   public long getItemId(int position) {
      // The ID is just the position, so it follows the row slot rather than the chat.
      return position;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder = null;

      if (viewType == TOOLBAR_ITEM) {
         final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_chat_toolbar, parent, false);
         holder = new KRChatToolbarViewHolder(view);
      } else if (viewType == HEADER_ITEM) {
         final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_chat_section_header, parent, false);
         holder = new KRChatSectionHeaderViewHolder(view);
      } else if (viewType == COMFORT_ITEM) {
         final View view = LayoutInflater.from(parent.getContext())
                 .inflate(R.layout.row_chat, parent, false);
         holder = new KRChatViewHolder(view);
      } else if (viewType == COMPACT_ITEM) {
         final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_chat_small, parent, false);
         holder = new KRChatViewHolder(view);
      }

      return holder;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The toolbar is given the adapter itself along with the current sort and view settings.
      if (getItemViewType(position) == TOOLBAR_ITEM) {
         ((KRChatToolbarViewHolder)holder).initWithChat(this, sortType, viewType);
         return;
      }

      // A header's chat is its group's first chat, so that chat's class names the section.
      if (getItemViewType(position) == HEADER_ITEM) {
         ((KRChatSectionHeaderViewHolder)holder).initWithKlass(chatItems.get(position - 1).getChat().getKlass());
      } else {
         final KRChat chat;

         // Both lists are offset by one to account for the toolbar row.
         if (sortType == ChatSortType.MOST_RECENT)
            chat = data.get(position - 1);
         else
            chat = chatItems.get(position - 1).getChat();

         final KRChatViewHolder krChatViewHolder = (KRChatViewHolder)holder;

         krChatViewHolder.initWithChat(chat, position - 1, selectedChat == chat);
         krChatViewHolder.setSmalType(viewType == ChatViewType.COMPACT);
         krChatViewHolder.setCollapsed(isCollapsed);
         // Selecting a chat redraws every row after the toolbar, so the previously selected row is
         // cleared too. KRChatAdapter.this is needed because the lambda parameter hides the field.
         krChatViewHolder.setOnSelectChatListener(selectedChat -> {
            KRChatAdapter.this.selectedChat = selectedChat;
            notifyItemRangeChanged(1, getItemCount() - 1);
         });

         ((SwipeLayout) krChatViewHolder.itemView).setOnActionsListener(new SwipeLayout.SwipeActionsListener() {
            @Override
            public void onOpen(int direction, boolean isContinuous) {
               // keep only one row swiped open at a time
               if (direction == 1) {
                  // Closes the previously recorded row only when it is a different row, then
                  // records this one.
                  if (previousLayout != null && previousLayout != (
                      (SwipeLayout) krChatViewHolder.itemView
                  )) {
                     previousLayout.close(true);
                  }
                  previousLayout = (SwipeLayout) krChatViewHolder.itemView;
               }
            }

            @Override
            public void onClose() {
               // Only the recorded row can clear the record, so a late close from an older row
               // does not forget the current one.
               if (previousLayout == (SwipeLayout) krChatViewHolder.itemView) {
                  previousLayout = null;
               }

            }
         });
      }
   }

   @Override
   public int getItemCount() {
      int size = 0;

      // The count is the backing list's size plus one for the toolbar, so it is 1 when nothing is
      // loaded.
      if (sortType == ChatSortType.MOST_RECENT) {
         size = data.size();
      } else {
         size = chatItems.size();
      }

      return size + 1;
   }

   @Override
   public int getItemViewType(int position) {
      if (position == 0) {
         return TOOLBAR_ITEM;
      }

      // Under MOST_RECENT every row shares one type taken from viewType; otherwise each stored
      // item carries its own type.
      if (sortType == ChatSortType.MOST_RECENT) {
         if (viewType == ChatViewType.COMFORTABLE)
            return COMFORT_ITEM;
         else
            return COMPACT_ITEM;
      } else {
         return chatItems.get(position - 1).getType();
      }
   }

   // Returning false leaves SearchView's default handling in place.
   @Override
   public boolean onQueryTextSubmit(String query) {
      filter = query;

      reload(sortType, viewType, chatType);

      return false;
   }

   // Every text change reruns a full reload; returning false leaves SearchView's default handling
   // in place.
   @Override
   public boolean onQueryTextChange(String newText) {
      filter = newText;

      reload(sortType, viewType, chatType);

      return false;
   }

   public void setOnLoadListener(OnLoadListener onLoadListener) {
      this.onLoadListener = onLoadListener;
   }

   // Reloads with the current settings, so it needs an earlier full reload: a switch on a null
   // chatType throws NullPointerException.
   public void setSelectedChat(KRChat selectedChat) {
      this.selectedChat = selectedChat;

      reload(sortType, viewType, chatType);
   }

   // Keeps the current sort and view settings; it has the same precondition as setSelectedChat.
   public void reload( ChatType chatType) {
      reload(sortType, viewType, chatType);
   }

   public void reload(ChatViewType viewType, ChatType chatType) {
      reload(sortType, viewType, chatType);
   }

   // Fields are assigned before filtering because getSearchCondition reads sortType. Chats flagged
   // isNew() are excluded for every chat type. The rows shown before are counted first, so rows
   // beyond them are reported inserted and missing ones removed; the toolbar row is left as it is.
   public void reload(ChatSortType sortType, ChatViewType viewType, ChatType chatType) {
      // Measured before the new sortType is assigned, so it counts the rows in the old layout.
      int oldSize = getItemCount() - 1;

      this.sortType = sortType;
      this.viewType = viewType;
      this.chatType = chatType;

      // New collections are built each time, while chatItems is cleared in place.
      data = new ArrayList<KRChat>();
      chatsByKlassList = new ArrayList<List<KRChat>>();
      chatsByCklass = new HashMap<String, ArrayList<KRChat>>();
      chatItems.clear();

      switch (chatType) {
         case ALL: {
            for (KRChat chat : KRClient.getInstance().getChats().values()) {
               if (!chat.isNew() && getSearchCondition(chat))
                  data.add(chat);
            }

            break;
         }

         case PERSONAL: {
            for (KRChat chat : KRClient.getInstance().getChats().values()) {
               if (!chat.isNew() && !chat.isGroupChat() && getSearchCondition(chat))
                  data.add(chat);
            }

            break;
         }

         case GROUP: {
            for (KRChat chat : KRClient.getInstance().getChats().values()) {
               if (!chat.isNew() && chat.isGroupChat() && getSearchCondition(chat))
                  data.add(chat);
            }

            break;
         }
      }

      // Newest first, using the last message date or, when a chat has no message, its last
      // activity date. Example: chat A's last message is a day old, and chat B has no message but
      // had activity an hour ago, so B comes first.
      Collections.sort(data, new Comparator<KRChat>() {
         @Override
         public int compare(KRChat lhs, KRChat rhs) {
            Date ld = lhs.getLastMessage() == null ? lhs.getLastActivityDate() : lhs.getLastMessage().getDate();
            Date rd = rhs.getLastMessage() == null ? rhs.getLastActivityDate() : rhs.getLastMessage().getDate();

            return rd.compareTo(ld);
         }
      });

      if (sortType == ChatSortType.BY_CLASS) {
         // Iterating the sorted list keeps each class group newest first; a chat already in its
         // group is not added again.
         for (KRChat chat : data) {
            if (chatsByCklass.containsKey(chat.getKlassID())) {
               ArrayList<KRChat> chats = chatsByCklass.get(chat.getKlassID());

               if (!chats.contains(chat)) {
                  chats.add(chat);
               }
            } else {
               ArrayList<KRChat> chats = new ArrayList<KRChat>();

               chats.add(chat);

               chatsByCklass.put(chat.getKlassID(), chats);
            }
         }

         chatsByKlassList.addAll(chatsByCklass.values());

         // Groups are ordered by the first chat's class name, case-sensitively. Groups whose
         // class is missing come first.
         Collections.sort(chatsByKlassList, new Comparator<List<KRChat>>() {
            @Override
            public int compare(List<KRChat> lhs, List<KRChat> rhs) {
               if (lhs.get(0).getKlass() == null)
                  return rhs.get(0).getKlass() == null ? 0 : -1;

               if (rhs.get(0).getKlass() == null)
                  return 1;

               return lhs.get(0).getKlass().getName().compareTo(rhs.get(0).getKlass().getName());
            }
         });

         // Each group becomes a header item followed by one row per chat, each row typed by the
         // current view setting.
         for (List<KRChat> chats : chatsByKlassList) {
            ListItem listItem = new ListItem(chats.get(0), HEADER_ITEM);

            chatItems.add(listItem);

            for (KRChat chat : chats) {
               listItem = new ListItem(chat, viewType == ChatViewType.COMFORTABLE ? COMFORT_ITEM : COMPACT_ITEM);

               chatItems.add(listItem);
            }
         }

         // Example: with 5 old rows and 3 new items, positions 1-3 are marked changed and 2 rows
         // are removed from position 4. With 7 new items, positions 1-5 are marked changed and 2
         // rows are inserted at position 6. Equal sizes remove a range of zero.
         notifyItemRangeChanged(1, Math.min(oldSize, chatItems.size()));
         if (chatItems.size() > oldSize)
            notifyItemRangeInserted(oldSize + 1, chatItems.size() - oldSize);
         else
            notifyItemRangeRemoved(chatItems.size() + 1, oldSize - chatItems.size());

         // withSearch is true only for a non-null, non-empty filter.
         if (onLoadListener != null)
            onLoadListener.onLoaded(chatItems.size(), filter != null && !filter.isEmpty());
      } else {
         notifyItemRangeChanged(1, Math.min(oldSize, data.size()));
         if (data.size() > oldSize)
            notifyItemRangeInserted(oldSize + 1, data.size() - oldSize);
         else
            notifyItemRangeRemoved(data.size() + 1, oldSize - data.size());

         if (onLoadListener != null)
            onLoadListener.onLoaded(data.size(), filter != null && !filter.isEmpty());
      }

      // This local map hides the data field, which is left untouched. Its size is read after the
      // reload and excludes the toolbar.
      HashMap<String, Object> data = new HashMap<>();

      data.put("size", getItemCount() - 1);
      data.put("withSearch", filter != null && !filter.isEmpty());

      KlassroomManager.getInstance().triggerEvent(KRAppEvent.chats_loaded, data);
   }

   // Redraws only the chat rows, leaving the toolbar as it is.
   public void setChatsCollapsed(boolean isCollapsed) {
      this.isCollapsed = isCollapsed;

      this.notifyItemRangeChanged(1, getItemCount() - 1);
   }

   // Matches case-insensitively by substring on any member's full name, then the chat name, then
   // the class name, the last only when sorting by class. Example: the filter "ann" matches a
   // member named "Joanna Lee" because "joanna lee" contains "ann". A null filter passes every
   // chat.
   private boolean getSearchCondition(KRChat chat) {
      if (filter == null)
         return true;

      for (KRChatMember member : chat.getMembers().values()) {
         if (member.getUser().getFullname() != null &&
             member.getUser().getFullname().toLowerCase().contains(filter.toLowerCase()))
         return true;
      }

      if (chat.getName() != null &&
          chat.getName().toLowerCase().contains(filter.toLowerCase()))
         return true;

      if (sortType == ChatSortType.BY_CLASS &&
          chat.getKlass() != null &&
          chat.getKlass().getName().toLowerCase().contains(filter.toLowerCase()))
         return true;

      return false;
   }
}
