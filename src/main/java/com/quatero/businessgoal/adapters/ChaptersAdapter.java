/*
 * Feeds chapter rows to a RecyclerView and passes taps on a row, its PDF button and its menu
 * button to the screen's OnItemClickListener. While SHOW_SHIMMER is true it shows five blank rows
 * with a placeholder background, hidden buttons and no click handling. Real chapters appear only
 * once the flag is false and the adapter is notified, for example through filterList, which swaps
 * in a whole new list.
 */
package com.quatero.businessgoal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quatero.businessgoal.R;
import com.quatero.businessgoal.models.ChaptersModel;

import java.util.List;

public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.ViewHolder> {

    // Placeholder rows shown while SHOW_SHIMMER is true, before the screen hands over its data.
    private static final int SHIMMER_ROWS = 5;

    /**
     * Read on every bind and in getItemCount, so a change takes effect only after a notify call.
     */
    public boolean SHOW_SHIMMER = true;
    private final Context context;
    private List<ChaptersModel> chaptersList;
    private final OnItemClickListener listener;

    public ChaptersAdapter(Context context, List<ChaptersModel> chaptersList, OnItemClickListener listener) {
        this.context = context;
        this.chaptersList = chaptersList;
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClicked(ChaptersModel chaptersModel);

        void onPdfClicked(ChaptersModel chaptersModel);

        void menuBtnClicked(ChaptersModel chaptersModel, View view);

        void onDownloadClicked(ChaptersModel chaptersModel);

        void onShareClicked(ChaptersModel chaptersModel);
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void filterList(List<ChaptersModel> filteredList) {
        chaptersList = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Background and button visibility are set on both paths because holders are recycled: a
        // real row reusing a placeholder holder, or the reverse, would otherwise keep the old
        // look.
        holder.title.setBackgroundColor(SHOW_SHIMMER ? ContextCompat.getColor(context, R.color.placeholder) : 0);
        holder.pdfBtn.setVisibility(SHOW_SHIMMER ? View.INVISIBLE : View.VISIBLE);
        holder.menuBtn.setVisibility(SHOW_SHIMMER ? View.INVISIBLE : View.VISIBLE);
        if (SHOW_SHIMMER) {
            holder.title.setText("");
            // Removes the row listener so a recycled placeholder does nothing when tapped; its
            // buttons are already hidden.
            holder.itemView.setOnClickListener(null);
            return;
        }
        ChaptersModel model = chaptersList.get(position);
        holder.title.setText(model.getChapterTitle());
        // Each lambda captures the model of this bind, so a recycled holder reports the chapter it
        // now shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(model));
        holder.pdfBtn.setOnClickListener(v -> listener.onPdfClicked(model));
        holder.menuBtn.setOnClickListener(v -> listener.menuBtnClicked(model, v));
    }

    @Override
    public int getItemCount() {
        return SHOW_SHIMMER ? SHIMMER_ROWS : chaptersList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View pdfBtn;
        final View menuBtn;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.chapterTitle);
            pdfBtn = itemView.findViewById(R.id.pdfBtn);
            menuBtn = itemView.findViewById(R.id.menuBtn);
        }
    }
}
