// Small stand-in for BluetoothKit's SearchRequest, written for this project.
package com.inuker.bluetooth.library.search;

/**
 * A search request; only its total time matters to the stand-in.
 */
public class SearchRequest {
    /** Milliseconds until onSearchStopped. */
    public final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    public static class Builder {
        private int duration;

        /**
         * Adds times BLE scans of duration ms each.
         */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            this.duration += duration * times;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
