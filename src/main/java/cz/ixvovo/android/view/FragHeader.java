/*
 * Header fragment whose title and buttons are driven by string resource IDs. A setup call stores
 * the three IDs and calls show, which returns early until onCreateView has found the views;
 * onCreateView then calls show itself, so the stored setup appears either way. Clicks go to the
 * listener set for each button, and a missing listener makes the click do nothing.
 */
package cz.ixvovo.android.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.ixvovo.android.R;

/**
 * The screens' header bar: a title, a right button (edit screens) and a small button
 * (log out, add). Each setupForX sets which buttons show and what they say; a setup made before
 * the view exists is applied when it is created.
 */
public class FragHeader extends Fragment implements View.OnClickListener {

    public interface HeaderListener {
        void onHeaderSmallBtnClick();
    }

    public interface EditListener {
        void onHeaderLeftBtnClick();

        void onHeaderRightBtnClick();
    }

    private HeaderListener headerListener;
    private EditListener editListener;
    private TextView title, right, small;
    /** Texts of the title and of the right and small buttons; 0 hides a button. */
    private int titleText = R.string.app_name, rightText, smallText;

    public static FragHeader newInstance() {
        return new FragHeader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_header, container, false);
        title = (TextView) v.findViewById(R.id.headerTitle);
        right = (TextView) v.findViewById(R.id.headerRightBtn);
        small = (TextView) v.findViewById(R.id.headerSmallBtn);
        right.setOnClickListener(this);
        small.setOnClickListener(this);
        // Applies a setup made before the view existed; without this call it would not show until
        // the next setup.
        show();
        return v;
    }

    private void setup(int titleText, int rightText, int smallText) {
        this.titleText = titleText;
        this.rightText = rightText;
        this.smallText = smallText;
        show();
    }

    private void show() {
        // title is set only in onCreateView, so null means the views are not there yet.
        if (title == null) {
            return;
        }
        title.setText(titleText);
        show(right, rightText);
        show(small, smallText);
    }

    private static void show(TextView button, int text) {
        // GONE also frees the button's space in the layout.
        button.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
        // 0 is not a valid resource ID, so setText is skipped for it.
        if (text != 0) {
            button.setText(text);
        }
    }

    public void setHeaderListener(HeaderListener listener) {
        headerListener = listener;
    }

    public void setEditListener(EditListener listener) {
        editListener = listener;
    }

    public void setupForVehicle() {
        // The vehicle, tracks and notifications screens share this header: the app name and a
        // log-out small button.
        setup(R.string.app_name, 0, R.string.logout);
    }

    public void setupForTracks() {
        setup(R.string.app_name, 0, R.string.logout);
    }

    public void setupForNotifications() {
        setup(R.string.app_name, 0, R.string.logout);
    }

    public void setupForCosts() {
        // Same title, but the small button reads add.
        setup(R.string.app_name, 0, R.string.add);
    }

    public void setupForLogin() {
        setup(R.string.header_login, 0, 0);
    }

    public void setupForLogino2() {
        setup(R.string.app_name, 0, 0);
    }

    public void setupForEdit() {
        setup(R.string.header_edit, R.string.save, 0);
    }

    public void setupForEditCost() {
        setup(R.string.header_cost, R.string.save, 0);
    }

    public void setupForMultiCarSelect() {
        setup(R.string.header_vehicles, R.string.confirm, 0);
    }

    @Override
    public void onClick(View v) {
        // Each button reports only to its own listener: the small one to the HeaderListener, the
        // right one to the EditListener.
        if (v == small && headerListener != null) {
            headerListener.onHeaderSmallBtnClick();
        } else if (v == right && editListener != null) {
            editListener.onHeaderRightBtnClick();
        }
    }
}
