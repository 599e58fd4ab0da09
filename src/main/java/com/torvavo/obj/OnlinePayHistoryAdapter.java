/*
 * Fills each row of an online payment history list from a Bundle of string fields. For rows that
 * can be refunded, it also shows a button that asks for confirmation and then queues a refund
 * request. getView reuses recycled rows and colours them for night or day mode. It then reads each
 * known key with an empty-string default and hides any field whose value is empty. The refund
 * block at the end of getView sets the button's visibility last. On confirmation the request line
 * is written into the shared Tcpservice.sendstring, MainView.handler is told to send it, and the
 * hosting activity is closed.
 */
package com.torvavo.obj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.torvavo.apk.BaseActivity;
import com.torvavo.apk.R;
import com.torvavo.apk.Tcpservice;
import com.torvavo.apk.activity.MainView;
import com.torvavo.helper.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter over a caller-owned list of Bundles; the same list is handed to ArrayAdapter and also
 * kept here, so getCount and getView index it directly.
 */
public class OnlinePayHistoryAdapter extends ArrayAdapter<Bundle>
{
    private LayoutInflater inflater = null;
    List<Bundle> list = null;
    /**
     * Kept as BaseActivity rather than a plain Context so getView can read its text colour fields
     * and can finish it after a refund request.
     */
    BaseActivity context = null;

    public OnlinePayHistoryAdapter(BaseActivity context, List<Bundle>list)
    {
        super(context, R.layout.onlinepay_itemlayout, list);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;
    }

    /**
     * Reads the size from the kept list rather than from ArrayAdapter's own count.
     */
    public int getCount()
    {
        return list.size();
    }

    /**
     * Row ids are just positions, so an id follows the position and not the payment it shows.
     */
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View OnlinePayAdapter_LinearLayout;
        // A row is inflated only when there is nothing to recycle; its inner layout is stored as
        // the tag so a recycled row can find it again.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.onlinepay_itemlayout, null);

            OnlinePayAdapter_LinearLayout = convertView.findViewById(R.id.OnlinePayAdapter_LinearLayout);
            convertView.setTag(OnlinePayAdapter_LinearLayout);
        }
        else
        {
            OnlinePayAdapter_LinearLayout = (View)convertView.getTag();
        }

        // The child views are still looked up on every call, because only the container is cached
        // in the tag.
        final TextView txtPayItemAddress = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayItemAddress);
        final TextView txtPayItemDateTime = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayItemDateTime);
        final TextView txtPayItemStatus = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayItemStatus);
        final TextView txtPayItemAmount = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayItemAmount);
        final TextView txtPayitemRefundTime = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayitemRefundTime);
        final TextView txtPayitemRefundAmount = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayitemRefundAmount);
        final TextView txtPayItemLastFour = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayItemLastFour);
        final TextView txtPayItemPayMethod = (TextView) OnlinePayAdapter_LinearLayout.findViewById(R.id.txtPayItemPayMethod);
        final Button btnPayItemRefund = (Button) OnlinePayAdapter_LinearLayout.findViewById(R.id.btnPayItemRefund);

        // Night mode gives every field the activity's light gray and the pay method a brighter
        // green, while day mode uses black and a darker green; the status colour set here is
        // replaced with red whenever a status is shown.
        if (Helper.isNightMode()) {
            btnPayItemRefund.setBackgroundResource(R.drawable.view_dark);
            btnPayItemRefund.setTextColor(context.text_Light_Gray);
            txtPayItemAddress.setTextColor(context.text_Light_Gray);
            txtPayItemDateTime.setTextColor(context.text_Light_Gray);
            txtPayItemStatus.setTextColor(context.text_Light_Gray);
            txtPayItemAmount.setTextColor(context.text_Light_Gray);
            txtPayitemRefundTime.setTextColor(context.text_Light_Gray);
            txtPayitemRefundAmount.setTextColor(context.text_Light_Gray);
            txtPayItemLastFour.setTextColor(context.text_Light_Gray);
            txtPayItemPayMethod.setTextColor(Color.argb(255, 0, 218, 0));
        }
        else
        {
            btnPayItemRefund.setBackgroundResource(R.drawable.view_light);
            btnPayItemRefund.setTextColor(context.text_Black);
            txtPayItemAddress.setTextColor(context.text_Black);
            txtPayItemDateTime.setTextColor(context.text_Black);
            txtPayItemStatus.setTextColor(context.text_Black);
            txtPayItemAmount.setTextColor(context.text_Black);
            txtPayitemRefundTime.setTextColor(context.text_Black);
            txtPayitemRefundAmount.setTextColor(context.text_Black);
            txtPayItemLastFour.setTextColor(context.text_Black);
            txtPayItemPayMethod.setTextColor(Color.argb(255, 0, 128, 0));
        }

        // Each absent key leaves an empty string, which the checks below treat as a signal to hide
        // that field.
        final Bundle itemBundle = list.get(position);
        String strTradDateTime = "";
        String strAddress = "";
        String strStatus = "";
        String strAmount = "";
        String strRefundTime = "";
        String strRefundAmount = "";
        String strLastFour = "";
        String strPayMethod = "";
        String strRefundCode = "";

        if (itemBundle.containsKey("TradDateTime")) {strTradDateTime = itemBundle.getString("TradDateTime");}
        if (itemBundle.containsKey("Address")) {strAddress = itemBundle.getString("Address");}
        if (itemBundle.containsKey("Status")) {strStatus = itemBundle.getString("Status");}
        // The currency suffix 元 is added only once: "150" becomes "150元", while "150元" is left as
        // it is.
        if (itemBundle.containsKey("Amount")) {
            strAmount = itemBundle.getString("Amount");
            if(!strAmount.endsWith("元")){strAmount = strAmount + "元";}
        }
        if (itemBundle.containsKey("LastFour")) {strLastFour = itemBundle.getString("LastFour");}
        if (itemBundle.containsKey("RefundTime")) {strRefundTime = itemBundle.getString("RefundTime");}
        if (itemBundle.containsKey("RefundAmount")) {strRefundAmount = itemBundle.getString("RefundAmount");}
        if (itemBundle.containsKey("PayMethod")) {strPayMethod = itemBundle.getString("PayMethod");}
        if (itemBundle.containsKey("RefundCode")) {strRefundCode = itemBundle.getString("RefundCode");}

        // Each text field is shown with its label prefix when it has a value, and is cleared and
        // set to GONE when empty so a recycled row does not keep old text.
        if(strTradDateTime.equals("") == false){txtPayItemDateTime.setText("交易時間:" + strTradDateTime);txtPayItemDateTime.setVisibility(View.VISIBLE);} else {txtPayItemDateTime.setText("");txtPayItemDateTime.setVisibility(View.GONE);}
        if(strAddress.equals("") == false){
            txtPayItemAddress.setText("上車地點:" + strAddress);
            txtPayItemAddress.setMaxLines(2);
            txtPayItemAddress.setVisibility(View.VISIBLE);
        } else {
            txtPayItemAddress.setText("");
            txtPayItemAddress.setVisibility(View.GONE);
        }
        // Only the codes S (transaction succeeded) and R (refund succeeded) produce a status text;
        // any other non-empty code hides it like an empty one. For every code other than S this
        // block ends with the button hidden. The refund block below sets the button's visibility
        // again in both of its branches, so that block decides the final state.
        if(strStatus.equals("") == false){
            if(strStatus.equals("S")) {
                txtPayItemStatus.setText("交易成功");
                txtPayItemStatus.setTextColor(context.text_Red);
                txtPayItemStatus.setVisibility(View.VISIBLE);
                btnPayItemRefund.setVisibility(View.VISIBLE);
            }
            else {
                if (strStatus.equals("R")) {
                    txtPayItemStatus.setText("退款成功");
                    txtPayItemStatus.setTextColor(context.text_Red);
                    txtPayItemStatus.setVisibility(View.VISIBLE);
                    btnPayItemRefund.setVisibility(View.VISIBLE);
                } else {
                    txtPayItemStatus.setText("");
                    txtPayItemStatus.setVisibility(View.GONE);
                }
                btnPayItemRefund.setVisibility(View.GONE);
            }
        }
        else {
            txtPayItemStatus.setText("");
            txtPayItemStatus.setVisibility(View.GONE);
        }
        if(strAmount.equals("") == false){txtPayItemAmount.setText("金額:" + strAmount);txtPayItemAmount.setVisibility(View.VISIBLE);} else {txtPayItemAmount.setText("");txtPayItemAmount.setVisibility(View.GONE);}
        if(strLastFour.equals("") == false){txtPayItemLastFour.setText("末四碼:" + strLastFour);txtPayItemLastFour.setVisibility(View.VISIBLE);} else {txtPayItemLastFour.setText("");txtPayItemLastFour.setVisibility(View.GONE);}
        // The pay method text is set even when empty, and its visibility is never changed here.
        txtPayItemPayMethod.setText(strPayMethod);

        // A row gets no button when a refund amount or refund time is known, or when no refund
        // code exists. In that case the refund details are shown with their labels, even if one of
        // them is empty. Only a row with a refund code and neither refund value gets the button.
        // Example: RefundCode "X9" with no RefundTime or RefundAmount takes the else branch.
        if(!strRefundAmount.equals("") || !strRefundTime.equals("") || strRefundCode.equals(""))
        {
            txtPayitemRefundTime.setText("退款時間:" + strRefundTime);
            txtPayitemRefundAmount.setText("退款金額:" + strRefundAmount);
            txtPayitemRefundTime.setVisibility(View.VISIBLE);
            txtPayitemRefundAmount.setVisibility(View.VISIBLE);
            btnPayItemRefund.setVisibility(View.GONE);
        }
        else
        {
            // An alpha of 160 out of 255 makes the button background partly transparent.
            btnPayItemRefund.getBackground().setAlpha(160);
            btnPayItemRefund.setVisibility(View.VISIBLE);
            // The listener is reattached on every bind, so a recycled row always acts on the
            // bundle of its current position.
            btnPayItemRefund.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click does nothing without JobID, Amount and RefundCode. The values are
                    // read again from the bundle, so Amount is sent without the 元 suffix added for
                    // display. PayMethod is not required; if it is absent, Bundle.getString
                    // returns null and the concatenation writes the text null.
                    if (itemBundle.containsKey("JobID") && itemBundle.containsKey("Amount") && itemBundle.containsKey("RefundCode"))
                    {
                        final String strJobID = itemBundle.getString("JobID");
                        final String strAmount = itemBundle.getString("Amount");
                        final String strRefundCode = itemBundle.getString("RefundCode");
                        final String strPayMethod = itemBundle.getString("PayMethod");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("準備退款");
                        builder.setMessage("確定要退款?");
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // With no MainView handler the confirmation does nothing and the
                                // activity stays open.
                                if (MainView.handler != null)
                                {
                                    // Build the "BR" refund request line and let the main view send it.
                                    Date dateNow = new Date();
                                    // Up to the BR marker, fields are joined with no separators,
                                    // taking the Tcpservice values as they stand. The date
                                    // (ddMMyy) and time (HHmmss) come from one Date object, so
                                    // they cannot fall on different seconds.
                                    String sendstring = Tcpservice.IMEI;
                                    sendstring += Tcpservice.GPSIndex;
                                    sendstring += Tcpservice.GPSvalid;
                                    sendstring += new SimpleDateFormat("ddMMyy").format(dateNow);
                                    sendstring += new SimpleDateFormat("HHmmss").format(dateNow);
                                    sendstring += Tcpservice.Lat;
                                    sendstring += Tcpservice.Lon;
                                    sendstring += Tcpservice.GPSHorn;
                                    sendstring += Tcpservice.GPSSpeed;
                                    // rcode is the last digit of the two-digit seconds: at
                                    // 12:34:57 "57" gives "7". The same digit is written three
                                    // times, around TaxiNow and the BR marker.
                                    String rcode = new SimpleDateFormat("ss").format(dateNow).substring(1);
                                    sendstring += rcode;
                                    sendstring += Tcpservice.TaxiNow;
                                    sendstring += rcode;
                                    sendstring += "BR";
                                    sendstring += rcode;
                                    // After the marker come the job id, then amount, refund code
                                    // and pay method, each preceded by '!'. For example, JobID
                                    // A12, Amount 150, RefundCode X9 and PayMethod Card give
                                    // "A12!150!X9!Card".
                                    sendstring += strJobID;
                                    sendstring += "!" + strAmount;
                                    sendstring += "!" + strRefundCode;
                                    sendstring += "!" + strPayMethod;
                                    // The line ends in CR LF and travels through the static
                                    // Tcpservice.sendstring, while the handler only gets message
                                    // 8, so the string must be set before the message is posted.
                                    Tcpservice.sendstring = sendstring + "\r\n";
                                    MainView.handler.sendEmptyMessage(8);
                                    context.finish();
                                }
                            }
                        });
                        // A null listener still dismisses the dialog and leaves the row unchanged.
                        builder.setNegativeButton("返回", null);
                        builder.show();
                    }


                }
            });
            // The refund labels are cleared and hidden so a recycled row that showed refund
            // details does not keep them.
            txtPayitemRefundTime.setText("");
            txtPayitemRefundAmount.setText("");
            txtPayitemRefundTime.setVisibility(View.GONE);
            txtPayitemRefundAmount.setVisibility(View.GONE);
        }

        return convertView;
    }
}
