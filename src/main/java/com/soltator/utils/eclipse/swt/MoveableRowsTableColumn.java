package com.soltator.utils.eclipse.swt;

import com.soltator.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Implements UI conventions for having a column to manipulate moveable rows.
 * <p>
 * Renders a special row at the bottom with a +, this can be clicked to add a row.
 * Renders other rows with a -, a popup menu provides move up/down, insert and delete options.
 * When not hovering, the - is blank.
 * <p>
 * This is a non-data column
 * <p>
 * A set of images is provided by defaul for the +/- icons.
 * If the image is not specified, a text default is provided. 
 */
public class MoveableRowsTableColumn<RowData> extends EasyTableColumn<RowData> {
	private RowData addRowMarker;
	private Callable<RowData> rowFactory;
	public static String ADD_ICON_PATH = "/table_add.png";
	public static String DELETE_ICON_PATH = "/table_delete.png";
	public static String ADD_ICON_OVER_PATH = "/table_add_over.png";
	public static String DELETE_ICON_OVER_PATH = "/table_delete_over.png";
	
	/**
	 * Shared by every instance and keyed by resource path, so each icon is loaded once. Entries
	 * are never removed or disposed here.
	 */
	static Map<String,Image> IMAGE_REGISTRY = new HashMap<String,Image>();
	Image loadSharedImage(String path) {
		Image img = IMAGE_REGISTRY.get(path);
		if (img!=null) return img;
		// Loaded through this class, which reads the absolute path from the classpath root in and
		// out of OSGi, onto the default display; the result is cached before returning.
		img = new Image(Display.getDefault(), getClass().getResourceAsStream(path));
		IMAGE_REGISTRY.put(path, img);
		return img;
	}

	public MoveableRowsTableColumn(RowData addRowMarker, Callable<RowData> rowFactory) {
		// Empty header and a fixed width of 22. The random suffix gives each instance a distinct
		// property id, so several such columns can sit in one table.
		super("", 22, "_nondata_moveable_"+StringUtils.makeRandomId(4));
        this.addRowMarker = addRowMarker;
        this.rowFactory = rowFactory;
	}
	
	@Override
	public boolean isDataColumn() {
		return false;
	}
	
	/** 
	 * returns display text; unimportant as our image is rendered
	 */
	@Override
	public String getColumnDisplayTextFromRowData(RowData element) {
		// Compared by identity, not equals: only the exact marker object counts as the add row.
		if (element == addRowMarker)
			return loadSharedImage(ADD_ICON_PATH)==null ? "+" : "";
		else 
			return loadSharedImage(DELETE_ICON_PATH)==null ? "-" : "";
	}
	
	@Override
	public Image getColumnImageFromRowData(RowData rowData) {
		Image img = null;
		// Ordinary rows show the delete icon only while they are the item under the pointer (see
		// currentActiveTableItem); otherwise the cell is blank.
		if (rowData ==addRowMarker)
			img = loadSharedImage(ADD_ICON_PATH);
		else if (currentActiveTableItem!=null && rowData==currentActiveTableItem.getData())
			img = loadSharedImage(DELETE_ICON_PATH);
		return img; 
 	}
	
	/** 
	 * return data element - we modify the data element directly
	 */
	@Override
	public Object getColumnModifierInput(RowData element) {
		return element;
	}

	@Override
	public CellEditor createCellEditor(final Table table) {
		return new NotificationCellEditor(table).addListener(new NotificationCellEditor.CellListener() {
			// The last menu made; it is disposed when the next one is made.
			Menu menu;
			@Override
			public void onSelected(final Object value) {
				// The add row acts at once, with no menu.
				if (value == addRowMarker) {
					addRow();
				} else {
					// options are to move up/down, insert or delete; cancel to stay put
					int i = getEasyTableManager().getData().indexOf(value);
					if (i==-1) {
						System.err.println("no row "+value+" to edit");
						return;
					}
					// The menu actions act on this index as captured now, not on the row object.
					if (menu != null) menu.dispose();
					menu = new Menu(table);
					// Down is offered only when a row follows, so moveDown never goes past the
					// end.
					if (i+1<getEasyTableManager().getData().size() && canMoveUpDown()) {
						MenuItem down = new MenuItem(menu, SWT.NONE);
						down.setText("&Down");
						down.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								moveDown(i);
							}
						});
					}
					// Up is offered only when a row precedes, so moveUp never reaches index -1.
					if (i>0 && canMoveUpDown()) {
						MenuItem up = new MenuItem(menu, SWT.NONE);
						up.setText("&Up");
						up.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								moveUp(i);
							}
						});
					}
					if (getCanInsert()) {
						MenuItem insert = new MenuItem(menu, SWT.NONE);
						insert.setText("&Insert");
						insert.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								insertRow(i);
							}
						});
					}
					if (getCanDelete()) {
						MenuItem delete = new MenuItem(menu, SWT.NONE);
						delete.setText("&Delete");
						delete.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								deleteRow(i);
							}
						});
					}
					// With no options nothing is shown. A single option runs at once; the popup is
					// made visible only when there are two or more items.
					if (menu.getItems().length==0) {
						// do nothing
					} else if (menu.getItems().length==1) {
						menu.getItem(0).notifyListeners(SWT.Selection, new Event());
					} else {
						menu.setVisible(true);
					}
				}
			}
		});
	}
	
	protected boolean canMoveUpDown = true;
	public void setCanMoveUpDown(boolean canMoveUpDown) {
		this.canMoveUpDown = canMoveUpDown;
	}
    public boolean canMoveUpDown() { return canMoveUpDown; }
    
	protected boolean canDelete = true;
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
    public boolean getCanDelete() { return canDelete; }
    
	protected boolean canInsert = true;
	public void setCanInsert(boolean canInsert) {
		this.canInsert = canInsert;
	}
    public boolean getCanInsert() { return canInsert; }
	
	/**
	 * This column holds no data. Returning true changes nothing; rows are changed only through the
	 * menu actions on the data list.
	 */
	@Override
	public boolean setValue(RowData rowData, Object newValue) {
		return true;
	}
	
	/**
	 * If the factory throws, nothing is added, but the table is still refreshed.
	 */
	public void addRow() {
		try {
			getEasyTableManager().getData().add(rowFactory.call());
		} catch (Exception e) {
			System.err.println("Unable to add row: "+e);
			e.printStackTrace();
		}
        getEasyTableManager().refreshFromData();
	}
	
	/**
	 * The new row goes in at idx, so the clicked row and those after it shift down by one.
	 */
	public void insertRow(int idx) {
		try {
			getEasyTableManager().getData().add(idx, rowFactory.call());
		} catch (Exception e) {
			System.err.println("Unable to add row: "+e);
			e.printStackTrace();
		}
        getEasyTableManager().refreshFromData();
	}
	
	public void deleteRow(int i) {
		getEasyTableManager().getData().remove(i);
        getEasyTableManager().refreshFromData();
	}
	
	/**
	 * The caller guarantees i>0. Example: [a,b,c] with moveUp(2) removes c to give [a,b], then
	 * inserts at 1 to give [a,c,b].
	 */
	public void moveUp(int i) {
		getEasyTableManager().getData().add(i-1, getEasyTableManager().getData().remove(i));
        getEasyTableManager().refreshFromData();
	}
	
	/**
	 * After the removal the list is one shorter, so i+1 lands after the former next row. Example:
	 * [a,b,c] with moveDown(0) gives [b,c], then [b,a,c]. This requires i+1 < size.
	 */
	public void moveDown(int i) {
		getEasyTableManager().getData().add(i+1, getEasyTableManager().getData().remove(i));
        getEasyTableManager().refreshFromData();
	}
        
    @SuppressWarnings("unchecked")
	@Override
    public List<RowData> getSpecialRowMarkers() {
    	// The only special row is the add marker.
    	return Collections.singletonList(addRowMarker);
    }

    @Override
    public ITableLabelProvider getSpecialRowLabelProvider() {
    	return labelProviderForAddRow;
    }
    
    /**
     * label provider for the "add" row, uses our +
     */
    AddRowLabelProvider labelProviderForAddRow = new AddRowLabelProvider();

    public class AddRowLabelProvider extends LabelProvider implements ITableLabelProvider {
        public AddRowLabelProvider() { }
        public Image getColumnImage(Object element, int columnIndex) {
            // Only this column shows the + on the add row; other columns stay empty.
            if (getIndex()==columnIndex)
                return loadSharedImage(ADD_ICON_PATH);
            return null;
        }
        public String getColumnText(Object element, int columnIndex) {
            if (getIndex()==columnIndex)
                return loadSharedImage(ADD_ICON_PATH)==null ? "+" : "";
            return "";
        }
    }
    
    /**
     * The item under the pointer in this column, or null when there is none. It decides which row
     * shows the delete icon.
     */
    protected TableItem currentActiveTableItem = null;
    
    @Override
    public void setAssociatedWidget(TableColumn tableColumn) {
        super.setAssociatedWidget(tableColumn);
        // Fixed width with the icon centred.
        tableColumn.setResizable(false);
        tableColumn.setAlignment(SWT.CENTER);
        getEasyTableManager().addRolloverListener(new EasyTableManager.TableItemRolloverListener() {
            @Override
			public void onEnterTable() {
            }
            @Override
			public void onEnter(TableItem ti, String col) {
            	// Rollover in other columns is ignored.
            	if (!getPropertyId().equals(col)) return;
            	if (ti == null) return;
            	currentActiveTableItem = ti;
            	Image img;
            	if (ti.getData() == addRowMarker) {
            		img = loadSharedImage(ADD_ICON_OVER_PATH);
            	} else {
            		img = loadSharedImage(DELETE_ICON_PATH);
            	}
            	ti.setImage(0, img);
            }
            @Override
			public void onExit(TableItem ti, String col) {
            	if (!getPropertyId().equals(col)) return;
            	if (ti == null) return;
            	currentActiveTableItem = null;
            	if (ti.getData() == addRowMarker) {
            		ti.setImage(0, loadSharedImage(ADD_ICON_PATH));
            	} else {
            		// On leaving, the add row returns to its plain icon and other rows go blank
            		// again.
            		ti.setImage(0, null);
            	}
            }
            @Override
			public void onExitTable() {
            }
        });
    }
    
}
