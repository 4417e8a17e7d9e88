/*
 * Tracks one position inside a range of count entries, with -1 meaning none, and steps it by one,
 * reporting each new position to the listener.
 */
package app.ui2;

import java.util.function.IntConsumer;

public final class IndexCursor {
    public int position = -1;
    public int count;
    public IntConsumer listener;

    public boolean canMove(int direction) {
        return listener != null
                && position >= 0
                && (direction == -1 || direction == 1)
                && position + direction >= 0
                && position + direction < count;
    }

    public void setRange(int position, int count, IntConsumer listener) {
        this.count = Math.max(0, count);
        // A position outside 0 to count-1 becomes -1, so canMove stays false until a later
        // setRange gives a valid one.
        this.position = position < 0 || position >= this.count ? -1 : position;
        this.listener = listener;
    }

    public void move(int direction) {
        if (!canMove(direction)) return;
        // The field is updated before the listener runs, so the listener sees the new value. With
        // count 3, a move of +1 from position 2 does nothing.
        listener.accept(position += direction);
    }
}
