package com.lanmelix.miband;

/**
 * Result callback for an asynchronous operation; exactly one of the two methods reports the
 * outcome.
 */
public interface ActionCallback {
	  
	/**
	 * 当操作成功时回调此方法
	 * <br/>When the operation is successful, call this method  
	 * @param data 操作成功时的返回数据 <br/>
	 * returned data when operation is successful 
	 */
	void onSuccess(Object data);
	
	/**
	 * 当操作失败时回调此方法
	 * <br/>this method is called when operation fails
	 * @param errorCode error code of the failure
	 * @param msg error message of the failure
	 */
	void onFail(int errorCode,String msg);
}
