/*
 * Mutable bean holding nickname, photo and status strings; the no-argument constructor leaves all
 * three null until their setters run, and the setters accept any value without checks.
 */
package com.talreto.light.chat;

public class ProfileInfo {
	private String nickname;
	private String photo = null;
	private String status;
	
	public ProfileInfo(){}
	
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

}
