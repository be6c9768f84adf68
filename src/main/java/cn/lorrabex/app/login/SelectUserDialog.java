/*
 * Builds a modal dialog that lists paid records from a JSON array. When the user picks a record
 * and confirms, it saves that record's user and book IDs, finishes every activity and starts the
 * Advert screen. The constructor parses each record into a PayBookData and decides whether
 * anything was paid for. It then wires the list to a PayDataAdapter and an OnPayItemClickListener,
 * which share m_paybooklist. After a successful tap the listener leaves exactly one bSelected flag
 * set, stores m_selectedData and asks the adapter to redraw. Show() must be called to place the
 * view in the dialog window.
 */
package cn.lorrabex.app.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrabex.app.Advert;
import cn.lorrabex.app.MainActivity;
import cn.lorrabex.app.R;
import cn.lorrabex.app.application.MainApp;
import cn.lorrabex.app.userdata.BookInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class SelectUserDialog {

    private final Context                    m_context;
    private final Dialog m_Dialog;
    private final View                       m_View;
    private final LayoutInflater             m_thisInflater;
    /**
     * Rows in JSON order. The adapter holds this same list, so adapter position i is list position
     * i + 1 once the header row is counted.
     */
    public        ArrayList<PayBookData>     m_paybooklist;
    /**
     * True only when at least one record was parsed. It gates both the list setup below and the
     * login button.
     */
    private final boolean                    m_hasPay;
    /**
     * Stays null until a row passes the device check in OnPayItemClickListener. The login button
     * refuses to proceed while it is null.
     */
    private       PayBookData                m_selectedData;
    /**
     * Created only when m_hasPay is true. The item listener that uses it is attached in the same
     * branch.
     */
    private       PayDataAdapter m_PayDataAdapter;

    @SuppressLint("InflateParams")
    public SelectUserDialog(Context context, JSONArray payUserInfo) {
        m_context      = context;
        m_Dialog       = new Dialog(context, R.style.DialogTools);
        m_thisInflater = LayoutInflater.from(context);
        m_View         = m_thisInflater.inflate(R.layout.dialog_selectuser, null);

        m_selectedData = null;
        Button btLogin = m_View.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Login needs both a non-empty list and a chosen record; otherwise a toast is
                // shown. The dialog is dismissed in either case.
                if (m_hasPay && (m_selectedData != null)) {
                    // The running MainActivity is looked up in the application's activity map. If
                    // it is not there, nothing is saved or launched, but the dialog still closes
                    // below.
                    MainActivity mainActivity = (MainActivity) MainApp.activities.get("cn.lorrabex.app.MainActivity");
                    if (mainActivity != null) {

                        // The chosen IDs are saved before every activity is finished and Advert is
                        // launched with hasadv 0.
                        MainApp.m_User.setID(m_context, m_selectedData.iuserid);
                        BookInfo.setBookID(m_context, m_selectedData.ibookid);

                        MainApp.getInstance().finishAllActivity();

                        Intent intent = new Intent(MainApp.getInstance(), Advert.class);
                        intent.putExtra("hasadv", 0);
                        m_context.startActivity(intent);

                    }
                }
                else {

                    Toast.makeText(m_context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();

                }

                if (m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }

            }
        });
        Button btCancel = m_View.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                }
            }
        });

        m_paybooklist = new ArrayList<>();
        PayBookData bookdata;
        if (payUserInfo != null) {

            // Each element is itself an array read by position: 1 user ID, 2 book ID, 3 book name,
            // 4 szgradesem, 5 valid-until timestamp, 6 device ID, 7 device count. Index 0 is not
            // read, and missing values fall back to 0 or an empty string.
            for (int i = 0; i < payUserInfo.length(); i++) {
                JSONArray userbook = payUserInfo.optJSONArray(i);

                int    iuserid     = userbook.optInt(1, 0);
                int    ibookid     = userbook.optInt(2, 0);
                String szbookname  = userbook.optString(3, "");
                String szgradesem  = userbook.optString(4, "");
                String szdayofvalid        =  "";
                String tmpdayofvalid        =  userbook.optString(5, "");
                String deviceid        =  userbook.optString(6, "");
                int    dvcount      = userbook.optInt(7, 0);

                // A value in yyyy-MM-dd HH:mm:ss form is cut to its yyyy-MM-dd part. If parsing
                // fails, szdayofvalid stays empty.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date date = simpleDateFormat.parse(tmpdayofvalid);
                    if (date != null) {
                        szdayofvalid = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                bookdata = new PayBookData();
                bookdata.iuserid       = iuserid;
                bookdata.ibookid       = ibookid;
                bookdata.szbookname    = szbookname;
                bookdata.szgradesem    = szgradesem;
                // Falls back to the raw text when the date could not be parsed, so the row shows
                // whatever was received.
                if (TextUtils.isEmpty(szdayofvalid)) {
                    bookdata.szdayofvalid  = tmpdayofvalid;
                }
                else {
                    bookdata.szdayofvalid  = szdayofvalid;
                }
                bookdata.dvcount       = dvcount;
                bookdata.deviceid      = deviceid;

                m_paybooklist.add(bookdata);


            }

        }

        boolean      hasPay  = true;
        // A null or empty input leaves the list empty. The title then states there is nothing to
        // log in with, and the list gets no adapter or listener.
        if (m_paybooklist.size() <= 0) {
            hasPay = false;

            TextView tvTitle = m_View.findViewById(R.id.tvTitle);
            tvTitle.setText("您没有付费记录，无需重新登录。");

        }
        m_hasPay =   hasPay;

        if (m_hasPay) {
            ListView    lvPayBook    = m_View.findViewById(R.id.lvPayBook);
            // The header row cannot be selected and shifts every data row's list position by one;
            // OnPayItemClickListener undoes that shift.
            lvPayBook.addHeaderView( LayoutInflater.from(context).inflate(R.layout.item_paydata_head, null), null, false );
            m_PayDataAdapter    = new PayDataAdapter(m_paybooklist);
            lvPayBook.setAdapter(m_PayDataAdapter);

            lvPayBook.setOnItemClickListener(new OnPayItemClickListener());
        }


    }

    /**
     * Sizes the window to 90% of the stored screen width and 60% of its height, so 1080x1920 gives
     * 972x1152. The back key cannot close the dialog, and nothing is shown if the window is
     * unavailable.
     */
    public void Show() {

        if (m_Dialog != null) {
            if (m_Dialog.getWindow() != null) {

                m_Dialog.getWindow().setContentView(m_View);
                m_Dialog.getWindow().setLayout((int) (MainApp.m_Screenwidth * 0.9),(int)  (MainApp.m_Screenheight * 0.6));
                m_Dialog.setCancelable(false);
                m_Dialog.getWindow().setDimAmount(0.7f);
                m_Dialog.show();

            }
        }

    }

    /**
     * One parsed record plus its selection flag. Its private fields are read and written directly
     * by the enclosing class's code.
     */
    public static class PayBookData {
        private boolean bSelected  = false;
        private int     iuserid    = 0;
        private int     ibookid    = 0;
        private String  szbookname = "";
        private String  szgradesem = "";
        private String  szdayofvalid = "";
        private String  deviceid = "";
        private int     dvcount      = 0;

        private PayBookData() {}
    }

    /**
     * Converts the tapped list position to a data index, enforces the device rule, and makes the
     * tapped row the single checked one.
     */
    public class OnPayItemClickListener implements AdapterView.OnItemClickListener {

        private OnPayItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // the list has a header row, so shift to the data index
            pos--;

            // The header (position 0, which becomes -1) and any position past the end are ignored.
            if ((pos < m_paybooklist.size()) && pos >= 0) {

                // The highlight position is stored before the device check, so it changes even for
                // a row that is then rejected. No redraw is requested in that case.
                m_PayDataAdapter.setSelectedPosition(pos);

                PayBookData bookData = m_paybooklist.get(pos);
                // A record with a device count of 2 or more may be chosen only on the device whose
                // ID it carries. For example, dvcount 1 is accepted on any device. dvcount 2 with
                // a different ID shows a toast and leaves bSelected and m_selectedData unchanged.
                if (bookData.dvcount >=2) {
                    if (!MainApp.m_DeviceID.equals(bookData.deviceid)) {
                        Toast.makeText(m_context, "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Clearing every flag first keeps at most one radio button checked.
                for (int i = 0; i < m_paybooklist.size(); i++) {
                    m_paybooklist.get(i).bSelected   = false;
                }
                bookData.bSelected   = true;
                m_selectedData       = bookData;

                m_PayDataAdapter.notifyDataSetChanged();

            }

        }
    }

    /**
     * Draws rows straight from the shared list and reuses row views through the PayDataViewHolder
     * kept in each view's tag.
     */
    public class PayDataAdapter extends BaseAdapter {

        /**
         * Row drawn with the highlight background; -1 means none. It is kept apart from the
         * bSelected flags, which drive the radio buttons.
         */
        private int selectedPosition = -1;

        public class PayDataViewHolder{
            public RadioButton rbSelect;
            public TextView tvBookName;
            public TextView tvDay;
            public TextView tvGrade;
            public TextView tvUserID;

        }

        private final ArrayList<PayBookData> lstData;

        private PayDataAdapter(ArrayList<PayBookData> datalist) {
            this.lstData = datalist;
        }
        @Override
        public int getCount() {

            return lstData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row index serves as the row ID.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            PayDataViewHolder    viewHolder;
            if (view == null) {
                view = m_thisInflater.inflate(R.layout.item_paydata, viewGroup, false);

                viewHolder            = new PayDataViewHolder();
                viewHolder.rbSelect   = view.findViewById(R.id.rbSelect);
                viewHolder.tvBookName = view.findViewById(R.id.tvBookName);
                viewHolder.tvDay      = view.findViewById(R.id.tvDay);
                viewHolder.tvGrade    = view.findViewById(R.id.tvGrade);
                viewHolder.tvUserID   = view.findViewById(R.id.tvUserID);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (PayDataViewHolder) view.getTag();
            }

            // A reused view still carries the background of the row it showed before, so both
            // branches set it.
            if (this.selectedPosition == i) {
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            }
            else {
                view.setBackgroundResource(0);
            }

            PayBookData payBookData     = lstData.get(i);

            viewHolder.rbSelect.setChecked(payBookData.bSelected);
            // Re-enabled for every row before the device check, since a reused view may have been
            // disabled for another row.
            viewHolder.rbSelect.setEnabled(true);

            // Same device rule as the click listener: the radio button is disabled for rows this
            // device may not pick, though the row still receives taps.
            if (payBookData.dvcount >= 2) {
                if (!MainApp.m_DeviceID.equals(payBookData.deviceid)) {
                    viewHolder.rbSelect.setEnabled(false);
                }
            }

            viewHolder.tvUserID.setText(String.valueOf(payBookData.iuserid));
            viewHolder.tvGrade.setText(payBookData.szgradesem);
            viewHolder.tvDay.setText(payBookData.szdayofvalid);
            viewHolder.tvBookName.setText(payBookData.szbookname);

            return view;
        }

        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
        }
    }
}
