/*
 * Shows a chat conversation in a ListView, one row per message. Each row holds both an own-message
 * layout and a friend layout, and getView shows one of them by comparing the sender id with the
 * signed-in user's id. Each row also shows a relative age such as "05m" and a progress bar while
 * the message is still sending. addToDataList(List) puts a batch in front of the current messages,
 * then restores the scroll position so the rows already on screen stay in view.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter{

    private Activity activity;
    /**
     * Rows are drawn in list order. Batches added through addToDataList(List) are placed at the
     * front.
     */
    private List<Chat> dataList;
    private ListView listView;
    private GlobalContents globalContents;
    /**
     * The signed-in user, read once at construction, decides which layout each message uses.
     */
    private Person me;

    public ChatAdapter(Activity activity, ListView listView) {
        this.activity = activity;
        dataList = new ArrayList<Chat>();
        this.listView = listView;
        globalContents = GlobalContents.getGlobalContents(activity);
        me= globalContents.getAuthenticatedUser();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Example: 30 rows before and 10 added makes getCount() 40, so 40 - 30 = 10 and position 7 is
     * placed at the old top offset. If nothing was added, position 0 is used.
     */
    public void notifyDataSetChanged(int idx) {
        super.notifyDataSetChanged();
        // maintain the actual scrolling position:
        // get the current view of selected position
        View v = listView.getChildAt(0);
        // get current top position of this element
        int top = (v == null) ? 0 : v.getTop();
        // idx is the list size before the new items were prepended
        listView.setSelectionFromTop((getCount() - idx > 0 ? getCount() - idx - 3: getCount() - idx), top);

    }

    public void addToDataList(Chat data) {
        dataList.add(data);
        notifyDataSetChanged();
    }
    /**
     * The count is taken before the merge so that notifyDataSetChanged(idx) can tell how many rows
     * were added.
     */
    public void addToDataList(List<Chat> data) {
        int idx = getCount();
        appendToDataList(data);
        notifyDataSetChanged(idx);
    }
    /**
     * The given items go in front of the existing ones, in a new list. Nothing is notified here.
     */
    public void appendToDataList(List<Chat> data) {
        List<Chat> newDataList= new ArrayList<Chat>();
        newDataList.addAll(data);
        newDataList.addAll(dataList);
        dataList = newDataList;
    }
    public void removeFromDataList(Chat data){
        dataList.remove(data);
        notifyDataSetChanged();
    }

    /**
     * The list is kept as is, not copied, so later add and remove calls change the caller's list.
     */
    public void setDataList(List<Chat> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public List<Chat> getDataList() {
        return dataList;
    }


    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    public class ViewHolder{
        public View friendLayout, meLayout;
        public ImageView friendPicture, iPicture;
        public TextView friendText, meText, friendDate, meDate;
        public ProgressBar progressBar;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A new row is inflated only when no recycled view is offered. Otherwise the holder stored
        // in its tag is reused.
        if (convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_chat, null);
            viewHolder = new ViewHolder();
            viewHolder.friendLayout = convertView.findViewById(R.id.friendLayout);
            viewHolder.meLayout = convertView.findViewById(R.id.meLayout);
            viewHolder.friendPicture = (ImageView) convertView.findViewById(R.id.friendPicture);
            viewHolder.iPicture = (ImageView) convertView.findViewById(R.id.iPicture);
            viewHolder.friendText = (TextView) convertView.findViewById(R.id.friendText);
            viewHolder.meText = (TextView) convertView.findViewById(R.id.meText);
            viewHolder.friendDate = (TextView) convertView.findViewById(R.id.friendDate);
            viewHolder.meDate = (TextView) convertView.findViewById(R.id.meDate);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            convertView.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Chat chat = dataList.get(position);

        // Set in both branches because a recycled row keeps the previous message's state.
        if (chat.isSending()){
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        // Stays empty if anything below throws, which hides the date view.
        String date = "";
        try {
            Calendar datePost = new GregorianCalendar();
            datePost.setTime(new Timestamp(chat.getDate() * 1000L));
            datePost.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Both calendars hold absolute instants, so setting the UTC zone does not change this
            // difference in milliseconds.
            long duration = dateNow.getTimeInMillis() - datePost.getTimeInMillis();
            long diffMinutes = duration / 1000 / 60;
            long diffHours = duration / 1000 / 3600;
            long diffDays = duration / 1000 / 86400;
            // Turns the totals into remainders. For example, 90 minutes gives 90 min, 1 h and 0 d,
            // and this step reduces the minutes to 30.
            diffMinutes -= 60*diffHours;
            diffHours -= 24*diffDays;
            // Rounds up when one short of the next unit: 59 minutes shows as "01h", and 23h10m
            // shows as "01d".
            if (diffMinutes+1 == 60){
                diffMinutes = 0;
                diffHours++;
            }
            if (diffHours+1 == 24){
                diffHours = 0;
                diffDays++;
            }
            // Only the largest non-zero unit is shown, padded to two digits: 45 seconds gives
            // "45s" and 3 days gives "03d". A zero or negative duration gives no text.
            if (diffDays > 0){
                date = String.format("%02dd", diffDays);
            } else if (diffHours > 0){
                date = String.format("%02dh", diffHours);
            } else if (diffMinutes > 0){
                date = String.format("%02dm", diffMinutes);
            } else if (duration > 0){
                date = String.format("%02ds", duration / 1000);
            } else {
                date = "";
            }
        } catch (Exception ignored){}


        // Messages whose sender id equals the signed-in user's id use meLayout and hide
        // friendLayout. All others do the reverse.
        if (chat.getSenderID() == me.getPersonID()){
            viewHolder.friendLayout.setVisibility(View.GONE);
            viewHolder.meLayout.setVisibility(View.VISIBLE);

            viewHolder.meText.setText(chat.getMessage());
            // The own date is hidden with INVISIBLE, which keeps its space. The friend date below
            // uses GONE, which collapses it.
            if (date.trim().length() == 0){
                viewHolder.meDate.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.meDate.setVisibility(View.VISIBLE);

            }
            viewHolder.meDate.setText(date);

            if (date.equals("")){
                viewHolder.meDate.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.meDate.setVisibility(View.VISIBLE);
            }

            // With a non-empty image URL the two-argument loader is used. With an empty one, the
            // sender's name is passed as a third argument.
            if (!chat.getSender().getImage().equals("")) {
                globalContents.getImageLoader(chat.getSender().getImage(), viewHolder.iPicture);
            } else {
                globalContents.getImageLoader(chat.getSender().getImage(), viewHolder.iPicture, chat.getSender().getName());
            }
        } else {
            viewHolder.friendLayout.setVisibility(View.VISIBLE);
            viewHolder.meLayout.setVisibility(View.GONE);
            if (!chat.getSender().getImage().equals("")) {
                globalContents.getImageLoader(chat.getSender().getImage(), viewHolder.friendPicture);
            } else {
                globalContents.getImageLoader(chat.getSender().getImage(), viewHolder.friendPicture, chat.getSender().getName());
            }
            viewHolder.friendText.setText(chat.getMessage());
            viewHolder.friendDate.setText(date);
            if (date.equals("")){
                viewHolder.friendDate.setVisibility(View.GONE);
            } else {
                viewHolder.friendDate.setVisibility(View.VISIBLE);
            }
        }




        return convertView;
    }
}
