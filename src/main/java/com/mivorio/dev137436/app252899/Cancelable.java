package com.mivorio.dev137436.app252899;

/**
 * A task that another thread may cancel while it runs.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
