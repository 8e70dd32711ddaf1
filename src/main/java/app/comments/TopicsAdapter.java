/*
 * Shows a list of topic strings, one per item, each inflated from the topics layout into a single
 * TextView. Items are bound by position from the list it is given, so the order on screen is the
 * list's order.
 */
package app.comments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.TopicViewHolder> {

    /**
     * Used only as the context for inflating item views.
     */
    ProfileDetailActivity activity;
    ArrayList<String> topicList;

    public TopicsAdapter(ProfileDetailActivity activity, ArrayList<String> topicList) {
        this.activity = activity;
        this.topicList = topicList;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.topics_layout,parent, false);

        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        // Positions run from 0 to getItemCount() - 1, and each maps directly to one list entry.
        holder.topic.setText(topicList.get(position));
    }

    @Override
    public int getItemCount() {
        return topicList.size();
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder {

        TextView topic;

        public TopicViewHolder(View itemView) {
            super(itemView);
            // The TextView is looked up once here, so binding only has to set its text.
            topic = itemView.findViewById(R.id.topics);

        }
    }
}
