package com.melnenix.echos.server.api.core.framework.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PageableResult {

	/**
	 * Number of records per page.
	 */
	private int pageLength;

	/**
	 * Current Page Number
	 */
	private int currentPageNo = 1; // Pagination starts from '1'.

	/**
	 * Total Number of records in all pages.
	 */
	private int totalRecordCount;

	/**
	 * Stores list of Model(entity) class objects for current pagination.
	 */
	private List<?> data;

	/**
	 * Stores Query Parameter Name and Value, which get used during query
	 * execution.
	 */
	private Map<String, Object> param = new HashMap<String, Object>();

	/**
	 * Maintains the list of columns and sort order should be applied to the
	 * columns.
	 */
	private Map<String, Boolean> sortColumns = new HashMap<String, Boolean>();

	public PageableResult(int pageLength) {
		this.pageLength = pageLength;
	}

	public int getPageLength() {
		return pageLength;
	}

	public int getCurrentPageNo() {
		return currentPageNo;
	}

	public void setCurrentPageNo(int currentPageNo) {
		this.currentPageNo = currentPageNo;
	}

	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public void setTotalRecordCount(int totalRecordCount) {
		this.totalRecordCount = totalRecordCount;
	}

	public List<?> getData() {
		return data;
	}

	public void setData(List<?> data) {
		this.data = data;
	}

	/**
	 * returns true if query parameter is set.
	 * 
	 * @return boolean true if query parameter is set.
	 */
	public boolean hasQueryParam() {
		return !param.isEmpty();
	}

	public Object getQueryParam(String paramName) {
		// Names are lower-cased on both add and get, so lookups ignore case; a null name throws
		// NullPointerException.
		return param.get(paramName.toLowerCase());
	}

	/**
	 * Add Query Parameters to be used in the query execution.
	 * 
	 * @param paramName
	 *            String that holds the query parameter name.
	 * @param value
	 *            Query parameter value.
	 * @return Object Associated with the key(Query Parameter Name).
	 */
	public Object addQueryParam(String paramName, Object value) {
		return param.put(paramName.toLowerCase(), value);
	}

	/**
	 * Gives you total number of pages.
	 * 
	 * @return int total record count divided by page length, rounded up
	 */
	public int getTotalPageCount() {
		// Ceiling division: 56 records at 12 per page gives (56 + 11) / 12 = 5 pages, and 0
		// records gives 0. A page length of 0 throws ArithmeticException.
		int result = (totalRecordCount + pageLength - 1) / pageLength;
		return result;
	}

	/**
	 * Tells you first record number. e.g., i'm on page 2 and page size is 12
	 * than first record number is 13.
	 */
	public int getFirstRecordNumber() {
		return (pageLength * (currentPageNo - 1)) + 1;
	}

	/**
	 * Tells you last record number. e.g., i'm on page 2 and page size is 12 and
	 * total number of records is 56 than last record number is 24.
	 */
	public int getLastRecordNumber() {
		// Caps the last, partial page: on page 5 of 12 with 56 records, min(60, 56) = 56.
		return Math.min(currentPageNo * pageLength, totalRecordCount);
	}

	/**
	 * Tells you if you are on first page.
	 * 
	 * @return boolean true if on first page false otherwise.
	 */
	public boolean isFirstPage() {
		return currentPageNo <= 1;
	}

	/**
	 * Tells you if you are on last page.
	 * 
	 * @return boolean Returns true if on last page false otherwise.
	 */
	public boolean isLastPage() {
		int totalPage = getTotalPageCount();
		// With no records there are no pages, so any current page counts as the last.
		if (totalPage == 0) {
			return true;
		}
		return currentPageNo == getTotalPageCount();
	}

	/**
	 * Set sort column and sort order (if you want to sort the records.)
	 * colName can container more than one column name separated by ','
	 * 
	 * @param columnName
	 *            can container more than one column name separated by ','
	 * @param sortAscending
	 *            true (ascending order) false (descending order)
	 */
	public void setSortColumn(String columnName, boolean sortAscending) {
		// Null or empty input leaves earlier sort columns in place. Later calls add columns, and
		// naming a column again replaces its order.
		if (columnName == null || "".equals(columnName)) {
			return;
		}
		StringTokenizer stringTokenizer = new StringTokenizer(columnName, ",");
		while (stringTokenizer.hasMoreTokens()) {
			// Tokens are trimmed, so "name, date" gives the keys "name" and "date". The map keeps
			// no order among columns.
			String strToken = stringTokenizer.nextToken().trim();
			sortColumns.put(strToken, new Boolean(sortAscending));
		}
	}

	/**
	 * Returns true is sort columns are set.
	 * 
	 * @see #setSortColumn(String, boolean)
	 * @return boolean true if sort columns are set.
	 */
	public boolean hasSortColumns() {
		return !sortColumns.isEmpty();
	}

	public Map<String, Boolean> getSortColumns() {
		// Returns the map held by this object, so changes made by the caller show up here.
		return sortColumns;
	}
}
