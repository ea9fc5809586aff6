/*
 * Reads items from an item gate in parts and folds each non-empty part into a result that
 * subclasses build. init stores the data IDs for the calling thread, and doHandle gets the gate,
 * runs processItems and clears the per-thread state in a finally block. processItems calls
 * preProcessItems and initResult, then fetches the first part and further parts until the gate
 * returns null, and ends with postProcessItems and the total count. Per-thread flags choose
 * whether the gate is asked for size and whether every fetched item is also gathered into a list
 * that outlives the run.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.data.SessionFactory;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractExtendedHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractListHandler<R, T, S extends SessionFactory<?, ?>>
	extends AbstractExtendedHandler<R, S> {

	protected ItemGate<T> itemGate;
	private final ThreadLocal<String[]> dataIds = new ThreadLocal<String[]>();
	/**
	 * When true, every part is also copied into allItems, and removeThreadLocalData keeps that
	 * list so getAllItems still works after the run; the caller must then call
	 * removeAllItemsInstance.
	 */
	private final ThreadLocal<Boolean> allItemsGetting = ThreadLocal.withInitial(() -> false);
	private final ThreadLocal<Boolean> gettingSize = ThreadLocal.withInitial(() -> false);
	private final ThreadLocal<List<T>> allItems = new ThreadLocal<List<T>>();
	/**
	 * Shared by all threads, unlike the thread-local fields; true only while processItems runs.
	 */
	private final AtomicBoolean dataProcessRunning = new AtomicBoolean(false);

	protected abstract ItemGate<T> getItemGate();
	protected abstract R initResult();
	protected abstract void preProcessItems(String[] dataIds);
	protected abstract R processItemPart(R result, List<T> items);
	protected abstract void postProcessItems(String[] dataIds, int size, R result);

	public void setAllItemsGetting(boolean allItemsGetting) { this.allItemsGetting.set(allItemsGetting); }
	public void turnOnAllItemsGetting() { setAllItemsGetting(true); }
	public List<T> getAllItems() { return allItems.get(); }
	public void setGettingSize(boolean gettingSize) { this.gettingSize.set(gettingSize); }
	public boolean isDataProcessRunning() { return dataProcessRunning.get(); }

	/**
	 * Must run on the same thread as doHandle, because the IDs are stored per thread.
	 */
	public void init(S sessionFactory, String... dataIds) {
		init(sessionFactory);
		this.dataIds.set(dataIds);
	}

	@Override
	protected R doHandle() {
		getSessionFactory().isAborted();
		itemGate = getItemGate();
		try {
			return processItems();
		} finally {
			removeThreadLocalData();
		}
	}

	protected void removeThreadLocalData() {
		itemGate.removeThreadLocalData();
		// Reads the flag before it is removed below, since after removal it reads false again.
		if (!allItemsGetting.get()) { removeAllItemsInstance(); }
		dataIds.remove();
		allItemsGetting.remove();
		gettingSize.remove();
	}

	public void removeAllItemsInstance() { allItems.remove(); }

	protected R processItems() {
		dataProcessRunning.set(true);
		try {
			String[] dataIds = this.dataIds.get();
			preProcessItems(dataIds);
			int size = 0;
			R result = initResult();
			List<T> items = obtainFirstItemsPart();
			// Only a null part ends the loop; an empty part is skipped and fetching continues.
			while (Objects.nonNull(items)) {
				if (!items.isEmpty()) {
					getSessionFactory().isAborted();
					// Totals all parts: parts of 100, 100 and 37 items give 237 for
					// postProcessItems.
					size += items.size();
					getSessionFactory().info("Information about {} \"{}\"-items has been obtained",
						size, items.get(0).getClass().getSimpleName());
					result = processItemPart(result, items);
				}
				getSessionFactory().isAborted();
				items = obtainNextItemsPart(dataIds);
			}
			getSessionFactory().isAborted();
			postProcessItems(dataIds, size, result);
			return result;
		} finally {
			dataProcessRunning.set(false);
			finalizeProcessItems();
		}
	}

	protected List<T> obtainFirstItemsPart() {
		List<T> items = itemGate.getFirstItemPart(gettingSize.get(), dataIds.get());
		// Copies into a new list so that later addAll calls leave the gate's list untouched.
		if (Objects.nonNull(items) && allItemsGetting.get()) { allItems.set(new ArrayList<T>(items)); }
		return items;
	}

	private List<T> obtainNextItemsPart(String... dataIds) {
		List<T> items = itemGate.getNextItemPart();
		// Only reached after a non-null first part, which has already set allItems.
		if (Objects.nonNull(items) && allItemsGetting.get()) { allItems.get().addAll(items); }
		return items;
	}

	/**
	 * Hook that runs after the running flag is cleared, even when processing throws.
	 */
	protected void finalizeProcessItems() { }
}
