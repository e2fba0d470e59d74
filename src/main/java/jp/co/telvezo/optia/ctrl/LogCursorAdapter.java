/*
 * Turns rows of a chat-log cursor into list items, styled by sender and log type. newView inflates
 * the item layout and stores its child views in a ViewHolder set as the view's tag. bindView then
 * reads that holder and fixed cursor columns to set padding, colors and text. The adapter starts
 * with no cursor and shows nothing until one is supplied.
 */
package jp.co.telvezo.optia.ctrl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.model.ChatLogProvider;

public class LogCursorAdapter extends ResourceCursorAdapter {
	private static final ChatLogProvider.Contract CHAT_LOG =
		ChatLogProvider.Contract.CHAT_LOG;

	/**
	 * Columns are read by position, so these indices must match the order of the cursor's
	 * projection. Indices 0 and 2 are never read here.
	 */
	private static final int
		COLUMN_DATETIME = 1,
		COLUMN_IS_OWN = 3,
		COLUMN_NICKNAME = 4,
		COLUMN_LOGTYPE = 5,
		COLUMN_LOG = 6;

	/**
	 * The null cursor leaves the list empty. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter
	 * listen for content changes on whatever cursor it is later given.
	 */
	public LogCursorAdapter(Context c) {
		super(c, R.layout.chat_log_item, null, FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so items cannot be selected or clicked.
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		ViewHolder holder = new ViewHolder();

		// These lookups run once per inflated view. Later binds of a recycled view fetch them from
		// the tag instead of searching the hierarchy again.
		holder.layoutOwnPadding = (LinearLayout) view.findViewById(R.id.layout_own_padding);
		holder.layoutOppPadding = (LinearLayout) view.findViewById(R.id.layout_opp_padding);
		holder.layoutInfo = (LinearLayout) view.findViewById(R.id.layout_chat_log_info);
		holder.layoutMsg = (LinearLayout) view.findViewById(R.id.layout_chat_log_message);
		holder.textTime = (TextView) view.findViewById(R.id.text_datetime);
		holder.textNickname = (TextView) view.findViewById(R.id.text_nickname);
		holder.textLog = (TextView) view.findViewById(R.id.text_chat_log);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Resources res = context.getResources();
		ViewHolder holder = (ViewHolder) view.getTag();
		int logType = cursor.getInt(COLUMN_LOGTYPE);
		// Only the value 1 counts as own. Any other value, such as 0, is treated as the other
		// party's entry.
		boolean isOwn = cursor.getInt(COLUMN_IS_OWN) == 1;
		String logNickname = cursor.getString(COLUMN_NICKNAME);
		String logDatetime = cursor.getString(COLUMN_DATETIME);
		String log = cursor.getString(COLUMN_LOG);

		// Views are recycled, so both branches set both padding layouts. This leaves exactly one
		// visible and clears state left by a previous row.
		if (isOwn) {
			holder.layoutOwnPadding.setVisibility(View.VISIBLE);
			holder.layoutOppPadding.setVisibility(View.GONE);
		} else {
			holder.layoutOwnPadding.setVisibility(View.GONE);
			holder.layoutOppPadding.setVisibility(View.VISIBLE);
		}

		// log type 1: question, 2: answer, otherwise a plain chat message
		if (logType == 1) {
			holder.layoutInfo.setBackgroundResource(R.color.chatlog_question_info_bg);
			holder.layoutMsg.setBackgroundResource(R.color.chatlog_question_msg_bg);
			holder.textNickname.setTextColor(res.getColor(R.color.chatlog_question_info));
			holder.textTime.setTextColor(res.getColor(R.color.chatlog_question_info));
			holder.textLog.setTextColor(res.getColor(R.color.chatlog_question_msg));
		} else if (logType == 2) {
			holder.layoutInfo.setBackgroundResource(R.color.chatlog_answer_info_bg);
			holder.layoutMsg.setBackgroundResource(R.color.chatlog_answer_msg_bg);
			holder.textNickname.setTextColor(res.getColor(R.color.chatlog_answer_info));
			holder.textTime.setTextColor(res.getColor(R.color.chatlog_answer_info));
			holder.textLog.setTextColor(res.getColor(R.color.chatlog_answer_msg));
		} else if (isOwn) {
			// The own palette is used only when the type is neither 1 nor 2. An own entry of type
			// 2 still gets the answer colors.
			holder.layoutInfo.setBackgroundResource(R.color.chatlog_own_info_bg);
			holder.layoutMsg.setBackgroundResource(R.color.chatlog_own_msg_bg);
			holder.textNickname.setTextColor(res.getColor(R.color.chatlog_own_info));
			holder.textTime.setTextColor(res.getColor(R.color.chatlog_own_info));
			holder.textLog.setTextColor(res.getColor(R.color.chatlog_own_msg));
		} else {
			holder.layoutInfo.setBackgroundResource(R.color.chatlog_opp_info_bg);
			holder.layoutMsg.setBackgroundResource(R.color.chatlog_opp_msg_bg);
			holder.textNickname.setTextColor(res.getColor(R.color.chatlog_opp_info));
			holder.textTime.setTextColor(res.getColor(R.color.chatlog_opp_info));
			holder.textLog.setTextColor(res.getColor(R.color.chatlog_opp_msg));
		}

		holder.textNickname.setText(logNickname);
		try {
			// The stored string is parsed with the shared file format and shown as 24-hour time,
			// so an entry logged at 14:05 displays "14:05". If parsing fails, the time view is not
			// set.
			Date date = TerminalUtil.FILE_DATETIME_FORMAT.parse(logDatetime);
			String logTime = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
			holder.textTime.setText(logTime);
		} catch (ParseException e) {
		}
		holder.textLog.setText(log);
	}

	/**
	 * Holds the child views found in newView, so bindView can style them without further lookups.
	 */
	private class ViewHolder {
		private LinearLayout layoutOwnPadding;
		private LinearLayout layoutOppPadding;
		private LinearLayout layoutInfo;
		private LinearLayout layoutMsg;
		private TextView textTime;
		private TextView textNickname;
		private TextView textLog;
	}
}
