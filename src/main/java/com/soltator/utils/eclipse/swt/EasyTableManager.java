/*
 * Builds and drives a JFace TableViewer over a list of row objects, with one EasyTableColumn per
 * table column supplying header, width, cell editor, text, image and edited values. Columns and
 * display options are set first through the fluent methods; then createTable builds the SWT table,
 * gives each column its table and data indexes, and wires a label provider and cell modifier that
 * dispatch by column. Each refresh feeds the viewer a copy of the data list with every column's
 * special-row markers appended, and those marker rows are drawn and edited by their owning column
 * instead of column by column. Mouse movement over the table becomes enter and exit callbacks for
 * registered rollover listeners.
 */
package com.soltator.utils.eclipse.swt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EasyTableManager<RowData>  {
	
	Composite parent;
	int style;
	Table table = null;
	boolean showHeadings = true;
	boolean showLines = true;	
	/**
	 * Position in this list equals the table column index, which the rollover code relies on when
	 * mapping the column under the pointer back to its definition.
	 */
	private final List<EasyTableColumn<RowData>> columnDefinitions = new ArrayList<EasyTableColumn<RowData>>(); 
	// Special columns that handle specific row data items. 
	private final Map<RowData,EasyTableColumn<RowData>> specialRowHandlers = new HashMap<RowData, EasyTableColumn<RowData>>();
	/**
	 * Stays null until createTable, and refreshFromData leaves the viewer alone while it is null.
	 */
	TableViewer tableViewer = null; 
	
	private static final int DEFAULT_TABLE_STYLE = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER;

	
	// Fluent configuration methods: 

	public EasyTableManager<RowData> configureHeadings(boolean showHeadings) {
		// Takes effect only if called before createTable, the only place this flag is read; the
		// same holds for configureLines.
		this.showHeadings = showHeadings;
		return this;
	}
	public EasyTableManager<RowData> configureLines(boolean showLines) {
		this.showLines = showLines;
		return this;
	}
	/**
	 * Also links the column back to this manager. Columns must be added before createTable, which
	 * walks this list only once, so later columns get no table column.
	 */
	public EasyTableManager<RowData> addColumn(EasyTableColumn<RowData> column) {
		this.columnDefinitions.add(column);
		column.setEasyTableManager(this);
		return this;
	}

	// Creation / initialisation logic

	public Table createTable(Composite parent) {
		return createTable(parent, DEFAULT_TABLE_STYLE);
	}

	public Table createTable(Composite parent, int style) {
		this.table = new Table(parent,style);
		this.table.setHeaderVisible(showHeadings);
		this.table.setLinesVisible(showLines);

		this.tableViewer = new TableViewer(this.table);

		// One editor per column, indexed by table column position; columns that return no editor
		// get a plain text editor, so the array has no null slots.
		CellEditor editors[] = new CellEditor[this.columnDefinitions.size()];
		int index = 0;
		int dataIndex = 0;
		// LinkedHashMap keeps column order, so the property array and the label provider's column
		// list line up with table columns only while each property id is distinct.
		Map<String,EasyTableColumn<RowData>> columnsByProperty = new LinkedHashMap<String, EasyTableColumn<RowData>>();

		for(EasyTableColumn<RowData> column : this.columnDefinitions) {
			TableColumn tableColumn = new TableColumn(this.table, style, index);

			// Data columns are numbered separately and non-data ones get -1, so for the columns
			// data, non-data, data the pairs passed are (0,0), (1,-1) and (2,1).
			int tableIndex = index;
			int dataColumnIndex;
			if (column.isDataColumn()) {
				dataColumnIndex = dataIndex;
				dataIndex++;
			} else {
				dataColumnIndex = -1;
			}
			column.setIndex(tableIndex, dataColumnIndex);
			tableColumn.setResizable(true);
			tableColumn.setMoveable(false);
			tableColumn.setText(column.getHeader());
			tableColumn.setWidth(column.getWidth());
			column.setAssociatedWidget(tableColumn);

			columnsByProperty.put(column.getPropertyId(), column);

			editors[index] = column.createCellEditor(this.table);
			if( editors[index] == null )
				editors[index] = new TextCellEditor(this.table);
			
			index++;
			// Each marker row is owned by one column; if two columns list the same marker, the
			// later column wins.
			for(RowData rd : column.getSpecialRowMarkers()) {
				specialRowHandlers.put(rd, column);
			}
		}
		// The viewer hands these ids to the cell modifier, which looks the column up by id in the
		// same map.
		tableViewer.setColumnProperties(columnsByProperty.keySet().toArray(new String[0]));
		tableViewer.setLabelProvider(createTableLabelProvider(columnsByProperty));
		tableViewer.setCellModifier(createTableCellModifier(columnsByProperty));
		tableViewer.setCellEditors(editors);
		tableViewer.setContentProvider(createViewerContentProvider());
		
		this.table.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				// Finds the column under the pointer by summing widths in display order: with
				// widths 100 and 50 and e.x at 120, x becomes 100 and then 150, so the second
				// column is chosen. Past the last column idx stays -1 and col stays null.
				if( EasyTableManager.this.table == e.widget ) {
					int[] order = EasyTableManager.this.table.getColumnOrder();
					int x = 0;
					int idx = -1;
					for (int columnIdx : order ) {
						x += (EasyTableManager.this.table.getColumn(columnIdx)).getWidth();
						if (e.x < x) {
							idx =  columnIdx;
							break;
						}
					}
					EasyTableColumn<RowData> col = null;
					// getColumnOrder yields creation indexes, which match positions in
					// columnDefinitions because one column was created per definition, in order.
					if (idx >= 0 && idx < columnDefinitions.size()) { 
						col = columnDefinitions.get(idx);
					}
					onRollover(true, EasyTableManager.this.table.getItem(new Point(e.x,e.y)), col);
				} else {
					onRollover(false, null, null);
				}
			}
		});
		// The pointer leaving the table ends the rollover.
		this.table.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				onRollover(false, null, null);
			}
		});
		
		// Shows any rows stored through setData or addDataRow before the table existed, since
		// those calls could not reach the viewer then.
		refreshFromData();

		return this.table;
	}

	/**
	 * Rollover state kept between events, so listeners see only transitions and no repeated enter
	 * for the same cell.
	 */
	boolean lastRolloverInTable = false;
	TableItem lastRolloverItem = null;
	EasyTableColumn<RowData> lastRolloverCol;
	
	/**
	 * Fires in a fixed order: onEnterTable first, then onExit for the previous cell and onEnter
	 * for the new one, then onExitTable last. Moving to another column in the same row counts as a
	 * new cell.
	 */
	protected void onRollover(boolean inTable, TableItem newItem, EasyTableColumn<RowData> col) {
		if (lastRolloverInTable != inTable && inTable) {
			lastRolloverInTable = true;
			for (TableItemRolloverListener tirl : this.rolloverListeners) {
				tirl.onEnterTable();
			}
		}
		if (lastRolloverItem != newItem || lastRolloverCol != col) {
			// An exit is sent when either the item or the column was set, so onExit can receive a
			// null item.
			if (lastRolloverItem != null || lastRolloverCol != null) {
				for (TableItemRolloverListener tirl : this.rolloverListeners) {
					tirl.onExit(lastRolloverItem, lastRolloverCol == null ? null : lastRolloverCol.getPropertyId());
				}
			}
			lastRolloverItem = newItem;
			lastRolloverCol = col;
			// onEnter needs a row, so pointing at blank space below the rows sends no enter even
			// when a column is under the pointer.
			if (lastRolloverItem != null) {
				for (TableItemRolloverListener tirl : this.rolloverListeners) {
					tirl.onEnter(lastRolloverItem, col == null ? null : col.getPropertyId());
				}
			}
		}
		if (lastRolloverInTable != inTable && !inTable) {
			lastRolloverInTable = false;
			for (TableItemRolloverListener tirl : this.rolloverListeners) {
				tirl.onExitTable();
			}
		}		
	}

	protected List<TableItemRolloverListener> rolloverListeners = new ArrayList<TableItemRolloverListener>();
	
	public static interface TableItemRolloverListener {
		void onEnterTable();
		void onEnter(TableItem item, String property);
		void onExit(TableItem item, String property);
		void onExitTable();
	}
	
	public void addRolloverListener(TableItemRolloverListener listener) {
		this.rolloverListeners.add(listener);
	}
	
	private IStructuredContentProvider createViewerContentProvider() {
		return new IStructuredContentProvider() {
			public void dispose() {
			}
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			// Only a List input yields rows; any other input, including null, shows an empty
			// table.
			public Object[] getElements(Object inputElement) {
				if(inputElement instanceof List<?>)
					return ((List<?>)inputElement).toArray();
				else
					return new Object[] {};
			}
		};
	}
	
	public List<EasyTableColumn<RowData>> getColumnDefinitions(){
		// Callers get a read-only view; columns are added only through addColumn.
		return Collections.unmodifiableList(this.columnDefinitions);
	}

	// Specific implementations of our own interfaces (this can be overriden if you want to get fancy.
	// We use these as the default implementations
	
	protected ILabelProvider createTableLabelProvider(Map<String,EasyTableColumn<RowData>> columnsByProperty) {
		// The label provider copies the map's values into a list indexed by table column position.
		return new EasyColumnSetLabelProvider(columnsByProperty.values());
	}
	
	protected ICellModifier createTableCellModifier(Map<String,EasyTableColumn<RowData>> columnsByProperty) {
		return new EasyColumnSetCellModifier(columnsByProperty);
	}
	
	protected class EasyColumnSetLabelProvider extends LabelProvider implements ITableLabelProvider {
		final List<EasyTableColumn<RowData>> columns;
		public EasyColumnSetLabelProvider(Collection<EasyTableColumn<RowData>> collection) {
			this.columns = new ArrayList<EasyTableColumn<RowData>>(collection);
		}
		@SuppressWarnings("unchecked")
		public Image getColumnImage(Object element, int columnIndex) {
			// If this is a special row in the table's data, then 
			// enable the EasyColumn that owns the row to supply its own label providers
			EasyTableColumn<RowData> specialColumn = EasyTableManager.this.specialRowHandlers.get(element);
			// A special row is rendered entirely by its owning column's special-row label
			// provider, for every cell in that row, if the column has one.
			if (specialColumn != null && specialColumn.getSpecialRowLabelProvider() != null) {
				return specialColumn.getSpecialRowLabelProvider().getColumnImage(element, columnIndex);
			} else {
				// Normal row - ask the column for its computed value.
				return this.columns.get(columnIndex).getColumnImageFromRowData((RowData)element);
			}
		}
		@SuppressWarnings("unchecked")
		public String getColumnText(Object element, int columnIndex) {
			// If this is a special row in the table's data, then 
			// enable the EasyColumn that owns the row to supply its own label providers
			EasyTableColumn<RowData> specialColumn = EasyTableManager.this.specialRowHandlers.get(element);
			if (specialColumn != null && specialColumn.getSpecialRowLabelProvider() != null) {
				return specialColumn.getSpecialRowLabelProvider().getColumnText(element, columnIndex);
			} else {
				// Normal row - ask the column for its computed value.
				return this.columns.get(columnIndex).getColumnDisplayTextFromRowData((RowData)element);
			}
		}
	}
	
	protected class EasyColumnSetCellModifier implements ICellModifier {
		final Map<String, EasyTableColumn<RowData>> columns;
		
		public EasyColumnSetCellModifier(Map<String, EasyTableColumn<RowData>> map) {
			this.columns = map;
		}
		public boolean canModify(Object element, String property) {
			// If this is a special row in the table's data, then 
			// enable the EasyColumn that owns the row to supply its own modifiers

			EasyTableColumn<RowData> specialColumn = EasyTableManager.this.specialRowHandlers.get(element);
			// For a marker row only the owning column's property is editable; every other cell in
			// that row refuses edits.
			if (specialColumn != null) {
				// assume that the user is clicking on the control in the special column
				if(specialColumn == this.columns.get(property))
					return true;
				else
					return false;
			} else {
				// It's a normal row... return a boolean indicating whether the column is modifiable 				
				return this.columns.get(property).isModifiable();
			}			
		}

		public Object getValue(Object element, String property) {
			// If this is a special row in the table's data, then 
			// enable the EasyColumn that owns the row to supply its own modifiers
			EasyTableColumn<RowData> specialColumn = EasyTableManager.this.specialRowHandlers.get(element);
			if (specialColumn != null) {
				// assume that the user is clicking on the control in the special column
				return element;
			} else {
				// Normal row - ask the column for the value... 
				return this.columns.get(property).getColumnModifierInput((RowData)element);
			}
		}

		public void modify(Object rowData, String property, Object newValue) {
			// JFace passes the TableItem here rather than the row, so it is unwrapped to the row
			// object stored as its data.
			if (rowData instanceof Item)
				rowData = ((Item)rowData).getData();
			// A false result means the column could not apply this value to this row, and it is
			// raised as an exception instead of being ignored.
			boolean couldModify = this.columns.get(property).setValue((RowData)rowData, newValue);
			if( couldModify == false ) 
				throw new UnsupportedOperationException("EasyColumn '" + property +"' is missing a required special modifier to support " + rowData.getClass());

			// Skipped when an edit lands during a refresh, because refreshFromData would return
			// early anyway.
			if( ! isRefreshing ) {
				refreshFromData();
			}
		}
	}
	
	public Table getTable() {
		return this.table;
	}

	/**
	 * Starts empty so rows can be added before setData; setData stores the caller's list itself,
	 * so clearData and addDataRow change that list.
	 */
	List<RowData> data = new ArrayList<RowData>();
	public EasyTableManager<RowData> setData(List<RowData> data) {
		this.data = data;
		return refreshFromData();
	}
	public List<RowData> getData() {
		return this.data;
	}
	public EasyTableManager<RowData> clearData() {
		this.data.clear();
		return refreshFromData();
	}
	
	public EasyTableManager<RowData> addDataRow(RowData newRow) {
		this.data.add(newRow);
		return refreshFromData();
	}
	
	boolean isRefreshing = false;
	/**
	 * Returns early without refreshing while another refresh is running, whether re-entered from a
	 * callback or called from another thread. The flag is checked once without the lock and again
	 * under it before being claimed, and it is cleared in finally even if setInput throws.
	 */
	public EasyTableManager<RowData> refreshFromData () {
		if( isRefreshing ) {
			new Throwable("skipping duplicate concurrent call to refresh from data (" + this +")");
			return this;
		}
		synchronized(this) {
			if( isRefreshing ) {
				new Throwable("skipping duplicate concurrent call to refresh from data (" + this +")");
				return this;
			}
			isRefreshing = true;
		}
		try {
			if (this.tableViewer != null) {
				// Copied so the markers appended below never enter the caller's list; they always
				// follow the real rows, in column order.
				List<RowData> modifiedData = new ArrayList<RowData>(data);
				for (EasyTableColumn<RowData> column : columnDefinitions) {
					modifiedData.addAll(column.getSpecialRowMarkers());
				} 
				this.tableViewer.setInput(modifiedData);
			} 
			return this;
		} finally {
			synchronized(this) {
				isRefreshing = false;
			}
		}
	}
}
