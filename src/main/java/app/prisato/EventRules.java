package app.prisato;

import android.view.accessibility.AccessibilityEvent;

public final class EventRules {

    public static boolean isContentChange(int eventType, int recordCount,
                                          int eventContentChangedType) {
        // Counts only content-change events that have at least one record and a zero change type.
        return eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && recordCount > 0
                && eventContentChangedType == 0;
    }

}
