/*
 * Shows an online list and an optional friends list in one cell of a grid, with two toggle buttons
 * above that switch which list is visible. The config flag isFriends is read at each step; when it
 * is off, the friends button and scroll pane are never created, so every use of them sits behind
 * the same check. Each list is a column of BxUserInfo rows, built only for users that
 * BxFiltersManager.makeFiltering accepts. refreshGUI rebuilds both lists from new maps, so changed
 * filter settings show only after it runs.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.filter.BxFiltersManager;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 *
 * 2 tabs. To toggle from one tab to another it is 
 * desirable to use external tab change listener.
 * 
 **/
public class BxBackgroundTabbedPanel extends JPanel {
    
    private Dimension _size;
    
    private BxUser _owner;
    private JScrollPane _spOnline;
    private JScrollPane _spFriends;
    private BxBackgroundToggleButton _btnOnline;
    private BxBackgroundToggleButton _btnFriends;

    /**
     * 
     * Constructs and initializes the object. If there are no
     * friends (turned off into configuration file) then
     * friends' tab not showed
     * 
     * @param owner - owner
     * @param online - the list of all online users
     * @param friends - the list of all friends
     * @param size - panel's size
     * 
     */
    public BxBackgroundTabbedPanel(BxUser owner, HashMap online, 
                                   HashMap friends, Dimension size) {
        // The size is stored before createGUI, since layout queries getPreferredSize.
        _size = size;
        _owner = owner;
        createGUI(online, friends);
        setOpaque(false);
    }

    /**
     * Gets tab that is selected at this moment
     * 
     * @return
     * 0 - online tab;<br>
     * 1 - friends tab;<br>
     * -1 - unknown tab;<br>
     */
    public int getSelectedTab() {
        // Online visibility is tested first. With friends off, setSelectedTab(1) hides the online
        // list, and this then returns -1.
        if (_spOnline.isVisible())
            return 0;
        else if (_spFriends.isVisible())
            return 1;
        else
            return -1;
    }

    /**
     * Sets the selected tab
     * 
     * @param id - which tab will be selected
     * -0- Online tab;<br>
     * -1- friends tab
     */ 
    public void setSelectedTab(int id) {

        switch (id) {
            case 0:
                _spOnline.setVisible(true);
                _btnOnline.setSelected(true);
                // The friends widgets exist only when isFriends is true. Without the check, this
                // would reach null fields.
                if (BxConfigManager.getBooleanValue("isFriends")) {
                    _spFriends.setVisible(false);
                    _btnFriends.setSelected(false);
                }
                break;
            case 1:
                _spOnline.setVisible(false);
                _btnOnline.setSelected(false);
                if (BxConfigManager.getBooleanValue("isFriends")) {
                    _spFriends.setVisible(true);
                    _btnFriends.setSelected(true);
                }
        }

        // Revalidates after the visibility change so the layout picks up the newly visible scroll
        // pane.
        this.validate();
    }

    // Creates and initializes tabbed panel
    private void createGUI(HashMap online, HashMap friends) {
        GridBagConstraints c = new GridBagConstraints();

        setLayout(new GridBagLayout());

        /********* Online/friends' tabs *********/
        ActionListener lst;
        
        // The internal listener acts only when the clicked button ends up selected. It tells the
        // buttons apart by the names set through setName, so those names must match "online" and
        // "friends".
        if (BxConfigManager.getBooleanValue("isFriends"))
            lst = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (((BxBackgroundToggleButton)e.getSource()).isSelected()) {
                        String name = ((BxBackgroundToggleButton)e.getSource()).getName();
                        
                        // Only the other tab's button is deselected here, because the clicked one
                        // is already selected. The listener runs at click time, after createGUI
                        // has created both scroll panes, even though it is defined before them.
                        if (name.equals("online")) {
                            _spOnline.setVisible(true);
                            _spFriends.setVisible(false);
                            _btnFriends.setSelected(false);
                        } else if (name.equals("friends")) {
                            _spOnline.setVisible(false);
                            _btnOnline.setSelected(false);
                            _spFriends.setVisible(true);
                        }
                        
                        BxBackgroundTabbedPanel.this.validate();
                    } 
                }
            };
        else
            lst = new ActionListener() {
            // A no-op listener when friends are off keeps the addActionListener call below the
            // same in both cases.
            public void actionPerformed(ActionEvent e) { }
        };
        
        _btnOnline = new BxBackgroundToggleButton("TabOnline",
                "mainFormBtnOnlineTabUp",
                "mainFormBtnOnlineTabHover",
                "mainFormBtnOnlineTabPressed", 
                new Dimension(100, 29), false);
        _btnOnline.setName("online");
        // The online tab starts selected, to match the online scroll pane being the one initially
        // visible.
        _btnOnline.setSelected(true);
        _btnOnline.addActionListener(lst);

        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0.0;
        c.insets = new Insets(16, 3, 0, 0);
        c.anchor = GridBagConstraints.NORTHWEST;
        this.add(_btnOnline, c);

        if (BxConfigManager.getBooleanValue("isFriends")) {
            _btnFriends = new BxBackgroundToggleButton("TabFriends",
                    "mainFormBtnFriendsTabUp",
                    "mainFormBtnFriendsTabHover",
                    "mainFormBtnFriendsTabPressed", 
                    new Dimension(100, 29), false);
            _btnFriends.setName("friends");
            _btnFriends.addActionListener(lst);
            
            c.gridx = 1;
            c.gridy = 0;
            c.insets = new Insets(16, 3, 0, 0);
            this.add(_btnFriends, c);
        }

        /********* Scrolled panels *********/
        c.gridx = 0;
        // Both scroll panes go into the same cell at row 1, spanning the two button columns and
        // filling all spare space, so only their visibility decides which one shows. The
        // constraints object carries over from the button row, so each field the panes need is set
        // again here.
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 2;
        c.insets = new Insets(11, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        
        _spOnline = new JScrollPane(createList(online));
        _spOnline.setOpaque(false);
        _spOnline.getViewport().setOpaque(false);
        _spOnline.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Online starts visible and friends hidden, which makes getSelectedTab return 0 right
        // after construction.
        _spOnline.setVisible(true);
        this.add(_spOnline, c);
        
        if (BxConfigManager.getBooleanValue("isFriends")) {
            _spFriends = new JScrollPane(createList(friends));
            _spFriends.setOpaque(false);
            _spFriends.getViewport().setOpaque(false);
            _spFriends.setBorder(new EmptyBorder(0, 0, 0, 0));
            _spFriends.setVisible(false);
            this.add(_spFriends, c);
        }
    }

    /**
     * Re-creates scroll panels content
     * 
     * @param online
     * @param friends
     */
    public void refreshGUI(HashMap online, HashMap friends) {

        // The old list panel is removed before the new one is added, so the viewport holds a
        // single view.
        _spOnline.getViewport().removeAll();
        _spOnline.getViewport().add(createList(online));

        if (BxConfigManager.getBooleanValue("isFriends")) {
            _spFriends.getViewport().removeAll();
            _spFriends.getViewport().add(createList(friends));
        }
    }

    /**
     * Adds button a listener that is responsible for listening
     * the click's event.
     * 
     * @param lst - the listener's object
     */
    public void addTabChangeListener(ActionListener lst) {
        // The external listener is attached to the same buttons as the internal one, so both run
        // on each click.
        _btnOnline.addActionListener(lst);
        if (BxConfigManager.getBooleanValue("isFriends"))
            _btnFriends.addActionListener(lst);
    }

    /*********** Other functions ************/
    
    // Creates one of the lists (online or friends)
    private JPanel createList(HashMap users) {
        JPanel pnlUsers = new JPanel();
        pnlUsers.setLayout(new BoxLayout(pnlUsers, BoxLayout.Y_AXIS));
        pnlUsers.setOpaque(false);
        
        // Rows follow the HashMap's iteration order, not insertion order. Each value must be a
        // BxUser, or the cast throws.
        for (Object oId : users.keySet()) {
            BxUser user = (BxUser) users.get(oId);
            // When filtering is disabled or no filters were added, makeFiltering returns true, so
            // every user is listed.
            if (BxFiltersManager.makeFiltering(user))
                pnlUsers.add(new BxUserInfo(_owner, user));
        }
        
        return pnlUsers;
    }
    
    /**
     * The panel reports a fixed size, and the minimum size is the same.
     */
    public Dimension getPreferredSize() {
        return _size;
    }
    
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

}
