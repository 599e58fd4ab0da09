/*
 * Wraps one payment history Bundle so a list of them can be sorted by pay method, then trade time,
 * then job id, each in descending string order. compareTo reads the three keys from both bundles,
 * treating absent keys as empty strings, and falls back to 0 on any failure.
 */
package com.torvavo.obj;

import android.os.Bundle;
import android.support.annotation.NonNull;

public class PayHistorySort implements Comparable<Object>
{
    Bundle bundle = null;

    public PayHistorySort(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public Bundle getBundle()
    {
        return bundle;
    }

    /**
     * The other value is compared against this one, which reverses the natural order. With
     * TradDateTime "0930" here and "1015" there, "1015".compareTo("0930") is positive, so the
     * later time sorts first. A null bundle here, an argument that is not a PayHistorySort, or a
     * null value makes the method return 0.
     */
    @Override
    public int compareTo(@NonNull Object o)
    {
        try {
            String strJobID = "";
            String strTradDateTime = "";
            String strPayMethod = "";
            int SortIndex = 0;
            if (bundle != null)
            {
                if (bundle.containsKey("JobID")) {strJobID = bundle.getString("JobID");}
                if (bundle.containsKey("TradDateTime")) {strTradDateTime = bundle.getString("TradDateTime");}
                if (bundle.containsKey("PayMethod")) {strPayMethod = bundle.getString("PayMethod");}
                PayHistorySort payHistorySort = (PayHistorySort) o;
                Bundle compareBundle = payHistorySort.getBundle();
                String strCompareJobID = "";
                String strCompareTradDateTime = "";
                String strComparePayMethod = "";
                if (compareBundle.containsKey("JobID")) {strCompareJobID = compareBundle.getString("JobID");}
                if (compareBundle.containsKey("TradDateTime")) {strCompareTradDateTime = compareBundle.getString("TradDateTime");}
                if (compareBundle.containsKey("PayMethod")) {strComparePayMethod = compareBundle.getString("PayMethod");}
                SortIndex = strComparePayMethod.compareTo(strPayMethod);
                if(SortIndex == 0) {SortIndex = strCompareTradDateTime.compareTo(strTradDateTime);}
                if(SortIndex == 0) {SortIndex = strCompareJobID.compareTo(strJobID);}
                return SortIndex;
            }
        }
        catch (Exception e){}
        return 0;
    }
}
