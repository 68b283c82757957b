/*
 * Reads the category list and the places of one category through mapped select statements. It uses
 * the SqlMapClient the caller passes in and keeps no state.
 */
package com.lordetor.android.server.ggdhttp.dao;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.lordetor.android.server.ggdhttp.dto.DataDto;
import com.lordetor.android.server.ggdhttp.dto.MainDto;

import java.util.List;

public class DataDao {
	
	public DataDao() {
		
	}
	
	public List<MainDto> getMain(SqlMapClient sqlMap) throws Exception {
		return sqlMap.queryForList("GG.selectMain");
	}
	
	public List<DataDto> getData(SqlMapClient sqlMap, String _id) throws Exception {
		// _id is passed as the mapped statement's parameter.
		return sqlMap.queryForList("GG.selectData", _id);
	}
}
