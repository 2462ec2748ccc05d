/*
 * Each constant pairs a server path with a method code, 1 for POST and 2 for GET.
 * HttpAsyncTaskWithParam appends the path to a base URL and compares the code with Constants.POST
 * and Constants.GET.
 */
package com.mobile.group.book.http;

public enum HttpInterface {
	VERIFYSMS("/GABTerminalAccess/api/terminal/verifySms", 1),
	LOGIN("/GABTerminalAccess/api/terminal/login", 1),
	GROUPTRANSFER("/groupTransfer", 1),
	DATATRANSFER("/dataTransfer", 1),
	LOGOTRANSFER("/logoTransfer", 1),
	UPDATEUSERINFO("/updateUserInfo", 1),
	NEWGROUPLIST("/newGroupList", 1),
	NEWLIST("/newList", 1),
	ONENEW("/oneNew", 1),
	GETTERMINALIDAREA("/getTerminalIdArea", 1),
	IMSCHECK("/imsCheck", 1),
	TRANSLATES("/translates", 1),
	SAVEUSERGROUP("/saveUserGroup", 1),
	QUERYUSERGROUP("/queryUserGroup", 1),
	QUERYLOADING("/queryLoading", 1),
	GETVOIPTIME("/getVoipTime", 1),
	SAVEVOIPTIME("/saveVoipTime", 1),
	UPDATEUSERLOGO("/updateUserLogo", 1),
	CREATEMEETING("/createMeeting", 1),
	HAND_SHAKE("/user/hand_shake", 1),
	INFO("/user/info", 1),
	CHECK("/update/check", 2),
	GROUP_CREATE("/group/create", 1),
	GROUP_INFO("/group/info", 2),
	GROUP_JOIN("/group/join", 1),
	GROUP_KICK("/group/kick", 1),
	GROUP_ADD("/group/add", 1),
	GROUP_EDIT("/group/edit", 1),
	GROUP_EXIT("/group/exit", 1),
	GROUP_NOTIFY_SWITCH("/group/notify_switch", 1),
	CHAT_SEND("/chat/send", 1),
	CHAT_SEND_PRIVATE("/chat/send_private", 1),
	CHAT_HISTORY("/chat/history", 2),
	CHAT_DELETE_HISTORY("/chat/delete_history", 1),
    GROUP_DISSOLVE("/group/dissolve", 1);
	//1post2get

	private String interfaceName;
	private int type;
	/**
	 * Called once per constant when the enum loads, fixing the path and method code.
	 */
	private HttpInterface(String name, int type){
		this.interfaceName = name;
		this.type = type;
	}
	
	public String getInterfaceName() {
		return interfaceName;
	}
	/**
	 * Enum constants are shared for the whole process, so this and setType change every later
	 * request to that endpoint.
	 */
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
