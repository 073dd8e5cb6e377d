/*
 * A List that stores elements in insertion order and, when a filter or compare method is set,
 * exposes a view rebuilt from them that holds only the accepted elements, sorted. Reads and index
 * access go through the active list: the view if one exists, otherwise the stored list. Changes
 * are applied to the stored list and then refresh rebuilds the view from scratch, so indexes given
 * and returned refer to the view while one exists.
 */
package com.zalnovio.app.pages.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ComparableList<T> implements List<T> {

	private List<T> _source = new LinkedList<T>();
	/**
	 * Null whenever neither a filter nor a compare method is set; otherwise it is a copy rebuilt
	 * by refresh after each change.
	 */
	private List<T> _sorted = null;

	private Filter<T> _filter = null;
	private CompareMethod<T> _compare = null;

	@Override
	public void add(int location, T object) {
		_source.add(location, object);
		refresh();
	}

	@Override
	public boolean add(T object) {
		if (_source.add(object)) {
			refresh();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> collection) {
		if (_source.addAll(location, collection)) {
			refresh();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		if (_source.addAll(collection)) {
			refresh();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void clear() {
		_source.clear();
		refresh();
	}

	@Override
	public boolean contains(Object object) {
		return getActiveList().contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return getActiveList().containsAll(collection);
	}

	@Override
	public T get(int location) {
		return getActiveList().get(location);
	}

	@Override
	public int indexOf(Object object) {
		return getActiveList().indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return getActiveList().isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return getActiveList().iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return getActiveList().lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator() {
		return getActiveList().listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		return getActiveList().listIterator(location);
	}

	@Override
	public T remove(int location) {
		// The location is an index into the view, but the item is removed from the source by
		// equality, which drops the first equal element there; a null item is returned without
		// removing anything.
		T item = get(location);
		if (item != null) {
			_source.remove(item);
			refresh();
		}
		return item;
	}

	@Override
	public boolean remove(Object object) {
		boolean res = false;
		// With no view there is nothing to rebuild, so no refresh is needed.
		if (getActiveList() == _source) {
			res = _source.remove(object);
		} else {
			res = _sorted.remove(object);
			if (res) {
				_source.remove(object);
				refresh();
			}
		}
		return res;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean res = false;
		if (getActiveList() == _source) {
			res = _source.removeAll(collection);
		} else {
			// 1) remove from sorted and get a list with all the removed items
			// 2) remove all the items from source
			// 3) refresh
			for (Object obj : collection) {
				// Only objects currently in the view are removed from the source, so an element
				// hidden by the filter stays even when the collection names it.
				if (_sorted.remove(obj)) {
					_source.remove(obj);
					res = true;
				}
			}

			if (res) {
				refresh();
			}
		}
		return res;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean res = false;
		if (getActiveList() == _source) {
			res = _source.retainAll(collection);
		} else {
			// 1) get the objects containing that aren't going to be retained
			// 2) then call removeAll
			LinkedList<T> list = new LinkedList<T>();
			// Collects the view items missing from the collection and hands them to removeAll;
			// items outside the view are always kept.
			for (T item : _sorted) {
				if (collection.contains(item) == false) {
					list.add(item);
				}
			}

			res = removeAll(list);
		}
		return res;
	}

	@Override
	public T set(int location, T object) {
		T obj = null;
		if (_sorted == getActiveList()) {
			// Maps the view index to the source position of the first equal element, e.g. source
			// [a, c] sorted descending gives view [c, a], so set(0, x) replaces source index 1
			// before the view is rebuilt.
			T o = _sorted.get(location);
			int indexInSource = _source.indexOf(o);
			obj = _source.set(indexInSource, object);
		} else {
			obj = _source.set(location, object);
		}
		refresh();
		return obj;
	}

	@Override
	public int size() {
		return getActiveList().size();
	}

	@Override
	public List<T> subList(int start, int end) {
		return getActiveList().subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return getActiveList().toArray();
	}

	@Override
	public <T1> T1[] toArray(T1[] array) {
		return getActiveList().toArray(array);
	}

	/*********************************This is where the comparable logic takes place *************** */
	
	
	public interface Filter<T> {
		boolean isValid(T obj);
	}

	public Filter<T> getFilter() {
		return _filter;
	}
	
	public void setFilter(Filter<T> filter) {
		// The identity check skips a rebuild when the same instance is set again; setting null
		// with no compare method left removes the view.
		if (filter == _filter) {
			return;
		}

		_filter = filter;
		refresh();
	}

	public interface CompareMethod<T> extends Comparator<T> {
	}

	public CompareMethod<T> getCompare() {
		return _compare;
	}
	
	public void setCompareMethod(CompareMethod<T> compare) {
		if (compare == _compare) {
			return;
		}

		_compare = compare;
		refresh();
	}

	/**
	 * Example: source [3, 1, 2] with a filter accepting odd numbers and natural ordering gives
	 * view [1, 3]; a filter alone keeps source order.
	 */
	public void refresh() {
		_sorted = null;
		if (_filter != null || _compare != null) {
			if (_filter == null) {
				_sorted = new LinkedList<T>(_source);
			} else {
				_sorted = new LinkedList<T>();
				for (T item : _source) {
					if (_filter.isValid(item)) {
						_sorted.add(item);
					}
				}
			}

			if (_compare != null) {
				// Collections.sort is stable, so elements that compare equal keep their source
				// order.
				Collections.sort(_sorted, _compare);
			}
		}
	}

	
	private List<T> getActiveList() {
		if (_sorted != null) {
			return _sorted;
		} else {
			return _source;
		}
	}
}
