package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.util.CollectionUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Entries kept sorted by the column configuration, with an optional value filter on top.
 */
public class FilteredList implements Iterable<ListEntry>{
	
	/**
	 * The resolved Set of ListEntries, without filter.
	 */
	private SortedSet<ListEntry> allEntries;
	
	/**
	 * If this is not null, it results in a filteredEntries Set.
	 */
	private ValueList filter;
	
	/**
	 * Temporary Set, with filter.
	 */
	private SortedSet<ListEntry> filteredEntries;

	public FilteredList(ColumnConfig columnConfig) {
		allEntries = new TreeSet<ListEntry>(columnConfig);
	}

	@Override
	public Iterator<ListEntry> iterator() {
		return getFilteredEntries().iterator();
	}
	
	public Collection<ListEntry> getEntries() {
		return getFilteredEntries();
	}

	public int size() {
		return getFilteredEntries().size();
	}

	public void sort(ColumnConfig columnConfig) {
		// The unfiltered set is re-sorted; while a filter is active the filtered set is rebuilt
		// in the new order on next access.
		SortedSet<ListEntry> sorted = new TreeSet<ListEntry>(columnConfig);
		CollectionUtils.add(sorted, allEntries.iterator());
		if(filter != null) {
			this.filteredEntries = null;
		}
		this.allEntries = sorted;
	}

	public void add(ListEntry entry) {
		allEntries.add(entry);
		this.filteredEntries = null;
	}

	public void clear() {
		// The filter is kept; the filtered set is rebuilt on next access.
		allEntries.clear();
		this.filteredEntries = null;
	}

	public void removeFilter() {
		filter = null;
	}

	public void filter(
			Application application,
			Query query,
			boolean translate,
			String category) {
		// The first filter starts from all entry values; later calls narrow the previous result.
		if(this.filter == null) {
			this.filter = new ValueList();
			for(ListEntry entry : allEntries) {
				filter.add(entry.getValue());
			}
		}
		this.filter = ListUtils.filter(
				application,
				filter,
				query,
				translate,
				category);
		// Forces the filtered set to be rebuilt from the new filter on next access.
		this.filteredEntries = null;
	}

	private SortedSet<ListEntry> getFilteredEntries() {
		if(filter == null) {
			return allEntries;
		}
		else {
			if(filteredEntries == null) {
				// Built lazily and uses the same order as the full set.
				filteredEntries =
						new TreeSet<ListEntry>(allEntries.comparator());
				for(ListEntry entry : allEntries) {
					if(filter.contains(entry.getValue())) {
						filteredEntries.add(entry);
					}
				}
			}
			return filteredEntries;
		}
	}
	
	public int getInvisibleCount() {
		// Number of entries hidden by the filter; 0 without one.
		return allEntries.size() - size();
	}
	
}
