/*
 * Wraps the caller's adapter in an inner adapter that puts one grid row per header before the
 * data, each row a header cell followed by invisible placeholders, and shifts click positions back
 * by the cells those rows take. The column count that sizes these rows is refreshed after every
 * measure pass, and each header is measured across the grid's full inner width even though it
 * occupies one cell.
 */
package Classes;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that can show header views above its items, each header as a row of its own
 * across all columns. Item clicks report positions in the data adapter: the first item is 0 and
 * a header row gives negative positions. Headers must be added before setAdapter.
 */
public class GridView extends android.widget.GridView {

	/**
	 * Read live by the inner adapter, so every count and position it gives follows this list's
	 * current size.
	 */
	private ArrayList<Header> headers = new ArrayList<Header>();

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Adds a header row holding view; data is its item and isSelectable whether it takes clicks. */
	public void addHeaderView(View view, Object data, boolean isSelectable) {
		Header header = new Header();
		header.container = new FullWidthLayout(getContext());
		header.container.addView(view);
		header.data = data;
		header.isSelectable = isSelectable;
		headers.add(header);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The wrapping happens only when at least one header exists at this moment; with none, the
		// plain adapter is installed and headers added later are not shown until setAdapter runs
		// again.
		if (headers.size() > 0 && adapter != null) {
			super.setAdapter(new HeaderAdapter(adapter));
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with 3 columns and 1 header, the header row takes grid positions 0 to
				// 2, so the data item at grid position 5 is reported as 2 and a click on the
				// header cell at 0 as -3.
				listener.onItemClick(parent, view, position - headerCells(), id);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The number of columns is known only now (it may be auto_fit); the header rows follow it.
		if (getAdapter() instanceof HeaderAdapter) {
			((HeaderAdapter) getAdapter()).setColumns(getNumColumns());
		}
	}

	/** Grid cells taken by the header rows. */
	private int headerCells() {
		if (getAdapter() instanceof HeaderAdapter) {
			return headers.size() * ((HeaderAdapter) getAdapter()).columns;
		}
		return 0;
	}

	private static class Header {
		FrameLayout container;
		Object data;
		boolean isSelectable;
	}

	/** Holds a header view; measured as wide as the whole grid, though it sits in the first cell. */
	private class FullWidthLayout extends FrameLayout {

		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Example: a grid measured 1080 pixels wide with 16 pixels of padding on each side
			// gives its header 1048 pixels, keeping the measure mode the cell was given.
			int width = GridView.this.getMeasuredWidth() - GridView.this.getPaddingLeft()
					- GridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
					heightMeasureSpec);
		}
	}

	/**
	 * The data adapter behind one row of cells per header: the first cell of a row shows the
	 * header, the others are empty placeholders as tall as it.
	 */
	private class HeaderAdapter extends BaseAdapter {

		private ListAdapter adapter;
		int columns;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			// Kept at least 1, since the grid may not report a positive count before its first
			// measure; every division and remainder by columns below relies on this.
			this.columns = Math.max(getNumColumns(), 1);
		}

		void setColumns(int columns) {
			// Only a real change notifies, because the item count depends on the column count and
			// a notification makes the grid lay itself out again.
			if (columns > 0 && columns != this.columns) {
				this.columns = columns;
				notifyDataSetChanged();
			}
		}

		private int headerCells() {
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Example: with 3 columns and 2 headers, positions 0 and 3 return the two headers'
			// data, positions 1, 2, 4 and 5 return null, and position 6 is item 0 of the data
			// adapter.
			if (position < headerCells()) {
				return position % columns == 0 ? headers.get(position / columns).data : null;
			}
			return adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			if (position < headerCells()) {
				return -1;
			}
			return adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				// Only a header's own first cell can be enabled, and only when it was added as
				// selectable; placeholders never are.
				return position % columns == 0 && headers.get(position / columns).isSelectable;
			}
			return adapter.isEnabled(position - headerCells());
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				// Header rows are never recycled as data rows.
				return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			}
			return adapter.getItemViewType(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				// Integer division finds the header row the position falls in; the same container
				// view is returned every time, never a recycled one.
				FrameLayout container = headers.get(position / columns).container;
				if (position % columns == 0) {
					return container;
				}
				View placeholder = new View(parent.getContext());
				placeholder.setVisibility(View.INVISIBLE);
				// This is the container's height from its last layout, so it is 0 until the header
				// has been laid out once.
				placeholder.setMinimumHeight(container.getHeight());
				return placeholder;
			}
			return adapter.getView(position - headerCells(), convertView, parent);
		}

		// Changes of the data adapter reach the grid directly.
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
