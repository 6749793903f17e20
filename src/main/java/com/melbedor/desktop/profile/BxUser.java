/*
 * Profile of one user: id, nickname, password, sex, age, online flag and thumbnail and profile
 * URLs. Only the constructor that takes a thumbnail URL downloads the picture. It scales the
 * picture so its longer side is 48 pixels and writes it to avatars/icon_<id>.<ext>, and
 * getThumbnail later loads that same file. After construction, only the password and the online
 * flag can change.
 */
package com.melbedor.desktop.profile;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class BxUser {

    /**
     * This is a relative prefix, so cached avatars land under the working directory; both
     * cacheThumbnail and getThumbnail build the same file name from it.
     */
    private final String _def_image_path = "avatars/icon_";
    private final int _def_img_width = 48;
    private final int _def_img_height = 48;

    private int _id;
    private String _nickname;
    private String _password;
    private String _sex;
    private int _age;
    private String _thumbnailUrl;
    private String _profileUrl;
    private boolean _online;

    public BxUser() {
	    _id = 0;
        _nickname = "";
        _profileUrl = "";
        _online = false;
    }

    public BxUser(int id) {
        _id = id;
	    _thumbnailUrl = "";
	    _profileUrl = "";
        _online = false;
    }

    public BxUser(int id, String nickname, String sex, int age, boolean online) {
        _id = id;
        _nickname = nickname;
        _sex = sex;
        _age = age;
	    _thumbnailUrl = "";
	    _profileUrl = "";
        _online = online;
    }

    /**
     * User constructor with password
     */
    public BxUser(int id, String nickname, String password, String sex, int age, boolean online) {
        _id = id;
        _nickname = nickname;
        _password = password;
        _sex = sex;
        _age = age;
	    _thumbnailUrl = "";
	    _profileUrl = "";
        _online = online;
    }

    /**
     * User constructor with thumbnail and profile URLs
     */
    public BxUser(int id, String nickname, String sex, int age, boolean online, String thumburl, String profile) {
        _id = id;
        _nickname = nickname;
        _sex = sex;
        _age = age;
	    _online = online;
	    // A URL containing "no_photo" is stored as empty, which makes getThumbnail return null and
	    // keeps cacheThumbnail from downloading.
	    _thumbnailUrl = thumburl.indexOf("no_photo") == -1 ? thumburl : "";
        _profileUrl = profile;

        // save photo to file if exists
        cacheThumbnail();
    }

    public int getId() {
        return _id;
    }

    public String getNickname() {
        return _nickname;
    }

    public String getPassword() {
        return _password;
    }

    public String getSex() {
        return _sex;
    }

    public int getAge() {
        return _age;
    }

    public ImageIcon getThumbnail() {
        // The icon is read from the cached file, which cacheThumbnail must already have written.
        if (_thumbnailUrl == null || _thumbnailUrl.equals("")) return null;
        else return new ImageIcon(_def_image_path + _id + "." + getThumbnailType());
    }

    public String getProfile() {
        return _profileUrl;
    }

    public boolean isOnline() {
        return _online;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public void setOnline(boolean online) {
        _online = online;
    }

    /**
     * Create image in filesystem
     * @return true if success 
     */
    private boolean cacheThumbnail() {

	    BufferedImage img;
        String thumbnailType = getThumbnailType();

	    File file = new File(_def_image_path + _id + "." + thumbnailType);
	    // An existing file is reused, so the same id and extension are never downloaded twice.
	    if (file.exists()) return true;
         // load image from the web and resize to specified dimensions
        try {
            if (_thumbnailUrl.equals("")) return false;
            if ((img = ImageIO.read(new URL(_thumbnailUrl))) == null) return false;
            return ImageIO.write(resize(img), thumbnailType, file);
        } catch (IOException ex) {
            return false;
        }
    }

    private BufferedImage resize(BufferedImage src) {

	    double mux;
        int w = src.getWidth();
	    int h = src.getHeight();

       // Scales by the longer side: 96x64 gives 0.5, so 48x32; 30x60 gives 0.8, so 24x48; smaller
       // pictures are enlarged the same way.
       if (w > h) mux = (double)_def_img_width / w;
       else mux = (double)_def_img_height / h;

	    AffineTransform tx = new AffineTransform();
	    tx.scale(mux, mux);
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(src, null);
    }

	private String getThumbnailType() {
		// Returns the text after the last dot, e.g. "png"; with no dot, lastIndexOf is -1 and the
		// whole URL comes back.
		return _thumbnailUrl.substring(_thumbnailUrl.lastIndexOf('.')+1);
	}
}
