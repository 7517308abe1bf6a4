/*
 * Adds a header and a footer in initView, and during a pull it changes the header container's
 * layout height. pullRefreshing and pullLoading keep refresh and load-more mutually exclusive, and
 * each stays set until the caller's stopRefresh or stopLoadMore. headerHeight is the threshold a
 * pull must pass before release starts a refresh.
 */
package com.dl.kycfdc_android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dl.kycfdc_android.R;

/**
 * ListView with a pull-down refresh header and a load-more footer. Pulling the header down past
 * its full height and releasing calls onRefresh; a tap on the footer, or scrolling a scrollable
 * list to its end, calls onLoadMore. Each stays busy until stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View headerContainer;
	private TextView headerHint, headerTime, footerHint;
	private int headerHeight;
	private boolean enablePullLoad, pullRefreshing, pullLoading;
	/**
	 * -1 means no touch is being tracked.
	 */
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContainer = header.findViewById(R.id.xlistview_header_container);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// 60 dp in pixels; at density 2 that is 120 px.
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// Not selectable, so taps on the header do not count as item clicks.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
		// Hidden until setPullLoadEnable(true).
		footerHint.setVisibility(View.GONE);
		footerHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getFirstVisiblePosition() > 0 stops a list that fits on screen from
				// auto-loading. getCount() includes the header and footer, so the last position is
				// the footer.
				if (scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() > 0
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		footerHint.setText("加载更多");
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			setVisibleHeight(0);
			headerHint.setText("下拉刷新");
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			footerHint.setText("加载更多");
		}
	}

	private void startLoadMore() {
		// Does nothing while disabled or while either operation is still running.
		if (!enablePullLoad || pullLoading || pullRefreshing) {
			return;
		}
		pullLoading = true;
		footerHint.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		// Clamped at 0, because an upward drag makes the computed height negative.
		lp.height = Math.max(0, height);
		headerContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The first event seen may not be ACTION_DOWN, so tracking starts from whatever event
		// comes.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				// Only when the list is at its top, and the header is either already open or the
				// finger is moving down.
				if (!pullRefreshing && getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
					// Dividing by 1.8 damps the pull: a 90 px finger move grows the header by 50
					// px.
					setVisibleHeight((int) (getVisibleHeight() + deltaY / 1.8f));
					headerHint.setText(getVisibleHeight() > headerHeight ? "松开刷新" : "下拉刷新");
					// Keeps the header pinned at the top while its height changes.
					setSelection(0);
				}
				break;
			// Covers ACTION_UP, ACTION_CANCEL and every other action, and ends the tracking.
			default:
				lastY = -1;
				if (!pullRefreshing && getVisibleHeight() > 0) {
					// While refreshing, the header is held at exactly headerHeight. A release at
					// or below the threshold, or during a load, just closes the header.
					if (getVisibleHeight() > headerHeight && !pullLoading) {
						pullRefreshing = true;
						setVisibleHeight(headerHeight);
						headerHint.setText("正在刷新...");
						if (listener != null) {
							listener.onRefresh();
						}
					} else {
						setVisibleHeight(0);
						headerHint.setText("下拉刷新");
					}
				}
				break;
		}
		// The list still scrolls normally, since every event is passed on.
		return super.onTouchEvent(ev);
	}
}
