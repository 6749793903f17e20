package com.melbedor.desktop.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Same scheme as BxImMessages: the mail map is handed out once, and the id list remembers what has
 * been seen.
 */
public class BxMailMessages {

    private HashMap _mails;
    private ArrayList _currentMailsId;

    public BxMailMessages() {
        _mails = new HashMap();
        _currentMailsId = new ArrayList();
    }

    public BxMailMessages(HashMap mails) {

        _mails = mails;
        _currentMailsId = new ArrayList();

        for (Iterator i = _mails.keySet().iterator(); i.hasNext(); ) {
            _currentMailsId.add(i.next());
        }
    }

    /**
    * Cleans _mails and returns _mails list
    * autoclear need to prevent making old object copies in memory
    * @return HashMap of BxMailMessage objects
    */
    public HashMap getMails() {

        // Single use: later calls return null.
        HashMap result = _mails;
        _mails = null;
        return result;
    }

    /**
     * @return ArrayList with mails ids
     */
    public ArrayList getIds() {
        return _currentMailsId;
    }

    public void addId(int id) {
        _currentMailsId.add(id);
    }

    /**
     * @return comma separated mails id's or "-1"
     */
    public String getCurrentMailsId() {

        String sResult = "";
        for (Iterator i = _currentMailsId.iterator(); i.hasNext(); ) {

            Object oId = i.next();
            sResult += oId + ",";
        }

        // E.g. ids 12 and 15 give "12,15". With no ids the result is "-1".
        return sResult.length() > 0 ? sResult.substring(0, sResult.length() - 1) : "-1";
    }
}
