package app.ui;

import app.functions.Callback;
import art.lazying.echomind.MainActivity;

/**
 * invoke casts owner to VersionParcel and key to asking.UploadItem, so it expects the objects
 * passed to the second constructor.
 */
public final class DelayedAdvanceTask implements Callback {
    public final Object owner;
    public final int index;
    public final Object key;

    public DelayedAdvanceTask(int index, MainActivity owner, String key) {
        this.owner = owner;
        this.index = index;
        this.key = key;
    }

    @Override
    public Object invoke() {
        VersionParcel issueGroup = (VersionParcel) owner;
        asking.UploadItem publishAdProjectResourcesInRepository = (asking.UploadItem) key;
        androidx.activity.result.d_2 publishAppCreativesUseCase = (androidx.activity.result.d_2) issueGroup.handler;
        // Passes the next index, index + 1, with false.
        publishAppCreativesUseCase.i0(publishAdProjectResourcesInRepository, index + 1, false);
        return null;
    }

    public DelayedAdvanceTask(VersionParcel mutableVersionParcel, asking.UploadItem publishAdProjectResourcesInRepository, final int i) {
        this.owner = mutableVersionParcel;
        this.key = publishAdProjectResourcesInRepository;
        this.index = i;
    }
}
