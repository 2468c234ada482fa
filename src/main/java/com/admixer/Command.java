/*
 * Defines a unit of work that is started with execute and can be cancelled, and that reports to
 * one registered listener. The error code is ERR_SUCCESS (0) on success, and an integer tag plus
 * attached data let one listener tell several commands apart.
 */
package com.admixer;

public interface Command
{	
	public static final int ERR_SUCCESS = 0;
	public void execute();	
	public void cancel();
	public void setOnCommandResult(OnCommandCompletedListener listener);
	public int getErrorCode();
	public int getTag();
	public void setTag(int id);
	public Object getData();
	public void setData(Object data);
	
	public interface OnCommandCompletedListener
	{
		public void onCommandCompleted(Command command);
	}
}
