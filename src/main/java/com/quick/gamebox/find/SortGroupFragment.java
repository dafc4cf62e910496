/*
 * Builds the tabbed ViewPager for the find section. It adds one RaidersFragment per game, using
 * AppUtils.getGameIds and getGameTitles, and puts a RecommendFragment first that receives every
 * id. setupTabs clears and refills the fragment, title and id lists and installs a new pager
 * adapter each time. It runs at creation, and again when the no-network view is tapped while
 * online.
 */
package com.quick.gamebox.find;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.quick.gamebox.base.BaseFragment;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.AppUtils;
import com.quick.gamebox.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class SortGroupFragment extends BaseFragment {

    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private FindGroupPageAdapter pagerAdapter;

    /**
     * Pages and tab titles, kept in the same order: index 0 is the recommend page and index i+1 is
     * the i-th game.
     */
    private List<Fragment> fragments;
    private List<String> titles = null;

    private LinearLayout noNetView;

    private List<Object> tabObjects = new ArrayList<>();
    /**
     * Game ids in tab order, handed to RecommendFragment as its GAMEIDLIST argument.
     */
    private ArrayList<String> gameIds= new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_sort;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        initViews(root);

        return root;
    }

    private void initViews(View root) {
        noNetView = root.findViewById(R.id.noNetView);
        viewPager = root.findViewById(R.id.game_group_pager);
        tabLayout = root.findViewById(R.id.game_group_title);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();

        // Network is checked once at creation. A tap on the no-net view while online builds the
        // tabs again through setupTabs.
        if(NetworkUtils.isNetworkAvailable(getActivity())){
            noNetView.setVisibility(View.GONE);
        }else{
            noNetView.setVisibility(View.VISIBLE);
        }

        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isNetworkAvailable(getActivity())){
                    noNetView.setVisibility(View.GONE);
                    setupTabs();
                }else{
                    noNetView.setVisibility(View.VISIBLE);
                }
            }
        });

        setupTabs();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds every list and a new pager adapter from AppUtils, so a second call from the retry
     * tap replaces the tabs instead of adding to them.
     */
    private void setupTabs(){
        fragments.clear();
        titles.clear();
        gameIds.clear();
        // Titles are read at the same index as ids, so getGameTitles needs at least as many
        // entries as getGameIds.
        for (int i = 0; i < AppUtils.getGameIds().size(); i++) {
            String gameId = AppUtils.getGameIds().get(i);
            gameIds.add(gameId);
            String gameName = AppUtils.getGameTitles().get(i);
            titles.add(gameName);
            RaidersFragment raidersFragment = new RaidersFragment();
            Bundle bundle = new Bundle();
            bundle.putString("GAMEID", gameId);
            bundle.putString("TITLENAME", gameName);
            raidersFragment.setArguments(bundle);
            fragments.add(raidersFragment);
        }

        // The recommend tab goes first and covers all games
        RecommendFragment recommendFragment = new RecommendFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("GAMEIDLIST", gameIds);
        recommendFragment.setArguments(bundle);

        // Inserting at 0 moves each game page and its title one place to the right, so they stay
        // paired.
        fragments.add(0, recommendFragment);
        titles.add(0, "推荐");

        pagerAdapter = new FindGroupPageAdapter(getChildFragmentManager(), fragments, titles);
        // Keeps up to five pages on each side of the current one alive instead of recreating them
        // on swipe.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
