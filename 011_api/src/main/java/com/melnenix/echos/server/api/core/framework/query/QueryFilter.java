package com.melnenix.echos.server.api.core.framework.query;

import java.util.Calendar;
import java.util.Date;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * QueryFilter represents creates Criteria object based filter type and value
 * passed by UI.
 * 
 * 
 */
public class QueryFilter {

	private String columnId;
	
	private String column;
	
	private String filter;
	
	private Object firstValue;
	
	private Object secondValue;
	
	private Class<?> filterColumnType;
	
	private Class<?> entityClass;

	public QueryFilter(String columnId, String column, String filter,
			Object firstValue, Object secondValue) {
		this.column = column;
		this.columnId = columnId;
		this.filter = filter;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	/**
	 * This constructor leaves column null, so setColumn must be called before createCriteria.
	 */
	public QueryFilter(String columnId, String filter,
			Object firstValue, Object secondValue) {
		this.columnId = columnId;
		this.filter = filter;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
	
	/**
	 * Creates a filter criteria based on the FilterType and the filter value entered 
	 * from the UI.
	 * @return Criterion
	 */
	public Criterion createCriteria() {
		
		// filterColumnType must be set before this call, or it throws NullPointerException. Date
		// columns get whole-day ranges of their own.
		if (filterColumnType.equals(Date.class)) {
			return createDateCriteria();
		}
		
		Criterion c = null;
		// filter must not be null. A filter matching none of the types gives a null Criterion, not
		// an error.
		if (filter.equalsIgnoreCase(FilterType.FILTER_EQUALS)) {
			// cast throws ClassCastException when firstValue is not of filterColumnType.
			c = Restrictions.eq(column, filterColumnType.cast(firstValue));
		} else if (filter.equalsIgnoreCase(FilterType.FILTER_CONTAINS)) {
			// The value is put between LIKE wildcards, e.g. "abc" becomes "%abc%".
			String strFirstValue = "%" + firstValue + "%";
			c = Restrictions.like(column, strFirstValue);
		} else if (filter.equalsIgnoreCase(FilterType.FILTER_STARTS_WITH)) {
			String strFirstValue = firstValue + "%";
			c = Restrictions.like(column, strFirstValue);
		} else if (filter.equalsIgnoreCase(FilterType.FILTER_ENDS_WITH)) {
			String strFirstValue = "%" + firstValue;
			c = Restrictions.like(column, strFirstValue);
		} else if (filter.equalsIgnoreCase(FilterType.FILTER_GREATER_THAN)) {
			c = Restrictions.gt(column, firstValue);
		} else if (filter.equalsIgnoreCase(FilterType.FILTER_BETWEEN)) {
			c = Restrictions.between(column, firstValue, secondValue);
		}
		return c;
	}
	
	/**
	 * Creates a filter criteria for Date from/to filter range.
	 * @return
	 */
	private Criterion createDateCriteria() {
		Date startDate = null;
		Criterion c = null;
		startDate = setDateValue((Date)firstValue, true);
		// Only Equals, Greater Than and Between apply to dates; any other filter returns null.
		if(filter.equalsIgnoreCase(FilterType.FILTER_EQUALS)) {
			// Equals matches the whole day, from 00:00:00.000 to 23:59:59.999.
			Date endDate = setDateValue((Date)firstValue, false);
			c = Restrictions.between(column, startDate, endDate);
		}
		else if(filter.equalsIgnoreCase(FilterType.FILTER_GREATER_THAN)) {
			// Compared against the end of the given day, so that day itself is excluded.
			c = Restrictions.gt(column, setDateValue((Date)firstValue, false));
		}
		else if(filter.equalsIgnoreCase(FilterType.FILTER_BETWEEN)) {
			// Covers from the start of the first day to the end of the second.
			Date endDate=setDateValue((Date)secondValue, false);
			c = Restrictions.between(column, startDate, endDate);
		}
		return c;
	}
	
	/**
	 * Sets date with either starting of end time.
	 * @param date
	 * @param startOfTheDay
	 * @return
	 */
	private Date setDateValue(Date date, boolean startOfTheDay) {
		// Day boundaries follow the JVM's default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (startOfTheDay) {
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			// HOUR is the 12-hour field, so AM_PM is set too: 0 AM is midnight, and 11 PM with
			// 59:59.999 is the day's last millisecond.
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.AM_PM, Calendar.AM);
		} else {
			calendar.set(Calendar.MILLISECOND, 999);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.HOUR, 11);
			calendar.set(Calendar.AM_PM, Calendar.PM);
		}
		return calendar.getTime();
	}
	
	/**
	 * A unique identifier assigned for each column.
	 */
	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	/**
	 * Name of the column from the table for which data filter has to be applied.
	 */
	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * String that represents filter type.
	 * @see FilterType
	 */
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Represents filter value .
	 */
	public Object getFirstValue() {
		return firstValue;
	}

	public void setFirstValue(Object firstValue) {
		this.firstValue = firstValue;
	}

	/**
	 * Represents the second filter value (e.g. filter range). 
	 */
	public Object getSecondValue() {
		return secondValue;
	}

	public void setSecondValue(Object secondValue) {
		this.secondValue = secondValue;
	}

	/**
	 * Returns the entity class.
	 */
	public Class<?> getEntityClass() {
		return entityClass;
	}

	public void setEntityClass(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Sets the Java type of the filtered column.
	 */
	public void setFilterColumnType(Class<?> filterColumnType) {
		this.filterColumnType = filterColumnType;
	}

	/**
	 * Gets the Java type of the filtered column.
	 */
	public Class<?> getFilterColumnType() {
		return filterColumnType;
	}
	
}
