package com.quatero.businessgoal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quatero.businessgoal.R;
import com.quatero.businessgoal.models.ChaptersModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsBooksAndBookmarksAndOpensABook() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.quatero.businessgoal");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView books = activity.findViewById(R.id.booksList);
        assertEquals("Business Goals", books.getAdapter().getItem(0).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noChapterTxt).getVisibility());

        books.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Business Goals", opened.getStringExtra("title"));
        ArrayList<ChaptersModel> chapters = (ArrayList<ChaptersModel>) opened.getSerializableExtra("chapters");
        assertNotNull(chapters.get(0).getePub());
    }
}
