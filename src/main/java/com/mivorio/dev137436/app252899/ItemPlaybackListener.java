/*
 * Forwards listener statistics for one audio item to the radio, which queues them for processing,
 * and on an error with code -3 or -1 stores the failing URL in the radio's lastBadHtml field.
 */
package com.mivorio.dev137436.app252899;

final class ItemPlaybackListener implements StatsFetcher.PlaybackListener {
	final Radio84790 radio;
	final AudioItem item;

	ItemPlaybackListener(Radio84790 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onStats(ListenerStats stats) {
        this.radio.enqueueStatsProcessing(this.item, stats);
    }

    @Override
    public final void onError(String url, int eventValue) {
        switch (eventValue) {
            case -3:
            case -1:
                this.radio.lastBadHtml = url;
                break;
        }
    }
}
