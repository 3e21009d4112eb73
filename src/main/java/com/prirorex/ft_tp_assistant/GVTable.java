/*
 * Shows a two-dimensional array as a grid: a GridView is bound to one list of single-entry maps
 * and wraps that flat list into rows by its column count. LoadTable clears the list and refills it
 * with a header row (the label, then column numbers), followed by data rows that each start with a
 * 1-based row number. It then asks the grid to redraw. The move methods only shift the row and
 * column offsets that the next integer LoadTable call uses.
 */
package com.prirorex.ft_tp_assistant;

import android.content.Context;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class GVTable extends LinearLayout 
{
	protected GridView gvPage;
	protected GridView gvTable;
	protected ArrayList<HashMap<String, String>> srcTable;
	protected SimpleAdapter saTable;
	protected int TableRowCount = 15;
	protected int TableColCount = 9;
	public String GVLable = "RawData";

	int readtimetest = 0;
	int m_iRowBase = 0;
	int m_iColBase = 0;
	
	void SetGVLable(String lable)
	{
		GVLable = lable;
	}
	
	public void gvRemoveAll()
	{
		srcTable.clear();
		saTable.notifyDataSetChanged();
	}
	
	/**
	 * The array needs at least TableRowCount rows of TableColCount values each. With 9 columns and
	 * a column offset of 2, the grid gets 8 columns: the label column plus data columns 3 to 9
	 * under their numbers.
	 */
	protected void LoadTable(int[][] RawData) 
	{
		gvTable.setNumColumns(TableColCount+1-m_iColBase);
		srcTable.clear();
		HashMap<String, String> map;
		int colCount = TableColCount;
		int recCount = TableRowCount;
		map = new HashMap<String, String>();
		map.put("ItemText", GVLable);
		srcTable.add(map);
		for (int i = m_iColBase+1; i <= colCount; i++) 
		{
			map = new HashMap<String, String>();
			map.put("ItemText", String.valueOf(i));
			srcTable.add(map);
		}
		// Rows before the row offset are skipped, but each row that is kept still shows its own
		// number.
		for (int i = m_iRowBase; i < recCount; i++) {
			map = new HashMap<String, String>();
			map.put("ItemText", String.valueOf(i + 1));
			srcTable.add(map);
			for (int ii = m_iColBase; ii < colCount; ii++) {
				map = new HashMap<String, String>();
				map.put("ItemText", String.valueOf(RawData[i][ii]));
				srcTable.add(map);
			}
		}
		RefreshRawData();
	}

	/**
	 * Ignores both offsets and prints each value with two decimals, so 3.14159 shows as "3.14".
	 */
	protected void LoadTable(float[][] RawData) 
	{
		gvTable.setNumColumns(TableColCount+1);
		srcTable.clear();
		HashMap<String, String> map;
		int colCount = TableColCount;
		int recCount = TableRowCount;
		map = new HashMap<String, String>();
		map.put("ItemText", GVLable);
		srcTable.add(map);
		for (int i = 1; i <= colCount; i++) {
			map = new HashMap<String, String>();
			map.put("ItemText", String.valueOf(i));
			srcTable.add(map);
		}
		for (int i = 0; i < recCount; i++) {
			map = new HashMap<String, String>();
			map.put("ItemText", String.valueOf(i + 1));
			srcTable.add(map);
			for (int ii = 0; ii < colCount; ii++) {
				map = new HashMap<String, String>();
				map.put("ItemText", String.format("%.2f", RawData[i][ii]));
				srcTable.add(map);
			}
		}
		RefreshRawData();
	}

	public void gvSetTableRowCount(int row)
	{
		TableRowCount = row;
	}
	
	public int gvGetTableRowCount()
	{
		return TableRowCount;
	}
	
	public void RefreshRawData()
	{
		saTable.notifyDataSetInvalidated();
	}
	
	public int gvGetTableColumCount()
	{
		return TableColCount;
	}
	public void gvSetTableColumCount(int Colum)
	{
		TableColCount = Colum;
	}
	
	/**
	 * The offset can reach TableRowCount, and then the next load shows only the header row.
	 */
	public void gvMoveUp()
	{
		if(m_iRowBase < TableRowCount)
		{
			m_iRowBase ++;
		}
	}
	public void gvMoveDown()
	{
		if(m_iRowBase > 0)
		{
			m_iRowBase --;
		}
	}
	
	public void gvMoveLeft()
	{
		if(m_iColBase < TableColCount)
		{
			m_iColBase ++;
		}
	}
	public void gvMoveRight()
	{
		if(m_iColBase > 0)
		{
			m_iColBase --;
		}
	}
	
	public GVTable(Context context) 
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		
		// 第一行显示表格
		gvTable = new GridView(context);
		addView(gvTable, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// 创建表格
		srcTable = new ArrayList<HashMap<String, String>>();
		// The adapter keeps this same list, so LoadTable and gvRemoveAll change it in place
		// instead of replacing it.
		saTable = new SimpleAdapter(context, srcTable, R.layout.table_item, new String[]{"ItemText"},new int[]{ R.id.ItemText });
		gvTable.setAdapter(saTable);

		m_iRowBase = 0;
		m_iColBase = 0;
	}
}
