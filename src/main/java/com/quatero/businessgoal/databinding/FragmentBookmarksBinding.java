/*
 * Holds the bookmarks fragment's views, the bookmark list and the no-chapter message, found by id
 * once when inflate builds the layout without a parent.
 */
package com.quatero.businessgoal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatero.businessgoal.R;

/** View binding of layout/fragment_bookmarks.xml, written as the view binding generator writes one. */
public final class FragmentBookmarksBinding {

    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final RecyclerView booksRecyclerView;
    @NonNull
    public final TextView noChapterTxt;

    /**
     * Private, so inflate is the only way to get one.
     */
    private FragmentBookmarksBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        booksRecyclerView = rootView.findViewById(R.id.booksRecyclerView);
        noChapterTxt = rootView.findViewById(R.id.noChapterTxt);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.fragment_bookmarks, null, false);
        // Throws ClassCastException unless the layout's root is a FrameLayout.
        return new FragmentBookmarksBinding((FrameLayout) root);
    }
}
