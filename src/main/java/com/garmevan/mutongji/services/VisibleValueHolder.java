package com.garmevan.mutongji.services;

/**
 * Shared hide/show state for at most one optional item.
 */
public final class VisibleValueHolder<T> {

    public interface ItemSink<T> {
        boolean add(T item);

        //return false if the removal has to be deferred
        boolean remove();

        void setVisible(boolean visible);
    }

    public final ItemSink<T> sink;
    public T value;
    public boolean visible;
    /**
     * remove() was refused and the item only hidden. The next setValue/clearValue
     * must call remove() again before attaching another item.
     */
    public boolean pendingRemoval;


    public VisibleValueHolder(ItemSink<T> sink) {
        this.sink = sink;
    }

    /**
     * Removes the current value from the sink.
     *
     * @return false if the sink deferred the removal, true otherwise
     */
    public boolean clearValue() {
        if (this.value == null) return true;
        if (!this.sink.remove()) {
            this.pendingRemoval = true;
            // Hidden while value is still set, so setVisible(false) reaches the sink.
            this.applyVisible(false);
            return false;
        }
        this.value = null;
        this.visible = false;
        this.pendingRemoval = false;
        return true;
    }

    public final void applyVisible(boolean visible) {
        //only call setVisible if visibility actually changes
        if (this.value != null && this.visible != visible) {
            this.sink.setVisible(visible);
        }
        this.visible = this.value != null && visible; // enforces visible=true only if the current value isn't null
    }

    /**
     * Keeps the current value if it is the same one, otherwise removes it before the new one is added.
     */
    public void setValue(T value, boolean hidden) {
        // Skips clearing only for the same, fully attached value. If the sink defers removal,
        // nothing new is attached and the call returns with the old item hidden.
        if (!((!this.pendingRemoval && this.value == value) || this.clearValue())) return;
        if (hidden) {
            this.applyVisible(false);
        } else {
            // A new item is attached only into an empty slot. If add() refuses it, value stays
            // null and the holder reports not visible.
            if (this.value == null && value != null && this.sink.add(value)) {
                this.value = value;
                this.visible = true;
            }
            this.applyVisible(this.value != null);
        }
    }
}
