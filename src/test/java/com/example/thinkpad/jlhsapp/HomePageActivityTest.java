package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {
    @Before
    public void setUp() {
        StandInRule.standIn();
    }

    @Test
    public void launcherShowsSeededNewsAfterGuestLogin() {
        HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        LinearLayout news = activity.findViewById(R.id.homenewsLayout);
        StandInRule.waitFor("news", () -> news.getChildCount() == 5);
        TextView title = news.getChildAt(0).findViewById(R.id.homenewsTitle);
        System.out.println("first news: " + title.getText());
    }
}
