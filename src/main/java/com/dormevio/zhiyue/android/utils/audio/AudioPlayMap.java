/*
 * Tracks the live AudioPlayer objects of a screen, so they can be found by audio id and stopped
 * together. AudioPlayer adds and removes itself, and every map access is synchronized on this
 * object.
 */
package com.dormevio.zhiyue.android.utils.audio;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The audio players of one screen, keyed by audio id. A player joins when it starts and leaves
 * when it ends; recycle stops them all.
 */
public class AudioPlayMap {

	private final HashMap<String, AudioPlayer> players = new HashMap<String, AudioPlayer>();

	public synchronized int size() {
		return players.size();
	}

	public synchronized AudioPlayer get(String audioId) {
		return players.get(audioId);
	}

	synchronized void put(String audioId, AudioPlayer player) {
		players.put(audioId, player);
	}

	synchronized void remove(String audioId) {
		players.remove(audioId);
	}

	/**
	 * Stops and releases every player, e.g. when the screen is paused.
	 */
	public void recycle() {
		ArrayList<AudioPlayer> all;
		synchronized (this) {
			// The players are copied and the map cleared under the lock, then released outside it,
			// so the map is never held locked while media is being released.
			all = new ArrayList<AudioPlayer>(players.values());
			players.clear();
		}
		for (AudioPlayer player : all) {
			player.release();
		}
	}
}
