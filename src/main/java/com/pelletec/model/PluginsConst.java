/*
 * String keys shared with plugin processes: broadcast action names for the update and query
 * exchanges, and the field names a response uses for its item list.
 */
package com.pelletec.model;

public class PluginsConst {
	public static final class Broadcast {
		/**
		 * Sent by RemoteWaveItem.loadInternalData, with the item's id under Response.Item.ID.
		 */
		public static final String ACTION_UPDATE_REQUEST
				= "com.pelletec.plugin.remote.UPDATE_REQUEST";
		
		public static final String ACTION_UPDATE_RESPONSE
				= "com.pelletec.plugin.remote.UPDATE_RESPONSE";
		
		public static final String ACTION_QUERY
				= "com.pelletec.plugin.remote.QUERY";
		
		public static final String ACTION_QUERY_RESPONSE
				= "com.pelletec.plugin.remote.QUERY_RESPONSE";
	}
	
	public static final class Response {
		public static final String ITEMS = "items";
		
		public static final class Item {
			public static final String NAME = "name";
			public static final String ACTION = "action";
			public static final String ICON = "icon";
			public static final String IS_FOLDER = "isFolder";
			public static final String ID = "id";
		}
	}
	
	public static final String PLUGIN_WIDGET
			 = "com.pelletec.plugin.WIDGET";
}
