package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;

/** The items a wheel shows, as text. */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
