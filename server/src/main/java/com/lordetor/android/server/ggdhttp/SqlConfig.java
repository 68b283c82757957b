package com.lordetor.android.server.ggdhttp;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

public class SqlConfig {
	
	private static SqlMapClient sqlMap = null;
	
	/**
	 * Builds the client from SqlMapConfig.xml on the classpath once. synchronized, so concurrent
	 * first calls share one client.
	 */
	public static synchronized SqlMapClient getSqlMapInstance() throws Exception {
		if(sqlMap == null) sqlMap = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader("SqlMapConfig.xml"));
		return sqlMap;
	}
}
