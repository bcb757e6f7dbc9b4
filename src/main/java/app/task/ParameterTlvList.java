/*
 * Keeps an ordered list of parameter TLVs in which a TLV equal to one already present replaces it
 * in place instead of being appended. The type tag is set at construction, but every switch branch
 * in the constructor and in addTlv does the same work, so the tag does not change behaviour. Which
 * TLVs count as equal is decided by UwbParameterTLV.equals.
 */
package app.task;

import com.ralvelor.uwb.UwbParameterTLV;

import java.util.ArrayList;

public final class ParameterTlvList {
    /**
     * The list is public, so outside code can change it directly without going through addTlv's
     * replace rule.
     */
    public final ArrayList tlvs;
    public final int type;

    public ParameterTlvList(int type) {
        this.type = type;
        // Every case creates an empty list, so tlvs is non-null whatever type is passed, including
        // unknown values.
        switch (this.type) {
            case 1:
                tlvs = new ArrayList();
                return;
            case 2:
                tlvs = new ArrayList();
                return;
            case 3:
                tlvs = new ArrayList();
                break;
            default:
                tlvs = new ArrayList();
                break;
        }
        return;
    }

    /**
     * Upserts: contains and indexOf find the first equal element, and set overwrites it so the
     * list keeps its length and order; otherwise the TLV goes at the end. Example: for [A, B],
     * adding B2 equal to B gives [A, B2], and adding C gives [A, B, C].
     */
    public final void addTlv(UwbParameterTLV uwbParameterTLV) {
        ArrayList arraylist;
        ArrayList list;
        int index;
        switch (this.type) {
            case 1:
                arraylist = this.tlvs;
                if (arraylist.contains(uwbParameterTLV)) {
                    index = arraylist.indexOf(uwbParameterTLV);
                    // After contains returned true, indexOf finds the same element, so this -1
                    // check only matters if the list changes between the two calls.
                    if (index == -1) {
                        break;
                    }
                    arraylist.set(index, uwbParameterTLV);
                    break;
                } else {
                    arraylist.add(uwbParameterTLV);
                    break;
                }
            case 2:
                list = tlvs;
                if (list.contains(uwbParameterTLV)) {
                    index = list.indexOf(uwbParameterTLV);
                    if (index != -1) {
                        list.set(index, uwbParameterTLV);
                        break;
                    }
                    break;
                } else {
                    list.add(uwbParameterTLV);
                    break;
                }
            case 0:
                list = tlvs;
                if (list.contains(uwbParameterTLV)) {
                    index = list.indexOf(uwbParameterTLV);
                    if (index != -1) {
                        list.set(index, uwbParameterTLV);
                        break;
                    }
                    break;
                } else {
                    list.add(uwbParameterTLV);
                    break;
                }
            default:
                list = tlvs;
                if (list.contains(uwbParameterTLV)) {
                    index = list.indexOf(uwbParameterTLV);
                    if (index != -1) {
                        list.set(index, uwbParameterTLV);
                        break;
                    }
                    break;
                } else {
                    list.add(uwbParameterTLV);
                    break;
                }
        }
    }
}
