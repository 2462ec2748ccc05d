/*
 * Inflates the game page layout; HikingHelperFragmentActivity adds this fragment to a shared
 * container and shows or hides it.
 */
package com.mobile.group.book.hikinghelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpFragment;

public class GameFragment  extends BaseHttpFragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attach leaves adding the view to container to the fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_hikiinghelper_game, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {

    }
}
