package com.garmevan.mutongji.services;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/**
 * The system side of a tile's startActivityAndCollapse(PendingIntent) (API 34+), which Robolectric leaves to a
 * system service that is not there: the PendingIntent is sent, so its activity start is recorded as on a device.
 */
@Implements(TileService.class)
public class TileServiceDevice extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
