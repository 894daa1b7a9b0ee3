/*
 * Hosts a four-page ViewPager of help content below a header area (helpTop), with four tab layouts
 * that select pages and an indicator image that slides under the tabs while pages scroll.
 * onCreateView binds the views, sizes the header, builds the pager adapter, wires clicks, sizes
 * the indicator and registers a touch hook on the host TestHomeActivity. That hook watches
 * vertical swipes and animates the whole container up or down by the header's height. The touch
 * handler and the animator callbacks share the mIsAnim, mIsTitleHide and isDown flags.
 */
package com.velnodor.suregna.controler.main;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.login.LoginActivity;
import com.velnodor.suregna.controler.repository.BaseFragmentPagerAdapter;
import com.velnodor.suregna.controler.repository.IntroFragment;
import com.velnodor.suregna.controler.repository.ProblemFragment;
import com.velnodor.suregna.controler.repository.RepositoryFragment;
import com.velnodor.suregna.controler.repository.VideoFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class HelpCenterFragment extends Fragment implements View.OnClickListener,
		Animator.AnimatorListener {
	private View view;
	private Button helpCenter;
	private TestHomeActivity activity;
	private RelativeLayout selledorLayout;
	private RelativeLayout videoLayout;
	private RelativeLayout repositoryLayout;
	private RelativeLayout problemLayout;
	private ViewPager helpContent;
	private ImageView testView;
	private int screenWidth;
	/**
	 * Last selected pager page, written in onPageSelected and read in onPageScrolled to tell which
	 * way a scroll is heading.
	 */
	private int currentIndex;// 页卡编号
	private RelativeLayout all;
	/**
	 * True while the container is shifted up so the header is out of view; it flips only when an
	 * animation actually starts.
	 */
	private boolean mIsTitleHide = false;
	/**
	 * Set when a slide animation starts and cleared in onAnimationEnd; while set,
	 * dispathTouchEvent ignores all events.
	 */
	private boolean mIsAnim = false;
	private float lastX = 0;
	private float lastY = 0;
	private RelativeLayout helpTop;
	private LinearLayout helpAll;
	/**
	 * Both flags are computed on each ACTION_MOVE; because mIsAnim blocks further events, isDown
	 * still holds the triggering value when onAnimationEnd reads it.
	 */
	private boolean isDown = false;
	private boolean isUp = false;
	private int width2;
	private TestHomeActivity.MyOnTouchListener myOnTouchListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_help, null);
		helpCenter = (Button) view.findViewById(R.id.help_ask1);
		activity = (TestHomeActivity) getActivity();
		initViewById();

		DisplayMetrics dm2 = getResources().getDisplayMetrics();
		width2 = dm2.widthPixels;
		// The header becomes full width by two fifths of that in height; for a 1080-pixel-wide
		// display that is 1080 by 432.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width2, width2 * 2 / 5);
		param.addRule(RelativeLayout.ABOVE, 1);
		helpTop.setLayoutParams(param);

		createFragmentAdapter();
		setListener();
		initTabLineWidth();
		initListener();
		return view;
	}

	@Override
	public void onClick(View v) {
		// The four tab layouts map to pager pages 0 to 3 in the same order the fragments are added
		// in createFragmentAdapter.
		switch (v.getId()) {
		case R.id.help_ask1:
			// The login screen opens only when no user is set; with a user, this button does
			// nothing.
			if (BaseApplication.getUser_2() == null) {
				activity.gotoNextActivity(TestHomeActivity.class.getName(),
						LoginActivity.class.getName());
			}
			break;
		case R.id.help_selledor_layout:
			helpContent.setCurrentItem(0);
			break;
		case R.id.help_video_layout:
			helpContent.setCurrentItem(1);
			break;
		case R.id.help_repository_layout:
			helpContent.setCurrentItem(2);
			break;
		case R.id.help_problem_layout:
			helpContent.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	private void initViewById() {
		all = (RelativeLayout) view.findViewById(R.id.abcdef);
		helpTop = (RelativeLayout) view.findViewById(R.id.help_top);
		helpAll = (LinearLayout) view.findViewById(R.id.help_all);
		selledorLayout = (RelativeLayout) view
				.findViewById(R.id.help_selledor_layout);
		videoLayout = (RelativeLayout) view
				.findViewById(R.id.help_video_layout);
		repositoryLayout = (RelativeLayout) view
				.findViewById(R.id.help_repository_layout);
		problemLayout = (RelativeLayout) view
				.findViewById(R.id.help_problem_layout);
		helpContent = (ViewPager) view.findViewById(R.id.help_content);
		testView = (ImageView) view.findViewById(R.id.test_imageView);
	}

	private void setListener() {
		selledorLayout.setOnClickListener(this);
		videoLayout.setOnClickListener(this);
		repositoryLayout.setOnClickListener(this);
		problemLayout.setOnClickListener(this);
		helpCenter.setOnClickListener(this);
		helpTop.setOnClickListener(this);
	}

	private void createFragmentAdapter() {
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		IntroFragment introFragment = new IntroFragment();
		VideoFragment videoFragment = new VideoFragment();
		RepositoryFragment repositoryFragment = new RepositoryFragment();
		ProblemFragment problemFragment = new ProblemFragment();
		fragmentList.add(introFragment);
		fragmentList.add(videoFragment);
		fragmentList.add(repositoryFragment);
		fragmentList.add(problemFragment);
		BaseFragmentPagerAdapter fragmentAdapter = new BaseFragmentPagerAdapter(
				getChildFragmentManager(), fragmentList);
		helpContent.setAdapter(fragmentAdapter);
		helpContent.setCurrentItem(0);
		// The indicator's left margin is recomputed on every scroll callback, so it moves with the
		// finger rather than jumping when a page is selected.
		helpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int bigHeight) {
				RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) testView
						.getLayoutParams();

				// Each branch handles one adjacent move, using currentIndex as the start page and
				// position as the left page. The margin is offset × quarter + currentIndex ×
				// quarter, where the second term uses integer division. For example, with
				// screenWidth 1080 on a 0→1 move at offset 0.5, the margin is 0.5 × 270 + 0 = 135.
				if (currentIndex == 0 && position == 0)// 0->1
				{
					lp.leftMargin = (int) (positionOffset
							* (screenWidth * 1.0 / 4) + currentIndex
							* (screenWidth / 4));

				} else if (currentIndex == 1 && position == 0) // 1->0
				{
					// Moving back from 1 to 0 at offset 0.75 gives -(0.25) × 270 + 270 = 202 after
					// truncation, so the margin drifts from 270 toward 0 as offset falls.
					lp.leftMargin = (int) (-(1 - positionOffset)
							* (screenWidth * 1.0 / 4) + currentIndex
							* (screenWidth / 4));

				} else if (currentIndex == 1 && position == 1) // 1->2
				{
					lp.leftMargin = (int) (positionOffset
							* (screenWidth * 1.0 / 4) + currentIndex
							* (screenWidth / 4));

				} else if (currentIndex == 2 && position == 1) // 2->1
				{
					lp.leftMargin = (int) (-(1 - positionOffset)
							* (screenWidth * 1.0 / 4) + currentIndex
							* (screenWidth / 4));
				} else if (currentIndex == 2 && position == 2) // 2->3
				{
					lp.leftMargin = (int) (positionOffset
							* (screenWidth * 1.0 / 4) + currentIndex
							* (screenWidth / 4));
				} else if (currentIndex == 3 && position == 2) // 3->2
				{
					lp.leftMargin = (int) (-(1 - positionOffset)
							* (screenWidth * 1.0 / 4) + currentIndex
							* (screenWidth / 4));
				}
				// When no branch matches, lp is written back unchanged.
				testView.setLayoutParams(lp);
			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
				default:
					break;
				}
				// The switch has no effect; only this assignment matters, and it defines the start
				// page for the next scroll.
				currentIndex = position;
			}
		});

	}

	private void initTabLineWidth() {
		DisplayMetrics dpMetrics = new DisplayMetrics();
		activity.getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(dpMetrics);
		// The display width is taken from the window's default display here, separately from the
		// resources width used for the header.
		screenWidth = dpMetrics.widthPixels;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) testView.getLayoutParams();
		// The indicator is a quarter of the screen wide, one slot for each of the four tabs.
		lp.width = screenWidth / 4;// 初始化第一页没有移动偏移量的大小
		testView.setLayoutParams(lp);
	}

	// 监听触摸事件
	private void initListener() {
		myOnTouchListener = new TestHomeActivity.MyOnTouchListener() {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				return dispathTouchEvent(ev);
			}
		};
		// The fragment gets the host's touch events through this registration; the handler always
		// returns false.
		activity.registerMyOnTouchListener(myOnTouchListener);
	}

	private boolean dispathTouchEvent(MotionEvent event) {
		// All input is ignored while an animation runs, so a second swipe cannot start an
		// overlapping slide.
		if (!mIsAnim) {
			boolean isScrollDown = false;
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				lastX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// Distances are measured from the previous event's position, not from the initial
				// ACTION_DOWN, because lastX and lastY are updated on every move.
				float dY = Math.abs(y - lastY);// 移动的y值的绝对值
				float dX = Math.abs(x - lastX);// 移动的x值的绝对值
				// ///判断手指在界面上滑动的方向////////
				if (y > lastY) {
					isScrollDown = true;
				}
				lastY = y;
				lastX = x;
				// A swipe counts only when one move step travels more than 8 pixels vertically and
				// less than 8 horizontally. An upward swipe hides the header only if it is
				// showing, and a downward swipe restores it only if it is hidden.
				isUp = (dX < 8 && dY > 8 && !mIsTitleHide && !isScrollDown);
				isDown = (dX < 8 && dY > 8 && mIsTitleHide && isScrollDown);
				if (isUp) {
					ObjectAnimator animator1 = ObjectAnimator.ofFloat(all,
							"translationY",
							new float[] { 0, -helpTop.getHeight() });
					animator1.setInterpolator(new AccelerateDecelerateInterpolator());
					animator1.setDuration(200);
					animator1.start();
					animator1.addListener(this);
					// When hiding, the pager's top margin shrinks at once to the container height
					// minus the header height. When showing, the margin is restored only in
					// onAnimationEnd.
					setMarginTop(all.getHeight() - helpTop.getHeight());
				} else if (isDown) {
					ObjectAnimator animator1 = ObjectAnimator.ofFloat(all,
							"translationY",
							new float[] { -helpTop.getHeight(), 0 });
					animator1.setDuration(200);
					animator1.setInterpolator(new AccelerateDecelerateInterpolator());
					animator1.start();
					animator1.addListener(this);
				} else {
					// A move that triggers neither slide leaves mIsTitleHide and mIsAnim
					// unchanged.
					break;
				}
				mIsTitleHide = !mIsTitleHide;
				mIsAnim = true;
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void onAnimationCancel(Animator animator) {
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		if (isDown) {
			// After the downward slide, the pager's top margin goes back to the full container
			// height.
			setMarginTop(all.getHeight());
		}
		mIsAnim = false;
	}

	@Override
	public void onAnimationRepeat(Animator animator) {
	}

	@Override
	public void onAnimationStart(Animator animator) {
	}

	// 设置主界面距离上方的高度
	public void setMarginTop(int page) {
		// Fresh MATCH_PARENT params replace helpContent's current layout params, so only the top
		// margin set here carries over; any earlier rules are dropped.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParam.setMargins(0, page, 0, 0);
		helpContent.setLayoutParams(layoutParam);
		helpContent.invalidate();
	}
}
