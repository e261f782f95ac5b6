package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh list library (not served here). Its first header row holds
 * the TextView ptr_id_text. A drag down from the list's top by more than 60 dp, then released,
 * calls onRefresh() and shows the refreshing text until onRefreshComplete(). Item clicks get
 * positions counted from the first adapter row.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int IDLE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    private final TextView text;
    private final int slop, threshold;
    private OnRefreshListener listener;
    private CharSequence pullText = "", releaseText = "", refreshingText = "";
    private int state = IDLE;
    private float startY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        // The header here holds only the text, while the library's header also has an arrow image
        // and a progress spinner.
        LinearLayout header = new LinearLayout(context);
        text = new TextView(context);
        text.setId(R.id.ptr_id_text);
        text.setVisibility(GONE);
        header.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener l) { listener = l; }

    public void setTextPullToRefresh(CharSequence s) { pullText = s; show(state); }

    public void setTextReleaseToRefresh(CharSequence s) { releaseText = s; show(state); }

    public void setTextRefreshing(CharSequence s) { refreshingText = s; show(state); }

    public void onRefreshComplete() { show(IDLE); }

    @Override
    public void setOnItemClickListener(final OnItemClickListener l) {
        super.setOnItemClickListener(l == null ? null
                : (parent, view, position, id) -> l.onItemClick(parent, view, position - getHeaderViewsCount(), id));
    }

    private void show(int s) {
        state = s;
        text.setText(s == RELEASE ? releaseText : s == REFRESHING ? refreshingText : pullText);
        text.setVisibility(s == IDLE ? GONE : VISIBLE);
        if (s != PULL && s != RELEASE) text.setPadding(0, 0, 0, 0);
    }

    // The header row has no height while idle, so the list may start at the row below it.
    private boolean atTop() {
        return getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = state != REFRESHING && atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - startY;
                if (startY < 0 || dy <= (state == IDLE ? slop : 0)) {
                    if (state == PULL || state == RELEASE) show(IDLE);
                    break;
                }
                show(dy > threshold ? RELEASE : PULL);
                text.setPadding(0, (int) (dy / 3), 0, 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                if (state != PULL && state != RELEASE) break;
                boolean go = state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP;
                show(go ? REFRESHING : IDLE);
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                if (go) {
                    setSelection(0);
                    if (listener != null) listener.onRefresh();
                }
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
