/*
 * A layout that combines a pager of fragments with a bottom row of tab buttons and a bubble view.
 * setFragments builds one equally wide tab per PagerItem, installs a new adapter and selects
 * currentPos. After that, swipes and tab clicks both go through onPageSelected, which moves the
 * selected state between buttons, updates currentPos and notifies the tab listener. Tapping the
 * first or second tab again while it is selected posts a refresh event on the default EventBus.
 */
package com.quick.gamebox.base.fragmentpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.tabfragment.FindFragment;
import com.quick.gamebox.view.NoAnimationViewPager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FragmentViewPager extends RelativeLayout implements ViewPager.OnPageChangeListener, BottomTabButton.TabClickListener {
	/**
	 * Indexed like the pages list; replaced on each setFragments.
	 */
	private BottomTabButton[] tabButtons;
	private NoAnimationViewPager viewPager;
	private  LinearLayout bottomNavLayout, bubbleView;
	/**
	 * currentPos follows every page selection; lastSelectedPos changes only on tab clicks, to
	 * detect repeat taps.
	 */
	private int currentPos = 0, lastSelectedPos = 0;
	private FixedFragmentPagerAdapter pagerAdapter;
	private Context context;
	private TabChangeListener tabListener;

	public FragmentViewPager(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}

	public FragmentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews(context);
	}

	public FragmentViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		View view = View.inflate(context, R.layout.layout_fragment_viewpager, this);
		viewPager = (NoAnimationViewPager) view.findViewById(R.id.view_pager);
		bottomNavLayout = (LinearLayout) view.findViewById(R.id.layout_bottom_navigation);
		bubbleView = (LinearLayout) view.findViewById(R.id.sign_bubble_view);
	}

	public void setFragments(FragmentManager parentFM, List<PagerItem> pages) {
		bottomNavLayout.removeAllViews();
		tabButtons = null;

		// Empties the list from the previous call before the adapter is replaced.
		if (null != pagerAdapter) {
			pagerAdapter.getPages().clear();
			pagerAdapter.notifyDataSetChanged();
		}

		addTabButtons(pages);
		// Removing before adding keeps a single registration of this listener across repeated
		// calls.
		viewPager.removeOnPageChangeListener(this);
		viewPager.addOnPageChangeListener(this);
		// Keeps every other page alive, e.g. 4 pages gives a limit of 3, so switching tabs does
		// not recreate fragments.
		viewPager.setOffscreenPageLimit(pages.size() - 1);
		pagerAdapter = new FixedFragmentPagerAdapter(parentFM, pages);
		viewPager.setAdapter(pagerAdapter);
		// currentPos survives earlier calls, so a rebuilt pager reopens the previous tab index.
		viewPager.setCurrentItem(currentPos);
		// Called directly so the buttons and listener reflect the initial selection.
		onPageSelected(viewPager.getCurrentItem());
		tabButtons[currentPos].setSelectedButton(true);
		pagerAdapter.notifyDataSetChanged();
	}

	public int getmCurrentPos() {
		return currentPos;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// not implemented
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// not implemented
	}

	@Override
	public void onPageSelected(int position) {
		// Clamps a stale index; e.g. currentPos 3 after a rebuild with 3 tabs becomes 2 and that
		// button is selected, and position is not stored in this case.
		if(currentPos >= tabButtons.length){
			currentPos = tabButtons.length - 1;
			tabButtons[currentPos].setSelectedButton(true);
		}else{
			tabButtons[currentPos].setSelectedButton(false);
			tabButtons[position].setSelectedButton(true);
			this.currentPos = position;
		}
		// FindFragment at page 1 gets reloadIfEmpty on every selection, including repeats.
		if(position == 1 && pagerAdapter != null && pagerAdapter.getItem(1) instanceof FindFragment){
			((FindFragment)pagerAdapter.getItem(1)).reloadIfEmpty();
		}
		if(tabListener != null){
			tabListener.onTabChanged(position);
		}
	}



	private void addTabButtons(List<PagerItem> pages) {
		bottomNavLayout.removeAllViews();

		if (null == pages || pages.isEmpty()) {
			return;
		}

		int numberOfTabs = pages.size();

		tabButtons = new BottomTabButton[numberOfTabs];

		for (int i = 0; i < numberOfTabs; i++) {
			PagerItem pager = pages.get(i);
			BottomTabButton tabButton = new BottomTabButton(context);

			//设置tab的宽度参数 
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1.0f);

			tabButton.setTitle(pager.getTitle());
			tabButton.setSelectedImage(pager.getSelectedImage());
			tabButton.setUnselectedImage(pager.getUnselectedImage());
			tabButton.setSelectedButton(false);
			// The index is passed so that onTabClick receives this tab's position.
			tabButton.setTabClickListener(this, i);
			tabButton.setLayoutParams(para);
			tabButton.setUnreadNotify(pager.getUnreadCount());
			tabButtons[i] = tabButton;
			bottomNavLayout.addView(tabButton);
		}
	}

	@Override
	public void onTabClick(int position) {
		// Calling onPageSelected directly also covers a click on the page already shown.
		viewPager.setCurrentItem(position);
		onPageSelected(position);
		// Clicking the already selected first or second tab again asks for a refresh
		if ((position == 0 || position == 1) && lastSelectedPos == position) {
			NameHolder nameHolder = new NameHolder();
			// A NameHolder whose pkg is REFRESH serves as the refresh event for subscribers.
			nameHolder.setPkg("REFRESH");
			EventBus.getDefault().post(nameHolder);
		}
		// Set only on clicks: tapping tab 0, swiping to 1, then tapping 0 again still posts a
		// refresh.
		lastSelectedPos = position;
		tabListener.onTabChanged(position);
	}

	public BottomTabButton getTabButton(int index) {
		return tabButtons[index];
	}

	public void setmViewPager(int index) {
		if (index < 0 || index > tabButtons.length) return;
		viewPager.setCurrentItem(index);
	}

	public void setOnTabChangeListener(TabChangeListener listener){
		this.tabListener = listener;
	}

	public interface TabChangeListener{
		void onTabChanged(int index);
	}
	/**
	 * GONE hides the bubble and also frees the space it took up.
	 */
	public void setBubbleShow(boolean isShow){
		if(isShow)
			bubbleView.setVisibility(VISIBLE);
		else
			bubbleView.setVisibility(GONE);

	}
}
