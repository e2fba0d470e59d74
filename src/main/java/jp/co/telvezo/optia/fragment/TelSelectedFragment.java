/*
 * Queries the contacts provider for the phone-number rows of a contact whose id is passed as a
 * string under BUNDLE_KEY_CONTACT_ID, and shows them in a list dialog. The query runs in onAttach,
 * and the resulting cursor is kept in m_cursor and bound to a SimpleCursorAdapter in
 * onCreateDialog. The fragment closes the cursor on detach, and before any new query. fuctory runs
 * the same attach path early so that a caller can use isManyNumber before deciding to show the
 * dialog. The arguments must be set before either path runs.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

/**
 * Lists the phone numbers of one contact; tapping a row is passed to the host activity.
 */
public class TelSelectedFragment extends DialogFragment implements OnItemClickListener {

	// コールバックメソッドを定義したインターフェース
	public interface ICallback {
		public void onListItemClick(View view, String sTag);
	}
	private Cursor m_cursor;
	// コールバックメソッドを保持するインスタンス変数
	private ICallback m_listener = null;
	/**
	 * Paired by index with LIST_TO: the row id goes to the hidden id view and the number goes to
	 * the number view.
	 */
	private static String [] LIST_FROM = {
		BaseColumns._ID,
		Phone.NUMBER
	};
	private static int [] LIST_TO = {
		R.id.address_book_list_row_id,
		R.id.address_book_tel_number
	};	
	public static String BUNDLE_KEY_CONTACT_ID = "contact_id";	
	public static String DIALOG_TAG = "TelSelected";

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof ICallback)) {
			throw(new ClassCastException("listener faild"));
		}
		m_listener = (ICallback) activity;
		
		Bundle args = getArguments();
		ContentResolver contentResolver = activity.getContentResolver();
		// Selects only phone-number data rows that belong to the given contact id. A cursor that
		// fuctory queried before the fragment is shown is closed first.
		if (m_cursor != null) {
			m_cursor.close();
		}
		// No sort order is given, so rows appear in the provider's default order.
		m_cursor = contentResolver.query(Data.CONTENT_URI,null, 
				Data.MIMETYPE+"=? AND "+Data.CONTACT_ID+"=?", 
				new String[]{Phone.CONTENT_ITEM_TYPE,
					args.getString(BUNDLE_KEY_CONTACT_ID)},null);		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.tel_number_dlg, null, false);
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
		builder.setView(view);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		
		ListView tel_listview = (ListView) view.findViewById(R.id.list_tel_number);
		tel_listview.setClickable(true);
		tel_listview.setOnItemClickListener(this);

		SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
				tel_listview.getContext(), R.layout.tel_number_item, m_cursor, LIST_FROM,
				LIST_TO, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		tel_listview.setAdapter(simpleCursorAdapter);		
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the tapped row view, which holds the id and number text views, together with this
		// fragment's tag, so the host can tell which dialog the tap came from.
		m_listener.onListItemClick(view, getTag());
	}
	
	/**
	 * Calls onCreate and onAttach directly so the cursor exists before the fragment is shown; the
	 * real attach later closes this cursor and queries again.
	 */
	public void fuctory(Activity activity){
		onCreate(getArguments());
		onAttach(activity);
	}
	
	public Boolean isManyNumber(){
		// True only for two or more numbers; no cursor or a single row gives false.
		return m_cursor == null ? false : m_cursor.getCount() > 1 ? true : false;
	}

	@Override
	public void onDetach() {
		if (m_cursor != null) {
			// Frees the query when the fragment leaves its activity; any later use needs a new
			// attach or fuctory call.
			m_cursor.close();
		}
		super.onDetach();
	}

}
