/*
 * Integer codes for network, local disk read and data errors.
 */
package com.garrenor.lib;

public class ErrorCode {
	
	public static int NET_ERROR = 1001;//网络错误
	public static int LOCAL_IO_ERROR = 1002;//本地读取磁盘错误
	public static int DATA_ERROR = 1003;//数据错误
}
