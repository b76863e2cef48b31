/*
 * Shows a date-picker dialog. The initial "yyyy-MM-dd" string is split with substringAt to preset
 * the picker. Every picker change is reformatted into selectedDate and shown as the dialog title,
 * and confirming writes selectedDate into the given TextView. When isSendRequest is true,
 * confirming also sends an EditUserRequest with that date. It then casts the activity to
 * UserSettingActivity to show its loading dialog, so only that activity can pass true.
 */
package cn.talvizo.psychology.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.UserSettingActivity;
import cn.talvizo.psychology.network.request.EditUserRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickDialogUtil implements DatePicker.OnDateChangedListener {
	private Activity activity;
	private DatePicker datePicker;
	private AlertDialog dialog;
	private String initialDate;
	private String selectedDate;

	public DatePickDialogUtil(Activity activity, String initialDate) {
		this.activity = activity;
		this.initialDate = initialDate;
	}

	/**
	 * 将指定的字符串（格式：yyyy-MM-dd）解析为calendar对象
	 */
	private Calendar parseDateToCalendar(String dateStr) {

		String regex = "-"; // 分隔符
		String first = "index"; // index 或其他值（使用 lastIndexOf）
		String second = "front"; // front or back
		Calendar calendar = null;
		// Example: "2001-07-15" gives year "2001" and the rest "07-15", which splits into month
		// "07" and day "15". The calendar is set to 2001, month 6, day 15, because Calendar months
		// start at 0. A string lacking either separator leaves an empty part, and Integer.valueOf
		// then throws NumberFormatException.
		String year = substringAt(dateStr, regex, first, second).trim();
		String date = substringAt(dateStr, regex, first, "back");
		String month = substringAt(date, regex, first, second).trim();
		String day = substringAt(date, regex, first, "back").trim();
		calendar = Calendar.getInstance();
		calendar.set(Integer.valueOf(year), Integer.valueOf(month) - 1,
				Integer.valueOf(day));
		return calendar;
	}

	// 获取对应位置的字符串
	public static String substringAt(String oldStr, String regex, String first,
			String second) {
		String result = null;
		int temp =0;
		// "index" searches from the left and any other value uses lastIndexOf. "front" keeps the
		// text before the separator, anything else the text after it, and a missing separator
		// gives "".
		if (first.equalsIgnoreCase("index"))
			 temp = oldStr.indexOf(regex);
		else
			 temp = oldStr.lastIndexOf(regex);
		if (second.equalsIgnoreCase("front"))
			if (temp != -1)
				result = oldStr.substring(0, temp);
			else
				result = "";
		else
			if (temp != -1)
				result = oldStr.substring(temp + 1, oldStr.length());
			else
				result = "";
		return result;
	}

	public AlertDialog showDatePickerDialog(final TextView textView,
			final boolean isSendRequest) {
		LinearLayout dateLayout = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.date_picker, null);// 获取自定义布局文件date_picker.xml
		datePicker = (DatePicker) dateLayout.findViewById(R.id.date);// 获取日期选择器对象
		datePicker.setCalendarViewShown(false);
		initDatePicker(datePicker);
		dialog = new AlertDialog.Builder(activity).setTitle(initialDate)
				.setView(dateLayout).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						textView.setText(selectedDate);
						if (isSendRequest) {
							EditUserRequest request = new EditUserRequest();
							request.birthday = selectedDate;
							request.request();
							((UserSettingActivity) activity).showLoadingDialog();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
		// Called after show because onDateChanged sets the title on dialog, which is assigned only
		// now. It reads the date from the picker, so the zero arguments are ignored, and
		// selectedDate is filled before the user changes anything.
		onDateChanged(datePicker, 0, 0, 0);
		return dialog;
	}

	public void initDatePicker(DatePicker datePicker) {
		Calendar calendar = Calendar.getInstance();

		// 未设置日期时，以当前日期生成标题
		if (initialDate == null || "".equals(initialDate)) {// 比较字符串不能用==
			// Only the title is built here; the picker starts at today's date from the same
			// calendar.
			initialDate = calendar.get(Calendar.YEAR) + "年"
					+ calendar.get(Calendar.MONTH) + "月"
					+ calendar.get(Calendar.DAY_OF_MONTH) + "日 ";
		} else {
			calendar = parseDateToCalendar(initialDate);
		}
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				this);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// 因为系统的月份是从0-11的，显示到界面要处理一下
		Calendar calendar = Calendar.getInstance();
		// The picker's month 6 prints as "07" because SimpleDateFormat shows months from 1, giving
		// "2001-07-15".
		calendar.set(view.getYear(), view.getMonth(),
				view.getDayOfMonth());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		selectedDate = format.format(calendar.getTime());
		dialog.setTitle(selectedDate);
	}
}
