package com.dormevio.zhiyue.android.model.meta.contrib;

import com.dormevio.zhiyue.android.api.model.meta.ContribWithUserBvo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A contribution list built page by page from the server's pages, with the cursor of the next page
 * ("-1" when there is none). Every item any list has taken in can be found by id through the
 * static get(String). Every list holds the same item object for an id: a page that brings a known
 * id refreshes the item built first and reuses it.
 */
public class ContribList implements Iterable<ContribItem> {
	/**
	 * Entries are only ever added. Removing from or clearing a list leaves them in this map, so
	 * the static get still finds them.
	 */
	private static final Map<String, ContribItem> ALL_ITEMS = new ConcurrentHashMap<String, ContribItem>();

	private final List<ContribItem> items = new ArrayList<ContribItem>();
	private final int maxWidth;
	private String next;

	public ContribList(ContribWithUserBvo page, int maxWidth) {
		// maxWidth must be set before the first add, because each ContribItem is sized with it.
		this.maxWidth = maxWidth;
		add(page);
	}

	/**
	 * The item of this id from any list built so far, or null.
	 */
	public static ContribItem get(String contribId) {
		return contribId == null ? null : ALL_ITEMS.get(contribId);
	}

	/**
	 * Appends the page's contributions, known ones as their existing, refreshed items, and takes
	 * the page's cursor.
	 */
	public synchronized void add(ContribWithUserBvo page) {
		// The cursor is replaced even when the page has no items.
		next = page.getNext();
		if (page.getItems() != null) {
			for (ContribWithUserBvo.Contrib contrib : page.getItems()) {
				ContribItem item = new ContribItem(contrib, maxWidth);
				// Items without an id are never registered in the shared map, but they are still
				// added to the list below.
				if (item.getId() != null) {
					// putIfAbsent makes "register or get the existing one" a single atomic step,
					// so two lists adding the same id at once still end up sharing one item.
					ContribItem known = ALL_ITEMS.putIfAbsent(item.getId(), item);
					if (known != null) {
						known.refresh(item);
						item = known;
					}
				}
				items.add(item);
			}
		}
	}

	public synchronized void add(int index, ContribItem item) {
		items.add(index, item);
	}

	public synchronized ContribItem get(int index) {
		return items.get(index);
	}

	/**
	 * Removes the item of this id from this list; false when it has none.
	 */
	public synchronized boolean remove(String contribId) {
		Iterator<ContribItem> it = items.iterator();
		while (it.hasNext()) {
			if (it.next().getId().equals(contribId)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	public synchronized void clear() {
		items.clear();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized String getNext() {
		return next;
	}

	@Override
	public synchronized Iterator<ContribItem> iterator() {
		// The iterator walks a copy made under the lock, so it cannot fail from other threads
		// adding to or removing from the list meanwhile, and it does not see their changes.
		return new ArrayList<ContribItem>(items).iterator();
	}
}
