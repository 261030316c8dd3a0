/*
 * Holds the chapters screen's views, found once by id when inflate builds the layout: back and
 * search buttons, the search bar with its text field and close button, the title, the chapter list
 * and the banner ad. Callers read them as fields instead of repeating lookups. The root is
 * inflated with no parent, so it gets its layout parameters from wherever it is placed, such as
 * setContentView.
 */
package com.quatero.businessgoal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.quatero.businessgoal.R;

/** View binding of layout/activity_chapters.xml, written as the view binding generator writes one. */
public final class ActivityChaptersBinding {

    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button backBtn;
    @NonNull
    public final RecyclerView booksRecyclerView;
    @NonNull
    public final AdView chaptersAdView;
    @NonNull
    public final Button closeSearchIcon;
    @NonNull
    public final LinearLayout searchBar;
    @NonNull
    public final EditText searchET;
    @NonNull
    public final Button searchIcon;
    @NonNull
    public final TextView titleText;

    /**
     * Private, so inflate is the only way to get a binding.
     */
    private ActivityChaptersBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        backBtn = rootView.findViewById(R.id.backBtn);
        booksRecyclerView = rootView.findViewById(R.id.booksRecyclerView);
        chaptersAdView = rootView.findViewById(R.id.chaptersAdView);
        closeSearchIcon = rootView.findViewById(R.id.closeSearchIcon);
        searchBar = rootView.findViewById(R.id.searchBar);
        searchET = rootView.findViewById(R.id.searchET);
        searchIcon = rootView.findViewById(R.id.searchIcon);
        titleText = rootView.findViewById(R.id.titleText);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityChaptersBinding inflate(@NonNull LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_chapters, null, false);
        // The cast throws ClassCastException if the layout's root is not a LinearLayout.
        return new ActivityChaptersBinding((LinearLayout) root);
    }
}
