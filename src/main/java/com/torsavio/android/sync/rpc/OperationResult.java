/*
 * Carries a code, a data object and a map of extras across process boundaries as a Parcelable. The
 * private Parcel constructor must read the fields in exactly the order writeToParcel writes them:
 * int, then value, then map.
 */
package com.torsavio.android.sync.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The outcome of an operation of the sync service. Codes: 0 ok, 1 not completed, 2 cancelled,
 * 3 failed (the data then holds the error code).
 */
public class OperationResult implements Parcelable {

    public static final Parcelable.Creator<OperationResult> CREATOR =
        new Parcelable.Creator<OperationResult>() {

            public OperationResult createFromParcel(Parcel in) {
                return new OperationResult(in);
            }

            public OperationResult[] newArray(int size) {
                return new OperationResult[size];
            }
        };

    private int fCode;
    private Object fData;
    private Map<String, Object> fExtras;

    /**
     * A new result has code 0 and null data and extras.
     */
    public OperationResult() {
    }

    @SuppressWarnings("unchecked")
    private OperationResult(Parcel in) {
        // The class's own loader resolves any Parcelable or Serializable values inside data and
        // extras.
        ClassLoader loader = OperationResult.class.getClassLoader();
        fCode = in.readInt();
        fData = in.readValue(loader);
        fExtras = in.readHashMap(loader);
    }

    public int getCode() {
        return fCode;
    }

    public void setCode(int code) {
        fCode = code;
    }

    public Object getData() {
        return fData;
    }

    public void setData(Object data) {
        fData = data;
    }

    public Map<String, Object> getExtras() {
        return fExtras;
    }

    public void setExtras(Map<String, Object> extras) {
        fExtras = extras;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(fCode);
        // writeValue accepts only types Parcel knows, so data of any other type makes writing fail
        // with a RuntimeException.
        out.writeValue(fData);
        out.writeMap(fExtras);
    }
}
