/*
 * Shows a dialog listing device contacts that have a phone number. The list is built by joining
 * the Contacts table with phone-number Data rows on contact ID into an in-memory MatrixCursor. A
 * SimpleCursorAdapter maps each joined row to the list item layout. A tap on a row passes that
 * row's view and this fragment's tag to the host activity through ICallback. The queries run once
 * when the dialog is created, and an analytics event is sent each time the dialog is shown.
 */
package jp.co.telvezo.optia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.model.CursorJoinerWithIntKey;
import jp.co.telvezo.optia.widget.CustomAlertDialogBuilder;

/**
 * 電話帳ダイアログ
 *
 */
public class AddressBookFragment extends DialogFragment implements
		AdapterView.OnItemClickListener, DialogInterface.OnShowListener {

	public static final String DLG_TAG = "address_book";

	/**
	 * Column names of the joined cursor; each maps by position to the view ID at the same index in
	 * LIST_TO, and "_id" is the column the cursor adapter requires.
	 */
	private static String []LIST_FROM = {
		"_id", "raw_contact_id", "data1", "display_name"
	};
	private static int []LIST_TO = {
		R.id.address_book_list_row_id,
		R.id.address_book_list_contact_id,
		R.id.address_book_tel_number,
		R.id.address_book_name
	};

	/**
	 * Contacts projection; index 0 is the ID the joiner compares.
	 */
	private static String []CURSOR_DATA_FROM = {
		"_id", Contacts.DISPLAY_NAME, 
	};
	/**
	 * Index 0 is the join key on the phone-data side.
	 */
	private static String []CURSOR_TEL_NUMBER_FROM = {
		Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1,
	};
	
	/**
	 * Key columns handed to the joiner; each names the contact ID in its own cursor.
	 */
	private static String []MATRIX_CURSOR_DATA_KEY = {"_id"};
	private static String []MATRIX_CURSOR_TEL_KEY = {Data.CONTACT_ID};

	public AddressBookFragment() {
		super();
	}

	private ICallback m_listener = null;

	public interface ICallback {
		public void onListItemClick(View view, String tag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without ICallback the attach fails, so m_listener is set whenever onItemClick can run.
		if (activity instanceof ICallback) {
			// リスト項目のクリックを親のActivityに通知
			m_listener = (ICallback) activity;
		} else {
			throw new ClassCastException("listener faild");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = getActivity().getLayoutInflater().inflate(R.layout.address_book_dlg, null, false);
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
		builder.setView(view);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();

		// Both contact queries run here on the calling thread, before the list is wired up.
		Cursor c = getCursor();

		ListView l = (ListView)view.findViewById(android.R.id.list);

		l.setClickable(true);
		l.setOnItemClickListener(this);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(l.getContext(),
				R.layout.address_book_item,
				c,
				LIST_FROM,
				LIST_TO,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		l.setAdapter(adapter);
		
		if(c.getCount() > 0)
			view.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		else
			view.findViewById(android.R.id.empty).setVisibility(View.GONE);
		l.setEmptyView(view.findViewById(android.R.id.empty));

		dialog.setOnShowListener(this);
		return dialog;
	}

	// 連絡先と電話番号を連絡先IDで結合したカーソルを作成する
	private Cursor getCursor() {
		
		ContentResolver cr = getActivity().getContentResolver();
		
		MatrixCursor mc = new MatrixCursor (LIST_FROM);
		
		// Both queries are sorted by contact ID, so the two cursors are ordered by the same key
		// the joiner compares.
		Cursor cData = cr.query(
				Contacts.CONTENT_URI,
				CURSOR_DATA_FROM,
				null,
				null,
				Contacts._ID);
		// Only phone-number rows with a non-empty number are selected, so a contact without a
		// number produces no joined row.
		Cursor cTel = cr.query(Data.CONTENT_URI,
				CURSOR_TEL_NUMBER_FROM,
				Data.MIMETYPE + "=\"" + Phone.CONTENT_ITEM_TYPE + "\" AND " + Phone.NUMBER + " != \"\"",
				null,
				Data.CONTACT_ID);
		
		// If either query returns null or no rows, an empty cursor is returned and no join is
		// done. The rows are copied into mc, so both query cursors are closed before it returns.
		if(cData == null ||
				cTel == null ||
				cData.getCount() == 0 ||
				cTel.getCount() == 0) {
			if(cData != null)
				cData.close();
			if(cTel != null)
				cTel.close();
			return mc;
		}

		CursorJoinerWithIntKey joiner = new CursorJoinerWithIntKey(
				cData,
				MATRIX_CURSOR_DATA_KEY,
				cTel,
				MATRIX_CURSOR_TEL_KEY);
		
		// Only BOTH results add a row; any other result adds nothing.
		for (CursorJoinerWithIntKey.Result joinerResult : joiner) {
			switch(joinerResult) {
				case BOTH:
					Cursor cdata = joiner.getLeftCursor();
					Cursor ctel = joiner.getRightCursor();
					
					// Indexes follow CURSOR_DATA_FROM and CURSOR_TEL_NUMBER_FROM. The
					// "raw_contact_id" column holds Data.CONTACT_ID, which TelSelectedFragment reads.
					String []row = {
							/*[0]Column_ID*/		String.valueOf(cdata.getInt(0)),
							/*[1]Contact_ID*/		String.valueOf(ctel.getInt(0)),
							/*[2]Telephone_Number*/	ctel.getString(2),
							/*[3]Display_Name*/		ctel.getString(1)
					};
					mc.addRow(row);
					break;
			}
		}
		cData.close();
		cTel.close();
		return mc;
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		// Sends the clicked row's view together with this fragment's tag.
		m_listener.onListItemClick(v, getTag());
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// Runs on every display of the dialog.
		GoogleAnalytics.sendViewAndEvent(getActivity(), "AddressBookDlg", "AddressBookDlg");
	}
}
