package com.dormevio.zhiyue.android.model.meta.card;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of a list, holding one or more atoms in order.
 */
public class CardMeta {
	private final ArrayList<CardMetaAtom> atoms;

	/**
	 * The capacity only sizes the backing list at the start and does not limit how many atoms can
	 * be added.
	 */
	public CardMeta(int capacity) {
		atoms = new ArrayList<CardMetaAtom>(capacity);
	}

	public void add(CardMetaAtom atom) {
		atoms.add(atom);
	}

	public CardMetaAtom get(int index) {
		return atoms.get(index);
	}

	public int size() {
		return atoms.size();
	}

	/**
	 * The live list is returned, not a copy, so CardLink.removeAtom removes atoms through its
	 * iterator.
	 */
	public List<CardMetaAtom> getAtoms() {
		return atoms;
	}
}
