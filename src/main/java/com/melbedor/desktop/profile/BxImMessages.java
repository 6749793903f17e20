/*
 * Holds a batch of received instant messages keyed by id, plus a growing list of the ids already
 * seen. The map constructor seeds that list from the map's keys. update() or getIms() then hands
 * the map out once and drops it. getCurrentImsId() joins the seen ids into a comma-separated
 * string.
 */
package com.melbedor.desktop.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BxImMessages {

    private HashMap _messages;
    private ArrayList _currentImsId;

    public BxImMessages() {
        _messages = new HashMap();
        _currentImsId = new ArrayList();
    }

    public BxImMessages(HashMap bxIms) {
        _messages = bxIms;
        _currentImsId = new ArrayList();

        for (Iterator i = _messages.keySet().iterator(); i.hasNext(); ) {
            _currentImsId.add(i.next());
        }
    }

    /**
    * Cleans _messages and returns _messages list
    * autoclear need to prevent making old object copies in memory
    * @return HashMap of BxImMessage objects
    */
    public HashMap getIms() {

        HashMap result = _messages;
        _messages = null;
        return result;
    }

    /**
     *
     * @return comma-separated string with ims IDs or "-1"
     */
    public String getCurrentImsId() {

        String sResult = "";
        for (Iterator i = _currentImsId.iterator(); i.hasNext(); ) {

            Object oId = i.next();
            sResult += oId + ",";
        }
        // The trailing comma is cut, so ids 3 and 7 give "3,7"; an empty list gives "-1".
        return sResult.length() > 0 ? sResult.substring(0, sResult.length() - 1) : "-1";
    }

    public ArrayList getIds() {
        return _currentImsId;
    }

    public void addId(int id) {
        _currentImsId.add(id);
    }

    /**
     * @return HashMap of BxImMessage objects
     */
    public HashMap update() {

        HashMap newIms = new HashMap();

        Object oId;
        for (Iterator i = _messages.keySet().iterator(); i.hasNext(); ) {

            oId = i.next();

            // indexOf compares with equals, so an id added as an int through addId matches an
            // Integer key of the same value.
            if (_currentImsId.indexOf(oId) == -1) {

                newIms.put(oId, _messages.get(oId));
                _currentImsId.add(oId);
            }
        }
        // The map is dropped once its new entries are copied out, so each batch is handed over at
        // most once.
        _messages = null;
        return newIms;
    }
}
