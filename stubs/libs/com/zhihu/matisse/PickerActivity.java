// Stand-in for Matisse (com.zhihu.android:matisse, not served here): the picker screen. It lists the device's
// images and/or videos of the chosen types from the media store, newest first, in a grid; a tap picks or
// unpicks an item (up to the maximum), and Done returns the picked Uris and file paths with RESULT_OK.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate reads the extras, then calls load at most once for the image collection and once for
 * the video collection, each only if a requested type starts with its prefix, so uris and paths
 * fill as parallel lists, images first, in the order the grid shows them. picked keeps grid
 * positions in the order they were tapped: the badge shows the index plus one when countable,
 * toggle drops a picked position or adds one while fewer than max are picked, and finishWithResult
 * maps the positions back to uris and paths. showCount needs done to exist, which is why onCreate
 * calls it last.
 */
public class PickerActivity extends Activity {
    static final String EXTRA_MIME_TYPES = "mimeTypes";
    static final String EXTRA_COUNTABLE = "countable";
    static final String EXTRA_ORIENTATION = "orientation";
    static final String EXTRA_THUMBNAIL_SCALE = "thumbnailScale";
    static final String EXTRA_MAX = "maxSelectable";
    static final String EXTRA_RESULT_URIS = "resultUris";
    static final String EXTRA_RESULT_PATHS = "resultPaths";

    private static final int COLUMNS = 3;

    private final List<Uri> uris = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final ArrayList<Integer> picked = new ArrayList<>();
    private final GlideEngine engine = new GlideEngine();
    private int max;
    private boolean countable;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        max = Math.max(1, getIntent().getIntExtra(EXTRA_MAX, 1));
        countable = getIntent().getBooleanExtra(EXTRA_COUNTABLE, false);
        List<String> types = getIntent().getStringArrayListExtra(EXTRA_MIME_TYPES);
        for (String prefix : new String[]{"image/", "video/"}) {
            for (String type : types) {
                if (type.startsWith(prefix)) {
                    load(prefix.equals("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, types);
                    break;
                }
            }
        }

        final int cell = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        final int thumbnail = Math.round(cell * getIntent().getFloatExtra(EXTRA_THUMBNAIL_SCALE, 1f));
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout frame = new FrameLayout(PickerActivity.this);
                frame.setLayoutParams(new RecyclerView.LayoutParams(cell, cell));
                ImageView image = new ImageView(PickerActivity.this);
                frame.addView(image, new FrameLayout.LayoutParams(thumbnail, thumbnail, Gravity.CENTER));
                TextView badge = new TextView(PickerActivity.this);
                badge.setTextColor(Color.WHITE);
                badge.setBackgroundColor(0xFF1E88E5);
                badge.setGravity(Gravity.CENTER);
                frame.addView(badge, new FrameLayout.LayoutParams(cell / 4, cell / 4, Gravity.TOP | Gravity.END));
                return new RecyclerView.ViewHolder(frame) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                FrameLayout frame = (FrameLayout) holder.itemView;
                engine.loadThumbnail(PickerActivity.this, thumbnail, (ImageView) frame.getChildAt(0), uris.get(position));
                TextView badge = (TextView) frame.getChildAt(1);
                int order = picked.indexOf(position);
                badge.setVisibility(order >= 0 ? View.VISIBLE : View.GONE);
                badge.setText(countable ? String.valueOf(order + 1) : "\u2713");
                frame.setOnClickListener(v -> toggle(holder.getAdapterPosition(), this));
            }

            @Override
            public int getItemCount() {
                return uris.size();
            }
        });

        done = new Button(this);
        done.setOnClickListener(v -> finishWithResult());
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(done);
        column.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);
        showCount();
    }

    private void load(Uri collection, List<String> types) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(collection, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (!types.contains(cursor.getString(2))) {
                    continue;
                }
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                paths.add(cursor.getString(1));
            }
        }
    }

    private void toggle(int position, RecyclerView.Adapter<?> adapter) {
        if (position < 0) {
            return;
        }
        int order = picked.indexOf(position);
        if (order >= 0) {
            picked.remove(order);
        } else if (picked.size() < max) {
            picked.add(position);
        }
        adapter.notifyDataSetChanged();
        showCount();
    }

    private void showCount() {
        done.setText(getString(android.R.string.ok) + " (" + picked.size() + "/" + max + ")");
        done.setEnabled(!picked.isEmpty());
    }

    private void finishWithResult() {
        ArrayList<Uri> resultUris = new ArrayList<>();
        ArrayList<String> resultPaths = new ArrayList<>();
        for (int position : picked) {
            resultUris.add(uris.get(position));
            resultPaths.add(paths.get(position));
        }
        setResult(RESULT_OK, new Intent()
                .putParcelableArrayListExtra(EXTRA_RESULT_URIS, resultUris)
                .putStringArrayListExtra(EXTRA_RESULT_PATHS, resultPaths));
        finish();
    }
}
