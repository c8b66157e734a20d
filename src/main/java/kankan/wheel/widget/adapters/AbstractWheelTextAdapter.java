package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of the text adapters: keeps the observers that the wheels register. */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected final Context context;

    private final List<DataSetObserver> observers = new CopyOnWriteArrayList<>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }


    /** The item count or texts changed; wheels rebuild their items. */
    public void notifyDataInvalidatedEvent() {
        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
    }
}
