/*
 * Holds a message code with an object parameter and a long parameter; SGMsgQueue copies it field
 * by field.
 */
package com.mivino.util;

/**
 * 消息
 */
public class SGMsg
{
	public int message;
	public Object oParam;
	public long lParam;
}
