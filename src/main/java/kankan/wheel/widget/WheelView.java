/*
 * Keeps its own currentItem in step with the picker's value. The value-changed callback updates it
 * on user scrolls, and setCurrentItem updates it on calls from code. refreshItems updates it
 * whenever the adapter is set or reports a data change: it rebuilds the displayed strings and
 * clamps the item into the new range. Listeners are called in the order they were added.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A scrolling wheel of text items, drawn by the platform's NumberPicker. Items come from a
 * {@link WheelViewAdapter}; listeners hear of item changes (also when set from code) and of the
 * start and end of user scrolling.
 */
public class WheelView extends NumberPicker {

    private WheelViewAdapter viewAdapter;
    private int visibleItems = 5;
    private boolean disableRightBorder;
    private int currentItem;
    /**
     * Copy-on-write lets a listener be added during a notification without breaking the loop; one
     * added twice is called twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new CopyOnWriteArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new CopyOnWriteArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshItems();
        }

        @Override
        public void onInvalidated() {
            refreshItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWrapSelectorWheel(false);
        // Keeps the picker's child views, such as its text field, from taking focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Runs for changes made in the picker itself, not for setValue. currentItem is set first,
        // so listeners read the new item.
        setOnValueChangedListener((picker, oldVal, newVal) -> {
            int old = currentItem;
            currentItem = newVal;
            notifyChangingListeners(old, newVal);
        });
        // Touch scrolling reports a start and idle reports a finish. The fling state reports
        // neither, so a flung wheel finishes once, when it stops.
        setOnScrollListener((view, scrollState) -> {
            for (OnWheelScrollListener listener : scrollingListeners) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    listener.onScrollingFinished(this);
                } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    listener.onScrollingStarted(this);
                }
            }
        });
    }

    /**
     * The old adapter's observer is removed first so it stops rebuilding this wheel; a null
     * adapter leaves one empty item.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        refreshItems();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    private void refreshItems() {
        int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
        // At least one entry: with no adapter or no items the picker shows a single empty string
        // at index 0.
        String[] texts = new String[Math.max(count, 1)];
        for (int i = 0; i < texts.length; i++) {
            CharSequence text = i < count ? viewAdapter.getItemText(i) : null;
            texts[i] = text != null ? text.toString() : "";
        }
        // Cleared before the range changes so the picker never reads the old array under new
        // bounds, e.g. growing from 3 to 10 items.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        // Clamped without telling listeners: currentItem 7 after a shrink to 4 items becomes 3.
        int item = Math.min(Math.max(currentItem, 0), texts.length - 1);
        currentItem = item;
        setValue(item);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to [index] (clamped to the items); listeners hear of a change. */
    public void setCurrentItem(int index) {
        int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
        // With 5 items, index 12 gives 4 and -3 gives 0; with none it is 0. setValue fires no
        // callback, so listeners are told here, on a real change only.
        int item = count == 0 ? 0 : Math.min(Math.max(index, 0), count - 1);
        int old = currentItem;
        currentItem = item;
        setValue(item);
        if (old != item) {
            notifyChangingListeners(old, item);
        }
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    /** How many items the wheel should show at once (the platform picker shows three). */
    public void setVisibleItems(int count) {
        visibleItems = count;
    }

    /** Whether the wheel draws no separator on its end side. */
    public void setDisableRightBorder(boolean disable) {
        disableRightBorder = disable;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }
}
