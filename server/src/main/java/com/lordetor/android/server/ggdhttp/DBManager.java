/*
 * Creates and seeds the database through iBATIS mapped statements. initDatabase asks isExistTable
 * for a numeric result on TB_DATA and picks a branch from it. insertData then runs eight fixed
 * category rows, followed by one statement per non-blank line of gg_db.txt.
 */
package com.lordetor.android.server.ggdhttp;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.BufferedReader;
import java.io.FileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBManager {
	private final Logger logger = LoggerFactory.getLogger("SERVER");
	
	private SqlMapClient sqlMap;
	
	public DBManager(SqlMapClient _sqlMap) {
		this.sqlMap = _sqlMap;
	}
	
	public void initDatabase(boolean isReInit) throws Exception {
		if(isReInit) dropTables();
		
		int checkTable = isExistTable("TB_DATA");
		
		// -1 means the query failed or gave no number, so both tables are created before seeding;
		// 0 means they exist and seeding still runs; any other value, such as 5, skips both.
		if(checkTable == -1) {
			sqlMap.update("GG.createMainTable");
			sqlMap.update("GG.createDataTable");
			insertData();
		} else if(checkTable == 0) {
			insertData();
		}
	}
	
	/**
	 * Each string is handed whole as the parameter of GG.insertData.
	 */
	private void insertData() throws Exception {
		String isqls[] = {
				"insert into tb_main values('1', '산책로', '산책하기 좋은 곳')",
				"insert into tb_main values('2', '전통시장', '맛깔나는 전통시장')",
				"insert into tb_main values('3', 'DMZ트래킹코스', '자연과 함께 하는 트래킹')",
				"insert into tb_main values('4', '도시공원', '도시 속의 평화로움')",
				"insert into tb_main values('5', '체육시설', '건강이 최고')",
				"insert into tb_main values('6', '낚시터', '한적한 여유로움')",
				"insert into tb_main values('7', '스키장', '한겨울의 뜨거운 열정')",
				"insert into tb_main values('8', '음식점', '즐거운 맛집 탐험')"
				};
		
		for(int i=0; i<isqls.length; i++) {
			logger.debug(isqls[i]);
			sqlMap.insert("GG.insertData", isqls[i]);
		}
		
		// The path is relative to the working directory, and a missing file throws out of
		// initDatabase after the fixed rows are already inserted.
		FileReader fr = new FileReader("gg_db.txt", java.nio.charset.StandardCharsets.UTF_8);
		BufferedReader br = new BufferedReader(fr);
		String str = null;
		
		// The loop runs once more after the last line: readLine returns null, that pass is
		// skipped, and the while test ends the loop. Blank or whitespace-only lines are skipped as
		// well.
		do {
			str = br.readLine();
			logger.debug(str);
			if(str == null || str.trim().equals("")) ;
			else sqlMap.insert("GG.insertData", str);
		} while(str != null);
		
		br.close();
		fr.close();
	}
	
	public int isExistTable(String tablename) {
		try {
			// String.valueOf turns a null result into "null", which fails parsing, so a missing
			// result also yields -1 below.
			return Integer.parseInt(String.valueOf(sqlMap.queryForObject("GG.tableExists", tablename)));
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Drops the data table first, then the main table.
	 */
	public void dropTables() throws Exception {
		sqlMap.update("GG.dropDataTable");
		sqlMap.update("GG.dropMainTable");
	}
	
	public void clearTables() throws Exception {
		sqlMap.delete("GG.clearDataTable");
		sqlMap.delete("GG.clearMainTable");
	}
}
