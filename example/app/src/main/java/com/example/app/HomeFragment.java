package com.example.app;

import android.support.v4.app.Fragment;

// A support Fragment: its resume and pause reach the methods the plugin adds to Fragment.
public class HomeFragment extends Fragment {
    @Override
    public void onResume() {
        // This super call is what runs the plugin's resume report.
        super.onResume();
    }
}
