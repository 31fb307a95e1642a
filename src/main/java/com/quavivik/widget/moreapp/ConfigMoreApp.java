/*
 * Holds the endpoint and query argument that GetAppThread passes to HttpUtil.getDataFromNetwork.
 */
package com.quavivik.widget.moreapp;

public class ConfigMoreApp {
	static String MOREAPP_URL = "http://apps.example/app/api/mobile_Utility.ashx?";//注意最后加? 后面的参数不需要再加&
	static String ARGUMENT = "action=get_more_app&alias=a_txk";
}
