package com.dormevio.zhiyue.android.model.meta.card;

import com.dormevio.zhiyue.android.api.model.meta.HeadLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cards of one list (a clip, the user feed or the liked list) in display order, with the
 * list's headlines. Atoms are reached by their id or by their position counted over all cards.
 */
public class CardLink {
	private final String clipId;
	/**
	 * The list is final and never exposed, so all changes go through the synchronized methods
	 * below.
	 */
	private final ArrayList<CardMeta> cards = new ArrayList<CardMeta>();
	private List<HeadLine> headLines = new ArrayList<HeadLine>();

	public CardLink(String clipId) {
		this.clipId = clipId;
	}

	public String getClipId() {
		return clipId;
	}

	public synchronized void append(List<CardMeta> cardMetas) {
		cards.addAll(cardMetas);
	}

	/**
	 * Puts the cards before the first one, keeping their order.
	 */
	public synchronized void addBeforeHead(List<CardMeta> cardMetas) {
		cards.addAll(0, cardMetas);
	}

	public synchronized void addBeforHead(CardMeta cardMeta) {
		cards.add(0, cardMeta);
	}

	/**
	 * Drops every card; the headlines stay until set again.
	 */
	public synchronized void reset() {
		cards.clear();
	}

	/**
	 * Drops cards left without atoms.
	 */
	public synchronized void check() {
		Iterator<CardMeta> it = cards.iterator();
		while (it.hasNext()) {
			CardMeta card = it.next();
			// Null cards are dropped here too, so later loops that call card.size() and
			// card.getAtoms() do not meet them.
			if (card == null || card.size() == 0)
				it.remove();
		}
	}

	/**
	 * The first atom listed under this id or holding the article of this item id (a headline
	 * names its article by item id, while feed atoms are listed by feed id), or null.
	 */
	public synchronized CardMetaAtom getAtom(String id) {
		if (id == null)
			return null;
		for (CardMeta card : cards)
			for (CardMetaAtom atom : card.getAtoms())
				if (id.equals(atom.getId()) || (atom.getArticle() != null && id.equals(atom.getArticle().getItemId())))
					return atom;
		return null;
	}

	/**
	 * The atom at position index counted over all cards, or null past the end.
	 */
	public synchronized CardMetaAtom getAtom(int index) {
		for (CardMeta card : cards) {
			// The index is reduced by each card's size until it falls inside a card. With cards of
			// 3 and 2 atoms, index 4 becomes 1 in the second card, and index 5 runs past the end
			// and gives null.
			if (index < card.size())
				return card.get(index);
			index -= card.size();
		}
		return null;
	}

	/**
	 * Removes the first atom listed under this id or holding the article of this id from its
	 * card, and the card when it is left empty.
	 */
	public synchronized void removeAtom(String id) {
		for (CardMeta card : cards) {
			Iterator<CardMetaAtom> it = card.getAtoms().iterator();
			while (it.hasNext()) {
				CardMetaAtom atom = it.next();
				if (id.equals(atom.getId()) || (atom.getArticle() != null && id.equals(atom.getArticle().getId()))) {
					it.remove();
					// The for-each over cards is left right after this removal, because going on
					// with that loop after changing cards would throw
					// ConcurrentModificationException.
					if (card.size() == 0)
						cards.remove(card);
					return;
				}
			}
		}
	}

	/**
	 * Ids of the articles of all atoms, in order.
	 */
	public synchronized ArrayList<String> articleIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (CardMeta card : cards)
			for (CardMetaAtom atom : card.getAtoms())
				if (atom.getArticle() != null)
					ids.add(atom.getArticle().getId());
		return ids;
	}

	/**
	 * This counts cards, not atoms; atomSize gives the atom count.
	 */
	public synchronized int size() {
		return cards.size();
	}

	public synchronized int atomSize() {
		int n = 0;
		for (CardMeta card : cards)
			n += card.size();
		return n;
	}

	public synchronized CardMeta first() {
		return cards.isEmpty() ? null : cards.get(0);
	}

	public List<HeadLine> getHeadLines() {
		return headLines;
	}

	/**
	 * A null list is kept as an empty one.
	 */
	public void setHeadLines(List<HeadLine> headLines) {
		this.headLines = headLines == null ? new ArrayList<HeadLine>() : headLines;
	}
}
