package com.soltator.utils.eclipse.swt;

import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.text.NaturalOrderComparator;

import info.clearthought.layout.TableLayoutConstraints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** 
 * A table automatically sortable by its columns.
 * 
 * Backed by a map and refreshes in the SWT thread so it is easy to use 
 * and robust in the face of adjustments to the data
 * 
 * TODO can avoid some of the locking:
 * iterate over concurrent map (updates still need synch because they must zap the map);
 * use an executor (concurrent queue) for greater control (when getting list of values do so in swt thread) +
 * it also serializes requests eliminating the "please refresh" refresh mechanism;
 * make a wrapper for TreeMap which takes an executor and runs queries in there.
 * 
 * TODO would like to control column widths better:
 * at minimum ability to say column should be min XX and share rest equally
 * and we could take the default width as the specified min width
 * 
 * TODO should not listen to on TableClientAreaWidthListener after the table is disposed
 */
@SuppressWarnings("restriction")
public class SortableTable {
    
	private static final Logger LOG = Logger.getLogger(SortableTable.class.getName());
	
    /** underlying tableviewer */
	Table table = null;
	TableViewer tableViewer = null;
	
	/** used to sort elements; typically if no sort applied simply will be the insertion order */
	TreeMap<Comparable<?>,Object> rows = new TreeMap<Comparable<?>,Object>(new Comparator() { public int compare(Object o1, Object o2) {
		// Keys order nulls last, Integer keys numerically and before all others, and everything
		// else by toString. So 9 sorts before 10, but "9" sorts after "10", and 10 and "10" differ.
		if (o1==null && o2==null) return 0;
		if (o1==null) return 1;
		if (o2==null) return -1;
		if (o1 instanceof Integer && o2 instanceof Integer) return ((Integer)o1).compareTo((Integer)o2);
		if (o1 instanceof Integer != o2 instanceof Integer) return (o1 instanceof Integer) ? -1 : 1;
		return o1.toString().compareTo(o2.toString());
	}});
	
	/** for toys and testing etc */
	public TreeMap<Comparable<?>,Object> getElements() { return rows; }
	
	public SortableTable(Composite parent) {
		this(parent, 
			SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
	}
    public SortableTable(Composite parent, int style) {
		tableViewer = new TableViewer(parent, style);
		// The viewer's elements are the map keys, not the row values; the label providers and
		// sorter look the values up in rows.
		tableViewer.setContentProvider(new ListContentProvider());
		tableViewer.setInput(rows);
		tableViewer.setLabelProvider(new ListLabelProvider());
		tableViewer.setSorter(new ListSorter());
		table = tableViewer.getTable();
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gridData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
    }
    
    public Table getTable() {
    	return table;
    }
    
    public TableViewer getViewer() {
    	return tableViewer;
    }
    
    public Object getRowForTableItem(TableItem tableItem) {
        if (tableItem==null) return null;
        if (tableItem.getData()==null) return null;
        // A TableItem's data is the row key, so the row is fetched from the map by that key.
        return rows.get(tableItem.getData());
    }
    
	public String getColumnText(Object element, int columnIndex) {
		// The column's own label provider takes priority. If it is absent or returns null, an
		// Object[] row shows its element at the column index (a null element as ""), and any other
		// row shows toString in column 0 only. For example, {"a","b"} in column 2 shows "".
		ILabelProvider labelProvider = tableViewerColumnsLabelProviders.get(columnIndex);
		if (labelProvider!=null) {
			String result = labelProvider.getText(element);
			if (result!=null) return result;
		}
		if (element == null)
			return "";

		if (element instanceof Object[]) {
			if (((Object[])element).length>columnIndex)
				return Objects.toString(((Object[])element)[columnIndex], "");
			else
				return "";
		} else {
			return (columnIndex==0) ? element.toString() : "";
		}
	}
	public Image getColumnImage(Object element, int columnIndex) {
		ILabelProvider labelProvider = tableViewerColumnsLabelProviders.get(columnIndex);
		if (labelProvider!=null) {
			Image result = labelProvider.getImage(element);
			if (result!=null) return result;
		}
		return null;
	}
	
	
	public void setSortColumn(int index, boolean reverse) {
		tableViewer.setSorter(new SortableTable.ListSorter(index,reverse));
	}

	
	/** detected operating system (-1 until first use); on windows line breaks in column names are replaced by spaces */
	public static int os = -1;
    /**
     * The OS is detected on first use. On Windows, newlines in column names become spaces; on
     * Linux and other systems names are unchanged. The recursive call runs once, after os is set.
     */
    public static String cleanUpLineBreaksIfNecessary(String s) {
		if (os==LINUX) return s;
		if (os==WINDOWS) {
			if (s.indexOf('\n') >= 0) return s.replace('\n',' ');
			else return s;
		}
		if (os==-1) {
			String oss = System.getProperty("os.name").toLowerCase();
			if (oss.indexOf("windows") >= 0) os = WINDOWS;
			else if (oss.indexOf("linux") >= 0) os = LINUX;
			else { os = OTHER; }
			return cleanUpLineBreaksIfNecessary(s);
		}
		return s;
	}
	protected static final int WINDOWS = 2;
    protected static final int LINUX = 1;
	protected static final int OTHER = 3;
    
    
    int columnCount = 0;
    
    public TableColumn addColumn(String name, int width, int align) {
        return addColumn(name, width, align, null, null); }
    public TableColumn addColumn(String name, int width, int align, ILabelProvider labelProvider) {
        return addColumn(name, width, align, labelProvider, null);
    }
    public TableColumn addColumn(String name, int width, int align, EditingSupport editingSupport) {
        return addColumn(name, width, align, null, editingSupport);
    }
    /** adds a column with the given name to the table, with the given width and alignment, 
     * with an optional label provider (default is toString based), and optional editing support
     */
    public TableColumn addColumn(String name, int width, int align, ILabelProvider labelProvider, EditingSupport editingSupport) {
        // colIndex is the creation order. It stays fixed when the user moves columns, and it is
        // the index into tableViewerColumnsLabelProviders.
        final int colIndex = columnCount++;
        TableViewerColumn tvc = new TableViewerColumn(tableViewer, align);
        ColumnLabelProvider clp = new ColumnLabelProvider() {
            public Image getImage(Object element) {
                return getColumnImage(rows.get(element), colIndex);
            }
            public String getText(Object element) {
                return getColumnText(rows.get(element), colIndex);
            }
        };
        tvc.setLabelProvider(clp);
        
        final TableColumn column = tvc.getColumn();
        column.setText(cleanUpLineBreaksIfNecessary(name));
        column.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((ListSorter)tableViewer.getSorter()).doSort(colIndex);
                // The click refresh below covers any scheduled refresh, so that refresh is marked
                // done and will skip its own viewer refresh.
                refreshDoneIndex.set(refreshSubmitIndex.get());
                tableViewer.refresh();
            }
        });
        
        column.setWidth(width);
        column.setResizable(true);
        column.setMoveable(true);
        column.setAlignment(align);
        
        tableViewerColumnsInOrder.add(tvc);
        // Columns are keyed by the name as given, before line-break cleanup; a repeated name
        // replaces the earlier entry.
        tableViewerColumnsMap.put(name, tvc);
        // Null providers are stored too, so the list index always equals colIndex.
        tableViewerColumnsLabelProviders.add(labelProvider);
        
        if (editingSupport!=null) {
            
            if (editingSupport instanceof CellEditingSupport)
                ((CellEditingSupport)editingSupport).setColumnIndex(colIndex);
            
            tvc.setEditingSupport(editingSupport);
        }
        
        return column;
    }
        
    List<TableViewerColumn> tableViewerColumnsInOrder = new ArrayList<TableViewerColumn>();
    List<ILabelProvider> tableViewerColumnsLabelProviders = new ArrayList<ILabelProvider>();
    Map<String,TableViewerColumn> tableViewerColumnsMap = new LinkedHashMap<String,TableViewerColumn>();

    public TableViewerColumn getTableViewerColumn(String columnName) {
        return tableViewerColumnsMap.get(columnName);
    }
    public TableViewerColumn getTableViewerColumn(int colIndex) {
        return tableViewerColumnsInOrder.get(colIndex);
    }
    
    /** adds a row; returns an integer row key which should be used to update or delete it
     * (or to add a new row with that key to change the value) - does not call equals.
     * This requires the table lock and potentially acquires the SWT lock.
     */
	public synchronized Comparable<?> addRow(Object on) {
		final int id = ++numAdded;
		final Object o = rows.put(id, on);
		// The id was already in use, for example by an Integer key given to updateRow. The old
		// value is put back and the call retries; numAdded has grown, so each retry tries a higher
		// id.
		if (o!=null) {
			// key already in use; restore the old value and retry with a new key
			rows.put(id, o);
			return addRow(on);
		}
		// While a refresh is pending, the map change is enough, because the refresh rebuilds the
		// viewer from the map. No per-row viewer call is queued.
		if (isRefreshPending())
			return id;
		// Viewer calls must run on the SWT thread, while this method may be called from any
		// thread. The job is skipped if the table has been disposed by the time it runs.
		new DisplayAsync() { public void run() {
			if (isDisposed()) return;
			addRowAsync(id);
		} }.runInDisplayThread();
		return id;
	}
    /** bulk add rows in list object {@link #addRow(Object) addRow} */
	public synchronized void addRows(Iterable<?> values) {
		final List<Comparable<?>> keys = new ArrayList<Comparable<?>>();
		for (Object on : values) {
			int id = ++numAdded;
			while (rows.containsKey(id)) id++;
			// The key is reserved by the counter, not the map, so that setRows sees the row as new
			// and adds it to the viewer.
			numAdded = id;
			keys.add(id);
		}
		addRows(keys, values);
	}
	
	/** bulk adds rows in keys where the keys are comparable and sorted according to the natural ordering of elements in the Iterable,
     * without calling equals; if the keys are in the map, an update is performed instead.
     * Checks to see if an add can be done (using the quicker addAll)
     * or if some values are old and some are new, or if all old, or mixed; or if (optionally) all need a refresh. 
     * This requires the table lock and potentially acquires the SWT lock.
     */
	public synchronized void addRows(List<? extends Comparable<?>> keys, Iterable<?> values) {
		setRows(false, keys, values);
	}
    /** as {@link #addRows(List, Iterable) addRows} but first clears all existing */
	public synchronized void setRows(List<? extends Comparable<?>> keys, Iterable<?> values) {
		setRows(true, keys, values);
	}

	/** as {@link #setRows(List, Iterable) setRows} except without arbitrary keys; useful for bulk setting */
    public synchronized void setRows(Iterable<?> values) {
		final List<Comparable<?>> keys = new ArrayList<Comparable<?>>();
		for (Object on : values) {
			keys.add(++numAdded);
		}
		setRows(true, keys, values);
    }
    
    int lastSetRows = 0;
    protected synchronized void setRows(final boolean clearFirst, final List<? extends Comparable<?>> keys, Iterable<?> values) {
        Iterator<? extends Comparable<?>> ki = keys.iterator();
        Iterator<?> vi = values.iterator();
        final List<Boolean> isNew = new ArrayList<Boolean>();
        final AtomicBoolean someOld = new AtomicBoolean(false);
        final AtomicBoolean someNew = new AtomicBoolean(false);
        // Only the most recent setRows applies its queued viewer changes; an older job sees a
        // newer index and asks for a full refresh instead.
        final int thisSetRows = ++lastSetRows;
        boolean rowsWereEmpty = rows.isEmpty();
        if (clearFirst) rows.clear();
        // With no keys, nothing is added. A refresh is needed only if clearing removed existing
        // rows.
        if (!ki.hasNext()) {
            // nothing to add
            if (clearFirst && !rowsWereEmpty) markRefreshNeeded();
        	return;
        }
        // Keys and values are paired in order until the shorter one runs out; the extras are
        // dropped with a warning.
        while (ki.hasNext() && vi.hasNext()) {
            Object so = rows.put(ki.next(), vi.next());
            isNew.add(so==null);
            if (so==null) someNew.set(true); else someOld.set(true);
        }
        if (ki.hasNext() || vi.hasNext()) {
        	LOG.log(Level.WARNING, "Different key and value lists supplied, truncating:\n\t"+keys+"\n\t"+values, 
        		new Exception("key and value lists are different lenghts; truncating"));
        }
        assert someOld.get() || someNew.get();
        
        if (isRefreshPending()) {
            return;
        }
        // Without clearing, the viewer can be patched in place. After a clear, rows that were
        // removed must disappear, so only a full refresh will do.
        if (!clearFirst) {
        	new DisplayAsync() { public void run() {
        		if (isDisposed()) return;
        		if (thisSetRows!=lastSetRows) { markRefreshNeeded(); return; }
	            if (someNew.get() && !someOld.get()) {
	                // shortcut -- all keys are new
	                tableViewer.add(keys.subList(0, isNew.size()).toArray());
	            } else if (someOld.get() && !someNew.get()) {
	                // all keys are old - shortcut (this works also after a sort)
	                tableViewer.update(keys.subList(0, isNew.size()).toArray(), null);
	            } else {
	                // mix of old and new (and can't do partial handling with multiselect sorted tables)
	                // -- can't optimise; just iterate
	                Iterator<? extends Comparable<?>> ki2 = keys.iterator();
	                Iterator<Boolean> ni2 = isNew.iterator();
	                // isNew holds one entry per stored pair in key order, so after truncation the
	                // loop stops at the last stored key.
	                while (ki2.hasNext() && ni2.hasNext()) {
	                    if (ni2.next())
	                        addRowAsync(ki2.next());
	                    else
	                        tableViewer.update(ki2.next(), null);
	                }
	            }
         	} }.runInDisplayThread();
        } else {
        	markRefreshNeeded();
        }
    }

	int numAdded = 0;
	private void addRowAsync(Object o) {
		if (isDisposed()) return;
		tableViewer.add(o);
	}
	/** performs an update to a single row, with the given key 
	 * (to differentiate between rows with equal columns); 
	 * this has same effect as adding a row with this key and value, and may be called from non UI threads.
     * This requires the table lock and potentially acquires the SWT lock.
	 */
	public synchronized void updateRow(Comparable<?> key, Object s) {
		final Object so = rows.put(key, s);
		// A new key counts toward numAdded, so later integer ids from addRow start above it.
		if (so==null)
			numAdded++;
		if (isRefreshPending()) return;
		new DisplayAsync() { public void run() {
			if (isDisposed()) return;
			if (so==null)
				addRowAsync(key);
			else
				tableViewer.update(key, null);
		} }.runInDisplayThread();
		// A replaced value may change its sort position, so a delayed full refresh is requested in
		// addition to the in-place update.
		if (so!=null) markRefreshNeeded();
	}
	
	/** remove all records */
	public synchronized void clear() {
	    rows.clear();
	    markRefreshNeeded();
	}
	
    /** Remove an element by row key. This does not call equals, but removes by integer key as 
     * assigned on addRows. 
     * This requires the table lock and potentially acquires the SWT lock.
     */
	public synchronized boolean removeRowByKey(final Comparable<?> key) {
		Object o = rows.remove(key);
		// When a refresh is pending, the viewer removal is skipped because the refresh rebuilds
		// from the map. The result still reports whether the key was present.
		if (!isRefreshPending())
		new DisplayAsync() { public void run() {
			if (isDisposed()) return;
			tableViewer.remove(key);
		} }.runInDisplayThread();
		return o!=null;
	}
    /** Remove all elements with the given row keys; returns the keys which were removed. 
     * This requires the table lock and potentially acquires the SWT lock.
     */
	public synchronized List<Comparable<?>> removeRowsByKey(Iterable<? extends Comparable<?>> keys) {
		final List<Comparable<?>> result = new ArrayList<Comparable<?>>();
		for (Comparable<?> key: keys) {
		    if (removeRowByKey(key)) {
		        result.add(key);
		    }
		}
        return result;
	}
	
    /** remove all elements with the given values (matched using equals and hashCode).
     * <p>
     * Returns the elements removed.
     * <p>
     * For efficiency, removeRowsByKey should be used if keys are known;
     * that method allows a clean merge of removals with updates. 
     * <p>
     * This requires the table lock and potentially acquires the SWT lock.
     */
    public List<Object> removeRows(Object[] rowsToRemove) {
        // The HashSet collapses duplicates and gives the equals/hashCode lookup used when scanning
        // every row.
        final Set<Object> values = new HashSet<Object>();
        for (Object o : rowsToRemove) { values.add(o); }
        return removeRowsInternal(values);
    }
    
    /** remove all elements with the given values (matched using equals and hashCode).
     * <p>
     * Returns the elements removed.
     * <p>
     * For efficiency, removeRowsByKey should be used if keys are known;
     * that method allows a clean merge of removals with updates. 
     * <p>
     * This requires the table lock and potentially acquires the SWT lock.
     */
    public List<Object> removeRows(Iterable<? extends Object> rowsToRemove) {
        final Set<Object> values = new HashSet<Object>();
        for (Object o : rowsToRemove) { values.add(o); }
        return removeRowsInternal(values);
    }    
    protected synchronized List<Object> removeRowsInternal(final Set<Object> values) {
        final List<Comparable<?>> toRemove = new ArrayList<Comparable<?>>();
        final List<Object> removedRows = new ArrayList<Object>();
        // Matching keys are collected first and removed afterwards, because removing from the
        // TreeMap during iteration would throw ConcurrentModificationException. A value stored
        // under several keys is removed and returned once for each key.
        for (Map.Entry<Comparable<?>,Object> e: rows.entrySet()) {
            if (values.contains(e.getValue())) {
                toRemove.add(e.getKey());
                removedRows.add(e.getValue());
            }
        }
        for (Comparable<?> v : toRemove) {
            removeRowByKey(v);
        }
        return removedRows;
    }
	
	/** return true if a refresh was requested and has not yet been done
	 * (even if told to not refresh, in case the caller would have acted differently)  */
	public boolean isRefreshPending() {
		if (refreshDoneIndex.get()<refreshSubmitIndex.get())
			return true;
		return false; 
	}
	
	private long refreshDelayTimeMillis = 200;
	/** default number of milliseconds to delay a table refresh */ 
	public void setRefreshDelayTimeMillis(long refreshDelayTimeMillis) {
		this.refreshDelayTimeMillis = refreshDelayTimeMillis;
	}
	/** default number of milliseconds to delay a table refresh
	 * (a longer delay is used if the last refresh ran later than scheduled by more than this)
	 */ 
	public long getRefreshDelayTimeMillis() {
		return refreshDelayTimeMillis;
	}
	
    /** submits a delayed refresh of the table for updates (e.g. after applications states change from background thread);
     * ignored if a refresh is already pending */
    AtomicInteger refreshSubmitIndex = new AtomicInteger();
    AtomicInteger refreshDoneIndex = new AtomicInteger();
	public void markRefreshNeeded() { 
		// Refreshes are coalesced: while one is scheduled and not yet run, further requests add
		// nothing, because that refresh rebuilds from the map and will pick up their changes.
		if (isRefreshPending()) { return; }

		refreshSubmitIndex.incrementAndGet();

		// The delay is the longer of the configured delay and how late the previous refresh ran,
		// so a busy UI thread is not flooded. For example, with the default 200 ms and a previous
		// refresh that ran 1500 ms late, this refresh waits 1500 ms. The initial -1 means the
		// configured delay is used the first time.
		final int thisDelayTime = (int)((lastRefreshUnscheduledDelay > getRefreshDelayTimeMillis()) ? lastRefreshUnscheduledDelay : getRefreshDelayTimeMillis());
		
		new DisplayAsync() {
			long lastScheduledTime; { lastScheduledTime = System.currentTimeMillis() + thisDelayTime; }
			public void run() {
				if (isDisposed()) return;
				doRefreshNowIfNeeded(lastScheduledTime);
			}
		}.runInDisplayThreadWithDelay(thisDelayTime);
		if (lastRefreshUnscheduledDelay>200) {
			if (LOG.isLoggable(Level.FINER)) 
				LOG.fine("last SortableTable refresh did not complete for "+TimeUtils.makeTimeString(lastRefreshUnscheduledDelay)+
					" after it was scheduled to run, so this refresh is being delayed for that amount of time.");
			else if (lastRefreshUnscheduledDelay>3000) 
				LOG.warning("last SortableTable refresh did not complete for "+TimeUtils.makeTimeString(lastRefreshUnscheduledDelay)+
					" after it was scheduled to run, so this refresh is being delayed for that amount of time.");
		}
	}
	public void doRefreshNowIfNeeded(long lastScheduledTime) {
		if (isRefreshPending()) {
	        // The pending state is cleared before refreshing, so any change made after this point
	        // schedules a fresh refresh instead of being absorbed by this one.
	        refreshDoneIndex.set(refreshSubmitIndex.get());
	        // A refresh while a cell editor is open would disturb the edit, so it is only flagged
	        // here and requested again from onCellEditorClosed.
	        if (isCellEditorActive())
	            // cell editor hack 
	            // (not correct because if the editor started after this refresh began, and was open, our setting this is too tight)
	            cellEditorRefreshNeeded.set(true);
	        else    	    
	            tableViewer.refresh();
	    }
		// Lateness is recorded even when no refresh was needed, and it sets the delay of the next
		// markRefreshNeeded.
		lastRefreshUnscheduledDelay = System.currentTimeMillis()-lastScheduledTime;
	}
	long lastRefreshUnscheduledDelay = -1;
	
    /** implements the IStructuredContentProvider logic by returning contents of the map */
    public class ListContentProvider implements IStructuredContentProvider {

        public void dispose() {}

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

        Object[] lastList = new Object[0];
        public Object[] getElements(Object inputElement) {
            // the map may be modified concurrently; if so, fall back to the last list obtained
            try {
                // The map can be changed by other threads while the keys are copied. On failure
                // the previous key array is returned, which is empty before the first success; the
                // code that made the change is expected to trigger another refresh.
                lastList = rows.keySet().toArray();
            } catch (ConcurrentModificationException e) {
                LOG.fine("SortableTable.ListContentProvider.getElements changed while trying to get values; returning last used value, and a new update should be triggered by the changer (CME)");
            } catch (ArrayIndexOutOfBoundsException e) {
                LOG.fine("SortableTable.ListContentProvider.getElements changed while trying to get values; returning last used value, and a new update should be triggered by the changer (AIOBE)");
            }
            return lastList;
        }

    }



    /** implements ITableLabelProvider */
    public class ListLabelProvider implements ITableLabelProvider {
        public String getColumnText(Object element, int columnIndex) {
            return SortableTable.this.getColumnText(rows.get(element), columnIndex);
        }
        public Image getColumnImage(Object element, int columnIndex) {
            return SortableTable.this.getColumnImage(rows.get(element), columnIndex);
        }
        public void addListener(ILabelProviderListener listener) {}
        public void removeListener(ILabelProviderListener listener) {}
        public void dispose() {}
        /**
         * Every property counts as a label property, so updating with a column name, as setValue
         * does, relabels the row.
         */
        public boolean isLabelProperty(Object element, String property) { return true; }
    }



    public class ListSorter extends ViewerSorter {
        private int col = 0;
        private int dir = 1;
        public ListSorter() {
            this(0,false);
        }
        public ListSorter(int col, boolean reverse) {
            super();
            this.col = col;
            this.dir = reverse ? -1 : 1;
        }
        /**
         * Clicking the current sort column flips the direction; clicking another column sorts it
         * ascending.
         */
        public void doSort(int col) {
            if (this.col==col)
                dir = -dir;
            else {
                this.col = col;
                this.dir = 1;
            }
        }
        public int compare(Viewer viewer, Object e1, Object e2) {
            e1 = rows.get(e1);
            e2 = rows.get(e2);
            // Keys whose rows have been removed sort last, whatever the direction.
            if (e1==null && e2==null) return 0;
            if (e1==null) return 1;
            if (e2==null) return -1;
            return SortableTable.this.compare(e1, e2, col, dir);
        }
        
    }

    public int compare(Object e1, Object e2, int col, int dir) {
        Comparable v1 = getColumnSortValue(e1, col);
        Comparable v2 = getColumnSortValue(e2, col);
        // if only one of the values is a string, compare both as strings
        if (v1 instanceof String ^ v2 instanceof String) {
            v1 = ""+v1;
            v2 = ""+v2;
        }
        if (v1 instanceof String && v2 instanceof String) { 
            return defaultStringComparator.compare((String)v1, (String)v2) * dir; 
        }
        
        // dir is 1 or -1, so multiplying reverses the order for a descending sort.
        return v1.compareTo(v2) * dir;
    }

    Comparator<String> defaultStringComparator = new NaturalOrderComparator();
    
    @SuppressWarnings("rawtypes")
    protected Comparable getColumnSortValue(Object e1, int col) {
        return getColumnText(e1, col);
    }

    public Display getDisplay() {
        return table.getDisplay();
    }

    
    //TODO different toy methods based on what it is like
    //makeToySortable for subclasses, and static as required e.g. makeToyManagedMachines
    /** demo / unit test */
    public static SortableTable makeToySortable(Composite swtComposite) {
        final SortableTable sortableTable = new SortableTable(swtComposite);
        sortableTable.getViewer().getTable().setLayoutData(new TableLayoutConstraints("1,5"));
        sortableTable.addColumn("Sample", 150, SWT.LEFT);
        sortableTable.addColumn("More", 150, SWT.RIGHT);
        sortableTable.addColumn("And More", 150, SWT.RIGHT);

        // String keys share the map with the Integer ids from addRow; the comparator orders them
        // after the ids, by toString.
        sortableTable.updateRow("dog", new String[] { "hi","ho","silver" });
        sortableTable.updateRow("horse", new String[] { "hi","ho","silver" });

        sortableTable.updateRow("cat", new String[] { "hey","ho","silver" });
        for (int i=0; i<50; i++) {
            String[] vv = new String[] { StringUtils.makeRandomId(10), "ho", "hello:"+i };
            sortableTable.addRow(vv);
        }

        new Thread(new Runnable() { public void run() {
            // test if repeatedly updating a row from a background thread is efficient
            // (not efficient if you get loads of updates, because for each one it creates a sync asyncexec -- but that's ok)
            while (true) {
                TimeUtils.sleep(1000L);
                // Random Integer keys from 10 to 29 either replace rows added by addRow above or
                // add new rows under those keys.
                sortableTable.updateRow(new Integer((int)(10+Math.random()*20)), new String[] { StringUtils.makeRandomId(10), "new"+StringUtils.makeRandomId(4), "new" });
            }
        } }).start();
        return sortableTable;
    }
  
    public String name = null;
    
    public String toString() {
        return super.toString() + (name!=null ? "["+name+"]" : "");
    }
    
    /** marker for rows with no values; used by cell editing code 
     * @see CellEditingSupport */
    public interface NonModifiableRow {
    }

    /** view provider providing strings */
    public abstract static class AbstractLabelProvider extends BaseLabelProvider implements ILabelProvider {}
    
    /** harness which handles can edit detection, editor, apply etc. 
     * register using {@link #addColumn(String, int, int, org.eclipse.jface.viewers.EditingSupport) addColumn}; implement {@link #setValue setValue};
     * implementations may override {@link #newCellEditor newCellEditor} and {@link #onApply onApply()} */   
    public abstract class CellEditingSupport extends EditingSupport {
        /** column index should be {@link #setColumnIndex set} before using this editor */
        protected int columnIndex; 
        
        public CellEditingSupport() {
            super(SortableTable.this.getViewer());
        }
        public CellEditingSupport(int columnIndex) {
            this();
            this.columnIndex = columnIndex;
        }
        public void setColumnIndex(int columnIndex) {
            this.columnIndex = columnIndex;
        }
        public int getColumnIndex() { return columnIndex; }
        protected boolean canEdit(Object entryElement) {
            Object element = getRow(entryElement);
            // Rows marked NonModifiableRow are never editable.
            if (element instanceof NonModifiableRow) return false;
            return true;
        }
        CellEditor cellEd = null;
        protected CellEditor getCellEditor(Object entryElement) {
            // The editor is marked active before it is returned, so refreshes are deferred from
            // this point on.
            cellEditorActive.set(true);
            if (cellEd!=null) return cellEd;
            
            cellEd = newCellEditor(entryElement, columnIndex);
            cellEd.addListener(new ICellEditorListener() {
                public void editorValueChanged(boolean oldValidState, boolean newValidState) {
                    onChange();
                }
                public void cancelEditor() {
                    onCancel();
                    queueOnCellEditorClosed();
                }
                public void applyEditorValue() {
                    onApply();
                    queueOnCellEditorClosed();
                }
                public void queueOnCellEditorClosed() {
                	// Closing is handled asynchronously on the current SWT thread, so it runs
                	// after the editor has finished applying or cancelling. This must run on the
                	// UI thread.
                	Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (isDisposed()) return;
                    		cellEditorActive.set(false);
		                    onCellEditorClosed();									
						}
                	});
                }
            });
            return cellEd;
        }
        protected Object getRow(Object entryElement) {
            return rows.get(entryElement);
        }
        protected void onChange() {
            // default is no-op
        }
        protected void onCancel() {
            // default is no-op
        }
        protected void onApply() {
            // default is no-op
        }
        protected CellEditor newCellEditor(Object entryElement, int columnIndex) {
            return new TextCellEditor(getTable());
        }
        /** The default here returns the displayed text, so it is normal to override this, or override getText */
        protected Object getValue(Object entryElement) {
            return getColumnText(getRow(entryElement), columnIndex);
        }
        protected void setValue(Object entryElement, Object value) {
            setValue(getRow(entryElement), columnIndex, value);
            // Only the edited column is named, and the property is the column's header text.
            SortableTable.this.getViewer().update(entryElement, new String[] {  // only update the edited column's property
            		getTable().getColumn(columnIndex).getText() });
        }
        /** this row's value for the given column (index) should be set, from value (the object returned by {@link #getValue(Object) getValue}) */
        protected abstract void setValue(Object row, int columnIndex, Object value);
    }
    

    
    /** see {@link #onCellEditorClosed()} */
    protected final AtomicBoolean cellEditorActive = new AtomicBoolean(false);
    /** see {@link #onCellEditorClosed()} */
    protected final AtomicBoolean cellEditorRefreshNeeded = new AtomicBoolean(true);

    /** returns true if a cell editor is held open */
	public boolean isCellEditorActive() {
        return cellEditorActive.get();
    }

    /** called whenever a cell editor is closed; a refresh deferred while the editor was open is requested now
     */
    protected void onCellEditorClosed() {
        if (cellEditorRefreshNeeded.get()) {
            cellEditorRefreshNeeded.set(false);
            markRefreshNeeded();
        }
    }

    public Set<Object> getSelectedRows() {
        final Set<Object> result = new LinkedHashSet<Object>();
        for (TableItem tableItem : getTable().getSelection()) {
            result.add(getRowForTableItem(tableItem));
        }
        return result;
    }

    private static class TableClientAreaWidthListener implements ControlListener, Listener {
            AtomicInteger lastDisplayWidth;
            /** rightmost pixel of each column; refreshed as the size changes, or if it is invalid */ 
            double[] columnRightX = null;
            private Table table;
            private boolean keepRoomForScrollBar; 
            public TableClientAreaWidthListener(Table table, boolean keepRoomForScrollBar) {
                this.table = table;
                this.keepRoomForScrollBar = keepRoomForScrollBar;
                lastDisplayWidth = new AtomicInteger(table.getBounds().width);
                columnRightX = new double[table.getColumnCount()];
                for (int i=0; i<table.getColumnCount(); i++) {
                    // columnRightX holds cumulative right edges, each column plus a one-pixel
                    // separator. For example, widths 100 and 50 give 101 and 152.
                    columnRightX[i] = (i>0 ? columnRightX[i-1] : 0) + table.getColumn(i).getWidth()+TABLE_INTER_COLUMN_WIDTH;
                }
            }
            public void controlResized(ControlEvent e) {
                // The width returned is kept for the next resize, so it can tell a growing table
                // from a shrinking one.
                lastDisplayWidth.set(setTableColumnsOptimalWidths(table, lastDisplayWidth.get(), columnRightX, keepRoomForScrollBar));
            }
            public void controlMoved(ControlEvent e) {}
            public void handleEvent(Event event) {
                lastDisplayWidth.set(setTableColumnsOptimalWidths(table, lastDisplayWidth.get(), columnRightX, keepRoomForScrollBar));
            }
        }
    static final int TABLE_INTER_COLUMN_WIDTH = 1;

    /** adds a control listener which rescales the table's columns to fit its width whenever the table is resized;
     * add the columns first; returns the listener */
    public static ControlListener addTableColumnsAutomaticOptimalWidthsControlListener(Table table, boolean keepRoomForScrollBar) {
        // The listener records column positions when it is created, so the columns must already
        // exist.
        TableClientAreaWidthListener listener = new TableClientAreaWidthListener(table, keepRoomForScrollBar);
        table.addControlListener(listener);
        return listener;
    }
    
    public static void setTableColumnsOptimalWidths(Table table) {
        // With lastDisplayWidth -1, the early return applies whenever the columns are wider than
        // the client area, so this one-off call only widens columns to fill the table and never
        // shrinks them.
        setTableColumnsOptimalWidths(table, -1, null, false);
    }
    
    /** Recomputes the best width for the columns in the table, scaling them to the available width.
     * Callers may pass the previously recorded display width and column positions
     * (see {@link #addTableColumnsAutomaticOptimalWidthsControlListener(Table, boolean)});
     * returns the display width to record for the next call. */
    private static int setTableColumnsOptimalWidths(Table table, int lastDisplayWidth, double[] columnRightX, boolean keepRoomForScrollBar) {
        // NB if this gets slow:
        // keep track of old values and old column widths, to avoid repeatedly doing this
        // (do it now 1. if no values, 2. if new column added, 3. if colwidth not matching known values
        int newValTotalWidth = 0;

        // Stored positions are discarded if missing or if the column count changed. Any edge that
        // differs, for example after the user drags a column, is overwritten with the current one.
        boolean columnsAreInvalid = (columnRightX==null || columnRightX.length!=table.getColumnCount() || table.getColumnCount()==0);
        if (columnsAreInvalid) columnRightX = new double[table.getColumnCount()];
        
        for (int i=0; i<columnRightX.length; i++) {
            newValTotalWidth += table.getColumns()[i].getWidth()+TABLE_INTER_COLUMN_WIDTH;
            if (columnsAreInvalid || newValTotalWidth!=(int)columnRightX[i]) {
                columnsAreInvalid = true;
                columnRightX[i] = newValTotalWidth;
            }
        }

        // With keepRoomForScrollBar, the vertical bar's width is always subtracted from the
        // bounds, whether or not the bar is showing.
        int newClientWidth = (keepRoomForScrollBar ? table.getBounds().width-table.getVerticalBar().getSize().x : table.getClientArea().width);

        // subtract two pixels to avoid flicker
        newClientWidth -= 2;
            
        // When the total width is growing and already wider than the client area, the columns are
        // left alone.
        if (newValTotalWidth>lastDisplayWidth && newValTotalWidth>newClientWidth) {
            // if total width is increasing and already bigger than client area, we are done
            return newClientWidth;
        }
        // Scaling needs more than one pixel per column on average both in the total and in the
        // client width.
        if (newValTotalWidth>table.getColumnCount() && newClientWidth>table.getColumnCount()) {
            // if there's an average of more than 1 pixel between columns and we have room, try to make them better
            double scaleFactor = 1.0 * newClientWidth / newValTotalWidth;
            int lastX = 0;
            for (int i=0; i<columnRightX.length; i++) {
                columnRightX[i] *= scaleFactor;
                int thisWidth = (int)(columnRightX[i]-lastX)-TABLE_INTER_COLUMN_WIDTH;
                if (thisWidth<0) thisWidth = 0;
                table.getColumns()[i].setWidth(thisWidth);
                lastX = (int)columnRightX[i];
            }
            return newClientWidth;
        }
        // otherwise leave alone
        return lastDisplayWidth;
    }
    
	public boolean isDisposed() {
		// Async jobs check this, because they can run after the table has been disposed.
		return table.isDisposed();
	}
    
}
