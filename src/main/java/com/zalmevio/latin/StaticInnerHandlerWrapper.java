/*
 * A Handler base that holds its owner only through a weak reference, so pending messages do not
 * keep that owner reachable. Subclasses read the owner through getOuterInstance and must handle
 * null once it has been collected.
 */
package com.zalmevio.latin;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class StaticInnerHandlerWrapper<T> extends Handler {
    private final WeakReference<T> mOuterInstanceRef;

    public StaticInnerHandlerWrapper(T outerInstance) {
        if (outerInstance == null) {
            throw new NullPointerException("outerInstance is null");
        }
        this.mOuterInstanceRef = new WeakReference<>(outerInstance);
    }

    public StaticInnerHandlerWrapper(T outerInstance, Looper looper) {
        super(looper);
        if (outerInstance == null) {
            throw new NullPointerException("outerInstance is null");
        }
        this.mOuterInstanceRef = new WeakReference<>(outerInstance);
    }

    public T getOuterInstance() {
        // Returns null after the owner has been garbage collected.
        return this.mOuterInstanceRef.get();
    }
}
