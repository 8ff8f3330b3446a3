package com.dorrivia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrivia.act.viewers.ImageViewer;
import com.dorrivia.act.viewers.VideoPlayer;
import com.dorrivia.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;

/**
 * The status grid: a thumbnail per path. A tap opens the image viewer or the video player on all
 * the paths shown, at the tapped one, for a result the activity reads.
 */
public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

    public static final int VIEWER_REQUEST = 1;
    private Activity activity;
    private ArrayList<String> paths = new ArrayList<>();

    public Adapter(Activity activity) {
        this.activity = activity;
    }

    public void clear() {
        paths.clear();
        notifyDataSetChanged();
    }

    public void addItem(String path) {
        paths.add(path);
        notifyItemInserted(paths.size() - 1);
    }

    public void toogleEmptyView(TextView emptyView) {
        emptyView.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                parent.getResources().getDisplayMetrics().widthPixels / 3));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final String path = paths.get(position);
        Glide.with(activity).load(new File(path)).into((ImageView) holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class<?> viewer = HelperMethods.isImage(new File(path)) ? ImageViewer.class : VideoPlayer.class;
                Intent intent = new Intent(activity, viewer);
                // A copy, since the viewer removes deleted paths from its list.
                intent.putStringArrayListExtra("list", new ArrayList<>(paths));
                intent.putExtra("position", holder.getAdapterPosition());
                activity.startActivityForResult(intent, VIEWER_REQUEST);
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
