/*
 * Map of users keyed by Integer id, with a flag recording whether addUser or delUser has run since
 * isChanged was last called. The methods that take an int id rely on autoboxing to reach those
 * Integer keys. The list methods join ids into comma-separated strings.
 */
package com.melbedor.desktop.profile;

import java.util.HashMap;
import java.util.Iterator;

public class BxUsers {

    private HashMap _users; // Integer, BxUser
	/**
	 * The flag is read once: isChanged returns it and clears it, so a second call with no edits in
	 * between returns false.
	 */
	private boolean _changed;

    public BxUsers() {
        _users = new HashMap();
    }

    public BxUsers(HashMap users) {
	    _users = users;
    }

    public void setOnlineAll(boolean isOnline) {

		if (_users == null) return;
		for (Iterator i = _users.keySet().iterator(); i.hasNext();) {
			setOnline(((Integer)i.next()).intValue(), isOnline);
		}
    }

	public void setOnline(int id, boolean online) {
		((BxUser)_users.get(id)).setOnline(online);
	}

	public int getUsersCount() {
		return _users.size();
	}

	public String getFullList() {

		String sResult = "";
		for(Iterator i = _users.keySet().iterator(); i.hasNext(); ) {
			Object oKey = i.next();
			sResult += ((BxUser)_users.get(oKey)).getId() + ",";
		}
		// Ids 4 and 9 give "4,9" in the map's iteration order; an empty map gives an empty string.
		return sResult.length() > 0 ? sResult.substring(0, sResult.length() - 1) : "";
	}

    public String getOnlineList() {

	    String sResult = "";
	    for(Iterator i = _users.keySet().iterator(); i.hasNext(); ) {
			Object oKey = i.next();
			if (((BxUser)_users.get(oKey)).isOnline()) {
				sResult += ((BxUser)_users.get(oKey)).getId() + ",";
		    }
	    }
	    return sResult.length() > 0 ? sResult.substring(0, sResult.length() - 1) : "";
    }

	public HashMap getUsers() {
		return _users;
	}

	public BxUser getUser(int id) {
		return (BxUser)_users.get(id);
	}


	public void addUser(BxUser user) {
		_users.put(user.getId(), user);
		_changed = true;
	}

	public void delUser(int id) {
		_users.remove(id);
		_changed = true;
	}

	public boolean isChanged() {
		boolean b = _changed;
		_changed = false;
		return b;
	}
}
