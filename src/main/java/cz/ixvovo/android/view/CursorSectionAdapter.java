/*
 * Turns a cursor adapter into a list with header rows between data rows. Every list position is
 * translated to a cursor row through the sorted header keys; headers are drawn by the subclass's
 * separator methods while data rows go through CursorAdapter's newView and bindView. The header
 * map is rebuilt on each cursor swap and must match the cursor it was built from.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * CursorAdapter that inserts section header rows between cursor rows. Subclasses compute the
 * headers in {@link #initializeSections(Cursor)}: key = list position of the header (counting the
 * headers before it), value = section object. List positions are mapped to cursor rows here;
 * subclasses report view type 0 for headers and 1 for items.
 */
public abstract class CursorSectionAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;
    /**
     * Replaced, never changed in place here, on each swap; empty until a non-empty cursor arrives.
     */
    private SortedMap<Integer, Object> mSections = new TreeMap<Integer, Object>();

    public CursorSectionAdapter(Context context) {
        // the observer marks the data invalid when a loader closes the cursor the list still holds
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Returns the header positions for the cursor. The cursor is passed as the loader left it
     * (not repositioned); it is never null or empty.
     */
    protected abstract SortedMap<Integer, Object> initializeSections(Cursor cursor);

    protected abstract View newSeparatorView(Context context, Object section, ViewGroup parent);

    protected abstract void bindSeparatorView(View view, Context context, Object section);

    /** True if the list position holds a section header. */
    protected boolean isSection(int position) {
        return mSections.containsKey(position);
    }

    /** Section headers keyed by list position; never null. */
    protected SortedMap<Integer, Object> getListSections() {
        return mSections;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    /** Recomputes the sections for a non-empty cursor, then swaps it in. */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        SortedMap<Integer, Object> sections = null;
        // A null or empty cursor gets no headers, so getCount stays 0.
        if (newCursor != null && newCursor.getCount() > 0) {
            sections = initializeSections(newCursor);
        }
        // The map is set before super.swapCursor, which notifies the list, so the list never sees
        // the new row count with the old headers.
        mSections = sections != null ? sections : new TreeMap<Integer, Object>();
        return super.swapCursor(newCursor);
    }

    /** Maps a list position to its cursor row; a header maps to the row that follows it. */
    public int getRealItemPosition(int listPosition) {
        // headMap counts the headers at lower positions. Example: with headers at 0 and 3,
        // position 4 has two before it, so it is cursor row 2; header 3 has one before it and maps
        // to row 2 as well.
        return listPosition - mSections.headMap(listPosition).size();
    }

    /** Maps a cursor row to its list position. */
    public int getScrollItemPosition(int cursorPosition) {
        int position = cursorPosition;
        // Each header at or below the growing position pushes the row one place down. Example:
        // with headers at 0 and 3, row 2 becomes 3 after key 0, then 4 after key 3, so list
        // position 4.
        for (int key : mSections.keySet()) {
            if (key > position) {
                break;
            }
            position++;
        }
        return position;
    }

    @Override
    public int getCount() {
        int rows = super.getCount();
        // Headers only count when there are rows for them to head.
        return rows == 0 ? 0 : rows + mSections.size();
    }

    @Override
    public Object getItem(int position) {
        return isSection(position) ? mSections.get(position)
                : super.getItem(getRealItemPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Headers get negative IDs, -1 for position 0 and -4 for position 3, different for each
        // header.
        return isSection(position) ? -1 - position : super.getItemId(getRealItemPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mSections.containsKey(position) ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With headers present the list asks isEnabled per position, which keeps headers
        // unclickable.
        return mSections.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            Object section = mSections.get(position);
            // Reusing convertView works because getItemViewType gives headers their own type, so
            // the list only passes back another header view.
            View view = convertView != null ? convertView
                    : newSeparatorView(mContext, section, parent);
            bindSeparatorView(view, mContext, section);
            return view;
        }
        // super moves the cursor to the row before newView/bindView
        return super.getView(getRealItemPosition(position), convertView, parent);
    }
}
