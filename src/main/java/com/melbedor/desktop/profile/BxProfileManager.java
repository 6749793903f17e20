package com.melbedor.desktop.profile;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.connection.BxURLConnectionManager;
import com.melbedor.desktop.error.BxError;
import com.melbedor.desktop.error.BxErrorManager;
import com.melbedor.desktop.gui.BxFilterWindow;
import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.xml.BxXMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * Singleton application data (users, im, etc)
 */
public class BxProfileManager {

    /**
     * All state is static and shared by the whole application. disposeUser() clears all of it at
     * once.
     */
    private static BxUser _user;
    private static BxUsers _users;
    private static BxUsers _friends;
    private static BxImMessages _ims;
    private static BxMailMessages _mails;

    /**
    * Get full info
    * @param url url of the data file
    * @return true if success, otherwise - false
    */
    public static boolean getUser(String url) {
        // Fetches only once. While a user is held, later calls return true without a request.
        if (_user == null) {
            Object obj = getObject(BxUser.class, url);
            // A null result (no input stream) and a BxError reply are both reported as
            // EUserNotFound.
            if (!(obj instanceof BxUser)) {
                // user data not received
                BxErrorManager.setError(new BxError("EUserNotFound"));
                return false;
            }
		    _user = (BxUser)obj;
        }
		return true;
    }

	/**
	* Checks for existing BxUser object
	* @return true if BxUser object exists
	*/
	public static boolean isUser() {
		return (_user != null);
	}

	/**
	* Returns pointer to the BxUser object
	* @return BxUser object
	*/
	public static BxUser user() {
		return _user;
	}

	/**
	* Deletes BxUser and related objects
	* @return true if success
	*/
    public static boolean disposeUser() {
		if (_user != null) {
			// clear all user, im and mails lists
			_user = null;
			_ims = null;
			_mails = null;
			_friends = null;
			_users = null;
		}
        return true;
    }

    /**
    * Get friends or all online users
    * @param url URL of the data file
    * @param type "frd" for friends, else - online
    * @return true if success, otherwise - false
    */
    public static boolean getUsers(String url, String type) {

		// Each list is fetched only once. A type other than "frd" or "onl" does nothing and
		// returns true.
		if ((type.equals("frd") && _friends == null) || (type.equals("onl") && _users == null)) {

			Object obj;

			// Nothing is cached when there is no input, so the next call tries again.
			if ((obj = getObject(BxUsers.class, url)) == null) return false;

			if (obj instanceof BxUsers) {
				// connection done, wait for data
				if (type.equals("frd")) _friends = (BxUsers) obj;
				else _users = (BxUsers) obj;

				// if we get XML data, means user was logged, so adding current user sex and filter
				String sSex, sAvailableSex;
				// AvailableSex is a comma-terminated list such as "male,female,". Each value is looked
				// up whole, with its commas, so "male" is not taken for part of "female".
				sAvailableSex = BxConfigManager.getStringValue("AvailableSex");
				for (Iterator i = ((BxUsers)obj).getUsers().keySet().iterator(); i.hasNext();) {
					sSex = ((BxUsers)obj).getUser((Integer)i.next()).getSex();
					if (!("," + sAvailableSex).contains("," + sSex + ",")) {
						sAvailableSex += sSex + ",";
					}
				}
				BxConfigManager.setValue("AvailableSex", sAvailableSex);

			} else if (obj instanceof BxError) {

				// users not found
				if (type.equals("frd")) _friends = new BxUsers();
				else _users = new BxUsers();
				// An empty list is cached so later calls do not fetch again, yet this call still
				// reports failure.
				return false;
			}
		}
		return true;
    }

	/**
	* Return true if user with specified id is online
	* @param id user id
	* @return true if online users and friends contains user with specified id
	*/
	public static boolean isOnline(int id) {

		// A friend counts only if flagged online. Anyone present in the online users list counts
		// regardless of their flag.
		if (_friends == null) return false;

		BxUser friend, user;
		friend = _friends.getUser(id);
		if (friend != null && friend.isOnline()) return true;
		if (_users == null) return false;
		user = _users.getUser(id);
		if (user != null) return true;
		return false;
	}

	/**
	*
	* @param url URL of the data file
	* @return new online friends HashMap
	*/
	public static HashMap updateOnlineFriends(String url) {

		BxUsers gotUsers;
		BxUser gotUser;
		Object oId, obj;
		HashMap onlineFriends = new HashMap();

		if (_friends != null) {

			if ((obj = getObject(BxUsers.class, url)) == null) return null;

			if (obj instanceof BxUsers) {
				// connection done, wait for data
				gotUsers = (BxUsers) obj;

				// Only known friends are updated, and ids in the reply that are not friends are
				// ignored. A friend is returned only when switching from offline to online.
				for (Iterator i = _friends.getUsers().keySet().iterator(); i.hasNext();) {

					oId = i.next();
					gotUser = gotUsers.getUser((Integer)oId);
					if (gotUser == null) {
						_friends.getUser((Integer)oId).setOnline(false);
					} else {
						if (!_friends.getUser((Integer)oId).isOnline()) {
							_friends.setOnline((Integer)oId, true);
							onlineFriends.put(oId, _friends.getUser((Integer)oId));
						}
					}
				}
			} else if (obj instanceof BxError) {
				// A BxError reply marks every friend offline and returns null, the same result as
				// a failed connection.
				_friends.setOnlineAll(false);
				return null;
			}
		}
		return onlineFriends;
	}

	/**
	* Get online users
	* @param url URL of the data file
	* @return true if success, otherwise - false
	*/
    public static boolean updateOnlineUsers(String url) {

	    BxMainWindow bxMainWindow = null;
		Object obj;

		if (_users != null) {

			if ((obj = getObject(BxUsers.class, url)) == null) return false;

			if (obj instanceof BxUsers) {
				// connection done, wait for data
				BxUser gotUser;
				// Users flagged online are added or replaced, and all others are removed. A new
				// sex value also goes to the filter window when the main window exists.
				for (Iterator i = ((BxUsers)obj).getUsers().keySet().iterator(); i.hasNext();) {
					Object oKey = i.next();

					if (((BxUser)((BxUsers)obj).getUsers().get(oKey)).isOnline()) {
						gotUser = (BxUser)((BxUsers)obj).getUsers().get(oKey);
						_users.addUser(gotUser);

						// update sex for the filter
						String sSex, sAvailableSex;
						sSex = gotUser.getSex();
						sAvailableSex = BxConfigManager.getStringValue("AvailableSex");
						if (!("," + sAvailableSex).contains("," + sSex + ",")) {
							sAvailableSex += sSex + ",";
							BxConfigManager.setValue("AvailableSex", sAvailableSex);
							if ((bxMainWindow = BxMainWindow.getInstance()) != null) {
								// the filter window is Swing's, so it is changed on its event thread
								final BxFilterWindow wndFilter = bxMainWindow.getFilterWindow();
								final String sNewSex = sSex;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										wndFilter.addSex(sNewSex);
									}
								});
							}
						}

					} else _users.delUser((Integer)oKey);
				}
			} else {
				return false;
			}
		} else return false;

		// isChanged() resets the flag. Any add, even of a user already listed, counts as a change.
		if (_users.isChanged()) return true;
		return false;
    }

	public static String getFullUserList() {
		return _users.getFullList();
	}

	public static HashMap friends() {
		if (_friends != null) {
			return _friends.getUsers();
		} else return null;
	}

	public static HashMap onlineUsers() {
		if (_users != null) {
			return _users.getUsers();
		} else return null;
	}

	/**
	 * Connects to the ws and gets mails (if mails already got, adds new mails to the existing list)
	 * @param url URL of the data file
	 * @return HashMap of the NEW BxMailMessage objects
	 */
	public static HashMap getMails(String url) {

		Object obj;

		// null covers both a failed connection and a BxError reply.
		if ((obj = getObject(BxMailMessages.class, url)) == null) return null;

		if (obj instanceof BxMailMessages) {
			// connection done, wait for data
			if (_mails == null) {

				// The first reply becomes the reference id list. Its map is handed out once and
				// then dropped by getMails().
				_mails = (BxMailMessages)obj;
				return _mails.getMails();
			} else {

				HashMap newMails = new HashMap();
				HashMap gotMails = ((BxMailMessages)obj).getMails();
				ArrayList curMails = _mails.getIds();

				for (Iterator i = gotMails.keySet().iterator(); i.hasNext();) {

					Object oId = i.next();

					// Only unseen ids are returned and remembered. The mail objects themselves are
					// not kept.
					if (curMails.indexOf(oId) == -1) {

						newMails.put(oId, gotMails.get(oId));
						_mails.addId((Integer)oId);
					}
				}
				return newMails;
			}

		} else if (obj instanceof BxError) {
			return null;
		}

		return null;
	}


	public static String getCurrentMails() {
		if (_mails != null) return _mails.getCurrentMailsId();
		else return "-1";
	}

	/**
	 * Connects to the ws and gets ims (if ims already got, adds new ims to the existing list)
	 * @param url URL of the data file
	* @return HashMap of the NEW BxImMessage objects
	 */
	public static HashMap getIms(String url) {

		Object obj;

		if ((obj = getObject(BxImMessages.class, url)) == null) return null;

		if (obj instanceof BxImMessages) {
			// connection done, wait for data
			if (_ims == null) {
				// The first reply becomes the reference id list. Its map is handed out once and
				// then dropped by getIms().
				_ims = (BxImMessages)obj;
				return _ims.getIms();

			} else {

				HashMap newIms = new HashMap();
				HashMap gotIms = ((BxImMessages)obj).getIms();
				ArrayList curIms = _ims.getIds();

				for (Iterator i = gotIms.keySet().iterator(); i.hasNext(); ) {

					Object oId = i.next();

					if (curIms.indexOf(oId) == -1) {

						newIms.put(oId, gotIms.get(oId));
						_ims.addId((Integer)oId);
					}
				}
				return newIms;
			}

		} else if (obj instanceof BxError) {
			return null;
		}

		return null;
    }

	public static String getCurrentIms() {

		if (_ims != null) {

			return _ims.getCurrentImsId();

		} else return "-1";
	}

	/// private helper functions

	/**
	* Creates URL connection and parses data
	* @param type class name related to the URL data
	* @param url URL which points to the XML data
	* @return Object corresponding to the URL data: BxUser, BxUsers, BxImMessages, BxMailMessages, BxError or null
	*/
	private static Object getObject(Class type, String url) {

		InputStream in;
		Object obj = null;

		// Connect, read and disconnect happen on every call. A class not listed below leaves the
		// result null.
		BxURLConnectionManager.getConnection(url);
		if ((in = BxURLConnectionManager.getInput()) == null) return null;

	    if (type.equals(BxUser.class)) obj = BxXMLParser.getUser(in);
		else if (type.equals(BxUsers.class)) obj = BxXMLParser.getUsers(in);
		else if (type.equals(BxMailMessages.class)) obj = BxXMLParser.getMails(in);
		else if (type.equals(BxImMessages.class)) obj = BxXMLParser.getIms(in);

	    BxURLConnectionManager.disconnect();

		return obj;
	}
}
