package com.welrivio.sdk.interf;

/**
 * 从服务器端更新的参数，注册到 ParamManager
 */
public interface ServerParam {
	/** 以本参数的 key 提交给服务器的值 */
	public String getClientParam();

	/** 处理服务器返回的本参数内容 */
	public void parseResult(String payload);
}
