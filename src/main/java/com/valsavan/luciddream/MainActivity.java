package com.valsavan.luciddream;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.valsavan.luciddream.service.TimerHandler;
import com.valsavan.luciddream.ui.main.SectionsPagerAdapter;

/**
 * The start: the Settings, Diary and Info pages in one pager. It also registers the alarm loop's
 * receiver and observers, and tells TimerHandler whether the app is on screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(this, getSupportFragmentManager()));

        TimerHandler.registerReceiver(this);
        TimerHandler.registerObservers(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimerHandler.setAppActive(true);
    }

    @Override
    protected void onPause() {
        TimerHandler.setAppActive(false);
        super.onPause();
    }
}
