/*
 * Describes one train option (current, previous or next) read from a comma-separated line, turning
 * its date and time fields into Calendars. The constructor picks column positions by type, reads
 * train identifiers only for service 120, and builds departure and arrival Calendars. For previous
 * or next items it also stores the minutes between the item and a reference date. isValid reports
 * whether both Calendars were built.
 */
package jp.co.draralor.libs.norikae;

import java.util.Calendar;

import jp.co.draralor.libs.comm.Argv;

public class PreviousNextItem {

	public static final int PREVIOUS = -1;
	public static final int CURRENT = 0;
	public static final int NEXT = 1;

	private int type;
	private int searchType = -1;
	private String trainId;
	private String trainName;
	private Calendar departDate;
	private Calendar arriveDate;
	private int difference = 0;

	public PreviousNextItem(String line, int service, Calendar date, int type) {
		this.type = type;

		Argv value = new Argv(line, ",","");
		int valueLen = value.getCount();

		int departYear = 0;
		int departTime = 0;
		int arriveDate = 0;
		int arriveTime = 0;

		// 出発到着
		if(type == CURRENT) {
			// The current row has two leading columns, so its times start at column 2. A line that
			// is too short leaves both dates null, so isValid is false.
			if(valueLen < 7) {
				return;
			}
			departYear = value.getInt(2, 0);
			departTime = value.getInt(3, 0);
			arriveDate = value.getInt(4, 0);
			arriveTime = value.getInt(5, 0);

			if (service == 120) {
				// 列車コード(列車番号)
				if(valueLen >= 8) {
					trainId = value.get(6);
					trainName = value.get(7);
				}
			}
		}else{
			if (valueLen < 4) {
				return;
			}

			departYear = value.getInt(0, 0);
			departTime = value.getInt(1, 0);
			arriveDate = value.getInt(2, 0);
			arriveTime = value.getInt(3, 0);

			if (service == 120) {
				// In previous/next rows the train code is in column 4, the search type in column 5
				// and the name in column 6.
				if(valueLen >= 7) {
					// 列車コード(列車番号)
					searchType = value.getInt(5, 0);
					trainId = value.get(4);
					trainName = value.get(6);
				}
			}
		}

		// A zero date or time skips the Calendar, so a time field of 0 leaves the date null.
		// clear() zeroes the seconds and milliseconds before the date is set from YYYYMMDD and
		// HHMM.
		if (departYear != 0 && departTime != 0) {
			int birthYearValue = departYear;
			int birthTimeValue = departTime;
			int year = birthYearValue / 10000;
			int month = birthYearValue % 10000 / 100 - 1;
			int day = birthYearValue % 100;
			int hour = birthTimeValue / 100;
			int minute = birthTimeValue % 100;

			departDate = Calendar.getInstance();
			departDate.clear();
			departDate.set(year, month, day, hour, minute);
		}

		if (arriveDate != 0 && arriveTime != 0) {
			int birthYearValue = arriveDate;
			int birthTimeValue = arriveTime;
			int year = birthYearValue / 10000;
			int month = birthYearValue % 10000 / 100 - 1;
			int day = birthYearValue % 100;
			int hour = birthTimeValue / 100;
			int minute = birthTimeValue % 100;
			this.arriveDate = Calendar.getInstance();
			this.arriveDate.clear();
			this.arriveDate.set(year, month, day, hour, minute);
		}

		// Computed only for previous/next items that have both dates; otherwise it stays 0.
		if (type != CURRENT && departDate != null && this.arriveDate != null) {
			difference = calculateDifference(date);
		}
	}

	public int getType() {
		return type;
	}

	public int getSearchType() {
		return searchType;
	}

	public String getTrainId() {
		return trainId;
	}

	public String getTrainName() {
		// Tab characters in the name are shown as "〜".
		return trainName != null ? trainName.replaceAll("\\t", "〜"):null;
	}

	public Calendar getDepartDate() {
		return departDate;
	}

	public Calendar getArriveDate() {
		return arriveDate;
	}

	/**
	 * Needs both dates to be set; if either is null, a NullPointerException is thrown.
	 */
	public boolean isSameDepartArriveDate() {
		return departDate.get(Calendar.YEAR) == arriveDate.get(Calendar.YEAR) &&
				departDate.get(Calendar.MONTH) == arriveDate.get(Calendar.MONTH) &&
				departDate.get(Calendar.DAY_OF_MONTH) == arriveDate.get(Calendar.DAY_OF_MONTH);
	}

	public int getDifference() {
		return difference;
	}

	public boolean isValid() {
		return departDate != null && arriveDate != null;
	}


	private int calculateDifference(Calendar date) {
		long departDateMillis;
		long currentDateMillis;
		// A previous item is measured by its arrival and a next item by its departure, each
		// against the reference date. Milliseconds are reduced to whole minutes, truncating toward
		// zero: a departure 90 seconds after the reference gives 1, and one 90 seconds before
		// gives -1.
		if (type == PREVIOUS) {
			departDateMillis = arriveDate.getTimeInMillis();
			currentDateMillis = date.getTimeInMillis();
		} else {
			departDateMillis = departDate.getTimeInMillis();
			currentDateMillis = date.getTimeInMillis();
		}
		return (int)((departDateMillis - currentDateMillis) / 1000 / 60);
	}
}
