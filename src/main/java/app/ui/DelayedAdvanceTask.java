/*
 * Runs as a SyncBlock whose applyChanges reads the object held in the VersionParcel's
 * completeMeaning field. It calls scheduleUpload on that object with the stored TransportContext,
 * the position after index, and false, and returns no value.
 */
package app.ui;

import sync.SyncBlock;
import art.lazying.echomind.MainActivity;

/**
 * applyChanges casts owner to VersionParcel and key to TransportContext, so it expects the objects
 * passed to the second constructor.
 */
public final class DelayedAdvanceTask implements SyncBlock {
    public final Object owner;
    public final int index;
    public final Object key;

    public DelayedAdvanceTask(int index, MainActivity owner, String key) {
        this.owner = owner;
        this.index = index;
        this.key = key;
    }

    @Override
    public Object applyChanges() {
        VersionParcel issueGroup = (VersionParcel) owner;
        transport.TransportContext publishAdProjectResourcesInRepository = (transport.TransportContext) key;
        androidx.activity.result.d_2 publishAppCreativesUseCase = (androidx.activity.result.d_2) issueGroup.completeMeaning;
        // Passing index + 1 moves on to the next position, so a task built with index 4 schedules
        // position 5.
        publishAppCreativesUseCase.scheduleUpload(publishAdProjectResourcesInRepository, index + 1, false);
        // Returns null because the scheduling call is the task's whole effect.
        return null;
    }

    public DelayedAdvanceTask(VersionParcel mutableVersionParcel, transport.TransportContext publishAdProjectResourcesInRepository, final int i) {
        this.owner = mutableVersionParcel;
        this.key = publishAdProjectResourcesInRepository;
        this.index = i;
    }
}
