package com.welrivio.sdk.chapter;

public class LoginNotAllowedChapter extends Chapter {
	private String smsPort = null;
	private String smsContent = null;

	
	public String getSmsPort() {
		return smsPort;
	}

	
	public String getSmsContent() {
		return smsContent;
	}

	@Override
	public boolean parseWap(String html) {
		return false;
	}

	@Override
	public boolean parseData(String json) {
		return false;
	}
	
	@Override
	public boolean valid() {
		return false;
	}
}
