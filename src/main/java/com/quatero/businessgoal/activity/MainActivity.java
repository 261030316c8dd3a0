/*
 * Shows the books read from the bundled books.json asset, with the bookmarks fragment below them.
 * Tapping a book starts ChaptersActivity with the book's title and its chapter list as extras.
 * Text typed in the search box goes straight to the bookmarks fragment through BookSearched, and
 * an empty box resets that fragment's search. Folder-picker results reaching this activity are
 * passed on to the same fragment.
 */
package com.quatero.businessgoal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quatero.businessgoal.R;
import com.quatero.businessgoal.fragments.BookmarksFragment;
import com.quatero.businessgoal.models.ChaptersModel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Search events for the bookmarks fragment: the new text on each change, or a reset once the
     * box is empty.
     */
    public interface BookSearched {
        void onBookSearched(String text);

        void resetSearch();
    }

    /**
     * One entry of books.json, which Gson fills by field name; toString returns the title, so the
     * plain list adapter shows titles.
     */
    static class Book {
        String title;
        ArrayList<ChaptersModel> chapters;

        @Override
        public String toString() {
            return title;
        }
    }

    BookmarksFragment bookmarksFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        List<Book> books = new ArrayList<>();
        // If the asset cannot be read, books stays an empty list, so the screen still opens with
        // no rows and a toast.
        try (Reader reader = new InputStreamReader(getAssets().open("books.json"))) {
            books = new Gson().fromJson(reader, new TypeToken<List<Book>>() {}.getType());
        } catch (IOException e) {
            Toast.makeText(this, "Some Error Occurred, Please Try Again.", Toast.LENGTH_SHORT).show();
        }
        ListView booksList = findViewById(R.id.booksList);
        booksList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, books));
        booksList.setOnItemClickListener((parent, view, position, id) -> {
            Book book = (Book) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, ChaptersActivity.class);
            intent.putExtra("title", book.title);
            // The chapter list goes in as a Serializable extra, which needs ChaptersModel to be
            // Serializable.
            intent.putExtra("chapters", book.chapters);
            startActivity(intent);
        });

        // Only a fresh start adds the fragment. After recreation the fragment manager has already
        // restored it, so it is looked up instead of adding a second copy. commitNow adds it
        // before this method goes on.
        if (savedInstanceState == null) {
            bookmarksFragment = BookmarksFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.bookmarksContainer, bookmarksFragment).commitNow();
        } else {
            bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentById(R.id.bookmarksContainer);
        }

        // This assignment compiles only because BookmarksFragment implements BookSearched.
        BookSearched bookSearched = bookmarksFragment;
        EditText searchET = findViewById(R.id.searchET);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    bookSearched.resetSearch();
                } else {
                    bookSearched.onBookSearched(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /** The folder picker that the bookmarks open answers here; its result belongs to the fragment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            bookmarksFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
