package jp.co.draralor.libs.norikae;

import java.util.ArrayList;
import java.util.Calendar;

public class OperationDetails {

	public final static int SUCCESS = 0;

	private String title;
	private String details;
	private String type;
	private String line;
	private String copyright;

	private Calendar datetime;
	private boolean detour = false;
	private int resultCode = -1;
	private ArrayList<String> mChoices;

	static OperationDetails parse(String res) {

		String operationDetails = "";
		String[] lines = res.split("\n");

		int resultCode = -1;
		try {
			// A trailing ",x" marker is dropped before parsing; an unparsable code stays -1 and so
			// fails the check below.
			String code = lines[0].replace(",x", "");
			resultCode = Integer.parseInt(code);
		} catch (Exception ignore) {
		}

		int linesCount = lines.length;
		// 結果コードが正でなければ失敗
		if(resultCode <= 0) {
			return null;
		}

		int newLine = 2; // 行カウント用
		String[] value = lines[newLine].split(",");
		int valueLen = value.length;

		// 複数路線の時
		if(valueLen == 3 /*3列しかない場合*/) {
			int choiceLen;
			try {
				choiceLen = Integer.parseInt(value[0]);
			} catch(Exception e) {
				return null;
			}
			int lineLen = choiceLen + 4;
			if(linesCount < lineLen) {
				return null;
			}
			ArrayList<String> choices = new ArrayList<>();

			for(newLine = 4; newLine < lineLen /*リストの範囲分*/; newLine++) {
				String[] choice = lines[newLine].split(",");
				choices.add(choice[1] + "::" + choice[0]);
			}

			//　路線選択以外のデータを使わないのでここで返す
			OperationDetails stations = new OperationDetails();
			// Only this kind of result has a non-null choice list, and its result code stays -1.
			stations.mChoices = choices;

			return stations;
		}

		// normal
		String date, time, title, detail, type, line;
		boolean detour;
		try {
			date = value[0];
			time = value[1];
			detour = value[2].equals("1");
			title = value[3];
			detail = value[4];
			type = value[5];
			line = value[6];
		} catch (Exception e) {
			return null;
		}

		try {
			// 著作権表記を抜き取る
			String[] copyright = lines[4].split(" ");
			operationDetails = copyright[0] + " " + copyright[1] + "\n" + copyright[2];
		} catch (Exception ignore) {
		}

		if (date == null || time == null || title == null || detail == null) {
			return null;
		}

		OperationDetails operationDetail = new OperationDetails();
		Calendar calendar = Calendar.getInstance();

		try {
			int birthyear = Integer.parseInt(date);
			int birthtime = Integer.parseInt(time);
			// date is YYYYMMDD and time is HHMM, so 930 gives hour 9 and minute 30. The month is
			// reduced by one for Calendar's zero-based months. Seconds keep the current time's
			// values because the calendar is not cleared.
			calendar.set(birthyear / 10000, birthyear % 10000 / 100 - 1,
					birthyear % 100, birthtime / 100, birthtime % 100);
		} catch (Exception e) {
			return null;
		}

		operationDetail.resultCode = SUCCESS;
		operationDetail.datetime = calendar;
		operationDetail.detour = detour;
		operationDetail.title = title;
		operationDetail.details = detail;
		operationDetail.type = type;
		operationDetail.line = line;
		operationDetail.copyright = operationDetails;
		return operationDetail;
	}

	public int getResultCode() {
		return resultCode;
	}

	public ArrayList<String> getChoices(){
		return mChoices;
	}

	public Calendar getDatetime() {
		return datetime;
	}

	public boolean hasDetour() {
		return detour;
	}

	public String getTitle() {
		return title;
	}

	public String getDetails() {
		return details;
	}

	public String getType() {
		return type;
	}

	public String getLine() {
		return line;
	}

	public String getCopyright() {
		return copyright;
	}

}
