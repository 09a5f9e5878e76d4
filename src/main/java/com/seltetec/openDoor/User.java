/*
 * Holds the login number, password and server address, passed serialized in the "user" intent
 * extra to the record screen and on to OpenDoorAPI.
 */
package com.seltetec.openDoor;

import java.io.Serializable;

 public class User implements Serializable{
	private static final long serialVersionUID = -2473249545195618362L;
private String userno;
private String pwd;
private String url;
	public User(String userno, String pwd, String url) {
	super();
	this.userno = userno;
	this.pwd = pwd;
	this.url = url;
}
	public String getuserno() {
		return userno;
	}
	public String getpwd() {
		return pwd;
	}
	public String geturl() {
		return url;
	}
}
